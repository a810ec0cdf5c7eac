/*
 * Checks that AppUtils.hideSoftKeyboard copes with an activity where no view has focus; the test
 * passes if the call returns without throwing.
 */
package me.sydezo.android.xbase.util;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUtilsTest {

	@Test
	public void keyboardHidesWhenNoViewHasFocus() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertNull(activity.getCurrentFocus());
		AppUtils.hideSoftKeyboard(activity);
	}
}
