/*
 * Lays out image paths as square grid cells a third of the screen wide, each showing a resized
 * thumbnail. The hosting SelectImage activity serves as both context and tap listener, so it must
 * implement ImageListener. A cell tap passes that cell's holder, carrying its current path, to the
 * activity. Rows are built once and rebound on every call through the holder kept in the view's
 * tag.
 */
package me.sydezo.android.xbase.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

import me.sydezo.android.xbase.R;
import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.BitmapLoader;
import me.sydezo.android.xbase.util.ErrorLogger;
import me.sydezo.android.xbase.activity.SelectImage;

public class SelectImageAdapter extends ItemListAdapter {

    /**
     * Implemented by the host activity, which receives the holder of the tapped cell.
     */
    public interface ImageListener {
        void onImageClick(ImageHolder holder);
    }

    private ImageListener listener;
    private Context context;

    public class ImageHolder {
        public RelativeLayout container;
        public ImageView thumbnail;
        public String path;
    }

    @SuppressWarnings("unchecked")
    public SelectImageAdapter(final SelectImage activity, List<String> items) {
        // This assignment compiles only because SelectImage implements ImageListener.
        this.listener = activity;
        this.context = activity;
        this.items = items;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        String path;
        ImageHolder holder;

        try {
            path = this.items.get(position).toString();

            // Three columns: a 1080 px screen gives 360 px cells, decoded at 375 x 375.
            int thumbnailSize = AppUtils.screenWidth / 3;
            int decodeSize = thumbnailSize + 15;

            if (view != null)
                holder = (ImageHolder) view.getTag();
            else {
                holder = new ImageHolder();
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

                view = holder.container;
                view.setTag(holder);
            }

            // Rebinding the path on every call keeps a recycled holder from reporting its previous
            // item.
            holder.path = path;
            // The placeholder replaces the last position's image before this path is loaded.
            holder.thumbnail.setImageResource(R.drawable.image_no);
            BitmapLoader.displayResized(holder.thumbnail, path, decodeSize, decodeSize, 1);

            final ImageHolder finalHolder = holder;
            // The tap reports the holder, whose path was just rebound, so the listener sees this
            // position's path.
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onImageClick(finalHolder);
                }
            });

        } catch (Exception ex) {
            // Failures are logged and the passed-in view is returned as it stands.
            ErrorLogger.logException(this.context, ex);
        }
        return view;
    }

}
