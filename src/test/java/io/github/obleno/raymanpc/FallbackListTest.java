package io.github.obleno.raymanpc;

import static android.view.KeyEvent.*;
import static io.github.obleno.raymanpc.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The D-pad list that the launcher shows without the menu art. */
@RunWith(RobolectricTestRunner.class)
public class FallbackListTest {

    /** The launcher with the menu art taken away: its assets are the system's alone. */
    public static class NoArtLauncher extends LauncherActivity {
        @Override public AssetManager getAssets() { return Resources.getSystem().getAssets(); }
    }

    private LauncherActivity a;

    @Before public void start() {
        storage(true);
        a = Robolectric.buildActivity(NoArtLauncher.class).setup().get();
        idle();
    }

    private List<TextView> items() { return get(a, "items"); }

    private String text(String field) { return ((TextView) get(a, field)).getText().toString(); }

    private boolean highlighted(int i) { return items().get(i).getBackground() != null; }

    @Test public void theListMovesAndRunsItsEntries() {
        assertNull(get(a, "gameMenu"));
        assertEquals("SELECT GAME FILES", text("heading"));
        assertEquals("Select game folder", items().get(0).getText().toString());
        assertEquals("Import .zip", items().get(1).getText().toString());
        assertTrue(highlighted(0) && !highlighted(1));
        key(a, KEYCODE_DPAD_DOWN);
        key(a, KEYCODE_DPAD_DOWN);                               // stops at the end
        assertTrue(highlighted(1) && !highlighted(0));
        assertEquals("Or a .zip of that folder: it is extracted into the app.", text("description"));
        key(a, KEYCODE_DPAD_UP);
        key(a, KEYCODE_DPAD_UP);
        assertTrue(highlighted(0));
        key(a, KEYCODE_BUTTON_A);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        items().get(1).performClick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        assertTrue(highlighted(1));

        set(a, "busy", true);
        key(a, KEYCODE_ENTER);
        items().get(0).performClick();
        assertNull("nothing runs while busy", shadowOf(a).getNextStartedActivityForResult());
    }

    @Test public void aChosenFolderOffersPlayOrAMessageNamesTheMissingFile() throws Exception {
        new File(externalStorage(), "Empty").mkdirs();
        key(a, KEYCODE_DPAD_CENTER);
        pick(a, DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Empty"));
        assertEquals("Rayman Origins.exe is not in " + new File(externalStorage(), "Empty").getPath()
            + ". Select the game's own folder.", text("status"));
        game(new File(externalStorage(), "RO"));
        key(a, KEYCODE_ENTER);
        pick(a, DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:RO"));
        assertEquals(View.GONE, ((View) get(a, "heading")).getVisibility());
        assertEquals("Play", items().get(0).getText().toString());
        assertEquals("Change game files", items().get(1).getText().toString());
        assertEquals("Import .zip", items().get(2).getText().toString());
        key(a, KEYCODE_ENTER);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(new File(externalStorage(), "RO").getPath(), play.getStringExtra("game"));
    }

    @Test public void importZipExtractsIntoTheAppAndChoosesTheGame() throws Exception {
        File zip = zip(game(tmp("ro")), "RO/", new File(tmp("z"), "ro.zip"));
        key(a, KEYCODE_DPAD_DOWN);
        key(a, KEYCODE_ENTER);
        pick(a, Uri.fromFile(zip));
        ProgressBar bar = get(a, "progress");
        waitFor(() -> bar.getVisibility() == View.GONE);
        assertEquals(1000, bar.getProgress());
        assertEquals("Imported.", text("status"));
        assertEquals(new File(a.getExternalFilesDir(null), "game/RO").getPath(), a.gameDir());
        assertEquals("Play", items().get(0).getText().toString());
    }
}
