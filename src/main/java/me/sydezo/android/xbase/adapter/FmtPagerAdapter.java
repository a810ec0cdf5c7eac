/*
 * Serves a fixed list of fragments as pager pages and titles each page by the same index in a
 * separate titles list. A flag starts off false and gates both destroyItem overloads, so pages are
 * removed from the container only after setEnabled(true).
 */
package me.sydezo.android.xbase.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class FmtPagerAdapter extends FragmentPagerAdapter {

    /**
     * Page count and order come from this list, and getItem indexes it directly, so the pager's
     * positions must stay within its size.
     */
    private List<Fragment> fragments;
    private List<String> titles;
    private boolean enabled = false;

    public FmtPagerAdapter(FragmentManager fm, List<String> titles,
                           List<Fragment> fragments) {
        super(fm);
        this.titles = titles;
        this.fragments = fragments;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    // Pages are only destroyed when enabled; otherwise they stay alive.
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (enabled) super.destroyItem(container, position, object);
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        if (enabled) super.destroyItem(container, position, object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles may be null or shorter than the fragments; either case yields an empty title
        // instead of throwing.
        if (this.titles != null && position < this.titles.size()) {
            return this.titles.get(position);
        }
        return "";
    }
}
