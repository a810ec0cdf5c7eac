/*
 * Shows image paths as square grid cells, each with a delete button in the corner for local files.
 * A tapped local image opens in a full-screen pager that scales up out of the cell. Taps on remote
 * URLs go instead to the listener's item callback, and every delete tap goes to the listener.
 * showPager builds one page per path, sets the pages on the shared ViewPager and animates it in.
 * showFullImage then loads the full bitmap asynchronously and wires a tap that shrinks the pager
 * back toward the cell and hides it.
 */
package me.sydezo.android.xbase.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import me.sydezo.http.StringUtil;
import me.sydezo.android.xbase.R;
import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.BitmapLoader;
import me.sydezo.android.xbase.util.ErrorLogger;
import me.sydezo.android.xbase.widget.ViewPager;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImagePreviewAdapter extends ItemListAdapter {

    /**
     * Receives the taps the adapter does not handle itself: item taps on URL cells and every
     * delete tap.
     */
    public interface ItemListener {
        void onItemClick(ViewHolder holder);

        void onDeleteClick(ViewHolder holder);
    }

    /**
     * Reused single-element list of paths handed to the pager; it is cleared and refilled on each
     * local tap.
     */
    private List<String> selectedItems = new ArrayList<String>();
    private ItemListener listener;
    private Context context;
    /**
     * Shared full-screen pager supplied by the caller; this adapter replaces its adapter and
     * changes its visibility and scale.
     */
    private ViewPager viewPager;

    public class ViewHolder {
        public RelativeLayout container;
        public ImageView thumbnail;
        public ImageView deleteButton;
        public String path;
    }

    public ImagePreviewAdapter(ItemListener listener, Context context, List<String> items, ViewPager viewPager) {
        this.listener = listener;
        this.context = context;
        this.items = items;
        this.viewPager = viewPager;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        String path;
        ViewHolder holder;

        try {
            // Items are converted with toString, so any object whose string form is a path or URL
            // works.
            path = this.items.get(position).toString();

            if (view != null)
                holder = (ViewHolder) view.getTag();
            else {
                holder = new ViewHolder();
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
                // Four cells fit per row: with a 1080 px screen width each thumbnail is (1080 -
                // 10) / 4 = 267 px square after integer division.
                int thumbnailSize = (AppUtils.screenWidth - 10) / 4;
                RelativeLayout.LayoutParams thumbnailParams =
                        new RelativeLayout.LayoutParams(thumbnailSize, thumbnailSize);
                holder.thumbnail.setLayoutParams(thumbnailParams);
                holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.container.addView(holder.thumbnail);

                holder.deleteButton = new ImageView(this.context);
                holder.deleteButton.setId(AppUtils.nextId());
                int iconSize = AppUtils.dpToPx(26);
                RelativeLayout.LayoutParams deleteParams =
                        new RelativeLayout.LayoutParams(iconSize, iconSize);
                deleteParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                holder.deleteButton.setLayoutParams(deleteParams);
                holder.deleteButton.setImageResource(R.drawable.del_black);
                holder.deleteButton.setBackgroundColor(Color.WHITE);
                // An alpha of 100 out of 255 makes only the white backing translucent, leaving the
                // delete glyph drawn at full strength.
                holder.deleteButton.getBackground().setAlpha(100);
                holder.container.addView(holder.deleteButton);

                view = holder.container;
                view.setTag(holder);
            }

            // The path is rebound on every call because a recycled holder still carries the
            // previous position's path, which the click handlers read.
            holder.path = path;
            holder.thumbnail.setImageResource(R.drawable.image_no);
            BitmapLoader.displayOnView(holder.thumbnail, path, 1);
            // URL items get no delete button and are stretched to fill the square; local images are
            // cropped.
            if (StringUtil.isUrl(path)) {
                holder.deleteButton.setVisibility(View.GONE);
                holder.thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            final ViewHolder finalHolder = holder;
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The path is read from the holder at tap time, so a recycled cell reports its
                    // current item.
                    if (StringUtil.isUrl(finalHolder.path)) {
                        listener.onItemClick(finalHolder);
                    } else {
                        // Only the tapped image is previewed, so the pager opens with a single
                        // page at index 0.
                        selectedItems.clear();
                        selectedItems.add(finalHolder.path);
                        showPager(finalHolder.thumbnail, 0, selectedItems);
                    }
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDeleteClick(finalHolder);
                }
            });

        } catch (Exception ex) {
            ErrorLogger.logException(this.context, ex);
        }
        return view;
    }

    private void showPager(final ImageView thumbnail, int index, List<String> imagePaths) {
        // Titles are null, so page titles come back empty; a fresh list of page views is built
        // each time the pager opens.
        final ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(null, createPageViews(imagePaths));
        pagerAdapter.setBackgroundColor(Color.BLACK);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(index);
        viewPager.setVisibility(View.VISIBLE);

        Rect frame = new Rect();
        // The cell's on-screen rectangle supplies the pivot, so the pager appears to grow out of
        // the tapped thumbnail.
        thumbnail.getGlobalVisibleRect(frame);

        // The pivot is the cell's center: X uses half the height, which equals half the width for
        // these square cells, and Y subtracts the window's top offset. For example, a cell at left
        // 270 with a height of 267 gives pivotX 403.
        viewPager.setPivotX(frame.left + thumbnail.getHeight() / 2);
        viewPager.setPivotY(frame.top - AppUtils.windowRect.top + thumbnail.getHeight() / 2);
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(viewPager, "scaleX", 0f, 1f);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(viewPager, "scaleY", 0f, 1f);
        // Both axes scale from 0 to 1 together over 300 ms with a decelerating curve.
        set.play(animatorX).with(animatorY);
        set.setDuration(300);
        set.setInterpolator(new DecelerateInterpolator());
        set.start();

        // The cast holds because createPageViews makes only ImageViews.
        showFullImage(thumbnail, (ImageView) pagerAdapter.getViews().get(index), imagePaths.get(index));
    }

    /**
     * Each path gets a full-size ImageView filled by BitmapLoader.display; showFullImage later
     * replaces the image on the page that is shown.
     */
    public List<View> createPageViews(List<String> imagePaths) {
        List<View> pageViews = new ArrayList<View>();
        for (int i = 0; i < imagePaths.size(); i++) {
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            BitmapLoader.display(imageView, imagePaths.get(i));
            pageViews.add(imageView);
        }
        return pageViews;
    }

    private void showFullImage(final ImageView thumbnail, final ImageView fullImage, String imagePath) {
        BitmapLoader.loadAsync(imagePath, new BitmapLoader.OnBitmapLoadedListener() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                fullImage.setImageBitmap(bitmap);
                // The attacher is created after the bitmap is set, which gives the page zoom and
                // tap handling; update makes it pick up the new drawable.
                PhotoViewAttacher attacher = new PhotoViewAttacher(fullImage);
                attacher.update();
                attacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap(View view, float x, float y) {
                        Rect frame = new Rect();
                        // The cell's rectangle is measured again at tap time, so the shrink
                        // targets where the thumbnail is now.
                        thumbnail.getGlobalVisibleRect(frame);

                        viewPager.setPivotX(frame.left + thumbnail.getHeight() / 2);
                        viewPager.setPivotY(frame.top - AppUtils.statusBarHeight + thumbnail.getHeight() / 2);
                        AnimatorSet set = new AnimatorSet();
                        // Reverses the opening animation, scaling from 1 to 0 over 300 ms.
                        ObjectAnimator animatorX = ObjectAnimator.ofFloat(viewPager, "scaleX", 1f, 0f);
                        ObjectAnimator animatorY = ObjectAnimator.ofFloat(viewPager, "scaleY", 1f, 0f);
                        set.play(animatorX).with(animatorY);
                        set.setDuration(300);
                        set.setInterpolator(new DecelerateInterpolator());
                        set.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The pager is hidden whether the shrink ends or is cancelled, so
                                // it is not left visible at zero scale.
                                viewPager.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                viewPager.setVisibility(View.GONE);
                            }
                        });
                        set.start();
                    }
                });
            }
        }, 2);
    }

}
