/*
 * Unlike the real AdView, loadAd here takes no AdRequest, fetches nothing, and always reports
 * onAdLoaded after 500 ms.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad service's banner: a plain bar with the word "Ad". No network: loadAd()
 * reports the ad as loaded to the listener on the main thread (see README).
 */
public class AdView extends TextView {

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.parseColor("#FFF59D"));
        setTextColor(Color.BLACK);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd() {
        // The ad arrives a moment after it is asked for.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        }, 500);
    }
}
