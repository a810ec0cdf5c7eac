/*
 * Tests the book detail page with the server's books: the fields shown, the browsing history
 * written, the shelf button toggling, and the fallbacks for a sparse book. Before each test,
 * History's cached list is cleared, Index is opened with a new account, and the test waits for the
 * empty shelf. The shelf and the history therefore start empty. open passes the book through the
 * static BookDetail.bookInfo because the Intent carries no extras.
 */
package com.bradeno.android.activity;

import android.content.Intent;
import android.widget.Button;

import com.alibaba.fastjson.JSON;
import com.bradeno.android.R;
import com.bradeno.android.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.sydezo.android.xbase.util.PreferenceStore;

import static com.bradeno.android.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class BookDetailTest {

    @Before
    public void start() {
        ReflectionHelpers.setStaticField(History.class, "historyList", null); // a new process: history is read from the (fresh) preferences
        TestApp.index();
        // The empty-shelf view appears only after the first shelf load returns, so no test acts
        // before that load finishes.
        TestApp.waitFor(() -> Bookshelf.instance.getView().findViewById(R.id.noData).isShown());
    }

    static BookDetail open(Map book) {
        // Must be set before the activity is built, since setup() shows the book from this static
        // field.
        BookDetail.bookInfo = book;
        return Robolectric.buildActivity(BookDetail.class, new Intent(TestApp.app(), BookDetail.class)).setup().get();
    }

    // J24
    @Test
    public void showsTheBookAndRecordsBrowsingHistory() {
        // The first enabled book; the literal texts below are that book's data in the server
        // replacement.
        Map book = TestApp.books().get(0);
        BookDetail d = open(book);
        assertEquals("青石剑录", text(d, R.id.name));
        assertEquals("林远山", text(d, R.id.author));
        assertEquals(book.get("wordCount") + "字", text(d, R.id.wordCount));
        assertEquals("男生 | 玄幻 | 东方玄幻", text(d, R.id.type));
        assertEquals("8", text(d, R.id.chapterCount));
        assertEquals(book.get("introLong"), text(d, R.id.intro));
        // History is a JSON array string under "history"; exactly one entry shows the visit was
        // recorded once.
        List history = JSON.parseArray(PreferenceStore.getString("history", "[]"));
        assertEquals(1, history.size());
        assertEquals(book.get("id"), ((Map) history.get(0)).get("id"));
    }

    // J21 (and J19 from the detail page)
    @Test
    public void shelfButtonAddsAndRemoves() {
        Map book = TestApp.books().get(1);
        String id = book.get("id").toString();
        Button button = open(book).findViewById(R.id.btnShelf);
        assertEquals("+  加入书架", button.getText().toString());
        button.performClick();
        // Adding goes through the server, so the toast is awaited before the shelf and the button
        // text are checked.
        TestApp.waitFor(() -> "已加入".equals(TestApp.toast()));
        assertNotNull(Bookshelf.instance.findBook(id));
        assertEquals("-  移除书架", button.getText().toString());

        // A second click on the same button removes the book and flips the label back.
        button.performClick();
        TestApp.waitFor(() -> "已移除".equals(TestApp.toast()));
        assertNull(Bookshelf.instance.findBook(id));
        assertEquals("+  加入书架", button.getText().toString());
    }

    // The word-count text and the fallbacks of a sparse book
    @Test
    public void wordCountTextAndFallbacks() {
        Map book = new HashMap();
        book.put("id", "x");
        book.put("name", "n");
        book.put("typeName", "t");
        BookDetail d = open(book);
        // A book without wordCount, author, read count or intro shows these fallback texts, and
        // the type line is just its typeName.
        assertEquals("未知字数", text(d, R.id.wordCount));
        assertEquals("未知", text(d, R.id.author));
        assertEquals("999", text(d, R.id.readCount));
        assertEquals("暂无介绍", text(d, R.id.intro));
        assertEquals("t", text(d, R.id.type));
        // Counts of 10000 and up show whole ten-thousands with the fraction dropped (25000 gives
        // 2, 10000 gives 1). Smaller counts show as they are, and 0 shows the same as a missing
        // count.
        String[][] cases = {{"25000", "2万字"}, {"10000", "1万字"}, {"9999", "9999字"}, {"0", "未知字数"}};
        for (String[] c : cases) {
            book.put("wordCount", c[0]);
            // Each case builds a new activity because the text is set when the page is created.
            assertEquals(c[1], text(open(book), R.id.wordCount));
        }
    }
}
