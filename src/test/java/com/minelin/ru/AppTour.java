package com.minelin.ru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: the host's part only. It starts the manifest's launcher activity, starts
 * each activity that one opens as the system would, and prints what every screen shows; on the
 * main screen, each of its tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTour {

	@Test
	public void tour() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity screen = null;
		for (Intent next = launcher; next != null; next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
			if (next.getComponent() == null || !next.getComponent().getPackageName().equals(launcher.getComponent().getPackageName()))
				continue;
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			show(screen);
		}
		if (screen instanceof MainActivity) {
			for (String tab : new String[] { "News", "Exam" }) {
				MainActivity.mTabHost.setCurrentTabByTag(tab);
				show(screen);
			}
		}
	}

	/** Lets the screen run for two seconds, as it would in front of its user, then prints it. */
	private static void show(Activity screen) throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
		print(screen);
	}

	private static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("   " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
