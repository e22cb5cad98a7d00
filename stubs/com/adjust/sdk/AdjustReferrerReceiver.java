/*
 * Stand-in for the Adjust SDK's install referrer receiver (not served to this build): hands the
 * install intent's referrer to Adjust.
 */
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdjustReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Adjust.setReferrer(intent.getStringExtra("referrer"), context);
    }
}
