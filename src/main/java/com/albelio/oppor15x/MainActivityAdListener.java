/*
 * Reveals MainActivity's banner once an ad loads, by switching its adView from gone to visible.
 */
package com.albelio.oppor15x;

import android.view.View;

class MainActivityAdListener extends com.google.android.gms.ads.AdListener {
	final MainActivity activity;

	MainActivityAdListener(MainActivity activity) {
		this.activity = activity;
	}

	public void onAdLoaded() {
		// DISPLAY AD
		if (activity.adView.getVisibility() == View.GONE) {
			activity.adView.setVisibility(View.VISIBLE);
		}
	}
}
