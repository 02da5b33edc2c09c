/*
 * Keeps one config string under a single key in a private preferences file; save(null) removes it,
 * and hasConfig is false for missing or empty text.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The last config body the server answered with 200.
 */
public class ConfigCache {

    private static final String KEY_CONFIG = "config";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("mas_config_cache", Context.MODE_PRIVATE);
    }

    public static boolean hasConfig(Context context) {
        return !TextUtils.isEmpty(load(context));
    }

    public static String load(Context context) {
        return preferences(context).getString(KEY_CONFIG, null);
    }

    public static void save(Context context, String body) {
        // apply writes to disk later, but a following load already sees the new value.
        preferences(context).edit().putString(KEY_CONFIG, body).apply();
    }
}
