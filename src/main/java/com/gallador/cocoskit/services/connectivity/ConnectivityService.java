/*
 * Turns the device's active network into an integer status for native code, both on demand and on
 * each connectivity broadcast. The static updateConnectionStatus lets a caller poll. onReceive
 * runs when a broadcast arrives and posts the same status to the native onNetworkStatusChanged
 * with ThreadHelper.callOnGLThread. Both paths use convertToNativeConnectionStatus, so a polled
 * value and a pushed value for the same network match.
 */
package com.gallador.cocoskit.services.connectivity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.ThreadHelper;

public class ConnectivityService extends BroadcastReceiver
{
    public static int updateConnectionStatus()
    {
        Activity activity = ActivityLocator.getActivity();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return convertToNativeConnectionStatus(networkInfo);
    }

    native int onNetworkStatusChanged(int status);

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Activity activity = ActivityLocator.getActivity();
        // Broadcasts that arrive while no activity is current are ignored, so native code hears
        // nothing until the next broadcast or poll.
        if(activity != null)
        {
            ConnectivityManager connectionManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectionManager.getActiveNetworkInfo();

            // The status is computed here, on the receiving thread, and captured as final so the
            // posted Runnable carries the value rather than the NetworkInfo.
            final int nativeConnectionStatus = convertToNativeConnectionStatus(activeNetwork);

            ThreadHelper.callOnGLThread(new Runnable() {
                @Override
                public void run() {
                    ConnectivityService.this.onNetworkStatusChanged(nativeConnectionStatus);
                }
            });
        }
    }

    /**
     * A connected Wi-Fi network gives 3, connected mobile gives 2, and any other connected type
     * gives 0. A null info or any state other than CONNECTED keeps the default 1, so a mobile
     * network that is still CONNECTING yields 1, not 2.
     */
    private static int convertToNativeConnectionStatus(NetworkInfo networkInfo)
    {
        int connectionStatus = 1;
        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED)
        {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
            {
                connectionStatus = 3;
            }
            else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
            {
                connectionStatus = 2;
            }
            else
            {
                connectionStatus = 0;
            }
        }

        return connectionStatus;
    }
}
