package mas;

import android.util.Log;

/**
 * Debug lines are written only when verbose logging is enabled; info lines always.
 */
public class Logger {

    private static boolean enabled;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
