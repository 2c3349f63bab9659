package com.minelin.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void aboutLinks() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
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

	@Test
	public void leaksListsDestroyedActivitiesStillHeld() {
		ActivityController<MainActivity> main = App.startMain();
		main.pause().stop().destroy();
		LeaksActivity leaks = Robolectric.buildActivity(LeaksActivity.class).setup().get();
		ListAdapter adapter = ((ListView) leaks.findViewById(android.R.id.list)).getAdapter();
		List<String> listed = LeaksManager.getThis().checkLeaks();
		assertEquals(listed.size(), adapter.getCount());
		assertTrue(listed.contains(MainActivity.class.getName()));
		assertFalse(listed.contains(LeaksActivity.class.getName()));
	}

	@Test
	public void fullImageFromTheDiskCacheZoomsUpToThreeTimes() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File cache = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? app.getExternalCacheDir() : app.getCacheDir();
		File image = new File(cache, "upcache/examcache/pdd/images/1_2.png");
		image.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(image);
		Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		Intent intent = new Intent(app, ExamFullImageActivity.class).putExtra("address", "http://catalog-app.example/pdd/images/1_2.png");
		ExamFullImageActivity screen = App.open(intent, ExamFullImageActivity.class).get();
		ImageViewer viewer = (ImageViewer) ((FrameLayout) screen.findViewById(R.id.exam_full_image_root)).getChildAt(0);
		assertNotNull(viewer.getDrawable());
		float fitted = scale(viewer);
		assertEquals(Math.min(viewer.getWidth() / 40f, viewer.getHeight() / 20f), fitted, 0.01f);

		pinch(viewer, 100, 200);
		assertEquals(2 * fitted, scale(viewer), 0.01f);
		pinch(viewer, 100, 1000);
		assertEquals(3 * fitted, scale(viewer), 0.01f);
	}

	private static float scale(ImageViewer viewer) {
		float[] values = new float[9];
		viewer.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private static void pinch(ImageViewer viewer, float from, float to) {
		long now = SystemClock.uptimeMillis();
		viewer.dispatchTouchEvent(fingers(now, MotionEvent.ACTION_DOWN, 1, from));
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
			coords[i].x = 10 + i * span;
			coords[i].y = 10;
		}
		return MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
