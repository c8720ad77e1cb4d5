/*
 * Shows the wallpaper screen's interstitial as soon as it finishes loading, after checking that it
 * reports itself loaded.
 */
package com.albelio.oppor15x;

class InterstitialAdListener extends com.google.android.gms.ads.AdListener {
    final Wallpaper wallpaper;

    InterstitialAdListener(Wallpaper wallpaper) {
        this.wallpaper = wallpaper;
    }

    public void onAdLoaded() {
        if (wallpaper.interstitialAd.isLoaded()) {
            wallpaper.interstitialAd.show();
        }
    }
}
