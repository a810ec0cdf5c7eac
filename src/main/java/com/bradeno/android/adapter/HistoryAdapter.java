/*
 * Builds list rows in code showing a cover, name, author, a stored history date and a short intro,
 * all read from one flat Map per entry of the inherited items list. getView builds the
 * RelativeLayout tree once per new row, keeps its children in a HistoryViewHolder stored as the
 * root's tag, and rebinds them to the item at that position on every call. When a
 * HistoryClickListener is given, taps and long presses on a row are forwarded to it with the
 * holder, whose data field holds the item last bound. setItems replaces the list and asks the list
 * view to redraw.
 */
package com.bradeno.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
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
import me.sydezo.android.xbase.util.BitmapLoader;
import me.sydezo.android.xbase.util.ErrorLogger;
import me.sydezo.android.xbase.util.SpanUtils;

public class HistoryAdapter extends ItemListAdapter {
    private Context context;
    /**
     * May be null; getView then attaches no click or long-click handlers.
     */
    private HistoryClickListener listener;

    /**
     * items must not be null, since getCount and getView use it unchecked; the list is stored by
     * reference, not copied.
     */
    public HistoryAdapter(Context context, HistoryClickListener listener, List items) {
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
        // The list is stored as given; notifyDataSetChanged makes the list view call getCount and
        // getView again.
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
        // rv starts as the recycled row, if any, and becomes the new root once built; whatever it
        // holds is returned, even after a caught exception.
        View rv = convertView;
        final HistoryViewHolder holder;

        try {
            // A non-Map item throws here before any view is built, so rv goes back exactly as
            // passed in.
            final Map item = (Map) items.get(position);

            if (rv != null) {
                // A recycled row already carries its holder as tag, so only the binding steps
                // after this block run.
                holder = (HistoryViewHolder) rv.getTag();
            } else {
                holder = new HistoryViewHolder();

                holder.root = new RelativeLayout(context);
                holder.root.setId(AppUtils.nextId());
                AbsListView.LayoutParams rootLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                holder.root.setLayoutParams(rootLayoutParams);
                int padding = AppUtils.dpToPx(10.0F);
                holder.root.setPadding(padding, padding, padding, padding);
                holder.root.setBackgroundColor(ContextCompat.getColor(context, R.color.white));

                // A fifth of the screen width, with height 1.3333 times that: a 720-pixel screen
                // gives 144 by (int) 191.99 = 191.
                int coverWidth = AppUtils.screenWidth / 5;

                holder.coverView = new ImageView(context);
                // Ids are needed because the RIGHT_OF and BELOW rules below refer to siblings by
                // id.
                holder.coverView.setId(AppUtils.nextId());
                RelativeLayout.LayoutParams coverViewLayoutParams = new RelativeLayout.LayoutParams(coverWidth, (int) (coverWidth * 1.3333));
                coverViewLayoutParams.rightMargin = padding;
                holder.coverView.setLayoutParams(coverViewLayoutParams);
                holder.coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.root.addView(holder.coverView);

                holder.nameView = new TextView(context);
                holder.nameView.setId(AppUtils.nextId());
                RelativeLayout.LayoutParams nameViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                nameViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, holder.coverView.getId());
                holder.nameView.setLayoutParams(nameViewLayoutParams);
                holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
                holder.nameView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                holder.nameView.setMaxLines(1);
                holder.root.addView(holder.nameView);

                holder.infoLayout = new RelativeLayout(context);
                holder.infoLayout.setId(AppUtils.nextId());
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.BELOW, holder.nameView.getId());
                layoutParams.addRule(RelativeLayout.RIGHT_OF, holder.coverView.getId());
                // Half the padding by integer division; an odd padding such as 21 px gives a 10 px
                // gap.
                layoutParams.topMargin = padding / 2;
                holder.infoLayout.setLayoutParams(layoutParams);
                holder.infoLayout.setGravity(Gravity.LEFT);
                holder.root.addView(holder.infoLayout);

                holder.userIcon = new ImageView(context);
                holder.userIcon.setId(AppUtils.nextId());
                int iconSize = AppUtils.dpToPx(13.0F);
                RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
                // Centered vertically within infoLayout so the icon lines up with the author text.
                iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                holder.userIcon.setLayoutParams(iconLayoutParams);
                holder.userIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.userIcon.setImageResource(R.drawable.user_gray);
                holder.infoLayout.addView(holder.userIcon);

                holder.authorView = new TextView(context);
                holder.authorView.setId(AppUtils.nextId());
                RelativeLayout.LayoutParams authorLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                authorLayoutParams.addRule(RelativeLayout.RIGHT_OF, holder.userIcon.getId());
                authorLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                authorLayoutParams.leftMargin = padding / 2;
                holder.authorView.setLayoutParams(authorLayoutParams);
                holder.authorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
                holder.authorView.setTextColor(ContextCompat.getColor(context, R.color.black5));
                holder.authorView.setGravity(Gravity.CENTER);
                holder.infoLayout.addView(holder.authorView);

                holder.dateView = new TextView(context);
                holder.dateView.setId(AppUtils.nextId());
                RelativeLayout.LayoutParams dateLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Pinned right within infoLayout, which spans the full width, so the author sits
                // at the left and the date at the right of one line.
                dateLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                dateLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                holder.dateView.setLayoutParams(dateLayoutParams);
                holder.dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
                holder.dateView.setTextColor(ContextCompat.getColor(context, R.color.black5));
                holder.dateView.setGravity(Gravity.CENTER);
                holder.infoLayout.addView(holder.dateView);

                holder.introView = new TextView(context);
                holder.introView.setId(AppUtils.nextId());
                holder.introView.setTextColor(Color.GRAY);
                RelativeLayout.LayoutParams introLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The intro stacks below infoLayout, which stacks below nameView: first the name,
                // then author and date, then the intro.
                introLayoutParams.addRule(RelativeLayout.BELOW, holder.infoLayout.getId());
                introLayoutParams.addRule(RelativeLayout.RIGHT_OF, holder.coverView.getId());
                introLayoutParams.topMargin = AppUtils.dpToPx(12.0F);
                holder.introView.setLayoutParams(introLayoutParams);
                holder.introView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
                holder.introView.setMaxLines(2);
                holder.introView.setEllipsize(TextUtils.TruncateAt.END);
                holder.root.addView(holder.introView);

                // The root is the row view itself; its tag links it to the holder so a recycled
                // row needs no child lookups.
                rv = holder.root;

                rv.setTag(holder);
            }

