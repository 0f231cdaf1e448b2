package io.github.obleno.raymanpc;

import static io.github.obleno.raymanpc.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test public void launcherStartsAsTheManifestDeclaresIt() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(app().getPackageName());
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, found.size());
        assertEquals(LauncherActivity.class.getName(), found.get(0).activityInfo.name);
        LauncherActivity a = launcher(main.setClassName(app(), found.get(0).activityInfo.name)).get();
        assertFalse(a.isFinishing());
        assertTrue(menu(a) instanceof GameMenu);
    }

    @Test public void gameActivityHandsOnItsExtrasLoadsTheEngineAndLaysItsTouchLayer() {
        Intent play = new Intent(app(), GameActivity.class).putExtra("game", "/g/lite").putExtra("data", "/d");
        GameActivity g = Robolectric.buildActivity(GameActivity.class, play).setup().get();
        assertArrayEquals(new String[]{"/g/lite", "/d"}, g.getArguments());
        GameActivity.nativeSetFrozen(false);                 // bound in libmain
        ViewGroup sdl = (ViewGroup) g.<ViewGroup>findViewById(android.R.id.content).getChildAt(0);
        assertTrue(sdl.getChildAt(sdl.getChildCount() - 1) instanceof SurfaceView);
    }
}
