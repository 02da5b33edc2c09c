/*
 * Initializes an ad SDK on the first init call and hands configured adapters to ad formats. init
 * stores the activity and goes through initSdk and checkAppKeyAndInit to a background thread
 * running runInit. runInit fills the params map, applies any cached config and then posts a config
 * request whose response goes through applyConfig to onInitSuccess on the UI thread, where
 * adapters are created by reflection and given their ad unit ids. The flags ready, requesting and
 * cachedConfigApplied are shared by that thread, the OkHttp callback threads and the main thread,
 * and they gate repeat requests and listener calls. Three seconds after the first request, a
 * connectivity receiver retries until a config has been applied, and lifecycle callbacks track the
 * current activity.
 */
package mas.helper;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import adapter.AdapterBase;

import analytics.Tracker;

import config.AdConfig;
import config.AdUnit;
import config.AdaptersConfig;
import config.FormatConfig;
import config.FormatsConfig;
import config.MediationConfig;
import config.MediationUnit;
import config.NetworkConfig;
import config.NetworkUnits;
import config.RootConfig;
import config.TestConfig;

import error.MasError;

import mas.Logger;
import mas.MasSdk;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import request.PendingRequest;

import util.ConfigCache;
import util.Utils;
import util.WindowHelper;

/**
 * Reached through getInstance, but the constructor is public, so another instance would have its
 * own params, adapters and flags and would not share init state with the singleton.
 */
public class MasHelper {

    private final boolean debugEnabled = false;
    /**
     * Created lazily by getInstance.
     */
    private static MasHelper instance;

    public boolean flagF = false;
    boolean flagG = false;
    private Application application;

    /**
     * Set only by onInitSuccess on the UI thread, after applyConfig has already set ready, so
     * isInitReady can be true while isReady is still false.
     */
    private volatile boolean initialized;
    private boolean useVerboseTest;
    private long initTimeout;

    private MasSdk.EventListener listener;

    private PendingRequest pendingRequest = null;
    private boolean flagI = false;

    /**
     * Created adapters keyed by the name from the config. initAdapter replaces an entry when a
     * later config item has the same name, and applyAdUnits and collectAdapters look adapters up
     * here by that same name.
     */
    private final Map<String, AdapterBase> adapters = new HashMap<>();

    /**
     * Set by init and by onActivityStarted. While it is non-null, init returns at once. It is
     * cleared only when the app key is empty.
     */
    private Activity activity;
    /**
     * Values shown in the init log and in request bodies, keyed by fixed strings. They mix
     * Strings, Booleans and Longs, so getParam turns them into text with toString.
     */
    private final Map<String, Object> params = new HashMap<>();
    private final HashMap<String, JSONObject> jsonCache = new HashMap<>();

    private AdaptersConfig adaptersConfig;
    private FormatsConfig formatsConfig;
    /**
     * Wall-clock milliseconds at which each named adapter's init was started.
     */
    private final HashMap<String, Long> adapterTimes = new HashMap<>();
    /**
     * True from the moment requestConfig starts a call until its OkHttp callback runs. While it is
     * true, both requestConfig and the network receiver skip new requests.
     */
    private boolean requesting = false;
    /**
     * Set by applyConfig once a config parses and its bundle id matches. requestInit returns early
     * on it, and the receiver unregisters itself on it.
     */
    private boolean ready = false;
    private int retryCount = 0;
    /**
     * Registered by registerNetworkReceiver and cleared when it unregisters itself after ready.
     */
    private BroadcastReceiver networkReceiver;

    public MasHelper() {
    }

