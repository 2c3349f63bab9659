/*
 * Main tabbed screen. onCreate registers a connectivity receiver, adds three tabs through
 * TabManager, counts unread feed rows for the second tab's label, restores the saved tab and loads
 * an interstitial ad. TabManager listens for tab changes, puts a fresh fragment into the container
 * for each one, and logs the switch to analytics. The static fields mTabHost, current_Fragment and
 * Need_to_change_fragment are shared by the activity's Back handling and TabManager. onBackPressed
 * sets the flag to 1 before it moves the tab highlight, so onTabChanged skips replacing the
 * fragment and then resets the flag to 0.
 */
package com.minelin.ru;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.mopub.common.MoPub;
import com.mopub.common.Preconditions;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Hosts the Catalog, News and Exam tabs. Each tab switch puts a new fragment into R.id.realtabcontent
 * and pushes it on the back stack.
 */
public class MainActivity extends FragmentActivity implements ComponentCallbacks {
	/**
	 * Bundle key: onSaveInstanceState writes the current tab tag under it and onCreate reads it
	 * back.
	 */
	private final static String BUNDLE_CURRENT_TAB = "bundle_current_tab";
	/**
	 * Static so the static panel helpers below can reach it. It stays null until onCreate assigns
	 * it, so those helpers must not run before that.
	 */
	static TabHost mTabHost;
	/**
	 * Holds either the full class name of the fragment TabManager put in last, or a short marker
	 * ("Exam", "Car", "Feed") set by onBackPressed. onBackPressed matches it with contains(), so
	 * both forms work.
	 */
	static public String current_Fragment;
	BroadcastReceiver networkStateReceiver;
	TabManager mTabManager;
	/**
	 * When 1, the next onTabChanged only updates mLastTab and analytics and keeps the fragment
	 * that is already shown. onTabChanged resets it to 0.
	 */
	private static int Need_to_change_fragment = 0;
	private MoPubInterstitial mInterstitial;
     // Used to load our Interstitial ads.
	public static boolean FeedsUpdated = false; 
	
