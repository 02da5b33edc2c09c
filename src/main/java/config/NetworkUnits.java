/*
 * A network's name and its ad units for one format; the unit list is null when ad_units is absent.
 */
package config;

import java.util.List;

import org.json.JSONObject;

public class NetworkUnits {

    public String name;
    public List<AdUnit> adUnits;

    public NetworkUnits(JSONObject json) {
        name = json.optString("name");
        adUnits = RootConfig.list(json.optJSONArray("ad_units"), AdUnit::new);
    }
}
