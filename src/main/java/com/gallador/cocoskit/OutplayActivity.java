package com.gallador.cocoskit;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.gallador.cocoskit.localnotification.LocalNotification;
import com.gallador.cocoskit.services.GoogleAnalyticsService;
import com.gallador.ogk.ActivityExt;
import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.ServicesManager;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The game's activity: shows the engine's view with a banner layout and the splash screen over it,
 * and hands every life-cycle event to the registered services.
 */
public class OutplayActivity extends Activity implements ActivityExt {
    private RelativeLayout bannerAdLayout;
    private View splashView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityLocator.setActivity(this);
        setRequestedOrientation(getOrientation());

        FrameLayout frame = new FrameLayout(this);
        frame.addView(new Cocos2dxGLSurfaceView(this));
        bannerAdLayout = new RelativeLayout(this);
        frame.addView(bannerAdLayout);
        if (getResourceForSplashScreen() != 0) {
            splashView = getLayoutInflater().inflate(getResourceForSplashScreen(), frame, false);
            frame.addView(splashView);
        }
        setContentView(frame);

        // The services live as long as the process: only the first activity adds them.
        ServicesManager manager = ServicesManager.getInstance();
        if (manager.getService(GoogleAnalyticsService.class) == null) {
            manager.addService(new GoogleAnalyticsService());
            startServices();
            manager.init();
        }
        manager.onCreate(savedInstanceState);

        handleNotificationIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleNotificationIntent(intent);
    }

    /**
     * An intent from a tapped notification carries its metadata to the engine.
     */
    private void handleNotificationIntent(Intent intent) {
        if (intent != null && intent.hasExtra("NotificationMetadata")) {
            LocalNotification.onAppLaunchedWithNotificationIntent(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ServicesManager.getInstance().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ServicesManager.getInstance().onResume();
        // The splash comes down once the activity is up.
        if (splashView != null) {
            final View splash = splashView;
            splashView = null;
            splash.post(new Runnable() {
                @Override
                public void run() {
                    ((ViewGroup) splash.getParent()).removeView(splash);
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ServicesManager.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ServicesManager.getInstance().onStop();
    }

    @Override
    protected void onDestroy() {
        ServicesManager.getInstance().onDestroy();
        if (ActivityLocator.getActivity() == this) {
            ActivityLocator.setActivity(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ServicesManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getAppDisplayName() {
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }

    /**
     * The application's meta-data string under key, or null when it is absent.
     */
    @Override
    public String getMetadata(String key) {
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData != null ? ai.metaData.getString(key) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public int getAndroidVariant() {
        return 0;
    }

    @Override
    public RelativeLayout getBannerAdLayout() {
        return bannerAdLayout;
    }

    /**
     * Adds the game's services; the store builds override it.
     */
    public void startServices() {
    }

    protected int getResourceForSplashScreen() {
        return 0;
    }

    protected int getOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }
}
