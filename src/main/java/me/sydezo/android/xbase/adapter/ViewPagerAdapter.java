/*
 * Serves a list of prebuilt views as pager pages, with each view acting as its own page key. Pages
 * are added to and removed from the container directly, and setViews swaps the whole list and asks
 * the pager to query positions again. An optional background color is applied to the container
 * whenever a page is instantiated.
 */
package me.sydezo.android.xbase.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {

    private List<String> titles;
    private List<View> views;
    /**
     * -1 means no color has been set; in that case instantiateItem leaves the container's
     * background alone.
     */
    private int backgroundColor = -1;

    public ViewPagerAdapter(List<String> titles,
                            List<View> views) {
        this.titles = titles;
        this.views = views;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty.
        if (views == null) return 0;
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the view itself, so identity decides the match.
        return view == o;
    }

    /**
     * A view no longer in the list is reported gone, so setViews replaces the attached pages.
     */
    @Override
    public int getItemPosition(Object object) {
        int index = views.indexOf(object);
        return index == -1 ? POSITION_NONE : index;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the passed object, which may no longer be in the list after setViews.
        View view = (View) object;
        container.removeView(view);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        container.addView(view);
        if (backgroundColor != -1)
            container.setBackgroundColor(backgroundColor);
        return view;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public List<View> getViews() {
        return views;
    }

    public void setViews(List<View> views) {
        this.views = views;
        notifyDataSetChanged();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (this.titles == null) return "";
        return this.titles.get(position);
    }
}
