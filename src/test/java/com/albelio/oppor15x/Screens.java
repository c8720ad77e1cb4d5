/*
 * These helpers hand the tests the shared server, the app's "Preferences" store and a way to drop
 * the network. Time is simulated in 250 ms steps, and each step both advances the main looper's
 * clock and sleeps briefly in real time, so background network and image threads can post their
 * results before the next check.
 */
package com.albelio.oppor15x;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.WallpaperServer;

/** What the tests share: the stand-in server, time passing as the app's threads work, the grid. */
final class Screens {

    private Screens() {
    }

    /**
     * A failed start becomes an AssertionError, so callers need not declare a checked exception
     * and the test fails with a clear message.
     */
    static WallpaperServer server() {
        try {
            return WallpaperServer.get();
        } catch (Exception e) {
            throw new AssertionError("the stand-in server did not start", e);
        }
    }

    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
    }

    static void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network the app finds no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /** Lets about the given time pass on the main looper and for the app's other threads. */
    static void pass(int millis) {
        // Integer division: pass(1000) is four steps, and anything under 250 ms does nothing.
        for (int i = 0; i < millis / 250; i++) {
            step();
        }
    }

    /** Runs the main looper, time advancing, until the condition holds; fails after about 15 s. */
    static void waitFor(BooleanSupplier condition) {
        // 300 steps give 75 s of looper time but only about 15 s of real sleep; the final assert
        // checks the condition once more, so a success on the last step still passes.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            step();
        }
        assertTrue("waited in vain", condition.getAsBoolean());
    }

    private static void step() {
        // Runs every message due within the next 250 ms of looper time; the 50 ms sleep then gives
        // other threads real time to post more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // step() cannot throw a checked exception, so an interrupt fails the test instead.
            throw new AssertionError(e);
        }
    }

    /** The wallpaper ids that the grid's adapter holds, in order. */
    static List<String> gridIds(GridView grid) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            // Asks the adapter itself for each item's view, so the ids cover every loaded item,
            // not only cells on screen.
            ids.add(((TextView) grid.getAdapter().getView(i, null, grid)
                    .findViewById(R.id.textViewWallpaperId)).getText().toString());
        }
        return ids;
    }
}
