/*
 * Stacks a ClipImageZoomView under a ClipImageBorderView, both filling the layout. Both children
 * get the same horizontal padding so the zoom view's clip area matches the drawn square. The image
 * setters forward to the zoom view, and getClippedBitmap returns its clip() result.
 */
package me.sydezo.android.xbase.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

public class ClipImageLayout extends RelativeLayout {

    private ClipImageZoomView zoomImageView;

    private ClipImageBorderView borderView;

    private int horizontalPadding = 0;

    /**
     * Only the XML inflation constructor exists. The children are added in this order so that the
     * border view draws on top of the image.
     */
    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        zoomImageView = new ClipImageZoomView(context);
        borderView = new ClipImageBorderView(context);

        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

        this.addView(zoomImageView, lp);
        this.addView(borderView, lp);

        // 将边距从 dp 换算为 px
        horizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, horizontalPadding, getResources().getDisplayMetrics());
        // Both children get the same value here; the initial 0 dp converts to 0 px.
        zoomImageView.setHorizontalPadding(horizontalPadding);
        borderView.setHorizontalPadding(horizontalPadding);
    }

    public ClipImageZoomView getZoomImageView() {
        return zoomImageView;
    }

    public void setZoomImageView(ClipImageZoomView zoomImageView) {
        this.removeView(this.zoomImageView);
        // Index 0 keeps the new view under the border view.
        this.addView(zoomImageView, 0, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        zoomImageView.setHorizontalPadding(horizontalPadding);
        this.zoomImageView = zoomImageView;
    }

    /**
     * 对外公布设置边距的方法
     */
    public void setHorizontalPadding(int horizontalPadding) {
        // Unlike the constructor, this passes the value through without dp conversion, and it
        // updates both children so they stay in step.
        this.horizontalPadding = horizontalPadding;
        zoomImageView.setHorizontalPadding(horizontalPadding);
        borderView.setHorizontalPadding(horizontalPadding);
    }

    /**
     * 裁切图片
     */
    public Bitmap getClippedBitmap() {
        // Delegates cropping to whichever zoom view is currently installed.
        return zoomImageView.clip();
    }

    public void setImageDrawable(Drawable drawable) {
        zoomImageView.setImageDrawable(drawable);
    }

    public void setImageBitmap(Bitmap bitmap) {
        zoomImageView.setImageBitmap(bitmap);
    }
}
