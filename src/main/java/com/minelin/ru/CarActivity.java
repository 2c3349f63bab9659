/*
 * Shows the details of one car subgeneration whose id arrives in the "subgeneration_id" extra.
 * onCreate reads the subgeneration, its modifications and their packaging rows through
 * CatalogProvider and builds the page's views from them. It fills PhotoURLS on the UI thread, then
 * starts AddImageTask, which loads each photo from the disk cache or the network into
 * CarPagerAdapter. onPostExecute then builds the page dots and swaps the progress bar for the
 * gallery. The static mContext is set in onCreate, used by the adapter to build pages, and cleared
 * in onDestroy, which also cancels a running task and closes the held cursor.
 */
package com.minelin.ru;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

public class CarActivity extends Activity {
	
	/**
	 * Static, so it is shared by every instance; CarPagerAdapter.instantiateItem creates its views
	 * with it, and it is null again after onDestroy.
	 */
	public static Context mContext;
	
	/**
	 * Static as well, so opening a second CarActivity overwrites the id held for the first.
	 */
	public static int car_ID;	
	
	/**
	 * Held open for the activity's lifetime because the link's touch listener reads the href from
	 * it at tap time; onDestroy closes it.
	 */
	private Cursor car_About_Cursor;
	private Cursor pack_Cursor;
	private Cursor images;
	
	private LinearLayout linearLayout;	
	private LinearLayout count_layout;
	
	/**
	 * Number of page dots, read by the page-change listener; it stays 0 when there are no images
	 * or the first bitmap is null.
	 */
	int count = 0;
	
	/**
	 * Root directory for cached images, passed to every QutoTools call, so it must be set before
	 * AddImageTask runs.
	 */
	private String diskurl;
	
