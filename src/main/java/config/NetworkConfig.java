package config;

import org.json.JSONObject;

/**
 * A network's keys have the same form as a mediation's.
 */
public class NetworkConfig extends MediationConfig {

    public NetworkConfig(JSONObject json) {
        super(json);
    }
}
