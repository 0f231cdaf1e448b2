package io.github.obleno.raymanpc;

import static android.view.KeyEvent.*;
import static io.github.obleno.raymanpc.TestSupport.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The art menu and the placeholders it is drawn from. */
@RunWith(RobolectricTestRunner.class)
public class ArtMenuTest {

    @Test public void theLauncherOpensOnTheTitleThenTheCarouselAndTheOptionsPage() throws Exception {
        LauncherActivity a = launcher();
        GameMenu m = menu(a);
        assertEquals(0, (int) get(m, "screen"));
        tap(m, 1170, 500);                                       // no game yet: Game files
        assertEquals("Game files", get(m, "choiceTitle"));
        key(a, KEYCODE_BACK);
        a.getSharedPreferences("launcher", 0).edit().putString("game", game(tmp("ro")).getPath()).commit();
        key(a, KEYCODE_ENTER);
        assertEquals(1, (int) get(m, "screen"));
        tap(m, 1170, 706);                                       // the bar below: Options
        assertEquals(1, (int) get(m, "sel"));
        key(a, KEYCODE_ENTER);
        assertEquals(2, (int) get(m, "screen"));
        tap(m, 1000, 600);
    }

    @Test public void theFontHasAGlyphForEveryTextInEveryLanguage() throws Exception {
        MenuArt art = MenuArt.load(app());
        StringBuilder all = new StringBuilder(String.join("", GameMenu.LANGS));
        for (var e : MenuText.I18N.entrySet()) all.append(e.getKey()).append(String.join("", e.getValue()));
        all.codePoints().forEach(cp -> assertNotNull(new String(Character.toChars(cp)), art.chars.get(cp)));
        for (String t : new String[]{"settingsbackbut", "settingscontrolbut", "settingscontrolbutsel", "logo", "bar"})
            assertNotNull(t, art.tex.get(t));
        assertEquals(5, art.frame(art.bars, 0).size());
    }
}
