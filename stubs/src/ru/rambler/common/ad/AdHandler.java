package ru.rambler.common.ad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Stand-in for the Rambler ad SDK's banner callbacks (an ad service, not rebuilt here). An AdView
 * calls these; subclasses override the ones they need.
 */
public class AdHandler {

    protected final Context context;
    protected final String url;

    public AdHandler(Context context, String url, boolean option1, boolean option2) {
        this.context = context;
        this.url = url;
    }

    public void onNoData(AdView view) {
    }

    public void onBannerShow(AdView view, AdData adData) {
    }

    public void onBannerHide(AdView view, AdData adData) {
    }

    public boolean onBannerClick(AdView view, AdData adData) {
        return false;
    }

    /** Opens the click target in the browser; false when nothing can show it. */
    protected boolean checkDefaultBrowserAndShowUri(View view, Uri uri) {
        try {
            view.getContext().startActivity(
                    new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
