/*
 * Shows one web page inside the activity. The caller passes the address under "href" and the
 * header text under "title" in the intent extras, and onCreate builds a WebView in code and loads
 * that address. The chrome client swaps the header's progress indicator and reload button while a
 * page loads. The view client hands every further link to an outside app and answers load errors
 * with a dialog that closes the activity. onDestroy tears the WebView down, and the options menu
 * offers the about screen.
 */
package com.minelin.ru;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CarWebViewActivity extends Activity {
	
	WebView webView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_layout);
        
    	// The starting intent must carry extras: getExtras() returns null when there are none, and
    	// the next line would then throw.
    	final Bundle extras = getIntent().getExtras();
    	
    	final String href = extras.getString("href");
    	
    	((TextView)findViewById(R.id.header_title)).setText(extras.getString("title"));
        
        findViewById(R.id.web_layout_top_bar_button_reload).setOnClickListener(
        		new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// href is captured once from the extras, so with no address the reload
						// button does nothing.
						if(href!=null) {
							webView.loadUrl(href);
						}
					}
        		}
        );

        LinearLayout root = (LinearLayout) findViewById(R.id.web_layout_root);

        webView = new WebView(getApplicationContext());

        root.addView(webView);

        // The client is set before the first load, so links followed from the first page already
        // go through CarWebViewClient.
        webView.setWebViewClient(new CarWebViewClient());
        if(href!=null)
        	webView.loadUrl(href);
        
        webView.setWebChromeClient(new CarWebChromeClient());

        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setLoadsImagesAutomatically(true);
        
        AdsHelper.setupBanners(this);        
        
    }
    
    final public class CarWebChromeClient extends WebChromeClient {
        /**
         * Each progress callback shows the spinner and hides reload. Only a report of 100 reverses
         * this, so at 40 the spinner shows and at 100 the reload button returns.
         */
        public void onProgressChanged(WebView view, int progress)
        {
        	try {
	        	findViewById(R.id.progressinheader).setVisibility(View.VISIBLE);
	        	findViewById(R.id.web_layout_top_bar_button_reload).setVisibility(View.GONE);
	        	
	        	if (progress == 100) {
		            findViewById(R.id.progressinheader).setVisibility(View.GONE);
		            findViewById(R.id.web_layout_top_bar_button_reload).setVisibility(View.VISIBLE);
		        }
        	} catch(Exception e) {}


        }
    }    
    
    private final class CarWebViewClient extends WebViewClient {
        // Links are opened outside of this view
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true below means the WebView never navigates by itself. The link goes to
            // whatever app handles ACTION_VIEW, and if none exists the current page simply stays.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            try {
            	startActivity(intent);
            } catch (ActivityNotFoundException e) {
            	// no app opens this link
            }
            return true;
        }
        @Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl)
        {
        	// Any load error shows a dialog about the missing connection, and its only button
        	// finishes the activity.
        	Log.e("Ошибка страницы", "ошибка страницы");
            new AlertDialog.Builder(CarWebViewActivity.this).
					setMessage("Для отображения страницы необходимо интернет соединение").setPositiveButton("Вернуться", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							finish();							
						}
					}).show();
        	
        	
        	
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
    }

    @Override
    public void onDestroy()
    {
      super.onDestroy();
      // Loading is stopped, the cache including disk files is cleared, and the view is destroyed
      // and released.
      webView.stopLoading();
      webView.clearCache(true);
      webView.destroy();
      webView = null;
  	  findViewById(R.id.progressinheader).setVisibility(View.GONE);
    }      
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	  // The about item opens AboutActivity and reports the item handled; any other item goes to
	  // the superclass.
	  boolean ret = true;
	  switch (item.getItemId()) {
	  case R.id.about_item:
		  Intent intent = new Intent(this.getApplicationContext(), AboutActivity.class);
		  this.startActivity(intent);	    
		  break;
	  default:
		  ret = super.onOptionsItemSelected(item);
	  }
	  return ret;
	}    
}
