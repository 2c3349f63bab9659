/*
 * Shows a grid of 40 numbered exam tickets and, on a tap, opens ExamTicketActivity in training
 * mode for the tapped ticket. TicketsAdapter supplies the cells and the click listener turns the
 * zero-based grid position into a one-based ticket number. The options menu has an about entry
 * that opens AboutActivity.
 */
package com.minelin.ru;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ExamTicketsListActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.exam_grid_tickets_layout);

		((TextView) findViewById(R.id.header_title)).setText("Билеты");
		// The header's reload button has nothing to reload on this screen, so it is set to GONE
		// and takes no space.
		findViewById(R.id.web_layout_top_bar_button_reload).setVisibility(View.GONE);

		GridView gridview = (GridView) findViewById(R.id.myGrid);

		BitmapDrawable background = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.back_brown));

		// Repeating the bitmap on both axes lets the small image fill the grid at any size instead
		// of stretching.
		background.setTileModeX(Shader.TileMode.REPEAT);
		background.setTileModeY(Shader.TileMode.REPEAT);
		gridview.setBackgroundDrawable(background);

		gridview.setAdapter(new TicketsAdapter(getApplicationContext()));

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				Bundle bundle = new Bundle();
				// Positions start at 0 and ticket numbers at 1: the first cell (position 0) sends
				// ticket_number 1 and the last (39) sends 40, the same numbers the adapter shows
				// as labels.
				bundle.putInt("ticket_number", position + 1);
				bundle.putBoolean("is_training", true);
				Intent intent = new Intent(getApplicationContext(),
				        ExamTicketActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		AdsHelper.setupBanners(this);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			// Only the about item is handled here; every other id goes to the base class.
			case R.id.about_item:
				Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
				startActivity(intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public class TicketsAdapter extends BaseAdapter {

		private Context mContext;
		/**
		 * Holds the labels 1 to 40; its length fixes the cell count that getCount reports.
		 */
		private int[] tickets = new int[40];

		public TicketsAdapter(Context c) {

			for (int i = 0; i < 40; i++)
				tickets[i] = i + 1;

			mContext = c;
		}

		public int getCount() {
			return tickets.length;
		}

		public Object getItem(int position) {
			// Returns the position, not the ticket number, so the item for the cell labelled 1 is
			// 0.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a fresh layout and text view on every call without reusing convertView, so the
		 * removeAllViews call finds nothing to remove.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			LinearLayout l = new LinearLayout(mContext);

			// Cells of a GridView take AbsListView.LayoutParams, the parameter type the grid reads
			// from its children.
			l.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			l.setBackgroundResource(R.drawable.exam_button);

			l.setGravity(Gravity.CENTER);
			// Padding is in pixels, not density-independent units.
			l.setPadding(8, 8, 8, 8);

			l.removeAllViews();

			TextView tv = new TextView(mContext);

			tv.setTextColor(Color.BLACK);
			tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			tv.setText(String.valueOf(tickets[position]));

			l.addView(tv);

			return l;
		}
	}

}
