package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this Android 16 class in its methods, and the
 * SDK 35 runtime that runs the tests lacks it; without a class of this name, WallpaperManager can't
 * be used under Robolectric at all. Nothing calls it.
 */
public final class WallpaperDescription {
}
