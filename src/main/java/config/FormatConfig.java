/*
 * One format's mediation units, network unit lists and options object; the JSON must be non-null,
 * and each absent part stays null.
 */
package config;

import java.util.List;

import org.json.JSONObject;

public class FormatConfig {

    public List<MediationUnit> mediations;
    public List<NetworkUnits> networks;
    public JSONObject options;

    public FormatConfig(JSONObject json) {
        mediations = RootConfig.list(json.optJSONArray("mediations"), MediationUnit::new);
        networks = RootConfig.list(json.optJSONArray("networks"), NetworkUnits::new);
        options = json.optJSONObject("options");
    }
}
