/*
 * Adapts a list of keyword maps for a ListView, building each row in code from an icon and a
 * one-line label. Rows are recycled through a KeywordViewHolder kept in the row's tag. Each
 * getView rebinds the map, the text, the icon and the click handler. A row click hands the holder,
 * with its data map, to the OnKeywordClickListener.
 */
package com.bradeno.android.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradeno.android.R;

import java.util.List;
import java.util.Map;

import me.sydezo.android.xbase.adapter.ItemListAdapter;
import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.ErrorLogger;
import me.sydezo.android.xbase.util.SpanUtils;

public class KeywordAdapter extends ItemListAdapter {

    private Context context;
    private OnKeywordClickListener listener;


    /**
     * Each item must be a Map with a keyword entry; its type entry picks the icon.
     */
    public KeywordAdapter(Context context, OnKeywordClickListener listener, List items) {
        this.context = context;
        this.listener = listener;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public List getItems() {
        return items;
    }

    @Override
    public void setItems(List items) {
        this.items = items;
        this.notifyDataSetChanged();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            final KeywordViewHolder holder;
            // Views are built only for a new row; a recycled row's holder comes back from its tag.
            if (convertView == null) {
                holder = new KeywordViewHolder();

                holder.layout = new RelativeLayout(context);
                holder.layout.setId(AppUtils.nextId());
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                holder.layout.setLayoutParams(layoutParams);
                int padding = AppUtils.dpToPx(10);
                // The row is indented 22dp on the left and 10dp on the other sides, and the label
                // sits 12dp right of the icon.
                int leftPadding = AppUtils.dpToPx(22);
                holder.layout.setPadding(leftPadding, padding, padding, padding);

                holder.icon = new ImageView(context);
                holder.icon.setId(AppUtils.nextId());
                int width = AppUtils.dpToPx(17);
                RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(width, width);
                iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
                holder.icon.setLayoutParams(iconParams);
                holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // No image is set here, since the drawable depends on each item's type and is
                // chosen at bind time.
                holder.layout.addView(holder.icon);

                holder.label = new TextView(context);
                holder.label.setId(AppUtils.nextId());
                RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                labelParams.addRule(RelativeLayout.RIGHT_OF, holder.icon.getId());
                labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
                labelParams.leftMargin = AppUtils.dpToPx(12);
                holder.label.setLayoutParams(labelParams);
                holder.label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                holder.label.setTextColor(ContextCompat.getColor(context, R.color.black5));
                holder.label.setMaxLines(1);
                holder.layout.addView(holder.label);

                //结束
                convertView = holder.layout;
                convertView.setTag(holder);
            } else {
                holder = (KeywordViewHolder) convertView.getTag();
            }
            // Items are cast to Map, and the keyword value is shown through toString.
            holder.data = (Map) items.get(position);
            holder.label.setText(holder.data.get("keyword").toString());
            // A type equal to "1", compared through SpanUtils.isEqual, gets menu_me_selected; any
            // other value gets list_blue.
            holder.icon.setImageResource(SpanUtils.isEqual(holder.data.get("type"), "1") ?
                    R.drawable.menu_me_selected : R.drawable.list_blue);


            // The listener is replaced on each bind so the click passes this holder with the map
            // just bound.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(holder);
                }
            });

        } catch (Exception ex) {
            ErrorLogger.logException(context, ex);
        }

        return convertView;
    }


    public interface OnKeywordClickListener {
        void onItemClick(KeywordViewHolder holder);
    }

    /**
     * Carries the bound map so the listener can read any field of the clicked keyword, not just
     * the shown text.
     */
    public class KeywordViewHolder {
        public RelativeLayout layout;
        public TextView label;
        public ImageView icon;
        public Map data;
    }

}
