package stubs;

import android.app.Activity;
import android.util.Log;

import java.util.List;

import adapter.AdapterBase;

/**
 * Stand-in for an ad-network adapter (outside code): logs its config and the ad unit IDs it was
 * handed, reports success; logs when destroyed.
 */
public class StubAdapter extends AdapterBase {

    private final String tag = "[" + getClass().getSimpleName() + "]";

    @Override
    public void init(Activity activity, Config config, InitCallback callback) {
        Log.i(tag, "init " + config.name + " app_id: " + config.appId + " app_key: " + config.appKey
                + ids(" reward:", rewardAdIds) + ids(" interstitial:", interstitialAdIds)
                + ids(" banner:", bannerAdIds) + ids(" native:", nativeAdIds)
                + ids(" rewarded_interstitial:", rewardedInterstitialAdIds) + ids(" app_open:", appOpenAdIds));
        callback.onSuccess(config.name);
    }

    private static String ids(String format, List<AdId> adIds) {
        StringBuilder ids = new StringBuilder(adIds.isEmpty() ? "" : format);
        for (AdId adId : adIds) {
            ids.append(' ').append(adId.adId);
        }
        return ids.toString();
    }

    @Override
    public void destroy() {
        Log.i(tag, "destroy");
    }
}
