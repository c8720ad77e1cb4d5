/*
 * Reveals Recent's banner once an ad loads, by switching its adView from gone to visible.
 */
package com.albelio.oppor15x;

import android.view.View;

class RecentAdListener extends com.google.android.gms.ads.AdListener {
	final Recent recent;

	RecentAdListener(Recent recent) {
		this.recent = recent;
	}

	public void onAdLoaded() {
		// DISPLAY AD
		if (recent.adView.getVisibility() == View.GONE) {
			recent.adView.setVisibility(View.VISIBLE);
		}
	}
}
