/*
 * Forwards push tokens and incoming notifications from Java to a native delegate, identified by
 * the pointer value cppInstance. The delegate built last becomes the static instance, and
 * setPushNotificationToken passes each new token to it. A token is only sent to native code after
 * registerForPlatformNotifications has been called. A token that arrives earlier is cached in the
 * static latestPushToken and delivered at registration.
 */
package com.gallador.cocoskit.services.pushnotifications;

public class PushNotificationDelegate
{
    private long    cppInstance;
    private boolean waitingForToken;
    
    private static final String TAG = "PushDelegate";
    private static PushNotificationDelegate instance = null;
    private static String latestPushToken = null;
    
    public PushNotificationDelegate(long _cppInstance)
    {
        cppInstance = _cppInstance;
        waitingForToken = false;
        // Each constructor call replaces the static instance, so later token updates reach only
        // the newest delegate.
        instance = this;
    }
    
    public static PushNotificationDelegate getInstance()
    {
        return instance;
    }
    
    public static void setPushNotificationToken(String newToken)
    {
        latestPushToken = newToken;
        if(instance != null)
        {
            instance.onTokenRefresh(newToken);
        }
    }
    
    public void registerForPlatformNotifications()
    {
        waitingForToken = true;
        if(latestPushToken != null)
        {
            // A token that arrived before registration is delivered at once; later refreshes go
            // through onTokenRefresh.
            didReceivePlatformToken(cppInstance, latestPushToken);
        }
    }
    
    public void onTokenRefresh(String refreshedToken)
    {
        latestPushToken = refreshedToken;
        if(waitingForToken == true)
        {
            didReceivePlatformToken(cppInstance, latestPushToken);
        }
    }
    
    public void handleNotification(String title, String body, String soundFile, String metaData, int badgeCount)
    {
        didReceiveNotification(cppInstance, title, body, soundFile, metaData, badgeCount);
    }
    
    /** Native implementations **/
    public native void didReceivePlatformToken(long cppPushDelegate, String tokenString);
    public native void didReceiveNotification(long cppPushDelegate, String title, String body, String soundFile, String metaData, int badgeCount);
}
