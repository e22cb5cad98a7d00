/*
 * Shared activity configuration: registers Facebook and S3 services, picks the splash layout, and
 * lets screen orientation follow the user's setting.
 */
package com.gallador.tastycandy.common;

import android.content.pm.ActivityInfo;

import com.gallador.cocoskit.OutplayActivity;
import com.gallador.cocoskit.services.aws.S3InterfaceService;
import com.gallador.netgameskit.social.facebook.FacebookService;
import com.gallador.ogk.ServicesManager;
import com.gallador.tastycandy.R;

public class CandyWitchActivityCommon extends OutplayActivity {
    private static native void setUpBreakpad(final String uploadUrl);

    /**
     * Store-specific subclasses call super.startServices first, so these two services are
     * registered before their own.
     */
    @Override
    public void startServices() {
        ServicesManager manager = ServicesManager.getInstance();
        manager.addService(new FacebookService());
        manager.addService(new S3InterfaceService());
    }

    @Override
    protected int getResourceForSplashScreen() {
        return R.layout.splash_layout;
    }

    @Override
    protected int getOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_USER;
    }
}
