package com.albelio.oppor15x;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void popularGridShowsTheFirstPage() {
        Screens.server();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        GridView grid = activity.findViewById(R.id.gridView);
        Screens.waitFor(() -> grid.getAdapter() != null);
        assertEquals(Screens.server().page("popular", 0), Screens.gridIds(grid));
    }
}
