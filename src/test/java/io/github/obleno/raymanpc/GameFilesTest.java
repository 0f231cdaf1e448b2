package io.github.obleno.raymanpc;

import static android.view.KeyEvent.KEYCODE_ENTER;
import static io.github.obleno.raymanpc.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Choosing the game: the folder, a .zip, the light copy, and Play. */
@RunWith(RobolectricTestRunner.class)
public class GameFilesTest {
    private LauncherActivity a;
    private GameMenu m;

    @Before public void start() {
        storage(false);
        a = launcher();
        m = menu(a);
    }

    private String chosen() { return a.gameDir(); }

    private File lite() { return new File(a.getExternalFilesDir(null), "game_lite"); }

    private void importZip(File zip) {
        gameFiles(a, 1);
        pick(a, Uri.fromFile(zip));
        waitFor(() -> get(m, "busy") == null);
    }

    @Test public void selectingTheGameFolderAsksForAccessThenMakesTheLightCopyAndOpensTheCarousel() throws Exception {
        File game = game(new File(externalStorage(), "Games/RO"));
        gameFiles(a, 0);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            shadowOf(a).getNextStartedActivity().getAction());
        storage(true);
        gameFiles(a, 0);
        pick(a, DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Games/RO"));
        waitFor(() -> chosen().equals(lite().getPath()));
        assertEquals(1, (int) get(m, "screen"));
        assertTrue(LauncherActivity.isGame(chosen()) && Packer.isLight(chosen()));
        assertTrue("a folder outside the app stays", new File(game, EXE).isFile());
    }

    @Test public void aFolderWithoutTheGameLeavesTheTitleScreen() throws Exception {
        new File(externalStorage(), "Empty").mkdirs();
        storage(true);
        gameFiles(a, 0);
        pick(a, DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Empty"));
        assertEquals(0, (int) get(m, "screen"));
        assertEquals("", chosen());
    }

    @Test public void aZipOfTheGameFolderIsExtractedAndMadeIntoTheLightCopy() throws Exception {
        importZip(zip(game(tmp("ro")), "Rayman Origins/", new File(tmp("z"), "ro.zip")));
        assertEquals(lite().getPath(), chosen());
        assertTrue(Packer.isLight(chosen()));
        assertFalse(new File(a.getExternalFilesDir(null), "game_import").exists());
        assertEquals(1, (int) get(m, "screen"));
    }

    @Test public void aZipHoldingALightCopyIsMovedIntoPlaceWithoutPacking() throws Exception {
        File light = tmp("light");
        assertNull(Packer.compress(game(tmp("ro")), light));
        Files.write(new File(light, "kept.txt").toPath(), new byte[]{1});
        importZip(zip(light, "", new File(tmp("z"), "lite.zip")));
        assertEquals(lite().getPath(), chosen());
        assertTrue(new File(lite(), "kept.txt").isFile());
    }

    @Test public void aZipWithoutTheGameOrADamagedOneGivesItsMessageAndChoosesNothing() throws Exception {
        File other = tmp("other");
        Files.write(new File(other, "readme.txt").toPath(), new byte[]{1});
        importZip(zip(other, "", new File(tmp("z"), "other.zip")));
        assertEquals("Rayman Origins.exe was not found in the .zip.", ShadowToast.getTextOfLatestToast());
        File damaged = zip(game(tmp("ro")), "", new File(tmp("z"), "bad.zip"));
        byte[] half = Files.readAllBytes(damaged.toPath());
        Files.write(damaged.toPath(), java.util.Arrays.copyOf(half, half.length / 2));
        importZip(damaged);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not extract the .zip"));
        assertEquals("", chosen());
        assertEquals(0, (int) get(m, "screen"));
        assertFalse(new File(a.getExternalFilesDir(null), "game_import").exists());
    }

    @Test public void playMakesTheLightCopyFirstThenStartsTheGameWithItsFolders() throws Exception {
        File game = game(new File(externalStorage(), "RO"));
        a.getSharedPreferences("launcher", 0).edit().putString("game", game.getPath()).commit();
        key(a, KEYCODE_ENTER);                                   // title -> carousel
        key(a, KEYCODE_ENTER);                                   // Play
        assertNotNull(shadowOf(a).peekNextStartedActivity());
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            assertEquals("no game without access", Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, i.getAction());
        storage(true);
        key(a, KEYCODE_ENTER);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(lite().getPath(), play.getStringExtra("game"));
        assertEquals(a.dataDir().getPath(), play.getStringExtra("data"));
    }

    @Test public void gameRootIsTheNearestFolderHoldingTheGameOrNone() throws Exception {
        File dir = tmp("root");
        game(new File(dir, "a/b/deep"));
        game(new File(dir, "z/near"));
        assertEquals(new File(dir, "z/near").getPath(), ZipImport.gameRoot(dir));
        game(dir);
        assertEquals(dir.getPath(), ZipImport.gameRoot(dir));
        assertNull(ZipImport.gameRoot(tmp("none")));
    }

    @Test public void theLightCopyHoldsTheExecutableAndOneArchiveOfEverythingElse() throws Exception {
        File src = game(tmp("ro")), light = new File(tmp("out"), "lite");
        assertFalse(Packer.isLight(src.getPath()));
        assertNull(Packer.compress(src, light));
        assertEquals(1000, Packer.progress());
        String[] files = light.list();
        java.util.Arrays.sort(files);
        assertArrayEquals(new String[]{EXE, "game.zip"}, files);
        assertArrayEquals(Files.readAllBytes(new File(src, EXE).toPath()), Files.readAllBytes(new File(light, EXE).toPath()));
        try (ZipFile z = new ZipFile(new File(light, "game.zip"))) {
            assertEquals(1, z.size());
            assertEquals(5000, z.getEntry("GameData/bundle.ipk").getSize());
            assertEquals(java.util.zip.ZipEntry.DEFLATED, z.getEntry("GameData/bundle.ipk").getMethod());
        }
        assertTrue(Packer.isLight(light.getPath()) && LauncherActivity.isGame(light.getPath()));
    }

    @Test public void aCompressThatFailsLeavesNoLightCopy() throws Exception {
        File light = new File(tmp("out"), "lite");
        assertNull(Packer.compress(game(tmp("ro")), light));
        assertNotNull(Packer.compress(new File(tmp("gone"), "missing"), light));
        assertFalse(light.exists());
    }
}
