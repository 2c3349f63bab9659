/*
 * Shows one exam image full-screen in a zoomable viewer, loading it from the "address" extra once
 * the layout exists.
 */
package com.minelin.ru;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.widget.FrameLayout;

public class ExamFullImageActivity  extends Activity 
{
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.exam_full_image );
	}
	
	@Override
	public void onPostCreate( Bundle b  )
	{
		super.onPostCreate( b );
		FrameLayout exam_full_image_root = (FrameLayout)this.findViewById(R.id.exam_full_image_root); 
	    final ImageViewer image = new ImageViewer( this ); 
	    String diskurl;
	    // Uses the app's internal cache when external storage is not mounted, otherwise the
	    // external cache; both use the upcache/examcache subfolder.
	    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
	    {
	    	diskurl = getCacheDir()+ "/upcache/examcache";	
	    }
	    else
	    {
	    	diskurl = getExternalCacheDir() + "/upcache/examcache";
	    }
	    Bitmap.CompressFormat format;
	    // Any address containing ".png" is treated as PNG; every other address is treated as JPEG.
	    if( this.getIntent().getExtras().getString("address").contains( ".png" ) )
	    {
	    	format = Bitmap.CompressFormat.PNG;
	    }
	    else
	    {
	    	format = Bitmap.CompressFormat.JPEG;
	    };
        Bitmap bmp = QutoTools.loadImage( diskurl, this.getIntent().getExtras().getString( "address" ) , getApplicationContext(), true, format, 0, 0 );
        // If loading returns null, the viewer is still added, but without an image.
        if( null != bmp )
        {
    	  image.setImageBitmap( bmp );
    	  image.setMaxZoom( 3f );
        }
        exam_full_image_root.addView( image, 0 );
	}
}
