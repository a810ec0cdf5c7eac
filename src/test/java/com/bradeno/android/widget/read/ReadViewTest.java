/*
 * Checks ReadView's paging against a fixed screen: how text breaks into lines and pages, how a
 * text-size change keeps the reader's place, how a drawn page is bookmarked and reopened, and how
 * turning into or opening an uncached chapter waits for the server. Each test builds its view
 * through view(), which writes the cached chapter files before setChapters. It then opens a
 * chapter, turns pages and reads the place back from getBookmark, whose keyIdx is 1 on a chapter's
 * first page. Tests that reach the server call TestApp.register first and poll with
 * TestApp.waitFor until the fetched chapter is in.
 */
package com.bradeno.android.widget.read;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.bradeno.android.TestApp;
import com.bradeno.android.util.ApiClient;
import com.bradeno.android.util.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.JsonStore;
import me.sydezo.android.xbase.util.PreferenceStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The reader's rules on a 320 x 470 px screen (Robolectric's default): at text size 75 a line holds 4 characters and a
 * page 3 lines (105 px each of the 386 px under the title); at 50, 6 characters and 5 lines.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadViewTest {

    private Activity activity;
    // one paragraph of 78 different characters: 12 a page at size 75 (the indent included), 30 at size 50
    private static final String LONG = text(78);

    /**
     * Counts up from 0x4E00, so all n characters differ and a page's first character pins down
     * where the page starts.
     */
    private static String text(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append((char) (0x4E00 + i));
        return s.toString();
    }

    @Before
    public void device() {
        // A sticky broadcast stays available, so a battery receiver the view registers later still
        // gets level 80 at once.
        TestApp.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.init(activity);
    }

    /** A ReadView of book 9 on these chapters at this text size; the first ones cached with these texts, as Reader.saveChapter stores them. */
    private ReadView view(int textSize, List chapters, String... texts) {
        ReadView view = new ReadView(activity);
        view.setOnReadViewListener(new ReadView.OnReadViewListener() {
            public void onLeftTap() { }
            public void onCenterTap() { }
            public void onRightTap() { }
            public void onPageDrawn(boolean isSafeDraw) { }
            public void onChapterPaid(Map item) { }
            public void onChapterSaved(Map item) { }
        });
        view.setTextSize(textSize);
        Map book = new HashMap();
        book.put("id", "9");
        view.setBook(book);
        // Every chapter is marked isPay "true", so no test goes through a paid chapter; only the
        // first texts.length chapters get a file, and the rest must be fetched.
        for (int i = 0; i < chapters.size(); i++) ((Map) chapters.get(i)).put("isPay", "true");
        // The files are written before setChapters, so the view finds these chapters already
        // cached when it opens them.
        for (int i = 0; i < texts.length; i++) JsonStore.writeString(view.getChapterFilePath(((Map) chapters.get(i)).get("id").toString()), texts[i]);
        view.setChapters(chapters);
        return view;
    }

    private List chapters(int n) {
        List list = new ArrayList();
        for (int i = 0; i < n; i++) {
            Map c = new HashMap();
            c.put("id", "c" + i);
            c.put("name", "第" + (i + 1) + "章");
            list.add(c);
        }
        return list;
    }

    /**
     * A null firstLine skips the content check, for pages whose text the test doesn't fix.
     */
    private void assertPage(ReadView view, int chapterIdx, int keyIdx, String firstLine) {
        Map page = view.getBookmark();
        assertEquals(chapterIdx, page.get("chapterIdx"));
        assertEquals(keyIdx, page.get("keyIdx"));
        if (firstLine != null) assertEquals(firstLine, page.get("content"));
    }

    @Test
    public void linesFillTheWidthPagesTheHeightParagraphsIndented() {
        ReadView view = view(75, chapters(2), "甲乙丙丁戊己庚辛壬癸\r\n子丑寅卯", "天地");
        view.openChapter(activity, 0);
        assertPage(view, 0, 1, "　　甲乙");
        view.nextPage(); // 甲乙 / 丙丁戊己 / 庚辛壬癸 filled the first page
        // 子 is the 13th character of the chapter text, counting the \r\n after the ten characters
        // before it.
        assertPage(view, 0, 13, "　　子丑");
        // The second page holds only 子丑寅卯, so the next turn leaves the chapter and opens chapter 2
        // at its start.
        view.nextPage();
        assertPage(view, 1, 1, "　　天地");
        assertEquals("第2章", view.getBookmark().get("title"));
        view.prevPage(); // the last page of the chapter before
        assertPage(view, 0, 13, "　　子丑");
    }

    @Test
    public void fontChangeKeepsTheFirstCharacterOfThePage() {
        ReadView view = view(75, chapters(1), LONG);
        view.openChapter(activity, 0);
        for (int i = 0; i < 4; i++) view.nextPage();
        // Pages hold 12 positions at size 75, so after four turns the page starts at 1 + 4 × 12 =
        // 49.
        assertPage(view, 0, 49, null);
        view.setTextSize(50); // character 49 is on page 2 (31-60)
        assertPage(view, 0, 31, null);
        // The new size is also saved in preferences under readContentSize.
        assertEquals(50, PreferenceStore.getInt("readContentSize", 0));
        view.setTextSize(75); // character 31 is on page 3 (25-36)
        assertPage(view, 0, 25, null);
    }

    @Test
    public void drawnPageIsSavedAndReopenedAtTheSamePlace() {
        ReadView view = view(75, chapters(2), LONG, LONG);
        view.openChapter(activity, 1);
        view.nextPage();
        view.nextPage();
        // Drawing the page stores the bookmark as bookmark9 (book id 9 from view()), which the
        // second view reads back.
        view.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));

        // No texts are written again; the second view opens the chapter files the first one wrote
        // for the same book and chapter ids.
        ReadView again = view(75, chapters(2));
        again.openBookmark(activity, (Map) PreferenceStore.getObject("bookmark9", null));
        // Two turns from the start of chapter 1 give 1 + 2 × 12 = 25.
        assertPage(again, 1, 25, view.getBookmark().get("content").toString());
    }

    @Test
    public void turningIntoAChapterNotYetCachedFetchesItFirst() {
        TestApp.register();
        // The catalog comes from the server for book 2; view() caches only its first chapter, so
        // the next one has to be fetched.
        List catalog = JSON.parseObject(ApiClient.request(activity, AppConfig.baseUrl + "/chapterService/loadCatalog",
                "{\"bookId\":\"2\",\"enabled\":\"1\"}")).getJSONArray("json");
        ReadView view = view(16, catalog, "天地");
        view.openChapter(activity, 0);
        view.nextPage(); // chapter 2 is still on its way
        // A size change during the fetch must leave the reader on the page already shown.
        view.setTextSize(20);
        assertPage(view, 0, 1, "　　天地");
        TestApp.waitFor(() -> view.getChapterIdx() == 1);
        assertPage(view, 1, 1, null);
        // The fetched chapter is written to the cache as well as opened.
        assertTrue(view.isChapterCached(((Map) catalog.get(1)).get("id").toString()));
    }

    @Test
    public void fontChangeAndTurnBackWhileTheFirstChapterIsOnItsWay() {
        TestApp.register();
        List catalog = JSON.parseObject(ApiClient.request(activity, AppConfig.baseUrl + "/chapterService/loadCatalog",
                "{\"bookId\":\"3\",\"enabled\":\"1\"}")).getJSONArray("json");
        // Nothing is cached, so the first chapter itself is fetched and getChapter stays null
        // until it arrives.
        ReadView view = view(16, catalog);
        view.openChapter(activity, 0);
        view.setTextSize(20);
        // Turning back from the first page of the first chapter while it still loads leaves the
        // view at chapter 0, position 1, once the text is in.
        view.prevPage();
        TestApp.waitFor(() -> view.getChapter() != null);
        assertPage(view, 0, 1, null);
    }

    @Test
    public void aChapterOpenedWhileAnotherIsFetchedAheadOpensWhenItArrives() throws Exception {
        TestApp.register();
        List catalog = JSON.parseObject(ApiClient.request(activity, AppConfig.baseUrl + "/chapterService/loadCatalog",
                "{\"bookId\":\"2\",\"enabled\":\"1\"}")).getJSONArray("json");
        ReadView view = view(16, catalog, "天地");
        view.openChapter(activity, 0); // chapter 2 is fetched ahead
        while (ShadowLooper.shadowMainLooper().isIdle()) Thread.sleep(10); // and is in before chapter 3 is asked for
        // This chapter is not cached, so the open waits on its own fetch; the view must end on it
        // and not on the chapter fetched ahead.
        view.openChapter(activity, 2);
        TestApp.waitFor(() -> view.getChapterIdx() == 2);
        assertPage(view, 2, 1, null);
    }
}
