/*
 * Google Play build of the game activity: it adds Play Games and Play billing services after the
 * common ones and forwards the Firebase push token on every start.
 */
package com.gallador.tastycandy;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.gallador.cocoskit.services.billing.GooglePlayBillingService;
import com.gallador.cocoskit.services.googleplaygames.GooglePlayGamesService;
import com.gallador.cocoskit.services.pushnotifications.PushNotificationDelegate;
import com.gallador.ogk.ActivityExt;
import com.gallador.ogk.ServicesManager;
import com.gallador.tastycandy.common.CandyWitchActivityCommon;

public class CandyWitchActivity extends CandyWitchActivityCommon {

    @Override
    public void onStart() {
        super.onStart();

        // Initializes Firebase only once; getApps is non-empty after the first start, so later
        // onStart calls skip this.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
        }

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // getToken may return null while the token is still being generated, in which case nothing
        // is forwarded.
        if(refreshedToken != null) {
            PushNotificationDelegate.setPushNotificationToken(refreshedToken);
        }
    }

    @Override
    public int getAndroidVariant() {
        return ActivityExt.ANDROID_VARIANT_GOOGLEPLAY;
    }

    @Override
    public void startServices() {
        super.startServices();

        ServicesManager manager = ServicesManager.getInstance();
        manager.addService(new GooglePlayGamesService());
        manager.addService(new GooglePlayBillingService());
    }
}
