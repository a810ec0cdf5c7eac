/*
 * Tests the multi-image picker SelectImages against a media store backed by real SQL, and holds
 * helpers that the single picker and crop tests reuse. MediaStoreProvider plays the device's media
 * store. device() registers it and mounts storage, and imageFile and addImage write striped images
 * and index them as the scanner would. Each test fills the store through album(), then start()
 * sets the picker's statics, launches it with the preselected paths and waits for the grid.
 * Choices are read back from the cells' holders, the finish button's count, and the json extra of
 * the result or next-started Intent.
 */
package me.sydezo.android.xbase.activity;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bradeno.android.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;

import me.sydezo.android.xbase.R;
import me.sydezo.android.xbase.adapter.FolderListAdapter;
import me.sydezo.android.xbase.adapter.SelectImagesAdapter;
import me.sydezo.android.xbase.util.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectImagesTest {

    /** The device's media store as the pickers query it (Robolectric has none): one table, real SQL. */
    public static class MediaStoreProvider extends ContentProvider {
        SQLiteDatabase db;
        public boolean onCreate() {
            // SQLiteDatabase.create(null) opens an in-memory database, so each provider instance
            // starts empty and nothing goes to disk.
            db = SQLiteDatabase.create(null);
            // The columns are the ones addImage writes; _id is an integer primary key, so insert
            // yields the new row id.
            db.execSQL("create table images(_id integer primary key, _data text, mime_type text, date_modified integer)");
            return true;
        }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection, arguments and sort order go straight into SQL, so the
            // pickers' own filters and ordering run for real; the uri is ignored and every query
            // hits the one table.
            return db.query("images", projection, selection, args, null, null, order);
        }
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row's id to the given uri, the shape the content resolver's insert
            // returns.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }
        public String getType(Uri uri) { return null; }
        /**
         * No test here changes or removes rows, so delete and update do nothing and report 0 rows.
         */
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Mounts storage, registers the media store and sizes the screen as the app's first screen does. */
    static Activity device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering under MediaStore.AUTHORITY routes content-resolver calls on MediaStore uris
        // to MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The returned activity is the caller that start() builds its Intent from.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.init(caller);
        return caller;
    }

    /** A real image file of three vertical stripes (red, green, blue), PNG or JPEG by its name. */
    static String imageFile(String relPath, int width, int height) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), relPath);
        // mkdirs lets relPath name folders such as DCIM/Camera that don't exist yet.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            paint.setColor(colors[i]);
            // Dividing by 3f keeps the stripe edges fractional, so widths not divisible by three
            // are still covered edge to edge; at 300 px the stripes span 0–100, 100–200 and
            // 200–300.
            canvas.drawRect(width * i / 3f, 0, width * (i + 1) / 3f, height, paint);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only a .png suffix gives PNG; any other name is written as JPEG at quality 100, so
            // d.gif in album() holds JPEG bytes under a gif name and mime type.
            bitmap.compress(relPath.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file.getPath();
    }

    /** Writes the image and adds its row to the media store, as the device's scanner does. */
    static String addImage(String relPath, String mime, long modified) throws Exception {
        // Every album image is 60 × 60; only name, mime type and time differ.
        String path = imageFile(relPath, 60, 60);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.MIME_TYPE, mime);
        // The tests' newest-first expectations follow these modified times.
        values.put(MediaStore.Images.Media.DATE_MODIFIED, modified);
        TestApp.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return path;
    }

    static String lastToast() {
        // Reads the text from the toast_text child of the latest toast's view, which the app's
        // toasts carry.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    Activity caller;
    /**
     * Kept so a test can drive the lifecycle after start, as the destroy in
     * finishStartsTheTargetClassWithThePaths does.
     */
    ActivityController<SelectImages> controller;
    /**
     * Paths of the album's jpeg and png images, set by album(); the gif's path is not kept.
     */
    String a, b, c;

    @Before
    public void setUp() {
        caller = device();
    }

    void album() throws Exception {
        // Rows go in out of time order, so a newest-first grid can't come from insertion order: a
        // (300), b (200), c (100); the gif is newest at 400 and must be left out.
        c = addImage("Pictures/c.jpg", "image/jpeg", 100);
        a = addImage("DCIM/Camera/a.jpg", "image/jpeg", 300);
        b = addImage("DCIM/Camera/b.png", "image/png", 200);
        addImage("DCIM/Camera/d.gif", "image/gif", 400);
    }

    /** Starts the picker as Feedback does: statics first, then the Intent with the chosen paths as json. */
    SelectImages start(int max, Class target, String... chosen) {
        // The statics outlive any activity, so every start sets both and no value from an earlier
        // start carries over.
        SelectImages.targetClass = target;
        SelectImages.maxSelect = max;
        // The preselected paths travel as a JSON array string; with none chosen it is "[]".
        Intent intent = new Intent(caller, SelectImages.class).putExtra("json", JSON.toJSONString(Arrays.asList(chosen)));
        controller = Robolectric.buildActivity(SelectImages.class, intent).setup();
        final SelectImages screen = controller.get();
        // The wait ends either way, because an empty album finishes the screen without filling the
        // grid.
        TestApp.waitFor(() -> screen.isFinishing() || grid(screen).getChildCount() > 0);
        return screen;
    }

    static GridView grid(Activity screen) {
        return (GridView) screen.findViewById(R.id.gridView);
    }

    static SelectImagesAdapter.ImagesHolder cell(SelectImages screen, int position) {
        // Holders come from the grid's visible children, so position is a child index; it matches
        // the adapter position while the first row is at the top, as it is with these small
        // albums.
        return (SelectImagesAdapter.ImagesHolder) grid(screen).getChildAt(position).getTag();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    // J52: newest first, jpeg/png only; one more chosen, the limit refuses the next, finish returns the paths
    @Test
    public void choosesImagesUpToTheLimitAndReturnsTheirPaths() throws Exception {
        album();
        SelectImages screen = start(2, null, a);
        // Three, not four: the gif is left out.
        assertEquals(3, grid(screen).getAdapter().getCount());
        assertEquals(Arrays.asList(a, b, c), Arrays.asList(cell(screen, 0).path, cell(screen, 1).path, cell(screen, 2).path));
        assertEquals("3 张", text(screen, R.id.imageNum));
        // a was preselected, so it carries order 1 from the start.
        assertEquals("1", cell(screen, 0).orderText.getText().toString());

        cell(screen, 2).checkIcon.performClick();
        assertEquals("(2) 完成", text(screen, R.id.finish));
        cell(screen, 1).checkIcon.performClick();
        // Choosing b would exceed max 2, so it is refused with a toast and the count stays.
        assertEquals("最多可选2张图片", lastToast());
        assertEquals("(2) 完成", text(screen, R.id.finish));

        screen.findViewById(R.id.finish).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(0, shadowOf(screen).getResultCode()); // requestCode: no caller sets it
        // Paths come back in the order chosen: a preselected, then c.
        assertEquals(JSON.toJSONString(Arrays.asList(a, c)), shadowOf(screen).getResultIntent().getStringExtra("json"));
    }

    // the folder list: all images first and checked, then one row per folder; a folder shows only its
    // images and the choice made elsewhere stays
    @Test
    public void folderListNarrowsTheGridAndKeepsTheChoice() throws Exception {
        album();
        SelectImages screen = start(3, null, c);
        screen.findViewById(R.id.folderLayout).performClick();
        PopupWindow popup = shadowOf(TestApp.app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView folders = (ListView) popup.getContentView();
        assertEquals(3, folders.getAdapter().getCount());
        assertEquals("所有图片", ((Map) folders.getAdapter().getItem(0)).get("name"));
        TestApp.waitFor(() -> folders.getChildCount() == 3);
        FolderListAdapter.FolderHolder camera = null;
        // The Camera row is found by name, so the test holds whatever order the folder rows come
        // in.
        for (int i = 0; i < 3; i++) {
            FolderListAdapter.FolderHolder row = (FolderListAdapter.FolderHolder) folders.getChildAt(i).getTag();
            if ("Camera".equals(row.nameText.getText().toString())) camera = row;
        }
        // Camera holds a and b; c is in Pictures.
        assertEquals("2 张", camera.countText.getText().toString());

        camera.container.performClick();
        assertFalse(popup.isShowing());
        assertEquals("Camera", text(screen, R.id.folderName));
        assertEquals("2张", text(screen, R.id.imageNum));
        // Within Camera the grid shows a then b, newest first.
        TestApp.waitFor(() -> grid(screen).getChildCount() == 2);
        cell(screen, 1).checkIcon.performClick();
        // c was chosen before the switch and is no longer shown, yet it keeps order 1, so b
        // becomes 2.
        assertEquals("2", cell(screen, 1).orderText.getText().toString());
        screen.findViewById(R.id.finish).performClick();
        assertEquals(JSON.toJSONString(Arrays.asList(c, b)), shadowOf(screen).getResultIntent().getStringExtra("json"));
    }

    // taking one back frees its place: the count drops and the next choice is numbered after the rest
    @Test
    public void removingAChoiceFreesItsPlace() throws Exception {
        album();
        SelectImages screen = start(2, null, a, b);
        // Unchecking a leaves b chosen.
        cell(screen, 0).checkIcon.performClick();
        assertEquals("(1) 完成", text(screen, R.id.finish));
        cell(screen, 2).checkIcon.performClick();
        assertEquals("(2) 完成", text(screen, R.id.finish));
        // c takes the place after b, the only other choice left.
        assertEquals("2", cell(screen, 2).orderText.getText().toString());
        // b moves from 2 to 1 once a is removed; its cell shows this only after a later redraw,
        // hence the wait.
        TestApp.waitFor(() -> "1".equals(cell(screen, 1).orderText.getText().toString()));
        // a, no longer chosen, shows no number.
        assertEquals("", cell(screen, 0).orderText.getText().toString());
    }

    // with targetClass set, finish starts it with the paths instead of returning them; the target is then cleared
    @Test
    public void finishStartsTheTargetClassWithThePaths() throws Exception {
        album();
        SelectImages screen = start(2, Activity.class, b);
        screen.findViewById(R.id.finish).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(JSON.toJSONString(Arrays.asList(b)), next.getStringExtra("json"));
        // Starting the target sets no result on this screen.
        assertNull(shadowOf(screen).getResultIntent());
        // targetClass is checked only after destroy, the point at which the screen must have
        // cleared it.
        controller.destroy();
        assertNull(SelectImages.targetClass);
    }

    // back closes an open preview first, then leaves with no result
    @Test
    public void backClosesThePreviewFirstThenLeavesWithoutResult() throws Exception {
        album();
        SelectImages screen = start(2, null);
        View pager = screen.findViewById(R.id.viewPager);
        // Tapping a thumbnail, not its check icon, opens the preview pager.
        cell(screen, 1).thumbnail.performClick();
        assertEquals(View.VISIBLE, pager.getVisibility());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // onKeyDown is called directly rather than dispatched through the window.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(View.GONE, pager.getVisibility());
        assertFalse(screen.isFinishing());
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getResultIntent());
    }

    // J52: an album with no jpeg or png says so and closes
    @Test
    public void emptyAlbumSaysSoAndCloses() throws Exception {
        addImage("DCIM/Camera/d.gif", "image/gif", 400);
        // Only a gif is in the store, so the picker has nothing to show; start() returns once the
        // screen is finishing.
        SelectImages screen = start(2, null);
        assertTrue(screen.isFinishing());
        assertEquals("你的相册空空,赶快去拍张照片吧!", lastToast());
    }
}
