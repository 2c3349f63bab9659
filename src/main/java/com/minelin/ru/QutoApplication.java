/*
 * Process-wide setup and shared update state. onCreate registers LeaksManager's lifecycle
 * callbacks, starts Crashlytics, Flurry and Google Analytics, then configures the global
 * ImageLoader. Instance flags and a list of brand indexes record which updates are running;
 * MainActivity's Back handling reads them to choose between finishing and going home. Static
 * fields record what has already been updated in this process, and ClearUpdates and onTerminate
 * reset them.
 */
package com.minelin.ru;

import android.app.Application;
import android.os.Environment;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;

public class QutoApplication extends Application {
	/**
	 * Appended to the external cache directory, or to the internal one when external storage is
	 * not mounted.
	 */
	private static final String DISC_PATH = "/upcache/imagecache";
	
	public static boolean NewsAlreadyUpdated = false;
	public static boolean TicketsAlreadyUpdated = false;
	public static long lastUpdTime = -1;
	/**
	 * Static, so these values last as long as the process, across activities.
	 */
	public static ArrayList<Integer> BrandsAlreadyUpdated = new ArrayList<Integer>();

	private boolean NewsUpdate;
	private boolean TicketsUpdate;

	/** this holds indexes of all updating brands */
	private ArrayList<Integer> _updatingBrands = new ArrayList<Integer>();
	@Override
	public void onCreate() {
		super.onCreate();
		registerActivityLifecycleCallbacks(LeaksManager.getThis());

		Fabric.with(this, new Crashlytics());
		// Enable Flurry debug log output
		FlurryAgent.setCaptureUncaughtExceptions(true);
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setReportLocation(false);
		// init Flurry
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");

		GAHelper.initGoogleAnalytics(this);

		initImageLoader();
		
	}

	private void initImageLoader() {
		String discPath;
	    // Any state other than MEDIA_MOUNTED, including read-only, uses the internal cache
	    // directory.
	    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
	    	discPath = getApplicationContext().getCacheDir() + DISC_PATH;	    	
	    }
	    else
	    discPath = getApplicationContext().getExternalCacheDir() + DISC_PATH;
		
	    File cacheDir = new File(discPath);

		DisplayImageOptions defaultDisplayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).build();
		// Five loader threads at priority NORM_PRIORITY - 2 (3), served in FIFO order. The memory
		// cache is a 2 * 1024 * 1024 byte LRU, and disk files are named by hash code.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).memoryCacheExtraOptions(100, 100)
				.diskCacheExtraOptions(480, 800, null)
				.threadPoolSize(5)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.tasksProcessingOrder(QueueProcessingType.FIFO).
				denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024)
				.memoryCacheSizePercentage(13)
				.diskCache(new UnlimitedDiskCache(cacheDir))
				.diskCacheSize(50 * 1024 * 1024) // 50 Mb
				.diskCacheFileCount(100)
				.diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.imageDownloader(
						new BaseImageDownloader(getApplicationContext()))
				.defaultDisplayImageOptions(defaultDisplayOptions).build();

		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}
	@Override
	public void onTerminate() {
		super.onTerminate();
		NewsAlreadyUpdated = false;
		TicketsAlreadyUpdated = false;
		BrandsAlreadyUpdated.clear();
	}
	/**
	 * Ignores duplicates, so one RemoveUpdatingBrand always clears an index.
	 */
	public void AddUpdatingBrand(int idx) {
		if (!_updatingBrands.contains(idx))
			_updatingBrands.add(idx);
	}

	public void RemoveUpdatingBrand(int idx) {
		// The (Object) cast selects remove(Object) instead of remove(int index); without it,
		// remove(3) would drop the element at position 3.
		if (_updatingBrands.contains((Object) idx))
			_updatingBrands.remove((Object) idx);

	}

	public boolean isBrandUpdating(int idx) {
		return _updatingBrands.contains(idx);
	}

	/**
	 * MainActivity treats a count of 0 or less as no brand update running.
	 */
	public int UpdatingBrandsCount() {
		return _updatingBrands.size();
	}
	/**
	 * The ticket flag methods synchronize on the application instance, so threads see one
	 * consistent value.
	 */
	public synchronized void NotifyTicketsUpdating() {
		TicketsUpdate = true;
	}
	

	public synchronized boolean isTicketsUpdate() {
		return TicketsUpdate;
	}
	
	public synchronized void finishTicketsUpdating() {
		TicketsUpdate = false;
	}
	

	public void NotifyNewsUpdating() {
		NewsUpdate = true;
	}

	public boolean isNewsUpdate() {
		return NewsUpdate;
	}
	
	public void finishNewsUpdating() {
		NewsUpdate = false;
	}
	
	/**
	 * Resets the same static state as onTerminate, and can be called at any time.
	 */
	public static void ClearUpdates()
	{
		NewsAlreadyUpdated = false;
		TicketsAlreadyUpdated = false;
		BrandsAlreadyUpdated.clear();
	}
	
}
