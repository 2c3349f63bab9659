/*
 * Drives the main screen: its three tabs and the back key, the home intent sent when back is
 * pressed while a tickets update is marked running, and the unread count on the news tab along
 * with the toast for a lost network. Each test starts the screen through the App helper. It then
 * reads the results back from the tab widget, the fragment manager, the intents that were started
 * and the latest toast.
 */
package com.minelin.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Reads the label shown in the indicator of the tab at the given index. Index 1 is the tab
	 * whose label carries the unread count.
	 */
	private static String tabText(MainActivity main, int tab) {
		return ((TextView) main.mTabHost.getTabWidget().getChildTabViewAt(tab).findViewById(R.id.tab_text)).getText().toString();
	}

	@Test
	public void tabsBackAndMenu() {
		MainActivity main = App.startMain().get();
		assertEquals(3, main.mTabHost.getTabWidget().getTabCount());
		assertEquals("Catalog", main.mTabHost.getCurrentTabTag());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("Catalog") instanceof CarsBrandListFragment);

		main.mTabHost.setCurrentTabByTag("Exam");
		App.idle();
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("Exam").isVisible());

		// Back shows the tab before again, then at the root it finishes.
		main.onBackPressed();
		App.idle();
		assertEquals("Catalog", main.mTabHost.getCurrentTabTag());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("Catalog").isVisible());
		// This time back arrives as a key event rather than onBackPressed. On the Catalog tab, the
		// first one, the screen finishes instead of switching tabs.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());

		// The about item starts AboutActivity even after the screen has begun finishing.
		shadowOf(main).clickMenuItem(R.id.about_item);
		assertEquals(AboutActivity.class.getName(), App.nextStarted().getComponent().getClassName());
	}

	@Test
	public void backAtTheRootGoesHomeWhileAnUpdateRuns() {
		MainActivity main = App.startMain().get();
		((QutoApplication) main.getApplication()).NotifyTicketsUpdating();
		// Once a tickets update is marked running, back at the root tab starts a home-category
		// intent and the screen stays alive. Down and up are both sent, making one full key press.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		App.idle();
		assertFalse(main.isFinishing());
		assertTrue(App.nextStarted().hasCategory(Intent.CATEGORY_HOME));
		// The tab stays for the return.
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("Catalog").isVisible());
	}

	@Test
	public void newsLabelCountsTheUnreadAndLostNetworkIsToasted() {
		Context app = RuntimeEnvironment.getApplication();
		App.startMain();
		// Builds three feed rows. For i = 0 and i = 1 isnew is 1, and for i = 2 it is 0, so the
		// label expects 2. The is_testdrive flag goes 0, 1, 0, so both feeds are counted.
		for (int i = 0; i < 3; i++) {
			ContentValues cv = new ContentValues();
			cv.put("title", "n" + i);
			cv.put("hash", i);
			cv.put("is_testdrive", i % 2);
			cv.put("time", "2026-12-0" + (i + 1) + " 10:00");
			cv.put("isnew", i == 2 ? 0 : 1);
			app.getContentResolver().insert(CatalogProvider.FEEDS, cv);
		}
		// A fresh MainActivity is opened after the inserts, so its tab label is built from the
		// rows now in the provider.
		MainActivity main = App.open(new Intent(app, MainActivity.class), MainActivity.class).get();
		assertEquals("Журнал (2)", tabText(main, 1));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the connectivity broadcast is answered with the
		// connection-unavailable toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		App.idle();
		assertEquals(app.getString(R.string.connection_inavailable), ShadowToast.getTextOfLatestToast());
	}
}
