/*
 * Alternative banner listener: on load it shows a hidden banner and marks it loaded, but only when
 * it was hidden, and ignores whether controls are hidden.
 */
package com.albelio.oppor15x;

import android.view.View;

class BannerAdListener extends com.google.android.gms.ads.AdListener {
    final Wallpaper wallpaper;

    BannerAdListener(Wallpaper wallpaper) {
        this.wallpaper = wallpaper;
    }

    public void onAdLoaded() {
        if (wallpaper.adView.getVisibility() == View.GONE) {
            wallpaper.adView.setVisibility(View.VISIBLE);
            wallpaper.adLoaded = true;
        }
    }
}
