/*
 * Checks under Robolectric that ColumnGridLayoutManager leaves its given span count of 3 alone on
 * a phone-sized screen but changes it on a wide one once layout has run. Each test gets a new
 * manager, because JUnit builds a fresh instance per test. attach hands the manager to a new
 * RecyclerView and shows it, then idles the main looper so the first layout pass happens.
 */
package com.ralvovia.songs.fnichelb;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);

    // The view is attached before its first layout, while its width is still 0
    private RecyclerView attach() {
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(manager);
        activity.setContentView(view);
        // Before the looper is idled no layout has run, so the count must still be the 3 given to
        // the constructor.
        assertEquals(3, manager.getSpanCount());
        // The layout pass is queued on the main looper, and it is there that the count can change.
        Host.idle();
        return view;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    public void phoneKeepsTheSpanCount() {
        attach();
        assertEquals(3, manager.getSpanCount());
    }

    // The target is a third of the narrow side, 400 px: four columns of a 1600 px view match it
    @Test
    @Config(qualifiers = "w1600dp-h1200dp-land-mdpi")
    public void wideScreenTakesTheColumnCountNearestTheTargetOnceLaidOut() {
        RecyclerView view = attach();
        assertEquals(4, manager.getSpanCount());

        // Attached again, the count is worked out from the given 3 again, not from the 4 it gave
        activity.setContentView(new View(activity));
        activity.setContentView(view);
        Host.idle();
        assertEquals(4, manager.getSpanCount());
    }
}
