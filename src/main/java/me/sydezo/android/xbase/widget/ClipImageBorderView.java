/*
 * Draws a translucent mask over everything outside a centered square, plus a stroked border around
 * that square, to mark a crop area over an image. The square's side is the view width minus
 * horizontalPadding on each side, and it is recomputed on every draw.
 */
package me.sydezo.android.xbase.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class ClipImageBorderView extends View {

    /**
     * 边框的颜色，默认为黑色
     */
    private int borderColor = Color.BLACK;

    /**
     * 边框的宽度 单位dp
     */
    private int borderWidth = 1;

    private Paint paint;

    private int clipSize;

    private int horizontalPadding;

    private int topOffset;

    public ClipImageBorderView(Context context) {
        this(context, null);
    }

    public ClipImageBorderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipImageBorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Converts the 1 dp default border width into pixels once, at construction.
        borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                borderWidth, getResources().getDisplayMetrics()
        );
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: width 1080, padding 40 and height 1600 give a 1000 px square with topOffset
        // 300, so the square spans y 300 to 1300.
        clipSize = getWidth() - horizontalPadding * 2;
        topOffset = (getHeight() - clipSize) / 2;
        paint.setColor(Color.parseColor("#aa000000"));
        paint.setStyle(Paint.Style.FILL);
        // Four filled rectangles cover the left and right strips at full height, then the areas
        // above and below the square between those strips.
        canvas.drawRect(0f, 0f, horizontalPadding, getHeight(), paint);
        canvas.drawRect(getWidth() - horizontalPadding, 0f, getWidth(), getHeight(), paint);
        canvas.drawRect(horizontalPadding, 0f, getWidth() - horizontalPadding, topOffset, paint);
        canvas.drawRect(horizontalPadding, getHeight() - topOffset, getWidth() - horizontalPadding, getHeight(), paint);
        // 绘制边框
        paint.setColor(borderColor);
        paint.setStrokeWidth(borderWidth);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(horizontalPadding, topOffset, getWidth() - horizontalPadding, getHeight() - topOffset, paint);
    }

    /**
     * Takes effect on the next draw; this method does not call invalidate.
     */
    public void setHorizontalPadding(int horizontalPadding) {
        this.horizontalPadding = horizontalPadding;
    }
}
