/*
 * Shows a three-column grid of image paths for multiple selection. Each selected path is marked
 * with a check icon, a darker tint and its 1-based position in the selected list. The hosting
 * SelectImages activity is both context and listener: a thumbnail tap goes to onImageClick and a
 * tap on the check corner goes to onToggleClick. The adapter never changes the selected list;
 * after it changes, updateData swaps in new lists and triggers a rebind.
 */
package me.sydezo.android.xbase.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import me.sydezo.android.xbase.R;
import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.BitmapLoader;
import me.sydezo.android.xbase.util.ErrorLogger;
import me.sydezo.android.xbase.activity.SelectImages;

public class SelectImagesAdapter extends ItemListAdapter {

    /**
     * Implemented by the host activity; both callbacks receive the holder of the tapped cell.
     */
    public interface ImagesListener {
        void onImageClick(ImagesHolder holder);

        void onToggleClick(ImagesHolder holder);
    }

    private ImagesListener listener;
    private Context context;
    /**
     * The selection is ordered, and the order of paths here sets the number drawn on each selected
     * cell. The constructor keeps the caller's reference, so changes made to that list show up at
     * the next rebind.
     */
    private List<String> selectedPaths;
    private SelectImages activity;

    public class ImagesHolder {
        public RelativeLayout container;
        public ImageView thumbnail;
        public ImageView checkIcon;
        public TextView orderText;
        public String path;
    }

    @SuppressWarnings("unchecked")
    public SelectImagesAdapter(SelectImages activity, List<String> items, List<String> selectedPaths) {
        this.activity = activity;
        this.listener = activity;
        this.context = activity;
        this.items = items;
        this.selectedPaths = selectedPaths;
    }

    @SuppressWarnings("unchecked")
    public void updateData(List items, List<String> selectedPaths) {
        this.items = items;
        this.selectedPaths = selectedPaths;
        this.notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        String path;
        ImagesHolder holder;
        try {
            path = this.items.get(position).toString();
            // A 1080 px screen gives 360 px cells, decoded at 375 x 375.
            int thumbnailSize = AppUtils.screenWidth / 3;
            int decodeSize = thumbnailSize + 15;

            if (view != null)
                holder = (ImagesHolder) view.getTag();
            else {
                holder = new ImagesHolder();
                holder.path = path;

                holder.container = new RelativeLayout(this.context);
                holder.container.setId(AppUtils.nextId());
                ViewGroup.LayoutParams params =
                        new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                holder.container.setLayoutParams(params);
                holder.container.setBackgroundColor(Color.WHITE);
                holder.container.setPadding(2, 2, 2, 2);

                holder.thumbnail = new ImageView(this.context);
                holder.thumbnail.setId(AppUtils.nextId());
                RelativeLayout.LayoutParams thumbnailParams =
                        new RelativeLayout.LayoutParams(thumbnailSize, thumbnailSize);
                holder.thumbnail.setLayoutParams(thumbnailParams);
                holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.container.addView(holder.thumbnail);

                holder.checkIcon = new ImageView(this.context);
                holder.checkIcon.setId(AppUtils.nextId());
                int iconSize = AppUtils.dpToPx(33);
                RelativeLayout.LayoutParams checkParams =
                        new RelativeLayout.LayoutParams(iconSize, iconSize);
                checkParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                holder.checkIcon.setLayoutParams(checkParams);
                holder.container.addView(holder.checkIcon);

                // The order number shares the check icon's box and is added after it, so it draws
                // centered on top of the icon.
                holder.orderText = new TextView(this.context);
                holder.orderText.setId(AppUtils.nextId());
                RelativeLayout.LayoutParams orderParams =
                        new RelativeLayout.LayoutParams(iconSize, iconSize);
                orderParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                holder.orderText.setLayoutParams(orderParams);
                holder.orderText.setTextColor(Color.WHITE);
                holder.orderText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                holder.orderText.setGravity(Gravity.CENTER);
                holder.container.addView(holder.orderText);

                view = holder.container;
                view.setTag(holder);
            }

            holder.path = path;
            holder.thumbnail.setImageResource(R.drawable.image_no);
            BitmapLoader.displayResized(holder.thumbnail, path, decodeSize, decodeSize, 1);
            // contains and indexOf compare with equals, so a path must match its selected entry
            // exactly; for a selection of [a, b, c], c shows 3, and a path listed twice takes the
            // number of its first entry.
            if (this.selectedPaths.contains(path)) {
                // #77000000 is black at alpha 0x77, heavier than the 0x44 used for unselected
                // cells; one filter is always set, so a recycled cell never keeps the wrong tint.
                holder.thumbnail.setColorFilter(Color.parseColor("#77000000"));
                holder.checkIcon.setImageResource(R.drawable.switch2_on);
                // The tag records which drawable is showing, so code holding the holder can read
                // the check state back from checkIcon.
                holder.checkIcon.setTag(R.drawable.switch2_on);
                holder.orderText.setText("" + (this.selectedPaths.indexOf(path) + 1));
            } else {
                holder.thumbnail.setColorFilter(Color.parseColor("#44000000"));
                holder.checkIcon.setImageResource(R.drawable.switch2_off);
                holder.checkIcon.setTag(R.drawable.switch2_off);
                // Clearing the text is needed for recycled cells that were selected at their
                // previous position.
                holder.orderText.setText("");
            }

            final ImagesHolder finalHolder = holder;
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectImagesAdapter.this.listener.onImageClick(finalHolder);
                }
            });
            // Taps on the check corner go to onToggleClick; the listener decides how the selection
            // changes.
            holder.checkIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectImagesAdapter.this.listener.onToggleClick(finalHolder);
                }
            });

        } catch (Exception ex) {
            ErrorLogger.logException(this.context, ex);
        }
        return view;
    }

}
