/*
 * Exercises the Feedback screen reached from the Me tab: leaving with Back asks first, the
 * description is trimmed and length-checked, pictures come back from SelectImages through the
 * grid's add tile, and a submit uploads each picture before showing a MsgDialog. The static
 * helpers build PNG files, answer for the picker and submit a description. They take any Activity,
 * so other tests can reuse them. Submission finishes after the click returns, so every check of
 * its outcome waits on TestApp.waitFor.
 */
package com.bradeno.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradeno.android.R;
import com.bradeno.android.TestApp;
import com.bradeno.android.util.ApiClient;
import com.bradeno.android.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import me.sydezo.android.xbase.activity.SelectImages;
import me.sydezo.android.xbase.adapter.ImagePreviewAdapter;
import me.sydezo.android.xbase.util.BitmapLoader;
import me.sydezo.android.xbase.util.StorageUtils;
import me.sydezo.android.xbase.widget.MsgDialog;
import me.sydezo.http.CryptoUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /** A picture file as the gallery holds it. */
    static String picture(String name, int color) throws Exception {
        // The file is written under the app's external files directory as a 40 by 30 PNG filled
        // with one colour, so two calls with different colours give files with different bytes.
        File file = new File(TestApp.app().getExternalFilesDir(null), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Taps the grid's add tile, and SelectImages answers with these paths. */
    static void pick(android.app.Activity screen, String... paths) {
        GridView grid = screen.findViewById(R.id.gridView);
        // The add tile is the adapter's last position, so its view is built and its holder's
        // thumbnail is clicked. This only works while the grid still shows the add tile, that is,
        // with fewer than four pictures chosen.
        ImagePreviewAdapter.ViewHolder tile = (ImagePreviewAdapter.ViewHolder) grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid).getTag();
        tile.thumbnail.performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(SelectImages.class.getName(), intent.getComponent().getClassName());
        // The picker is launched with a cap of four. The answer is a JSON array of the paths under
        // the "json" extra, delivered with result code 0.
        assertEquals(4, SelectImages.maxSelect);
        shadowOf(screen).receiveResult(intent, 0, new Intent().putExtra("json", JSON.toJSONString(Arrays.asList(paths))));
    }

    static MsgDialog submitted(android.app.Activity screen, String descr) {
        ((EditText) screen.findViewById(R.id.descr)).setText(descr);
        screen.findViewById(R.id.submit).performClick();
        // Both the type and isShowing are checked because an earlier dialog, such as the dismissed
        // exit prompt, stays the latest one until the result appears.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MsgDialog && ShadowDialog.getLatestDialog().isShowing());
        return (MsgDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void feedbackWithTwoImagesIsSentEachImageUploadedAndLeavingAsks() throws Exception {
        Feedback feedback = InviteTest.open(MeTest.meTab().findViewById(R.id.feedback), Feedback.class);
        feedback.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals("是否确认退出编辑?", TestApp.text(exit, R.id.msg));
        exit.dismiss();
        // The two colours make the pictures distinct, so each upload is a separate file on the
        // server.
        String[] paths = {picture("a.png", 0xffff0000), picture("b.png", 0xff0000ff)};
        pick(feedback, paths);
        MsgDialog done = submitted(feedback, "  翻页时偶尔卡顿  ");
        assertEquals("意见已提交,客服正在加急处理,感谢你的反馈!", TestApp.text(done, R.id.msg));
        // The server now holds each image under the sha of its cached copy
        for (String path : paths) {
            // Each picture is looked up through its cached copy rather than the gallery file,
            // because the sha comes from that copy. A url in checkShaAndSave's answer shows the
            // server holds it.
            File cached = new File(StorageUtils.getAppDirectory(), BitmapLoader.cacheFileName(path, 2));
            String answer = ApiClient.request(feedback, AppConfig.baseUrl + "/imageService/checkShaAndSave",
                    new JSONObject(Collections.singletonMap("sha", CryptoUtils.fileDigest(cached, 2))).toJSONString());
            assertTrue(answer, JSON.parseObject(answer).getJSONObject("json").containsKey("url"));
        }
        done.findViewById(R.id.confirm).performClick();
        assertTrue(feedback.isFinishing());
    }

    // Trimmed text of 1 to 500 characters; up to 4 images, the add tile gone at 4.
    @Test
    public void descriptionLimitsAndFourImages() {
        Feedback feedback = InviteTest.open(MeTest.meTab().findViewById(R.id.feedback), Feedback.class);
        ((EditText) feedback.findViewById(R.id.descr)).setText("   ");
        feedback.findViewById(R.id.submit).performClick();
        assertEquals("描述内容不能为空", TestApp.toast());
        // 501 copies of one character is one over the 500 limit, so it is refused, while its first
        // 500 characters are accepted below.
        char[] text = new char[501];
        Arrays.fill(text, '字');
        ((EditText) feedback.findViewById(R.id.descr)).setText(new String(text));
        feedback.findViewById(R.id.submit).performClick();
        assertEquals("描述内容不能大于500个字符", TestApp.toast());
        assertTrue(submitted(feedback, new String(text, 0, 500)).isShowing());
        // The four paths need not exist, because only the adapter count is checked.
        pick(feedback, "/sdcard/DCIM/1.jpg", "/sdcard/DCIM/2.jpg", "/sdcard/DCIM/3.jpg", "/sdcard/DCIM/4.jpg");
        assertEquals(4, ((GridView) feedback.findViewById(R.id.gridView)).getAdapter().getCount());
    }

    /** Sends three pictures; the imgNum the record was sent with. */
    static int announced(android.app.Activity screen) throws Exception {
        pick(screen, picture("c.png", 0xff00ffff), picture("d.png", 0xffffff00), picture("e.png", 0xffff00ff));
        submitted(screen, "三张截图");
        // params is the private JSONObject the screen sent, read by reflection, so the count
        // checked is the one actually sent rather than the grid's size.
        return ((JSONObject) ReflectionHelpers.getField(screen, "params")).getIntValue("imgNum");
    }

    @Test
    public void threeImagesAreAnnouncedAsThree() throws Exception {
        assertEquals(3, announced(InviteTest.open(MeTest.meTab().findViewById(R.id.feedback), Feedback.class)));
    }

    // a cell that showed the add tile and is reused for a picture crops the picture again
    @Test
    public void reusedCellCropsThePicture() {
        // The list holds one path and a second entry at position 1, which the adapter draws as the
        // add tile.
        ImagePreviewAdapter adapter = new ImagePreviewAdapter(null, TestApp.app(), Arrays.asList("/sdcard/DCIM/1.jpg", "2131165274"), null);
        android.view.View tile = adapter.getView(1, null, null);
        // The add tile's view is passed back as convertView for a picture, so the assertion covers
        // a recycled view rather than a freshly inflated one.
        ImagePreviewAdapter.ViewHolder cell = (ImagePreviewAdapter.ViewHolder) adapter.getView(0, tile, null).getTag();
        assertEquals(ImageView.ScaleType.CENTER_CROP, cell.thumbnail.getScaleType());
    }
}
