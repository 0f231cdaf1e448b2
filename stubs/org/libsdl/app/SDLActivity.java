/*
 * Stand-in for SDL's Java activity (org.libsdl.app.SDLActivity), whose library is in no registry.
 * It holds only what the app uses: it loads the native libraries that getLibraries() names (SDL3
 * aside, as this class stands in for SDL), makes the layout that the app adds its views to, and
 * logs the arguments that the real SDL starts the engine with.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Arrays;

public class SDLActivity extends Activity {

    protected static ViewGroup mLayout;

    protected String[] getLibraries() {
        return new String[]{"SDL3", "main"};
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String lib : getLibraries())
            if (!lib.equals("SDL3")) System.loadLibrary(lib);
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
        Log.i("SDL", "engine arguments: " + Arrays.toString(getArguments()));
    }
}
