/*
 * Wraps one shared Google Analytics tracker in static methods. initGoogleAnalytics must run first,
 * because mTracker stays null until then and both send methods use it directly. Categories and
 * Actions hold the string values passed as event category and action.
 */
package com.minelin.ru;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GAHelper {

	private static Tracker mTracker;
	
	public static void initGoogleAnalytics(Context ctx){
		mTracker = GoogleAnalytics.getInstance(ctx).newTracker("UA-00000000-0");
	}
	
	public static void sendEvent (String category, String action, String label){
		mTracker.send(new HitBuilders.EventBuilder()
        .setCategory(category)
        .setAction(action)
        .setLabel(label)
        .build());
	}
	
	public static void sendScreenName(String screenName) {
		// A null screen name sends nothing and leaves the current screen name unchanged.
		if(screenName!=null) {
			mTracker.setScreenName(screenName);
			mTracker.send(new HitBuilders.AppViewBuilder().build());
		}
	}

	public static class Categories{
		public static String USER_ACTIONS = "user_actions";
		public static String USAGE = "Использование";
		public static String VERSIONS = "Версии";
	}
	
	public static class Actions{
		public static String REWIEWS = "Просмотры";
		public static String LAUNCHES = "Запуск приложения";
		public static String NEW_INTSTALL = "Новая установка";
	}
	
	
}
