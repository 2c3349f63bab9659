package com.minelin.ru;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Learns of every destroyed activity through the Application's lifecycle callbacks and keeps it
 * weakly, so that one still reachable after a garbage collection shows up as a leak.
 */
public class LeaksManager implements Application.ActivityLifecycleCallbacks {

	private static final LeaksManager THIS = new LeaksManager();

	private final List<WeakReference<Activity>> destroyed = new ArrayList<WeakReference<Activity>>();

	public static LeaksManager getThis() {
		return THIS;
	}

	/**
	 * One line per destroyed activity that a garbage collection left reachable, named by its
	 * class.
	 */
	public synchronized List<String> checkLeaks() {
		Runtime.getRuntime().gc();
		List<String> leaks = new ArrayList<String>();
		for (Iterator<WeakReference<Activity>> it = destroyed.iterator(); it.hasNext();) {
			Activity activity = it.next().get();
			if (activity == null)
				it.remove();
			else
				leaks.add(activity.getClass().getName());
		}
		return leaks;
	}

	@Override
	public synchronized void onActivityDestroyed(Activity activity) {
		destroyed.add(new WeakReference<Activity>(activity));
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}
}
