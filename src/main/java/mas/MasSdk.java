/*
 * Callbacks for init results and privacy answers, plus the six ad types, one for each format
 * section in FormatsConfig.
 */
package mas;

import error.MasError;

/**
 * Public types of the SDK.
 */
public class MasSdk {

    public interface InitListener {
        void onSuccess();

        void onFailed(MasError error);
    }

    public interface EventListener {
    }

    public interface PrivacyListener {
        void onResult(boolean ageRestricted, boolean userConsent, boolean doNotSell);
    }

    public enum AdType {
        Reward, Interstitial, Banner, Native, RewardedInterstitial, AppOpen
    }
}
