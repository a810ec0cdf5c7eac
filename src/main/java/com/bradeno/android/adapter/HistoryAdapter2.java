/*
 * Adapts a list of history words for a ListView, building each row in code from an icon, a
 * one-line label and a delete icon. The first getView for a row creates the views and stores a
 * HistoryViewHolder as the row's tag. Later calls reuse that holder and only rebind the word and
 * click handlers. Clicks on the row and on the delete icon go to the OnHistoryClickListener with
 * the holder, whose word field holds the string shown.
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

import me.sydezo.android.xbase.adapter.ItemListAdapter;
import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.ErrorLogger;

public class HistoryAdapter2 extends ItemListAdapter {

    private Context context;
    private OnHistoryClickListener listener;


    /**
     * items is the field inherited from ItemListAdapter; the list is kept as given, and its
     * elements are turned into text with toString.
     */
    public HistoryAdapter2(Context context, OnHistoryClickListener listener, List items) {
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
        // Ids are positions, so they do not follow an item when the list changes.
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
            final HistoryViewHolder holder;
            // A null convertView means no recycled row is available, so the whole row is built;
            // otherwise the holder saved in the tag is reused.
            if (convertView == null) {
                holder = new HistoryViewHolder();

                holder.layout = new RelativeLayout(context);
                // Generated ids let RelativeLayout rules refer to sibling views; the label is
                // placed RIGHT_OF the icon by its id.
                holder.layout.setId(AppUtils.nextId());
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                holder.layout.setLayoutParams(layoutParams);
                int padding = AppUtils.dpToPx(10);
                holder.layout.setPadding(padding, padding, padding, padding);

                holder.icon = new ImageView(context);
                holder.icon.setId(AppUtils.nextId());
                int width = AppUtils.dpToPx(17);
                RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(width, width);
                iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
                holder.icon.setLayoutParams(iconParams);
                holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.icon.setImageResource(R.drawable.history_gray);
                holder.layout.addView(holder.icon);

                holder.label = new TextView(context);
                holder.label.setId(AppUtils.nextId());
                RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                labelParams.addRule(RelativeLayout.RIGHT_OF, holder.icon.getId());
                labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
                labelParams.leftMargin = padding;
                holder.label.setLayoutParams(labelParams);
                holder.label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                holder.label.setTextColor(ContextCompat.getColor(context, R.color.black5));
                holder.label.setMaxLines(1);
                holder.layout.addView(holder.label);

                holder.deleteIcon = new ImageView(context);
                holder.deleteIcon.setId(AppUtils.nextId());
                int iconSize = AppUtils.dpToPx(15);
                RelativeLayout.LayoutParams deleteParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
                deleteParams.addRule(RelativeLayout.CENTER_VERTICAL);
                // The delete icon sits at the right edge regardless of how wide the label is.
                deleteParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                holder.deleteIcon.setLayoutParams(deleteParams);
                holder.deleteIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.deleteIcon.setImageResource(R.drawable.close_gray);
                holder.layout.addView(holder.deleteIcon);

                //结束
                convertView = holder.layout;
                convertView.setTag(holder);
            } else {
                holder = (HistoryViewHolder) convertView.getTag();
            }
            // Rebinding runs on every call because a recycled row may have shown another
            // position's word.
            holder.word = items.get(position).toString();
            holder.label.setText(holder.word);

            // New listeners are set on each bind; they capture this holder, whose word was just
            // updated, so a click reports the row's current word.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(holder);
                }
            });
            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDeleteClick(holder);
                }
            });

        } catch (Exception ex) {
            ErrorLogger.logException(context, ex);
        }

        return convertView;
    }


    public interface OnHistoryClickListener {
        void onItemClick(HistoryViewHolder holder);

        void onDeleteClick(HistoryViewHolder holder);
    }

    /**
     * An inner class, so each holder keeps a reference to the adapter that created it.
     */
    public class HistoryViewHolder {
        public RelativeLayout layout;
        public TextView label;
        public ImageView icon;
        public ImageView deleteIcon;
        public String word;
    }

}
