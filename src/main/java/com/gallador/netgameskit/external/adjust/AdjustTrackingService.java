/*
 * Connects the Adjust attribution SDK to native game code. Native code calls
 * setTokenEnvironmentAndSecret first. It looks up the registered instance, configures and starts
 * the SDK, and replays any attribution saved in shared preferences. The static track methods
 * require that instance to be initialized and throw if it is not. The SDK reports attribution
 * changes to this service, which saves them and passes them to native code on the GL thread, with
 * a flag that separates fresh data from restored data. Resume and pause reach the SDK only after
 * init has run.
 */
package com.gallador.netgameskit.external.adjust;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.Service;
import com.gallador.ogk.ServicesManager;
import com.gallador.ogk.ThreadHelper;

public class AdjustTrackingService extends Service implements OnAttributionChangedListener {

    private static final String LOG_TAG = "AdjustTrackingService";

    /**
     * Shared preferences file that saveAttributionData and loadAttributionData use for the six
     * attribution fields.
     */
    final String PREFS_FILE = "AdjustInfo";

    /**
     * Set only by init. It gates lifecycle forwarding to the SDK and the static track methods.
     */
    private boolean initialized = false;

    // Java <-> C++ sync values
    static final int ADJUST_ENVIRONMENT_SANDBOX = 0;
    static final int ADJUST_ENVIRONMENT_PRODUCTION = 1;

    public AdjustTrackingService() {
    }

