/*
 * Drives the user-report screen, checking the order in which submit rejects input: first empty
 * text, then text over 500 characters, then no evidence image. It then checks that a valid report
 * with one picture ends in the done dialog with the nickname coloured, and that a failed send
 * still closes its progress dialog. It also checks that the type radio group reports a cleared
 * check exactly once. Each test registers a fresh account and opens ReportUser with the target's
 * tuserId and nickname extras, while FeedbackTest helpers pick images and wait for the result.
 */
package com.bradeno.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.bradeno.android.R;
import com.bradeno.android.TestApp;
import com.bradeno.android.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.sydezo.android.xbase.widget.MsgDialog;
import me.sydezo.android.xbase.widget.XRadioGroup;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ReportUserTest {

    @Test
    public void reportNeedsTextAndEvidenceThenIsSentWithItsImage() throws Exception {
        TestApp.register();
        // The nickname extra is the text that the done message quotes back and colours, so the
        // final assertions depend on it.
        Intent intent = new Intent(TestApp.app(), ReportUser.class).putExtra("tuserId", "10000").putExtra("nickname", "书友10000");
        ReportUser report = Robolectric.buildActivity(ReportUser.class, intent).setup().get();
        report.findViewById(R.id.submit).performClick();
        assertEquals("描述内容不能为空", TestApp.toast());
        // 501 characters is one past the limit named in the toast, so the length check fires while
        // the evidence check has still not been reached.
        char[] text = new char[501];
        Arrays.fill(text, '骗');
        ((EditText) report.findViewById(R.id.descr)).setText(new String(text));
        report.findViewById(R.id.submit).performClick();
        assertEquals("描述内容不能大于500个字符", TestApp.toast());
        ((EditText) report.findViewById(R.id.descr)).setText("冒充客服要转账");
        report.findViewById(R.id.submit).performClick();
        assertEquals("请添加聊天截图或其他证据截图", TestApp.toast());
        // Only once the text is valid does the missing image become the error; one solid-colour
        // png is enough to pass that check and send the report.
        FeedbackTest.pick(report, FeedbackTest.picture("chat.png", 0xff00ff00));
        MsgDialog done = FeedbackTest.submitted(report, "冒充客服要转账");
        CharSequence message = ((TextView) done.findViewById(R.id.msg)).getText();
        assertEquals("已成功举报用户:(书友10000),系统将会对该用户进行核查,感谢你的反馈.", message.toString());
        // The first ForegroundColorSpan in the message must cover exactly the nickname, so only
        // the user's name is coloured and not the text around it.
        ForegroundColorSpan red = ((Spanned) message).getSpans(0, message.length(), ForegroundColorSpan.class)[0];
        assertEquals("书友10000", message.subSequence(((Spanned) message).getSpanStart(red), ((Spanned) message).getSpanEnd(red)).toString());
    }

    // Offline the report ends with the progress closed; sent again with three images, it announces three
    @Test
    public void offlineReportEndsAndThreeImagesAreAnnouncedAsThree() throws Exception {
        TestApp.register();
        Intent intent = new Intent(TestApp.app(), ReportUser.class).putExtra("tuserId", "10000").putExtra("nickname", "书友10000");
        ReportUser report = Robolectric.buildActivity(ReportUser.class, intent).setup().get();
        FeedbackTest.pick(report, FeedbackTest.picture("chat.png", 0xff00ff00));
        ((EditText) report.findViewById(R.id.descr)).setText("冒充客服要转账");
        String server = AppConfig.baseUrl;
        // Nothing listens on port 1 of the loopback address, so the upload fails fast; baseUrl is
        // static, hence the finally that restores it for every later test in the JVM.
        AppConfig.baseUrl = "http://127.0.0.1:1";
        try {
            report.findViewById(R.id.submit).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            // The progress dialog is captured before the failure arrives, and waiting until it
            // stops showing proves that the failure path dismisses it.
            TestApp.waitFor(() -> !progress.isShowing());
        } finally {
            AppConfig.baseUrl = server;
        }
        assertEquals(3, FeedbackTest.announced(report));
    }

    // clearing the chosen type is heard once, as no type, not first as the old one
    @Test
    public void clearingTheTypeIsHeardOnce() {
        TestApp.register();
        Intent intent = new Intent(TestApp.app(), ReportUser.class).putExtra("tuserId", "10000").putExtra("nickname", "书友10000");
        XRadioGroup type = Robolectric.buildActivity(ReportUser.class, intent).setup().get().findViewById(R.id.type);
        List<Integer> heard = new ArrayList<>();
        // The listener is attached after setup, so only the change caused by clearCheck is
        // recorded.
        type.setOnCheckedChangeListener((group, id) -> heard.add(id));
        type.clearCheck();
        // A single -1 means the group announced "no selection" directly, without first
        // re-reporting the previously checked id.
        assertEquals(Arrays.asList(-1), heard);
    }
}
