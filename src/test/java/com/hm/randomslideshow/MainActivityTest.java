/*
 * Checks MainActivity's grid of saved slideshows. Three slideshows saved out of time order are
 * listed oldest first, and the empty-state text is hidden. With none saved, that text is visible
 * and the grid is empty. Each test starts the activity through start, which waits for its listTask
 * to finish before reading the grid.
 */
package com.hm.randomslideshow;

import static com.hm.randomslideshow.TestSupport.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        newProcess();
    }

    private MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> taskDone(activity, "listTask"));
        return activity;
    }

    /**
     * Asks the adapter to build the cell, so the name can be read without the grid being laid out.
     */
    private static String nameAt(GridView grid, int position) {
        View cell = grid.getAdapter().getView(position, null, grid);
        return ((TextView) cell.findViewById(R.id.ss_name)).getText().toString();
    }

    @Test
    public void listsSavedSlideshowsOldestFirst() {
        // The second argument is the saved file's time in milliseconds. Saving in the order newer,
        // oldest, middle shows the grid sorts by that time and not by the order of saving.
        saveSlideshow("newer", 3_000_000_000_000L, false);
        saveSlideshow("oldest", 1_000_000_000_000L, false);
        saveSlideshow("middle", 2_000_000_000_000L, false);
        MainActivity activity = start();
        GridView grid = activity.findViewById(R.id.ss_grid);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("oldest", nameAt(grid, 0));
        assertEquals("middle", nameAt(grid, 1));
        assertEquals("newer", nameAt(grid, 2));
        assertEquals(View.GONE, activity.findViewById(R.id.no_slideshow).getVisibility());
    }

    @Test
    public void showsTheNoSlideshowTextWithoutSlideshows() {
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_slideshow).getVisibility());
        assertEquals(0, ((GridView) activity.findViewById(R.id.ss_grid)).getAdapter().getCount());
    }
}
