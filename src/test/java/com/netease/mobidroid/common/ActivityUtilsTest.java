/*
 * Tests how ActivityUtils names views and matches pages in a MainActivity under Robolectric: by
 * resource id name or by index path, and by class name or a per-screen variable name.
 */
package com.netease.mobidroid.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.netease.huke.MainActivity;
import com.netease.mobidroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityUtilsTest {

    @Test
    public void aViewIsNamedByItsIdElseByItsPathFromTheNearestNamedParent() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        TextView named = new TextView(activity);
        named.setId(R.id.experiment_var_list);
        layout.addView(named);
        layout.addView(new TextView(activity));
        activity.setContentView(layout);
        // A view with an id is named by that id's resource entry name.
        assertEquals("experiment_var_list", ActivityUtils.getViewId(activity, named));
        // A view without an id is named by its index path from the content frame; the layout has
        // no id either, so the path runs through it.
        assertEquals("content/FrameLayout[0]/TextView[1]", ActivityUtils.getViewId(activity, layout.getChildAt(1)));
        // View.NO_ID has no name, so null is returned.
        assertNull(ActivityUtils.getIdName(activity, View.NO_ID));
    }

    @Test
    public void aPageMatchesByItsIdOrItsPerScreenVariable() {
        // The activity is only created, never moved through its lifecycle.
        Activity activity = Robolectric.buildActivity(MainActivity.class).get();
        assertTrue(ActivityUtils.matchesPage("com.netease.huke.MainActivity", activity));
        // Both the class name and the class name prefixed with "%" match the page; "%color" does
        // not.
        assertTrue(ActivityUtils.matchesPage("%com.netease.huke.MainActivity", activity));
        assertFalse(ActivityUtils.matchesPage("%color", activity));
        // The activity has never been resumed, so it does not count as the current page, even for
        // the matching name.
        assertFalse(ActivityUtils.isCurrentPage("%com.netease.huke.MainActivity", activity));
    }
}
