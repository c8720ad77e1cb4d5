/*
 * These tests cover the single-wallpaper screen, opened with the same extras a grid tap sends.
 * Before each test a fresh random user id is stored under "u", so the server's like records never
 * mix between tests. Likes are checked both in the app's encrypted "al" preference, read with
 * StringCrypto and KEY, and on WallpaperServer, whose per-action counts are read before and after
 * a tap. Robolectric shadows show the wallpaper manager, permissions, dialogs, toasts and the
 * media scanner.
 */
package com.albelio.oppor15x;

import static com.albelio.oppor15x.Screens.preferences;
import static com.albelio.oppor15x.Screens.server;
import static com.albelio.oppor15x.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.crypto.util.StringCrypto;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    /**
     * Must match the key the app uses, or the likes seeded and read here would not decrypt.
     */
    private static final String KEY = "YOUR_ENCRYPTION_KEY";
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * The heart's tint for a liked wallpaper; assertEquals compares it with the heart's filter by
     * color and mode.
     */
    private static final PorterDuffColorFilter RED =
            new PorterDuffColorFilter(Color.parseColor("#F44336"), PorterDuff.Mode.SRC_IN);

    private String userId;

    @Before
    public void freshUser() {
        server();
        userId = UUID.randomUUID().toString();
        // commit() writes synchronously, so the activity opened next reads this id.
        preferences().edit().putString("u", userId).commit();
    }

    /** Opens the wallpaper screen as a tap in a grid does, and waits for its image. */
    private static Wallpaper open(String wallpaperId, String image) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Wallpaper.class)
                .putExtra("wallpaperId", wallpaperId)
                .putExtra("url", "https://images.example/images/full/" + image);
        Wallpaper activity = Robolectric.buildActivity(Wallpaper.class, intent).setup().get();
        // Images named "missing…" never arrive, so waiting for them would only fail the test.
        if (!image.startsWith("missing")) {
            ImageView shown = activity.findViewById(R.id.imageView);
            // The instanceof check guards the cast while the view holds no bitmap drawable yet.
            waitFor(() -> shown.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 90);
        }
        return activity;
    }

    private static Wallpaper open(String wallpaperId) {
        return open(wallpaperId, "blue.png");
    }

    private static ImageButton heart(Wallpaper activity) {
        return activity.findViewById(R.id.imageButtonLike);
    }

    private static String storedLikes() throws Exception {
        // Decrypts the app's stored likes, a comma-separated id list as seeded in the first test.
        return StringCrypto.decrypt(KEY, preferences().getString("al", ""));
    }

    @Test
    public void showsTheImageAndTheHeartRedForAStoredLike() throws Exception {
        // Seeds 105 and 110, so 110 opens red and 111, not in the list, opens with no filter.
        preferences().edit().putString("al", StringCrypto.encrypt(KEY, "105,110")).commit();
        assertEquals(RED, heart(open("110")).getColorFilter());
        assertNull(heart(open("111")).getColorFilter());
    }

    @Test
    public void setMakesItTheDeviceWallpaperAndTellsTheServer() {
        Wallpaper activity = open("112");
        // Read before the tap, so the later wait demands exactly one more set action.
        int sets = server().actions("set", "112");
        activity.findViewById(R.id.imageButtonSet).performClick();
        // The bar shows while the wallpaper is being set, and the button is back once the toast
        // appears.
        assertTrue(activity.findViewById(R.id.progressBarSet).isShown());
        waitFor(() -> "Wallpaper set".equals(ShadowToast.getTextOfLatestToast()));

        // Robolectric's WallpaperManager shadow keeps the bitmap set for the home screen, so a
        // non-null one means the set reached it.
        assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertTrue(activity.findViewById(R.id.imageButtonSet).isShown());
        waitFor(() -> server().actions("set", "112") == sets + 1);
        // "sd" counts sets and downloads: here it goes from 0 to 1, and the rate tests show the
        // fifth one brings up the dialog.
        assertEquals(1, preferences().getInt("sd", 0));
    }

    @Test
    public void setSaysTryAgainWhenTheImageCannotBeHad() {
        // The image never loaded, so the set fails and the button comes back without the bar.
        Wallpaper activity = open("121", "missing.png");
        activity.findViewById(R.id.imageButtonSet).performClick();
        waitFor(() -> "Please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.findViewById(R.id.imageButtonSet).isShown());
        assertFalse(activity.findViewById(R.id.progressBarSet).isShown());
    }

    @Test
    public void downloadAsksForStorageThenSavesAJpegAndTellsTheServer() {
        // Denied first so the tap must ask; granting and calling the result callback by hand then
        // plays the user's answer.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        Wallpaper activity = open("115");
        activity.findViewById(R.id.imageButtonDownload).performClick();
        assertArrayEquals(new String[] {STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        waitFor(() -> "Wallpaper downloaded".equals(ShadowToast.getTextOfLatestToast()));
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Wallpapers for Note 9");
        // listFiles() gives null if the folder was never made, so a failed save fails here.
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("image/jpeg"));

        waitFor(() -> server().actions("download", "115") == 1);
        assertEquals(1, preferences().getInt("sd", 0));
        // Permission is already granted, so the second tap downloads at once, adding one both to
        // the server's count and to "sd".
        activity.findViewById(R.id.imageButtonDownload).performClick();
        waitFor(() -> server().actions("download", "115") == 2);
        assertEquals(2, preferences().getInt("sd", 0));
    }

    @Test
    public void downloadFinishesWhenMemoryIsReclaimedWhileTheImageLoads() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Wallpaper activity = open("122", "teal.png");
        // Invalidating drops the image from Picasso's memory cache, so the download has to load it
        // again while System.gc() runs; Picasso keeps targets by weak reference, and the download
        // must still finish.
        Picasso.with(activity).invalidate("https://images.example/images/full/teal.png");
        activity.findViewById(R.id.imageButtonDownload).performClick();
        System.gc();
        waitFor(() -> "Wallpaper downloaded".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void likeAndUnlikeToggleTheHeartTellTheServerAndOutliveTheScreen() throws Exception {
        Wallpaper first = open("113");
        heart(first).performClick();
        assertEquals(RED, heart(first).getColorFilter());
        waitFor(() -> server().liked(userId, "113"));
        // A new screen for the same id must read the like back from preferences.
        first.finish();

        Wallpaper again = open("113");
        assertEquals(RED, heart(again).getColorFilter());
        heart(again).performClick();
        assertNull(heart(again).getColorFilter());
        waitFor(() -> !server().liked(userId, "113"));
        // After the unlike the stored list is empty text, not merely without 113.
        assertEquals("", storedLikes());
    }

    @Test
    public void theServersLikeAnswerWinsAndIsKept() throws Exception {
        heart(open("114")).performClick();
        waitFor(() -> server().liked(userId, "114"));
        // With the local record gone, only the server still knows of the like.
        preferences().edit().remove("al").commit();

        Wallpaper activity = open("114");
        assertNull(heart(activity).getColorFilter());
        // Once the server has answered, the heart has no filter, the server holds no like and the
        // stored list is empty.
        heart(activity).performClick();
        waitFor(() -> heart(activity).getColorFilter() == null);
        assertFalse(server().liked(userId, "114"));
        assertEquals("", storedLikes());
        assertNull(heart(open("114")).getColorFilter());
    }

    @Test
    public void tappingTheImageHidesAndShowsTheBarsAndTheBanner() {
        Wallpaper activity = open("116");
        View banner = activity.findViewById(R.id.adView);
        // The banner must be showing first, or the GONE and VISIBLE checks below would not test
        // the tap.
        waitFor(banner::isShown);
        int[] bars = {R.id.linearLayoutTop, R.id.linearLayoutBottom, R.id.adView};

        activity.findViewById(R.id.imageView).performClick();
        for (int bar : bars) {
            assertEquals(View.GONE, activity.findViewById(bar).getVisibility());
        }
        activity.findViewById(R.id.imageView).performClick();
        for (int bar : bars) {
            assertEquals(View.VISIBLE, activity.findViewById(bar).getVisibility());
        }
    }

    @Test
    public void backButtonAndBackKeyCloseTheScreen() {
        Wallpaper activity = open("117");
        activity.findViewById(R.id.imageButtonBack).performClick();
        assertTrue(activity.isFinishing());

        Wallpaper other = open("117");
        // Activity handles back on key up after a tracked key down, so both events are sent.
        other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(other.isFinishing());
    }

    @Test
    public void interstitialShowsOnceLoaded() {
        open("118");
        // The interstitial shows as a dialog whose content's first child reads "Ad".
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertEquals("Ad", ((TextView) content.getChildAt(0)).getText().toString());
    }

    /**
     * Valid only with "sd" set to 4 first: this tap is the fifth set and must bring up the dialog
     * at once.
     */
    private static Dialog rateDialogAfterTheFifthSet(Wallpaper activity) {
        activity.findViewById(R.id.imageButtonSet).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.buttonRate));
        return dialog;
    }

    @Test
    public void rateOpensTheStorePageAndStopsTheCounting() {
        preferences().edit().putInt("sd", 4).commit();
        Wallpaper activity = open("119");
        Dialog dialog = rateDialogAfterTheFifthSet(activity);
        dialog.findViewById(R.id.buttonRate).performClick();

        assertFalse(dialog.isShowing());
        // Rate stores "r" as 1, and afterwards a set leaves "sd" at 0, so counting has stopped.
        assertEquals(1, preferences().getInt("r", 0));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.albelio.oppor15x", store.getDataString());
        Screens.pass(500);
        activity.findViewById(R.id.imageButtonSet).performClick();
        assertEquals(0, preferences().getInt("sd", 0));
    }

    @Test
    public void laterKeepsTheCountingAndNoStopsIt() {
        preferences().edit().putInt("sd", 4).commit();
        Wallpaper activity = open("120");
        rateDialogAfterTheFifthSet(activity).findViewById(R.id.buttonLater).performClick();
        // Later stores "r" as 3 and resets "sd", so the next set counts it to 1; No stores 2, and
        // the next set leaves "sd" at 0.
        assertEquals(3, preferences().getInt("r", 0));
        Screens.pass(500);
        activity.findViewById(R.id.imageButtonSet).performClick();
        assertEquals(1, preferences().getInt("sd", 0));

        // A new screen with "sd" again at 4 brings the dialog back for the No case.
        preferences().edit().putInt("sd", 4).commit();
        activity = open("120");
        rateDialogAfterTheFifthSet(activity).findViewById(R.id.buttonNo).performClick();
        assertEquals(2, preferences().getInt("r", 0));
        Screens.pass(500);
        activity.findViewById(R.id.imageButtonSet).performClick();
        assertEquals(0, preferences().getInt("sd", 0));
    }
}
