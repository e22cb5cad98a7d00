package com.gallador.cocoskit.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.gallador.ogk.ActivityLocator;

import java.io.IOException;

public class NotificationPoster
{
	/** This class doesn't need an instance as all the methods are static **/
	
	private static String iconName     = "icon";
	
	static Context getAppContext()
	{
		return ActivityLocator.getAppContext();
	}
	
	static NotificationManager getNotificationManager()
	{
		return (NotificationManager)getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * Uses the meta-data value when it is present, otherwise "icon". Any exception, including the
	 * app having no meta-data bundle at all, is logged and the default is kept.
	 */
	static String getNotificationIconName(Context context)
	{
		String iconName = NotificationPoster.iconName;
		try
		{
		   ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		   String metaIconName = ai.metaData.getString("com.outplay.cocoskit.notificationposter.icon");
		   if(metaIconName != null)
		   {
		       iconName = metaIconName;
		   }
		}
	    catch (Exception e)
	    {
	    	Log.e("NotificationPoster", "You should define a notification icon name using meta-data key=com.outplay.cocoskit.notificationposter.icon");
	    }
		return iconName;
	}
	
	/**
     * Sends local notification
     * @param notificationId notification id
     * @param title notification title
     * @param body notification body
     * @param soundFile sound file name (should be added to assets).
     * 		  Empty string sets no sound; a file that can't be played falls back to the default system sound.
     */
    public static void postNotification(Context context, int notificationId, String title, String body, String soundFile, String metaData, int badgeCount)
    {
    	NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	String iconName = getNotificationIconName(context);
    	// getIdentifier returns 0 when no drawable has this name.
    	int iconResourceId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(iconResourceId)
                .setContentTitle(title)
                .setContentText(body)
        		.setContentIntent(createIntentForLaunchingApp(context, notificationId, metaData))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setNumber(badgeCount);
        // soundFile must not be null. An empty string skips sound entirely.
        if(soundFile.length() > 0)
        {
        	// The sound is played right away through MediaPlayer rather than attached to the
        	// notification. The builder gets the default notification sound only when an
        	// IOException occurs.
        	MediaPlayer mediaPlayer = new MediaPlayer();
            try
            {
            	AssetFileDescriptor afd = context.getAssets().openFd(soundFile);
            	long startOffset = afd.getStartOffset();
            	long length = afd.getLength();
            	mediaPlayer.setDataSource(afd.getFileDescriptor(), startOffset, length);
        		afd.close();
        		mediaPlayer.prepare();
        		// The player is released once the sound has played.
        		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        		{
        			@Override
        			public void onCompletion(MediaPlayer mp)
        			{
        				mp.release();
        			}
        		});
        		mediaPlayer.start();
            }
            catch (IOException e)
            {
            	e.printStackTrace();
    			android.util.Log.d("NotificationPoster", "Could not find sound file at path " + soundFile);
    			android.util.Log.d("NotificationPoster", "Using default system sound");
    			mediaPlayer.release();
    			builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
        }
        notificationManager.notify(notificationId, builder.build());
    }
    
    /**
     * Tapping the notification opens the app's launch activity, carrying the metadata extra when
     * there is one.
     */
    static PendingIntent createIntentForLaunchingApp(Context context, int notificationId, String metaData)
    {
    	Intent startIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    	// Null or empty metadata adds no extra.
    	if(metaData != null && !metaData.isEmpty())
    	{
    		startIntent.putExtra("NotificationMetadata", metaData);
    	}
    	// Intents that differ only in their extras match the same PendingIntent. Using
    	// notificationId as the request code keeps each notification's metadata separate, and
    	// FLAG_UPDATE_CURRENT gives a reposted notification its new metadata.
    	return PendingIntent.getActivity(context, notificationId, startIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * Clear single notification by id
     */
    public static void clearNotification(int notificationId)
    {
    	getNotificationManager().cancel(notificationId);
    }
    
    /**
     * Cancel all notifications
     */
    public static void clearAllNotifications()
    {
    	getNotificationManager().cancelAll();
    }
}
