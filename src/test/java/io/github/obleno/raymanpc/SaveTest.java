/*
 * Robolectric tests of the Save game list and of SaveTransfer: the summary line, export to a
 * created document, import with confirmation and backup, restore from backups, bounds checks while
 * reading, and the slot taken from a file name. Each test builds save bytes with save(), writes
 * them to slot or backup files under the launcher's dataDir, and opens the list through title,
 * Game files and row 3. Rows are run with choose(), and document pickers are answered with pick().
 * Results are read from choice fields, toasts and the slot files.
 */
package io.github.obleno.raymanpc;

import static io.github.obleno.raymanpc.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Save game menu: export, import and restore. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    private LauncherActivity a;
    private GameMenu m;
    private File data;

    @Before public void start() {
        a = launcher();
        m = menu(a);
        // Slot and backup files are put under this folder, where the menu reads them.
        data = a.dataDir();
    }

    /** A save whose levels hold sections with these teeth counts. */
    static byte[] save(int[]... levels) {
        // 4096 bytes cap what save() can build; bigger level tables would overflow the buffer.
        ByteBuffer b = ByteBuffer.allocate(4096);
        // Bytes skipped by moving the position stay zero, both here and in each jump below.
        b.position(528 + 4);
        b.putInt(levels.length);
        for (int[] sections : levels) {
            // Three ints for each level, the last being its section count; each section below then
            // takes 40 + 12 × teeth bytes.
            b.putInt(7).putInt(1).putInt(sections.length);
            for (int teeth : sections) {
                b.putInt(3).putInt(2);
                b.putInt(1).position(b.position() + 12);               // lums picked up
                b.putInt(teeth).position(b.position() + 12 * teeth);   // teeth taken
                b.putInt(0).putInt(0).putInt(0);                       // cut-scenes, two masks
            }
            // Each level ends with 84 more bytes; save(new int[]{2, 1}) totals 536 + 12 + (64 +
            // 52) + 84 + 4 = 752 bytes.
            b.putInt(2).position(b.position() + 24 + 14 * 4);          // doors, values
        }
        b.putInt(99);                                                  // what follows the table
        // Trims the buffer to the bytes written, so the trailing 99 is the last int of the array.
        return java.util.Arrays.copyOf(b.array(), b.position());
    }

    private void put(int slot, byte[] bytes) throws Exception {
        Files.write(SaveTransfer.file(data, slot).toPath(), bytes);
    }

    /** Title, Game files, Save game. */
    private void saveMenu() { gameFiles(a, 3); }

    private String[] items() { return get(m, "choiceItems"); }

    @Test public void theMenuLineTellsTheSavesAndOffersWhatCanBeDone() throws Exception {
        saveMenu();
        // With no slot files there is no summary to show, and Import is the only action.
        assertEquals("No save yet", get(m, "choiceMsg"));
        assertArrayEquals(new String[]{"Import save"}, items());
        key(a, android.view.KeyEvent.KEYCODE_BACK);
        put(0, save(new int[]{2, 1}));
        Files.write(SaveTransfer.backup(data, 0).toPath(), save());
        saveMenu();
        // Slot 0 with sections of 2 and 1 teeth shows as File 1 (slot + 1) with 3 teeth; its
        // backup adds the Restore action.
        assertEquals("File 1: Teeth 3", get(m, "choiceMsg"));
        assertArrayEquals(new String[]{"Export save", "Import save", "Restore the previous save"}, items());
        key(a, android.view.KeyEvent.KEYCODE_BACK);
        put(2, save());
        saveMenu();
        // A second slot file leaves no single summary line.
        assertNull(get(m, "choiceMsg"));
    }

    @Test public void exportWritesTheSlotToThePickedDocument() throws Exception {
        byte[] one = save(new int[]{4});
        put(1, one);
        saveMenu();
        choose(a, 0);
        Intent create = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The suggested title uses the slot number (1), while the list shows it as File 2.
        assertEquals("Savegame_1", create.getStringExtra(Intent.EXTRA_TITLE));
        File out = new File(tmp("out"), "export");
        // A 10000-byte file is longer than the save, so the equality below proves the document is
        // replaced, not just written over at its start.
        Files.write(out.toPath(), new byte[10000]);              // an old, longer file is replaced
        pick(a, Uri.fromFile(out));
        assertArrayEquals(one, Files.readAllBytes(out.toPath()));
        assertEquals("Save exported", ShadowToast.getTextOfLatestToast());

        byte[] three = save(new int[]{1}, new int[]{5});
        put(2, three);
        saveMenu();
        choose(a, 0);
        // With two slots, export first asks which one: slots 1 and 2, shown as Files 2 and 3 with
        // 4 and 1 + 5 = 6 teeth.
        assertArrayEquals(new String[]{"File 2: Teeth 4", "File 3: Teeth 6"}, items());
        choose(a, 1);
        assertEquals("Savegame_2", shadowOf(a).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE));
        pick(a, Uri.fromFile(out));
        assertArrayEquals(three, Files.readAllBytes(out.toPath()));
    }

    private void importFile(File f) {
        saveMenu();
        // The Import row is found by its text because its index depends on how many actions are
        // offered.
        choose(a, java.util.Arrays.asList(items()).indexOf("Import save"));
        pick(a, Uri.fromFile(f));
    }

    @Test public void importAsksThenInstallsKeepingTheOldSaveAsBackup() throws Exception {
        File picked = new File(tmp("in"), "Savegame_1");
        byte[] mine = save(new int[]{1}), theirs = save(new int[]{9});
        Files.write(picked.toPath(), theirs);
        importFile(picked);
        assertEquals("Import save", get(m, "choiceTitle"));
        // The picked name Savegame_1 gives slot 1, shown as File 2; even an empty slot gets a
        // confirmation before install.
        assertEquals("File 2: Teeth 9", get(m, "choiceMsg"));
        choose(a, 0);
        assertEquals("Save imported", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(theirs, Files.readAllBytes(SaveTransfer.file(data, 1).toPath()));

        put(1, mine);
        importFile(picked);
        assertEquals("Replace your save with this one?", get(m, "choiceTitle"));
        // Row 1 is Cancel and leaves the slot file untouched; row 0 installs the picked save and
        // keeps the old one as the slot's backup.
        choose(a, 1);                                               // Cancel
        assertArrayEquals(mine, Files.readAllBytes(SaveTransfer.file(data, 1).toPath()));
        importFile(picked);
        choose(a, 0);
        assertArrayEquals(theirs, Files.readAllBytes(SaveTransfer.file(data, 1).toPath()));
        assertArrayEquals(mine, Files.readAllBytes(SaveTransfer.backup(data, 1).toPath()));
    }

    @Test public void aFileThatIsNoSaveIsRefused() throws Exception {
        File picked = new File(tmp("in"), "Savegame_0");
        Files.write(picked.toPath(), "not a save".getBytes());
        importFile(picked);
        assertEquals("This is not a Rayman Origins save", ShadowToast.getTextOfLatestToast());
        // After a refused file no list is open, and no slot file is created.
        assertNull(items());
        assertFalse(SaveTransfer.file(data, 0).exists());
    }

    @Test public void restorePutsEachBackupBack() throws Exception {
        byte[] old0 = save(new int[]{1}), old2 = save(new int[]{2});
        put(0, save());
        Files.write(SaveTransfer.backup(data, 0).toPath(), old0);
        Files.write(SaveTransfer.backup(data, 2).toPath(), old2);
        saveMenu();
        // Row 2 restores every slot that has a backup, including slot 2, which had no current
        // file.
        choose(a, 2);
        assertEquals("Previous save restored", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(old0, Files.readAllBytes(SaveTransfer.file(data, 0).toPath()));
        assertArrayEquals(old2, Files.readAllBytes(SaveTransfer.file(data, 2).toPath()));
    }

    @Test public void aSaveIsAWalkThatStaysWithinItsBytes() throws Exception {
        byte[] ok = save(new int[]{2, 3}, new int[]{}, new int[]{4});
        // The summary adds the teeth of all sections: 2 + 3 + 0 + 4 = 9.
        assertEquals("Teeth 9", SaveTransfer.summary(ok, "Teeth"));
        File f = new File(tmp("s"), "Savegame_0");
        // The last 70 bytes are the trailing 4-byte int and most of the last level's final 84
        // bytes, so reading past the file's end must return null.
        Files.write(f.toPath(), java.util.Arrays.copyOf(ok, ok.length - 70));   // cut in the last level
        assertNull(SaveTransfer.read(f));
        Files.write(f.toPath(), new byte[600]);                                 // no level table
        // 600 zero bytes reach the level count, which reads as 0, and this still gives a result.
        assertNotNull(SaveTransfer.read(f));
        byte[] negative = save(new int[]{1});
        // Offset 544 is the third int after the level count at 532, the first level's section
        // count.
        ByteBuffer.wrap(negative).putInt(528 + 4 + 4 * 3, -1);                  // a bad section count
        Files.write(f.toPath(), negative);
        assertNull(SaveTransfer.read(f));
        // 100 bytes are too short to reach the level count, so the read fails.
        Files.write(f.toPath(), new byte[100]);
        assertNull(SaveTransfer.read(f));
    }

    @Test public void theSlotComesFromTheDisplayName() throws Exception {
        File dir = tmp("n");
        for (String name : new String[]{"Savegame_2", "copy of Savegame_1.sav", "mysave"})
            Files.write(new File(dir, name).toPath(), save());
        // The slot is the number after "Savegame_" in the name even with text around it, and 0
        // when the name holds no such number.
        assertEquals(2, SaveTransfer.read(a.getContentResolver(), Uri.fromFile(new File(dir, "Savegame_2"))).slot);
        assertEquals(1, SaveTransfer.read(a.getContentResolver(), Uri.fromFile(new File(dir, "copy of Savegame_1.sav"))).slot);
        assertEquals(0, SaveTransfer.read(a.getContentResolver(), Uri.fromFile(new File(dir, "mysave"))).slot);
    }
}
