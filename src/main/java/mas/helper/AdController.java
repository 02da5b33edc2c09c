/*
 * A lazily created process-wide instance holding the config in force as a raw string, which
 * AdInspector reads through the package-private getConfig; each lifecycle message becomes a debug
 * line of the activity's class name followed directly by msg.
 */
package mas.helper;

import android.app.Activity;

import mas.Logger;

/**
 * Holds the config in force and hears the activities' lifecycle after init.
 */
public class AdController {

    private static AdController instance;

    private String config;

    public static synchronized AdController getInstance() {
        if (instance == null) {
            instance = new AdController();
        }
        return instance;
    }

    public void updateConfig(String config) {
        this.config = config;
    }

    String getConfig() {
        return config;
    }

    public void onLifecycle(Activity activity, String msg) {
        Logger.debug("[AdController]", activity.getClass().getName() + msg);
    }
}
