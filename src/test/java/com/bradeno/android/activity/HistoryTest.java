/*
 * Covers the browsing-history screen and History.addHistory, which keeps the list as JSON under
 * the "history" preference. Opening book details adds entries and the Me tab opens History. The
 * tests drive History's SwipeListView rows and read the stored JSON back through saved().
 * History's static cache is cleared before each test.
 */
package com.bradeno.android.activity;

import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.bradeno.android.R;
import com.bradeno.android.TestApp;
import com.bradeno.android.adapter.HistoryAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.sydezo.android.xbase.util.PreferenceStore;
import me.sydezo.android.xbase.widget.SwipeListView;

import static com.bradeno.android.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Before
    public void freshProcess() {
        ReflectionHelpers.setStaticField(History.class, "historyList", null); // history is read once per process
    }

    /**
     * Reads the stored history as the app last wrote it, defaulting to an empty array when nothing
     * was saved.
     */
    List saved() {
        return JSON.parseArray(PreferenceStore.getString("history", "[]"));
    }

    /** Scrolls row i into view and returns its holder as the list laid it out. */
    static HistoryAdapter.HistoryViewHolder row(SwipeListView swipe, int i) {
        ListView lv = swipe.getListView();
        lv.setSelection(i);
        // setSelection only asks for a layout, so this waits until layout has run and row i is
        // among the visible children. The child index is then i minus the first visible position.
        TestApp.waitFor(() -> !lv.isLayoutRequested() && lv.getFirstVisiblePosition() <= i && i <= lv.getLastVisiblePosition());
        return (HistoryAdapter.HistoryViewHolder) lv.getChildAt(i - lv.getFirstVisiblePosition()).getTag();
    }

    // J28
    @Test
    public void listOpenDeleteOneAndClear() {
        Index index = TestApp.index();
        List<Map> books = TestApp.books();
        // The later of the two books becomes row 0 because history is newest first.
        BookDetailTest.open(books.get(0));
        BookDetailTest.open(books.get(1));
        index.findViewById(R.id.rbMe).performClick();
        Me.instance.getView().findViewById(R.id.history).performClick();
        History history = Robolectric.buildActivity(History.class, shadowOf(index).getNextStartedActivity()).setup().get();
        SwipeListView swipe = history.findViewById(R.id.swipe);
        assertEquals(2, swipe.getAdp().getCount());
        assertEquals(books.get(1).get("name"), row(swipe, 0).nameView.getText().toString());

        row(swipe, 0).root.performClick();
        assertEquals(BookDetail.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
        // Tapping a row hands its own map to BookDetail.bookInfo, so the same object is expected,
        // not an equal copy.
        assertSame(swipe.getAdp().getItem(0), BookDetail.bookInfo);

        assertTrue(row(swipe, 1).root.performLongClick()); // consumed: lifting the finger opens no book as well
        assertEquals("是否删除: " + books.get(0).get("name"), text(ShadowDialog.getLatestDialog(), R.id.msg));
        // Confirming removes the row from both the list and the saved JSON, leaving one of the
        // two.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertEquals(1, swipe.getAdp().getCount());
        assertEquals(1, saved().size());

        history.findViewById(R.id.tools).performClick();
        assertEquals("是否清空所有浏览历史?", text(ShadowDialog.getLatestDialog(), R.id.msg));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertEquals(0, saved().size());
        assertEquals(1, swipe.getListView().getCount()); // the list was told: only its footer row is left
        assertEquals(View.GONE, swipe.getListView().getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.tools).getVisibility());
    }

    // Browsing-history rules: newest first, at most 500, a book already there is neither added again nor moved
    @Test
    public void keeps500AndDoesNotMoveRepeats() {
        // This adds ids 0 to 500, which is 501 books, one more than the cap, so the oldest, id 0,
        // is dropped.
        for (int i = 0; i <= 500; i++) {
            Map book = new HashMap();
            book.put("id", i);
            book.put("name", "b" + i);
            History.addHistory(TestApp.app(), book);
        }
        Map again = new HashMap();
        again.put("id", 250);
        again.put("name", "again");
        // Re-adding id 250 under a new name changes nothing: the book stays at index 250 (500
        // minus 250 in a newest-first list) with its first name, b250.
        History.addHistory(TestApp.app(), again);
        List h = saved();
        assertEquals(500, h.size());
        assertEquals(500, ((Map) h.get(0)).get("id"));
        assertEquals(1, ((Map) h.get(499)).get("id"));
        assertEquals("b250", ((Map) h.get(250)).get("name"));
    }
}
