/*
 * Sets up ad views: a full-screen splash ad that decides when to move on to MainActivity, plus
 * optional top and bottom banners. getBannerWidth picks a width bucket from the shorter screen
 * side, and that width is appended to every ad request address. FullscreenAdHandler reacts to ad
 * callbacks and calls startMain, which launches MainActivity and finishes the host activity. It
 * does this when no ad arrives, when the ad hides without a click, when the app reports its data
 * loaded, or when the ad is clicked.
 */
package com.minelin.ru;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import ru.rambler.common.ad.AdData;
import ru.rambler.common.ad.AdHandler;
import ru.rambler.common.ad.AdView;

public class AdsHelper {
    // Ads
    private static class FullscreenAdHandler extends AdHandler {

        private final Activity activity;
        private final Runnable bannerStartAction;

        /**
         * Set by onBannerClick so that the hide callback that follows a click does not start
         * MainActivity a second time.
         */
        private boolean isOnClick = false;
        private boolean isDataLoaded = false;
        private boolean isAdFinished = false;

        /**
         * url is the ad request address. bannerStartAction may be null; when it is set, it runs on
         * the UI thread once the banner is shown.
         */
        public FullscreenAdHandler(final Activity activity, final String url, final Runnable bannerStartAction){
            super(activity, url, false, false);
            this.activity = activity;
            this.bannerStartAction = bannerStartAction;
        }

        /**
         * With no ad to show, the user goes straight on to MainActivity. The callbacks are
         * synchronized on the handler so that their flag updates are serialized.
         */
        @Override
        public synchronized void onNoData(final AdView view){
            super.onNoData(view);
            isAdFinished = true;
            finishAd();
        }

        @Override
        public synchronized void onBannerShow(final AdView view, final AdData adData) {
            super.onBannerShow(view, adData);
            isDataLoaded = true;
            if (bannerStartAction != null) {
                // The action is posted to the UI thread so the caller's code can touch views
                // whatever thread delivers this callback.
                activity.runOnUiThread(bannerStartAction);
            }
        }

        @Override
        public synchronized void onBannerHide(final AdView view, final AdData adData) {
            super.onBannerHide(view, adData);
            // ad is finished without click
            isAdFinished = true;
            // After a click, onBannerClick has already started MainActivity.
            if (!isOnClick) {
                finishAd();
            }
        }

        /**
         * Called from outside the handler. It finishes immediately, whatever state the ad is in.
         */
        public synchronized void onApplicationDataLoaded(){
            isDataLoaded = true;
            finishAd();
        }

        private void finishAd(){
            startMain();
        }

        @Override
        public boolean onBannerClick(final AdView view, final AdData adData) {
            // With no click address, nothing starts and false is returned. Otherwise MainActivity
            // starts first and then the address is opened. If opening it throws, the error is
            // logged and false is returned, but MainActivity has already started.
            if (adData.clickUri != null) {
                startMain();
                isOnClick = true;
                try {
                    final Uri uri = Uri.parse(adData.clickUri.toString());
                    return checkDefaultBrowserAndShowUri(view, uri);
                } catch (Throwable e) {
                    Log.e("AdsHelper", "Unable to open clickUri", e);
                }
            }
            return false;
        }

