/*
 * Lists car brands from the catalog content provider in a RecyclerView, one row per brand with its
 * logo and name. onCreateView sets MainActivity's panels, queries the non-empty brands sorted by
 * name without regard to case into the cursor field, and attaches BrandsAdapter. The adapter reads
 * that same cursor by row position whenever it binds a row. Logos are loaded through the universal
 * image loader. Touching a row and lifting the finger opens CarListActivity for that brand, and
 * the cursor is closed in onDestroyView.
 */
package com.minelin.ru;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class CarsBrandListFragment extends Fragment {

	
    /**
     * The fragment and its inner adapter share this cursor. The adapter reads columns by index,
     * following the projection order: 0 name, 1 url, 2 logo, 3 _id, 4 logo_url. Changing that
     * order breaks the rows and the extras sent on touch.
     */
    Cursor cursor;
    private RecyclerView mRecycleView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }    

    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	cursor.close();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        MainActivity.getTopPanel().setVisibility(View.VISIBLE);
        MainActivity.getCustomPanel().setVisibility(View.GONE);
        MainActivity.getTabWidget().setVisibility(View.VISIBLE);
        

		// Only rows with is_empty = 0 are listed, ordered by name with NOCASE collation.
		cursor = getActivity().getApplicationContext().getContentResolver().query(CatalogProvider.BRANDS,
				new String[] {
                "name",
                "url",
                "logo",
                "_id",
                "logo_url"}, "is_empty = 0", null, "name COLLATE NOCASE");    	
        
    	View rootView = inflater.inflate(R.layout.brands_list_layout, container, false);

    	
    	mRecycleView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
    	mRecycleView.setHasFixedSize(true);
    	
    	mRecycleView.setSelected(false);
    	mRecycleView.setFocusable(false);
    	mRecycleView.addItemDecoration(new QutoTools.SimpleDividerItemDecoration(getResources().getDrawable(R.drawable.gray_divider)));
        // use a linear layout manager
    	
    	mLayoutManager = new LinearLayoutManager(getActivity());
    	mRecycleView.setLayoutManager(mLayoutManager);
    	
    	// specify an adapter
    	mAdapter=new BrandsAdapter(R.layout.brands_row_layout);
    	mRecycleView.setAdapter(mAdapter);    	
    	
    	return rootView;
    }    
    
    /**
     * Does nothing when the address or the image view is null. Otherwise it first clears the
     * view's bitmap, so a recycled row shows no logo from its previous brand while the new one
     * loads. It also hides the progress bar, which therefore must not be null whenever the address
     * and view are both given.
     */
    public static void fetchImage(final String iUrl,final ImageView iView, final ProgressBar progressBar) {
    if(iUrl!=null)
    {
    	if(iView!=null )
    	{
    		
    		iView.setImageBitmap(null);
    		progressBar.setVisibility(View.GONE);
    		iView.setVisibility(View.VISIBLE);


    		
    		ImageLoader imageLoader=ImageLoader.getInstance();
    		
    		
    		// Shown through the view, so a load for a row since rebound to another brand is dropped.
    		imageLoader.displayImage(iUrl, iView,
        		    new SimpleImageLoadingListener() {
        		        @Override
        		        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        		        	// The loaded bitmap is set on the captured view once loading
        		        	// completes.
        		        	iView.setImageBitmap(loadedImage);
        		        }
    		});
    	}
    }
    

}    

   /**
    * This is an inner, non-static class, which lets it reach the fragment's cursor, resources and
    * activity. Each row it binds comes from the cursor row at the same position.
    */
   public class BrandsAdapter extends RecyclerView.Adapter <BrandsAdapter.ViewHolder>{
        private int resId=0;

        

		public BrandsAdapter(int resId) {
			this.resId=resId;
		}	

        @Override
        public BrandsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
           
        	
        	View view = LayoutInflater.from(parent.getContext())
                    .inflate(resId, parent, false);
        	
        	// Rows get a white background, which the touch and focus handlers leave untouched;
        	// those handlers recolour only the title.
        	view.setBackgroundColor(Color.WHITE);
        	
        	ViewHolder vh = new ViewHolder(view);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
 
        	
        	// The cursor is shared, so it must be moved to this row before any column is read.
        	// Every listener below repeats this move, because later binds leave the cursor on
        	// other rows.
        	cursor.moveToPosition(position);
        	
        	holder.mTitle.setText(cursor.getString(0));
        	FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        	// The title starts 90 dp from the row's left edge. On a screen with density 2.0, for
        	// example, this gives a left margin of 180 pixels.
        	int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    90, getResources().getDisplayMetrics());        	
        	lp.leftMargin=pixels;
        	lp.gravity=Gravity.CENTER_VERTICAL;
        	holder.mTitle.setLayoutParams(lp);
        	holder.mTitle.setGravity(Gravity.CENTER_VERTICAL);
        	fetchImage(cursor.getString(4),holder.mImage,holder.mProgressBar);
        	
        	
        	// When the row has focus, the title gets a grey background with white text. When focus
        	// leaves, it goes back to black text on a transparent background.
        	holder.itemView.setOnFocusChangeListener(
        			new View.OnFocusChangeListener() {

						@SuppressWarnings("deprecation")
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							cursor.moveToPosition(position);
							
							TextView t=(TextView) v.findViewById(R.id.name);
							if (hasFocus) {								
								t.setBackgroundColor(Color.parseColor("#5f5f5f"));
								t.setTextColor(Color.parseColor("#ffffff"));
							} else {
								t.setTextColor(Color.parseColor("#000000"));
								t.setBackgroundColor(0);
							}
							
						}
        				
        			}
        	);
        	
        	// A touch down highlights the title. Lifting the finger opens CarListActivity with the
        	// brand's url, its _id as "index" and its name, then resets the colours, and a cancel
        	// also resets them. Returning true consumes every event, which is what lets the row
        	// receive the later up event.
        	holder.itemView.setOnTouchListener(
					new View.OnTouchListener() {
						@SuppressWarnings("deprecation")
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							cursor.moveToPosition(position);
							TextView t=(TextView) v.findViewById(R.id.name);
							if (event.getAction() == MotionEvent.ACTION_DOWN){
								t.setBackgroundColor(Color.parseColor("#5f5f5f"));
								t.setTextColor(Color.parseColor("#ffffff"));
							} else if (event.getAction() == MotionEvent.ACTION_UP){
								Bundle extras = new Bundle();
								extras.putString("url", cursor.getString(1));
								extras.putInt("index",cursor.getInt(3));
								extras.putString("brand_name", cursor.getString(0));
								
								Intent intent = new Intent(getActivity().getApplicationContext(), CarListActivity.class);
								intent.putExtras(extras);
								getActivity().startActivity(intent);
								
							    t.setTextColor(Color.parseColor("#000000"));
							    t.setBackgroundColor(0);
							} else if (event.getAction() == MotionEvent.ACTION_CANCEL){
								t.setBackgroundColor(0);
								t.setTextColor(Color.parseColor("#000000"));
							}
							return true;
						}
					});        	
        	
        	
        }

        @Override
        public int getItemCount() {
        	// While no cursor is set, the list shows zero rows.
        	return cursor==null?0:cursor.getCount();
        }
        
        	/**
        	 * Holds the row's logo, progress bar, frame and title, each looked up once when a row
        	 * is inflated, so binding needs no further searches.
        	 */
        	public class ViewHolder extends RecyclerView.ViewHolder {
        		
        		
        		public FrameLayout mFrameLayout;
        		public ProgressBar mProgressBar;
        		public ImageView mImage;
                public TextView mTitle;
               
                

                public ViewHolder(View v) {
                    super(v);
                    
                    mImage= (ImageView) v.findViewById(R.id.brand_logo);
                    mProgressBar=(ProgressBar) v.findViewById(R.id.brand_logo_progress);
                    mFrameLayout=(FrameLayout)v.findViewById(R.id.logo_frame);
                    mTitle = (TextView) v.findViewById(R.id.name);
                    itemView.setBackgroundColor(Color.WHITE);
        		}
        	}
   }
}
