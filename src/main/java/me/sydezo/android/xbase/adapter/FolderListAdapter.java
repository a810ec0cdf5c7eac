/*
 * Renders folder rows for a list. Each row is built in code as a thumbnail on the left, a name
 * with a grey count line below it, and a check icon on the right. Items are maps read by the keys
 * icon, check, name and num. A new row is created only when no recycled view is passed in; its
 * holder rides on the view's tag and is rebound for every position. Tapping a row passes its
 * holder, with the map currently bound to it, to the listener.
 */
package me.sydezo.android.xbase.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import me.sydezo.android.xbase.R;
import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.BitmapLoader;
import me.sydezo.android.xbase.util.ErrorLogger;

public class FolderListAdapter extends ItemListAdapter {

    /**
     * Callback for row taps; the holder gives the receiver both the row's views and the data map
     * bound to that row at the moment of the tap.
     */
    public interface FolderListener {
        void onFolderClick(FolderHolder holder);
    }

    private FolderListener listener;
    private Context context;

    /**
     * Per-row view cache stored as the root view's tag, so a recycled row can be rebound without
     * rebuilding its children.
     */
    public class FolderHolder {
        public RelativeLayout container;
        public ImageView thumbnail;
        public TextView nameText;
        public ImageView checkIcon;
        public TextView countText;
        /**
         * Holds the map bound most recently; it changes each time the row is recycled for another
         * position.
         */
        public Map data;
    }

    @SuppressWarnings("unchecked")
    public FolderListAdapter(Context context, FolderListener listener, List items) {
        this.listener = listener;
        this.context = context;
        this.items = items;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        Map data;
        FolderHolder holder;
        try {
            // Each item must be a Map; any other type throws ClassCastException, which the catch
            // below logs.
            data = (Map) this.items.get(position);
            int thumbnailSize = AppUtils.dpToPx(80);
            // The bitmap is requested 8 px larger than the square box; if dpToPx(80) returns 240,
            // the decode target is 248 x 248.
            int decodeSize = thumbnailSize + 8;

            // A recycled view is expected to carry a FolderHolder tag, which holds only for rows
            // this adapter built.
            if (view != null)
                holder = (FolderHolder) view.getTag();
            else {
                holder = new FolderHolder();
                holder.data = data;

                holder.container = new RelativeLayout(this.context);
                holder.container.setId(AppUtils.nextId());
                int containerPadding = AppUtils.dpToPx(10);
                ViewGroup.LayoutParams params =
                        new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                holder.container.setLayoutParams(params);
                int containerVerticalPadding = AppUtils.dpToPx(5);
                holder.container.setPadding(containerPadding, containerVerticalPadding,
                        containerPadding, containerVerticalPadding);
                holder.container.setBackgroundResource(R.drawable.listview_white_selector);

                holder.thumbnail = new ImageView(this.context);
                // The thumbnail needs an id because the name and count rules below place
                // themselves RIGHT_OF it.
                holder.thumbnail.setId(AppUtils.nextId());
                RelativeLayout.LayoutParams thumbnailParams =
                        new RelativeLayout.LayoutParams(thumbnailSize, thumbnailSize);
                thumbnailParams.rightMargin = containerPadding;
                thumbnailParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                thumbnailParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                holder.thumbnail.setLayoutParams(thumbnailParams);
                holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.container.addView(holder.thumbnail);

                holder.nameText = new TextView(this.context);
                holder.nameText.setId(AppUtils.nextId());
                RelativeLayout.LayoutParams nameParams =
                        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                nameParams.addRule(RelativeLayout.RIGHT_OF, holder.thumbnail.getId());
                nameParams.topMargin = containerPadding;
                nameParams.leftMargin = containerPadding;
                holder.nameText.setLayoutParams(nameParams);
                holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                holder.container.addView(holder.nameText);

                holder.checkIcon = new ImageView(this.context);
                holder.checkIcon.setId(AppUtils.nextId());
                int iconSize = AppUtils.dpToPx(30);
                RelativeLayout.LayoutParams checkParams =
                        new RelativeLayout.LayoutParams(iconSize, iconSize);
                // The check icon sits twice the row padding from the right edge, for example 20 dp
                // when the padding is 10 dp.
                checkParams.rightMargin = containerPadding * 2;
                checkParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                checkParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                holder.checkIcon.setLayoutParams(checkParams);
                holder.container.addView(holder.checkIcon);

                holder.countText = new TextView(this.context);
                holder.countText.setId(AppUtils.nextId());
                holder.countText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                RelativeLayout.LayoutParams countParams =
                        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The count goes under the name and shares its left offset next to the thumbnail.
                countParams.addRule(RelativeLayout.BELOW, holder.nameText.getId());
                countParams.addRule(RelativeLayout.RIGHT_OF, holder.thumbnail.getId());
                countParams.topMargin = containerPadding;
                countParams.leftMargin = containerPadding;
                holder.countText.setLayoutParams(countParams);
                holder.countText.setTextColor(Color.GRAY);
                holder.container.addView(holder.countText);

                view = holder.container;
                view.setTag(holder);
            }

            // Data, images, texts and the click listener are rebound on every call, fresh or
            // recycled, so a reused row shows this position's values.
            holder.data = data;
            // Setting the placeholder first replaces the previous position's image before the
            // loader is asked for this folder's icon.
            holder.thumbnail.setImageResource(R.drawable.image_no);
            BitmapLoader.displayResized(holder.thumbnail, data.get("icon").toString(), decodeSize, decodeSize, 1);
            // The flag is compared as text, so both a Boolean true and the string "true" show the
            // icon, while anything else, including "TRUE", clears it with resource 0. A missing
            // key makes toString throw, and the catch logs it.
            if (data.get("check").toString().equals("true")) {
                holder.checkIcon.setImageResource(R.drawable.folder_selected);
            } else {
                holder.checkIcon.setImageResource(0);
            }
            holder.nameText.setText(data.get("name").toString());
            // The count is shown with a fixed suffix after a space; for example, num 12 gives "12
            // 张".
            holder.countText.setText(data.get("num").toString() + " 张");

            // A final copy is needed by the anonymous listener, which is replaced on every bind.
            final FolderHolder finalHolder = holder;
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onFolderClick(finalHolder);
                }
            });

        } catch (Exception ex) {
            // Any failure is logged and the method still returns the view; if the failure came
            // before a row was built, that is the null or recycled view passed in.
            ErrorLogger.logException(this.context, ex);
        }
        return view;
    }

}
