/*
 * These Robolectric tests run the popular-wallpapers screen (MainActivity), and where both lists
 * behave alike the Recent screen, against WallpaperServer through the helpers in Screens. Each
 * test starts activities, lets simulated time pass, and then checks the grid, toasts, started
 * intents, shared preferences and MainActivity's static settings. Expected ids are taken from the
 * server's own pages, so the assertions hold for whatever ids it serves.
 */
package com.albelio.oppor15x;

import static com.albelio.oppor15x.Screens.gridIds;
import static com.albelio.oppor15x.Screens.server;
import static com.albelio.oppor15x.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void freshProcess() {
        server();
        // These statics outlive every activity instance, so a value left by an earlier test would
        // change what the apps section shows.
        MainActivity.showCount = 0;
        MainActivity.showAppsSection = 0;
        MainActivity.showRecentApps = 0;
    }

    /**
     * Waits until at least one cell has been laid out, which is how these tests know the first
     * page has been shown.
     */
    private static GridView loadedGrid(Activity activity) {
        GridView grid = activity.findViewById(R.id.gridView);
        waitFor(() -> grid.getChildCount() > 0);
        return grid;
    }

    @Test
    public void startKeepsOneUserIdRunsTheLoadingDotsAndAppliesTheFonts() {
        // Offline, no page load interferes with the start-up checks.
        Screens.goOffline();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        String userId = Screens.preferences().getString("u", "");
        // The round trip through UUID gives back the same text only for a canonical lower-case
        // UUID.
        assertEquals(userId, UUID.fromString(userId).toString());

        TextView firstDot = activity.findViewById(R.id.textViewLoading1);
        // pass() works in whole 250 ms steps: at 750 ms (three steps) the first dot is still
        // empty, and by 1250 ms it shows a bullet.
        Screens.pass(750);
        assertEquals("", firstDot.getText().toString());
        Screens.pass(500);
        assertEquals("•", firstDot.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutLoading).getVisibility());
        Button popular = activity.findViewById(R.id.buttonPopular);
        // Robolectric's typeface shadow records the asset path the typeface was made from.
        assertEquals("fonts/Roboto-Light.ttf", shadowOf(popular.getTypeface()).getFontDescription().getFamilyName());

        // A second launch has to reuse the stored id, not make a new one.
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(userId, Screens.preferences().getString("u", ""));
    }

    @Test
    public void popularGridShowsTheFirstPageWithThumbnailsAndReadsItsSettings() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        GridView grid = loadedGrid(activity);

        assertEquals(server().page("popular", 0), gridIds(grid));
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutLoading).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutApps).getVisibility());
        // Loading sets these statics from the server: showCount to 5 and showRecentApps to 1,
        // which fits the apps section being visible.
        assertEquals(5, MainActivity.showCount);
        assertEquals(1, MainActivity.showRecentApps);
        ImageView thumbnail = grid.getChildAt(0).findViewById(R.id.imageView);
        // Asynchronously loaded; WallpaperTest waits for the same 90-pixel width on the full
        // image.
        waitFor(() -> ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 90);
    }

    @Test
    public void scrollingNearTheEndLoadsEachNextPageOnceAndAppendsIt() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        GridView grid = loadedGrid(activity);
        List<String> expected = new ArrayList<>(server().page("popular", 0));
        // A second of idle time without scrolling must not fetch page 1.
        Screens.pass(1000);
        assertEquals("no page before the user scrolls", expected.size(), grid.getAdapter().getCount());

        for (int page = 1; page <= 2; page++) {
            expected.addAll(server().page("popular", page));
            // Selecting the last item scrolls to the end and so triggers EndlessScrollListener;
            // waiting for the exact new count means exactly one page was appended.
            grid.setSelection(grid.getAdapter().getCount() - 1);
            int size = expected.size();
            waitFor(() -> grid.getAdapter().getCount() == size);
        }
        assertEquals(expected, gridIds(grid));

        // Page 3 is empty: one request goes out, and since the list does not grow, the listener's
        // loading flag stays set.
        int requests = server().requests();
        grid.setSelection(grid.getAdapter().getCount() - 1);
        Screens.pass(1000);
        assertEquals("one request for the empty page past the end", requests + 1, server().requests());
        // Going back to the top and down again sends nothing, because loading clears only when the
        // total grows.
        grid.setSelection(0);
        grid.setSelection(grid.getAdapter().getCount() - 1);
        Screens.pass(1000);
        assertEquals("none until more items arrive", requests + 1, server().requests());
    }

    /**
     * Joins the four dots' texts, so a change in any one of them gives a different string.
     */
    private static String dots(Activity activity) {
        StringBuilder dots = new StringBuilder();
        for (int id : new int[] {R.id.textViewLoading1, R.id.textViewLoading2, R.id.textViewLoading3, R.id.textViewLoading4}) {
            dots.append(((TextView) activity.findViewById(id)).getText());
        }
        return dots.toString();
    }

    @Test
    public void aFailedPageSaysSoOnEitherListAndItsDotsStopOnceTheUserLeaves() throws Exception {
        // With the server stopped every request fails; finally restarts it so later tests in the
        // same JVM have a server again.
        server().stop();
        try {
            for (Class<? extends Activity> screen : List.of(MainActivity.class, Recent.class)) {
                // Reset for each screen, so the latest toast is always this screen's own.
                ShadowToast.reset();
                Activity activity = Robolectric.setupActivity(screen);
                Screens.pass(2000);
                assertEquals("Could not load wallpapers.", ShadowToast.getTextOfLatestToast());
                // A failed first page leaves the adapter unset and the loading view up.
                assertNull(((GridView) activity.findViewById(R.id.gridView)).getAdapter());
                assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutLoading).getVisibility());

                activity.findViewById(R.id.buttonCategories).performClick();
                // Dots sampled after the screen closes must be unchanged a second later, which
                // they would not be if the animation still ran on the main looper.
                String dots = dots(activity);
                Screens.pass(1000);
                assertEquals("no dot runnable after the screen closes", dots, dots(activity));
            }
        } finally {
            server().listen();
        }
    }

    @Test
    public void offlineShowsAToastAndSendsNoRequestOnEitherList() {
        Screens.goOffline();
        int requests = server().requests();
        for (Class<? extends Activity> screen : List.of(MainActivity.class, Recent.class)) {
            ShadowToast.reset();
            Robolectric.setupActivity(screen);
            Screens.pass(1000);
            assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
        }
        // The unchanged request count shows that both screens check connectivity before any
        // request.
        assertEquals(requests, server().requests());
    }

    @Test
    public void tappingAThumbnailOpensItsWallpaper() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        GridView grid = loadedGrid(activity);
        // The second cell is tapped so that an off-by-one with the first cell would be caught.
        grid.getChildAt(1).findViewById(R.id.imageView).performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Wallpaper.class.getName(), opened.getComponent().getClassName());
        String id = server().page("popular", 0).get(1);
        assertEquals(id, opened.getStringExtra("wallpaperId"));
        // The URL must point at a full-size image whose file name is word characters ending in
        // .png.
        assertTrue(opened.getStringExtra("url").matches("https://images.example/images/full/\\w+\\.png"));
    }

    @Test
    public void navigationOpensEachScreenAndClosesThisOneButForLikes() {
        int[] buttons = {R.id.buttonCategories, R.id.buttonRecent, R.id.buttonApps, R.id.imageButtonLikes};
        Class<?>[] screens = {Categories.class, Recent.class, Apps.class, Likes.class};
        for (int i = 0; i < buttons.length; i++) {
            // A fresh main screen for each button, because every target but Likes finishes the
            // screen it was pressed on.
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            activity.findViewById(buttons[i]).performClick();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            assertNotNull("declared in the manifest", activity.getPackageManager().resolveActivity(opened, 0));
            assertEquals(screens[i] != Likes.class, activity.isFinishing());
        }

        Recent recent = Robolectric.setupActivity(Recent.class);
        // From Recent, Popular goes back to MainActivity and closes Recent.
        recent.findViewById(R.id.buttonPopular).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(recent).getNextStartedActivity().getComponent().getClassName());
        assertTrue(recent.isFinishing());
    }

    @Test
    public void appsSectionShowsOnStartAndRestartAfterAnEarlierLoad() {
        // Offline, no load sets the flags, which @Before left at 0, so the section starts hidden.
        Screens.goOffline();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        View apps = first.get().findViewById(R.id.linearLayoutApps);
        assertEquals(View.GONE, apps.getVisibility());
        first.pause().stop();
        // Set between stop and restart, the flag proves the section is evaluated again on restart,
        // not only when the activity is created.
        MainActivity.showRecentApps = 1;
        first.restart();
        assertEquals(View.VISIBLE, apps.getVisibility());

        // Only create() runs here, so the flag is already read in onCreate.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).create();
        assertEquals(View.VISIBLE, second.get().findViewById(R.id.linearLayoutApps).getVisibility());
    }

    @Test
    public void bannerShowsOnceTheAdHasLoaded() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View banner = activity.findViewById(R.id.adView);
        // Hidden at first; within 500 ms the ad reports loaded and the banner shows.
        assertFalse(banner.isShown());
        Screens.pass(500);
        assertTrue(banner.isShown());
    }
}
