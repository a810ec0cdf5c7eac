/*
 * Builds colored text spans and pads unread-badge counts so their width stays consistent.
 */
package me.sydezo.android.xbase.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import me.sydezo.base.util.BaseUtil;

public class SpanUtils extends BaseUtil {

    public static SpannableString colorText(String text, int start, int end, int color) {
        SpannableString spanString = new SpannableString(text);
        return colorSpan(spanString, start, end, color);
    }

    /**
     * The span goes on a new SpannableString built from the argument, so the input is not changed.
     * The end index is exclusive: for "Total 5", start 6 and end 7 colors only "5".
     */
    public static SpannableString colorSpan(SpannableString spanString, int start, int end, int color) {
        SpannableString spanItem = new SpannableString(spanString);
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        spanItem.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanItem;
    }

    /**
     * Examples: 7 gives "7", 42 gives " 42 ", and 150 gives " 99+ ". Negative counts take the
     * first branch, so -3 gives "-3".
     */
    public static String badgeCount(int count) {
        String countText = "";
        if (count < 10) {
            countText = "" + count;
        } else if (count < 100) {
            countText = " " + count + " ";
        } else {
            countText = " 99+ ";
        }
        return countText;
    }

}
