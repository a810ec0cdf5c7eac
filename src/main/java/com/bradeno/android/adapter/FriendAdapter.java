/*
 * Builds display-only rows in code showing a friend's name, a formatted creation date and a fixed
 * reward label, each from one Map in the inherited items list. getView creates a RelativeLayout
 * with three TextViews once per new row, keeps them in a FriendViewHolder set as the root's tag,
 * and refills them on every call. No click handling is set up.
 */
package com.bradeno.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.List;
import java.util.Map;

import me.sydezo.android.xbase.adapter.ItemListAdapter;
import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.ErrorLogger;
import me.sydezo.http.DateUtil;

public class FriendAdapter extends ItemListAdapter {
    private Context context;

    /**
     * items must not be null, since getCount and getView use it unchecked; the list is stored by
     * reference.
     */
    public FriendAdapter(Context context, List items) {
        this.context = context;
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
    public List getItems() {
        return items;
    }

    @Override
    public void setItems(List elements) {
        items = elements;

        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it shifts when the list changes.
        return position;
    }

    @Override
    public View getView (final int position, View convertView, ViewGroup parent) {
        View rv = convertView;
        final FriendViewHolder holder;

        try {
            final Map item = (Map) items.get(position);

            if (rv != null) {
                // A recycled row already carries its holder as tag, so only the binding steps
                // below run.
                holder = (FriendViewHolder) rv.getTag();
            } else {
                holder = new FriendViewHolder();
                holder.data = item;

                holder.root = new RelativeLayout(context);
                holder.root.setId(AppUtils.nextId());
                int padding = AppUtils.dpToPx(10.0F);
                AbsListView.LayoutParams rootLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                holder.root.setLayoutParams(rootLayoutParams);
                int vPadding = AppUtils.dpToPx(5.0F);
                holder.root.setPadding(padding, vPadding, padding, vPadding);
                holder.root.setBackgroundColor(Color.WHITE);

                holder.nameView = new TextView(context);
                holder.nameView.setId(AppUtils.nextId());
                RelativeLayout.LayoutParams nameLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // With no position rule the name sits at the top left, and the date is stacked
                // below it.
                nameLayoutParams.topMargin = AppUtils.dpToPx(2.0F);
                holder.nameView.setLayoutParams(nameLayoutParams);
                holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0F);
                holder.root.addView(holder.nameView);

                holder.dateView = new TextView(context);
                holder.dateView.setId(AppUtils.nextId());
                holder.dateView.setTextColor(Color.GRAY);
                RelativeLayout.LayoutParams dateLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                dateLayoutParams.addRule(RelativeLayout.BELOW, holder.nameView.getId());
                dateLayoutParams.topMargin = AppUtils.dpToPx(5.0F);
                holder.dateView.setLayoutParams(dateLayoutParams);
                holder.root.addView(holder.dateView);

                holder.rewardView = new TextView(context);
                holder.rewardView.setId(AppUtils.nextId());
                RelativeLayout.LayoutParams rewardLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Right-aligned and vertically centered, so the label spans the height of the
                // stacked name and date; its right margin adds to the root's right padding.
                rewardLayoutParams.rightMargin = padding;
                rewardLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rewardLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                holder.rewardView.setLayoutParams(rewardLayoutParams);
                holder.rewardView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0F);
                holder.rewardView.setTextColor(Color.RED);
                holder.rewardView.setGravity(Gravity.CENTER);
                holder.root.addView(holder.rewardView);

                rv = holder.root;

                rv.setTag(holder);
            }

            holder.data = item;

            // friendName has no fallback: a missing value throws here before the reward or date is
            // set.
            holder.nameView.setText(item.get("friendName").toString());
            // The same constant text for every row; nothing in the item affects it.
            holder.rewardView.setText("VIP +3天");

            // createDate must be a whole number of epoch milliseconds as text, since it goes
            // through Long.parseLong into new Date(long); a value like "1.5E12" or a missing entry
            // throws, and the row keeps its previous date text.
            holder.dateView.setText(DateUtil.formatDate(new Date(Long.parseLong(item.get("createDate").toString()))));
        } catch (Exception e) {
            // Logged, not thrown, so one bad item does not stop the list; rv is returned as far as
            // it got.
            ErrorLogger.logException(context, e);
        }

        return rv;
    }

    public class FriendViewHolder {
        public Map data;
        public RelativeLayout root;
        public TextView rewardView;
        public TextView nameView;
        public TextView dateView;
    }
}
