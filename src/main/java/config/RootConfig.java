package config;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The init config as the server sends it and the cache keeps it.
 */
public class RootConfig {

    public String bundleId;
    public int testMode;
    public AdaptersConfig adapters;
    public FormatsConfig formats;

    public RootConfig(JSONObject json) {
        bundleId = json.optString("bundle_id");
        testMode = json.optInt("test_mode");
        adapters = new AdaptersConfig(json.optJSONObject("adapters"));
        JSONObject formatsJson = json.optJSONObject("formats");
        formats = formatsJson == null ? null : new FormatsConfig(formatsJson);
    }

    /**
     * The objects of an array read as items; null when the array is absent.
     */
    static <T> List<T> list(JSONArray array, Function<JSONObject, T> item) {
        if (array == null) {
            return null;
        }
        List<T> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                items.add(item.apply(json));
            }
        }
        return items;
    }
}
