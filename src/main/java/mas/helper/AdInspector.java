/*
 * Lazily created singleton whose availability and dialog both depend on AdController holding a
 * config string, shown pretty-printed when it parses as a JSON object and raw otherwise.
 */
package mas.helper;

import android.app.Activity;
import android.app.AlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the config in force.
 */
public class AdInspector {

    private static AdInspector instance;

    public static synchronized AdInspector getInstance() {
        if (instance == null) {
            instance = new AdInspector();
        }
        return instance;
    }

    public boolean isAvailable() {
        return AdController.getInstance().getConfig() != null;
    }

    public void show(Activity activity) {
        String config = AdController.getInstance().getConfig();
        String message;
        if (config == null) {
            message = "No config is in force.";
        } else {
            try {
                // toString(2) indents by two spaces; text that is not a JSON object falls back to
                // the raw string.
                message = new JSONObject(config).toString(2);
            } catch (JSONException e) {
                message = config;
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle("Ad Inspector")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
