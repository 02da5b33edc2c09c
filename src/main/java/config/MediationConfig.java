/*
 * A mediation's name, app ID and app key; absent keys read as empty strings.
 */
package config;

import org.json.JSONObject;

public class MediationConfig {

    public String name;
    public String appId;
    public String appKey;

    public MediationConfig(JSONObject json) {
        name = json.optString("name");
        appId = json.optString("app_id");
        appKey = json.optString("app_key");
    }
}
