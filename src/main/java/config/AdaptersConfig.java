/*
 * Reads the mediation and network key lists; a null object, or an absent array, leaves that list
 * null rather than empty.
 */
package config;

import java.util.List;

import org.json.JSONObject;

public class AdaptersConfig {

    public List<MediationConfig> mediations;
    public List<NetworkConfig> networks;

    public AdaptersConfig(JSONObject json) {
        if (json != null) {
            mediations = RootConfig.list(json.optJSONArray("mediations"), MediationConfig::new);
            networks = RootConfig.list(json.optJSONArray("networks"), NetworkConfig::new);
        }
    }
}
