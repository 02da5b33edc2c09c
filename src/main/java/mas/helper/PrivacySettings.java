/*
 * Stores three answers as 0 not set, 1 yes or 2 no, all written together by setAnswers, and
 * derives the dialog, tracking and advertising-ID states from them.
 */
package mas.helper;

/**
 * The user's privacy answers, kept in memory. Each is not set until the privacy dialog is answered.
 */
public class PrivacySettings {

    public static final int STATE_NOT_SET = 0;
    public static final int STATE_YES = 1;
    public static final int STATE_NO = 2;

    private static PrivacySettings instance;

    private int ageRestrictedState = STATE_NOT_SET;
    private int consentState = STATE_NOT_SET;
    private int doNotSellState = STATE_NOT_SET;

    public static synchronized PrivacySettings getInstance() {
        if (instance == null) {
            instance = new PrivacySettings();
        }
        return instance;
    }

    /**
     * Package-private, so only this package writes answers; once it is called, no state can return
     * to not set.
     */
    void setAnswers(boolean ageRestricted, boolean userConsent, boolean doNotSell) {
        ageRestrictedState = ageRestricted ? STATE_YES : STATE_NO;
        consentState = userConsent ? STATE_YES : STATE_NO;
        doNotSellState = doNotSell ? STATE_YES : STATE_NO;
    }

    public int getAgeRestrictedState() {
        return ageRestrictedState;
    }

    public int getConsentState() {
        return consentState;
    }

    public int getDoNotSellState() {
        return doNotSellState;
    }

    /**
     * Whether the privacy dialog was answered.
     */
    public boolean getDialogState() {
        // Checking consent alone suffices because setAnswers sets all three states at once.
        return consentState != STATE_NOT_SET;
    }

    /**
     * Tracking is allowed only with consent and no age restriction.
     */
    public int getTrackingState() {
        if (!getDialogState()) {
            return STATE_NOT_SET;
        }
        // Example: consent yes with age no gives yes; consent yes with age yes gives no.
        return hasUserConsent() && !isAgeRestricted() ? STATE_YES : STATE_NO;
    }

    public boolean isAgeRestricted() {
        return ageRestrictedState == STATE_YES;
    }

    public boolean hasUserConsent() {
        return consentState == STATE_YES;
    }

    public boolean isDoNotSell() {
        return doNotSellState == STATE_YES;
    }

    public boolean isAdIdDisabled() {
        // An age-restricted answer disables the advertising ID; not set counts as not restricted.
        return isAgeRestricted();
    }
}