        private void startMain(){
            // finish() removes the splash activity from the back stack, so pressing Back in
            // MainActivity does not return to it.
            final Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
            activity.startActivity(intent);
            activity.finish();
        }
    }
    
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Uses the shorter side, so the result is the same in both orientations. It returns the
     * largest bucket that does not exceed that side. For 720: 720<720 fails, then 720<800 picks
     * 720. For 600: 600<640 picks 540. For 200: 200<320 picks 240, so the result is never below
     * 240. At 1080 or more nothing matches and 1080 is used. 640 is returned only if an exception
     * is thrown.
     */
    public static int getBannerWidth(Context context) {
        int selectedWidth = 640;
        try {
            Point screenSize = getScreenSize(context);
            int screenWidth = Math.min(screenSize.x, screenSize.y);
            int[] widths = new int[] { 240, 320, 480, 540, 640, 720, 800, 1080 };
            boolean isFound = false;
            for (int i = 1; i < widths.length; ++i) {
                if (screenWidth < widths[i]) {
                    selectedWidth = widths[i - 1];
                    isFound = true;
                    break;
                }
            }

            if(!isFound) {
                selectedWidth = widths[widths.length - 1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedWidth;
    }

    private static void setupBanner(final Context context, final AdView banner, final String url) {
        // Inline banners get a plain AdHandler with no navigation logic.
        final AdHandler handler = new AdHandler(context, url, false, true);
        banner.setAdHandler(handler);
        banner.setContentScale(AdView.ContentScale.Fit);
        banner.setFullscreen(false);
        banner.startLoad();
    }

    public static void setupFullscreenBanner(final Activity activity, final AdView banner, final Runnable bannerStartAction) {

        final int maxWidth = getBannerWidth(activity);

        // The chosen width is appended as the value of the last query parameter.
        final String url = "http://ads.adfox.ru/YOUR_ADFOX_OWNER_ID/getCode?p1=YOUR_FULLSCREEN_P1&p2=YOUR_FULLSCREEN_P2&pfc=a&pfb=a&plp=a&pli=a&pop=a&puid1=&puid2=&puid3=&puid4=&puid5=&puid6=&puid7=&puid8=&puid9=&puid10=&puid11=&puid12=&puid13=&puid14=&puid15=&puid16=&puid17=&puid18=&puid19=&puid20=&puid21=&puid22=&puid23=&puid24=&puid25=&puid26=&puid27=&puid28=&puid29=&puid30=&puid31=&puid32=&puid33=&puid34=&puid35="+maxWidth;

        final AdHandler handler = new FullscreenAdHandler(activity, url, bannerStartAction);
        banner.setAdHandler(handler);
        banner.setContentScale(AdView.ContentScale.Fit);
        banner.setFullscreen(true);
        banner.setDefaultImage(R.drawable.splash);

        // Loading starts last, after the handler and view settings are in place, so every callback
        // reaches FullscreenAdHandler.
        banner.startLoad();
    }

    public static void setupBanners(final Activity activity) {
        final AdView topBanner = (AdView)(activity.findViewById(R.id.ad_banner_top));
        final AdView bottomBanner = (AdView)(activity.findViewById(R.id.ad_banner_bottom));

        final int maxWidth = getBannerWidth(activity);

        // Either banner view may be absent from the current layout. The null checks let one call
        // serve layouts with both, one or neither.
        if (topBanner != null) {
            final String url = "http://ads.adfox.ru/YOUR_ADFOX_OWNER_ID/getCode?p1=YOUR_TOP_BANNER_P1&p2=YOUR_BANNER_P2&pfc=a&pfb=a&plp=a&pli=a&pop=a&puid1=&puid2=&puid3=&puid4=&puid5=&puid6=&puid7=&puid8=&puid9=&puid10=&puid11=&puid12=&puid13=&puid14=&puid15=&puid16=&puid17=&puid18=&puid19=&puid20=&puid21=&puid22=&puid23=&puid24=&puid25=&puid26=&puid27=&puid28=&puid29=&puid30=&puid31=&puid32=&puid33=&puid34=&puid35="+maxWidth;
            setupBanner(activity, topBanner, url);
        }

        if (bottomBanner != null) {
            final String url = "http://ads.adfox.ru/YOUR_ADFOX_OWNER_ID/getCode?p1=YOUR_BOTTOM_BANNER_P1&p2=YOUR_BANNER_P2&pfc=a&pfb=a&plp=a&pli=a&pop=a&puid1=&puid2=&puid3=&puid4=&puid5=&puid6=&puid7=&puid8=&puid9=&puid10=&puid11=&puid12=&puid13=&puid14=&puid15=&puid16=&puid17=&puid18=&puid19=&puid20=&puid21=&puid22=&puid23=&puid24=&puid25=&puid26=&puid27=&puid28=&puid29=&puid30=&puid31=&puid32=&puid33=&puid34=&puid35="+maxWidth;
            setupBanner(activity, bottomBanner, url);
        }
    }
}
