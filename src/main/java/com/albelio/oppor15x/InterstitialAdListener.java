package com.albelio.oppor15x;

class InterstitialAdListener extends com.google.android.gms.ads.a {
    final Wallpaper wallpaper;

    InterstitialAdListener(Wallpaper wallpaper) {
        super();
        this.wallpaper = wallpaper;
    }

    public void a() {
        if (wallpaper.interstitialAd.a()) {
            wallpaper.interstitialAd.b();
        }
    }
}
