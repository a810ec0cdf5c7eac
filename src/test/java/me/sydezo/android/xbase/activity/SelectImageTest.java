/*
 * Checks the single-image picker SelectImage against the in-memory media store from
 * SelectImagesTest. The camera tile leads the grid and the album follows newest first. A tap
 * returns that image's path, and the all-images count leaves the tile out. Each test adds two
 * rows, old at time 100 and last at 200, then waits for three grid cells: the tile plus both
 * images.
 */
package me.sydezo.android.xbase.activity;

import android.widget.GridView;
import android.widget.ListView;

import com.bradeno.android.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.sydezo.android.xbase.R;
import me.sydezo.android.xbase.adapter.FolderListAdapter;
import me.sydezo.android.xbase.adapter.SelectImageAdapter;

import static me.sydezo.android.xbase.activity.SelectImagesTest.addImage;
import static me.sydezo.android.xbase.activity.SelectImagesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectImageTest {

    // J62: the camera tile first, then the album newest first; a tap returns that path with code 998
    @Test
    public void picksOneImageAndReturnsItsPath() throws Exception {
        SelectImagesTest.device();
        String old = addImage("DCIM/Camera/old.jpg", "image/jpeg", 100);
        String last = addImage("Pictures/last.png", "image/png", 200);
        SelectImage screen = Robolectric.buildActivity(SelectImage.class).setup().get();
        GridView grid = (GridView) screen.findViewById(R.id.gridView);
        TestApp.waitFor(() -> grid.getChildCount() == 3);
        assertEquals("2 张", text(screen, R.id.imageNum));
        // The camera tile's holder carries the drawable id as a string where a file path would be.
        assertEquals(R.drawable.take_photo + "", ((SelectImageAdapter.ImageHolder) grid.getChildAt(0).getTag()).path);
        // Newest first puts last (modified 200) at 1 and old (100) at 2.
        assertEquals(old, ((SelectImageAdapter.ImageHolder) grid.getChildAt(2).getTag()).path);

        ((SelectImageAdapter.ImageHolder) grid.getChildAt(1).getTag()).thumbnail.performClick();
        assertTrue(screen.isFinishing());
        assertEquals(998, shadowOf(screen).getResultCode());
        assertEquals(last, shadowOf(screen).getResultIntent().getStringExtra("json"));
    }

    // the all-images entry counts the images, not the camera tile, in the folder list and once chosen
    @Test
    public void allImagesCountLeavesOutTheCameraTile() throws Exception {
        SelectImagesTest.device();
        addImage("DCIM/Camera/old.jpg", "image/jpeg", 100);
        addImage("Pictures/last.png", "image/png", 200);
        SelectImage screen = Robolectric.buildActivity(SelectImage.class).setup().get();
        TestApp.waitFor(() -> ((GridView) screen.findViewById(R.id.gridView)).getChildCount() == 3);
        screen.findViewById(R.id.folderLayout).performClick();
        // The folder list opens in a PopupWindow whose content view is the ListView.
        ListView folders = (ListView) shadowOf(TestApp.app()).getLatestPopupWindow().getContentView();
        // Three rows: all images first, then one per folder, Camera and Pictures.
        TestApp.waitFor(() -> folders.getChildCount() == 3);
        FolderListAdapter.FolderHolder all = (FolderListAdapter.FolderHolder) folders.getChildAt(0).getTag();
        assertEquals("2 张", all.countText.getText().toString());
        all.container.performClick();
        // Once chosen, the label reads "2张", without the space the list row uses.
        assertEquals("2张", text(screen, R.id.imageNum));
    }
}
