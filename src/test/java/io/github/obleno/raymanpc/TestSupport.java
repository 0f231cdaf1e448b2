package io.github.obleno.raymanpc;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;


import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Shared steps of the tests: starting the launcher, keys and taps, and game folders. */
final class TestSupport {
    private TestSupport() {}

    static final String EXE = "Rayman Origins.exe";

    static Context app() { return org.robolectric.RuntimeEnvironment.getApplication(); }

    /** Makes Environment.isExternalStorageManager() answer; access stays refused until allowed. */
    static void storage(boolean allowed) {
        ShadowEnvironment.addExternalDir(externalStorage().getPath());
        Context c = app();
        shadowOf(c.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE,
            android.os.Process.myUid(), c.getPackageName(),
            allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    static File externalStorage() { return android.os.Environment.getExternalStorageDirectory(); }

    static ActivityController<LauncherActivity> launcher(Intent i) {
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class, i).setup();
        idle();
        return c;
    }

    static LauncherActivity launcher() { return launcher(null).get(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until cond holds, for work that a background thread posts back. */
    static void waitFor(BooleanSupplier cond) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            idle();
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("timed out");
    }

    static void key(android.app.Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    /** Down index times, then Enter: runs that row of the open list. */
    static void choose(android.app.Activity a, int index) {
        for (int i = 0; i < index; i++) key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_ENTER);
    }

    /** From the title with no game, Game files and its row at index (0 folder, 1 .zip, 2 GPU
     *  driver, 3 Save game). */
    static void gameFiles(android.app.Activity a, int index) {
        key(a, KeyEvent.KEYCODE_ENTER);
        choose(a, index);
    }

    /** Draws the menu, which builds its touch targets, then taps at a point of the 2340x1080 design. */
    static void tap(GameMenu m, float x, float y) {
        m.draw(new Canvas(Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888)));
        float s = Math.min(m.getWidth() / 2340f, m.getHeight() / 1080f);
        float px = (m.getWidth() - 2340 * s) / 2 + x * s, py = (m.getHeight() - 1080 * s) / 2 + y * s;
        long t = SystemClock.uptimeMillis();
        m.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, px, py, 0));
        idle();
    }

    static GameMenu menu(android.app.Activity a) {
        return (GameMenu) a.<android.view.ViewGroup>findViewById(android.R.id.content).getChildAt(0);
    }

    /** A private field of o's class or of a class it extends. */
    private static Field field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {}
        throw new AssertionError("no field " + name);
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) {
        try { return (T) field(o, name).get(o); } catch (IllegalAccessException e) { throw new AssertionError(e); }
    }

    static void set(Object o, String name, Object value) {
        try { field(o, name).set(o, value); } catch (IllegalAccessException e) { throw new AssertionError(e); }
    }

    /** A game folder: the executable and a data file in a subfolder. */
    static File game(File dir) throws Exception {
        new File(dir, "GameData").mkdirs();
        Files.write(new File(dir, EXE).toPath(), "MZ exe".getBytes());
        Files.write(new File(dir, "GameData/bundle.ipk").toPath(), new byte[5000]);
        return dir;
    }

    /** Zips a folder, every file under prefix + its relative path. */
    static File zip(File dir, String prefix, File out) throws Exception {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(out));
             var walk = Files.walk(dir.toPath())) {
            for (var p : (Iterable<java.nio.file.Path>) walk.filter(Files::isRegularFile)::iterator) {
                z.putNextEntry(new ZipEntry(prefix + dir.toPath().relativize(p).toString().replace('\\', '/')));
                z.write(Files.readAllBytes(p));
                z.closeEntry();
            }
        }
        return out;
    }

    static File tmp(String name) throws Exception {
        return Files.createTempDirectory(name).toFile();
    }

    /** Answers the picker that the activity started last with data. */
    static void pick(android.app.Activity a, Uri data) {
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(asked, android.app.Activity.RESULT_OK, new Intent().setData(data));
        idle();
    }
}
