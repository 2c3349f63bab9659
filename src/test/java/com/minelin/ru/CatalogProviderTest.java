/*
 * Starts the splash screen so the database exists, then runs getType, insert, query, update and
 * delete on every table URI through the ContentResolver, and checks that an unknown path, a row
 * URI used for insert and getType of an unknown path each throw IllegalArgumentException.
 */
package com.minelin.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogProviderTest {

	private static final Uri[] TABLES = { CatalogProvider.BRANDS, CatalogProvider.MODELS, CatalogProvider.SUBGENERATIONS,
			CatalogProvider.MODIFICATIONS, CatalogProvider.PACKAGING, CatalogProvider.IMAGES, CatalogProvider.FEEDS,
			CatalogProvider.ANSWERS, CatalogProvider.QUESTIONS };

	@Test
	public void servesEachTableAndRefusesOtherUris() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		for (Uri table : TABLES) {
			// The MIME type ends with the table URI's last path segment.
			assertEquals("vnd.android.cursor.dir/vnd.com.minelin.ru." + table.getLastPathSegment(), resolver.getType(table));
			ContentValues cv = new ContentValues();
			cv.put("_id", 1000);
			Uri row = resolver.insert(table, cv);
			// The insert returns the table URI with the new row's id appended.
			assertEquals(table + "/1000", row.toString());
			Cursor c = resolver.query(table, new String[] { "_id" }, "_id = 1000", null, null);
			assertEquals(1, c.getCount());
			c.close();
			cv.put("_id", 1001);
			// Moving the row from id 1000 to 1001 makes the delete of 1000 remove nothing and the
			// delete of 1001 remove exactly one row, so each table ends as it began.
			assertEquals(1, resolver.update(table, cv, "_id = ?", new String[] { "1000" }));
			assertEquals(0, resolver.delete(table, "_id = 1000", null));
			assertEquals(1, resolver.delete(table, "_id = 1001", null));
		}

		Uri unknown = Uri.parse(CatalogProvider.CONTENT_URI + "/cars");
		try {
			resolver.query(unknown, null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			// A URI naming a row is refused for insert; only table URIs take new rows.
			resolver.insert(Uri.withAppendedPath(CatalogProvider.BRANDS, "1"), new ContentValues());
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			resolver.getType(unknown);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
