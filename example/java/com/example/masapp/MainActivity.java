/*
 * Example activity that starts SDK init in onCreate with the key from its intent, logs one result
 * line, and on success adds one line per reward and per interstitial adapter listing its unit IDs.
 */
package com.example.masapp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import adapter.AdapterBase;
import error.MasError;
import mas.MasSdk;
import mas.helper.MasHelper;

/**
 * The example app: starts the SDK with the app key it is given and logs the result.
 */
public class MainActivity extends Activity {

    public static final String EXTRA_APP_KEY = "app_key";
    /**
     * ExampleRun waits for any line logged under this tag to know that init has finished.
     */
    public static final String TAG = "[MainActivity]";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getStringExtra gives null when the intent lacks the extra, and that null goes to init as
        // the key.
        MasHelper.getInstance().init(this, getIntent().getStringExtra(EXTRA_APP_KEY), new MasSdk.InitListener() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "init succeeded");
                for (AdapterBase adapter : MasHelper.getInstance().getRewardAdapters()) {
                    log("reward", adapter, adapter.rewardAdIds);
                }
                for (AdapterBase adapter : MasHelper.getInstance().getInterstitialAdapters()) {
                    log("interstitial", adapter, adapter.interstitialAdIds);
                }
            }

            @Override
            public void onFailed(MasError error) {
                Log.i(TAG, "init failed: code " + error.getCode() + ", " + error.getMessage());
            }
        });
    }

    /**
     * Each ID is appended with a leading space, so adapter X with IDs a and b logs as "reward
     * adapter X: a b"; an empty list leaves nothing after the colon.
     */
    private static void log(String format, AdapterBase adapter, List<AdapterBase.AdId> adIds) {
        StringBuilder ids = new StringBuilder();
        for (AdapterBase.AdId adId : adIds) {
            ids.append(' ').append(adId.adId);
        }
        Log.i(TAG, format + " adapter " + adapter.getClass().getSimpleName() + ":" + ids);
    }
}