    /**
     * Holds five values that init passes unchanged to AdjustConfig.setAppSecret. No checks are
     * made on them.
     */
    public static class AppSecret {
        public long secretId;
        public long info1;
        public long info2;
        public long info3;
        public long info4;
    }
    /**
     * Copies the five arguments into a new AppSecret, in the same order as its fields.
     */
    static AppSecret createAppSecret(long i_secretId, long i_info1, long i_info2, long i_info3, long i_info4)
    {
        AppSecret s = new AppSecret();
        s.secretId = i_secretId;
        s.info1 = i_info1;
        s.info2 = i_info2;
        s.info3 = i_info3;
        s.info4 = i_info4;
        return s;
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Registers this service as the attribution listener and turns on verbose logging. The app
     * secret is applied only when one is given.
     */
    public void init(String i_token, String i_environment, AppSecret i_appSecret) {
        AdjustConfig config = new AdjustConfig(ActivityLocator.getAppContext(), i_token, i_environment);
        config.setOnAttributionChangedListener(this);
        config.setLogLevel(LogLevel.VERBOSE);

        if (i_appSecret != null)
        {
            config.setAppSecret(i_appSecret.secretId,i_appSecret.info1,i_appSecret.info2,i_appSecret.info3,i_appSecret.info4);
        }

        // Adjust.onResume runs straight after onCreate because the onResume override forwards only
        // once initialized is true. A resume that happened before init would otherwise never reach
        // the SDK.
        Adjust.onCreate(config);
        Adjust.onResume();

        // Set only after Adjust.onCreate, so the guarded calls below run only against a started
        // SDK.
        initialized = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (initialized)
        {
            Adjust.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (initialized)
        {
            Adjust.onPause();
        }
    }

    /**
     * Entry point for native code. The int maps 0 to "sandbox" and 1 to "production". Any other
     * value, such as 2, throws before the SDK is touched.
     */
    public static void setTokenEnvironmentAndSecret(String token, int environment, AppSecret i_appSecret){
        String environmentString;
        if (environment == ADJUST_ENVIRONMENT_SANDBOX)
        {
            environmentString = "sandbox";
        }
        else if (environment == ADJUST_ENVIRONMENT_PRODUCTION)
        {
            environmentString = "production";
        }
        else
        {
            throw new IllegalArgumentException("environment is invalid");
        }

        // Uses the instance that AdjustApplication registered, so init and the lifecycle callbacks
        // act on the same object.
        AdjustTrackingService service = ServicesManager.getInstance().getService(AdjustTrackingService.class);
        service.init(token, environmentString, i_appSecret);

        // Report previously saved attribution data, if any.
        AdjustAttribution attribution = new AdjustAttribution();
        service.loadAttributionData(attribution);
        // A null tracker token means nothing was saved, because getString defaults to null, so
        // nothing is reported. Otherwise the data goes to native code flagged as restored.
        if (attribution.trackerToken != null) {
            service.reportAttributionData(attribution, true);
        }
    }

    /**
     * Sends an event that carries only the given token. Throws IllegalStateException if the
     * service is missing or init has not run.
     */
    public static void trackEvent(String eventToken)
    {
        AdjustTrackingService service = ServicesManager.getInstance().getService(AdjustTrackingService.class);
        if (service == null || !service.isInitialized())
        {
            throw new IllegalStateException("AdjustTrackingService has not been initialized yet.");
        }
        AdjustEvent adjustEvent = new AdjustEvent(eventToken);
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * Works like trackEvent but also attaches revenue with its currency and uses transactionId as
     * the event's order id.
     */
    public static void trackRevenueEvent(String eventToken, String transactionId, double amount, String currency)
    {
        AdjustTrackingService service = ServicesManager.getInstance().getService(AdjustTrackingService.class);
        if (service == null || !service.isInitialized())
        {
            throw new IllegalStateException("AdjustTrackingService has not been initialized yet.");
        }
        AdjustEvent adjustEvent = new AdjustEvent(eventToken);
        adjustEvent.setRevenue(amount, currency);
        adjustEvent.setOrderId(transactionId);
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * Passes the push token to the SDK with the application context. It has the same
     * initialization precondition as trackEvent.
     */
    public static void trackPushNoteToken(String pushNoteToken)
    {
        AdjustTrackingService service = ServicesManager.getInstance().getService(AdjustTrackingService.class);
        if (service == null || !service.isInitialized())
        {
            throw new IllegalStateException("AdjustTrackingService has not been initialized yet.");
        }
        Adjust.setPushToken(pushNoteToken, ActivityLocator.getAppContext());
    }

    /**
     * The SDK calls this whenever attribution changes. Data reported from here carries
     * restoredData false.
     */
    @Override
    public void onAttributionChanged(AdjustAttribution attribution) {
        Log.d(LOG_TAG, "Adjust attribution received");

        // Save and report attribution data only if the game is up.
        if (ActivityLocator.getActivity() != null) {
            saveAttributionData(attribution);
            reportAttributionData(attribution, false);
        }
    }

    // Perform native call on game thread.
    void reportAttributionData(AdjustAttribution attribution, final boolean restoredData) {
        // The values are copied in the order token, name, network, campaign, adgroup, creative,
        // and the native receiver gets them by index in that order. Copying them before posting
        // means the runnable no longer reads the attribution object.
        final String[] trackingData = new String[] {
                attribution.trackerToken,
                attribution.trackerName,
                attribution.network,
                attribution.campaign,
                attribution.adgroup,
                attribution.creative,
        };

        ThreadHelper.callOnGLThread(new Runnable() {
            public void run() {
                reportTrackingResult(trackingData, restoredData);
            }
        });
    }

    // Saves data for later uploading to game.
    void saveAttributionData(AdjustAttribution attribution) {
        // Requires ActivityLocator.getActivity() to be non-null; onAttributionChanged checks this
        // before calling. apply writes to disk asynchronously.
        SharedPreferences platformPrefs = ActivityLocator.getActivity().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = platformPrefs.edit();
        editor.putString("trackerToken", attribution.trackerToken);
        editor.putString("trackerName", attribution.trackerName);
        editor.putString("network", attribution.network);
        editor.putString("campaign", attribution.campaign);
        editor.putString("adgroup", attribution.adgroup);
        editor.putString("creative", attribution.creative);
        editor.apply();
    }

    // Loads previously stored data.
    void loadAttributionData(AdjustAttribution attribution) {
        SharedPreferences platformPrefs = ActivityLocator.getActivity().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        attribution.trackerToken = platformPrefs.getString("trackerToken", null);
        attribution.trackerName = platformPrefs.getString("trackerName", null);
        attribution.network = platformPrefs.getString("network", null);
        attribution.campaign = platformPrefs.getString("campaign", null);
        attribution.adgroup = platformPrefs.getString("adgroup", null);
        attribution.creative = platformPrefs.getString("creative", null);
    }

    /**
     * Implemented in native code. In this class it is called only from the GL-thread runnable in
     * reportAttributionData.
     */
    private native void reportTrackingResult(String[] trackingData, boolean restoredData);
}
