/*
 * Tests the shelf tab of Index: paging with refresh and load-more, opening a book, the long-press
 * menu with its detail, pin, remove and clear actions, and the window dimming while the menu
 * shows. Each test opens Index with a new account and waits for the empty shelf; fill then adds
 * every server book through Bookshelf.addBook. Rows are taken from the laid-out ListView so clicks
 * and touches run through the real list. The refresh listener and the scroll listener are reached
 * by reflection instead of simulated gestures.
 */
package com.bradeno.android.activity;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bradeno.android.R;
import com.bradeno.android.TestApp;
import com.bradeno.android.adapter.BookAdapter2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.sydezo.android.xbase.widget.SwipeListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookshelfTest {
    /**
     * Set anew before every test; root is the shelf fragment's view and swipe its paged list.
     */
    Index index;
    View root;
    SwipeListView swipe;

    @Before
    public void start() {
        index = TestApp.index();
        root = Bookshelf.instance.getView();
        swipe = root.findViewById(R.id.swipe);
        // The empty view shows only after the first page load has returned.
        TestApp.waitFor(() -> root.findViewById(R.id.noData).getVisibility() == View.VISIBLE);
    }

    /** The server's books, each put on the shelf through the shelf's own addBook. */
    List<Map> fill() {
        List<Map> books = TestApp.books();
        for (Map b : books) Bookshelf.instance.addBook(b);
        // The adds finish asynchronously, so the test waits until the adapter holds every book.
        TestApp.waitFor(() -> swipe.getAdp().getCount() == books.size());
        return books;
    }

    /** Scrolls row i into view and returns it as the list laid it out. */
    View row(int i) {
        ListView lv = swipe.getListView();
        // setSelection only requests a layout. Waiting until the layout has run and i is in the
        // visible range makes the child exist.
        lv.setSelection(i);
        TestApp.waitFor(() -> !lv.isLayoutRequested() && lv.getFirstVisiblePosition() <= i && i <= lv.getLastVisiblePosition());
        // Child views are indexed from the first visible row, not from the adapter position.
        return lv.getChildAt(i - lv.getFirstVisiblePosition());
    }

    Map item(int i) {
        return (Map) swipe.getAdp().getItem(i);
    }

    /** The pull-down gesture's end: SwipeRefreshLayout calls the list's refresh listener. */
    void pull() {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    String footer() {
        ListView lv = swipe.getListView();
        // The second child of the list adapter's last position carries the loading status text.
        View v = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
        return ((TextView) ((android.view.ViewGroup) v).getChildAt(1)).getText().toString();
    }

    // J16
    @Test
    public void pagesRefreshLoadMoreAndEmptyView() {
        // The empty shelf's button switches Index to the types tab.
        root.findViewById(R.id.go).performClick();
        assertEquals(R.id.rbType, index.tabMenu.getCheckedRadioButtonId());

        List<Map> books = fill();
        // With pages of 5, page 1 holds 5 books and the rest need a second page.
        swipe.pageSize = 5; // the server holds fewer books than a page of 20
        pull();
        TestApp.waitFor(() -> swipe.getAdp().getCount() == 5);
        // While more pages may follow, the footer shows the loading text; after the last page it
        // shows the all-loaded text.
        assertEquals("数据加载中...", footer());
        // pageIndex is advanced before onLoadMore, so the second page is requested.
        swipe.pageIndex++;
        swipe.getOnRefreshListener().onLoadMore();
        TestApp.waitFor(() -> swipe.getAdp().getCount() == books.size());
        assertEquals("已全部加载完毕", footer());
        assertFalse(swipe.hasMore);
        Bookshelf.needsRefresh = true; // as after a third-party login: coming back to the tab reloads page 1
        index.findViewById(R.id.rbShelf).performClick();
        // Returning to the tab reloads from page 1, so only the first 5 books come back.
        TestApp.waitFor(() -> swipe.getAdp().getCount() == 5);
    }

    // with the whole shelf in, coming to rest at its bottom asks for no page past the end
    @Test
    public void noPagePastTheEnd() {
        fill();
        ListView lv = swipe.getListView();
        // Brings the last row into view, so the list rests at its bottom.
        row(lv.getCount() - 1);
        ((AbsListView.OnScrollListener) ReflectionHelpers.getField(lv, "mOnScrollListener")).onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // With every book already on page 1, resting at the bottom must leave pageIndex at 1, so
        // no further page was requested.
        assertEquals(1, swipe.pageIndex);
    }

    // J17
    @Test
    public void tapOpensTheReader() {
        fill();
        // A real click on the laid-out row goes through the list's item-click handling.
        row(2).performClick();
        Intent next = shadowOf(index).getNextStartedActivity();
        assertEquals(Reader.class.getName(), next.getComponent().getClassName());
        // Shelf entries nest the book's Map under "book", and that Map is what Reader receives
        // through its static field.
        assertSame(item(2).get("book"), Reader.book);
    }

    PopupWindow menu(int i) {
        // The long click shows the menu as a PopupWindow, which Robolectric records on the
        // application.
        row(i).performLongClick();
        PopupWindow w = shadowOf(TestApp.app()).getLatestPopupWindow();
        assertTrue(w.isShowing());
        return w;
    }

    // Holding a row, then lifting the finger, opens the menu and not the reader as well
    @Test
    public void longPressOpensOnlyTheMenu() {
        fill();
        View r = row(1);
        // The sequence is a press, a wait of twice the long-press timeout, then a lift. The long
        // press fires during the wait, and the lift must not also count as a click.
        r.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() * 2L, TimeUnit.MILLISECONDS);
        r.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(TestApp.app()).getLatestPopupWindow().isShowing());
        // No started activity means the lift did not also open the reader.
        assertEquals(null, shadowOf(index).getNextStartedActivity());
    }

    // J18
    @Test
    public void pinAndUnpinMoveBetweenGroups() {
        fill();
        // x is at row 2 and y at row 1. Later checks compare the same Map objects as they change
        // position.
        Map x = item(2), y = item(1);
        View m = menu(2).getContentView();
        assertEquals(((Map) x.get("book")).get("name"), ((TextView) m.findViewById(R.id.title)).getText().toString());
        m.findViewById(R.id.detail).performClick();
        assertEquals(BookDetail.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
        assertSame(x.get("book"), BookDetail.bookInfo);
        // Pinning x moves it to the top, so the order becomes x, the old first row, then y at row
        // 2.
        menu(2).getContentView().findViewById(R.id.top).performClick();
        TestApp.waitFor(() -> item(0) == x);
        assertEquals(View.VISIBLE, ((BookAdapter2.BookViewHolder) row(0).getTag()).topIcon.getVisibility());
        // Row 2 now holds y. Pinning y puts it above x, so the latest pin comes first.
        menu(2).getContentView().findViewById(R.id.top).performClick();
        TestApp.waitFor(() -> item(0) == y);
        // y sits at row 0 and is pinned, so the same button unpins it, and it drops back below the
        // still-pinned x.
        menu(0).getContentView().findViewById(R.id.top).performClick();
        TestApp.waitFor(() -> item(0) == x);
        assertSame(y, item(1));
        assertEquals(View.GONE, ((BookAdapter2.BookViewHolder) row(1).getTag()).topIcon.getVisibility());
        pull(); // the server keeps the same order
        // A pull replaces the shelf's Maps with new ones, so a first item that is no longer x
        // marks the reload; the ids then confirm the order was kept.
        TestApp.waitFor(() -> item(0) != x);
        assertEquals(x.get("id"), item(0).get("id"));
        assertEquals(y.get("id"), item(1).get("id"));
    }

    // the menu dims the shelf over the next frames, not at once on the main thread, and closing it brings it back
    @Test
    public void menuFadesTheShelf() {
        fill();
        PopupWindow m = menu(0);
        assertEquals(1f, index.getWindow().getAttributes().alpha, 0.01f);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(0.4f, index.getWindow().getAttributes().alpha, 0.01f);
        m.dismiss();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(1f, index.getWindow().getAttributes().alpha, 0.01f);
    }

    // J19
    @Test
    public void removeFromTheMenu() {
        fill();
        Map x = item(3);
        menu(3).getContentView().findViewById(R.id.del).performClick();
        // n is read before the asynchronous removal shows, which the wait for n - 1 depends on.
        int n = swipe.getAdp().getCount();
        TestApp.waitFor(() -> swipe.getAdp().getCount() == n - 1);
        assertFalse(swipe.getAdp().getItems().contains(x));
        Map first = item(0);
        pull(); // gone on the server too
        // The reload brings new Map objects, so a different first object shows the pull has
        // returned.
        TestApp.waitFor(() -> item(0) != first);
        assertEquals(n - 1, swipe.getAdp().getCount());
        // The shelf entry keeps the book's id as "bookId"; null shows the book left the shelf on
        // the server as well.
        assertEquals(null, Bookshelf.instance.findBook(x.get("bookId").toString()));
    }

    // J20
    @Test
    public void clearShowsTheEmptyView() {
        fill();
        // Clear empties the whole shelf, although it is opened from a single row's menu.
        menu(0).getContentView().findViewById(R.id.clear).performClick();
        TestApp.waitFor(() -> root.findViewById(R.id.noData).getVisibility() == View.VISIBLE);
        // The empty view shows and the adapter holds no row.
        assertEquals(0, swipe.getAdp().getCount());
    }
}
