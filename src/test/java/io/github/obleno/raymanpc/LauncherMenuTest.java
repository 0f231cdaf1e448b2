/*
 * Robolectric tests of LauncherActivity's GameMenu: the title, the carousel, the options page, the
 * settings file it writes, launch intents, the footer tap and the menu music. Setup grants storage
 * access and packs a light copy of a fake game folder. carousel() stores that copy in the
 * "launcher" preferences and presses Enter to reach the carousel. Every step goes through key() on
 * the activity, so the looper is idled after each press. Results are read from the menu's private
 * fields (sel, screen, size, rows, resIdx and others) by reflection.
 */
package io.github.obleno.raymanpc;

import static android.view.KeyEvent.*;
import static io.github.obleno.raymanpc.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The art menu's carousel, title and options page as the launcher runs them. */
@RunWith(RobolectricTestRunner.class)
public class LauncherMenuTest {
    private ActivityController<LauncherActivity> c;
    private LauncherActivity a;
    private GameMenu m;
    private File lite;

    @Before public void start() throws Exception {
        // Gives the shadow player a media info of 1000 ms with no preparation delay for any
        // source, so the launcher's music can be set up and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        storage(true);
        lite = new File(tmp("g"), "lite");
        // The test requires compress to return null when it packs the fake game folder into the
        // light copy.
        assertNull(Packer.compress(game(tmp("ro")), lite));
    }

    /**
     * Each call builds a new launcher and replaces c, a and m, so later steps act on the newest
     * activity only.
     */
    private void open(Intent i) {
        c = launcher(i);
        a = c.get();
        m = menu(a);
    }

    /** The launcher on the carousel, with a light copy chosen. */
    private void carousel() {
        open(null);
        // commit writes synchronously, so the chosen game is stored before Enter is dispatched.
        a.getSharedPreferences("launcher", 0).edit().putString("game", lite.getPath()).commit();
        key(a, KEYCODE_ENTER);
    }

    private void keys(int code, int times) { for (int i = 0; i < times; i++) key(a, code); }

    /**
     * Row values by row index; focus index f points at row f - 1, as focus() describes.
     */
    private int[] rows() { return get(m, "rows"); }

    private int i(String field) { return get(m, field); }