            // Reassigned on every bind because the click handlers read the item from the holder,
            // not from position.
            holder.data = item;

            // Resetting to loading first keeps a recycled row from showing the previous entry's
            // cover.
            holder.coverView.setImageResource(R.drawable.loading);

            // coverSmall is read from the item itself; these items are flat, with no nested book
            // Map.
            if (SpanUtils.isEmpty(item.get("coverSmall"))) {
                holder.coverView.setImageResource(R.drawable.no_cover);
            } else {
                BitmapLoader.display(holder.coverView, item.get("coverSmall").toString());
            }

            // Every text field goes through SpanUtils.toText with a fallback argument instead of
            // calling toString directly.
            holder.nameView.setText(SpanUtils.toText(item.get("name"), ""));
            holder.authorView.setText(SpanUtils.toText(item.get("author"), "未知"));
            // historyDate is shown as stored, with no formatting; a missing value shows nothing.
            holder.dateView.setText(SpanUtils.toText(item.get("historyDate"), ""));
            holder.introView.setText(SpanUtils.toText(item.get("introShort"), "暂无介绍"));
            
            // Handlers are replaced on each bind and capture the holder, so they report whatever
            // data holds at click time.
            if (this.listener != null) {
				holder.root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onHistoryClick(holder);
					}
				});

				holder.root.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						listener.onHistoryLongClick(holder);
						// Returning true consumes the long press, so lifting the finger does not
						// deliver onHistoryClick as well.
						return true;
					}
				});
            }
        } catch (Exception e) {
            // Any failure in building or binding is logged, not thrown, so one malformed item does
            // not stop the list from drawing; that row may then show a mix of new and old values.
            ErrorLogger.logException(context, e);
        }

        return rv;
    }

    /**
     * Both callbacks get the row's holder: vh.data is the bound item and the view fields are that
     * row's widgets.
     */
    public interface HistoryClickListener {
        void onHistoryClick (HistoryViewHolder vh);
        void onHistoryLongClick (HistoryViewHolder vh);
    }

    /**
     * One per row, stored as the root's tag; being a non-static inner class, it also holds a
     * reference to the adapter.
     */
    public class HistoryViewHolder {
        public Map data;
        public RelativeLayout root;
        public ImageView coverView;
        public TextView nameView;
        public TextView authorView;
        public TextView dateView;
        public TextView introView;
        public RelativeLayout infoLayout;
        public ImageView userIcon;
    }
}
