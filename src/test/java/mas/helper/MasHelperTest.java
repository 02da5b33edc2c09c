/*
 * Drives MasHelper through Robolectric against a local config server bound to the port in the
 * manifest's API meta-data, reading results through a counting InitListener, the captured request
 * log, ShadowLog and the shadow application. Each test starts from reset, which clears five
 * singletons by reflection and empties the config cache, so no state carries from one test to the
 * next. Asynchronous work is awaited by polling with the main looper idled, because init results
 * and receivers arrive through it. Fixture configs come from the example JSON file and are altered
 * per test before they are served.
 */
package mas.helper;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import adapter.AdapterBase;
import error.MasError;
import mas.MasSdk;
import stubs.ConfigServer;
import util.ConfigCache;
import util.Utils;

/**
 * MasHelper's jobs as an app starts them, against the config server stand-in and the adapter stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class MasHelperTest {

    /**
     * serve always writes its body as this key's JSON file, so only init with this key matches the
     * served body.
     */
    private static final String KEY = "example-app-key";

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    /**
     * Collects the server's request log; the offline test expects it to stay empty, and the first
     * test searches it for the POST line.
     */
    private final ByteArrayOutputStream requests = new ByteArrayOutputStream();
    private ConfigServer server;
    private Activity activity;
    /**
     * successes counts onSuccess calls so a second report shows up as 2; error keeps the last
     * failure and stays null until one arrives.
     */
    private int successes;
    private MasError error;
    private final MasSdk.InitListener listener = new MasSdk.InitListener() {
        @Override
        public void onSuccess() {
            successes++;
        }

        @Override
        public void onFailed(MasError e) {
            error = e;
        }
    };

    /**
     * A fresh start: the process-wide singletons, the cache and the listener's results are cleared.
     */
    @Before
    public void reset() throws Exception {
        // Each listed class keeps its singleton in a static field named instance; nulling it makes
        // the next getInstance build a fresh object, so privacy answers, config and adapters from
        // an earlier test are gone, and renaming that field breaks this reflection.
        for (Class<?> singleton : Arrays.asList(MasHelper.class, PrivacySettings.class, PrivacyDialog.class, AdController.class, AdInspector.class)) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // A set-up activity supplies the Context for cache and meta-data and the Application whose
        // broadcasts and receivers the tests inspect.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Saving null removes the cached entry, so init never starts from a config left by another
        // test.
        ConfigCache.save(activity, null);
        successes = 0;
        error = null;
        // reset also runs from initWith several times in one test, so the previous round's server
        // is stopped before serve binds the same port again.
        stopServer();
    }

    @After
    public void stopServer() {
        // Guards on null so it can run from @After and from reset when no server was started.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private static JSONObject exampleConfig() throws Exception {
        // A fresh copy of the example fixture on every call, so tests may edit it freely.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data", KEY + ".json")), UTF_8));
    }

    /**
     * Starts the config stand-in on the app manifest's port, holding body for KEY.
     */
    private void serve(Object body) throws Exception {
        // body.toString() accepts a JSONObject or a plain string, so malformed bodies such as "no
        // config" can be served too.
        Files.write(data.getRoot().toPath().resolve(KEY + ".json"), body.toString().getBytes(UTF_8));
        String api = Utils.getMetaString(activity, "com.yodo1.mas.API", null);
        // The port comes from the manifest's API URL so init's requests reach this server;
        // autoflush makes each logged request visible in requests at once.
        server = new ConfigServer(Uri.parse(api).getPort(), data.getRoot(), new PrintStream(requests, true));
    }

    private void init(String appKey) {
        MasHelper.getInstance().init(activity, appKey, listener);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Checks done first, then fails the test once 10 s have passed, otherwise idles the main
        // looper so posted callbacks run and sleeps 10 ms before checking again.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void awaitResult() throws InterruptedException {
        // Either listener callback ends the wait; callers then assert on successes or error to
        // tell which one came.
        await(() -> successes > 0 || error != null);
    }

    /**
     * A fresh start with the server holding body (none: unreachable); the error, null on success.
     */
    private MasError initWith(String appKey, Object body) throws Exception {
        // Calls reset first, so one test may run several inits in a row; a null body leaves no
        // server running, which the unreachable case relies on.
        reset();
        if (body != null) {
            serve(body);
        }
        init(appKey);
        awaitResult();
        // Null here means the listener reported success, since awaitResult has returned.
        return error;
    }

    /**
     * Waits, 3 s of main-looper time at a step, for the retry receiver and lifecycle callbacks.
     */
    private void awaitRetryReceiver() throws InterruptedException {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        await(() -> {
            // Each poll advances the main looper clock by 3 s so delayed work runs; the wait ends
            // once some receiver is registered for connectivity changes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return !shadowOf(activity.getApplication()).getReceiversForIntent(change).isEmpty();
        });
    }

    private static List<String> ids(List<AdapterBase.AdId> adIds) {
        // Only the ID strings, in list order, so assertions also check the order the adapters
        // hold.
        return adIds.stream().map(adId -> adId.adId).collect(Collectors.toList());
    }

    private static List<String> names(List<AdapterBase> adapters) {
        // Simple class names keep the assertions free of adapter package names.
        return adapters.stream().map(adapter -> adapter.getClass().getSimpleName()).collect(Collectors.toList());
    }

    private static boolean logged(String tag, String text) {
        // A substring match on any line logged under tag, so surrounding text does not matter.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void initFromServerHandsAdaptersTheirUnitsAndCachesTheConfig() throws Exception {
        JSONObject config = exampleConfig();
        assertNull(initWith(KEY, config));

        MasHelper mas = MasHelper.getInstance();
        // Exactly one onSuccess call, so a repeated success report would fail here.
        assertEquals(1, successes);
        assertTrue(mas.isInitReady() && mas.isReady());
        // The request must be a POST to /v1/init/ plus the key with the device country as a query
        // parameter, carry the sdk-version value, and send a body holding the SDK version from
        // Utils and the app's versionName.
        assertTrue(requests.toString(), requests.toString().contains("POST /v1/init/" + KEY + "?country="
                + Locale.getDefault().getCountry() + " sdk-version: 1.0.0 body: {\"sdk_version\":\"1.0.0\",\"app_version\":\"2.3.0\"}"));
        // A mediation gets its one ID; a network its IDs, the highest eCPM first.
        List<AdapterBase> reward = mas.getRewardAdapters();
        assertEquals(Collections.singletonList("applovin-reward-1"), ids(reward.get(0).rewardAdIds));
        assertEquals(Arrays.asList("ca-app-pub-1000000000000001/2000000002", "ca-app-pub-1000000000000001/2000000001"),
                ids(reward.get(1).rewardAdIds));
        // The same network adapter also receives the banner unit, so one adapter gathers IDs from
        // every format it appears in.
        assertEquals(Collections.singletonList("ca-app-pub-1000000000000001/4000000001"), ids(reward.get(1).bannerAdIds));
        // Both the controller and the cache hold the body as served, compared with the fixture's
        // toString output.
        assertEquals(config.toString(), AdController.getInstance().getConfig());
        assertEquals(config.toString(), ConfigCache.load(activity));
        // Success is also announced through an application broadcast with action
        // action_sdk_initialized.
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "action_sdk_initialized".equals(intent.getAction())));
    }

    @Test
    public void initFailuresReportTheirCodes() throws Exception {
        // The code is read right after init with no wait, so this failure must be reported before
        // init returns.
        init("");
        assertEquals(-400000, error.getCode());

        // A bundle ID other than the app's package gives -400001, and the failure is logged with
        // that code.
        assertEquals(-400001, initWith(KEY, exampleConfig().put("bundle_id", "com.other.app")).getCode());
        assertTrue(logged("[Yodo1MasHelper]", "Init Status: Init failed (Error Code: -400001"));
        // A null bundle ID from the server skips the check.
        assertNull(initWith(KEY, exampleConfig().put("bundle_id", JSONObject.NULL)));
        // An unknown key and a body that is not a JSON object both end in -100501; no server at
        // all gives -100000.
        assertEquals(-100501, initWith("unknown-key", exampleConfig()).getCode());
        assertEquals(-100501, initWith(KEY, "no config").getCode());
        assertEquals(-100000, initWith(KEY, null).getCode());
    }

    @Test
    public void cachedConfigDrivesInitAndTheServerAnswerIsOnlySaved() throws Exception {
        JSONObject cached = exampleConfig();
        // The cached copy differs from the served one only in the first reward mediation's unit
        // ID, so the final assertion shows which config the adapters received.
        cached.getJSONObject("formats").getJSONObject("reward").getJSONArray("mediations").getJSONObject(0)
                .put("ad_unit_id", "cached-reward");
        ConfigCache.save(activity, cached.toString());
        JSONObject fresh = exampleConfig();
        serve(fresh);

        init(KEY);
        // Waits until the server's body replaces the cache, then drains the looper so any late
        // callback would still be counted.
        await(() -> fresh.toString().equals(ConfigCache.load(activity)));
        shadowOf(Looper.getMainLooper()).idle();

        // Still one success and no error: the server answer after a cached start is saved without
        // a second init report.
        assertEquals(1, successes);
        assertNull(error);
        assertEquals(Collections.singletonList("cached-reward"),
                ids(MasHelper.getInstance().getRewardAdapters().get(0).rewardAdIds));
    }

    @Test
    public void offlineInitRetriesWhenTheNetworkReturns() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, init must send no request and only register the connectivity
        // receiver.
        shadowOf(cm).setActiveNetworkInfo(null);
        serve(exampleConfig());

        init(KEY);
        awaitRetryReceiver();
        assertEquals(0, successes);
        assertNull(error);
        // An empty request log shows that no request went out while offline.
        assertEquals("", requests.toString());

        // Restoring the network and broadcasting the change triggers the registered receiver,
        // which then completes init.
        shadowOf(cm).setActiveNetworkInfo(online);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitResult();
        assertEquals(1, successes);
        assertTrue(MasHelper.getInstance().isInitReady());
    }

    @Test
    public void testModeHandsAdMobTheSampleUnits() throws Exception {
        JSONObject config = exampleConfig().put("test_mode", 1);
        JSONObject formats = config.getJSONObject("formats");
        // native, rewarded_interstitial and app_open become copies of banner, so all six formats
        // carry the network whose units the test mode rewrites.
        for (String format : Arrays.asList("native", "rewarded_interstitial", "app_open")) {
            formats.put(format, new JSONObject(formats.getJSONObject("banner").toString()));
        }
        assertNull(initWith(KEY, config));

        List<AdapterBase> reward = MasHelper.getInstance().getRewardAdapters();
        // The mediation that is not AdMob keeps its own unit in test mode.
        assertEquals(Collections.singletonList("applovin-reward-1"), ids(reward.get(0).rewardAdIds));
        AdapterBase admob = reward.get(1);
        List<List<AdapterBase.AdId>> units = Arrays.asList(admob.rewardAdIds, admob.interstitialAdIds, admob.bannerAdIds,
                admob.nativeAdIds, admob.rewardedInterstitialAdIds, admob.appOpenAdIds);
        List<String> samples = Arrays.asList("5224354917", "1033173712", "6300978111", "2247696110", "5354046379", "9257395921");
        for (int i = 0; i < samples.size(); i++) {
            // Compared as sets because every unit of the network gets the same sample ID, so a
            // format with several units yields repeated IDs.
            assertEquals(Collections.singleton("ca-app-pub-3940256099942544/" + samples.get(i)), new HashSet<>(ids(units.get(i))));
        }
        // Test mode is also reported in the helper's log.
        assertTrue(logged("[Yodo1MasHelper]", "Test Device: On\nTest Ad: On"));
    }

    @Test
    public void activityResumedAfterInitReachesTheControllerFullScreen() throws Exception {
        assertNull(initWith(KEY, exampleConfig()));
        awaitRetryReceiver();

        // Starting a second activity after init must pass its resume to AdController and apply the
        // full-screen UI flags to its window.
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(logged("[AdController]", " lifecycle onResume"));
        int fullScreen = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Only three flags are masked, so the layout flags WindowHelper also sets do not affect
        // the check.
        assertEquals(fullScreen, next.getWindow().getDecorView().getSystemUiVisibility() & fullScreen);
    }

    @Test
    public void formatAdaptersListEachAdapterOnceMediationsFirst() throws Exception {
        JSONObject config = exampleConfig();
        JSONObject formats = config.getJSONObject("formats");
        // interstitial is removed and the reward network entry appended a second time, so the
        // duplicate must not yield a second network adapter and interstitial has none.
        formats.remove("interstitial");
        formats.getJSONObject("reward").getJSONArray("networks").put(formats.getJSONObject("reward").getJSONArray("networks").get(0));
        assertNull(initWith(KEY, config));

        List<AdapterBase> reward = MasHelper.getInstance().getRewardAdapters();
        assertEquals(Arrays.asList("Yodo1MasAppLovinMaxAdapter", "Yodo1MasAdMobAdapter"), names(reward));
        // The network adapter's options come from the reward format config, where autoload is
        // true.
        assertTrue(reward.get(1).options.getBoolean("autoload"));
        assertTrue(MasHelper.getInstance().getInterstitialAdapters().isEmpty());
    }

    @Test
    public void destroyAdaptersDestroysEachOne() throws Exception {
        assertNull(initWith(KEY, exampleConfig()));

        // After destroy each adapter logs under its own tag and the reward list is empty.
        MasHelper.getInstance().destroyAdapters();
        assertTrue(logged("[Yodo1MasAppLovinMaxAdapter]", "destroy") && logged("[Yodo1MasAdMobAdapter]", "destroy"));
        assertTrue(MasHelper.getInstance().getRewardAdapters().isEmpty());
    }

    @Test
    public void privacyDialogAnswersAreKeptAndFollowed() throws Exception {
        MasHelper mas = MasHelper.getInstance();
        // Records the listener's three arguments in the order the dialog passes them.
        boolean[] heard = new boolean[3];
        mas.setPrivacyListener((ageRestricted, userConsent, doNotSell) -> {
            heard[0] = ageRestricted;
            heard[1] = userConsent;
            heard[2] = doNotSell;
        });
        mas.showPrivacyDialog(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Items 0 and 2 tick the age and do-not-sell questions, leaving consent unticked; OK then
        // stores all three and calls the listener.
        shadowOf(dialog).clickOnItem(0);
        shadowOf(dialog).clickOnItem(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Arrays.equals(new boolean[] {true, false, true}, heard));
        // Without consent and with age restriction, consent reads false and the advertising ID is
        // disabled.
        assertFalse(mas.isUserConsentGiven());
        assertTrue(mas.isGaidDisabled());
        serve(exampleConfig());
        init(KEY);
        awaitResult();
        // A later init tracks the stored states as numbers, 1 for yes and 2 for no, with dialog
        // true, and also logs them in readable form.
        assertTrue(logged("[Tracker]", "\"age_restricted\":1,\"consent\":2,\"do_not_sell\":1,\"dialog\":true"));
        assertTrue(logged("[Yodo1MasHelper]", "Age Restricted Usertrue\nHas User Consentfalse\n\"Do Not Sell\"true"));
    }

    @Test
    public void privacyStatesTellNotSetFromNo() {
        PrivacySettings settings = PrivacySettings.getInstance();
        // Before any answer every state is 0, and tracking stays not set rather than no.
        assertFalse(settings.getDialogState());
        assertEquals(PrivacySettings.STATE_NOT_SET, settings.getConsentState());
        assertEquals(PrivacySettings.STATE_NOT_SET, settings.getTrackingState());

        // All false stores 2 for each, which counts as answered, and tracking is no because
        // consent is missing.
        settings.setAnswers(false, false, false);
        assertTrue(settings.getDialogState());
        assertEquals(PrivacySettings.STATE_NO, settings.getAgeRestrictedState());
        assertEquals(PrivacySettings.STATE_NO, settings.getDoNotSellState());
        assertEquals(PrivacySettings.STATE_NO, settings.getTrackingState());
        // Consent without age restriction allows tracking.
        settings.setAnswers(false, true, false);
        assertEquals(PrivacySettings.STATE_YES, settings.getTrackingState());
        // Age restriction overrides consent for tracking and also disables the advertising ID.
        settings.setAnswers(true, true, false);
        assertEquals(PrivacySettings.STATE_NO, settings.getTrackingState());
        assertTrue(settings.isAdIdDisabled());
    }

    @Test
    public void adInspectorShowsTheConfigInForce() throws Exception {
        MasHelper mas = MasHelper.getInstance();
        // Before init no config is in force, so ads are unavailable and the inspector shows its
        // fallback text.
        assertFalse(mas.isAdsAvailable());
        mas.showAdInspector(activity);
        assertEquals("No config is in force.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

        serve(exampleConfig());
        init(KEY);
        awaitResult();
        assertTrue(mas.isAdsAvailable());
        mas.showAdInspector(activity);
        ShadowAlertDialog shown = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals("Ad Inspector", shown.getTitle());
        // After init the message is the config indented by two, so a pair appears as "key":
        // "value" with a space after the colon.
        assertTrue(shown.getMessage().toString().contains("\"bundle_id\": \"com.example.masapp\""));
    }

    @Test
    public void statusAndIdentityHoldWhatInitCollected() throws Exception {
        assertNull(initWith(KEY, exampleConfig()));

        MasHelper mas = MasHelper.getInstance();
        // Identity getters return the key passed to init and the app's manifest values; the
        // advertising ID and info read null, the ID is not disabled without privacy answers, and
        // Reward has no ad config.
        assertEquals(KEY, mas.getAppKey());
        assertEquals("1.0.0", mas.getSdkVersion());
        assertEquals("2.3.0", mas.getAppVersion(activity));
        assertEquals("com.example.masapp", mas.getBundleId(activity));
        assertNull(mas.getGaid());
        assertFalse(mas.isGaidDisabled());
        assertNull(mas.getAdvertisingInfo(activity));
        assertNull(mas.getAdConfig(MasSdk.AdType.Reward));
    }
}
