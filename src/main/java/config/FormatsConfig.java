/*
 * Reads the six ad formats from one JSON object, each left null when its key is absent or not an
 * object.
 */
package config;

import org.json.JSONObject;

public class FormatsConfig {

    public FormatConfig reward;
    public FormatConfig interstitial;
    public FormatConfig banner;
    public FormatConfig nativeAd;
    public FormatConfig rewardedInterstitial;
    public FormatConfig appOpen;

    public FormatsConfig(JSONObject json) {
        reward = format(json, "reward");
        interstitial = format(json, "interstitial");
        banner = format(json, "banner");
        // The JSON key is native while the field is nativeAd.
        nativeAd = format(json, "native");
        rewardedInterstitial = format(json, "rewarded_interstitial");
        appOpen = format(json, "app_open");
    }

    private static FormatConfig format(JSONObject json, String key) {
        // optJSONObject returns null for a missing or non-object value, so FormatConfig is never
        // built from null.
        JSONObject format = json.optJSONObject(key);
        return format == null ? null : new FormatConfig(format);
    }
}
