/*
 * Runs the splash screen on a first and then a later start. Each time it must hand over to
 * MainActivity and finish. The first start fills the provider with four brands and twenty
 * questions for ticket 1 and writes Settings.xml, and the later start must leave those counts as
 * they were.
 */
package com.minelin.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartLoadsTheDataAndOpensMain() {
		Application app = RuntimeEnvironment.getApplication();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Idling the main looper runs the queued work, so the splash can load its data and start
		// the next screen.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		Cursor brands = app.getContentResolver().query(CatalogProvider.BRANDS, new String[] { "name" }, null, null, "name");
		// The questions are sorted by sort, so the first row's hint is the one checked.
		assertEquals(4, brands.getCount());
		brands.close();
		Cursor questions = app.getContentResolver().query(CatalogProvider.QUESTIONS, new String[] { "hint" }, "ticket_number = 1", null, "sort");
		assertEquals(20, questions.getCount());
		questions.moveToFirst();
		assertTrue(questions.getString(0).startsWith("Водителю запрещается"));
		questions.close();
		assertTrue(new File(app.getFilesDir(), "Settings.xml").exists());

		// A later start keeps the data and adds nothing.
		Robolectric.buildActivity(SplashActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		brands = app.getContentResolver().query(CatalogProvider.BRANDS, null, null, null, null);
		assertEquals(4, brands.getCount());
		brands.close();
		questions = app.getContentResolver().query(CatalogProvider.QUESTIONS, null, null, null, null);
		assertEquals(20, questions.getCount());
		questions.close();
	}
}
