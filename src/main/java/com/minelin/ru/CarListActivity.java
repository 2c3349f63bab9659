/*
 * Shows one brand's catalog as a sectioned list. Each model from the MODELS provider becomes a
 * section header, and that model's subgenerations from SUBGENERATIONS become rows built by
 * createObject. On create, and when the reload button is tapped, a worker thread runs
 * checkIfBrandOutdated, which compares the server's Last-Modified header for the brand URL with
 * the stored "updated" value, and posts the answer to a main-thread Handler. When an update is
 * needed, UpdateBrandTask parses the feed with CarsParser, stores the new timestamp and then
 * rebuilds the sections. While a check or update runs, the brand is registered with
 * QutoApplication as updating and the header shows progress instead of the reload button.
 */
package com.minelin.ru;

import android.app.Activity;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class CarListActivity extends ListActivity {
	/**
	 * One list of row maps per model, where index i matches position i of the models cursor. The
	 * field is static, so it is shared by every instance of this activity.
	 */
	private static List<Map<String, ?>>[] sections = null;
	/**
	 * These three values are written by checkIfBrandOutdated on the worker thread and hold the
	 * header value, the stored timestamp and the URL from the last check.
	 */
	static String server_Last_Modified = "";
	static String client_Last_Modified = "";
	static String client_Url = "";
	/**
	 * Set to true only by a reload tap; it decides whether a "no updates" result shows a toast.
	 */
	private boolean explicit_update;
	private int brand_id;
	private String brand_Name;

	private static ListView list;

	private static Cursor c2;
	private static Cursor c;
	private static SeparatedListAdapter sAdapter;

	private UpdateBrandTask updateBrandTask = null;
	
	/**
	 * Passed to every SubgenerationsGroupAdapter and read by updateReferenceHandler, which looks
	 * rows up by subgeneration id cast to int.
	 */
	private WeakHashMap<Integer, View> weakReferencesOnItems = new WeakHashMap<Integer, View>();
	
	/**
	 * Intent extra keys; onCreate reads BRAND_NAME and INDEX.
	 */
	public static class CarListBundleApi {
		public static final String URL = "url";
		public static final String BRAND_NAME = "brand_name";
		public static final String INDEX = "index";
	}
		
	/**
	 * Builds the data for one row. "image" carries the image2x_url column, and is_New is the raw
	 * integer from the is_new column.
	 */
	public Map<String, ?> createObject(String title, String image, int _id, String price, int is_New) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("title", title);
		item.put("image", image);
		item.put("price", price);
		item.put("_id", _id);
		item.put("is_new", is_New);
		return item;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		explicit_update = false;
		setContentView(R.layout.cars_list_layout);
		
		// The extras must be present, since getString is called on them directly; a missing INDEX
		// gives brand id 0.
		Bundle extras = getIntent().getExtras();
		brand_Name = extras.getString(CarListBundleApi.BRAND_NAME);
		brand_id = extras.getInt(CarListBundleApi.INDEX);
		
		((TextView)findViewById(R.id.header_title)).setText(brand_Name);
		findViewById(R.id.web_layout_top_bar_button_reload).setVisibility(View.VISIBLE);
		(findViewById(R.id.progressinheader)).setVisibility(View.GONE);
		(findViewById(R.id.web_layout_top_bar_button_reload)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Set before the check starts so that handleMessage knows the user asked for it.
				explicit_update = true;
				// Created on the main thread inside the click, so handleMessage runs on the UI
				// thread while the network check runs on a worker thread.
				final Handler isUpdateNecessaryHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						Bundle bundle = msg.getData();
						boolean need_update = bundle.getBoolean("need_update");
						// The brand stays registered as updating until UpdateBrandTask finishes or
						// is cancelled.
						if (need_update) {
							updateBrandTask = new UpdateBrandTask(CarListActivity.this);
							updateBrandTask.execute(brand_id);
						} else {
							findViewById(R.id.progressinheader).setVisibility(View.GONE);
							findViewById(R.id.web_layout_top_bar_button_reload).setVisibility(View.VISIBLE);
							((QutoApplication)getApplication()).RemoveUpdatingBrand(brand_id);
							if (explicit_update)
								Toast.makeText(getApplicationContext(), "Обновлений нет", Toast.LENGTH_SHORT).show();
						}
						// Reset after each result, so a later automatic check does not show the
						// toast.
						explicit_update = false;
					}
				};

				// With no network, only a toast is shown, and the brand is never marked as
				// updating.
				if (SplashActivity.IsConnectedToNetwork(getApplicationContext())) {
					findViewById(R.id.progressinheader).setVisibility(View.VISIBLE);
					findViewById(R.id.web_layout_top_bar_button_reload).setVisibility(View.GONE);
					((QutoApplication)getApplication()).AddUpdatingBrand(brand_id);				
					
					// checkIfBrandOutdated does network I/O, so it runs off the UI thread.
					new Thread(new Runnable() {
						public void run() {
							boolean need_update = checkIfBrandOutdated();

							Bundle data = new Bundle();
							data.putBoolean("need_update", need_update);
							Message msg = new Message();
							msg.setData(data);
							isUpdateNecessaryHandler.sendMessage(msg);
						}
					}).start();
				} else
					Toast.makeText(getApplicationContext(), "Для обновления необходимо интернет соединение", Toast.LENGTH_SHORT).show();
			}
		});
		
		sAdapter = new SeparatedListAdapter(getApplicationContext(), R.layout.model_row_layout);

		// Models of this brand, sorted case-insensitively. The brand id is concatenated into the
		// selection string.
		c = getApplicationContext().getContentResolver().query(CatalogProvider.MODELS, 
				new String[] {
				"_id", 
				"name" 
		}, "brand_id = " + brand_id, null, "name COLLATE NOCASE");

		// One section per model row; an empty cursor gives an empty list.
		sections = new LinkedList[c.getCount()];

		SubgenerationsGroupAdapter subgenerationsGroup;

		for (int i = 0; i < sections.length; i++) {
			sections[i] = new LinkedList<Map<String, ?>>();
			c.moveToPosition(i);
			// Column order here matters for the reads below: 0 is _id, 2 is name, 3 is price, 4 is
			// image2x_url and 5 is is_new. Column 1, model_id, is only filtered on.
			c2 = getApplicationContext().getContentResolver().query(CatalogProvider.SUBGENERATIONS, new String[] {
					"_id",
					"model_id", 
					"name", 
					"price" , 
					"image2x_url", 
					"is_new" 
			}, "model_id = " + c.getInt(0), null, "name COLLATE NOCASE");
			for (int j = 0; j < c2.getCount(); j++) {
				c2.moveToPosition(j);
				// Maps the columns in this order: name, image2x_url, _id, price, is_new.
				sections[i].add(createObject(
						c2.getString(2),
						c2.getString(4), 
						c2.getInt(0),
						c2.getString(3),
						c2.getInt(5)));
			}
			c2.close();
		}
		
		// Cleared before the adapters are created, so the map only refers to rows of the new
		// adapters.
		weakReferencesOnItems.clear();
		
		// The cursor is walked a second time to take each model's name, column 1, as the section
		// header. It is closed only after this pass.
		for (int i = 0; i < sections.length; i++) {
			c.moveToPosition(i);

			subgenerationsGroup = new SubgenerationsGroupAdapter(
					CarListActivity.this, 
					R.layout.subgeneration_row_layout, 
					sections[i],
					weakReferencesOnItems);
			
			sAdapter.addSection(c.getString(1), subgenerationsGroup);
			
		}
		c.close();

		list = getListView();
		list.setAdapter(sAdapter);
		list.setDivider(getResources().getDrawable(R.drawable.gray_divider));
		list.setId(android.R.id.list);
		list.setCacheColorHint(Color.parseColor("#ffffff"));
		// The background color depends on the platform level; the cache color hint stays white in
		// both cases.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			list.setBackgroundColor(Color.parseColor("#ffffff"));
		else
			list.setBackgroundColor(Color.parseColor("#fff7fbf7"));
		
		list.setFocusable(false);
		list.setSelected(false);
		
		//если бренд обновляется то пока это не сделано пользователь не должен видеть кагбе ещё обновить
		if (((QutoApplication)getApplication()).isBrandUpdating(brand_id)) {
			// If an update for this brand is already running, for example when the activity is
			// opened again during an update, progress is shown instead of the reload button.
			findViewById(R.id.web_layout_top_bar_button_reload).setVisibility(View.GONE);
			(findViewById(R.id.progressinheader)).setVisibility(View.VISIBLE);
		}		
		
		// Handler for the automatic check. Unlike the click handler, it adds the brand to
		// BrandsAlreadyUpdated when no update is needed, and it does not reset explicit_update.
		final Handler isUpdateNecessaryHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				boolean need_update = bundle.getBoolean("need_update");
				if (need_update) {
					updateBrandTask = new UpdateBrandTask(CarListActivity.this);
					updateBrandTask.execute(brand_id);
				} else {
					findViewById(R.id.progressinheader).setVisibility(View.GONE);
					findViewById(R.id.web_layout_top_bar_button_reload).setVisibility(View.VISIBLE);
					QutoApplication.BrandsAlreadyUpdated.add(brand_id);
					((QutoApplication)getApplication()).RemoveUpdatingBrand(brand_id);
					if (explicit_update)
						Toast.makeText(getApplicationContext(), "Обновлений нет", Toast.LENGTH_LONG).show();
				}
			}
		};		
		Date BrandLastCheck = null;
		// A failed lookup is logged and treated the same as "never checked".
		try {
			BrandLastCheck = QutoTools.GetBrandLastCheck(getApplicationContext(), brand_id);
		} catch (Exception ex)
		{
			Log.e("DATABASEERROR3", "msg", ex);
		}
		Log.e("DATABASEERROR4", BrandLastCheck == null?"true":BrandLastCheck.toString());
		// The check runs when the brand was never checked or was last checked on an earlier day. A
		// check made earlier today makes isToday true and skips the network entirely.
		if (BrandLastCheck == null || (BrandLastCheck != null && !QutoTools.isToday(BrandLastCheck))) {//если последняя проверка была не сегодня или не проверяли вообще.
			if (SplashActivity.IsConnectedToNetwork(getApplicationContext())) {				
				findViewById(R.id.progressinheader).setVisibility(View.VISIBLE);
				findViewById(R.id.web_layout_top_bar_button_reload).setVisibility(View.GONE);
				((QutoApplication)getApplication()).AddUpdatingBrand(brand_id);		
				new Thread(new Runnable() {
					public void run() {
						boolean need_update = checkIfBrandOutdated();
						Bundle data = new Bundle();
						data.putBoolean("need_update", need_update);
						Message msg = new Message();
						msg.setData(data);
						isUpdateNecessaryHandler.sendMessage(msg);
					}
				}).start();
			} else
				Toast.makeText(getApplicationContext(), "Для обновления необходимо интернет соединение", Toast.LENGTH_SHORT).show();
		}
		AdsHelper.setupBanners(this);
	}

	@Override
	public void onDestroy() {
		// Clears the bitmaps of the rows currently attached to the list. A row without a sub_logo
		// view makes findViewById return null, and the catch skips that row.
		super.onDestroy();
		ImageView image;
		View subgenerationRowLayout;
		for (int i = 0; i < list.getChildCount(); i++) {
			subgenerationRowLayout = list.getChildAt(i);
			try {
				image = (ImageView) subgenerationRowLayout
						.findViewById(R.id.sub_logo);
				image.setImageBitmap(null);
				Log.e("image", "yes");
			} catch (Exception ex) {
				continue;
			}
		}
		// Detaches the child views after their images are released.
		list.removeAllViewsInLayout();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the about item is handled here; every other item goes to the superclass.
		switch (item.getItemId()) {
		case R.id.about_item:
			Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Reads the brand's url and stored "updated" value, then asks the server for Last-Modified
	 * with 2-second timeouts. It returns false when the header is null or empty, and true only
	 * when the header differs from the stored value ignoring case; equal strings in different case
	 * count as up to date. It must run off the UI thread.
	 */
	public boolean checkIfBrandOutdated() {
		Cursor brand_url_updated_cursor = getApplicationContext().getContentResolver().query(CatalogProvider.BRANDS, new String[] { "url", "updated" },
						"_id = " + brand_id, null, null);
		brand_url_updated_cursor.moveToFirst();
		client_Last_Modified = brand_url_updated_cursor.getString(1);
		client_Url = brand_url_updated_cursor.getString(0);
		brand_url_updated_cursor.close();
		server_Last_Modified = null;
		URL url = null;
		URLConnection ucon = null;
		try {
			url = new URL(client_Url);
			ucon = url.openConnection();
			ucon.setConnectTimeout(2000);
			ucon.setReadTimeout(2000);
			
			// Up to three attempts are made. The loop stops at the first read that does not throw,
			// even when that read returns null.
			for (int i = 0; i < 3; i++) {
				try {
					server_Last_Modified = ucon.getHeaderField("Last-Modified");
					break;
				} catch (Exception e) {
					continue;
				}
			}
		} 
		catch (Exception e) {
			// This catch can only be reached before the header is read, while server_Last_Modified
			// is still null, so it returns false.
			if (server_Last_Modified == null
					|| server_Last_Modified.length() == 0) {
				return false;
			}
			return (!server_Last_Modified.equalsIgnoreCase(client_Last_Modified));
		}
		if (server_Last_Modified == null || server_Last_Modified.length() == 0) {
			return false;
		}
		return (!server_Last_Modified.equalsIgnoreCase(client_Last_Modified));
	}

	/**
	 * Takes a brand id and returns a code. It returns 1 when the header is missing or there is no
	 * network, minus the id when the timestamps match, and the id itself after a parse. For brand
	 * 7, onPostExecute rebuilds the list only when it gets 7; it does not rebuild on -7 or 1.
	 */
	public class UpdateBrandTask extends AsyncTask<Integer, Integer, Integer> {
		Context context;
		NotificationManager notificationManager = null;
		Notification notification = null;
		/**
		 * Created when the task is constructed on the main thread. It turns msg.arg1 into
		 * publishProgress, which reaches onProgressUpdate.
		 */
		Handler progressChangedHandler = new Handler() {
			public void handleMessage(Message msg) {
				publishProgress(msg.arg1);
			}
		};
		/**
		 * Ids of cars that the parser reports as removed; onPostExecute checks them against the
		 * open CarActivity.
		 */
		ArrayList<Integer> carIDs;

		public UpdateBrandTask(Context c) {
			context = c;
		}

		@Override
		protected void onPreExecute() {
			// Tapping the notification reopens this activity with the same extras. The brand id
			// serves as the notification id, so later notify and cancel calls reach the same
			// notification.
			Intent iNotify = new Intent(getApplicationContext(),
					CarListActivity.class).putExtras(getIntent());
			PendingIntent pentInt = PendingIntent.getActivity(
					getApplicationContext(), 0, iNotify, 0);
			notification = (new QutoTools.QutoNotificationBuilder(CarListActivity.this))
					.setIcon(R.drawable.ic_stat_downloadicon)
					.setIntent(pentInt)
					.setTitle(
							"Обновление " + CarListActivity.this.brand_Name)
					.build();
			notificationManager = (NotificationManager) getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(brand_id, notification);
		}
		
		/**
		 * The message bundle holds the old and new subgeneration ids as longs. The row is found by
		 * the old id; if that row is not tracked, nothing changes.
		 */
		Handler updateReferenceHandler = new Handler() {
			public void handleMessage(Message msg) {
				long old_subgeneration_id = msg.getData().getLong("old_subgeneration_id");
				final long subgeneration_id = msg.getData().getLong("subgeneration_id");
				
				View subgenerationRowLayout = weakReferencesOnItems.get((int)old_subgeneration_id);
				Log.i("subgeneration_id", "old " + old_subgeneration_id);
				Log.i("subgeneration_id", "new " + subgeneration_id);
				if (subgenerationRowLayout == null) {
					Log.i("subgeneration_id", "is not found subgeneration " + old_subgeneration_id);
					return;
				}
				
				//Сбрасываем старый слушатель касаний
				subgenerationRowLayout.setOnTouchListener(null);
				
				//И сразу устанавливаем новый слушатель и начинает работать используя новые значения
				subgenerationRowLayout.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						TextView title = (TextView) v.findViewById(R.id.sub_name);
						TextView price = (TextView) v.findViewById(R.id.sub_price);

						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							v.findViewById(R.id.subgeneration_text).setBackgroundColor(Color.parseColor("#5f5f5f"));
							title.setTextColor(Color.parseColor("#ffffff"));
							price.setTextColor(Color.parseColor("#ffffff"));
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							Bundle extras = new Bundle();
							extras.putInt("subgeneration_id", (int)(subgeneration_id));
							Log.i("subgeneration_id", "new " + subgeneration_id);
							
							Intent n1 = new Intent(context.getApplicationContext(), CarActivity.class);
							n1.putExtras(extras);
							n1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(n1);
							title.setTextColor(Color.parseColor("#000000"));
							price.setTextColor(Color.parseColor("#9c9c9c"));
							v.findViewById(R.id.subgeneration_text).setBackgroundColor(Color.parseColor("#00000000"));
						} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
							v.findViewById(R.id.subgeneration_text).setBackgroundColor(Color.parseColor("#00000000"));
							title.setTextColor(Color.parseColor("#000000"));
							price.setTextColor(Color.parseColor("#9c9c9c"));
						}
						return true;
				    }
				});
			}
		};

		/**
		 * Failures while building the URL or opening the connection are rethrown as Error, which
		 * ends the task abnormally. The cursor stays open until a return branch or the parse is
		 * done, because its "updated" column is compared below.
		 */
		@Override
		protected Integer doInBackground(Integer... args) {
			URL url = null;
			int BrandID;
			Cursor brand_url_updated_cursor;
			{
				BrandID = args[0];

				brand_url_updated_cursor = getApplicationContext().getContentResolver().query(CatalogProvider.BRANDS,
						new String[] { "url", "updated" },
						"_id = " + BrandID, null, null);
				brand_url_updated_cursor.moveToFirst();
				try {
					url = new URL(brand_url_updated_cursor.getString(0));
				} catch (Exception e) {
					throw new Error(e.fillInStackTrace());
				}
			}
			URLConnection ucon;
			try {
				ucon = url.openConnection();
			} catch (Exception e) {
				throw new Error(e.fillInStackTrace());
			}
			// These timeouts are longer than the 2 seconds used in checkIfBrandOutdated.
			ucon.setConnectTimeout(5000);
			ucon.setReadTimeout(10000);
			String serverLastModified = null;
			if (SplashActivity.IsConnectedToNetwork(getApplicationContext())) {
				// This uses the same retry pattern as checkIfBrandOutdated: up to three reads,
				// stopping at the first one that does not throw.
				for (int i = 0; i < 3; i++) {
					try {
						serverLastModified = ucon
								.getHeaderField("Last-Modified");
						break;
					} catch (Exception e) {
						continue;
					}
				}
				if (serverLastModified == null
						|| serverLastModified.length() == 0) {
					brand_url_updated_cursor.close();
					return 1;
				}
				// The parser gets both handlers, so it can report progress and row id changes back
				// to the UI thread.
				if (!serverLastModified.equalsIgnoreCase(brand_url_updated_cursor.getString(1))) {

					// Разбор файла с автомобилями
					CarsParser parser = new CarsParser(url,
							getApplicationContext(), BrandID,
							CarListActivity.this.brand_Name, 
							updateReferenceHandler, 
							progressChangedHandler);
					parser.parse();
					// Removed ids are captured here, before the new timestamp is stored.
					carIDs = parser.getRemovedCarIDs();
					brand_url_updated_cursor.close();

					// Update
					ContentValues cv = new ContentValues();
					// Stores the server's Last-Modified, so the next check finds matching values
					// and reports no update.
					cv.put("updated", serverLastModified);
					getApplicationContext().getContentResolver().update(CatalogProvider.BRANDS, cv, "_id = " + BrandID, null);
				} else {
					/*
					 * оновлений нет.
					 */
					brand_url_updated_cursor.close();
					return -BrandID;
				}
			} else {
				/*
				 * нет интернета.
				 */
				brand_url_updated_cursor.close();
				return 1;
			}
			return BrandID;
		}

		protected void onProgressUpdate(Integer... progress) {
			// Progress is drawn out of 100, and only when the notification has a custom content
			// view.
			if (notification != null && notification.contentView != null) {
				notification.contentView.setProgressBar(R.id.title_progress, 100, progress[0], false);
				notificationManager.notify(brand_id, notification);
			}
		}

		protected void onCancelled() {
			// Cancelling removes the notification and the updating mark, then restores the reload
			// button.
			notificationManager.cancel(brand_id);
			try {
				((QutoApplication)getApplication()).RemoveUpdatingBrand(brand_id);
			} catch (Exception ex) {}
			findViewById(R.id.web_layout_top_bar_button_reload).setVisibility(View.VISIBLE);
			findViewById(R.id.progressinheader).setVisibility(View.GONE);
		}

		protected void onPostExecute(Integer newly_updated_brand_id) {
			// Nothing is done after a cancellation, since onCancelled already reset the UI.
			if (!this.isCancelled()) {
				((QutoApplication)getApplication()).RemoveUpdatingBrand(brand_id);
				findViewById(R.id.web_layout_top_bar_button_reload).setVisibility(View.VISIBLE);
				findViewById(R.id.progressinheader).setVisibility(View.GONE);
				if (brand_id == newly_updated_brand_id) {
					// Rebuilds the sections the same way onCreate does, but these adapters receive
					// the application context.
					c = getApplicationContext().getContentResolver().query(
							CatalogProvider.MODELS,
							new String[] { "_id", "name" }, "brand_id = "
									+ brand_id, null, "name COLLATE NOCASE");

					sections = new LinkedList[c.getCount()];

					for (int i = 0; i < sections.length; i++) {
						sections[i] = new LinkedList<Map<String, ?>>();
						c.moveToPosition(i);
						c2 = getApplicationContext().getContentResolver().query(
								CatalogProvider.SUBGENERATIONS, new String[] {
										"_id", "model_id", "name", "price",
										"image2x_url", "is_new" },
								"model_id = " + c.getInt(0), null,
								"name COLLATE NOCASE");
						for (int j = 0; j < c2.getCount(); j++) {
							c2.moveToPosition(j);
							sections[i].add(createObject(
									c2.getString(2), c2.getString(4),
									c2.getInt(0), c2.getString(3),
									c2.getInt(5)));
						}
						c2.close();
					}
					// The adapter and the row map are cleared before the sections are added again,
					// so no stale sections or rows remain.
					sAdapter.clear();
					
					weakReferencesOnItems.clear();
					
					for (int i = 0; i < sections.length; i++) {
						c.moveToPosition(i);

						SubgenerationsGroupAdapter subgenerationsGroup = new SubgenerationsGroupAdapter(
								CarListActivity.this.getApplicationContext(),
								R.layout.subgeneration_row_layout,
								sections[i],
								weakReferencesOnItems);
						sAdapter.addSection(c.getString(1), subgenerationsGroup);
					}
					c.close();
					// Setting the adapter again makes the list show the rebuilt sections.
					list.setAdapter(sAdapter);
				}
				notificationManager.cancel(brand_id);
				// Marks the brand as updated for every result that was not cancelled, including
				// "no update" and "no network".
				QutoApplication.BrandsAlreadyUpdated.add(brand_id);
				
				// If CarActivity is showing a car that the update removed, that screen is closed
				// and a toast explains why.
				if (CarActivity.mContext != null) {
					if (carIDs != null && carIDs.contains(CarActivity.car_ID)) {
						((Activity)(CarActivity.mContext)).finish();
						Toast.makeText(getApplicationContext(), "Модель удалена из каталога", Toast.LENGTH_LONG).show();
					}
				}
				if (carIDs != null)
					carIDs.clear();
			}
		}
	}
}
