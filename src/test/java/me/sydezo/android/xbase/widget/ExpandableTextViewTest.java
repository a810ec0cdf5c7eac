/*
 * Builds ExpandableTextView from a Context alone, with no XML attributes, and checks that setText
 * comes back from getText and that the view starts visible.
 */
package me.sydezo.android.xbase.widget;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ExpandableTextViewTest {

    // built in code, the view takes and shows its text
    @Test
    public void builtInCodeTakesItsText() {
        ExpandableTextView view = new ExpandableTextView(RuntimeEnvironment.getApplication());
        view.setText("第一章");
        assertEquals("第一章", view.getText().toString());
        assertEquals(View.VISIBLE, view.getVisibility());
    }
}
