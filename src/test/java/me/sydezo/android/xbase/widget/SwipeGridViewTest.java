/*
 * Fills SwipeGridView's grid with twelve tall cells and scrolls it to the last item. It then
 * replays an idle scroll event on the grid's own scroll listener and checks that pageNum is 1.
 */
package me.sydezo.android.xbase.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.bradeno.android.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;

import me.sydezo.android.xbase.adapter.ItemListAdapter;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SwipeGridViewTest {

    // once a short last page is in, coming to rest at the bottom asks for no page past the end
    @Test
    public void noPagePastTheEnd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SwipeGridView swipe = new SwipeGridView(activity);
        activity.setContentView(swipe);
        // The anonymous adapter starts with an empty items list and builds a fresh 200-pixel-high
        // TextView for every position, ignoring the recycled view.
        swipe.setAdp(new ItemListAdapter() {
            { items = new ArrayList(); }
            public View getView(int position, View view, ViewGroup parent) {
                TextView cell = new TextView(parent.getContext());
                cell.setHeight(200);
                return cell;
            }
        });
        // The cast picks the interface the lambda implements; the listener does nothing, it only
        // has to be set.
        swipe.setOnRefreshListener((SwipeGridView.OnRefreshListener) () -> { });
        swipe.appendData(Collections.nCopies(12, "书"));
        GridView grid = swipe.getGridView();
        grid.setSelection(grid.getCount() - 1);
        // Waits until layout after setSelection has settled and the last item is on screen, so the
        // replayed event finds the grid at its bottom.
        TestApp.waitFor(() -> !grid.isLayoutRequested() && grid.getLastVisiblePosition() == grid.getCount() - 1);
        ((AbsListView.OnScrollListener) ReflectionHelpers.getField(grid, "mOnScrollListener")).onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(1, swipe.pageNum);
    }
}
