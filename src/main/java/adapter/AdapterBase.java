package adapter;

import android.app.Activity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import config.AdUnit;
import error.MasError;

/**
 * Base of the ad-network adapters, which MasHelper creates by reflection and hands their ad unit IDs.
 */
public abstract class AdapterBase {

    public final List<AdId> rewardAdIds = new ArrayList<>();
    public final List<AdId> interstitialAdIds = new ArrayList<>();
    public final List<AdId> bannerAdIds = new ArrayList<>();
    public final List<AdId> nativeAdIds = new ArrayList<>();
    public final List<AdId> rewardedInterstitialAdIds = new ArrayList<>();
    public final List<AdId> appOpenAdIds = new ArrayList<>();
    public JSONObject options;

    public abstract void init(Activity activity, Config config, InitCallback callback);

    public abstract void destroy();

    public static class Config {

        public final String name;
        public final String appId;
        public final String appKey;

        public Config(String name, String appId, String appKey) {
            this.name = name;
            this.appId = appId;
            this.appKey = appKey;
        }
    }

    /**
     * Sorted, the ad unit with the higher eCPM comes first; one without a unit counts as 0.
     */
    public static class AdId implements Comparable<AdId> {

        public final String adId;
        public final AdUnit unit;

        public AdId(String adId, AdUnit unit) {
            this.adId = adId;
            this.unit = unit;
        }

        private double ecpm() {
            return unit == null ? 0 : unit.ecpm;
        }

        @Override
        public int compareTo(AdId other) {
            return Double.compare(other.ecpm(), ecpm());
        }
    }

    /**
     * An adapter calls one of these when its init ends.
     */
    public interface InitCallback {
        default void onSuccess(String name) {
        }

        default void onFailed(String name, MasError error) {
        }
    }
}
