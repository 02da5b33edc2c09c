/*
 * Reads manifest meta-data and package info with fallbacks instead of exceptions, and parses
 * config text into RootConfig.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import config.RootConfig;
import mas.Logger;

public class Utils {

    private static final String SDK_VERSION = "1.0.0";

    /**
     * The app's manifest meta-data; empty when it has none.
     */
    private static Bundle getMetaData(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Bundle.EMPTY replaces absent meta-data, so getMetaString and getMetaBoolean always
            // get a bundle and return their default for a missing key.
            return metaData == null ? Bundle.EMPTY : metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return Bundle.EMPTY;
        }
    }

    public static String getMetaString(Context context, String key, String defaultValue) {
        // The default also comes back when the key holds a value that is not a string.
        return getMetaData(context).getString(key, defaultValue);
    }

    public static boolean getMetaBoolean(Context context, String key, boolean defaultValue) {
        return getMetaData(context).getBoolean(key, defaultValue);
    }

    public static String getAppVersion(Context context) {
        try {
            // versionName as the manifest declares it; an unknown package gives an empty string.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getDefaultSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * The distribution type (mas_gp, mas_gp_full, mas_gp_lite or mas_gp_family).
     */
    public static String getSdkType(Context context) {
        // An empty string when the manifest has no MAS_SDK_TYPE entry.
        return getMetaString(context, "MAS_SDK_TYPE", "");
    }

    /**
     * Null for a null body or one that is not a JSON object.
     */
    public static RootConfig parseConfig(Context context, String body, boolean debugDev, boolean debugConfig) {
        if (body == null) {
            return null;
        }
        try {
            // JSONObject's constructor throws on text that is not a JSON object, such as a plain
            // word, which becomes null here after a debug log.
            return new RootConfig(new JSONObject(body));
        } catch (JSONException e) {
            Logger.debug("[Utils]", "parseConfig - " + e.getMessage());
            return null;
        }
    }
}
