/*
 * Shows the page at the link passed in the extras under FeedBundleApi.HREF, with
 * FeedBundleApi.TITLE as the header text. Before loading, it deletes the two WebView database
 * files and all cookies. The WebView is built in code and added to the root layout.
 * FeedWebViewClient keeps the first navigation inside the view and sends each later one to another
 * app through ACTION_VIEW. On a load error it shows a dialog that closes the screen.
 * FeedWebChromeClient swaps the header spinner and the reload button as progress changes. A null
 * link shows a toast and closes the screen.
 */
package com.minelin.ru;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class FeedWebViewActivity extends Activity{
	
	private static final String WEB_CACHE_DB = "webviewCache.db";
	private static final String WEB_CACHE = "webview.db";
	private WebView webView;
	private String href;
	private String title;
	private boolean isFirstLoad = true;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Callers must send extras: getExtras returns null when there are none, and the lookups
        // below would then throw.
        final Bundle extras = getIntent().getExtras();
		setContentView(R.layout.web_layout);
		href = extras.getString(FeedBundleApi.HREF);
		title = extras.getString(FeedBundleApi.TITLE);
		
		// Runs before the WebView exists, so the page loads with no stored databases or cookies.
		clearCache();
		
		((TextView) findViewById(R.id.header_title)).setText(title);
		findViewById(R.id.web_layout_top_bar_button_reload).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The reload button loads the same link again; with no link it shows the
						// error and closes.
						if(href!=null) {
							webView.loadUrl(href);
						} else {
							showErrorAndClose();
						}
					}
				});
		
		final LinearLayout root = (LinearLayout) findViewById(R.id.web_layout_root);
        // The view is appended after the layout's existing children. It gets the application
        // context, not the activity.
        webView = new WebView(getApplicationContext());
        root.addView(webView);
        webView.setWebViewClient(new FeedWebViewClient());
        webView.setWebChromeClient(new FeedWebChromeClient());
        webView.setHorizontalScrollbarOverlay(false);
        webView.setVerticalScrollbarOverlay(false);
        webView.setVerticalScrollBarEnabled(false);
        // Passing true also deletes the cache files on disk, not only the memory cache.
        webView.clearCache(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setJavaScriptEnabled(true); 
        webView.getSettings().setLoadsImagesAutomatically(true);
        if(href!=null) {
            webView.loadUrl(href);
        } else {
        	showErrorAndClose();
        }
        
        AdsHelper.setupBanners(this);
	}

	private void clearCache() {
		// deleteDatabase returns false when the file is absent, so the first run needs no check.
		getApplicationContext().deleteDatabase(WEB_CACHE);
		getApplicationContext().deleteDatabase(WEB_CACHE_DB);
		final CookieManager cookieManager = CookieManager.getInstance();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From API 21 the call runs asynchronously. Passing null means no callback reports
			// when it is done.
			cookieManager.removeAllCookies(null);
		} else {
			cookieManager.removeAllCookie();
		}
	}

	private void showErrorAndClose() {
		Toast.makeText(getApplicationContext(), getString(R.string.error_loading_data), Toast.LENGTH_SHORT).show();
		finish();
	}

	/**
	 * Stops the load and destroys the view before dropping the reference, so the WebView does not
	 * keep working after the screen is gone.
	 */
	public void onDestroy() {
		super.onDestroy();
		webView.stopLoading();
		webView.clearCache(true);
		webView.destroy();
		webView = null;
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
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
	 * Key names callers must use when putting the link and title into the intent extras.
	 */
	public static class FeedBundleApi{
		
		public static final String HREF = "href";
		public static final String TITLE = "title";
		
	}
	
	private final class FeedWebViewClient extends WebViewClient {
		
		  @Override
		  public boolean shouldOverrideUrlLoading(WebView view, String url) {
			  // The first call only clears isFirstLoad and returns false, so the WebView follows
			  // it itself, for example a redirect of the start page. Each later call opens the URL
			  // in another app and returns true, which keeps the view on its page. If the start
			  // page loads with no such call, the user's first tapped link is the one kept in the
			  // view.
			  boolean overrideUrlLoading = false;
			  if(href!=null && !isFirstLoad){
				  Uri destination = Uri.parse(url);
				  final Intent intent = new Intent(Intent.ACTION_VIEW, destination);
				  try {
					  startActivity(intent);
				  } catch (ActivityNotFoundException e) {
					  // no app opens this link
				  }
				  overrideUrlLoading = true;
			  } else if(isFirstLoad){
				  isFirstLoad = false;
			  }
		    return overrideUrlLoading;
		  }
	  
		  @Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl){
	          Log.e("Ошибка страницы", "ошибка страницы");
	          // Loading an empty URL replaces the WebView's own error page before the dialog
	          // covers it.
	          webView.loadUrl("");
	          new AlertDialog.Builder(FeedWebViewActivity.this)
	            .setMessage("Для отображения страницы необходимо интернет соединение")
	            .setCancelable(false)
	            .setPositiveButton("Вернуться", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	FeedWebViewActivity.this.finish();
	                }
	            })
	            .show();
	          super.onReceivedError(view, errorCode, description, failingUrl);
		  }
	}

	public final class FeedWebChromeClient extends WebChromeClient {
		
	  @Override
	  public void onProgressChanged(WebView view, int newProgress) {
		  
		  // The header spinner is visible while loading and hidden at 100, where the reload button
		  // shows again.
		  try {
			  findViewById(R.id.progressinheader).setVisibility(View.VISIBLE);
			  findViewById(R.id.web_layout_top_bar_button_reload).setVisibility(View.GONE);
			  
			  // For example, progress 40 leaves the spinner shown and the reload button hidden;
			  // only exactly 100 swaps them back.
			  if(newProgress == 100) {
				  findViewById(R.id.progressinheader).setVisibility(View.GONE); 
				  findViewById(R.id.web_layout_top_bar_button_reload).setVisibility(View.VISIBLE);
			  }
		  } catch(Exception e) {
			  e.printStackTrace();
		  }
	  }
	  
	}
	
}
