/*
 * Checks the span count ColumnGridLayoutManager settles on for a grid 2000 px wide with a base
 * count of 3. A large 1200 dp screen is expected to give 5 columns and a normal screen the base 3,
 * and a second layout after re-attaching must not change the result.
 */
package com.velvino.lguipankoffln;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** A screen of the app holding a 2000 px wide grid with base count 3, once laid out. */
    private static RecyclerView laidOutGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        FrameLayout content = new FrameLayout(activity);
        // The width is fixed in pixels, so the count depends only on each test's screen
        // qualifiers.
        content.addView(recyclerView, new FrameLayout.LayoutParams(2000, FrameLayout.LayoutParams.MATCH_PARENT));
        activity.setContentView(content);
        // Runs the pending layout pass so the manager sees the width before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, recyclerView.getWidth());
        return recyclerView;
    }

    private static int spanCount(RecyclerView grid) {
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void aLargeScreenTakesTheCountNearestItsTileWidth() {
        // Confirms that the qualifier reached DisplayUtils before the test relies on it.
        assertEquals(1200, DisplayUtils.getScreenWidth(Robolectric.buildActivity(Activity.class).get()));
        RecyclerView grid = laidOutGrid();
        assertEquals(5, spanCount(grid));

        FrameLayout content = (FrameLayout) grid.getParent();
        // Detaching and re-attaching forces another layout on the same manager; the count must
        // stay at 5.
        content.removeView(grid);
        content.addView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, spanCount(grid));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void otherScreensKeepTheBaseCount() {
        assertEquals(3, spanCount(laidOutGrid()));
    }
}
