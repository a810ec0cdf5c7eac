/*
 * Draws an indeterminate progress ring: an arc whose canvas spins as a whole while its sweep
 * alternately grows and shrinks. One repeating animator turns the canvas. An AnimatorSet runs a
 * grow phase and then a contract phase, and both rewrite the angles of a shared Ring. A shared
 * listener carries the sweep from one phase to the next and restarts the set after each cycle.
 * Attaching or showing the view calls start, while detaching or hiding calls stop; stop discards
 * both animators, so the next start rebuilds them from a reset Ring, which also travels through
 * saved instance state.
 */
package me.sydezo.android.xbase.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import me.sydezo.android.xbase.R;

public class LoadingView extends View {
    /**
     * Values of the ring_style attribute and setRingStyle; setRingStyle ignores any other value
     * and leaves the stroke cap as it is.
     */
    static final int RING_STYLE_SQUARE = 0;
    static final int RING_STYLE_ROUND = 1;
    /**
     * Values of the progress_style attribute and setProgressStyle; setProgressStyle ignores any
     * other value and leaves the interpolator as it is.
     */
    static final int PROGRESS_STYLE_FAST_OUT_SLOW_IN = 0;
    static final int PROGRESS_STYLE_LINEAR = 1;

    /**
     * onMeasure uses this for any dimension measured AT_MOST.
     */
    private static final int DEFAULT_SIZE_DP = 56; // 56dp
    private static final float DEFAULT_RING_RADIUS = 15.0f; // 圆环半径15dp
    private static final float DEFAULT_RING_WIDTH = 3.5f; // 圆环宽度3.5dp
    /**
     * Each phase moves the sweep by MAX_SWEEP_ANGLE - DEFAULT_SWEEP_ANGLE = 280 degrees, so the
     * arc swings between 20 and 300 degrees.
     */
    private static final float MAX_SWEEP_ANGLE = 300;
    private static final float DEFAULT_SWEEP_ANGLE = 20;
    /**
     * One full canvas turn; the grow and contract phases take 666 ms each, 1332 ms together, so
     * one grow-shrink cycle lasts as long as one turn.
     */
    private static final long ROTATION_DURATION_MS = 1332;

    private final int defaultColor = 0xFF3B99DF;

    private boolean running = false;  // 是否已经开启动画
    /**
     * A fraction of a turn in 0..1; onDraw multiplies it by 360.
     */
    private float rotationProgress = 0.0f;  // 旋转进度
    private Ring ring;  // 圆环资源
    /**
     * onSizeChanged fills it; onDraw rotates about its centre and fits the arc inside it.
     */
    private Rect bounds = new Rect();

    private Paint paint;

    private Animator rotator = null;   // 开始旋转动画
    private AnimatorSet animatorSet = null;
    /**
     * Raised first thing in stop, so the end callbacks fired by end() return early instead of
     * restarting the set; while it is true, onDraw draws nothing.
     */
    private boolean stopped = false;
    /**
     * Read only when the animator set is built, for the contract phase.
     */
    private Interpolator interpolator = null;

