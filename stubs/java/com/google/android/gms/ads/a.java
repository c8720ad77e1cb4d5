package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener, under the name the app's code gives it: its a() is
 * called once an ad has loaded. A plain stand-in with no network (see README).
 */
public abstract class a {

    public void a() {
    }
}