	private ImageView default_car;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the external cache dir when external storage is mounted and the internal cache dir
        // otherwise; both get the same "/upcache/imagecache" suffix.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        	diskurl = getApplicationContext().getExternalCacheDir() + "/upcache/imagecache";
        else
        	diskurl = getApplicationContext().getCacheDir() + "/upcache/imagecache";
        mContext = this;
        setContentView(R.layout.car_about_layout);
        PhotoURLS = new ArrayList<String>(); 
        // getInt returns 0 when the key is absent, so a missing id matches no row and takes the
        // not-found branch below.
        car_ID=this.getIntent().getExtras().getInt("subgeneration_id");             
        // Projection order fixes the column indexes used later: 0 href, 1 price, 2 name, 3 years,
        // 4 generation.
        car_About_Cursor = getApplicationContext().getContentResolver().query(CatalogProvider.SUBGENERATIONS,
        new String[] {"href","price","name","years","generation" },
                "_id = "+car_ID, null, null);
        // With no row, the cursor is closed and nulled so onDestroy skips it, and the activity
        // finishes with a short toast; nothing else in onCreate runs, including the banners.
        if (car_About_Cursor.getCount()<1)
        {
        	car_About_Cursor.close();
        	car_About_Cursor = null;
        	Log.i("subgeneration_id", "current "+car_ID);
        	this.finish();
        	Toast msg = Toast.makeText(getApplicationContext(), "Модель обновляется", Toast.LENGTH_SHORT);
        	msg.show();        	
        } else {
        	default_car = (ImageView) findViewById(R.id.car_big_default_id);
        	if (car_About_Cursor!=null && car_About_Cursor.getCount()>0)
        	{
		        car_About_Cursor.moveToPosition(0);	
		        String title_string = car_About_Cursor.getString(2);
		        TextView header_title_textview = (TextView) findViewById(R.id.header_title);
		        header_title_textview.setText(title_string);        
		        View header_reload_layout = findViewById(R.id.web_layout_top_bar_button_reload);
		        // The shared header layout includes a reload button, which this screen hides.
		        header_reload_layout.setVisibility(View.GONE);
		        if (car_About_Cursor.getCount()>0){
		            car_About_Cursor.moveToFirst();
		            // Only the image_url column is read; the rows are copied into PhotoURLS and
		            // the cursor is closed before the task starts, so the background thread sees
		            // only the list.
		            images = getApplicationContext().getContentResolver().query(CatalogProvider.IMAGES,
		                    new String[] {"image_url" },
		                    "subgeneration_id = "+ car_ID, null, null);
		
		        	mProgressBar = (ProgressBar) findViewById(R.id.progressloading);
		            mContainer = findViewById(R.id.container);
		            
		            mPager = (ViewPager) findViewById(R.id.gallery);            
		            // The adapter starts empty; AddImageTask fills it, and onPostExecute tells the
		            // pager the data changed.
		            mAdapter = new CarPagerAdapter(); 
		            mPager.setAdapter(mAdapter);	            
		            
		        	// A newly created task is PENDING, so the else branch runs and copies the URLs
		        	// before execute() is called.
		        	addImageTask = new AddImageTask();
		        	if (addImageTask.getStatus() == AsyncTask.Status.RUNNING || addImageTask.getStatus() == AsyncTask.Status.FINISHED){} else {
						for (int i=0; i<images.getCount();i++){
							images.moveToPosition(i);
							PhotoURLS.add(images.getString(0)); 
						}
						images.close();
						addImageTask.execute();
		        	}
			        // onPostExecute adds the page dots to this layout and makes it visible.
			        count_layout = (LinearLayout) findViewById(R.id.image_count);
			
		        TextView car_generation = (TextView) findViewById(R.id.car_generation);
			    // Text has the form "(generation, years)", built from columns 4 and 3.
			    car_generation.setText("("+car_About_Cursor.getString(4)+", "+car_About_Cursor.getString(3)+")");
			     
			    FrameLayout href=(FrameLayout) findViewById(R.id.car_href);
			
			    // The touch listener doubles as a press highlight. On DOWN the row turns grey and
			    // its texts turn white. UP restores the colours and opens the href, and CANCEL
			    // only restores them. Returning true keeps the rest of the gesture coming to this
			    // listener.
			    href.setOnTouchListener(new View.OnTouchListener(){
			                	
			        @Override
			        public boolean onTouch(View v, MotionEvent event) {
			        	TextView text1 = (TextView) v.findViewById(R.id.text_about1);
			        	TextView text2 = (TextView) v.findViewById(R.id.text_about2);
			        	if (event.getAction() == MotionEvent.ACTION_DOWN){
			        		v.setBackgroundColor(Color.parseColor("#5f5f5f"));
			        		text1.setTextColor(Color.parseColor("#ffffff"));
			        		text2.setTextColor(Color.parseColor("#ffffff"));
			        	} else if (event.getAction() == MotionEvent.ACTION_UP) {
			        		text1.setTextColor(Color.parseColor("#191919"));
			        		text2.setTextColor(Color.parseColor("#191919"));
			        		v.setBackgroundColor(Color.TRANSPARENT);			
			        		// Reads column 0 of the held cursor at tap time, which is why that
			        		// cursor is not closed in onCreate.
			        		Intent website= new Intent(Intent.ACTION_VIEW,Uri.parse(car_About_Cursor.getString(0)));
						    startActivity(website);	
			        	} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			        		text1.setTextColor(Color.parseColor("#191919"));
			        		text2.setTextColor(Color.parseColor("#191919"));
			        		v.setBackgroundColor(Color.TRANSPARENT);
			        	}	                
		            return(true);
		        }
			                
			    });
			
			    // For each modification the container gets a divider, a bold name, and a grey
			    // description. A row is then added for each packaging entry, followed by a closing
			    // divider.
			    Cursor modifs_cursor = getApplicationContext().getContentResolver().query(CatalogProvider.MODIFICATIONS,
			    	new String[] {"_id","name","description" },
			    		"subgeneration_id = "+car_ID, null, null);    
			    linearLayout = (LinearLayout) findViewById(R.id.modifs_container);
			
			    for(int i=0;i<modifs_cursor.getCount();i++)
			    {
			    	modifs_cursor.moveToPosition(i);
			    	// Final because the package rows' touch listener uses it in the web page
			    	// title.
			    	final String modif_Name = modifs_cursor.getString(1);
			    	String modif_Desc = modifs_cursor.getString(2);                
					TextView modif_Name_View = new TextView(getApplicationContext());
					
			        modif_Name_View.setText(modif_Name);
			        modif_Name_View.setTypeface(Typeface.DEFAULT_BOLD);
			        modif_Name_View.setTextColor(Color.BLACK);
					modif_Name_View.setPadding(15, 15, 0, 0);
					
					TextView modif_Desc_View = new TextView(getApplicationContext());
			        modif_Desc_View.setText(modif_Desc);
			        modif_Desc_View.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
			        modif_Desc_View.setPadding(15, 0, 15, 10);
			        modif_Desc_View.setTextColor(Color.parseColor("#4F4F4F"));
					
			        LinearLayout divider_top1 = new LinearLayout(getApplicationContext());
			        divider_top1.setBackgroundColor(Color.parseColor("#B5B5B5"));
			        linearLayout.addView(divider_top1);
			        linearLayout.addView(modif_Name_View);
			        linearLayout.addView(modif_Desc_View);
	
			        // Packaging rows are queried per modification by its _id in column 0; this
			        // cursor is closed once that modification's rows are built.
			        pack_Cursor = getApplicationContext().getContentResolver().query(CatalogProvider.PACKAGING,
					    	new String[] {"name","price","href" },
					    		"modification_id = "+modifs_cursor.getInt(0), null, null);
					for(int j=0; j < pack_Cursor.getCount();j++)
					{
				    	pack_Cursor.moveToPosition(j);
				    	final String pack_Name = pack_Cursor.getString(0);
				    	String pack_Price = pack_Cursor.getString(1);
				    	final String pack_href = pack_Cursor.getString(2);
				    	
				    	// Name and price views both fill the row's frame; left versus right
				    	// gravity puts them at opposite ends of one line, and the price's 35px
				    	// right padding leaves room for the arrow.
				    	FrameLayout.LayoutParams complect_name_layput = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
				    	
				    	TextView pack_Name_View = new TextView(getApplicationContext());
				        pack_Name_View.setText(pack_Name);
			            pack_Name_View.setTextColor(Color.BLACK);
			            pack_Name_View.setLayoutParams(complect_name_layput);
			            pack_Name_View.setTypeface(Typeface.DEFAULT_BOLD);
			            pack_Name_View.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			            pack_Name_View.setPadding(15, 0, 0, 0);
			
			            TextView pack_Price_View = new TextView(getApplicationContext());
			            pack_Price_View.setText(pack_Price);
		        
			            FrameLayout.LayoutParams complect_price_layput = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
			
			            pack_Price_View.setTextColor(Color.parseColor("#36648B"));
			            pack_Price_View.setLayoutParams(complect_price_layput);
			            pack_Price_View.setPadding(0, 0, 35, 0);
			            pack_Price_View.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			
			            ImageView arrow = new ImageView(getApplicationContext());
			            arrow.setImageResource(R.drawable.arrow);
			            arrow.setAdjustViewBounds(true);
			            
				    	// 13dp arrow height and 8dp right padding in pixels; at density 2.0 these
				    	// are 26px and 16px.
				    	final int height = (int) TypedValue.applyDimension(
				        		TypedValue.COMPLEX_UNIT_DIP, 13, getResources().getDisplayMetrics());
				        final int right_padding = (int)TypedValue.applyDimension(
				                TypedValue.COMPLEX_UNIT_DIP,8, getResources().getDisplayMetrics());
				    	
				        FrameLayout.LayoutParams layout_arrow = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,height);
			            layout_arrow.gravity = (Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			            arrow.setLayoutParams(layout_arrow);
			            arrow.setPadding(0, 0, right_padding, 0);
			            
			            // Each package row is 40dp tall, for example 80px at density 2.0.
			            final int complect_height = (int) TypedValue.applyDimension(
				        		TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
			
			            FrameLayout layout_complect = new FrameLayout(getApplicationContext());
			            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,complect_height);
			            layout_complect.setLayoutParams(params);
		        
			            // DOWN tiles back_green over the row, while CANCEL and UP put back_brown
			            // back. UP also opens CarWebViewActivity. Each event decodes its bitmap
			            // anew.
			            layout_complect.setOnTouchListener(new View.OnTouchListener() {
			        	
				            @Override
				            public boolean onTouch(View v, MotionEvent event) {
		            			if (event.getAction() == MotionEvent.ACTION_DOWN){
							        BitmapDrawable TileMe = new BitmapDrawable(
							        		CarActivity.this.getResources(),
							        		BitmapFactory.decodeResource(getResources(), R.drawable.back_green));
							        TileMe.setTileModeX(Shader.TileMode.REPEAT);
							        TileMe.setTileModeY(Shader.TileMode.REPEAT);
							        QutoTools.setBackgroundForView(v,TileMe);
							    }
	
							    if (event.getAction() == MotionEvent.ACTION_CANCEL){
							  		BitmapDrawable TileMe = new BitmapDrawable(
										CarActivity.this.getResources(),
										BitmapFactory.decodeResource(getResources(), R.drawable.back_brown));
							  		TileMe.setTileModeX(Shader.TileMode.REPEAT);
							  		TileMe.setTileModeY(Shader.TileMode.REPEAT);
							  		QutoTools.setBackgroundForView(v,TileMe);
							  	}
		
				            	if (event.getAction() == MotionEvent.ACTION_UP){	
						  			BitmapDrawable TileMe = new BitmapDrawable(
										CarActivity.this.getResources(),
										BitmapFactory.decodeResource(getResources(), R.drawable.back_brown));
						  			TileMe.setTileModeX(Shader.TileMode.REPEAT);
						            TileMe.setTileModeY(Shader.TileMode.REPEAT);
						            QutoTools.setBackgroundForView(v,TileMe);
	
							        Bundle extra=new Bundle();						        
							        // The web page gets the href with "?noheader" appended, and
							        // its title is the modification and package names joined by
							        // two spaces.
							        extra.putString("href", pack_href+"?noheader");
							        extra.putString("title",modif_Name+"  "+pack_Name);						        
						            Intent web_intent=new Intent(getApplicationContext(),CarWebViewActivity.class);
						            web_intent.putExtras(extra);       
						            startActivity(web_intent);
						    	}
						    	return(true);
				            }
				        });
				
				        layout_complect.addView(pack_Name_View);
				        layout_complect.addView(pack_Price_View);
				        layout_complect.addView(arrow);			
			
						// Initial row background is the tiled back_brown bitmap; if decoding
						// throws any Error, such as running out of memory, the row falls back to
						// plain white.
						try
						{
							BitmapDrawable TileMe = new BitmapDrawable(
									this.getResources(),
									BitmapFactory.decodeResource(this.getResources(), R.drawable.back_brown));
			
							TileMe.setTileModeX(Shader.TileMode.REPEAT);
			                TileMe.setTileModeY(Shader.TileMode.REPEAT);
			                QutoTools.setBackgroundForView(layout_complect,TileMe);
							
						} catch (Error OutOfMemoryKillThisApplication) {							
							layout_complect.setBackgroundColor(Color.WHITE);
						}
	
			            // A 1px grey divider goes above each package row.
			            LinearLayout divider_buttom = new LinearLayout(getApplicationContext());
			            divider_buttom.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
			            divider_buttom.setBackgroundColor(Color.parseColor("#B5B5B5"));
			            linearLayout.addView(divider_buttom);
			            linearLayout.addView(layout_complect);
			        }
			        pack_Cursor.close();
			
				    LinearLayout divider_buttom1 = new LinearLayout(getApplicationContext());
		            divider_buttom1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		            divider_buttom1.setBackgroundColor(Color.parseColor("#B5B5B5"));
		            linearLayout.addView(divider_buttom1);
			    }
			    modifs_cursor.close();
		        }
	        }
	        else {
	        	new AlertDialog.Builder(this)
	            .setMessage("Модель обновляется")
	            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    finish();
	                }
	            })
	            .show();        	
	        }
	        
	        // Banners are set up only when the subgeneration was found.
	        AdsHelper.setupBanners(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // cancel(true) may interrupt the worker thread; a cancelled AsyncTask skips onPostExecute,
        // so no dots are built.
        if (addImageTask!=null && addImageTask.getStatus() == AsyncTask.Status.RUNNING){
            addImageTask.cancel(true);
        }
        
    	if (mPager!=null) mPager.removeAllViewsInLayout();
    	if (linearLayout!=null) linearLayout.removeAllViewsInLayout();
    	// clear() swaps in an empty list; it does not notify the pager.
    	if (mAdapter!=null) mAdapter.clear();
    	if (car_About_Cursor!=null) car_About_Cursor.close();

        mContext = null;
    }

	/**
	 * Filled on the UI thread in onCreate before execute(), then only read by doInBackground.
	 */
	private ArrayList<String> PhotoURLS;
    private ProgressBar mProgressBar;
    private View mContainer;
    private ViewPager mPager;
    private CarPagerAdapter mAdapter;
    private AddImageTask addImageTask;

    /**
     * Adds one bitmap per URL in list order, so pager positions follow PhotoURLS. The additions
     * happen on the worker thread, and the pager is told of them only in onPostExecute.
     */
    class AddImageTask extends AsyncTask<Void, Void, Void>
    {
    	@Override
        protected Void doInBackground(Void... params)
        {
    		if (PhotoURLS!=null && PhotoURLS.size()!=0) {
				for (String url : PhotoURLS) {
					try {
						// ".png" anywhere in the URL selects PNG, anything else JPEG; the same
						// format goes to getImageFile and getFullPath so both name the same cached
						// file.
						Bitmap.CompressFormat format = url.contains(".png")?Bitmap.CompressFormat.PNG:Bitmap.CompressFormat.JPEG;
						File temp = QutoTools.getImageFile(diskurl, url,false,format);
						// On a cache hit the file is decoded and added even when decoding failed
						// and left null, keeping positions aligned, and continue skips the
						// download.
						if (temp.exists()){						
							String fileUri = QutoTools.getFullPath(diskurl, url,false,format);
							Bitmap current = null;
							try {
								current = BitmapFactory.decodeFile(fileUri);
							} catch (Error OutOfMemoryKillThisApplication) {
							}
							mAdapter.addItem(current);						
							continue;
						}						
					} catch (Exception e) {
						// Any exception is rethrown as an Error carrying only the message, which
						// propagates out of doInBackground.
						throw new Error(e.getMessage());
					}

					if (url!=null && mAdapter!=null) {
	    	            try { 
	    	            	Bitmap.CompressFormat format = url.contains(".png")?Bitmap.CompressFormat.PNG:Bitmap.CompressFormat.JPEG;
		    	            // The width argument is the screen width in dp: 1080px at density 3.0
		    	            // gives 360.
		    	            Bitmap temp = QutoTools.loadImage(
		    	            		diskurl, 
		    	            		url, 
		    	            		getApplicationContext(), 
		    	            		false, 
		    	            		format,
	    	            			(int)(CarActivity.this.getResources().getDisplayMetrics().widthPixels/CarActivity.this.getResources().getDisplayMetrics().density), 
				    				0
		    	            );
	    	            	mAdapter.addItem(temp);
	    	            	
	    	            } catch (Exception e) {
	    	            	throw new Error(e.getMessage());
	    	            }
	    	        }
	            }
			}

	        return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @SuppressWarnings("deprecation")
		@Override
        protected void onPostExecute(Void result) {
            if(mAdapter!=null){
            	mAdapter.notifyDataSetChanged();
            }
        
            // Dots are built only when the first bitmap is non-null; count then covers every item,
            // nulls included.
            count = 0;
			    
		    if (mAdapter.getCount() != 0) {				    
			    if (mAdapter.getItem(0)!=null) {
	    			count=mAdapter.getCount();
	    			default_car.setVisibility(View.GONE);
			    }
		    }
			
	    	final ImageView page_dots[];
	    	
	    	//Gallery & dots
            
	    	page_dots = new ImageView[count];
			
	    	// Each dot is a 5dp grey square with 7px side margins.
	    	for (int i = 0; i < count; i++) {
	    		page_dots[i]=new ImageView(getApplicationContext());
	    		page_dots[i].setImageResource(R.drawable.point_gray);
	    		
	    		final int size = (int) TypedValue.applyDimension(
	    				TypedValue.COMPLEX_UNIT_DIP,5, getResources().getDisplayMetrics());
	    		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(size,size);
	            
		        layout.setMargins(7, 0, 7, 0);
		        page_dots[i].setLayoutParams(layout);
	    		
			    count_layout.addView(page_dots[i]);
			}
            
	    	count_layout.setVisibility(View.VISIBLE);
            
			mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int arg0, float arg1,int arg2) {}	        
				@Override
				public void onPageScrollStateChanged(int arg0) {}	        
				@Override
				public void onPageSelected(int position) {
		    		// On each page change every dot is reset to grey and only the selected index
		    		// turns black; page_dots is final so this listener can use it.
		    		for (int i = 0; i < count; i++) {
		                page_dots[i].setImageResource(R.drawable.point_gray);
		                if (i == position) page_dots[i].setImageResource(R.drawable.point_black);
		    		}
				}
			});
	    	// The pager starts on page 0, so the first dot starts black.
	    	if (page_dots.length>0) page_dots[0].setImageResource(R.drawable.point_black);
            
            // The gallery replaces the progress bar only after loading ends; it never does if the
            // task was cancelled or threw.
            mProgressBar.setVisibility(View.GONE);
        	mContainer.setVisibility(View.VISIBLE);    	
        }
    	
    }
    
	/**
	 * Bitmaps are held in a Vector, whose methods are synchronized, because addItem is called from
	 * the worker thread. Each page is a vertical LinearLayout wrapping one ImageView, and that
	 * layout is also the key object returned to the pager.
	 */
	private class CarPagerAdapter extends PagerAdapter {
		private Vector<Bitmap> mCollection;

	    public CarPagerAdapter() {
	    	mCollection = new Vector<Bitmap>();
	    }

	    @Override
	    public int getCount() {
	        return mCollection.size();
	    }

	    public void addItem(Bitmap v) {
	    	mCollection.add(v);
	    }

	    /**
	     * Returns null for an out-of-range position instead of throwing, and also returns any
	     * stored null bitmap.
	     */
	    public Bitmap getItem(int position) {
	    	return mCollection.size()>position ? mCollection.get(position): null;
	    }

	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        // Works because instantiateItem returns the page layout itself as the key.
	        return view==object;
	    }

	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
			LinearLayout lay = new LinearLayout(mContext);			
			lay.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams layoutparam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			lay.setLayoutParams(layoutparam);
			
	    	ImageView image = new ImageView(mContext);
	    	image.setLayoutParams(new LinearLayout.LayoutParams(
	    			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	        // A null bitmap from a failed decode gives an empty page.
	        image.setImageBitmap(mCollection.get(position));
	        image.setAdjustViewBounds(true);
	        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
	        image.setPadding(10, 10, 10, 10);
	        lay.addView(image);
	        
	        container.addView(lay);
	        return lay;
	    }
	    
	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	    	// Removes the layout returned by instantiateItem for this position.
	    	container.removeView((LinearLayout)object);
	    }

	    public void clear() {
	    	mCollection = new Vector<Bitmap>();
	    }
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.menu, menu);
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean MenuChoice;
    	// about_item opens AboutActivity; any other item is left to the default handling.
    	switch (item.getItemId()) {
    		case R.id.about_item:
    			Intent intent=new Intent(getApplicationContext(),AboutActivity.class);
    			startActivity(intent);
    			MenuChoice=true;
    			break;
    		default:
    			MenuChoice=super.onOptionsItemSelected(item);
    	}
    	return (MenuChoice);
    }
}
