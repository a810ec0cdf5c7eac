/*
 * An image view driven entirely by one Matrix. fitImage sets the lowest scale and centres the
 * image, pinches scale it between minScale and four times that, and drags translate it. After each
 * change keepSquareCovered pushes the image back so the crop square stays covered. clip then
 * renders the view and cuts that square out.
 */
package me.sydezo.android.xbase.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放、拖动的图片，图片始终盖住中间的裁剪正方形（边长 = 宽度 - 2 * horizontalPadding，
 * 与 ClipImageBorderView 画的框相同）
 */
public class ClipImageZoomView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener {

    private static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;

    private int horizontalPadding;
    private float minScale = 1f;
    private float lastX, lastY;
    private int lastPointerCount;

    public ClipImageZoomView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, this);
    }

    public void setHorizontalPadding(int horizontalPadding) {
        this.horizontalPadding = horizontalPadding;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Fitting runs from both setImageDrawable and onSizeChanged because either may happen
        // first; fitImage waits until both a drawable and a width exist.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    // 最小缩放为刚好盖住正方形，并居中
    private void fitImage() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0) {
            return;
        }
        int side = getWidth() - horizontalPadding * 2;
        float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        // Example: width 1080 and padding 90 give side 900; a 600×1200 image gives max(1.5, 0.75)
        // = 1.5, so it is shown 900×1800 with x offset (1080 - 900) / 2 = 90.
        minScale = Math.max(side / dw, side / dh);
        matrix.reset();
        matrix.postScale(minScale, minScale);
        matrix.postTranslate((getWidth() - dw * minScale) / 2, (getHeight() - dh * minScale) / 2);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, so pinches and drags work within the same
        // gesture.
        scaleDetector.onTouchEvent(event);

        // 拖动跟随所有手指的中心点，手指数变化时重新取起点
        float x = 0, y = 0;
        int count = event.getPointerCount();
        for (int i = 0; i < count; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x /= count;
        y /= count;
        // Resetting the start point when fingers are added or lifted stops a jump: with fingers at
        // x 100 and 300 the centre is 200, and lifting one would otherwise move the image by 100.
        if (count != lastPointerCount) {
            lastPointerCount = count;
            lastX = x;
            lastY = y;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (getDrawable() != null) {
                    matrix.postTranslate(x - lastX, y - lastY);
                    keepSquareCovered();
                }
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastPointerCount = 0;
                break;
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (getDrawable() == null) {
            return true;
        }
        float[] values = new float[9];
        matrix.getValues(values);
        // Both axes are always scaled equally, so the x scale stands for the whole scale.
        float scale = values[Matrix.MSCALE_X];
        // Example: minScale 1.5, current 5.5, factor 1.2: 6.6 is clamped to 6.0 (MAX_ZOOM ×
        // minScale), and the post-scale ratio is 6.0 / 5.5.
        float target = Math.max(minScale, Math.min(minScale * MAX_ZOOM, scale * detector.getScaleFactor()));
        matrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
        keepSquareCovered();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    // 图片边缘不能进入正方形内
    private void keepSquareCovered() {
        Drawable d = getDrawable();
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(rect);
        int side = getWidth() - horizontalPadding * 2;
        float left = horizontalPadding, top = (getHeight() - side) / 2f;
        float dx = 0, dy = 0;
        // The image is never narrower than the square because its scale stays at or above
        // minScale, so at most one side can leave a gap, and the else branch only runs when the
        // left edge is already in place.
        if (rect.left > left) dx = left - rect.left;
        else if (rect.right < left + side) dx = left + side - rect.right;
        if (rect.top > top) dy = top - rect.top;
        else if (rect.bottom < top + side) dy = top + side - rect.bottom;
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    /**
     * 裁切出正方形内的图片
     */
    public Bitmap clip() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        int side = getWidth() - horizontalPadding * 2;
        return Bitmap.createBitmap(bitmap, horizontalPadding, (getHeight() - side) / 2, side, side);
    }
}
