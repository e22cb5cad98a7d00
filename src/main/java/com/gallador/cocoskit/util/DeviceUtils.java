/*
 * Static helpers that report device capabilities and memory sizes, and that turn keep-screen-on
 * for the window on or off. Memory figures are in whole megabytes, truncated by integer division.
 * The activity comes from ActivityLocator, and window changes are posted to the UI thread through
 * ThreadHelper.
 */
package com.gallador.cocoskit.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.ThreadHelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class DeviceUtils 
{
	/**
	 * Checks whether the device supports displaying emoji characters
	 */
	public static boolean supportsEmoji()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * Sets android device and app sleep state
	 */
	public static void allowSleep(final boolean canSleep)
	{
		// canSleep is final so the runnable can capture it.
		ThreadHelper.callOnUIThread(new Runnable()
        {
			@Override
	        public void run()
	        {
				Window window = ActivityLocator.getActivity().getWindow();
				if(canSleep)
				{
					window.clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				else
				{
					window.addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
	        }
        });
	}
	
	/** Returns the maximum number of megabytes that this process can consume before incurring an OOM **/
	public static int getPotentialMemory()
	{
		// Bytes are divided by 1024 twice, so 268435456 bytes gives 256.
		return (int)(Runtime.getRuntime().maxMemory() / 1024 / 1024);
	}
	
	/** Returns the current number of megabytes of memory allocated to this process **/
	public static int getCurrentMemoryUsage()
	{
		Runtime runtime = Runtime.getRuntime();
		// Used heap is allocated minus free heap, so 1.5 MB in use truncates to 1.
		return (int)((runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024);
	}
	
	/**
	 * NewApi is suppressed because MemoryInfo.totalMem is only read on JELLY_BEAN or later.
	 */
	@SuppressLint("NewApi") public static int getTotalSystemMemory()
	{
		int result = -1;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			String pathMemInfo = "/proc/meminfo";
			try
			{
				FileReader fileReader = new FileReader(pathMemInfo);
				BufferedReader bufferReader = new BufferedReader(fileReader, 8192);
				String memorySize = bufferReader.readLine();
				// The first line has the form "MemTotal: 2048000 kB". The second
				// whitespace-separated token is in kB, so multiplying by 1024 gives bytes, and
				// dividing by 1024 twice then gives 2000 MB.
				long resultVal = (Long.valueOf(memorySize.split("\\s+")[1] )) * 1024;
				bufferReader.close();
				result = (int)(resultVal / 1024 / 1024);
			}
			catch (IOException e)
			{
				// Return -1 instead
			}
		}
		else
		{
			ActivityManager activityManager = (ActivityManager)ActivityLocator.getActivity().getSystemService(Activity.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			result = (int)(memoryInfo.totalMem / 1024 / 1024);
		}
		// On an IOException, result stays -1.
		return result;
	}
	
	/** Returs the device model string **/
	public static String getDeviceId() 
	{
		String deviceID = "";
		
		// The result has the form "manufacturer,model".
		deviceID += android.os.Build.MANUFACTURER;
		deviceID += ",";
		deviceID += android.os.Build.MODEL;
		
		return deviceID;
	}
}
