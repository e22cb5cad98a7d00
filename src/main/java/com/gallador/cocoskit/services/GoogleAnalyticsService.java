package com.gallador.cocoskit.services;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.Service;

public class GoogleAnalyticsService extends Service {

	GoogleAnalytics analytics;
	Tracker tracker;
	
	final String METADATA_KEY = "com.outplay.ogk.GoogleAnalyticsService.TrackerId";
	
	@Override
	public void init() {

		Context appContext = ActivityLocator.getAppContext();
		// The tracker id comes from the activity's metadata under METADATA_KEY, so it must be
		// declared there before init runs.
		String trackerId = ActivityLocator.getActivityExt().getMetadata(METADATA_KEY);		
        // Use a reference to the context to get a Tracker.
        analytics = GoogleAnalytics.getInstance(appContext);
        // Use the reference again to create or return an existing Tracker.
        tracker = analytics.newTracker(trackerId);
        
        // Enable exception tracking
        // Log all uncatched exception into GA
        tracker.enableExceptionReporting(true);        
        
        // Enabled Advertising ID
        tracker.enableAdvertisingIdCollection(true);
        
        // Enable automatic activity tracking
        tracker.enableAutoActivityTracking(true);
	}

}
