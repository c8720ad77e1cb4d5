/*
 * Banner listener for the wallpaper screen: on load it marks the banner loaded and shows it,
 * unless the user has hidden the screen's controls.
 */
package com.albelio.oppor15x;

import android.view.View;

class AdLoadedListener extends com.google.android.gms.ads.AdListener {
    final Wallpaper wallpaper;

    AdLoadedListener(Wallpaper wallpaper) {
        this.wallpaper = wallpaper;
    }

    public void onAdLoaded() {
        wallpaper.adLoaded = true;

        if (wallpaper.adView.getVisibility() == View.GONE && !wallpaper.controlsHidden) {
            wallpaper.adView.setVisibility(View.VISIBLE);
        }
    }
}
