/*
 * Schedules local notifications as AlarmManager alarms that start LocalNotificationPosterService
 * at a given time, and cancels them again in bulk. createLocalNotification builds a PendingIntent
 * keyed by a request code and sets a one-shot or repeating RTC alarm. It also appends the request
 * code and message to a JSON record in the "LocalNotifications" shared preferences.
 * cancelAllLocalNotifications rebuilds a matching PendingIntent from each stored request code so
 * AlarmManager can cancel it, then empties that record. The record is the only state the two
 * methods share, so an alarm not listed in it is not cancelled there.
 */
package com.gallador.cocoskit.localnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.gallador.ogk.ActivityLocator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotification
{
    private final static String LOG_TAG = "NOTIFICATIONS_JAVA";

    /**
     * Always reports support, so callers never need a fallback path here.
     */
    public static boolean supportsLocalNotifications()
    {
        return true;
    }

    public static void cancelAllLocalNotifications()
    {
        Activity context = ActivityLocator.getActivity();

        final NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        final AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        // Removes notifications already on screen; the loop below stops alarms that have not fired
        // yet.
        nm.cancelAll();

        SharedPreferences data = context.getSharedPreferences("LocalNotifications",
                Context.MODE_PRIVATE);

        String sJsonData = data.getString("intentArray", "");

        if (!sJsonData.isEmpty())
        {

            JSONObject myJsonData;
            try {
                myJsonData = new JSONObject(sJsonData);
            } catch (JSONException e) {
                // A corrupt record is treated as empty, so no alarms are cancelled and the record
                // is left as it was.
                myJsonData = new JSONObject();
                e.printStackTrace();
            }

            JSONArray intentArray = myJsonData.optJSONArray("intentArray");

            // accumulate() stores a single entry as a plain object rather than an array
            if (intentArray == null) {
                JSONObject singleIntent = myJsonData.optJSONObject("intentArray");
                if (singleIntent != null) {
                    intentArray = new JSONArray();
                    intentArray.put(singleIntent);
                }
            }

            // If intentArray holds neither an array nor an object, nothing is cancelled and the
            // record is not cleared.
            if (intentArray != null) {


                for (int i = 0; i < intentArray.length(); i++) {

                    // optInt gives 0 when an entry has no requestCode.
                    int requestCode = intentArray.optJSONObject(i).optInt("requestCode");

                    String message = intentArray.optJSONObject(i).optString("message");


                    Intent intent = new Intent(ActivityLocator.getAppContext(), LocalNotificationPosterService.class);

                    intent.putExtra("Title", ActivityLocator.getActivityExt().getAppDisplayName());
                    intent.putExtra("Message", requestCode);
                    intent.putExtra("ID", message);

                    // PendingIntent matching uses the request code and the intent's component, not
                    // its extras, so this rebuilt intent finds the alarm set by
                    // createLocalNotification whatever extras it carries.
                    PendingIntent pi = PendingIntent.getService(
                            ActivityLocator.getAppContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    am.cancel(pi);
                }

                // now clear the stored values

                SharedPreferences.Editor editor = data.edit();

                // clear() drops every key in this preferences file, not only intentArray; commit()
                // writes synchronously.
                editor.clear();

                editor.commit();

            }
        }
    }

    public static void createLocalNotification(int id, int startTime,
                                               int repeatInterval, String message, String soundName,
                                               String metaData)
    {
        // The request code is built from the start time and the message hash so
        // individual notifications can be cancelled
        // if the id is -1 then the request code is also used as the id otherwise the given id will be used

        Context context = ActivityLocator.getActivity().getApplicationContext();

        // XOR of the start time with the message hash; for example, a startTime of 5 and a hash of
        // 3 give 6. The same time and message always give the same code, so scheduling them twice
        // reuses one PendingIntent and FLAG_UPDATE_CURRENT replaces its extras, while the record
        // below gains a duplicate entry.
        int iRequestCode = startTime ^ message.hashCode();

        if (id == -1 ) id = iRequestCode;
        
        

        Intent intent = new Intent(context, LocalNotificationPosterService.class);

        intent.putExtra("Title", ActivityLocator.getActivityExt().getAppDisplayName());
        intent.putExtra("Message", message);
        intent.putExtra("SoundFile", soundName);
        intent.putExtra("ID", id);
        intent.putExtra("Metadata", metaData);

        PendingIntent pi = PendingIntent.getService(context, iRequestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);


        //we are using sharedprefs to record our pending Intents which we will need to close

        SharedPreferences data = ActivityLocator.getActivity().getSharedPreferences("LocalNotifications",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();

        String sJsonData = data.getString("intentArray", "");

        JSONObject myJsonData;

        if (sJsonData.isEmpty()) {

            myJsonData = new JSONObject();

        } else {

            try {
                myJsonData = new JSONObject(sJsonData);
            } catch (JSONException e) {
                // On a parse failure the record restarts empty, so request codes stored before it
                // are lost and cancelAllLocalNotifications can no longer reach those alarms.
                myJsonData = new JSONObject();
                e.printStackTrace();
            }

        }

        // Store new data

        JSONObject newIntentJson = new JSONObject();

        try {
            newIntentJson.put("requestCode", iRequestCode);
            newIntentJson.put("message", message);
            // From the second call on, accumulate turns the value into a JSONArray and appends to
            // it.
            myJsonData.accumulate("intentArray", newIntentJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Clearing first leaves intentArray as the only key in the file.
        editor.clear();
        editor.putString("intentArray", myJsonData.toString());
        editor.commit();

        // 1 = 1 day
        // 2 = 1 week
        // 3 = 1 month
        // anything else is no repeat
        long repeatIntervalMS = 0;
        switch (repeatInterval) {
            case 1:
                repeatIntervalMS = AlarmManager.INTERVAL_DAY;
                break;
            case 2:
                repeatIntervalMS = AlarmManager.INTERVAL_DAY * 7;
                break;
            case 3:
                // A month is approximated as 30 days.
                repeatIntervalMS = AlarmManager.INTERVAL_DAY * 30;
                break;
            default:
                break;
        }

        final AlarmManager Alarm = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // startTime is in seconds; widening to long before multiplying avoids int overflow. For
        // example, 3,000,000 s gives 3,000,000,000 ms, which is past Integer.MAX_VALUE.
        final long st = (long) startTime * 1000;
        // RTC alarms follow wall-clock time and do not wake a sleeping device; the inexact
        // repeating form lets the system batch deliveries, so it may fire late.
        if (repeatIntervalMS > 0)
            Alarm.setInexactRepeating(AlarmManager.RTC, st, repeatIntervalMS,
                    pi);
        else
            Alarm.set(AlarmManager.RTC, st, pi);

    }

    public static void onAppLaunchedWithNotificationIntent(Intent i) {
        // Launched app with a notification

        Log.d(LOG_TAG, "onAppLaunchedWithNotificationIntent");

        Bundle extras = i.getExtras();

        // Forwards the NotificationMetadata extra of the launching intent to native code.
        didReceiveLocalNotification(extras.getString("NotificationMetadata"));

    }

    public static native void didReceiveLocalNotification(String metadata);

}