	@Override
	protected void onDestroy() {
			super.onDestroy();
		// The receiver registered in onCreate is unregistered here, so each create/destroy pair
		// registers it exactly once.
		FlurryAgent.onEndSession(this.getApplicationContext());
		unregisterReceiver(networkStateReceiver);
		if (mInterstitial != null) {
		       mInterstitial.destroy();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		// The runtime permission request is asynchronous, so onCreate carries on while the dialog
		// is pending.
		requestPermission();
		
		FlurryAgent.onStartSession(this.getApplicationContext(), "YOUR_FLURRY_API_KEY");
		setContentView(R.layout.main_layout);
		
		networkStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// Only the offline case shows a toast; regaining a connection shows nothing.
				if (SplashActivity.IsConnectedToNetwork(getApplicationContext()) == false)
					Toast.makeText(getApplicationContext(),
							R.string.connection_inavailable, 1000).show();
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkStateReceiver, filter);
		
		
		// setup() is needed because the TabHost is found with findViewById. It must come before
		// any addTab.
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		// TabManager sets itself as the tab change listener in its constructor. When the first tab
		// is added, TabHost selects index 0, so onTabChanged already puts the catalog fragment
		// into R.id.realtabcontent during that addTab.
		mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent);
		// TextView for catalog tab button 
		final View tabIndicator = LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, mTabHost.getTabWidget(), false);
		((ImageView) tabIndicator.findViewById(R.id.tab_icon)).setImageResource(R.drawable.cat_);
		((TextView) tabIndicator.findViewById(R.id.tab_text)).setText("Каталог");
		// Catalog must be the first tab added, because TabManager.addTab attaches its click
		// listener to index 0.
		mTabManager.addTab(mTabHost.newTabSpec("Catalog").setIndicator(tabIndicator),
				CarsBrandListFragment.class, null);
		
		// Swaps to the pressed icon on ACTION_DOWN and back on UP or CANCEL. Returning false
		// leaves the event unconsumed, so the tab's click handling still runs.
		tabIndicator.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				((ImageView) tabIndicator.findViewById(R.id.tab_icon)).setImageResource(R.drawable.cars1);
				} else 
					if (event.getAction() == MotionEvent.ACTION_UP) {
				((ImageView) tabIndicator.findViewById(R.id.tab_icon)).setImageResource(R.drawable.cat_);
					} else
					if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						((ImageView) tabIndicator.findViewById(R.id.tab_icon)).setImageResource(R.drawable.cat_);
					}
				return false;
			}});
		
		final View tabIndicator2 = LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, mTabHost.getTabWidget(), false);
		((ImageView) tabIndicator2.findViewById(R.id.tab_icon)).setImageResource(R.drawable.feed);
		// Counts rows with isnew == 1 among the 20 newest non-test-drive feed rows. The LIMIT
		// rides on the sort-order argument.
		Cursor c = getApplicationContext().getContentResolver().query(CatalogProvider.FEEDS, new String[] { "_id", "isnew" }, "is_testdrive = 0", null,
				"time DESC LIMIT 20");
		int news_count = 0;
		if (c.getCount() > 0)
		{
		   // Column 1 is "isnew" because of the projection order { "_id", "isnew" }.
		   for (int i = 0; i< c.getCount(); i++)
		   {
			   c.moveToPosition(i);
			   if (c.getInt(1) == 1) news_count++;
		   }
		}
		c.close();
		// The same count for is_testdrive = 1 rows. The label shows the sum: for example, 3 new
		// plus 2 new gives a title with "(5)".
		c = getApplicationContext().getContentResolver().query(CatalogProvider.FEEDS, new String[] { "_id", "isnew" }, "is_testdrive = 1", null,
				"time DESC LIMIT 20");
		int pdd_news_count = 0;
		if (c.getCount() > 0)
		{
		   for (int i = 0; i < c.getCount(); i++)
		   {
			   c.moveToPosition(i);
			   if (c.getInt(1) == 1) pdd_news_count++;
		   }
		}
		// With a total of zero, the title has no count suffix.
		if ((news_count + pdd_news_count) > 0)
			((TextView) tabIndicator2.findViewById(R.id.tab_text)).setText("Журнал (" + String.valueOf(news_count + pdd_news_count) + ")");
			else ((TextView) tabIndicator2.findViewById(R.id.tab_text)).setText("Журнал");
		c.close();
		
		// News must be the second tab (index 1). setFeedTitle and the click listener in addTab
		// both use that position.
		mTabManager.addTab(
				mTabHost.newTabSpec("News").setIndicator(tabIndicator2), FeedsFragment.class, null);
		tabIndicator2.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				((ImageView) tabIndicator2.findViewById(R.id.tab_icon)).setImageResource(R.drawable.zhurnal1);
				} else 
					if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) tabIndicator2.findViewById(R.id.tab_icon)).setImageResource(R.drawable.feed);
					} else
						if (event.getAction() == MotionEvent.ACTION_CANCEL) {
							((ImageView) tabIndicator2.findViewById(R.id.tab_icon)).setImageResource(R.drawable.feed);
						}
				return false;
			}});

		final View tabIndicator3 = LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, mTabHost.getTabWidget(), false);
		((ImageView) tabIndicator3.findViewById(R.id.tab_icon)).setImageResource(R.drawable.exam);
		((TextView) tabIndicator3.findViewById(R.id.tab_text)).setText("ПДД");
		// Exam is index 2; addTab gives it no extra click listener.
		mTabManager.addTab(mTabHost.newTabSpec("Exam").setIndicator(tabIndicator3), ExamFragment.class, null);
		
		// This has to come after the addTab calls, because the saved tag is looked up among the
		// tabs already added.
		if (savedInstanceState != null){
			// Runs only after all three addTab calls, when the saved tag can be matched to a tab.
			mTabHost.setCurrentTabByTag(savedInstanceState.getString(BUNDLE_CURRENT_TAB));
		}

		// Create the MoPubInterstitial.
		mInterstitial = new MoPubInterstitial(this,
				getResources().getString(R.string.ad_mob_id));

		// Make sure we use the MoPubInterstitial listener that contains the onInterstitialLoaded() callback.
		mInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
		                // Called when the Interstitial has loaded.
		                public void onInterstitialLoaded(MoPubInterstitial interstitial) {
		                	// The ad is shown as soon as it has loaded, with no further user
		                	// action.
		                	if (interstitial.isReady()) {
		                		mInterstitial.show();
		                	}
		                }

		                // Called when the Interstitial has failed to load.
		                public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {}

		                // Called when the Interstitial is displayed on the screen.
		                public void onInterstitialShown(MoPubInterstitial interstitial) {}

		                // Called when the user taps on the Interstitial, indicating an intent to click through.
		                public void onInterstitialClicked(MoPubInterstitial interstitial) {}

		                // Called when the Interstitial is no longer on the screen and control has been returned to the application.
		                public void onInterstitialDismissed(MoPubInterstitial interstitial) {}

		                });

		        // Start loading ads.
		        mInterstitial.load();
		
	}
	/**
	 * Permissions checked on every onCreate; only the ones not yet granted are requested.
	 */
	private static final List<String> REQUIRED_DANGEROUS_PERMISSIONS = new ArrayList<String>();

	static {
		REQUIRED_DANGEROUS_PERMISSIONS
				.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		REQUIRED_DANGEROUS_PERMISSIONS
				.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Requests only the permissions still missing, in one call with request code 0. It then sets
	 * MoPub's location options whatever the outcome.
	 */
	private void requestPermission() {
		List<String> permissionsToBeRequested = new ArrayList<String>();
		for (String permission : REQUIRED_DANGEROUS_PERMISSIONS) {
			if (!isPermissionGranted(this, permission)) {
				permissionsToBeRequested.add(permission);
			}
		}
		if (!permissionsToBeRequested.isEmpty()) {
			ActivityCompat.requestPermissions(this,
					permissionsToBeRequested
							.toArray(new String[permissionsToBeRequested.size()]),
					0);
		}
		
		// These location settings apply whether or not the location permission ends up granted.
		MoPub.setLocationAwareness(MoPub.LocationAwareness.TRUNCATED);
		MoPub.setLocationPrecision(4);
	}

	/**
	 * Preconditions.checkNotNull throws if either argument is null, before the permission check
	 * runs.
	 */
	private static boolean isPermissionGranted(@NonNull Context context,
			@NonNull String permission) {
		Preconditions.checkNotNull(context);
		Preconditions.checkNotNull(permission);

		return ContextCompat.checkSelfPermission(context, permission)
						== PackageManager.PERMISSION_GRANTED;
	}

	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// onCreate uses this tag to reselect the tab after the tabs are re-added.
		outState.putString(BUNDLE_CURRENT_TAB,mTabHost.getCurrentTabTag());
	}

	/**
	 * Looks the view up in mTabHost's view tree, so it needs the main layout to be in place.
	 */
	public static FrameLayout getTopPanel()
	{
		return (FrameLayout) mTabHost.findViewById(R.id.toppanel);
	}
	
	/**
	 * GONE rather than INVISIBLE, so the hidden progress bar takes up no room in the header.
	 */
	public static void SetProgressVisible(boolean isVis)
	{
		if (isVis) 
		 mTabHost.findViewById(R.id.custom_panel).findViewById(R.id.progressinheader).setVisibility(View.VISIBLE);
			else 
			 mTabHost.findViewById(R.id.custom_panel).findViewById(R.id.progressinheader).setVisibility(View.GONE);
	}
	
	public static void SetButtonVisible(boolean isVis)
	{
		if (isVis) 
		 mTabHost.findViewById(R.id.custom_panel).findViewById(R.id.web_layout_top_bar_button_reload).setVisibility(View.VISIBLE);
			else 
			 mTabHost.findViewById(R.id.custom_panel).findViewById(R.id.web_layout_top_bar_button_reload).setVisibility(View.GONE);
	}
	
	public static FrameLayout getCustomPanel()
	{
		return (FrameLayout) mTabHost.findViewById(R.id.custom_panel);
	}
	
	public static LinearLayout getTabWidget()
	{
		return mTabHost.getTabWidget();
	}
	
	
	 /**
	  * Search is consumed and does nothing. Back with 0 or 1 back stack entries either finishes
	  * the activity or, while an update is running, goes to the home screen. Back with more
	  * entries falls through to super, which ends in onBackPressed.
	  */
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		    boolean result;
			 switch (keyCode) {
		        case KeyEvent.KEYCODE_SEARCH: {result = true; break;}
		        case KeyEvent.KEYCODE_BACK: {
		        	
		        	// One entry also counts as the root, because the first tab's fragment is
		        	// itself added to the back stack in onTabChanged.
		        	if(getSupportFragmentManager() == null || getSupportFragmentManager().getBackStackEntryCount() == 0 || getSupportFragmentManager().getBackStackEntryCount() == 1)
		        	{
		        	// Leave the app running in the background while any update is in progress
		        	if (!((QutoApplication) this.getApplication()).isNewsUpdate() && !((QutoApplication) this.getApplication()).isTicketsUpdate() && ((QutoApplication) this.getApplication()).UpdatingBrandsCount() <= 0)
		      		  this.finish();
		        		else
		        		{
		        			// Launching the home intent moves this activity to the background
		        			// without finishing it, so running updates keep their activity.
		        			Intent i = new Intent(Intent.ACTION_MAIN);
		        			 i.addCategory(Intent.CATEGORY_HOME);
		        			 startActivity(i);
		        			 // Consumed, so the framework's Back does not pop the tab behind home.
		        			 return true;
		        		}
		        	
		        	}
		        	
		        	// Still runs after finish(), so the framework's normal Back handling also
		        	// happens.
		        	result = super.onKeyDown(keyCode, event);
		        	break;
		        }
		        default:result =  super.onKeyDown(keyCode, event);
		    }
			 return result;
		    }
	
	 /**
	  * super pops the top back stack entry, which can bring back a fragment from another tab. The
	  * checks below find which tab's fragment is now visible, move the tab highlight there with
	  * the flag set so it is not replaced, and reset current_Fragment. For example, leaving Feed
	  * when the Exam fragment shows selects the Exam tab. If the visible fragment belongs to the
	  * same tab, no branch matches and nothing changes.
	  */
	 @Override
     public void onBackPressed() {    	
		 super.onBackPressed();
	      // Logs mLastTab's tag at error level under the log tag "need".
	      Log.e("need", mTabManager.mLastTab.get_Tag());
	      if (current_Fragment != null && current_Fragment.contains("Feed")){
	    	  if ((getSupportFragmentManager().findFragmentByTag("Exam") != null) && getSupportFragmentManager().findFragmentByTag("Exam").isVisible()){
	    		  Need_to_change_fragment = 1;
	    		  current_Fragment = "Exam";
	    		  mTabHost.setCurrentTabByTag("Exam");
	    	  }else
	    		  if ((getSupportFragmentManager().findFragmentByTag("Catalog") != null) && getSupportFragmentManager().findFragmentByTag("Catalog").isVisible() ){
	    		  Need_to_change_fragment = 1;
	    		  current_Fragment = "Car";
	    		  mTabHost.setCurrentTabByTag("Catalog");
	    	  }
	      }else
	    	  if (current_Fragment != null && current_Fragment.contains("Car")){
	    		  if ((getSupportFragmentManager().findFragmentByTag("Exam") != null) && getSupportFragmentManager().findFragmentByTag("Exam").isVisible()){
	    			  Need_to_change_fragment = 1;
	    			  current_Fragment = "Exam";
	    			  mTabHost.setCurrentTabByTag("Exam");
	    		  }else
	    			  if ((getSupportFragmentManager().findFragmentByTag("News") != null) && getSupportFragmentManager().findFragmentByTag("News").isVisible()){
	    			  Need_to_change_fragment = 1;
	    			  current_Fragment = "Feed";
	    			  mTabHost.setCurrentTabByTag("News");
	    		  }
	    	  }else
	    		  if (current_Fragment != null && current_Fragment.contains("Exam")){
	    			  if ((getSupportFragmentManager().findFragmentByTag("Catalog") != null) && getSupportFragmentManager().findFragmentByTag("Catalog").isVisible()){
	    				  Need_to_change_fragment = 1;
	    				  current_Fragment = "Car";
	    				  mTabHost.setCurrentTabByTag("Catalog");
	    			  }else
	    				  if ((getSupportFragmentManager().findFragmentByTag("News") != null) && getSupportFragmentManager().findFragmentByTag("News").isVisible()){
	    				  Need_to_change_fragment = 1;
	    				  current_Fragment = "Feed";
	    				  mTabHost.setCurrentTabByTag("News");
	    			  }
	    		  }else this.finish();
	}
	 @Override
		public boolean onCreateOptionsMenu(Menu menu) {
			getMenuInflater().inflate(R.menu.menu, menu);
			return true;
		}
	
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean result;
			switch (item.getItemId()) {
			// The about item opens AboutActivity; any other item goes to the default handling.
			case R.id.about_item:
				Intent about = new Intent(getApplicationContext(),
						AboutActivity.class);
				startActivity(about);
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
			}
			return result;
		}
		
	/**
	 * Keeps one TabInfo per tab tag. Each tab's own content is an empty view from DummyTabFactory,
	 * and the visible content is placed in mContainerId by fragment transactions.
	 */
	public static class TabManager implements TabHost.OnTabChangeListener {
		private final FragmentActivity mActivity;
		private final TabHost mTabHost;
		private final int mContainerId;
		/**
		 * Keyed by tab tag, so adding a tag a second time replaces its TabInfo.
		 */
		private final HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
		/**
		 * The tab switched to last. onTabChanged compares it by reference to detect a real change.
		 */
		TabInfo mLastTab;
		
		public TabManager(FragmentActivity activity, TabHost tabHost,
				int containerId) {
			mActivity = activity;
			mTabHost = tabHost;
			mContainerId = containerId;
			mTabHost.setOnTabChangedListener(this);
		}
		
		/**
		 * Casts the indicator at index 1 to RelativeLayout and its child 1 to TextView. It depends
		 * on the News tab keeping that position and that layout structure.
		 */
		public void setFeedTitle(String text){
			View childTab1 = mTabHost.getTabWidget().getChildTabViewAt(1);
	      			((TextView)((RelativeLayout)childTab1).getChildAt(1)).setText(text);
		}
		
		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
			// TabHost requires content for each tab; a zero-size placeholder fills that role.
			tabSpec.setContent(new DummyTabFactory(mActivity));
			String tag = tabSpec.getTag();

			TabInfo info = new TabInfo(tag, clss, args);
			// Check to see if we already have a fragment for this tab, probably
			// from a previously saved state. If so, deactivate it, because our
			// initial state is that a tab isn't shown.
			info.fragment = mActivity.getSupportFragmentManager()
					.findFragmentByTag(tag);
			if (info.fragment != null && !info.fragment.isDetached()) {
				FragmentTransaction ft = mActivity.getSupportFragmentManager()
						.beginTransaction();
				ft.detach(info.fragment);
				ft.commit();
			}
			
			mTabs.put(tag, info);
			mTabHost.addTab(tabSpec);
			
			// Tapping sets the tab by index. TabHost ignores setCurrentTab when that index is
			// already current, so tapping the selected tab changes nothing.
			if (tabSpec.getTag().contains("Catalog"))
				mTabHost.getTabWidget().getChildTabViewAt(0)
						.setOnClickListener(
								 new View.OnClickListener() {
						             @Override
						             public void onClick(View v) {								
										mTabHost.setCurrentTab(0);
									}
								});
			
			if (tabSpec.getTag().contains("News"))
				mTabHost.getTabWidget().getChildTabViewAt(1)
						.setOnClickListener(
								new View.OnClickListener() {
						             @Override
						             public void onClick(View v) {
										mTabHost.setCurrentTab(1);
									}
								});
		}

		/**
		 * Shows a different fragment class inside an existing tab. The new fragment gets the tab's
		 * tag, so onBackPressed can find it with findFragmentByTag. An unknown tab_ID gives null
		 * from mTabs and a NullPointerException.
		 */
		public void change_Tab_Content(String tab_ID, Class<?> clss,
				Bundle args, boolean add_To_Back_Stack) {
			TabInfo tab_For_Change = mTabs.get(tab_ID);
			
			TabInfo tab_With_New_Fragment = new TabInfo(tab_For_Change.tag,
					clss, args);
			
			tab_With_New_Fragment.fragment = Fragment.instantiate(
					mActivity,
					tab_With_New_Fragment.clss.getName(),
					tab_With_New_Fragment.args);
			
			tab_With_New_Fragment.fragment.setArguments(args);
			// onBackPressed matches this name; for example, a name containing "Car" is treated as
			// the catalog tab.
			current_Fragment = tab_With_New_Fragment.fragment.getClass().getName();
			
			FragmentTransaction ft = mActivity.getSupportFragmentManager()
					.beginTransaction();
			ft.replace(mContainerId, tab_With_New_Fragment.fragment,
					tab_For_Change.tag);
			// Each replacement gets its own back stack entry, so Back brings back the fragment
			// shown before it.
			ft.addToBackStack(null);
			ft.commit();
			
			// Makes a later onTabChanged for this same tab look like no change.
			mLastTab = tab_For_Change;
		}

		@Override
		public void onTabChanged(String tabId) {
			TabInfo newTab = mTabs.get(tabId);
			// Reselecting the same tab does nothing, including no analytics event.
			if (mLastTab != newTab) {
				// Tab switches made from onBackPressed keep the current fragment
				if (Need_to_change_fragment == 0) {
				// Always a new instance: a tab's earlier fragment state is not reused and is
				// reachable only through the back stack.
				TabInfo tab_With_New_Fragment = new TabInfo(newTab.tag,
						newTab.clss, newTab.args);
				tab_With_New_Fragment.fragment = Fragment.instantiate(
						mActivity,
						tab_With_New_Fragment.clss.getName(),
						tab_With_New_Fragment.args);
					current_Fragment = tab_With_New_Fragment.fragment.getClass().getName();
					
					FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
				ft.replace(mContainerId, tab_With_New_Fragment.fragment, newTab.tag);
				ft.addToBackStack(null);
				ft.commit();
				}
    				
					// Maps each known tag to a readable page name for analytics; any other tag is
					// logged unchanged.
					String page = newTab.get_Tag();
					
					if (page.equalsIgnoreCase("Catalog"))
						page = "Просмотр каталога"; 
					else
						if (page.equalsIgnoreCase("News"))
							page = "Просмотр журнала";							
					else
						if (page.equalsIgnoreCase("Exam"))
							page = "Просмотр ПДД";								
					
					//GA
					GAHelper.sendEvent(GAHelper.Categories.USER_ACTIONS, GAHelper.Actions.REWIEWS, page);

					//Flurry
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("Page", page);
					FlurryAgent.logEvent("Open page", map); 
					map.clear();
					
					// Updated after analytics, and the flag is reset, so the next change from a
					// tap replaces the fragment again.
					mLastTab = newTab;
					Need_to_change_fragment = 0;
			}
		}
		
		/**
		 * A tab's tag, fragment class and arguments. fragment is filled only in addTab, from a
		 * fragment restored under that tag.
		 */
		static final class TabInfo {
			private final String tag;
			private final Class<?> clss;
			private final Bundle args;
			private Fragment fragment;
			public String get_Tag() {
				return tag;
			}

			TabInfo(String _tag, Class<?> _class, Bundle _args) {
				tag = _tag;
				clss = _class;
				args = _args;
			}
		}

		static class DummyTabFactory implements TabHost.TabContentFactory {
			private final Context mContext;

			public DummyTabFactory(Context context) {
				mContext = context;
			}

			@Override
			public View createTabContent(String tag) {
				// Zero-size placeholder view, since the real tab content lives in the fragment
				// container.
				View v = new View(mContext);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}
	}
}
