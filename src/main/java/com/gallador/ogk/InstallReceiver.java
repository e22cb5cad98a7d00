/*
 * Fans an incoming broadcast out to other receivers named in the app's manifest metadata.
 * onReceive looks up the keys com.gallador.ogk.InstallReceiver.Receiver1, Receiver2 and so on,
 * loads each named class by reflection, creates it with its no-argument constructor and passes it
 * the same context and intent.
 */
package com.gallador.ogk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class InstallReceiver extends BroadcastReceiver {
    String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Returns null when the application info or metadata bundle is missing or the key is absent;
     * any exception is swallowed, and onReceive treats null as the end of the list.
     */
    String getMetadata(Context context, String key) {
        String ret = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            ret = aBundle.getString(key);
        } catch(Exception ignored) {
        }

        return ret;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int receiverIndex = 1;
        for(;;) {
            String metadataKey = String.format("com.gallador.ogk.InstallReceiver.Receiver%d", receiverIndex);
            String receiverClazzName = getMetadata(context, metadataKey);
            // Numbering must be contiguous: with Receiver1 and Receiver3 but no Receiver2, only
            // Receiver1 is notified.
            if(receiverClazzName == null) {
                break;
            }

            // A receiver that fails to load or throws is logged and skipped, so later indexes
            // still run.
            try {
                Class<?> clazz = Class.forName(receiverClazzName);
                BroadcastReceiver instance = (BroadcastReceiver)clazz.newInstance();
                instance.onReceive(context, intent);
                Log.d(InstallReceiver.class.getSimpleName(), String.format("Class %s notified of install intent", receiverClazzName));
            } catch (ClassNotFoundException e) {
                Log.e(InstallReceiver.class.getSimpleName(), String.format("Class %s could not be loaded.", receiverClazzName));
            } catch (InstantiationException e) {
                Log.e(InstallReceiver.class.getSimpleName(), String.format("Class %s could not be constructed", receiverClazzName));
            } catch (IllegalAccessException e) {
                Log.e(InstallReceiver.class.getSimpleName(), String.format("Class %s has private constructor", receiverClazzName));
            } catch(Exception e) {
                Log.e(InstallReceiver.class.getSimpleName(), String.format("Unknown exception encountered when trying to notify %s", receiverClazzName));
            }
            receiverIndex++;
        }
    }
}
