package ru.rambler.common.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the Rambler ad SDK's banner view (an ad service, not rebuilt here). It shows its
 * default image, and every load answers "no ad" to its handler.
 */
public class AdView extends View {

    public enum ContentScale { Fit }

    private AdHandler handler;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** With no ad shown, a wrap_content banner takes only its default image's height. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    public void setAdHandler(AdHandler handler) {
        this.handler = handler;
    }

    public void setContentScale(ContentScale scale) {
    }

    public void setFullscreen(boolean fullscreen) {
    }

    public void setDefaultImage(int resId) {
        setBackgroundResource(resId);
    }

    public void startLoad() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onNoData(AdView.this);
                }
            }
        });
    }
}
