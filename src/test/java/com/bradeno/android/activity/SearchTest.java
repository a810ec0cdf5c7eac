/*
 * Exercises the search screen: suggestions while typing, starting SearchResult from the search
 * icon or the Enter key, the red keyword in result rows, results surviving recreation, and the
 * history stored as a JSON array under the searchHistory preference. start() registers an account
 * and opens Search before each test. find() types text, clicks the search icon and returns the
 * intent it started, or null when nothing started. history() reads the stored list back, so
 * assertions check what was persisted rather than only what the view shows.
 */
package com.bradeno.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bradeno.android.R;
import com.bradeno.android.TestApp;
import com.bradeno.android.adapter.BookAdapter;
import com.bradeno.android.adapter.HistoryAdapter2;
import com.bradeno.android.adapter.KeywordAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import me.sydezo.android.xbase.util.PreferenceStore;
import me.sydezo.android.xbase.widget.SwipeListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Rebuilt by start() before every test, so no screen state carries over between tests.
     */
    Search search;
    EditText edit;

    @Before
    public void start() {
        TestApp.register();
        search = Robolectric.buildActivity(Search.class, new Intent(TestApp.app(), Search.class)).setup().get();
        edit = search.findViewById(R.id.searchEdit);
    }

    /** Searches with the search icon; the intent of the results screen it starts. */
    Intent find(String text) {
        edit.setText(text);
        search.findViewById(R.id.search).performClick();
        // getNextStartedActivity removes the intent it returns, so every find() sees only the
        // activity its own click started, and sees null when the click started none.
        return shadowOf(search).getNextStartedActivity();
    }

    List history() {
        // The "[]" default makes a missing or cleared history parse to an empty list instead of
        // failing.
        return JSON.parseArray(PreferenceStore.getString("searchHistory", "[]"));
    }

    // J25
    @Test
    public void suggestionsWhileTypingHistoryWhenEmpty() {
        ListView keywords = search.findViewById(R.id.keywordList);
        edit.setText("沈");
        // Any text hides the history box at once, while the suggestion list fills in later from
        // the server.
        assertEquals(View.GONE, search.findViewById(R.id.historyBox).getVisibility());
        TestApp.waitFor(() -> keywords.getAdapter().getCount() > 0);
        // The row holder is taken from the view's tag, which is where the adapter keeps its label
        // and layout.
        KeywordAdapter.KeywordViewHolder row = (KeywordAdapter.KeywordViewHolder) keywords.getAdapter().getView(0, null, keywords).getTag();
        assertEquals("沈清辞", row.label.getText().toString());
        row.layout.performClick();
        // Clicking a suggestion hands the keyword to the results screen through the static
        // SearchResult.selectedKeyword.
        assertEquals("沈清辞", SearchResult.selectedKeyword);

        // Whitespace-only text counts as empty: the history comes back and the suggestion list is
        // hidden.
        edit.setText(" ");
        assertEquals(View.VISIBLE, search.findViewById(R.id.historyBox).getVisibility());
        assertEquals(View.GONE, keywords.getVisibility());
    }

    // J26
    @Test
    public void searchShowsResultsWithTheKeywordInRed() {
        // An empty search starts nothing and only toasts.
        assertEquals(null, find(""));
        assertEquals("请输入搜索内容", TestApp.toast());

        Intent next = find("沈清");
        SearchResult result = Robolectric.buildActivity(SearchResult.class, next).setup().get();
        SwipeListView swipe = result.findViewById(R.id.swipe);
        // Exactly two books match this keyword, and the wait also covers the asynchronous load.
        TestApp.waitFor(() -> swipe.getAdp().getCount() == 2);
        BookAdapter.BookItem row = (BookAdapter.BookItem) swipe.getAdp().getView(0, null, swipe.getListView()).getTag();
        Spanned author = (Spanned) row.author.getText();
        ForegroundColorSpan red = author.getSpans(0, author.length(), ForegroundColorSpan.class)[0];
        assertEquals(Color.RED, red.getForegroundColor());
        assertEquals("沈清", author.subSequence(author.getSpanStart(red), author.getSpanEnd(red)).toString());
        row.root.performClick();
        assertEquals(BookDetail.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        // assertSame checks that BookDetail.bookInfo is the very row object that was clicked, not
        // an equal copy.
        assertSame(row.data, BookDetail.bookInfo);
        result.finish();

        edit.setText("无此书"); // the Enter key searches too
        // Only an ACTION_UP event for Enter is dispatched, so the search fires on key release.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        SearchResult none = Robolectric.buildActivity(SearchResult.class, shadowOf(search).getNextStartedActivity()).setup().get();
        SwipeListView empty = none.findViewById(R.id.swipe);
        // hasMore turning false marks the end of loading, even when nothing was found.
        TestApp.waitFor(() -> !empty.hasMore);
        // The empty view is the second child of the list's parent, and its second child is the
        // message text.
        ViewGroup emptyView = (ViewGroup) ((ViewGroup) empty.getListView().getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, emptyView.getVisibility());
        assertEquals("暂无数据", ((TextView) emptyView.getChildAt(1)).getText().toString());
    }

    // Turning the screen re-creates the results, which search for the same keyword
    @Test
    public void recreatedResultsKeepTheKeyword() {
        // recreate() rebuilds SearchResult from the same intent, so the same keyword loads the
        // same two books again.
        SearchResult result = Robolectric.buildActivity(SearchResult.class, find("沈清")).setup().recreate().get();
        SwipeListView swipe = result.findViewById(R.id.swipe);
        TestApp.waitFor(() -> !swipe.hasMore);
        assertEquals(2, swipe.getAdp().getCount());
    }

    HistoryAdapter2.HistoryViewHolder historyRow(int i) {
        ListView list = search.findViewById(R.id.historyList);
        return (HistoryAdapter2.HistoryViewHolder) list.getAdapter().getView(i, null, list).getTag();
    }

    // J27
    @Test
    public void historyReuseDeleteAndClear() {
        // After a, b and c the stored order is c, b, a, so row 2 below is "a".
        find("a");
        find("b");
        find("c");
        historyRow(2).layout.performClick();
        assertEquals("a", SearchResult.selectedKeyword);
        // Reusing "a" moves it to the front instead of adding a second entry: c, b, a becomes a,
        // c, b.
        assertEquals(Arrays.asList("a", "c", "b"), history());
        // Row 1 is "c"; deleting it updates both the stored list and the adapter.
        historyRow(1).deleteIcon.performClick();
        assertEquals(Arrays.asList("a", "b"), history());
        assertEquals(2, ((ListView) search.findViewById(R.id.historyList)).getAdapter().getCount());
        search.findViewById(R.id.clearHistory).performClick();
        assertEquals(0, history().size());
        assertEquals(0, ((ListView) search.findViewById(R.id.historyList)).getAdapter().getCount());
    }

    // Search history rules: newest first, a repeat moves to the front, at most 100
    @Test
    public void historyNewestFirstNoRepeatsAtMost100() {
        // Searches w0 through w100 make 101 entries; at the cap of 100 the oldest, w0, is dropped,
        // leaving w100 at the front and w1 at the end.
        for (int i = 0; i < 101; i++) find("w" + i);
        // Repeating w50 moves it to the front with no duplicate, and the size stays 100, so w1 is
        // still last.
        find("w50");
        List h = history();
        assertEquals(100, h.size());
        assertEquals("w50", h.get(0));
        assertEquals("w100", h.get(1));
        assertEquals(0, h.lastIndexOf("w50"));
        assertEquals(false, h.contains("w0"));
        assertEquals("w1", h.get(99));
    }
}
