/*
 * Base list adapter that keeps a raw, untyped item list and derives count, item lookup and ids
 * from it, with each position doubling as its id. Subclasses build their own rows and assign items
 * directly.
 */
package me.sydezo.android.xbase.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

@SuppressWarnings("rawtypes")
public abstract class ItemListAdapter extends BaseAdapter {

    public List items;

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @SuppressWarnings("unchecked")
    public List getItems() {
        return this.items;
    }

    @SuppressWarnings("unchecked")
    public void setItems(List items) {
        this.items = items;
        // Replacing the list notifies the attached view so that it rebinds its rows.
        this.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        return view;
    }

}