    private final RectF arcRect = new RectF(); // 绘制圆弧的矩形

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The Ring and the paint must exist before the attributes are read, because each setter below
     * writes into them.
     */
    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ring = new Ring();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ring.strokeWidth);

        // 初始化属性
        // Built from code (attrs null), every attribute takes its default.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LoadingView, 0, 0);

        // 颜色
        int color = a.getInt(R.styleable.LoadingView_loadding_color, defaultColor);
        setColor(color);
        // 样式
        int style = a.getInt(R.styleable.LoadingView_ring_style, RING_STYLE_SQUARE);
        setRingStyle(style);
        int progStyle = a.getInt(R.styleable.LoadingView_progress_style, PROGRESS_STYLE_FAST_OUT_SLOW_IN);
        setProgressStyle(progStyle);
        // 圆宽
        float ringWidth = a.getDimension(R.styleable.LoadingView_ring_width, dpToPx(DEFAULT_RING_WIDTH));
        setStrokeWidth(ringWidth);
        // 半径
        float ringRadius = a.getDimension(R.styleable.LoadingView_ring_radius, dpToPx(DEFAULT_RING_RADIUS));
        // These two setters only store values; the arc inset derived from them is computed in
        // onSizeChanged.
        setCenterRadius(ringRadius);

        a.recycle();
    }

    /**
     * The paint changes at once, but the inset that keeps the stroke inside the bounds updates
     * only at the next size change.
     */
    public void setStrokeWidth(float strokeWidth) {
        ring.strokeWidth = strokeWidth;
        paint.setStrokeWidth(strokeWidth);
    }

    public void setCenterRadius(float centerRadius) {
        ring.centerRadius = centerRadius;
    }

    public void setRingStyle(int style) {
        switch (style) {
            case RING_STYLE_ROUND:
                paint.setStrokeCap(Paint.Cap.ROUND);
                break;

            case RING_STYLE_SQUARE:
                paint.setStrokeCap(Paint.Cap.SQUARE);
                break;
        }
    }

    /**
     * Takes effect the next time start has to build the animators: the first start, or any start
     * after stop.
     */
    public void setProgressStyle(int style) {
        switch (style) {
            case PROGRESS_STYLE_FAST_OUT_SLOW_IN:
                interpolator = new FastOutSlowInInterpolator();
                break;

            case PROGRESS_STYLE_LINEAR:
                interpolator = new LinearInterpolator();
                break;
        }
    }

    /**
     * 如果宽或高不确定的话这里会测出默认大小
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super's measurement stands unless a dimension is AT_MOST; for example, AT_MOST width
        // with an EXACTLY 200 px height gives a view 56dp wide and 200 px high.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int width = (int) dpToPx(DEFAULT_SIZE_DP);
        int height = (int) dpToPx(DEFAULT_SIZE_DP);

        if (widthMode == MeasureSpec.AT_MOST
                && heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(width, height);

        } else if (widthMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(width, heightSize);

        } else if (heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(widthSize, height);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: a 112x112 px view with a 30 px radius gives inset 112/2 - 30 = 26, so the arc
        // rect is a 60 px square in the middle.
        ring.computeInset(w, h);
        bounds.set(0, 0, w, h);
    }

    /**
     * The rotator runs linearly from 0 to 1 and repeats forever, storing rotationProgress and
     * invalidating on each frame; it drives the redraws during the contract phase.
     */
    private void initAnimators() {
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f)
                .setDuration(ROTATION_DURATION_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                rotationProgress = (float) animator.getAnimatedValue();
                invalidate();
            }
        });
        rotator = animator;
        animatorSet = createAnimatorSet();
        animatorSet.addListener(animatorListener);
    }

    /**
     * The grow animator and the set share this listener; the rotator never gets it, so the
     * ValueAnimator branch always means the grow phase ended.
     */
    Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationEnd(Animator animator) {
            if (stopped) {
                return;
            }

            if (animator instanceof ValueAnimator) {
                // The contract phase then shrinks the arc from the grown sweep, for example 300.
                ring.previousSweep = ring.sweepAngle;

            } else if (animator instanceof AnimatorSet) {
                // Keeps the cycle's final angles, for example start 280 and sweep 20, so the next
                // grow continues from where the arc stopped instead of jumping back.
                ring.saveState();
                animatorSet.start();
            }
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    @Override
    protected void onDraw(final Canvas c) {
        if (!stopped) {
            final Rect bounds = getBounds();
            final int saveCount = c.save();
            // Rotates about the centre of the bounds, so the arc spins in place.
            c.rotate(rotationProgress * 360, bounds.exactCenterX(), bounds.exactCenterY());
            drawRing(c, bounds);
            c.restoreToCount(saveCount);
        }
    }

    private void drawRing(Canvas c, Rect bounds) {
        final RectF arcRect = this.arcRect;
        final Ring currentRing = ring;
        arcRect.set(bounds);
        arcRect.inset(currentRing.inset, currentRing.inset);

        // With useCenter false only the arc stroke is drawn; angles are in degrees, clockwise from
        // the positive x axis.
        c.drawArc(arcRect, currentRing.startAngle, currentRing.sweepAngle, false, paint);
    }

    /**
     * The running flag makes repeated calls from attach and visibility changes harmless; the
     * animators are null on the first call and after every stop, so the ring is reset and both are
     * rebuilt.
     */
    public void start() {
        if (running) {
            return;
        }
        if (rotator == null || animatorSet == null) {
            ring.reset();
            initAnimators();
        }
        rotator.start();
        animatorSet.start();
        running = true;
        stopped = false;
    }

    public void stop() {
        // Must be set before end(), because end() reports onAnimationEnd straight away and the
        // listener would otherwise restart the set.
        stopped = true;
        if (rotator != null) {
            rotator.end();
            rotator.cancel();
        }

        if (animatorSet != null) {
            animatorSet.end();
            animatorSet.cancel();
        }
        rotator = null;
        animatorSet = null;

        running = false;
        // Resetting here means a restart begins from a 20 degree arc at angle 0 with no rotation.
        ring.reset();
        rotationProgress = 0.0f;

        invalidate();
    }

    public Rect getBounds() {
        return bounds;
    }

    /**
     * onSizeChanged calls set on whichever Rect is held, so a Rect passed in here is overwritten
     * with 0,0,w,h at the next size change.
     */
    public void setBounds(final Rect bounds) {
        this.bounds = bounds;
    }

    /**
     * Both phases add their animated value v (0 to 280 over 666 ms) to the base values in ring.
     * Grow, linear: sweep = previousSweep + v, for example 20 to 300, with the start fixed.
     * Contract, with the chosen interpolator: sweep = previousSweep - v and start = previousStart
     * + v, for example 300 to 20 while the start moves from 0 to 280, so the tail catches up with
     * the head.
     */
    private AnimatorSet createAnimatorSet() {
        final Ring ring = this.ring;

        // 绘制圆环
        final AnimatorSet set = new AnimatorSet();
        ValueAnimator animator = ValueAnimator.ofFloat(0, MAX_SWEEP_ANGLE - DEFAULT_SWEEP_ANGLE)
                .setDuration(666);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(final ValueAnimator animation) {
                final float previousSweep = ring.previousSweep;
                final float animatedValue = (float) animation.getAnimatedValue();
                ring.sweepAngle = previousSweep + animatedValue;
                invalidate();
            }
        });
        animator.addListener(animatorListener);

        // 缩短圆(初始).
        ValueAnimator contractAnimator = ValueAnimator.ofFloat(0, MAX_SWEEP_ANGLE - DEFAULT_SWEEP_ANGLE)
                .setDuration(666);
        contractAnimator.setInterpolator(interpolator);
        contractAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // There is no invalidate here; the rotator's per-frame invalidate redraws these
            // changes.
            public void onAnimationUpdate(final ValueAnimator animation) {
                final float previousSweep = ring.previousSweep;
                final float previousStart = ring.previousStart;
                final float animatedValue = (float) animation.getAnimatedValue();
                ring.sweepAngle = previousSweep - animatedValue;
                ring.startAngle = previousStart + animatedValue;
            }
        });

        // 组合动画.
        set.play(contractAnimator).after(animator);

        return set;
    }

    /**
     * The colour is also kept in ring so that it survives saved state.
     */
    public void setColor(final int color) {
        ring.color = color;
        paint.setColor(color);
    }

    public int getColor() {
        return ring.color;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // changedView may be this view or an ancestor; any value other than VISIBLE stops the
        // animation and discards the animators.
        if (visibility == VISIBLE) {
            start();
        } else {
            stop();
        }
    }

    private float dpToPx(float dp) {
        Resources r = getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }


    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();
        // The Ring is stored by reference and is written out only when the state is parcelled.
        SavedState ss = new SavedState(parcelable);
        ss.ring = this.ring;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Any state not produced by this class's onSaveInstanceState fails this cast.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss);
        this.ring = ss.ring;
        // The paint and any running animators still use the old ring.
        paint.setColor(ring.color);
        paint.setStrokeWidth(ring.strokeWidth);
        // stop discards the animators tied to the old ring and start rebuilds them around the
        // restored one; start also resets the restored angles.
        if (running) {
            stop();
            start();
        }
    }

    /**
     * Mutable arc geometry and animation state, shared by drawing and by every animator through
     * its public fields.
     */
    static class Ring implements Parcelable {
        public static final Parcelable.Creator<Ring> CREATOR = new Parcelable.Creator<Ring>() {
            @Override
            public Ring createFromParcel(Parcel source) {
                return new Ring(source);
            }

            @Override
            public Ring[] newArray(int size) {
                return new Ring[size];
            }
        };

        /**
         * Distance from each edge of the bounds to the arc rect, set by computeInset.
         */
        public float inset = 0;
        public int color;
        public float strokeWidth = 0;
        public float centerRadius = 0;
        public float startAngle = 0;
        public float endAngle = 0;
        public float sweepAngle = 0;
        public float previousSweep = DEFAULT_SWEEP_ANGLE;
        /**
         * Base values that the phase animators add to; saveState and the grow listener refresh
         * them between phases.
         */
        public float previousStart = 0;
        public float previousEnd = 0;

        public Ring() {
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them; changing only one side
         * shifts every later field.
         */
        protected Ring(Parcel in) {
            inset = in.readFloat();
            strokeWidth = in.readFloat();
            centerRadius = in.readFloat();
            startAngle = in.readFloat();
            endAngle = in.readFloat();
            sweepAngle = in.readFloat();
            previousSweep = in.readFloat();
            previousStart = in.readFloat();
            previousEnd = in.readFloat();
            color = in.readInt();
        }

        public void saveState() {
            previousStart = startAngle;
            previousSweep = sweepAngle;
            previousEnd = endAngle;
        }

        public void reset() {
            endAngle = sweepAngle = startAngle = 0;
            // Each new grow phase starts from a 20 degree arc.
            previousSweep = DEFAULT_SWEEP_ANGLE;
            previousStart = 0;
        }

        public void computeInset(final int width, final int height) {
            final float minEdge = Math.min(width, height);
            if (centerRadius <= 0 || minEdge < 0) {
                // Without a positive radius the arc is inset by half the stroke, rounded up, so
                // the stroke stays inside the view: a 7 px stroke gives inset 4.
                inset = (float) Math.ceil(strokeWidth / 2.0f);
            } else {
                inset = minEdge / 2.0f - centerRadius;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeFloat(inset);
            dest.writeFloat(strokeWidth);
            dest.writeFloat(centerRadius);
            dest.writeFloat(startAngle);
            dest.writeFloat(endAngle);
            dest.writeFloat(sweepAngle);
            dest.writeFloat(previousSweep);
            dest.writeFloat(previousStart);
            dest.writeFloat(previousEnd);
            dest.writeInt(color);
        }
    }

    static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        public Ring ring;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Ring's class loader lets readParcelable find Ring.CREATOR.
            ring = in.readParcelable(Ring.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(ring, flags);
        }
    }
}
