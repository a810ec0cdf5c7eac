package com.bradeno.android.activity;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.bradeno.android.R;
import com.bradeno.android.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import me.sydezo.android.xbase.util.PreferenceStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void closesWhenNotSignedWithTheOriginalKey() {
        TestApp.service();
        Main main = Robolectric.buildActivity(Main.class).create().start().resume().visible().windowFocusChanged(true).get();
        assertTrue(main.isFinishing());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void storedAccountLogsInAndOpensIndexWithFourTabs() {
        TestApp.register();
        assertFalse(PreferenceStore.getString("id", "").isEmpty());
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).create();
        Main main = controller.get();
        main.checkLoginState();
        TestApp.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Index.class.getName(), next.getComponent().getClassName());
        Index index = Robolectric.buildActivity(Index.class, next).setup().get();
        assertEquals(4, index.tabMenu.getChildCount());
        assertEquals(4, ((ViewPager) index.findViewById(R.id.mainContent)).getAdapter().getCount());
    }
}
