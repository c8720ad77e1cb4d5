package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener: its onAdLoaded() is called once an ad has loaded. A
 * plain stand-in with no network (see README).
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }
}
