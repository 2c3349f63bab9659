/*
 * Checks the smaller screens one by one. These are the links on the about screen, the two web-page
 * screens with their loading, link and error paths, the leak list, and the exam ticket's question
 * image with its full-screen zoom. Touches are built by hand as MotionEvents. The fingers helper
 * places two pointers a given span apart, so the pinch helper turns a change of span into a change
 * of pinch distance. The zoom is then measured from the x scale of the viewer's image matrix.
 */
package com.minelin.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void aboutLinks() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The mail link wraps its send intent in a chooser, so the send intent is read back from
		// the chooser's EXTRA_INTENT.
		App.tap(about.findViewById(R.id.mail));
		Intent chooser = App.nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("feedback@catalog-app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		App.tap(about.findViewById(R.id.url1));
		Intent site = App.nextStarted();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://catalog-app.example/", site.getDataString());
		App.tap(about.findViewById(R.id.url2));
		assertEquals("http://dev-studio.example/", App.nextStarted().getDataString());
	}

	/**
	 * The WebView is not found by id. It is taken as the first child of the web layout root.
	 */
	private static WebView webView(Activity screen) {
		return (WebView) ((LinearLayout) screen.findViewById(R.id.web_layout_root)).getChildAt(0);
	}

	@Test
	public void webPages() {
		Context app = RuntimeEnvironment.getApplication();
		// The href already ends in ?noheader, and the URL loaded must equal it unchanged.
		String href = "http://catalog-app.example/pack/1?noheader";
		CarWebViewActivity car = App.open(new Intent(app, CarWebViewActivity.class).putExtra("href", href).putExtra("title", "2.0  Sport"),
				CarWebViewActivity.class).get();
		WebView view = webView(car);
		assertEquals(href, shadowOf(view).getLastLoadedUrl());
		// Progress of 100 counts as loaded, after which the reload button must be visible.
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
		assertEquals(View.VISIBLE, car.findViewById(R.id.web_layout_top_bar_button_reload).getVisibility());
		// Any other link is handed to a VIEW intent and kept out of the WebView, so
		// shouldOverrideUrlLoading returns true.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://catalog-app.example/other"));
		assertEquals("http://catalog-app.example/other", App.nextStarted().getDataString());
		// A link that no app opens leaves the screen as it is.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With checkActivities on, Robolectric throws when a started intent resolves to no
		// activity. A true result here shows the screen handled that and stayed.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "unknown:page"));
		// Switched off again so later starts are recorded without being resolved.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		// A load error raises a dialog, and its positive button finishes the screen.
		shadowOf(view).getWebViewClient().onReceivedError(view, -2, "offline", href);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.idle();
		assertTrue(car.isFinishing());

		FeedWebViewActivity feed = App.open(new Intent(app, FeedWebViewActivity.class).putExtra("href", href), FeedWebViewActivity.class).get();
		assertEquals(href, shadowOf(webView(feed)).getLastLoadedUrl());
		shadowOf(webView(feed)).getWebChromeClient().onProgressChanged(webView(feed), 100);
		assertEquals(View.VISIBLE, feed.findViewById(R.id.web_layout_top_bar_button_reload).getVisibility());
		// The first link is the page itself; a later one that no app opens leaves the screen too.
		shadowOf(webView(feed)).getWebViewClient().shouldOverrideUrlLoading(webView(feed), href);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(shadowOf(webView(feed)).getWebViewClient().shouldOverrideUrlLoading(webView(feed), "unknown:page"));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		// Opened with no href extra, the feed screen finishes at once and toasts the loading
		// error.
		FeedWebViewActivity none = App.open(new Intent(app, FeedWebViewActivity.class).putExtra("title", "Журнал"), FeedWebViewActivity.class).get();
		assertTrue(none.isFinishing());
		assertEquals(app.getString(R.string.error_loading_data), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leaksListsDestroyedActivitiesStillHeld() {
		// The main screen is taken all the way through destroy, so it counts as a destroyed
		// activity.
		ActivityController<MainActivity> main = App.startMain();
		main.pause().stop().destroy();
		LeaksActivity leaks = Robolectric.buildActivity(LeaksActivity.class).setup().get();
		ListAdapter adapter = ((ListView) leaks.findViewById(android.R.id.list)).getAdapter();
		// The list shown must have as many rows as checkLeaks returns. The LeaksActivity that is
		// still open must not be among them.
		List<String> listed = LeaksManager.getThis().checkLeaks();
		assertEquals(listed.size(), adapter.getCount());
		assertTrue(listed.contains(MainActivity.class.getName()));
		assertFalse(listed.contains(LeaksActivity.class.getName()));
	}

	/**
	 * Holds the bodies the tests register by URL with put.
	 */
	@Rule
	public ContentRule content = new ContentRule();

	@Test
	public void questionImageWithFoldersOnTheTicketAndFullImageZoomsUpToThreeTimes() throws Exception {
		// The image 1_2 is served as a 160 by 40 PNG, so the fitted scale below is the smaller of
		// width / 160 and height / 40.
		content.put("http://catalog-app.example/pdd/images/1_2.png", ContentRule.png(160, 40), 1000);
		App.startMain();
		Intent training = new Intent(RuntimeEnvironment.getApplication(), ExamTicketActivity.class).putExtra("ticket_number", 1)
				.putExtra("is_training", true);
		ExamTicketActivity ticket = App.open(training, ExamTicketActivity.class).get();
		ListView answers = (ListView) ticket.findViewById(R.id.listview);
		// Taps the first answer row past the list headers, so the next question shows with its
		// image loading behind the progress view.
		App.tap(answers.getChildAt(answers.getHeaderViewsCount()));
		// A GONE progress view marks the end of the image load.
		App.waitFor(() -> ticket.findViewById(R.id.progress).getVisibility() == View.GONE);
		ImageView question = (ImageView) ticket.findViewById(R.id.image_question);
		assertEquals(View.VISIBLE, question.getVisibility());
		assertNotNull(question.getDrawable());

		question.performClick();
		ExamFullImageActivity screen = App.open(App.nextStarted(), ExamFullImageActivity.class).get();
		ImageViewer viewer = (ImageViewer) ((FrameLayout) screen.findViewById(R.id.exam_full_image_root)).getChildAt(0);
		assertNotNull(viewer.getDrawable());
		// Example: a 480 by 800 viewer fits at min(480 / 160, 800 / 40) = min(3, 20) = 3.
		float fitted = scale(viewer);
		assertEquals(Math.min(viewer.getWidth() / 160f, viewer.getHeight() / 40f), fitted, 0.01f);

		// The span goes from 100 to 200, doubling the finger distance, so the scale doubles.
		pinch(viewer, 100, 200);
		assertEquals(2 * fitted, scale(viewer), 0.01f);
		// A span of 100 to 1000 asks for ten times more, yet the scale stops at three times the
		// fitted one.
		pinch(viewer, 100, 1000);
		assertEquals(3 * fitted, scale(viewer), 0.01f);

		// Question 2 answered before its image is in: question 3, which has none, stays without it.
		ExamTicketActivity again = App.open(training, ExamTicketActivity.class).get();
		// Two answers with no idle between them: the second lands before the second question's
		// image has come in.
		answerFirst(again.listView);
		answerFirst(again.listView);
		// The sleep gives the background load time to end, and idle then delivers its result. That
		// result must not show on the third question.
		Thread.sleep(1000);
		App.idle();
		assertEquals(View.GONE, again.image_View.getVisibility());
	}

	/** Taps the first answer of the question shown, with no idle between. */
	private static void answerFirst(ListView answers) {
		// Builds the row straight from the adapter at the first answer position past the headers,
		// instead of reading a laid-out child.
		View row = answers.getAdapter().getView(answers.getHeaderViewsCount(), null, answers);
		long now = SystemClock.uptimeMillis();
		// A down and an up at (1, 1) at the same time make a tap on the row.
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static float scale(ImageViewer viewer) {
		// A 3 by 3 matrix has nine values, and MSCALE_X holds the horizontal scale.
		float[] values = new float[9];
		viewer.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private static void pinch(ImageViewer viewer, float from, float to) {
		long now = SystemClock.uptimeMillis();
		// One finger goes down, a second joins at span from, both move to span to, then they lift
		// one after the other: a two-finger pinch.
		viewer.dispatchTouchEvent(fingers(now, MotionEvent.ACTION_DOWN, 1, from));
		// Pointer index 1 is packed into the action above ACTION_POINTER_INDEX_SHIFT to mark the
		// second finger.
		viewer.dispatchTouchEvent(fingers(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, from));
		viewer.dispatchTouchEvent(fingers(now, MotionEvent.ACTION_MOVE, 2, to));
		viewer.dispatchTouchEvent(fingers(now, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, to));
		viewer.dispatchTouchEvent(fingers(now, MotionEvent.ACTION_UP, 1, to));
	}

	private static MotionEvent fingers(long time, int action, int count, float span) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			// Finger i sits at x = 10 + i * span. With two fingers and span 100 they are at x = 10
			// and x = 110, which is 100 apart.
			coords[i].x = 10 + i * span;
			coords[i].y = 10;
		}
		// Pressure and size are 1, with no meta state, buttons, edge flags or flags.
		return MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
