package com.gallador.cocoskit.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.ThreadHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Launches ACTION_SEND shares and reports the outcome through the native callbacks onShareLaunched
 * and onShareFailed.
 */
public class ShareHelper
{
	enum TargetChannel
	{
		TWITTER,
		FACEBOOK
	};

	/**
	 * Shares on the specified channel
	 * @param inShareText The text to share with the selected channel
	 * @param inImageFilePath The image file to share on the channel
	 * @param inChannel The name of the channel to share the text on
	 */
	public static void shareOnChannel(String inShareText, String inImageFilePath, String inChannel)
	{
		TargetChannel channel;
		try
		{
			// The channel name must match a constant exactly, for example "TWITTER". Any other
			// value, including null, returns without calling either callback.
			channel = TargetChannel.valueOf(inChannel);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return;
		}

		// getShareIntent throws IllegalArgumentException for an image path without an extension,
		// and it is not caught here.
		Intent shareIntent = getShareIntent(inShareText, inImageFilePath);
		if(customiseIntentForChannel(shareIntent, channel))
		{
			ActivityLocator.getActivity().startActivity(shareIntent);
			onShareLaunched();
		}
		else
		{
			onShareFailed("Share channel: " + inChannel + " not available");
			displayErrorToastForChannel(channel);
		}
	}

	/**
	 * Shares using the default share channel
	 * @param inShareText The text to share
	 * @param inImageFilePath The image to share
	 */
	public static void share(String inShareText, String inImageFilePath)
	{
		Intent shareIntent = getShareIntent(inShareText, inImageFilePath);

		try
		{
			// The chooser title is the activity title followed by " Share".
			ActivityLocator.getActivity().startActivity(Intent.createChooser(shareIntent, ActivityLocator.getActivity().getTitle() + " Share"));
			onShareLaunched();
		}
		catch(ActivityNotFoundException e)
		{
			e.printStackTrace();
			onShareFailed("No Activity found to handle share intent");
		}
	}

	// Generates the send intent for the share text and the image at imageFilePath
	private static Intent getShareIntent(String shareText, String imageFilePath)
	{
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

		// A null or empty path shares text only, as text/plain.
		if(imageFilePath != null && imageFilePath.length() > 0)
		{
			if(getFileExtension(imageFilePath).length() > 0)
			{
				// The MIME subtype is the extension as written. For example, "photo.png" gives
				// "image/png". An image that can't be read or copied leaves the text to go alone.
				Uri imageUri = getUriForImagePath(imageFilePath);
				shareIntent.setType(imageUri != null ? "image/" + getFileExtension(imageFilePath) : "text/plain");
				if(imageUri != null)
					shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
			}
			else
			{
				throw new IllegalArgumentException("Wrong image file format passed to getShareIntent");
			}
		}
		else
		{
			shareIntent.setType("text/plain");
		}
		return shareIntent;
	}

	// Returns the file URI for sharing the image at inImageFilePath, or null when it can't be read or written
	private static Uri getUriForImagePath(String inImageFilePath)
	{
		// From API level 10 onwards, create the bitmap prefering quality over speed to produce the best looking bitmap
		BitmapFactory.Options options = new BitmapFactory.Options();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			options.inPreferQualityOverSpeed = true;
		}

		// Decode the file to generate the bitmap
		Bitmap imageBitmap = BitmapFactory.decodeFile(inImageFilePath, options);
		if(imageBitmap == null)
		{
			Log.e(LOG_TAG, "Could not decode the image at " + inImageFilePath);
			return null;
		}

		// Write it onto external storage and return the file object, so clients can share it with full quality
		String imageName = getImageNameFromFilePath(inImageFilePath);
		// The image is decoded and re-encoded at quality 100 into the public Pictures directory
		// under its original file name, replacing any file with that name. A write error is
		// logged and gives no URI.
		File pathToWriteTo = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pathToWriteTo.mkdir();

		String localImagePath = pathToWriteTo + File.separator + imageName;
		File localImageFile = new File(localImagePath);

