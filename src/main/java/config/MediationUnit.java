/*
 * A mediation's name and ad unit ID for one format; absent keys read as empty strings.
 */
package config;

import org.json.JSONObject;

public class MediationUnit {

    public String name;
    public String adUnitId;

    public MediationUnit(JSONObject json) {
        name = json.optString("name");
        adUnitId = json.optString("ad_unit_id");
    }
}
