/*
 * Adds no behaviour to the support ViewPager; the two constructors cover creation from code and
 * inflation from layout attributes.
 */
package me.sydezo.android.xbase.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support ViewPager under the library's name, as layouts and TabLayout take it.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
