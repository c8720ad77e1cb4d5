package com.albelio.oppor15x;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.WallpaperServer;

/** What the tests share: the stand-in server, waiting as the app's threads work, and the grid's ids. */
final class Screens {

    private Screens() {
    }

    static WallpaperServer server() {
        try {
            return WallpaperServer.get();
        } catch (Exception e) {
            throw new AssertionError("the stand-in server did not start", e);
        }
    }

    /** Runs the main looper, time advancing, until the condition holds; fails after about 15 s. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("waited in vain", condition.getAsBoolean());
    }

    /** The wallpaper ids that the grid's adapter holds, in order. */
    static List<String> gridIds(GridView grid) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            ids.add(((TextView) grid.getAdapter().getView(i, null, grid)
                    .findViewById(R.id.textViewWallpaperId)).getText().toString());
        }
        return ids;
    }
}
