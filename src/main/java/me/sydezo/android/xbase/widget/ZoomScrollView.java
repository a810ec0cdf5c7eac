/*
 * Enlarges the first child of the scroll view's content while the user drags down from the top,
 * and animates it back on release. onTouch captures the child's base size and turns drag distance
 * into extra width. setZoom applies that width with a height that keeps the aspect ratio, and
 * animateRestore shrinks the child back to base size. Scroll changes go to an optional
 * ScrollListener.
 */
package me.sydezo.android.xbase.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class ZoomScrollView extends ScrollView implements View.OnTouchListener {
	
	public int downX = 0;
	public int downY = 0;
	public int deltaX = 0;
	public int deltaY = 0;
	
	public boolean zooming = false;
	
	private int zoomBaseWidth;
	private int zoomBaseHeight;
	
	private View zoomView;

	private ValueAnimator restoreAnimator;
	
	private ScrollListener scrollListener;
	
	public ZoomScrollView(Context context) {
        super(context);
    }
	
	public ZoomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
	public ZoomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
	public ScrollListener getZoomScrollViewAction() {
        return scrollListener;
	}
	
	public void setZoomScrollViewAction(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }
	
	public View getZoomView() {
		return zoomView;
	}
	
	public void setZoomView(View zoomView) {
		this.zoomView = zoomView;
	}
	
	@Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initZoomView();
    }
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
	
	private void initZoomView() {
		this.setOverScrollMode(OVER_SCROLL_NEVER);
		// Without a first child inside the single content child, no touch listener is set and
		// nothing zooms.
		if(this.getChildAt(0) != null) {
			ViewGroup container = (ViewGroup) this.getChildAt(0);
			if(container.getChildAt(0) != null) {
				zoomView = container.getChildAt(0);
				this.setOnTouchListener(this);
			}
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Measured sizes are zero before layout, so the base size is captured on the first touch
		// that finds them set.
		if (zoomBaseWidth <= 0 || zoomBaseHeight <= 0) {
        	zoomBaseWidth = zoomView.getMeasuredWidth();
            zoomBaseHeight = zoomView.getMeasuredHeight();
        }
		
		switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            zooming = false;
            animateRestore();
            break;

        case MotionEvent.ACTION_MOVE:

            // Zoom only starts while scrolled to the top. Each move before that resets the anchor,
            // so the delta counts from where the top was reached.
            if (!zooming) {
                if (getScrollY() == 0) {
                    downX = (int) event.getX();
                    downY = (int) event.getY();
                } else {
                    break;
                }
            }

            deltaX = (int) (event.getX() - downX);
            deltaY = (int) (event.getY() - downY);

            // 下拉系数
            double pullFactor = 0.26;

            // 放大量超过宽度的该比例后不再放大
            double maxZoomFactor = 0.22;

            int zoomRate;

            // At 0.26, a 200 px drag gives 52 px of extra width. The cap is 22% of base width, so
            // a 1000 px base stops growing past roughly 850 px of drag. An upward drag gives a
            // negative rate, which is ignored.
            zoomRate = (int) (deltaY * pullFactor);

            if (zoomRate > zoomBaseWidth * maxZoomFactor || zoomRate < 0) {
                break;
            }

            zooming = true;
            // A restore still running would keep setting the old size.
            if (restoreAnimator != null) {
                restoreAnimator.cancel();
            }
            setZoom(zoomRate + 1);
            // Returning false lets the ScrollView still handle the move.
            return false;
        }
		return false;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrolled(l, t, oldl, oldt);
        }
    }
	
	public void animateRestore() {
		// Duration is 0.6 ms per pixel of extra width, so 200 px shrinks back in 120 ms as the
		// update walks from distance down to 0.
		final float distance = zoomView.getMeasuredWidth() - zoomBaseWidth;
		ValueAnimator animator = ValueAnimator
				.ofFloat(0.0F, 1.0F)
				.setDuration((long) (distance * 0.6));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				float num = (Float) valueAnimator.getAnimatedValue();
				setZoom(distance - distance * num);
			}
		});
		animator.start();
		restoreAnimator = animator;
	}
	
	public void setZoom(float zoomRate) {
        if (zoomBaseHeight > 0 && zoomBaseWidth > 0) {
            ViewGroup.LayoutParams lp = zoomView.getLayoutParams();
            lp.width = (int) (zoomBaseWidth + zoomRate);
            // Height grows by the same ratio as width: a 1000 by 500 base with zoomRate 100
            // becomes 1100 by 550.
            lp.height = (int) (zoomBaseHeight * ((zoomBaseWidth + zoomRate) / zoomBaseWidth));
            zoomView.setLayoutParams(lp);
        }
    }
	
	public interface ScrollListener {
		public void onScrolled(int l, int t, int oldl, int oldt);
	}

}