    /**
     * The second null check inside the class lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static MasHelper getInstance() {
        if (instance == null) {
            synchronized (MasHelper.class) {
                if (instance == null) {
                    instance = new MasHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the POST for the init endpoint. The SDK version goes both in a header and in the JSON
     * body, and the app version is read from params or else from the package. The GAID goes in the
     * body only when params holds a non-empty one and ad id tracking is not disabled. A
     * JSONException is printed, and the body is sent with whatever fields were added before it.
     */
    private Request buildInitRequest(Activity activity, String initUrl) {
        final String sdkVersion = getSdkVersion();
        final String appVersion = getAppVersion(activity);

        Headers.Builder headers = new Headers.Builder();
        headers.add("sdk-version", sdkVersion);
        JSONObject body = new JSONObject();
        try {
            body.put("sdk_version", sdkVersion);
            body.put("app_version", appVersion);
            final String gaid = getGaid();
            if (!TextUtils.isEmpty(gaid) && !getInstance().isGaidDisabled()) {
                body.put("gaid", gaid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody postBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString());
        // Stamps the request start in seconds; reportInitResult later subtracts this stamp from
        // the time the answer arrives.
        saveInitTime();
        Request.Builder requestBuilder = new Request.Builder();

        requestBuilder.url(initUrl);
        requestBuilder.headers(headers.build());
        requestBuilder.post(postBody);
        return requestBuilder.build();
    }

    /**
     * Gives null both for a missing key and for a key stored with a null value; any other value
     * becomes its toString, so a stored Long 42 comes back as "42".
     */
    private String getParam(String key) {
        String value = null;
        if (params.containsKey(key)) {
            Object object = params.get(key);
            if (object != null) {
                value = object.toString();
            }
        }
        return value;
    }

    /**
     * Records a failed status and its message so that printInitLog shows them, then logs. The
     * listener, when present, is called on the UI thread with the given code and message.
     */
    private void onInitFailed(Activity activity, MasSdk.InitListener initListener, int code, String msg) {
        params.put("YODO1_INIT_STATUS", false);
        params.put("YODO1_INIT_MSG", msg);
        printInitLog();

        if (initListener != null) {
            MasError err = new MasError(code, msg);
            activity.runOnUiThread(() -> notifyCallback(initListener, err));
        }
    }

    private void checkAppKeyAndInit(Activity activity, String appKey, boolean useVerboseTest, MasSdk.InitListener initListener) {
        // A null or empty appKey fails at once on the caller's thread with -400000. No thread or
        // request is started, and the activity is cleared so that a later init can run.
        if (TextUtils.isEmpty(appKey)) {
            this.activity = null;
            if (initListener != null) {
                initListener.onFailed(new MasError(-400000, "appKey is invalid"));
            }
            return;
        }

        // Privacy states are tracked before any network work starts; useVerboseTest here is the
        // parameter passed by initSdk.
        Tracker.trackPrivacy(useVerboseTest, PrivacySettings.getInstance().getAgeRestrictedState(),
                PrivacySettings.getInstance().getConsentState(), PrivacySettings.getInstance().getDoNotSellState(),
                PrivacySettings.getInstance().getDialogState(), PrivacySettings.getInstance().isAdIdDisabled(),
                PrivacySettings.getInstance().getTrackingState());

        startInitThread(activity, appKey, initListener);
    }

    /**
     * Runs on the UI thread, posted from applyConfig. Adapters are created before AdController
     * gets the raw config, and the broadcast and listener come last, so receivers of either can
     * expect the adapters to exist. It does not set the init status params, so the log shows any
     * earlier failure message or "None".
     */
    private void onInitSuccess(Activity activity, MasSdk.InitListener initListener, String config) {
        initialized = true;
        printInitLog();
        initAdapters(activity, initListener);

        AdController.getInstance().updateConfig(config);

        activity.sendBroadcast(new Intent("action_sdk_initialized"));
        if (initListener != null) {
            initListener.onSuccess();
        }
    }

    /**
     * Runs on the thread from startInitThread. Each params entry is filled only when absent, so a
     * repeat run keeps the first values.
     */
    private void runInit(Activity activity, String appKey, MasSdk.InitListener initListener) {
        if (params.get("YODO1_SDK_VERSION") == null) {
            String sdkName = Utils.getMetaString(activity.getApplicationContext(), "MAS_SDK_VERSION_NAME", "");
            params.put("YODO1_SDK_VERSION", TextUtils.isEmpty(sdkName) ? Utils.getDefaultSdkVersion() : sdkName);
        }

        // Maps the packaging type read by Utils to a display name. For example "mas_gp_lite"
        // becomes "Lite". An empty or unknown type leaves the key unset, and the log then prints
        // null after the version.
        if (params.get("YODO1_SDK_TYPE") == null) {
            final String type = Utils.getSdkType(application.getApplicationContext());
            String sdkType = null;
            if (!TextUtils.isEmpty(type)) {
                switch (type) {
                    case "mas_gp":
                        sdkType = "Standard";
                        break;
                    case "mas_gp_full":
                        sdkType = "Full";
                        break;
                    case "mas_gp_lite":
                        sdkType = "Lite";
                        break;
                    case "mas_gp_family":
                        sdkType = "GooglePolicy";
                        break;
                }
            }
            if (!TextUtils.isEmpty(sdkType)) {
                params.put("YODO1_SDK_TYPE", sdkType);
            }
        }

        if (params.get("YODO1_APP_KEY") == null) {
            params.put("YODO1_APP_KEY", appKey);
        }

        if (params.get("YODO1_APP_VERSION") == null) {
            params.put("YODO1_APP_VERSION", Utils.getAppVersion(activity));
        }

        if (params.get("YODO1_APP_BUNDLE_ID") == null) {
            params.put("YODO1_APP_BUNDLE_ID", activity.getPackageName());
        }

        // Runs here, off the main thread, because AdvertisingIdClient.getAdvertisingIdInfo blocks;
        // a failed lookup gives null and leaves the key unset.
        if (params.get("YODO1_GAID") == null && !isGaidDisabled()) {
            final AdvertisingIdClient.Info adInfo = getAdvertisingInfo(activity);
            if (adInfo != null) {
                params.put("YODO1_GAID", adInfo.getId());
            }
        }

        if (params.get("YODO1_ADMOB_ID") == null) {
            String admobId = Utils.getMetaString(
                    activity.getApplicationContext(),
                    "com.google.android.gms.ads.APPLICATION_ID", ""
            );

            if (!TextUtils.isEmpty(admobId)) {
                params.put("YODO1_ADMOB_ID", admobId);
            }
        }

        // The cached config, if any, is applied inside requestInit before the network call starts.
        requestInit(activity, appKey, initListener, false);

        // Posted to the main looper, so the receiver and lifecycle callbacks are registered from
        // the main thread three seconds after the first request, whatever its result.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                registerNetworkReceiver(activity, appKey, initListener);
            }
        }, 3000L);
    }

    private static void notifyCallback(MasSdk.InitListener initListener, MasError err) {
        initListener.onFailed(err);
    }

    /**
     * Calls destroy on every non-null adapter and then empties the map; an empty map returns at
     * once.
     */
    public void destroyAdapters() {
        if (adapters.size() == 0) {
            return;
        }

        Iterator<Map.Entry<String, AdapterBase>> iterator = adapters.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, AdapterBase> entry = iterator.next();
            AdapterBase adapter = entry.getValue();
            if (adapter != null) {
                adapter.destroy();
            }
        }

        adapters.clear();
    }

    public void setListener(MasSdk.EventListener listener) {
        this.listener = listener;
    }

    public void setPrivacyListener(MasSdk.PrivacyListener listener) {
        PrivacyDialog.getInstance().setListener(listener);
    }

    @Deprecated
    public void showPrivacyDialog(Activity activity) {
        PrivacyDialog.getInstance().show(activity);
    }

    @Deprecated
    public void showAdInspector(Activity activity) {
        AdInspector.getInstance().show(activity);
    }

    /**
     * Called from loadCachedConfig on the init thread and from the OkHttp response thread. A
     * config is rejected when it names a bundle id that is not the text "null" and the caller's id
     * differs. For example, config "a.b" against package "a.c" fails with -400001, while config
     * "null" or a null caller id skips the check.
     */
    public void applyConfig(Activity activity, final String body, boolean debugDev, boolean debugConfig, MasSdk.InitListener initListener, String bundleId) {
        Logger.debug("[Yodo1MasHelper]", "Get config successful - " + body);
        RootConfig rootConfig = Utils.parseConfig(activity, body, debugDev, debugConfig);
        if (rootConfig != null) {
            if (!"null".equals(rootConfig.bundleId) && bundleId != null && !bundleId.equals(rootConfig.bundleId)) {
                requesting = false;
                onInitFailed(activity, initListener, -400001, "Init failed (Error Code: -400001,AppKey Bundle ID AdMob ID not match please check your app profile)");
            } else {
                // testMode 1 swaps the parsed config for TestConfig.apply's result, and the log
                // then reports test ads and test device as On; any other value reports Off.
                if (rootConfig.testMode == 1) {
                    rootConfig = TestConfig.apply(rootConfig);
                    params.put("YODO1_TEST_MODE", "On");
                    params.put("YODO1_TEST_DEVICE", "On");
                } else {
                    params.put("YODO1_TEST_MODE", "Off");
                    params.put("YODO1_TEST_DEVICE", "Off");
                }
                adaptersConfig = rootConfig.adapters;
                formatsConfig = rootConfig.formats;
                // ready must be true before this method returns: requestInit reads it right after
                // loadCachedConfig to decide whether the cached config counted as applied.
                ready = true;
                activity.runOnUiThread(() -> MasHelper.this.onInitSuccess(activity, initListener, body));
            }
        } else {
            requesting = false;
            onInitFailed(activity, initListener, -100501, "Init failed (Error Code: -100501, config is null");
        }
    }

    public AdConfig getAdConfig(MasSdk.AdType adFormat) {
        // No per-format ad config is built here; callers always get null.
        return null;
    }

    /**
     * Builds the list from the interstitial format config; without a config or that format, a new
     * empty list is returned.
     */
    public List<AdapterBase> getInterstitialAdapters() {
        if (formatsConfig != null) {
            FormatConfig adGroup = formatsConfig.interstitial;
            if (adGroup != null) {
                return collectAdapters(adGroup);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Same as getInterstitialAdapters, but for the reward format.
     */
    public List<AdapterBase> getRewardAdapters() {
        if (formatsConfig != null) {
            FormatConfig adGroup = formatsConfig.reward;
            if (adGroup != null) {
                return collectAdapters(adGroup);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Any exception from the lookup, including a missing Play services, is printed and turns into
     * null.
     */
    public AdvertisingIdClient.Info getAdvertisingInfo(Context context) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public void init(Activity activity, String appKey, MasSdk.InitListener initListener) {
        // Only the first call with an app key initializes. Later calls return even with another
        // activity, because onActivityStarted keeps this field non-null.
        if (this.activity != null) return;
        this.activity = activity;
        if (this.application == null) {
            this.application = activity.getApplication();
        }

        // Verbose logging is on unless the manifest metadata sets it to false.
        boolean debugMode = Utils.getMetaBoolean(activity, "com.yodo1.mas.verbose_logging", true);
        Logger.setEnabled(debugMode);
        initSdk(activity, appKey, initListener);
    }

    /**
     * Reads the setting from PrivacySettings each time, so a change there is seen by the next
     * request body and log.
     */
    public boolean isGaidDisabled() {
        return PrivacySettings.getInstance().isAdIdDisabled();
    }

    public boolean isReady() {
        return initialized;
    }

    public boolean isInitReady() {
        return ready;
    }

    @Deprecated
    public boolean isUserConsentGiven() {
        return PrivacyDialog.getInstance().isUserConsentGiven();
    }

    @Deprecated
    public boolean isAdsAvailable() {
        return AdInspector.getInstance().isAvailable();
    }

    /**
     * Prefers the package name stored by runInit and falls back to the given activity's package
     * before runInit has stored it.
     */
    public String getBundleId(Activity activity) {
        String bundleId = this.getParam("YODO1_APP_BUNDLE_ID");
        if (bundleId == null) {
            bundleId = activity.getPackageName();
        }
        return bundleId;
    }

    /**
     * Builds one multi-line log block from params and privacy settings. Missing status, test and
     * ad id values print as "None". The GAID line is left out when it is unset or ad id tracking
     * is disabled.
     */
    private void printInitLog() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n******************************************\n");
        sb.append("Yodo1MasSDK\n");
        sb.append("MAS SDK Version: ").append(this.params.get("YODO1_SDK_VERSION")).append("-").append(this.params.get("YODO1_SDK_TYPE")).append("\n");
        sb.append("AppKey: ").append(this.params.get("YODO1_APP_KEY")).append("\n");
        sb.append("Bundle ID: ").append(this.params.get("YODO1_APP_BUNDLE_ID")).append("\n");
        if (this.params.get("YODO1_INIT_STATUS") != null) {
            sb.append("Init Status: ").append(this.params.get("YODO1_INIT_MSG")).append("\n");
        } else {
            sb.append("Init Status: ").append("None").append("\n");
        }

        if (this.params.get("YODO1_GAID") != null && !isGaidDisabled()) {
            sb.append("GAID is: ").append(this.params.get("YODO1_GAID")).append(" (use this for test devices)\n");
        }

        if (this.params.get("YODO1_ADMOB_ID") != null) {
            sb.append("AdMobId is: ").append(this.params.get("YODO1_ADMOB_ID")).append("\n");
        } else {
            sb.append("AdMobId is: ").append("None（please fill correct AdMobId）").append("\n");
        }

        if (this.params.get("YODO1_TEST_DEVICE") != null) {
            sb.append("Test Device: ").append(this.params.get("YODO1_TEST_DEVICE")).append("\n");
        } else {
            sb.append("Test Device: ").append("None").append("\n");
        }

        if (this.params.get("YODO1_TEST_MODE") != null) {
            sb.append("Test Ad: ").append(this.params.get("YODO1_TEST_MODE")).append("\n");
        } else {
            sb.append("Test Ad: ").append("None").append("\n");
        }

        sb.append("Age Restricted User").append(PrivacySettings.getInstance().isAgeRestricted()).append("\n");
        sb.append("Has User Consent").append(PrivacySettings.getInstance().hasUserConsent()).append("\n");
        sb.append("\"Do Not Sell\"").append(PrivacySettings.getInstance().isDoNotSell()).append("\n");

        sb.append("******************************************");
        Logger.info("[Yodo1MasHelper]", sb.toString());
    }

    /**
     * Registers on the Application context so the receiver outlives the activity. Its callback
     * runs on the main thread.
     */
    private void registerNetworkReceiver(Activity activity, String appKey, MasSdk.InitListener initListener) {
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Retries stop once a config has been applied, and the receiver is then released.
                // This calls requestConfig directly rather than requestInit, so the cache is not
                // reloaded and the attempt is tracked with resume = true.
                if (ready) {
                    activity.getApplication().unregisterReceiver(this);
                    networkReceiver = null;
                    return;
                }
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                boolean isConnected = info != null && info.isConnected();
                if (!isConnected) {
                    return;
                }

                if (requesting) {
                    return;
                }

                requestConfig(activity, appKey, initListener, true);
            }
        };
        activity.getApplication().registerReceiver(this.networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        // Removing before adding keeps a single registration of the callbacks if this method runs
        // again.
        activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        if (activity.getWindow() != null) {
            new WindowHelper(activity.getWindow());
        }
    }

    /**
     * The elapsed time is whole seconds from the stored request stamp. For example, a stamp of 100
     * and a clock of 103 give 3; with no stamp, the current time is used and the result is 0.
     */
    private void reportInitResult(
            boolean status, int code, String msg,
            String rawConfig, boolean debugDev, boolean debugConfig,
            Context context, boolean resume) {
        long initTimeInSecond;
        Object initTime = params.get("YODO1_INIT_TIME");
        if (initTime != null) {
            initTimeInSecond = (long) initTime;
        } else {
            initTimeInSecond = System.currentTimeMillis() / 1000L;
        }

        // The config is parsed again only when status is true. onResponse passes true for every
        // HTTP answer, so a non-200 answer arrives here with a null rawConfig.
        Tracker.trackInitResult(
                status,
                code,
                msg,
                (System.currentTimeMillis() / 1000L) - initTimeInSecond,
                status ? Utils.parseConfig(context, rawConfig, debugDev, debugConfig) : null,
                resume
        );
    }

    /**
     * Returns without a request, a callback or a listener call when there is no connected network
     * or a call is already in flight. Retrying is then left to the network receiver.
     */
    private void requestConfig(Activity activity, String appKey, MasSdk.InitListener initListener, boolean resume) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        boolean isConnected = info != null && info.isConnected();
        if (!isConnected) {
            return;
        }

        if (this.requesting) {
            return;
        }
        requesting = true;

        // Both flags come from manifest metadata and are passed through to Utils.parseConfig.
        final boolean debugDev = Utils.getMetaBoolean(activity, "com.yodo1.mas.DEBUG", false);
        final boolean debugConfig = Utils.getMetaBoolean(activity, "com.yodo1.mas.Config", false);
        String baseApiUrl = Utils.getMetaString(activity, "com.yodo1.mas.API", "https://api-dev.example/v1/init/");
        StringBuilder urlBuilder = new StringBuilder();
        // With the debug flag, the base URL comes from metadata and the device country is added as
        // a query, for example "<base><appKey>?country=US". Without it, a fixed base followed by
        // the app key is used.
        if (debugDev) {
            urlBuilder.append(baseApiUrl);
        } else {
            urlBuilder.append("https://api.example/v1/init/");
        }
        urlBuilder.append(appKey);
        if (debugDev) {
            urlBuilder.append("?country=").append(Locale.getDefault().getCountry());
        }

        final String initUrl = urlBuilder.toString();
        OkHttpClient httpClient = new OkHttpClient();

        Request request = buildInitRequest(activity, initUrl);

        saveInitTime();

        // The callbacks run on an OkHttp thread, not the UI thread; onInitFailed and applyConfig
        // post their listener calls to the UI thread themselves.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                reportInitResult(
                        false, 0, e.getMessage(),
                        null, debugDev, debugConfig,
                        activity, resume
                );
                // requesting is cleared before any failure is reported, so a later connectivity
                // change can start a new attempt.
                requesting = false;
                if (!cachedConfigApplied) {
                    final String msg = "Init failed (Error Code: -100000, " + e.getMessage() + ")";
                    MasHelper.this.onInitFailed(activity, initListener, -100000, msg);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Logger.debug("[Yodo1MasHelper]", "onResponse - code:" + response.code());

                int code = response.code();
                ResponseBody body = response.body();
                final String rawConfig;
                // The body is read only for 200 and closed otherwise. ResponseBody.string() consumes
                // the stream, so rawConfig is reused below instead of reading it again.
                if (code == 200 && body != null) {
                    rawConfig = body.string();
                } else {
                    rawConfig = null;
                    if (body != null) {
                        body.close();
                    }
                }
                String msg = response.message();
                reportInitResult(
                        true, code, msg,
                        rawConfig, debugDev, debugConfig,
                        activity, resume
                );
                requesting = false;
                if (code == 200) {
                    if (body != null) {
                        // When a cached config was already applied, the fresh body is not applied
                        // in this session, but it is still saved so that the next cached load uses
                        // it.
                        if (!cachedConfigApplied) {
                            MasHelper.this.applyConfig(activity, rawConfig, debugDev, debugConfig, initListener, getBundleId(activity));
                        }
                        ConfigCache.save(activity, rawConfig);
                    } else {
                        if (!cachedConfigApplied) {
                            final String failMsg = "Init failed (Error Code: -100501, body is null";
                            MasHelper.this.onInitFailed(activity, initListener, -100501, failMsg);
                        }
                    }
                } else {
                    if (!cachedConfigApplied) {
                        final String failMsg = "Init failed (Error Code: -100501, response code:" + code + " response message:" + response.message() + ")";
                        MasHelper.this.onInitFailed(activity, initListener, -100501, failMsg);
                    }
                }

            }

        });

    }

    /**
     * useVerboseTest and initTimeout are passed to Tracker with whatever values the fields hold at
     * that point.
     */
    private void initSdk(Activity activity, String appKey, MasSdk.InitListener initListener) {
        Tracker.trackInit(
                activity,
                appKey,
                initTimeout,
                useVerboseTest
        );

        Logger.debug("[Yodo1MasHelper]", "initSDK: adBuildConfig=" + null + " isEnableUserPrivacyDialog=" + false);
        checkAppKeyAndInit(activity, appKey, false, initListener);
    }

    /**
     * Written by requestInit on the init thread and read by the OkHttp callbacks on another
     * thread.
     */
    private boolean cachedConfigApplied = false;

    /**
     * Seconds, used for elapsed-time tracking; saveNetworkInitTime below stores milliseconds
     * instead.
     */
    private void saveInitTime() {
        params.put("YODO1_INIT_TIME", System.currentTimeMillis() / 1000L);
    }

    private void saveNetworkInitTime() {
        params.put("YODO1_NETWORK_INIT_TIME", System.currentTimeMillis());
    }

    /**
     * Used once per init from runInit. The network receiver calls requestConfig directly, so the
     * cache is not applied again on a retry.
     */
    private void requestInit(Activity activity, String appKey, MasSdk.InitListener initListener, boolean resume) {
        if (ready) {
            return;
        }

        // True when a cached config exists and was applied here, before the request is sent. The
        // request callbacks read this flag and skip applyConfig and onInitFailed, so the listener
        // is told only once. A cached config that fails is reported and leaves it false, so the
        // server's answer is then applied and reported too.
        cachedConfigApplied = ConfigCache.hasConfig(activity);

        // A cached config is applied right away; the server request still runs.
        if (cachedConfigApplied) {
            loadCachedConfig(activity, appKey, initListener);
            cachedConfigApplied = ready;
        }

        requestConfig(activity, appKey, initListener, resume);
    }

    /**
     * Builds the class name from a fixed package prefix and the mapped suffix, and creates the
     * class through its no-argument constructor by reflection. A missing mapping, a missing class
     * or an instance that is not an AdapterBase is only logged, so the other adapters still start.
     */
    private void initAdapter(Activity activity, String name, String adapterClass, String appId, String appKey, MasSdk.InitListener initListener) {
        if (!TextUtils.isEmpty(adapterClass)) {
            Object adapterObject = null;
            String key = "com.yodo1.mas.mediation." + adapterClass;
            try {
                adapterObject = Class.forName(key).newInstance();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }

            if (adapterObject instanceof AdapterBase) {
                AdapterBase.Config adapterConfig = new AdapterBase.Config(name, appId, appKey);
                AdapterBase adapter = (AdapterBase) adapterObject;
                // The adapter must be in the map before updateAdapterUnits runs, because
                // applyAdUnits looks adapters up by this name and skips any it cannot find.
                this.adapters.put(name, adapter);
                updateAdapterUnits(activity, name);
                this.adapterTimes.put(name, System.currentTimeMillis());
                // The init callback is empty, so adapter init results do not reach the init
                // listener.
                adapter.init(activity, adapterConfig, new AdapterBase.InitCallback() {});
            } else if (adapterObject == null) {
                Logger.debug("[Yodo1MasHelper]", "adapter class not found - " + key);
            } else {
                Logger.debug("[Yodo1MasHelper]", "Yodo1MasAdapterBase - " + key);
            }

        } else {
            Logger.debug("[Yodo1MasHelper]", "adapter init - adapter not found,sdk version is too low:" + name);
        }
    }

    /**
     * Mediation names are matched in upper case and network names in lower case. A name that is
     * not in its table gets a null class and initAdapter only logs it.
     */
    private void initAdapters(Activity activity, MasSdk.InitListener initListener) {
        Logger.debug("[Yodo1MasHelper]", "The initialization of adapters is start...");
        Map<String, String> mediationAdapterMap = new HashMap<>();
        mediationAdapterMap.put("ADMOB", "admob.Yodo1MasAdMobMaxAdapter");
        mediationAdapterMap.put("APPLOVIN", "applovin.Yodo1MasAppLovinMaxAdapter");
        mediationAdapterMap.put("IRONSOURCE", "ironsource.Yodo1MasIronSourceMaxAdapter");

        Map<String, String> networkAdapterMap = new HashMap<>();
        networkAdapterMap.put("admob", "admob.Yodo1MasAdMobAdapter");
        networkAdapterMap.put("gam_google", "gam.Yodo1MasGoogleAdManagerAdapter");
        networkAdapterMap.put("applovin", "applovin.Yodo1MasAppLovinAdapter");
        networkAdapterMap.put("facebook", "facebook.Yodo1MasFacebookAdapter");
        networkAdapterMap.put("fyber", "fyber.Yodo1MasFyberAdapter");
        networkAdapterMap.put("inmobi", "inmobi.Yodo1MasInMobiAdapter");
        networkAdapterMap.put("ironsource", "ironsource.Yodo1MasIronSourceAdapter");
        networkAdapterMap.put("mytarget", "mytarget.Yodo1MasMyTargetAdapter");
        networkAdapterMap.put("tapjoy", "tapjoy.Yodo1MasTapjoyAdapter");
        networkAdapterMap.put("unity", "unityads.Yodo1MasUnityAdsAdapter");
        networkAdapterMap.put("vungle", "vungle.Yodo1MasVungleAdapter");
        networkAdapterMap.put("yandex", "yandex.Yodo1MasYandexAdapter");
        networkAdapterMap.put("yodo1", "yodo1.Yodo1MasYodo1Adapter");

        saveNetworkInitTime();

        // adaptersConfig is non-null here: applyConfig assigns it before posting onInitSuccess.
        // Mediations are initialized before networks.
        if (adaptersConfig.mediations != null && !adaptersConfig.mediations.isEmpty()) {
            Logger.debug("[Yodo1MasHelper]", "Initializing the mediation adapter...");
            Iterator<MediationConfig> mediationIterator = adaptersConfig.mediations.iterator();

            while (mediationIterator.hasNext()) {
                MediationConfig mediation = mediationIterator.next();
                String network = mediation.name;
                initAdapter(activity, network,
                        mediationAdapterMap.get(network), mediation.appId, mediation.appKey, initListener);
            }
        } else {
            Logger.debug("[Yodo1MasHelper]", "The mediation config is empty");
        }

        if (adaptersConfig.networks != null && !adaptersConfig.networks.isEmpty()) {
            Logger.debug("[Yodo1MasHelper]", "Initializing the network adapter...");
            Iterator<NetworkConfig> networkIterator = adaptersConfig.networks.iterator();

            while (networkIterator.hasNext()) {
                NetworkConfig network = networkIterator.next();
                String networkName = network.name;
                initAdapter(activity, networkName,
                        networkAdapterMap.get(networkName), network.appId, network.appKey, initListener);
            }
        } else {
            Logger.debug("[Yodo1MasHelper]", "The network config is empty");
        }

        Logger.debug("[Yodo1MasHelper]", "The initialization of adapters is end");
    }

    /**
     * Gives one adapter its ad unit ids for each format that the config defines. Formats left null
     * in the config keep whatever ids the adapter already had.
     */
    private void updateAdapterUnits(Activity activity, String target) {
        if (formatsConfig == null) {
            return;
        }
        if (formatsConfig.reward != null) {
            applyAdUnits(activity, formatsConfig.reward, MasSdk.AdType.Reward, target);
        }
        if (formatsConfig.interstitial != null) {
            applyAdUnits(activity, formatsConfig.interstitial, MasSdk.AdType.Interstitial, target);
        }
        if (formatsConfig.banner != null) {
            applyAdUnits(activity, formatsConfig.banner, MasSdk.AdType.Banner, target);
        }
        if (formatsConfig.nativeAd != null) {
            applyAdUnits(activity, formatsConfig.nativeAd, MasSdk.AdType.Native, target);
        }
        if (formatsConfig.rewardedInterstitial != null) {
            applyAdUnits(activity, formatsConfig.rewardedInterstitial, MasSdk.AdType.RewardedInterstitial, target);
        }
        if (formatsConfig.appOpen != null) {
            applyAdUnits(activity, formatsConfig.appOpen, MasSdk.AdType.AppOpen, target);
        }
    }

    /**
     * Only entries whose name equals target and whose adapter exists are used. A mediation entry
     * sets the single id of its placement, and when several mediation entries match, the last one
     * wins.
     */
    private void applyAdUnits(Activity activity, FormatConfig group, MasSdk.AdType adFormat, String target) {
        if (group.mediations != null && !group.mediations.isEmpty()) {
            for (MediationUnit item : group.mediations) {
                String network = item.name;
                String placementId = item.adUnitId;
                if (TextUtils.isEmpty(network) || TextUtils.isEmpty(placementId) || !network.equals(target)) {
                    continue;
                }
                AdapterBase adapter = adapters.get(network);
                if (adapter == null) {
                    continue;
                }

                switch (adFormat) {
                    case Reward:
                        adapter.rewardAdIds.clear();
                        adapter.rewardAdIds.add(new AdapterBase.AdId(placementId, null));
                        break;
                    case Interstitial:
                        adapter.interstitialAdIds.clear();
                        adapter.interstitialAdIds.add(new AdapterBase.AdId(placementId, null));
                        break;
                    case Banner:
                        adapter.bannerAdIds.clear();
                        adapter.bannerAdIds.add(new AdapterBase.AdId(placementId, null));
                        break;
                    case Native:
                        adapter.nativeAdIds.clear();
                        adapter.nativeAdIds.add(new AdapterBase.AdId(placementId, null));
                        break;
                    case RewardedInterstitial:
                        adapter.rewardedInterstitialAdIds.clear();
                        adapter.rewardedInterstitialAdIds.add(new AdapterBase.AdId(placementId, null));
                        break;
                    case AppOpen:
                        adapter.appOpenAdIds.clear();
                        adapter.appOpenAdIds.add(new AdapterBase.AdId(placementId, null));
                        break;
                }
            }
        }

        // Network entries run after mediation entries, so a network entry for the same target
        // replaces the mediation id. Its list holds every unit with its AdUnit and is sorted by
        // AdId's own ordering.
        if (group.networks != null && !group.networks.isEmpty()) {
            for (NetworkUnits item : group.networks) {
                List<AdUnit> placements = item.adUnits;
                String network = item.name;
                if (TextUtils.isEmpty(network) || placements == null || placements.isEmpty() || !network.equals(target)) {
                    continue;
                }

                AdapterBase adapter = adapters.get(network);
                if (adapter == null) {
                    continue;
                }

                switch (adFormat) {
                    case Reward:
                        adapter.rewardAdIds.clear();
                        for (AdUnit unit : placements) {
                            adapter.rewardAdIds.add(new AdapterBase.AdId(unit.adUnitId, unit));
                        }
                        Collections.sort(adapter.rewardAdIds);
                        break;
                    case Interstitial:
                        adapter.interstitialAdIds.clear();
                        for (AdUnit unit : placements) {
                            adapter.interstitialAdIds.add(new AdapterBase.AdId(unit.adUnitId, unit));
                        }
                        Collections.sort(adapter.interstitialAdIds);
                        break;
                    case Banner:
                        adapter.bannerAdIds.clear();
                        for (AdUnit unit : placements) {
                            adapter.bannerAdIds.add(new AdapterBase.AdId(unit.adUnitId, unit));
                        }
                        Collections.sort(adapter.bannerAdIds);
                        break;
                    case Native:
                        adapter.nativeAdIds.clear();
                        for (AdUnit unit : placements) {
                            adapter.nativeAdIds.add(new AdapterBase.AdId(unit.adUnitId, unit));
                        }
                        Collections.sort(adapter.nativeAdIds);
                        break;
                    case RewardedInterstitial:
                        adapter.rewardedInterstitialAdIds.clear();
                        for (AdUnit unit : placements) {
                            adapter.rewardedInterstitialAdIds.add(new AdapterBase.AdId(unit.adUnitId, unit));
                        }
                        Collections.sort(adapter.rewardedInterstitialAdIds);
                        break;
                    case AppOpen:
                        adapter.appOpenAdIds.clear();
                        for (AdUnit unit : placements) {
                            adapter.appOpenAdIds.add(new AdapterBase.AdId(unit.adUnitId, unit));
                        }
                        Collections.sort(adapter.appOpenAdIds);
                        break;
                }
            }
        }
    }

    /**
     * Reads the saved body and applies it like a server response, using the same metadata flags as
     * requestConfig. An unparsable cached body goes through applyConfig's null branch and is
     * reported as a failure.
     */
    private void loadCachedConfig(Activity activity, String appKey, MasSdk.InitListener initListener) {
        String body = ConfigCache.load(activity);
        boolean debugDev = Utils.getMetaBoolean(activity, "com.yodo1.mas.DEBUG", false);
        boolean debugConfig = Utils.getMetaBoolean(activity, "com.yodo1.mas.Config", false);
        applyConfig(activity, body, debugDev, debugConfig, initListener, getBundleId(activity));
    }

    /**
     * A plain thread, so the blocking GAID lookup in runInit stays off the caller's thread.
     */
    private void startInitThread(Activity activity, String appKey, MasSdk.InitListener initListener) {
        new Thread(() -> runInit(activity, appKey, initListener)).start();
    }

    /**
     * Mediation adapters are added before network adapters, and each adapter appears once. A name
     * with no adapter and a repeated adapter both print the same "uninitialized" message.
     */
    private List<AdapterBase> collectAdapters(FormatConfig group) {
        List<AdapterBase> formatAdapters = new ArrayList<>();

        if (group.mediations != null && !group.mediations.isEmpty()) {
            for (MediationUnit item : group.mediations) {
                String target = item.name;
                if (TextUtils.isEmpty(target)) {
                    continue;
                }
                AdapterBase adapter = adapters.get(target);
                if (adapter == null || formatAdapters.contains(adapter)) {
                    Logger.debug("[Yodo1MasHelper]", "mediation adapter uninitialized - " + target);
                    continue;
                }
                // options is written onto the shared adapter object, so collecting another format
                // later replaces it with that format's options.
                adapter.options = group.options;
                formatAdapters.add(adapter);
            }
        }

        if (group.networks != null && !group.networks.isEmpty()) {
            for (NetworkUnits item : group.networks) {
                String target = item.name;
                if (TextUtils.isEmpty(target)) {
                    continue;
                }
                AdapterBase adapter = adapters.get(target);
                if (adapter == null || formatAdapters.contains(adapter)) {
                    Logger.debug("[Yodo1MasHelper]", "network adapter uninitialized - " + target);
                    continue;
                }
                adapter.options = group.options;
                formatAdapters.add(adapter);
            }
        }

        return formatAdapters;
    }

    /**
     * Registered by registerNetworkReceiver and kept registered. Of these callbacks, only resume
     * and start act.
     */
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // AdController gets resume events only after a config has been applied; the window
            // helper is built for every resumed activity that has a window.
            if (ready) {
                AdController.getInstance().onLifecycle(activity, " lifecycle onResume");
            }
            if (activity.getWindow() != null) {
                new WindowHelper(activity.getWindow());
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Keeps the field on the latest started activity. Because it is then non-null, a later
            // init call returns without doing anything.
            MasHelper.this.activity = activity;
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }
    };

    /**
     * Null until runInit has stored the app key.
     */
    public String getAppKey() {
        return this.getParam("YODO1_APP_KEY");
    }

    /**
     * Null until runInit has looked up the id, or when ad id tracking was disabled at that point
     * or the lookup failed.
     */
    public String getGaid() {
        return this.getParam("YODO1_GAID");
    }

    /**
     * Falls back to the default SDK version before runInit has stored the version from metadata.
     */
    public String getSdkVersion() {
        String sdkVersion = this.getParam("YODO1_SDK_VERSION");
        if (sdkVersion == null) {
            sdkVersion = Utils.getDefaultSdkVersion();
        }

        return sdkVersion;
    }

    /**
     * Falls back to reading the version from the given activity before runInit has stored it.
     */
    public String getAppVersion(Activity activity) {
        String appVersion = this.getParam("YODO1_APP_VERSION");
        if (appVersion == null) {
            appVersion = Utils.getAppVersion(activity);
        }
        return appVersion;
    }
}
