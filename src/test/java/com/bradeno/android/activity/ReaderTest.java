/*
 * Exercises the Reader activity end to end against the server's book list under Robolectric.
 * open(bookId) finds the book in the server list, starts it from BookDetail and waits for the
 * first page. The tap helpers, frame and atChapter then drive ReadView by touches and let the
 * looper and drawing catch up, while panel opens the footer dialogs. Settings, bookmarks, bought
 * chapters and coins are kept in PreferenceStore and AppConfig across openings within a test, so a
 * second open checks what was kept. Work that goes to the network is awaited with TestApp.waitFor
 * or runUntil rather than a single looper idle.
 */
package com.bradeno.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.bradeno.android.R;
import com.bradeno.android.TestApp;
import com.bradeno.android.adapter.BookmarkAdapter;
import com.bradeno.android.adapter.DownloadAdapter;
import com.bradeno.android.util.ApiClient;
import com.bradeno.android.util.AppConfig;
import com.bradeno.android.widget.read.ReadView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import me.sydezo.android.xbase.util.PreferenceStore;

import static com.bradeno.android.TestApp.text;
import static com.bradeno.android.TestApp.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reader jobs J29–J41 on the server's books: book 1 has 8 chapters (5 free), book 2 and 3 have 3 (all free), book 9 has 320 (50 free). */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    private ActivityController<Reader> controller;
    private Reader reader;
    private ReadView rv;
    /**
     * Every frame draws the window into this bitmap, and the tap coordinates lie inside its
     * 320×470 size: (160, 235) is its middle.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));

    @Before
    public void login() {
        // the device's sticky battery state, which ReadView reads when it first loads
        TestApp.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80));
        // and its mounted external storage, where chapters are cached
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This runs last in the setup, so the app starts with the battery and storage state
        // already in place, before any test opens a book.
        TestApp.index();
    }

    @After
    public void unpaid() {
        // A static result would carry into the next test, so it is put back after each one; j40
        // sets it for a completed payment.
        PayTask.resultStatus = "6001";
    }

    /** The book's detail page (bookInfo from the server list) opens the reader; waits for the first page. */
    private void open(int bookId) {
        // Takes the previous reader through pause, stop and destroy, as leaving it would, so a
        // second open in one test starts from what the first opening kept.
        if (controller != null) controller.pause().stop().destroy();
        // all the server's books: book 9 (320 chapters) is not listed
        String all = ApiClient.request(TestApp.app(), AppConfig.baseUrl + "/bookService/loadMapList", "{\"loadTypeName\":\"true\"}");
        // fastjson parses these ids as Integer, so equals against the boxed bookId picks the
        // matching entry.
        for (Object b : JSON.parseObject(all).getJSONArray("json")) if (((Map) b).get("id").equals(bookId)) BookDetail.bookInfo = (Map) b;
        BookDetail detail = Robolectric.buildActivity(BookDetail.class).setup().get();
        detail.findViewById(R.id.btnReader).performClick();
        // The Reader is built from the very intent BookDetail started, so it gets the book exactly
        // as the detail page passes it.
        controller = Robolectric.buildActivity(Reader.class, shadowOf(detail).getNextStartedActivity()).create().start().resume();
        reader = controller.get();
        rv = reader.findViewById(R.id.readView);
        // shown once the catalogue and the first page are in (the loading spinner is gone by then)
        TestApp.waitFor(() -> rv.getChapter() != null);
        // The window is made visible only after the first page is in, and one frame is then run
        // and drawn.
        controller.visible();
        frame();
    }

    /** A frame: the looper runs 50 ms and the window is drawn (Robolectric itself draws no frames). */
    private void frame() {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        reader.getWindow().getDecorView().draw(canvas);
    }

    private void tap(float x, float y) {
        // Down then up at one spot with zero times makes a tap rather than a drag, sent straight
        // to ReadView; the frame afterwards lets the page turn be drawn before the caller checks.
        rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        frame();
    }

    /**
     * x 300 is near the right edge and x 20 near the left edge of the 320-wide bitmap; right pages
     * forward and left pages back, as j30 shows.
     */
    private void right() { tap(300, 100); }
    private void left() { tap(20, 100); }
    private void centre() { tap(160, 235); }

    private void atChapter(int idx) {
        // A page turn across chapters may wait on a fetch, so this polls through TestApp.waitFor
        // instead of checking once.
        TestApp.waitFor(() -> rv.getChapterIdx() == idx);
        frame();
    }

    private Dialog panel(int footerId) {
        reader.findViewById(footerId).performClick();
        // Each footer button opens a Dialog, and the latest dialog Robolectric recorded is that
        // panel.
        return ShadowDialog.getLatestDialog();
    }

    private Map chapter(int idx) {
        return (Map) rv.getChapters().get(idx);
    }

    private int background() {
        // The reading theme is set as a plain ColorDrawable background, so the cast gives a colour
        // to compare with the colour resources.
        return ((ColorDrawable) rv.getBackground()).getColor();
    }

    private int color(int id) {
        return ContextCompat.getColor(reader, id);
    }

    private int icon(ListView catalog, int row) {
        View view = catalog.getAdapter().getView(row, null, catalog);
        // The shadow remembers which drawable resource the download icon was created from, which
        // tells download_blue from download_gray.
        return shadowOf(((DownloadAdapter.DownloadViewHolder) view.getTag()).downloadIcon.getDrawable()).getCreatedFromResId();
    }

    private Intent started() {
        // Robolectric keeps started intents in a queue and each call takes the next one, so each
        // click is checked against its own intent.
        return shadowOf(reader).getNextStartedActivity();
    }

    /** Runs the main looper one message at a time until the condition holds; the texts the view showed meanwhile. */
    private String runUntil(Callable<Boolean> done, TextView watched) throws Exception {
        StringBuilder shown = new StringBuilder();
        // This is a 15 second cap: when it runs out, the texts so far are returned even though
        // done never held, and the caller's assertion then fails with them as its message.
        long end = System.currentTimeMillis() + 15000;
        while (!done.call() && System.currentTimeMillis() < end) {
            // An idle looper means the work is on another thread, so the loop sleeps 10 ms to let
            // it post rather than spinning.
            if (ShadowLooper.shadowMainLooper().isIdle()) Thread.sleep(10);
            else ShadowLooper.shadowMainLooper().runOneTask();
            // Recording after every single task keeps short-lived texts, such as a per-chapter
            // progress line, that a full idle would overwrite.
            shown.append(watched.getText()).append('|');
        }
        return shown.toString();
    }

    private void jump(int idx) {
        reader.findViewById(R.id.catalog).performClick();
        ListView list = reader.findViewById(R.id.catalogList);
        // getView builds a fresh row for the index, and clicking it runs the row's listener as a
        // tap in the drawer would.
        list.getAdapter().getView(idx, null, list).performClick();
        atChapter(idx);
    }

    @Test
    public void j29_opensAtChapterOneThenAtTheSavedPlaceGuideOnce() {
        // A first opening has no saved place, so it shows chapter index 0 at keyIdx 1 with the
        // reading guide; tapping the guide hides it.
        open(1);
        assertEquals("总共8章", text(reader, R.id.chapterSize));
        assertEquals(0, rv.getChapterIdx());
        assertEquals(1, rv.getBookmark().get("keyIdx"));
        assertEquals(View.GONE, reader.findViewById(R.id.headerBox).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.readGuide).getVisibility());
        reader.findViewById(R.id.readGuide).performClick();
        assertEquals(View.GONE, reader.findViewById(R.id.readGuide).getVisibility());
        right();
        atChapter(1);

        // The reopening resumes at chapter index 1, where the page turn left off, and the guide is
        // not shown a second time.
        open(1);
        assertEquals(1, rv.getChapterIdx());
        assertEquals("第二章 夜里的剑鸣", rv.getBookmark().get("title"));
        assertEquals(View.GONE, reader.findViewById(R.id.readGuide).getVisibility());
    }

    @Test
    public void j30_tapsTurnPagesAcrossChaptersCentreTogglesBars() {
        open(2);
        // Book 2 has 3 chapters, so a left tap on the first page and a right tap on the last page
        // are refused with a toast, and the index stays put.
        left();
        assertEquals("没有上一页了", toast());
        right(); // chapter 2 is fetched if the prefetch has not stored it yet
        atChapter(1);
        // The chapter turned to is in the cache, and its map is marked isDownload.
        assertTrue(rv.isChapterCached(chapter(1).get("id").toString()));
        assertEquals("true", String.valueOf(chapter(1).get("isDownload")));
        right();
        atChapter(2);
        right();
        assertEquals("没有下一页了", toast());
        assertEquals(2, rv.getChapterIdx());
        left();
        atChapter(1);

        // The centre tap toggles the header and footer bars together, and a second tap hides them
        // again.
        centre();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.headerBox).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.footerBox).getVisibility());
        centre();
        assertEquals(View.GONE, reader.findViewById(R.id.headerBox).getVisibility());
    }

    @Test
    public void j31_catalogueDrawerJumpsToAChapterAndMarksCachedOnes() {
        open(1);
        centre();
        reader.findViewById(R.id.catalog).performClick();
        DrawerLayout drawer = reader.findViewById(R.id.drawerLayout);
        // Ten 50 ms frames give the drawer's slide time to finish before its state is read.
        for (int i = 0; i < 10; i++) frame();
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        ListView list = reader.findViewById(R.id.catalogList);
        assertEquals(R.drawable.download_blue, icon(list, 0)); // chapter 1, cached when it was shown
        assertEquals(R.drawable.download_gray, icon(list, 6));
        // Row 3 is the fourth chapter; the jump starts it at keyIdx 1 and closes both the drawer
        // and the bars.
        list.getAdapter().getView(3, null, list).performClick();
        atChapter(3);
        assertEquals(1, rv.getBookmark().get("keyIdx"));
        assertEquals("第四章 杂役弟子", rv.getBookmark().get("title"));
        for (int i = 0; i < 10; i++) frame();
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
        assertEquals(View.GONE, reader.findViewById(R.id.headerBox).getVisibility());
    }

    @Test
    public void j32_nightAndDayModeKeptAcrossOpenings() {
        open(1);
        // In night mode the switch reads 日间, the background is read_black and the window
        // brightness drops to 0.1.
        reader.findViewById(R.id.mode).performClick();
        assertEquals("日间", text(reader, R.id.modeText));
        assertEquals(color(R.color.read_black), background());
        assertEquals(0.1f, reader.getWindow().getAttributes().screenBrightness, 0.001);

        open(1);
        assertEquals("日间", text(reader, R.id.modeText));
        assertEquals(color(R.color.read_black), background());
        reader.findViewById(R.id.mode).performClick();
        assertEquals("夜间", text(reader, R.id.modeText));
        assertEquals(color(R.color.read_yellow), background());
    }

    @Test
    public void j33_backgroundThemesKept() {
        open(1);
        Dialog set = panel(R.id.set);
        int[] ids = {R.id.white, R.id.green, R.id.yellow, R.id.pink, R.id.gray, R.id.black};
        int[] colors = {R.color.read_white, R.color.read_green, R.color.read_yellow, R.color.read_pink, R.color.read_gray, R.color.read_black};
        String[] names = {"白色", "护眼", "卡其", "粉色", "灰色", "夜间"};
        ViewGroup box = set.findViewById(R.id.bgTextBox);
        for (int i = 0; i < ids.length; i++) {
            set.findViewById(ids[i]).performClick();
            assertEquals(color(colors[i]), background());
            for (int j = 0; j < box.getChildCount(); j++) {
                TextView t = (TextView) box.getChildAt(j);
                // Only the chosen theme's label is in colour nav_bt; each click rechecks every
                // label in bgTextBox.
                assertEquals(names[i].equals(t.getText().toString()), t.getCurrentTextColor() == color(R.color.nav_bt));
            }
        }
        // The loop ends on black, which puts the reader in night mode, so the switch reads 日间.
        assertEquals("日间", text(reader, R.id.modeText));
        // Pink after black leaves night mode, which the next opening shows as a pink background
        // with the switch reading 夜间.
        set.findViewById(R.id.pink).performClick();

        open(1);
        assertEquals(color(R.color.read_pink), background());
        assertEquals("夜间", text(reader, R.id.modeText));
    }

    @Test
    public void j34_fontSizeRepaginatesAtTheSamePlace() {
        open(1);
        Dialog set = panel(R.id.set);
        SeekBar bar = set.findViewById(R.id.fontBar);
        // The size is progress + 25: progress 50 gives 75, fontSmall takes 5 off to give 70, and
        // fontBig adds 5 back; each size is stored as readContentSize.
        bar.setProgress(50);
        assertEquals(75, PreferenceStore.getInt("readContentSize", 0));
        set.findViewById(R.id.fontSmall).performClick();
        assertEquals(70, PreferenceStore.getInt("readContentSize", 0));
        set.findViewById(R.id.fontBig).performClick();
        assertEquals(75, PreferenceStore.getInt("readContentSize", 0));
        for (int i = 0; i < 4; i++) right();
        int key = (Integer) rv.getBookmark().get("keyIdx"); // the first character of the page

        // At size 50 more text fits on a page, so the page now starts after the chapter start and
        // at or before key, and the next page starts past key, all within chapter index 0.
        bar.setProgress(25); // size 50: the page now holding that character
        int first = (Integer) rv.getBookmark().get("keyIdx");
        right();
        assertEquals(0, rv.getChapterIdx());
        assertTrue(first + " " + key, first > 1 && first <= key && key < (Integer) rv.getBookmark().get("keyIdx"));

        open(1); // the bar opens at the size drawn
        // The progress is read back as textSize − 25, the inverse of the setting above.
        assertEquals(rv.getTextSize() - 25, ((SeekBar) panel(R.id.set).findViewById(R.id.fontBar)).getProgress());
    }

    @Test
    public void j35_brightnessByHandAndAutomaticKept() {
        open(1);
        Dialog set = panel(R.id.set);
        SeekBar bar = set.findViewById(R.id.lightBar);
        CheckBox auto = set.findViewById(R.id.lightCk);
        assertTrue(auto.isChecked());
        // Progress 50 plus lightBig's step gives 55, which clears the automatic box and sets the
        // window brightness to 55 / 100 = 0.55.
        bar.setProgress(50);
        set.findViewById(R.id.lightBig).performClick();
        assertFalse(auto.isChecked());
        assertEquals(0.55f, reader.getWindow().getAttributes().screenBrightness, 0.001);
        auto.performClick();
        // Automatic mode sets a negative brightness, leaving the screen to the system; unticking
        // the box brings 0.55 back.
        assertTrue(reader.getWindow().getAttributes().screenBrightness < 0);
        auto.performClick();
        assertEquals(0.55f, reader.getWindow().getAttributes().screenBrightness, 0.001);

        open(1);
        set = panel(R.id.set);
        assertFalse(((CheckBox) set.findViewById(R.id.lightCk)).isChecked());
        assertEquals(55, ((SeekBar) set.findViewById(R.id.lightBar)).getProgress());
        assertEquals(0.55f, reader.getWindow().getAttributes().screenBrightness, 0.001);

        ((SeekBar) set.findViewById(R.id.lightBar)).setProgress(40);
        reader.findViewById(R.id.mode).performClick(); // night, then day: the brightness last set by hand
        reader.findViewById(R.id.mode).performClick();
        assertEquals(40, ((SeekBar) set.findViewById(R.id.lightBar)).getProgress());
        // Progress 40 is stored as readLight and comes back as 0.4 once night mode's 0.1 is left.
        assertEquals(40, PreferenceStore.getInt("readLight", 0));
        assertEquals(0.4f, reader.getWindow().getAttributes().screenBrightness, 0.001);
    }

    @Test
    public void j36_volumeKeysTurnPagesOnlyWhenOn() {
        open(2);
        // Volume down turns forward and volume up turns back while the option is on; clicking the
        // box below turns the option off.
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        atChapter(1);
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        atChapter(0);
        Dialog set = panel(R.id.set);
        set.findViewById(R.id.volumePageCk).performClick();

        open(2);
        set = panel(R.id.set);
        assertFalse(((CheckBox) set.findViewById(R.id.volumePageCk)).isChecked());
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        frame();
        // With the option off, the key press leaves the reader on chapter index 0.
        assertEquals(0, rv.getChapterIdx());
    }

    @Test
    public void j37_bookmarksAddOpenDeleteClearPerBook() {
        open(1);
        Dialog panel = panel(R.id.bookmark);
        ListView list = panel.findViewById(R.id.bookmarkList);
        panel.findViewById(R.id.addBookmark).performClick();
        // A second add on the same page is refused with a toast, so the list holds one entry per
        // page.
        panel.findViewById(R.id.addBookmark).performClick();
        assertEquals("该页书签已添加", toast());
        right();
        atChapter(1);
        panel.findViewById(R.id.addBookmark).performClick();
        assertEquals(2, list.getAdapter().getCount());

        // Opening the first bookmark returns to chapter index 0, and deleting row 1 leaves one
        // bookmark.
        list.getAdapter().getView(0, null, list).performClick();
        atChapter(0);
        ((BookmarkAdapter.BookmarkItem) list.getAdapter().getView(1, null, list).getTag()).delete.performClick();
        assertEquals(1, list.getAdapter().getCount());

        // Bookmarks are kept per book: book 2 has none and book 1 keeps its one, and clearing also
        // empties the stored bookmarks1 list.
        open(2);
        assertEquals(0, ((ListView) panel(R.id.bookmark).findViewById(R.id.bookmarkList)).getAdapter().getCount());
        open(1);
        panel = panel(R.id.bookmark);
        list = panel.findViewById(R.id.bookmarkList);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(0, ((Map) list.getAdapter().getItem(0)).get("chapterIdx"));
        panel.findViewById(R.id.clearBookmark).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, ((List) PreferenceStore.getObject("bookmarks1", null)).size());
    }

    @Test
    public void j38_paidChapterCostsFiveCoinsOrShowsOnlyTheTopWithTheBuyBox() {
        open(1);
        ((SeekBar) panel(R.id.set).findViewById(R.id.fontBar)).setProgress(50); // 3 lines a page
        // Each paid chapter costs 5 of the 100 coins: jumping into chapter index 5 buys it,
        // leaving 95, and its id is saved under payChapters1 in the background.
        assertEquals(100, AppConfig.coin);
        jump(5);
        assertEquals(95, AppConfig.coin);
        assertEquals(View.GONE, reader.findViewById(R.id.buyBox).getVisibility());
        TestApp.waitFor(() -> PreferenceStore.getObject("payChapters1", null) != null);
        assertEquals(chapter(5).get("id").toString(), ((List) PreferenceStore.getObject("payChapters1", null)).get(0).toString());

        AppConfig.coin = 0; // a reader without coins or VIP
        jump(6);
        Canvas page = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        rv.draw(page);
        assertEquals(4, shadowOf(page).getTextHistoryCount()); // title, first line, progress, clock
        assertEquals(View.VISIBLE, reader.findViewById(R.id.buyBox).getVisibility());
        // The buy box sends the reader to CoinExplain for coins or to VipExplain for VIP.
        reader.findViewById(R.id.buyCoin).performClick();
        assertEquals(CoinExplain.class.getName(), started().getComponent().getClassName());
        reader.findViewById(R.id.buyVip).performClick();
        assertEquals(VipExplain.class.getName(), started().getComponent().getClassName());

        open(1); // the bought chapter stays paid
        assertEquals("true", String.valueOf(chapter(5).get("isPay")));
        assertEquals("false", String.valueOf(chapter(6).get("isPay")));
    }

    @Test
    public void j39_downloadsTheFreeChaptersStartOnceFailureSaysRetry() throws Exception {
        open(1);
        Dialog panel = panel(R.id.download);
        Button free = panel.findViewById(R.id.downBtn1);
        assertEquals("1 ~ 5章节", text(panel, R.id.downText1));
        assertEquals("免费", free.getText().toString());
        String server = AppConfig.baseUrl;
        AppConfig.baseUrl = "http://127.0.0.1:1"; // the server cannot be reached
        try {
            free.performClick();
            assertEquals("下载任务开始", toast());
            // When the task fails, the toast carries the retry wording and the button goes back to
            // 免费.
            TestApp.waitFor(() -> "下载异常中断,再次下载免费".equals(toast()));
        } finally {
            // The URL is restored even if an assertion fails, so later tests reach the server.
            AppConfig.baseUrl = server;
        }
        assertEquals("免费", free.getText().toString());

        free.performClick();
        // A click while the task runs is refused with a toast, so only one task runs at a time.
        free.performClick();
        assertEquals("下载任务执行中", toast());
        // runUntil keeps each progress line shown while the five free chapters download; when
        // done, the button reads 已下载 and is disabled.
        String shown = runUntil(() -> "已下载".equals(free.getText().toString()), panel.findViewById(R.id.downProgress));
        assertTrue(shown, shown.contains("下载:第五章 第一招"));
        assertFalse(free.isEnabled());
        for (int i = 0; i < 5; i++) assertTrue(rv.isChapterCached(chapter(i).get("id").toString()));
    }

    @Test
    public void j40_buysTheRestWithCoinsOrThroughThePayDialog() {
        open(1);
        Button rest = panel(R.id.download).findViewById(R.id.downBtn2);
        // The rest of book 1 is chapter indices 5 to 7, 3 × 5 = 15 coins; this is paid from the
        // 100 held, leaving 85.
        assertEquals("15书币", rest.getText().toString());
        rest.performClick();
        TestApp.waitFor(() -> "支付完成,开始下载".equals(toast()));
        assertEquals(85, AppConfig.coin);
        TestApp.waitFor(() -> "已下载".equals(rest.getText().toString()));
        assertTrue(rv.isChapterCached(chapter(7).get("id").toString()));

        open(5);
        // With 10 coins the 15 can't be paid, so the pay dialog offers 15 coins for ￥0.15, at
        // ￥0.01 a coin.
        AppConfig.coin = 10; // fewer than the 15 the range costs
        Button rest5 = panel(R.id.download).findViewById(R.id.downBtn2);
        rest5.performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        assertEquals("购买15书币", text(pay, R.id.title1));
        assertEquals("￥0.15", text(pay, R.id.moneyText));
        PayTask.resultStatus = "9000"; // the buyer pays
        pay.findViewById(R.id.submit).performClick();
        TestApp.waitFor(() -> !pay.isShowing());
        assertEquals("支付完成,开始下载", toast());
        TestApp.waitFor(() -> "已下载".equals(rest5.getText().toString()));
        assertEquals("true", String.valueOf(chapter(7).get("isPay")));
    }

    @Test
    public void j41_leavingOffersTheShelfButNotWhileDownloading() {
        open(2);
        Button all = panel(R.id.download).findViewById(R.id.downBtn1);
        // Pressing back while the download runs is refused with a toast, and the activity does not
        // finish.
        all.performClick();
        reader.findViewById(R.id.backIcon).performClick();
        assertEquals("下载任务正在执行中", toast());
        assertFalse(reader.isFinishing());
        TestApp.waitFor(() -> "已下载".equals(all.getText().toString()));

        reader.findViewById(R.id.backIcon).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("是否将本书加入到书架?", text(ask, R.id.msg));
        assertEquals("不了", text(ask, R.id.cancel));
        assertEquals("加入", text(ask, R.id.confirm));
        // Confirming finishes the reader and adds book 2 to the shelf in the background.
        ask.findViewById(R.id.confirm).performClick();
        assertTrue(reader.isFinishing());
        TestApp.waitFor(() -> Bookshelf.instance.findBook("2") != null);

        open(2); // now on the shelf: Back just closes
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(reader.isFinishing());
    }

    @Test
    public void freeChaptersAndPricesFollowCatalogueSizeAndVip() {
        open(2); // 3 chapters: all free, one row
        Dialog panel = panel(R.id.download);
        assertEquals("全部章节", text(panel, R.id.downText1));
        assertEquals("免费", text(panel, R.id.downBtn1));
        assertEquals(View.GONE, panel.findViewById(R.id.downBox2).getVisibility());
        // isPay is true for a free chapter too, which covers every chapter of book 2.
        assertEquals("true", String.valueOf(chapter(2).get("isPay")));

        open(1); // 8 chapters: the first 5 free
        assertEquals("true", String.valueOf(chapter(4).get("isPay")));
        assertEquals("false", String.valueOf(chapter(5).get("isPay")));
        // VIP level 2 makes the rest free and hides vipBox; the reader then pages through chapter
        // indices 1 to 5 without the buy box or any coin spent.
        AppConfig.vipLevel = 2; // a VIP reader reads and downloads everything free
        panel = panel(R.id.download);
        assertEquals("免费", text(panel, R.id.downBtn2));
        assertEquals(View.GONE, panel.findViewById(R.id.vipBox).getVisibility());
        for (int i = 1; i <= 5; i++) {
            right();
            atChapter(i);
        }
        assertEquals(View.GONE, reader.findViewById(R.id.buyBox).getVisibility());
        assertEquals(100, AppConfig.coin);
    }
    @Test
    public void longCatalogueFreesFiftyAndSellsRangesFromThePlaceAtADiscount() {
        open(9); // 320 chapters: the first 50 free
        assertEquals("true", String.valueOf(chapter(49).get("isPay")));
        assertEquals("false", String.valueOf(chapter(50).get("isPay")));
        Dialog panel = panel(R.id.download);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.vipBox).getVisibility());
        assertEquals("首50章节 免费", text(panel, R.id.downText1) + " " + text(panel, R.id.downBtn1));
        assertEquals("后50章节 免费", text(panel, R.id.downText2) + " " + text(panel, R.id.downBtn2)); // from chapter 1: the free ones
        // From chapter 1, the next 100 chapters hold 50 paid ones, 50 × 5 = 250 coins; the rest of
        // the book holds 320 − 50 = 270 paid ones, 270 × 5 = 1350 coins.
        assertEquals("后100章节 9折优惠 250书币", text(panel, R.id.downText3) + " " + text(panel, R.id.discount3) + " " + text(panel, R.id.downBtn3));
        assertEquals("后全部章节 8折优惠 1350书币", text(panel, R.id.downText4) + " " + text(panel, R.id.discount4) + " " + text(panel, R.id.downBtn4));
        panel.findViewById(R.id.downBtn3).performClick(); // 100 coins are too few: the coins are bought at the discount
        Dialog pay = ShadowDialog.getLatestDialog();
        // The coins are sold at the row's discount: 250 coins at ￥0.01 each, less 10%, gives
        // ￥2.25, and 1350 coins less 20% gives ￥10.8.
        assertEquals("购买250书币 ￥2.25", text(pay, R.id.title1) + " " + text(pay, R.id.moneyText));
        panel.findViewById(R.id.downBtn4).performClick();
        assertEquals("购买1350书币 ￥10.8", text(pay, R.id.title1) + " " + text(pay, R.id.moneyText));
        pay.dismiss();

        AppConfig.coin = 0; // chapter 251 stays unbought
        jump(250); // 70 chapters left: one row for them all, at full price
        panel = panel(R.id.download);
        // 70 × 5 = 350 coins, and rows 3 and 4 are hidden because the one row covers everything
        // left.
        assertEquals("后全部章节 350书币", text(panel, R.id.downText2) + " " + text(panel, R.id.downBtn2));
        assertEquals(View.GONE, panel.findViewById(R.id.downBox3).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.downBox4).getVisibility());
    }

    @Test
    public void aDownloadedRowIsOfferedAgainOnceThePlaceMovesPastIt() {
        open(9);
        Button first = panel(R.id.download).findViewById(R.id.downBtn1);
        first.performClick();
        TestApp.waitFor(() -> "已下载".equals(first.getText().toString()));
        Button next = panel(R.id.download).findViewById(R.id.downBtn2); // from chapter 1: the same 50
        // The second row covers the 50 chapters just downloaded, so it is disabled; after the jump
        // to chapter index 100 it covers new chapters and is offered again.
        assertFalse(next.isEnabled());
        jump(100);
        panel(R.id.download);
        assertTrue(next.getText().toString(), next.isEnabled());
    }
}
