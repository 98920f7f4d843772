/*
 * Sets up analytics when the application process starts: onCreate fills the static GoogleAnalytics
 * and Tracker that the static accessors hand out, so those accessors return null until onCreate
 * has run. Each instance also holds a boolean flag that starts true and is read and written
 * through its getter and setter.
 */
package ru.jalsator.easycamera;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class CameraAnalytics extends Application 
{
	 private static GoogleAnalytics analytics;
	 private static Tracker tracker;
	 
	 private boolean FSApiUninit = true;
	
	 public boolean getFSApiUninitState(){ return this.FSApiUninit; }
	 public void setFSApiUninitState(boolean FSApiUninitSet){ this.FSApiUninit = FSApiUninitSet; }
	
	 public static GoogleAnalytics analytics()
	 {
		 return analytics;
	 }
	 
	 public static Tracker tracker()
	 {
	 	return tracker;
	 }

	 @Override
	 public void onCreate()
	 {
		 super.onCreate();
		 analytics = GoogleAnalytics.getInstance(this);
		 
         // The period is in seconds, so hits queued on the device are sent every 1800 seconds, or
         // 30 minutes.
         analytics.setLocalDispatchPeriod(1800);
		 
		 tracker = analytics.newTracker("UA-XXXXXXXX-X");
		 tracker.enableExceptionReporting(true);
		 tracker.enableAdvertisingIdCollection(true);
		 tracker.enableAutoActivityTracking(true);
	 }
}
