/*
 * Application class that keeps a static reference to itself and, on creation, registers one Adjust
 * tracking service with the services manager.
 */
package com.gallador.netgameskit.external.adjust;

import android.support.multidex.MultiDexApplication;

import com.gallador.ogk.ServicesManager;

public class AdjustApplication extends MultiDexApplication {
    static AdjustApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ServicesManager.getInstance().addService(new AdjustTrackingService());
    }
}
