/*
 * Forwards the notification part of each incoming Firebase Cloud Messaging message to the shared
 * PushNotificationDelegate.
 */
package com.gallador.cocoskit.services.fcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.gallador.cocoskit.services.pushnotifications.PushNotificationDelegate;

public class PushNotificationReceiverFCM extends FirebaseMessagingService
{
    public static final String LOG_TAG = "NotificationReceiverFCM";

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        Log.d(LOG_TAG, "onReceive");

        PushNotificationDelegate delegate = PushNotificationDelegate.getInstance();
        // A message without a notification payload, or one that arrives before a delegate exists,
        // is only logged. Title, body and sound are passed through unchanged.
        if(delegate != null && message.getNotification() != null)
        {
            String title = message.getNotification().getTitle();
            String detail = message.getNotification().getBody();
            String sound = message.getNotification().getSound();
            delegate.handleNotification(title, detail, sound, "", 1);
        }
    }
}
