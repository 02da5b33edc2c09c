/*
 * An ad unit read from JSON; an absent ID reads as empty, an absent ecpm as 0.
 */
package config;

import org.json.JSONObject;

public class AdUnit {

    public String adUnitId;
    public double ecpm;

    public AdUnit(JSONObject json) {
        adUnitId = json.optString("ad_unit_id");
        ecpm = json.optDouble("ecpm", 0);
    }
}
