/*
 * Builds the about screen from its layout and shows one mail address and two web addresses as
 * underlined blue text. On short screens it shrinks the margins. Each of the three views gets its
 * own touch listener: the text turns white while pressed and goes back to blue on release or
 * cancel. Releasing the mail view opens a chooser for a pre-filled send intent, and releasing
 * either web view opens its address with a view intent.
 */
package com.minelin.ru;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);
        setTitle("О приложении");
        
        final TextView mail = (TextView)findViewById(R.id.mail);
        // Html.fromHtml with a u tag is what draws the underline, since these plain TextViews have
        // no link styling of their own.
        mail.setText(Html.fromHtml("<u>feedback@catalog-app.example</u>"));
        mail.setTextColor(Color.BLUE);
        
        final TextView quto_url = (TextView)findViewById(R.id.url1);
        quto_url.setText(Html.fromHtml("<u>http://catalog-app.example/</u>"));
        quto_url.setTextColor(Color.BLUE);

        final TextView sense_url = (TextView)findViewById(R.id.url2);
        sense_url.setText(Html.fromHtml("<u>http://dev-studio.example/</u>"));
        sense_url.setTextColor(Color.BLUE);
        
        final TextView marg1 = (TextView)findViewById(R.id.margin1);
        // In the shortest-screen branch this one params object is shared by margin1, mail and
        // quto_url, so a new object has to be made before sense_url gets its bottom margin of 10.
        // Otherwise that margin would apply to all three.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
        // heightPixels is in pixels for the current orientation. A height of 320 takes the first
        // branch, 400 takes the second, and 800 leaves the margins from the layout file unchanged.
        final int height = getResources().getDisplayMetrics().heightPixels;
        if (height <= 320) {
            lp.setMargins(0, 0, 0 , 0);
            marg1.setLayoutParams(lp);
            mail.setLayoutParams(lp);
            quto_url.setLayoutParams(lp);
            lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, 10);
            sense_url.setLayoutParams(lp);
        } else if (height <= 480){
            // Only margin1 gets new params here. The other views keep the params from the layout.
            lp.setMargins(0, 0, 0, 15);
            marg1.setLayoutParams(lp);
        }

        mail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every event, which is what lets this view receive the
                // later UP. MOVE is ignored, so the text stays white while the finger moves. An UP
                // outside the view still counts as a release and fires the intent.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((TextView)v).setTextColor(Color.WHITE);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    ((TextView)v).setTextColor(Color.BLUE);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((TextView)v).setTextColor(Color.BLUE);
                    final Intent emailIntent = new Intent(Intent.ACTION_SEND);                                                                                                    
                    emailIntent.setType("plain/text");
                    // EXTRA_EMAIL takes an array of recipients. The subject is filled in and the
                    // body is left blank.
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@catalog-app.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Отзыв о приложении Quto");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    startActivity(Intent.createChooser(emailIntent, ""));
                }
                return true;
            }
        });

        quto_url.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((TextView)v).setTextColor(Color.WHITE);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    ((TextView)v).setTextColor(Color.BLUE);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((TextView)v).setTextColor(Color.BLUE);
                    // startActivity throws ActivityNotFoundException if no installed app handles
                    // this view intent.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://catalog-app.example/"));
                    startActivity(intent);
                }
                return true;
            }
        });
        
        sense_url.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((TextView)v).setTextColor(Color.WHITE);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    ((TextView)v).setTextColor(Color.BLUE);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((TextView)v).setTextColor(Color.BLUE);
                    // Works the same way as the quto_url listener above, with only the target
                    // address changed.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://dev-studio.example/"));
                    startActivity(intent);
                }
                return true;
            }
        });
        
    }
}
