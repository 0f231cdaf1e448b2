package io.github.obleno.raymanpc;

import android.app.GameManager;
import android.app.GameState;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.File;

import org.libsdl.app.SDLActivity;

public class GameActivity extends SDLActivity {

    // On-screen port menu overlay. Lives over the SDL surface; freezes the
    // engine while open. Created lazily on the first open, so the art only
    // loads when the menu is actually shown.
    private GameMenu menu;

    @Override
    protected String[] getLibraries() {
        return new String[]{"SDL3", "main"};
    }

    // Engine arguments: the game id and the game data folder.
    @Override
    protected String[] getArguments() {
        String game = getIntent().getStringExtra("game");
        String data = getIntent().getStringExtra("data");
        return new String[]{game != null ? game : "", data != null ? data : getFilesDir().getPath()};
    }

    private File dataDir() {
        String d = getIntent().getStringExtra("data");
        return new File(d != null ? d : getFilesDir().getPath());
    }

    /** Builds the menu on first use, (re)shows it and freezes the engine. */
    public void showPortMenu() {
        runOnUiThread(() -> {
            if (menu == null) {
                if (!MenuArt.available(this)) return;   // no menu art -> do nothing
                try {
                    menu = new GameMenu(this, MenuArt.load(this), new GameMenu.Host() {
                        public void closeMenu() { GameActivity.this.closeMenu(); }
                        public void editLayout() { closeMenu(); GameActivity.nativeEditLayout(); }
                        public boolean hasGame() { return true; }
                        public void play() { closeMenu(); }                 // resume the running game
                        public void quit() { closeMenu(); }
                        public void toLauncher() { GameActivity.this.toLauncher(); }
                        public File dataDir() { return GameActivity.this.dataDir(); }
                        public void pickFolder() { /* no folder picking mid-game */ }
                    }, true);   // in-game
                } catch (Exception e) { menu = null; return; }   // menu could not be built -> skip it
                addContentView(menu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            nativeSetFrozen(true);   // the menu pauses the game while it's open
            menu.reopen();
            menu.setVisibility(View.VISIBLE);
            menu.requestFocus();
        });
    }

    private void closeMenu() {
        if (menu == null) return;
        menu.setVisibility(View.GONE);
        nativeReloadSettings();    // apply changed settings now
        nativeSetFrozen(false);    // and let the game run again
    }

    private void toLauncher() {
        startActivity(new Intent(this, LauncherActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finishAndRemoveTask();
        android.os.Process.killProcess(android.os.Process.myPid()); // end the game process
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tell the system that uninterruptible gameplay is running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            GameManager gm = getSystemService(GameManager.class);
            if (gm != null) gm.setGameState(
                new GameState(false, GameState.MODE_GAMEPLAY_UNINTERRUPTIBLE));
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        addTouchLayer();
    }

    /** Transparent surface on top of mLayout whose Surface is handed to
     *  native code for the touch overlay. */
    private void addTouchLayer() {
        if (mLayout == null) return;          // no SDL layout; skip touch
        SurfaceView sv = new SurfaceView(this);
        sv.setZOrderMediaOverlay(true);
        sv.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        sv.setFocusable(false);
        sv.setClickable(false);
        sv.getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder h) { nativeTouchSurface(h.getSurface()); }
            public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) { nativeTouchSurface(h.getSurface()); }
            public void surfaceDestroyed(SurfaceHolder h) { nativeTouchSurface(null); }
        });
        mLayout.addView(sv, new RelativeLayout.LayoutParams(-1, -1));
    }

    /** Short haptic feedback, callable from any thread. */
    public void haptic() {
        runOnUiThread(() -> getWindow().getDecorView()
                .performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY));
    }

    // While the menu is open it owns the keyboard; otherwise pass straight
    // through to SDL's normal key handling.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (menu != null && menu.getVisibility() == View.VISIBLE) {
            menu.key(event);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    static native void nativeSetFrozen(boolean frozen);
    static native void nativeReloadSettings();
    static native void nativeTouchSurface(Surface s);
    static native void nativeEditLayout();
}