    /**
     * Null when nothing was started, which lets assertNull(started()) check that no launch
     * happened.
     */
    private String started() {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test public void theCarouselAndTitleKeysLeadToEachEntry() {
        carousel();
        // Up from the carousel lands on entry 0, and Enter there starts GameActivity.
        keys(KEYCODE_DPAD_UP, 1);
        assertEquals(0, i("sel"));
        key(a, KEYCODE_ENTER);
        assertEquals(GameActivity.class.getName(), started());
        keys(KEYCODE_DPAD_DOWN, 1);
        key(a, KEYCODE_ENTER);
        assertEquals(2, i("screen"));
        key(a, KEYCODE_BACK);                                    // cancels the page
        keys(KEYCODE_DPAD_DOWN, 1);
        key(a, KEYCODE_ENTER);
        assertEquals("Game files", get(m, "choiceTitle"));
        key(a, KEYCODE_BACK);
        // Five presses from entry 2 stop at 3, so the carousel selection is clamped at its last
        // entry rather than wrapped.
        keys(KEYCODE_DPAD_DOWN, 5);
        assertEquals(3, i("sel"));
        // Back from the carousel returns to the title (screen 0) without finishing the activity.
        key(a, KEYCODE_BACK);
        assertEquals(0, i("screen"));
        assertFalse(a.isFinishing());
        key(a, KEYCODE_ENTER);
        key(a, KEYCODE_ENTER);                                   // Quit Game
        assertTrue(a.isFinishing());
        open(null);
        key(a, KEYCODE_BACK);                                    // back on the title quits
        assertTrue(a.isFinishing());
    }

    /** Moves the options focus to index f (0 is the size tabs, row r is r + 1). */
    private void focus(int f) {
        // Twenty Up presses are more than the focus positions, so this relies on focus stopping at
        // index 0.
        keys(KEYCODE_DPAD_UP, 20);
        keys(KEYCODE_DPAD_DOWN, f);
    }

    @Test public void everyOptionStepsAndWraps() {
        carousel();
        keys(KEYCODE_DPAD_DOWN, 1);
        key(a, KEYCODE_ENTER);
        assertEquals(2, i("size"));
        // Two Right presses from size 2 give 3 and then 0, so there are four sizes, and Left from
        // 0 wraps to 3.
        keys(KEYCODE_DPAD_RIGHT, 2);
        assertEquals(0, i("size"));
        keys(KEYCODE_DPAD_LEFT, 1);
        assertEquals(3, i("size"));
        focus(2);
        keys(KEYCODE_DPAD_LEFT, 1);
        // Language is row 1; Left from 0 wraps to the last of LANGS.
        assertEquals(GameMenu.LANGS.length - 1, rows()[1]);
        // Indexed by row number; entries 0 and 1 are placeholders that the loop never reads.
        int[] values = {0, 0, 3, 2, 2, 2, 2, 2};                 // how many values rows 2 to 7 have
        for (int r = 2; r <= 7; r++) {
            focus(r + 1);
            int was = rows()[r];
            key(a, KEYCODE_DPAD_RIGHT);
            // One Right gives (was + 1) % n, and n - 1 more presses return to was; for example row
            // 2 with 3 values goes from 1 to 2, then 0, then 1.
            assertEquals((was + 1) % values[r], rows()[r]);
            keys(KEYCODE_DPAD_RIGHT, values[r] - 1);
            assertEquals(was, rows()[r]);
        }
        focus(10);                                               // resolution: 2340 x 1080 down to 252 lines
        int res = i("resIdx");
        key(a, KEYCODE_DPAD_LEFT);
        assertEquals(res - 1, i("resIdx"));
        // res more Left presses from res - 1 pass 0 and wrap to 11, so the resolution list has
        // twelve entries.
        keys(KEYCODE_DPAD_LEFT, res);
        assertEquals(11, i("resIdx"));
        focus(11);
        key(a, KEYCODE_ENTER);
        // Enter toggles these rows: frameskip goes from 1 to 0, and fsr from 0 to 1.
        assertEquals(0, i("frameskip"));
        focus(12);
        key(a, KEYCODE_ENTER);
        assertEquals(1, i("fsr"));
        focus(13);                                               // mode: from Potato (252 lines) to Low
        key(a, KEYCODE_DPAD_RIGHT);
        // res is read as text split on ", ", and the entry at resIdx must be the Low mode's size.
        assertEquals("776 x 360", get(m, "res").toString().split(", ")[i("resIdx")]);
        keys(KEYCODE_DPAD_RIGHT, 3);                             // Max: the largest
        assertEquals(0, i("resIdx"));
        focus(14);
        key(a, KEYCODE_DPAD_RIGHT);
        assertEquals(10, i("music10"));
        // Eleven Left presses from 10 end at 0, one more than needed, so the volume is clamped at
        // 0 instead of wrapping.
        keys(KEYCODE_DPAD_LEFT, 11);
        assertEquals(0, i("music10"));
        focus(15);
        key(a, KEYCODE_DPAD_LEFT);
        assertEquals(9, i("sfx10"));
        focus(1);                                                // Defaults
        key(a, KEYCODE_ENTER);
        // Defaults resets all rows, size, resolution, volumes and toggles to the values listed
        // here.
        assertArrayEquals(new int[]{0, 0, 1, 0, 0, 0, 0, 0, 0}, rows());
        assertEquals(2, i("size"));
        assertEquals(2, i("resIdx"));
        assertEquals(10, i("music10"));
        assertEquals(10, i("sfx10"));
        assertEquals(1, i("frameskip"));
        assertEquals(0, i("fsr"));
    }

    @Test public void acceptWritesTheSettingsCancelPutsThemBackAndLanguageChangesTheTexts() throws Exception {
        File settings = new File(app().getExternalFilesDir(null), "data/port_settings.txt");
        settings.getParentFile().mkdirs();
        // Preset file with an unknown custom line, a non-default size, vibration and music.
        Files.write(settings.toPath(), "custom=a=b\nlines=540\ntouch=0\nsize=2\nvibration=0\nmusic=4\n".getBytes());
        carousel();
        keys(KEYCODE_DPAD_DOWN, 1);
        key(a, KEYCODE_ENTER);
        // The file's size=2 loads as size index 0 and vibration=0 as row 5 value 1, so stored
        // values are not the row indexes.
        assertEquals(0, i("size"));
        assertEquals(1, rows()[5]);                              // vibration Off
        assertEquals(4, i("music10"));
        key(a, KEYCODE_DPAD_RIGHT);                              // size S
        focus(2);
        key(a, KEYCODE_DPAD_RIGHT);                              // Français
        assertEquals("Accepter", m.text("Accept"));
        // Back cancels the page: language, texts and size return to the loaded values, and status
        // stays empty.
        key(a, KEYCODE_BACK);                                    // Cancel
        assertEquals(0, rows()[1]);
        assertEquals("Accept", m.text("Accept"));
        assertEquals(0, i("size"));
        assertEquals("", get(m, "status"));
        key(a, KEYCODE_ENTER);                                   // Options again
        focus(2);
        key(a, KEYCODE_DPAD_RIGHT);
        // Two Right presses from 0 select language 2, which is saved as lang=2.
        key(a, KEYCODE_DPAD_RIGHT);                              // Deutsch
        focus(16);
        key(a, KEYCODE_ENTER);                                   // Accept
        // Accept leaves the options page for screen 1 and sets the status, shown in the newly
        // chosen language.
        assertEquals(1, i("screen"));
        assertEquals("Settings saved", get(m, "status"));
        assertEquals("Einstellungen gespeichert", m.text("Settings saved"));
        // The custom=a=b line and the keys already in the file keep their place, size changes to
        // 0, and every other key is appended after them.
        assertEquals("custom=a=b\nlines=540\ntouch=0\nsize=0\nvibration=0\nmusic=4\nopacity=1\nlang=2\nstick=0\n"
            + "runhold=0\npadhides=1\nshowfps=0\nsfx=10\nframeskip=1\nfsr=0\n",
            new String(Files.readAllBytes(settings.toPath())));
    }

    @Test public void aLaunchWithAGameAndPlayPlaysItAndOneWithoutTheGameIsIgnored() throws Exception {
        // A play intent whose folder holds no game leaves gameDir empty and starts nothing; with
        // the light copy, it records the folder and starts the game with it as the "game" extra.
        open(new Intent().putExtra("game", tmp("empty").getPath()).putExtra("play", true));
        assertEquals("", a.gameDir());
        assertNull(started());
        open(new Intent().putExtra("game", lite.getPath()).putExtra("play", true));
        assertEquals(lite.getPath(), a.gameDir());
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(lite.getPath(), play.getStringExtra("game"));
    }

    @Test public void theFooterLinkOpensTheChannelPage() {
        open(null);
        // A tap at this design point, in the footer, must start an ACTION_VIEW intent for the
        // channel page.
        tap(m, 300, 1000);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.youtube.com/@examplechannel", view.getDataString());
    }

    @Test public void theMusicPlaysAtTheMusicVolumeFollowsItAndPausesWithTheLauncher() {
        carousel();
        MediaPlayer music = get(m, "music");
        assertTrue(music.isPlaying());
        // The music starts at full volume; three Left presses take music10 from 10 to 7, which the
        // player gets as 0.7, i.e. music10 / 10.
        assertEquals(1f, shadowOf(music).getLeftVolume(), 0);
        keys(KEYCODE_DPAD_DOWN, 1);
        key(a, KEYCODE_ENTER);
        focus(14);
        keys(KEYCODE_DPAD_LEFT, 3);
        assertEquals(0.7f, shadowOf(music).getRightVolume(), 1e-6);
        // Pausing the controller stops the music, and resuming starts it again.
        c.pause();
        assertFalse(music.isPlaying());
        c.resume();
        assertTrue(music.isPlaying());
    }
}
