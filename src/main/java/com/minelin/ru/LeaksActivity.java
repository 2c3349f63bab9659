/*
 * Shows the strings from LeaksManager's checkLeaks list under a button, and the button's
 * confirmation dialog starts UpdateModels. UpdateModels queries the catalog provider for brands
 * with is_empty = 0 and handles them one at a time, each in an UpdateBrandTask. Each task shows a
 * notification, reads the server's Last-Modified header for the brand URL and reparses the brand
 * only when that differs from the stored "updated" value. Its onPostExecute advances the shared
 * cursor c and index finished, then starts the next task. The is_update flag blocks a second run
 * and the Back key until the last brand is done.
 */
package com.minelin.ru;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class LeaksActivity extends ListActivity {
	 ListView	   listView;
	 /**
	  * Cursor of brands shared by UpdateModels and every chained UpdateBrandTask; it stays open
	  * until onPostExecute of the last brand closes it.
	  */
	 Cursor c = null; 
     /**
      * Set when the first brand task is started and cleared only after the last brand's
      * onPostExecute.
      */
     private boolean is_update;
	    /** Called when the activity is first created. */
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // The list is built in code and given android.R.id.list so that ListActivity accepts
	        // it as its list once setContentView is called.
	        this.listView = new ListView(getApplicationContext());
	        this.listView.setId(android.R.id.list);
	        this.listView.setAdapter(new LeaksAdapter(getApplicationContext()));
	        LinearLayout ll = new LinearLayout(this);
	        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	        ll.setOrientation(LinearLayout.VERTICAL);
	        Button b = new Button(this);
	        // Raw sizes, so the button is 120 by 30 pixels.
	        b.setLayoutParams(new ViewGroup.LayoutParams(120, 30));
	        b.setText("\u0420\u045b\u0420\u00b1\u0420\u0405\u0420\u0455\u0420\u0406\u0420\u0451\u0421\u201a\u0421\u040a");
	        b.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// The dialog cannot be dismissed by Back or an outside tap; only the positive
					// button starts the update, and the negative one does nothing.
					new AlertDialog.Builder(LeaksActivity.this)
					.setCancelable(false)
					 .setMessage("\u0420\u045b\u0420\u00b1\u0420\u0405\u0420\u0455\u0420\u0406\u0420\u0451\u0421\u201a\u0421\u040a \u0420\u0406\u0421\u0403\u0420\u00b5 \u0420\u0458\u0420\u0455\u0420\u0491\u0420\u00b5\u0420\u00bb\u0420\u0451?")
					.setPositiveButton("\u0420\u201d\u0420\u00b0", new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int whichButton) {
			                    UpdateModels();
			                }
			            })
					 .setNegativeButton("\u0420\u045c\u0420\u00b5\u0421\u201a", new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int whichButton) {
			                }
					 }).show();
				}
			});
	        ll.addView(b);
	        
	        ll.addView(this.listView);
	        setContentView(ll);
	    }
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    	// The Search key is always consumed.
	    	if (keyCode == KeyEvent.KEYCODE_SEARCH) 
	  		  return true;
			// Back is ignored while a brand chain runs, so the activity stays open while c is
			// still in use.
			if ((keyCode == KeyEvent.KEYCODE_BACK) && is_update)			    
			    return true;
	    	return super.onKeyDown(keyCode, event);
	    }
        private class LeaksAdapter extends BaseAdapter {
	        Context mContext;

	        public LeaksAdapter(Context c) {
	            this.mContext = c;
	        }

	        public int getCount() {
	            // The count is recomputed through checkLeaks on every call, and getView calls it
	            // again, so rows follow the list's current contents.
	            return LeaksManager.getThis().checkLeaks().size();
	        }

	        public Object getItem(int position) {
	            // Items are read only inside getView, so no item object is provided.
	            return null;
	        }

	        public long getItemId(int position) {
	            return position;
	        }
	        

	        public View getView(int position, View convertView, ViewGroup parent) {
	            TextView tv;
	             // The label is the entry followed by its position, e.g. entry "a" at position 2
	             // shows "a2".
	             String str = LeaksManager.getThis().checkLeaks().get(position) + String.valueOf(position);

	      // Recycled views are cast to TextView, which holds because every view created below is
	      // one.
	      if (convertView != null) {
	              ((TextView)convertView).setText(str);
	          } else {
	              tv = new TextView(this.mContext);
	              tv.setText(str);
	              tv.setGravity(Gravity.CENTER_VERTICAL);
	              // Each row spans the list's width and is 60 pixels tall.
	              tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 60));
	              convertView = tv;
	          }
	         return convertView;
	        }
	     
	    }
	    
	    /**
	     * Created on the UI thread and passed to CarsParser as its update handler.
	     */
	    private Handler updateReferenceHandler = new Handler();
	    /**
	     * Index in c of the brand being processed; it goes back to 0 after the last brand.
	     */
	    private int finished = 0;
	    private void UpdateModels() {
	        // A second confirmation while a chain runs is ignored.
	        if (is_update) return;
	        c = getApplicationContext().getContentResolver().query(CatalogProvider.BRANDS, 
	        		new String[]{BaseColumns._ID, "name"}, 
	        		"is_empty = 0", 
	        		null, 
	        		null);
 		// With no non-empty brands the cursor is closed at once and is_update stays false.
 		if (c.getCount() == 0) {c.close(); return;}
 		is_update = true;
 		// Column 0 is _ID and column 1 is name, following the projection above.
 		c.moveToPosition(finished);
 		// The cursor's row count is passed as the total so that onPostExecute knows where the
 		// chain ends.
 		new UpdateBrandTask(LeaksActivity.this,c.getInt(0), c.getString(1), c.getCount()).execute(c.getInt(0));
	    }
	    
	    private class UpdateBrandTask extends AsyncTask<Integer, Integer, Integer> {
	    	int brand_id;
			String brand_Name;
			NotificationManager notificationManager = null;
			Notification notification = null;
	            Context context;
	            ArrayList<Integer> carIDs;
	            /**
	             * Number of brands in c when the chain started.
	             */
	            int all;

	            
	            public UpdateBrandTask(Context c, int id, String name, int total) {
	            	this.context=c;
	            	this.brand_Name = name;
	            	this.brand_id = id;
	            	this.all = total;
	            }
	            
	            @Override
	            protected void onPreExecute() {
	                 // Create the notification to be shown.
	                 Intent intent = new Intent(getApplicationContext(), LeaksActivity.class);
	                 // Tapping the notification reopens this activity.
	                 PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
	                         0, intent, 0);
	                 notification = new QutoTools.QutoNotificationBuilder(LeaksActivity.this)
	                         .setTitle("Обновление " +brand_Name)
	                         .setIcon(R.drawable.ic_stat_downloadicon)
	                         .setIntent(contentIntent)
	                         .build();
	                 notificationManager =
	                     (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	                 // The brand id doubles as the notification id, so each brand's notification
	                 // can be updated and cancelled on its own.
	                 notificationManager.notify(brand_id, notification);
	                 
	                 

	            }

	            @Override
	            protected Integer doInBackground(Integer... brandid) {
	            	int brandID = brandid[0];
	            	Cursor brand_url_updated = getApplicationContext().getContentResolver()
					.query(CatalogProvider.BRANDS, new String[]{"url",
																"updated"},
																"_id = "+brandID, null, null);
					brand_url_updated.moveToFirst();
					String server_Last_Modified = null;
					URL	url;
					URLConnection ucon;
					// A bad URL or a failed openConnection becomes an Error, which ends the task
					// without a result code.
					try {	url = new URL(brand_url_updated.getString(0));
							ucon = url.openConnection();
					}catch (Exception e){
						throw new Error(e.fillInStackTrace());
					}
					// Connect timeout is 5 s and read timeout is 10 s.
					ucon.setConnectTimeout(5000);
					ucon.setReadTimeout(10000);
					// With no network no request is made; onPostExecute ignores the result, so the
					// chain still moves to the next brand.
					if (!SplashActivity.IsConnectedToNetwork(getApplicationContext())) {brand_url_updated.close(); return 1;}
					// Up to three attempts are made, and the loop stops at the first call that
					// does not throw; a null header is not retried.
					for (int i=0;i < 3; i++)
					{
							try {	server_Last_Modified = ucon.getHeaderField("Last-Modified");
									break;
							} catch (Exception e) {continue;}
					}
					// A missing or empty header is treated like no network.
					if ((server_Last_Modified == null) || (server_Last_Modified.length() == 0)) {brand_url_updated.close(); return 1;}
					// The stored value is compared case-insensitively; if they are equal the brand
					// is unchanged and the negated id is returned.
					if (!server_Last_Modified.equalsIgnoreCase(brand_url_updated.getString(1))) {
						// Progress reaches the notification through progressChangedHandler, which
						// forwards msg.arg1.
						CarsParser carsParser = new CarsParser(url, getApplicationContext(), brandID, brand_Name, updateReferenceHandler, progressChangedHandler);
						carsParser.parse();
						carIDs = carsParser.getRemovedCarIDs();
						brand_url_updated.close();
						ContentValues cv = new ContentValues();
						// The new timestamp is written only after parse returns, so if parse
						// throws, the brand is still seen as out of date next time.
						cv.put("updated", server_Last_Modified);
						getApplicationContext().getContentResolver().
						update(CatalogProvider.BRANDS, cv, "_id = "+brandID, null);
						return brandID;
						}
					else {brand_url_updated.close(); return -brandID;}
							  }
						         
					    @Override
	            protected void onProgressUpdate(Integer... i) {
	                 // The bar's maximum is 100, so i[0] is read as a percentage; the notification
	                 // is posted again under the same id to show the change.
	                 notification.contentView.setProgressBar(R.id.title_progress, 100, i[0], false);
	                 notificationManager.notify(brand_id, notification);
	            }
	    	
	            /**
	             * Removes this brand's notification and its updating entry, then shows the reload
	             * button and hides the header progress. Unlike onPostExecute, it neither advances
	             * finished nor clears is_update.
	             */
	            protected void onCancelled(){
	                 notificationManager.cancel(brand_id);
	            try {((QutoApplication)getApplication()).RemoveUpdatingBrand(brand_id);} catch (Exception e) {}
	                   findViewById(R.id.web_layout_top_bar_button_reload).setVisibility(View.VISIBLE);
	                   findViewById(R.id.progressinheader).setVisibility(View.GONE);         
	            }
	            
	            
	    	/**
	    	 * The task is built on the UI thread (in UpdateModels or onPostExecute), so
	    	 * handleMessage runs there; publishProgress then leads to onProgressUpdate.
	    	 */
	    	Handler progressChangedHandler = new Handler() {
	            @Override
	            public void handleMessage(Message msg) {
	                 // update progress bar here
	                 publishProgress(msg.arg1);
	            }
	    	};
	    	@Override
	    	protected void onPostExecute(Integer unused){
		         ((QutoApplication)getApplication()).RemoveUpdatingBrand(brand_id);
		         notificationManager.cancel(brand_id);
		         // The brand is recorded as updated even when it was skipped or unchanged.
		         QutoApplication.BrandsAlreadyUpdated.add(brand_id);
				// Example with all = 3: after index 0 finished becomes 1 and the next task starts;
				// after index 2 (all - 1) finished returns to 0, is_update is cleared and c is
				// closed.
				if (finished == all - 1) {finished = 0; is_update = false; c.close();}
				else if (finished < all){finished = finished +1; c.moveToPosition(finished);
				// The total is read again from c, which matches all as long as the cursor is
				// unchanged.
				new UpdateBrandTask(LeaksActivity.this,c.getInt(0), c.getString(1), c.getCount()).execute(c.getInt(0));
				}
	    	}
	    }

}
