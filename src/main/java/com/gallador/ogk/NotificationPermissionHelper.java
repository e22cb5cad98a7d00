/*
 * Reports whether the user allows notifications for this app, querying NotificationManagerCompat
 * with the application context obtained from ActivityLocator.
 */
package com.gallador.ogk;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

public class NotificationPermissionHelper
{
    public static boolean hasPermissionForNotifications() {
        Context appContext = ActivityLocator.getAppContext();

        // Without an app context, assume notifications are allowed
        if(appContext == null) {
            return true;
        }

        NotificationManagerCompat notificationMgr = NotificationManagerCompat.from(appContext);
        return notificationMgr.areNotificationsEnabled();
    }
}
