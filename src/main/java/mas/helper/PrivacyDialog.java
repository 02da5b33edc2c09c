/*
 * Singleton that builds a three-choice dialog from the stored answers, updates a local array as
 * boxes are ticked, and only on OK writes all three answers to PrivacySettings and then calls the
 * most recently set listener.
 */
package mas.helper;

import android.app.Activity;
import android.app.AlertDialog;

import mas.MasSdk;

/**
 * Asks the user the three privacy questions and keeps the answers in PrivacySettings.
 */
public class PrivacyDialog {

    private static PrivacyDialog instance;

    private MasSdk.PrivacyListener listener;

    public static synchronized PrivacyDialog getInstance() {
        if (instance == null) {
            instance = new PrivacyDialog();
        }
        return instance;
    }

    public void setListener(MasSdk.PrivacyListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        PrivacySettings settings = PrivacySettings.getInstance();
        // An array because the lambdas may change only the contents of an effectively final
        // reference; its order, age, consent, do not sell, matches setAnswers and the listener's
        // arguments.
        final boolean[] answers = {settings.isAgeRestricted(), settings.hasUserConsent(), settings.isDoNotSell()};
        String[] questions = {"I am under 13 years old", "I consent to personalised ads", "Do not sell my data"};
        // Dismissing the dialog without OK stores nothing and notifies no listener.
        new AlertDialog.Builder(activity)
                .setTitle("Privacy")
                .setMultiChoiceItems(questions, answers, (dialog, which, checked) -> answers[which] = checked)
                .setPositiveButton("OK", (dialog, which) -> {
                    settings.setAnswers(answers[0], answers[1], answers[2]);
                    // The listener is optional; without one the answers are still stored.
                    if (listener != null) {
                        listener.onResult(answers[0], answers[1], answers[2]);
                    }
                })
                .show();
    }

    public boolean isUserConsentGiven() {
        return PrivacySettings.getInstance().hasUserConsent();
    }
}
