package util;

import android.view.View;
import android.view.Window;

/**
 * Keeps a window full screen: immersive sticky, with the system bars hidden.
 */
public class WindowHelper {

    private static final int FULL_SCREEN = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

    public WindowHelper(Window window) {
        window.getDecorView().setSystemUiVisibility(FULL_SCREEN);
    }
}
