/*
 * Turns each item map into a list row that shows an HTML title, a price, a "new" badge and a logo
 * loaded in the background, and opens CarActivity for the item when the row is tapped. getView
 * inflates a fresh row, reads the keys "is_new", "title", "price", "image" and "_id" from the item
 * at that position, and hands the logo to fetchImage. It then registers a touch listener and
 * records the row in the caller's map under the item's "_id".
 */
package com.minelin.ru;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class SubgenerationsGroupAdapter extends ArrayAdapter<Map<String, ?>> {

	private LayoutInflater inflater;
	private int resId = 0;
	private List<Map<String, ?>> listitem;
	/**
	 * Supplied by the caller and filled by getView, so the caller can look up the row last built
	 * for a given "_id". A later row for the same id replaces the earlier entry.
	 */
	private WeakHashMap<Integer, View> weakReferencesOnItems;
	private Context context;

	public SubgenerationsGroupAdapter(Context context, int resId, List<Map<String, ?>> list, WeakHashMap<Integer, View> references) {
		// Passes 0 as the layout because getView inflates resId itself and never uses
		// ArrayAdapter's default view.
		super(context, 0, list);
		this.resId = resId;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.listitem = list;
		this.weakReferencesOnItems = references;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = null;
		boolean null_view = false;

		// Clears any bitmap left on a recycled row; when convertView is null the lookup throws and
		// the exception is caught.
		try {
			ImageView image = ((ImageView)convertView.findViewById(R.id.sub_logo));
			image.setImageBitmap(null);
		} catch (Exception e) {
			null_view = false;
		}

		TextView sub_name = null;
		TextView sub_price = null;
		ImageView sub_new = null;
		FrameLayout sub_logo_progress = null;

		ImageView sub_logo = null;
		if (this.context == null) {
			if (!null_view) {
				throw new Error("");
			}
		}
		else {
			// A new row is inflated on every call, so convertView is never returned to the list.
			view = inflater.inflate(resId, parent, false);

			try {
				sub_name = (TextView)view.findViewById(R.id.sub_name);
				sub_logo = (ImageView)view.findViewById(R.id.sub_logo);
				sub_logo_progress = (FrameLayout)view.findViewById(R.id.sub_logo_progress);
				sub_price = (TextView)view.findViewById(R.id.sub_price);
				sub_new = (ImageView)view.findViewById(R.id.sub_new);

			} catch (ClassCastException cce) {}

			final Map<String, ?> item = this.listitem.get(position);

			// Shows the badge only when "is_new" is exactly 1. A null or 0 value hides it, and any
			// other value leaves the visibility set by the layout.
			if (item.get("is_new") != null && ((Integer)item.get("is_new")) != 0 ) {
				if (((Integer)item.get("is_new")) == 1) {
					sub_new.setVisibility(View.VISIBLE);
				}
			} else {
				sub_new.setVisibility(View.GONE);
			}

			// The title is parsed as HTML, so markup in it is rendered rather than shown as text.
			sub_name.setText(Html.fromHtml(item.get("title").toString(), null, null));

			sub_price.setText(item.get("price").toString());

			fetchImage(item.get("image").toString(), sub_logo, sub_logo_progress);

			// Returning true consumes ACTION_DOWN, so this row also receives the matching UP or
			// CANCEL that clears the highlight.
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {

					TextView title = (TextView)view.findViewById(R.id.sub_name);
					TextView price = (TextView)view.findViewById(R.id.sub_price);

					if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
						view.findViewById(R.id.subgeneration_text).setBackgroundColor(Color.parseColor("#5f5f5f"));
						title.setTextColor(Color.parseColor("#ffffff"));
						price.setTextColor(Color.parseColor("#ffffff"));
					}
					else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
						Bundle data = new Bundle();
						data.putInt("subgeneration_id", Integer.parseInt(item.get("_id").toString()));
						Log.i("subgeneration_id", "old " + Integer.parseInt((item.get("_id").toString())));
						// FLAG_ACTIVITY_NEW_TASK lets the activity start when the adapter's
						// context is not an Activity.
						Intent intent = new Intent(context.getApplicationContext(), CarActivity.class);
						intent.putExtras(data);

						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
						title.setTextColor(Color.parseColor("#000000"));
						price.setTextColor(Color.parseColor("#9c9c9c"));
						view.findViewById(R.id.subgeneration_text).setBackgroundColor(Color.TRANSPARENT);
					}
					else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
						view.findViewById(R.id.subgeneration_text).setBackgroundColor(Color.TRANSPARENT);
						title.setTextColor(Color.parseColor("#000000"));
						price.setTextColor(Color.parseColor("#9c9c9c"));
					}

					return true;
				}
			});

			// "_id" is cast to Integer here, so it must be stored as an Integer, while the touch
			// handler parses it from its string form.
			weakReferencesOnItems.put((Integer)item.get("_id"), view);

		}

		return view;
	}

	/**
	 * Does nothing when the URL or image view is null; otherwise it hides the image and shows the
	 * progress view until the loader delivers a bitmap. Only completion is handled, so if loading
	 * fails the progress view stays visible.
	 */
	public static void fetchImage(String iUrl, final ImageView iView, final View progressBar) {
		if (iUrl != null && iView != null) {
			progressBar.setVisibility(View.VISIBLE);
			iView.setVisibility(View.GONE);
			ImageLoader imgLoader = ImageLoader.getInstance();
			imgLoader.loadImage(iUrl, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					iView.setImageBitmap(loadedImage);
					iView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
				}
			});
		}

	}

}
