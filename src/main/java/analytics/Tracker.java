/*
 * The public methods name each event and fix its keys; track packs the alternating arguments into
 * a JSON object and hands the line to Logger.debug, so nothing appears unless verbose logging is
 * on.
 */
package analytics;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import config.RootConfig;
import mas.Logger;

/**
 * Each event is one debug log line: its name and its values as JSON.
 */
public class Tracker {

    private static void track(String event, Object... keysAndValues) {
        JSONObject values = new JSONObject();
        try {
            // Arguments must come as key, value pairs with String keys; a put that throws stops
            // the loop, and the line keeps the pairs added before it.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                // A null value leaves its key out, since JSONObject.put removes a key that is
                // given null.
                values.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.debug("[Tracker]", event + " " + values);
    }

    public static void trackInit(Activity activity, String appKey, long initTimeout, boolean useVerboseTest) {
        track("init", "activity", activity.getClass().getName(), "app_key", appKey,
                "init_timeout", initTimeout, "verbose_test", useVerboseTest);
    }

    public static void trackPrivacy(boolean useVerboseTest, int ageRestrictedState, int consentState,
                                    int doNotSellState, boolean dialogState, boolean adIdDisabled, int trackingState) {
        track("privacy", "verbose_test", useVerboseTest, "age_restricted", ageRestrictedState,
                "consent", consentState, "do_not_sell", doNotSellState, "dialog", dialogState,
                "ad_id_disabled", adIdDisabled, "tracking", trackingState);
    }

    public static void trackInitResult(boolean status, int code, String msg, long duration, RootConfig config, boolean resume) {
        // With a null config, bundle_id and test_mode are omitted from the line rather than
        // written as null.
        track("init_result", "status", status, "code", code, "msg", msg, "duration", duration,
                "bundle_id", config == null ? null : config.bundleId,
                "test_mode", config == null ? null : config.testMode, "resume", resume);
    }
}
