/*
 * Builds one-line download rows in code, each with a state icon and a name from one Map in the
 * inherited items list. getView creates the row's RelativeLayout, icon and name once, keeps them
 * in a DownloadViewHolder set as the root's tag, and rebinds them on every call. Name color comes
 * from the textColor field, and a tap passes the row's holder to the DownloadClickListener.
 */
package com.bradeno.android.adapter;

import android.content.Context;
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

public class DownloadAdapter extends ItemListAdapter {
    private Context context;
    private DownloadClickListener listener;
    // applied as the text color of each item name
    private int textColor;

    /**
     * items must not be null, since getCount and getView use it unchecked.
     */
    public DownloadAdapter(Context context, DownloadClickListener listener, List items) {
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

    public int getTextColor() {
        return textColor;
    }

    /**
     * Only stores the value; rows already on screen keep their color until bound again, for
     * example after setItems. Until set, the field is 0, which as an ARGB int is fully
     * transparent.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    @Override
    public View getView (final int position, View convertView, ViewGroup parent) {
        View rv = convertView;
        final DownloadViewHolder holder;

        try {
            if (rv != null) {
                // A recycled row already carries its holder as tag, so only the binding steps
                // below run.
                holder = (DownloadViewHolder) rv.getTag();
            } else {
                holder = new DownloadViewHolder();

                holder.root = new RelativeLayout(context);
                holder.root.setId(AppUtils.nextId());
                AbsListView.LayoutParams rootLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                holder.root.setLayoutParams(rootLayoutParams);
                int padding = AppUtils.dpToPx(10.0F);
                // Left padding is 0, so the icon sits flush with the row's left edge.
                holder.root.setPadding(0, padding, padding, padding);

                holder.downloadIcon = new ImageView(context);
                holder.downloadIcon.setId(AppUtils.nextId());
                int iconSize = AppUtils.dpToPx(15.0F);
                RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
                iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                holder.downloadIcon.setLayoutParams(iconLayoutParams);
                holder.downloadIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.root.addView(holder.downloadIcon);

                holder.nameView = new TextView(context);
                holder.nameView.setId(AppUtils.nextId());
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.RIGHT_OF, holder.downloadIcon.getId());
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                // The name sits 12 dp right of the icon, and both are vertically centered so they
                // share one line.
                layoutParams.leftMargin = AppUtils.dpToPx(12.0F);
                holder.nameView.setLayoutParams(layoutParams);
                holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
                holder.nameView.setTextColor(textColor);
                holder.nameView.setMaxLines(1);
                holder.root.addView(holder.nameView);

                rv = holder.root;

                rv.setTag(holder);
            }

            // A non-Map item or a missing "name" throws before the icon and handler are updated;
            // the recycled row then keeps its old ones.
            holder.data = (Map) items.get(position);

            holder.nameView.setText(holder.data.get("name").toString());
            // Set again on bind, because a recycled row was created with whatever value
            // textColor held at that time.
            holder.nameView.setTextColor(textColor);
            // Blue when "isDownload" matches "true" by SpanUtils.isEqual, gray otherwise.
            holder.downloadIcon.setImageResource(SpanUtils.isEqual(holder.data.get("isDownload"), "true") ? R.drawable.download_blue : R.drawable.download_gray);

			// Replaced on every bind; it reads from the holder, so the listener gets the item now
			// in the row through holder.data.
			holder.root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onDownloadClick(holder);
				}
			});
        } catch (Exception e) {
            // Logged, not thrown, and rv is returned as far as it got.
            ErrorLogger.logException(context, e);
        }

        return rv;
    }

    public interface DownloadClickListener {
        void onDownloadClick (DownloadViewHolder vh);
    }

    public class DownloadViewHolder {
        public Map data;
        public RelativeLayout root;
        public TextView nameView;
        public ImageView downloadIcon;
    }
}
