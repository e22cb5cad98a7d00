/*
 * Posts a notification when a scheduled alarm fires. As an IntentService it handles each intent on
 * a worker thread, reads the title, message, sound, id and metadata extras put there by
 * createLocalNotification, and hands them to NotificationPoster.
 */
package com.gallador.cocoskit.localnotification;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.gallador.cocoskit.util.NotificationPoster;

public class LocalNotificationPosterService extends IntentService {

    public LocalNotificationPosterService() {
        super("LocalNotificationPosterService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent)
    {
        Log.d("LocalNotificationPosterService", "onHandleIntent @"
                + Long.toString(System.currentTimeMillis()/1000));

        Bundle extras = workIntent.getExtras();

        // getInt returns 0 when the ID extra is missing.
        int id = extras.getInt("ID");
        String title = extras.getString("Title");
        String detail = extras.getString("Message");
        String soundFile = extras.getString("SoundFile");
        // A missing sound is passed on as an empty string.
        if(soundFile == null)
            soundFile = "";
        String sMetaData = extras.getString("Metadata");

        NotificationPoster.postNotification(getApplicationContext(), id, title, detail, soundFile, sMetaData, 0);
    }
}
