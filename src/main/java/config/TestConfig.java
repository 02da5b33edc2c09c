/*
 * Rewrites the parsed config in place, setting each format's "ADMOB" mediation units and "admob"
 * network units to the sample ID for that format, and skips any format or list that is absent.
 */
package config;

/**
 * Test mode: every AdMob unit is swapped for Google's sample unit of its format.
 */
public class TestConfig {

    private static final String SAMPLE_PUBLISHER = "ca-app-pub-3940256099942544/";

    /**
     * Returns the same object it was given, so a caller can apply it directly to a freshly parsed
     * config.
     */
    public static RootConfig apply(RootConfig root) {
        FormatsConfig formats = root.formats;
        if (formats != null) {
            useSampleUnit(formats.reward, "5224354917");
            useSampleUnit(formats.interstitial, "1033173712");
            useSampleUnit(formats.banner, "6300978111");
            useSampleUnit(formats.nativeAd, "2247696110");
            useSampleUnit(formats.rewardedInterstitial, "5354046379");
            useSampleUnit(formats.appOpen, "9257395921");
        }
        return root;
    }

    private static void useSampleUnit(FormatConfig format, String unit) {
        if (format == null) {
            return;
        }
        // For reward this yields SAMPLE_PUBLISHER followed by 5224354917.
        String adUnitId = SAMPLE_PUBLISHER + unit;
        if (format.mediations != null) {
            for (MediationUnit mediation : format.mediations) {
                // Mediation names match only uppercase ADMOB, network names only lowercase admob.
                if ("ADMOB".equals(mediation.name)) {
                    mediation.adUnitId = adUnitId;
                }
            }
        }
        if (format.networks != null) {
            for (NetworkUnits network : format.networks) {
                if ("admob".equals(network.name) && network.adUnits != null) {
                    // Every unit of the network gets the same ID, so a network with several units
                    // ends up with repeated IDs.
                    for (AdUnit adUnit : network.adUnits) {
                        adUnit.adUnitId = adUnitId;
                    }
                }
            }
        }
    }
}
