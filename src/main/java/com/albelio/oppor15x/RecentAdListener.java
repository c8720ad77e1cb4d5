package com.albelio.oppor15x;

import android.view.View;

class RecentAdListener extends com.google.android.gms.ads.a {
	final Recent recent;

	RecentAdListener(Recent recent) {
		this.recent = recent;
	}

	public void a() {
		// DISPLAY AD
		if (recent.adView.getVisibility() == View.GONE) {
			// Only GONE is switched to VISIBLE; INVISIBLE stays as it is.
			recent.adView.setVisibility(View.VISIBLE);
		}
	}
}
