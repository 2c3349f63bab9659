/*
 * Runs the brand list on the main screen and a brand's car list through the real screens.
 * ContentRule serves the logos over a local HTTP proxy, and the second test adds models and
 * subgenerations through CatalogProvider before opening the car list.
 */
package com.minelin.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

	@Rule
	public ContentRule content = new ContentRule();

	/**
	 * Pairs alternate column name and value; every value is stored as its String.valueOf text, and
	 * the new row's id is read from the last segment of the returned URI.
	 */
	private static long insert(Uri uri, Object... pairs) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2)
			cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver().insert(uri, cv).getLastPathSegment());
	}

	@Test
	public void brandListShowsTheNonEmptyBrandsByNameAndOpensOne() throws Exception {
		// The two logos differ in width, 20 against 30, so the width of the drawable finally shown
		// tells which one won.
		content.put("http://catalog-app.example/logos/audi.png", ContentRule.png(20, 20), 1000);
		content.put("http://catalog-app.example/logos/tatra.png", ContentRule.png(30, 10), 1000);
		MainActivity main = App.startMain().get();
		RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
		// Three brands are listed, in name order: Audi, BMW, Lada.
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Audi", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
		assertEquals("Lada", ((TextView) list.getChildAt(2).findViewById(R.id.name)).getText().toString());

		App.tap(list.getChildAt(1));
		Intent intent = App.nextStarted();
		assertEquals(CarListActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("BMW", intent.getStringExtra("brand_name"));
		assertEquals("http://catalog-app.example/catalog/bmw.xml", intent.getStringExtra("url"));
		// These are the extras CarListActivity reads: brand name, catalogue address and index.
		assertEquals(2, intent.getIntExtra("index", 0));

		// A row rebound to Audi while another logo still loads keeps Audi's logo.
		ImageView logo = (ImageView) list.getChildAt(0).findViewById(R.id.brand_logo);
		// The first logo must load before two fetches race on the same view.
		App.waitFor(() -> logo.getDrawable() != null);
		CarsBrandListFragment.fetchImage("http://catalog-app.example/logos/tatra.png", logo, new ProgressBar(main));
		// The Audi fetch is made last for the same view, so its logo must be the one kept
		// whichever load finishes first; the one-second sleep lets both loads end.
		CarsBrandListFragment.fetchImage("http://catalog-app.example/logos/audi.png", logo, new ProgressBar(main));
		Thread.sleep(1000);
		App.idle();
		assertEquals(20, logo.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void brandModelsAreSectionsOfTheirSubgenerations() {
		Context app = RuntimeEnvironment.getApplication();
		App.startMain();
		long a6 = insert(CatalogProvider.MODELS, "name", "A6", "brand_id", 1);
		long a4 = insert(CatalogProvider.MODELS, "name", "A4", "brand_id", 1);
		// A6 is inserted before A4, yet the list puts A4 first.
		insert(CatalogProvider.SUBGENERATIONS, "name", "A6 C7", "price", "от 2 000 000", "model_id", a6, "is_new", 0, "image2x_url", "");
		long b8 = insert(CatalogProvider.SUBGENERATIONS, "name", "A4 B8", "price", "от 1 500 000", "model_id", a4, "is_new", 1, "image2x_url", "");
		insert(CatalogProvider.SUBGENERATIONS, "name", "A4 B9", "price", "от 1 900 000", "model_id", a4, "is_new", 0, "image2x_url", "");

		Intent intent = new Intent(app, CarListActivity.class).putExtra("url", "http://catalog-app.example/catalog/audi.xml")
				.putExtra("index", 1).putExtra("brand_name", "Audi");
		CarListActivity screen = App.open(intent, CarListActivity.class).get();
		assertEquals("Audi", ((TextView) screen.findViewById(R.id.header_title)).getText().toString());
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		// 5 positions: the A4 header, its two subgenerations, the A6 header and its one
		// subgeneration.
		assertEquals(5, adapter.getCount());
		assertEquals("A4", adapter.getItem(0));
		// Positions 0 and 3 are headers, so they are disabled and getItem gives the model name.
		assertFalse(adapter.isEnabled(0));
		assertEquals("A6", adapter.getItem(3));
		assertTrue(adapter.isEnabled(1));
		assertEquals("A4 B8", ((TextView) list.getChildAt(1).findViewById(R.id.sub_name)).getText().toString());
		// getView builds position 4 directly, without relying on the list having laid out that
		// row.
		assertEquals("A6 C7", ((TextView) adapter.getView(4, null, list).findViewById(R.id.sub_name)).getText().toString());

		App.tap(list.getChildAt(1));
		Intent car = App.nextStarted();
		assertEquals(CarActivity.class.getName(), car.getComponent().getClassName());
		// Tapping a subgeneration row opens CarActivity with that row's id.
		assertEquals(b8, car.getIntExtra("subgeneration_id", 0));
	}
}
