/*
 * The launcher activity is found through the package manager rather than named. Robolectric then
 * drives it through a full launch. Afterwards the grid is read and the decor view is drawn into a
 * bitmap.
 */
package com.albelio.oppor15x;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.WallpaperServer;

/**
 * The start (mvn -Pstart test): Robolectric stands in for the device. It starts the stand-in
 * server, launches the app as a tap on its launcher icon would, runs it for a few seconds, prints
 * what the screen shows and saves the screen as target/screen.png. It does the host's part; it is
 * not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void launch() throws Exception {
        // Called first so that the screen's first page request has a server to answer it.
        WallpaperServer.get();
        Context context = RuntimeEnvironment.getApplication();
        // Resolved from the manifest's launcher entry; with no such entry this is null and the
        // next line throws.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume and makes the window visible, as a real launch
        // does.
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();

        // Lets the app's threads and main looper fetch and show the first page for about five
        // seconds.
        Screens.pass(5000);

        GridView grid = activity.findViewById(R.id.gridView);
        // A null adapter means no page was shown, either because the request failed or because it
        // took longer than the wait.
        if (grid.getAdapter() == null) {
            System.out.println("The screen is still loading.");
        } else {
            StringBuilder ids = new StringBuilder();
            // Only laid-out children are read, so the ids are the cells on screen; the total comes
            // from the adapter.
            for (int i = 0; i < grid.getChildCount(); i++) {
                ids.append(' ').append(((TextView) grid.getChildAt(i).findViewById(R.id.textViewWallpaperId)).getText());
            }
            System.out.println(activity.getClass().getSimpleName() + " shows " + grid.getAdapter().getCount()
                    + " wallpapers; on screen:" + ids);
        }

        View root = activity.getWindow().getDecorView();
        // Sized from the decor view's laid-out width and height, which setup() has measured.
        Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screenshot));
        // The path is relative to the process's working directory.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/screen.png");
    }
}
