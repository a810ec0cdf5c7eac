/*
 * Tests the category tab and the category book list against the server's type tree. The first test
 * checks one tab and one grid page per top-level type, a cell's name, count and cover, and that
 * tapping a cell opens BookList with that cell's Map in the static BookList.category. The second
 * test builds BookList on a second-level type directly. It checks that filter labels and sub-type
 * labels reload the list in the expected order and size, and that tapping a row hands its Map to
 * BookDetail. row, name and tap are helpers over the adapter and the label views.
 */
package com.bradeno.android.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bradeno.android.R;
import com.bradeno.android.TestApp;
import com.bradeno.android.adapter.BookAdapter;
import com.bradeno.android.adapter.TypeGridAdapter;
import com.bradeno.android.util.ApiClient;
import com.bradeno.android.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import me.sydezo.android.xbase.adapter.ViewPagerAdapter;
import me.sydezo.android.xbase.widget.AutoLineView;
import me.sydezo.android.xbase.widget.SwipeListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookTypeTest {

    // J22
    @Test
    public void oneTabAndGridPagePerFirstLevelType() {
        Index index = TestApp.index();
        index.findViewById(R.id.rbType).performClick();
        View root = BookType.instance.getView();
        TabLayout tabs = root.findViewById(R.id.tab);
        // Tabs are added only after the types load from the server, so the count is read after
        // waiting.
        TestApp.waitFor(() -> tabs.getTabCount() > 0);
        assertEquals(2, tabs.getTabCount());
        assertEquals("女生", tabs.getTabAt(1).getText().toString());
        // The pager's adapter holds one page view per tab in tab order, so page 1 is the grid of
        // the second tab.
        List<View> pages = ((ViewPagerAdapter) ((ViewPager) root.findViewById(R.id.viewPager)).getAdapter()).getViews();
        GridView grid = pages.get(1).findViewById(R.id.gridView);
        assertEquals(2, grid.getAdapter().getCount());
        // getView with no recycled view builds a fresh cell; its tag is the holder the adapter
        // filled.
        TypeGridAdapter.TypeItem cell = (TypeGridAdapter.TypeItem) grid.getAdapter().getView(0, null, grid).getTag();
        assertEquals("古言", cell.name.getText().toString());
        assertEquals("2册", cell.count.getText().toString());
        // Covers load asynchronously; a BitmapDrawable shows the image arrived and was set.
        TestApp.waitFor(() -> cell.cover.getDrawable() instanceof BitmapDrawable);

        cell.root.performClick();
        Intent next = shadowOf(index).getNextStartedActivity();
        assertEquals(BookList.class.getName(), next.getComponent().getClassName());
        // Checked with assertSame: the cell's own Map is handed over through the static, not a
        // copy.
        assertSame(cell.data, BookList.category);
    }

    static BookAdapter.BookItem row(SwipeListView swipe, int i) {
        // Builds the row for position i outside the ListView, so rows that are not on screen work
        // too; the tag holds the adapter's BookItem.
        return (BookAdapter.BookItem) swipe.getAdp().getView(i, null, swipe.getListView()).getTag();
    }

    static String name(SwipeListView swipe) {
        return row(swipe, 0).name.getText().toString();
    }

    void tap(AutoLineView labels, String text, SwipeListView swipe) {
        for (int i = 0; i < labels.getChildCount(); i++)
            if (((TextView) labels.getChildAt(i)).getText().toString().equals(text)) labels.getChildAt(i).performClick();
        // A reload is done either when rows arrive or when the list reports no more pages. That
        // second case is how an empty result is told apart from a load still running.
        TestApp.waitFor(() -> !swipe.hasMore || swipe.getAdp().getCount() > 0);
    }

    // J23
    @Test
    public void filterLabelsAndSubTypesReloadTheList() {
        TestApp.register();
        Map types = (Map) JSON.parseObject(ApiClient.request(TestApp.app(), AppConfig.baseUrl + "/bookTypeService/loadTypes",
                "{\"loadCover\":\"true\",\"loadBookNum\":\"true\"}")).get("json");
        // The first child of the first top-level type, a second-level type whose title and books
        // are checked below.
        BookList.category = (Map) ((List) ((Map) ((List) types.get("children")).get(0)).get("children")).get(0);
        BookList list = Robolectric.buildActivity(BookList.class, new Intent(TestApp.app(), BookList.class)).setup().get();
        assertEquals("玄幻", ((TextView) list.findViewById(R.id.title)).getText().toString());
        SwipeListView swipe = list.findViewById(R.id.swipe);
        AutoLineView tags = list.findViewById(R.id.tag), subs = list.findViewById(R.id.typeId2);
        // The first load is expected to return the two books of that type.
        TestApp.waitFor(() -> swipe.getAdp().getCount() == 2);
        BookAdapter.BookItem row = row(swipe, 0);
        assertEquals("青石剑录", row.name.getText().toString());
        assertEquals("林远山", row.author.getText().toString());
        assertEquals("山村少年拾得一柄青石古剑,从此踏上问剑之路。", row.intro.getText().toString());

        tap(tags, "好评", swipe); // sent as "good": best score first
        assertEquals("星河彼岸", name(swipe));
        tap(tags, "新书", swipe); // sent as "fresh": newest first
        assertEquals("青石剑录", name(swipe));
        tap(tags, "完结", swipe);
        assertEquals(1, swipe.getAdp().getCount());
        assertEquals("星河彼岸", name(swipe));
        // Filters combine: the finished label stays selected while the sub-type is added, and
        // together they match nothing.
        tap(subs, "东方玄幻", swipe);
        assertEquals(0, swipe.getAdp().getCount());
        // Toggling the label off keeps the sub-type filter, which leaves that sub-type's one book.
        tap(tags, "完结", swipe); // unselected again
        assertEquals(1, swipe.getAdp().getCount());
        assertEquals("青石剑录", name(swipe));
        row = row(swipe, 0);
        row.root.performClick();
        assertEquals(BookDetail.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // The row's own Map reaches the detail page through the static BookDetail.bookInfo.
        assertSame(row.data, BookDetail.bookInfo);
    }
}
