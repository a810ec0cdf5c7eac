/*
 * Checks that ViewPagerAdapter.setViews swaps a pager's pages for a new, shorter list. The pager
 * is attached to the activity, and the main looper is idled after setAdapter and after setViews,
 * so layout and the adapter change are applied before the children are counted.
 */
package me.sydezo.android.xbase.adapter;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerAdapterTest {

    // a shorter list of new views replaces the pages shown
    @Test
    public void setViewsReplacesThePages() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        activity.setContentView(pager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(null, Arrays.asList(new View(activity), new View(activity)));
        pager.setAdapter(adapter);
        ShadowLooper.idleMainLooper();
        View page = new View(activity);
        adapter.setViews(Arrays.asList(page));
        ShadowLooper.idleMainLooper();
        // Both old pages are gone; the new view is the only child.
        assertEquals(1, pager.getChildCount());
        assertSame(page, pager.getChildAt(0));
    }
}