		// Write file
		FileOutputStream foStream = null;
		try
		{
			foStream = new FileOutputStream(localImageFile);
			// Only a lowercase "png" extension selects PNG; every other extension is written as
			// JPEG.
			Bitmap.CompressFormat compressFormat = getFileExtension(inImageFilePath).equals("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
			imageBitmap.compress(compressFormat, 100, foStream);
			foStream.flush();
		}
		catch(FileNotFoundException e)
		{
			Log.e(LOG_TAG, e.getMessage(), e);
			return null;
		}
		catch(IOException e)
		{
			Log.e(LOG_TAG, e.getMessage(), e);
			return null;
		}
		finally
		{
			try
			{
				if(foStream != null)
					foStream.close();
			}
			catch(IOException e)
			{
				Log.e(LOG_TAG, e.getMessage(), e);
			}
		}

		return Uri.fromFile(localImageFile);
	}

	// Tries to find the app that handles this share channel.
	// If it finds it, set the className in shareIntent so only that app is launched for this channel
	// Return true if found, else return false.
	private static boolean customiseIntentForChannel(Intent intent, TargetChannel channel)
	{
		boolean foundTarget = false;

		// The query uses the already-typed intent, so only apps that accept this MIME type are
		// considered.
		List<ResolveInfo> resInfos = ActivityLocator.getActivity().getPackageManager().queryIntentActivities(intent, 0);
		for(ResolveInfo resInfo : resInfos)
		{
			ActivityInfo activityInfo = resInfo.activityInfo;
			String packageName = activityInfo.applicationInfo.packageName;

			switch(channel)
			{
			case TWITTER :
				// Target the Twitter app, or the Amazon unified share for Twitter
				if(packageName.startsWith("com.twitter.android") || packageName.contains("com.amazon.unifiedsharetwitter"))
				{
					// Setting the class name targets this one activity, so no chooser is shown.
					intent.setClassName(activityInfo.packageName, activityInfo.name);
					foundTarget = true;
				}
				break;
			case FACEBOOK :
				// Target the Facebook app, or the Amazon unified share for Facebook
				if(packageName.contains("com.facebook.katana") || packageName.contains("com.amazon.unifiedsharefacebook"))
				{
					intent.setClassName(activityInfo.packageName, activityInfo.name);
					foundTarget = true;
				}
				break;
			default :
				break;
			}

			// If we found the target, no need to continue looping
			if(foundTarget)
				break;
		}

		if(!foundTarget)
		{
			android.util.Log.d(LOG_TAG, "No suitable app component found for channel " + channel.toString());
		}

		return foundTarget;
	}

	private static void displayErrorToastForChannel(final TargetChannel channel)
	{
		// The toast is created on the UI thread.
		ThreadHelper.callOnUIThread(new Runnable() {
			@Override
			public void run()
			{
				String errorMsg = "";
				switch(channel)
				{
				case TWITTER :
					errorMsg = "Twitter application not found on device.";
					break;
				case FACEBOOK :
					errorMsg = "Facebook application not found on device.";
					break;
				default :
					break;
				}
				Toast.makeText(ActivityLocator.getActivity(), errorMsg, Toast.LENGTH_LONG).show();
			}
		});
	}

	private static String getImageNameFromFilePath(String filePath)
	{
		String imageName = "";
		int lastSlashIndex = filePath.lastIndexOf('/');
		// A file name is taken only when a slash appears after index 0. For example,
		// "/sdcard/a.png" gives "a.png", while "a.png" and "/a.png" give an empty name.
		if(lastSlashIndex > 0)
		{
			imageName = filePath.substring(lastSlashIndex + 1);
		}
		return imageName;
	}

	private static String getFileExtension(String filePath)
	{
		String fileExtn = "";
		int lastDotIndex = filePath.lastIndexOf('.');
		// The last dot anywhere in the path is used. For example, "pic.jpeg" gives "jpeg", while
		// ".png" gives no extension.
		if(lastDotIndex > 0)
		{
			fileExtn = filePath.substring(lastDotIndex + 1);
		}
		return fileExtn;
	}

	public static native void onShareLaunched();
	public static native void onShareFailed(String error);

	private static final String LOG_TAG = "SHARE_HELPER_JAVA";
}
