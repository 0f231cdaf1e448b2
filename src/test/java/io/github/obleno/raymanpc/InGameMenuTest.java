/*
 * Robolectric tests that start GameActivity with a game path and a fresh data folder, call
 * showPortMenu, and drive the GameMenu it adds on top of the content view. Each test reaches the
 * menu through open(), then sends keys to the activity or taps the menu at design coordinates. It
 * checks the menu's visibility, its private fields read by reflection, the settings file in the
 * data folder, and the activity started next.
 */
package io.github.obleno.raymanpc;

import static android.view.KeyEvent.*;
import static io.github.obleno.raymanpc.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The menu that the engine opens over the game through GameActivity.showPortMenu. */
@RunWith(RobolectricTestRunner.class)
public class InGameMenuTest {
    private GameActivity g;
    private File data;

    /**
     * A new temporary data folder for each test means port_settings.txt is absent until Accept
     * writes it.
     */
    @Before public void start() throws Exception {
        data = tmp("data");
        g = Robolectric.buildActivity(GameActivity.class, new Intent(app(), GameActivity.class)
            .putExtra("game", "/g").putExtra("data", data.getPath())).setup().get();
    }

    private GameMenu open() {
        g.showPortMenu();
        // Idling runs whatever is posted to the main looper before the content view is searched
        // for the menu.
        idle();
        ViewGroup content = g.findViewById(android.R.id.content);
        // The menu is expected as the last child, the one drawn on top of the others.
        View last = content.getChildAt(content.getChildCount() - 1);
        assertTrue(last instanceof GameMenu);
        return (GameMenu) last;
    }

    @Test public void showPortMenuOpensTheOptionsPageOverTheGame() {
        GameMenu m = open();
        assertEquals(View.VISIBLE, m.getVisibility());
        assertEquals(2, (int) get(m, "screen"));
        // Index 1 means exactly one child comes before the menu, the SDL layout per the trailing
        // comment.
        assertEquals(1, ((ViewGroup) g.findViewById(android.R.id.content)).indexOfChild(m));   // over the SDL layout
        tap(m, 1000, 600);                                       // a drawn page takes taps
    }

    @Test public void theMenuSavesClosesEditsTheLayoutAndGoesBackToTheLauncher() throws Exception {
        GameMenu m = open();
        g.dispatchKeyEvent(new android.view.KeyEvent(ACTION_DOWN, KEYCODE_DPAD_DOWN));
        // One DPAD_DOWN sent to the activity moves focusIndex from 0 to 1, so the activity passes
        // keys on to the open menu.
        assertEquals("keys go to the open menu", 1, (int) get(m, "focusIndex"));
        tap(m, 1324, 954);                                       // Accept
        assertEquals(View.GONE, m.getVisibility());
        // Only the presence of a "lines=" entry is checked, not the other keys written.
        assertTrue(new String(Files.readAllBytes(new File(data, "port_settings.txt").toPath())).contains("lines="));

        m = open();
        // Reopening starts focus at 0 again, so the counts of Down presses below are taken from
        // the top.
        assertEquals(0, (int) get(m, "focusIndex"));
        for (int i = 0; i < 9; i++) key(g, KEYCODE_DPAD_DOWN);   // the Button layout row
        key(g, KEYCODE_DPAD_RIGHT);
        assertEquals(View.GONE, m.getVisibility());

        m = open();
        // Thirty presses are more than the rows, so this relies on focus stopping on the last row
        // instead of wrapping.
        for (int i = 0; i < 30; i++) key(g, KEYCODE_DPAD_DOWN);  // Back to launcher, the last
        key(g, KEYCODE_ENTER);
        // Enter on that row starts LauncherActivity and finishes the game activity.
        assertEquals(LauncherActivity.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
        assertTrue(g.isFinishing());
    }
}
