/*
 * The Recent screen is driven against WallpaperServer with the Screens helpers. These tests check
 * its first page and its paging, the wallpaper intent a tap sends, and how MainActivity's two
 * static flags decide whether its apps section shows.
 */
package com.albelio.oppor15x;

import static com.albelio.oppor15x.Screens.gridIds;
import static com.albelio.oppor15x.Screens.server;
import static com.albelio.oppor15x.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecentTest {

    @Test
    public void recentGridLoadsNewestFirstPagesOnOpensAWallpaperAndShowsTheBanner() {
        // Starts or reuses the server before the screen's first request, as this class has no
        // @Before.
        server();
        Recent activity = Robolectric.setupActivity(Recent.class);
        GridView grid = activity.findViewById(R.id.gridView);
        waitFor(() -> grid.getChildCount() > 0);
        List<String> expected = new ArrayList<>(server().page("recent", 0));
        // Checking that 130 comes first pins the order of the recent page, not only the set of
        // ids.
        assertEquals("130", expected.get(0));
        assertEquals(expected, gridIds(grid));
        waitFor(() -> activity.findViewById(R.id.adView).isShown());

        expected.addAll(server().page("recent", 1));
        grid.setSelection(grid.getAdapter().getCount() - 1);
        waitFor(() -> grid.getAdapter().getCount() == expected.size());
        assertEquals(expected, gridIds(grid));

        grid.getChildAt(0).findViewById(R.id.imageView).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Wallpaper.class.getName(), opened.getComponent().getClassName());
        // After scrolling, child 0 is the first visible position rather than item 0, so the
        // expected id is looked up by that position.
        assertEquals(expected.get(grid.getFirstVisiblePosition()), opened.getStringExtra("wallpaperId"));
    }

    @Test
    public void appsSectionShowsWhenEitherFlagIsOne() {
        // Offline, no settings load can overwrite the flags set below. {1,0} and {0,1} must show
        // the section and {0,0} must hide it.
        Screens.goOffline();
        int[][] flags = {{1, 0}, {0, 1}, {0, 0}};
        for (int[] flag : flags) {
            MainActivity.showAppsSection = flag[0];
            MainActivity.showRecentApps = flag[1];
            Recent activity = Robolectric.setupActivity(Recent.class);
            int expected = flag[0] + flag[1] > 0 ? View.VISIBLE : View.GONE;
            assertEquals(expected, activity.findViewById(R.id.linearLayoutApps).getVisibility());
        }
    }
}
