/*
 * Builds book list rows in code and binds each one to a Map from the inherited items list. Each
 * Map keeps book details in a nested Map under "book" and a "top" flag on the outer Map. getView
 * creates a RelativeLayout tree once per new row, keeps its children in a BookViewHolder set as
 * the root's tag, and refills them from the current item on every call. Taps and long presses go
 * to the BookClickListener with that holder.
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

public class BookAdapter2 extends ItemListAdapter {
    private Context context;
    /**
     * May be null; getView then attaches no click or long-click handlers to the rows it binds.
     */
    private BookClickListener listener;

    /**
     * items must not be null, since getCount and getView use it unchecked; it is stored by
     * reference, not copied.
     */
    public BookAdapter2(Context context, BookClickListener listener, List items) {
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
        // The id is the position, so it shifts when items are inserted, removed or reordered.
        return position;
    }

    @Override
    public View getView (final int position, View convertView, ViewGroup parent) {
        View rv = convertView;
        final BookViewHolder holder;

        try {
            // A non-Map item throws here before any view is built; a missing "book" entry leaves
            // book null and fails at the first book.get.
            final Map item = (Map) items.get(position);
            final Map book = (Map) item.get("book");

            if (rv != null) {
                // A recycled row already carries its holder as tag, so only the binding steps
                // after this block run.
                holder = (BookViewHolder) rv.getTag();
            } else {
                holder = new BookViewHolder();

                holder.root = new RelativeLayout(context);
                holder.root.setId(AppUtils.nextId());
                // AbsListView.LayoutParams is used because the root goes straight into the list
                // view, not into another layout.
                AbsListView.LayoutParams rootLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                holder.root.setLayoutParams(rootLayoutParams);
                int padding = AppUtils.dpToPx(10.0F);
                holder.root.setPadding(padding, padding, padding, padding);
                holder.root.setBackgroundColor(ContextCompat.getColor(context, R.color.white));

                // Cover width is a fifth of the screen width and height is 1.3333 times that: a
                // 1080-pixel screen gives 216 by (int) 287.99 = 287.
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

                int topSize = AppUtils.dpToPx(15.0F);

                holder.topIcon = new ImageView(context);
                holder.topIcon.setId(AppUtils.nextId());
                RelativeLayout.LayoutParams topIconLayoutParams = new RelativeLayout.LayoutParams(topSize, topSize);
                topIconLayoutParams.rightMargin = padding;
                // Pinned top right; its right margin adds to the root's right padding, so the
                // marker sits two paddings from the edge.
                topIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                holder.topIcon.setLayoutParams(topIconLayoutParams);
                holder.topIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.topIcon.setImageResource(R.drawable.top_blue);
                holder.root.addView(holder.topIcon);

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
                // Half the padding by integer division, so a padding of 25 px would give a 12 px
                // gap.
                layoutParams.topMargin = padding / 2;
                holder.infoLayout.setLayoutParams(layoutParams);
                holder.infoLayout.setGravity(Gravity.LEFT);
                holder.root.addView(holder.infoLayout);

                holder.userIcon = new ImageView(context);
                holder.userIcon.setId(AppUtils.nextId());
                int iconSize = AppUtils.dpToPx(13.0F);
                RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
                // Centered vertically within infoLayout so the icon lines up with the author text
                // placed to its right.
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

                holder.lastChapterView = new TextView(context);
                holder.lastChapterView.setId(AppUtils.nextId());
                holder.lastChapterView.setTextColor(Color.GRAY);
                RelativeLayout.LayoutParams lastChapterLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lastChapterLayoutParams.addRule(RelativeLayout.BELOW, holder.infoLayout.getId());
                lastChapterLayoutParams.addRule(RelativeLayout.RIGHT_OF, holder.coverView.getId());
                lastChapterLayoutParams.topMargin = AppUtils.dpToPx(12.0F);
                holder.lastChapterView.setLayoutParams(lastChapterLayoutParams);
                holder.lastChapterView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
                holder.lastChapterView.setMaxLines(2);
                holder.lastChapterView.setEllipsize(TextUtils.TruncateAt.END);
                holder.root.addView(holder.lastChapterView);

                rv = holder.root;

                rv.setTag(holder);
            }

            // Reassigned on every bind because the click handlers read the item from the holder,
            // not from position.
            holder.data = item;

            // Resetting to loading first keeps a recycled row from showing the previous book's
            // cover.
            holder.coverView.setImageResource(R.drawable.loading);

            if (SpanUtils.isEmpty(book.get("coverSmall"))) {
                holder.coverView.setImageResource(R.drawable.no_cover);
            } else {
                BitmapLoader.display(holder.coverView, book.get("coverSmall").toString());
            }

            // The flag is read from the outer item, not the book Map; the marker shows only when
            // it equals "1".
            holder.topIcon.setVisibility(SpanUtils.isEqual(item.get("top"), "1") ? View.VISIBLE : View.GONE);
            // A missing name throws here, after cover and marker were updated, so the rest of this
            // bind, handlers included, is skipped.
            holder.nameView.setText(book.get("name").toString());
            holder.authorView.setText(SpanUtils.toText(book.get("author"), "未知"));
            holder.lastChapterView.setText(SpanUtils.toText(book.get("lastChapter"), ""));
            
            // Handlers are replaced on each bind and capture the holder, so they report whatever
            // data holds at click time.
            if (this.listener != null) {
				holder.root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onBookClick(holder);
					}
				});

				holder.root.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						listener.onBookLongClick(holder);
						// Returning true consumes the long press, so lifting the finger does not
						// deliver onBookClick as well.
						return true;
					}
				});
            }
        } catch (Exception e) {
            // Failures are logged, not thrown, so one malformed item does not stop the list; rv is
            // returned as far as it got, and the row may mix new and old values.
            ErrorLogger.logException(context, e);
        }

        return rv;
    }

    /**
     * Both callbacks get the row's holder: vh.data is the bound outer item and the view fields are
     * that row's widgets.
     */
    public interface BookClickListener {
        void onBookClick (BookViewHolder vh);
        void onBookLongClick (BookViewHolder vh);
    }

    /**
     * One per row, stored as the root's tag; being a non-static inner class, it also holds a
     * reference to the adapter.
     */
    public class BookViewHolder {
        /**
         * The outer item, so book fields sit under its "book" entry.
         */
        public Map data;
        public RelativeLayout root;
        public ImageView coverView;
        public ImageView topIcon;
        public TextView nameView;
        public TextView authorView;
        public TextView lastChapterView;
        public RelativeLayout infoLayout;
        public ImageView userIcon;
    }
}
