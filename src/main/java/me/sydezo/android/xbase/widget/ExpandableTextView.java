/*
 * A vertical text block that collapses long text to a set number of lines and shows an
 * expand/collapse toggle below it. setText marks the view for remeasuring. The next onMeasure
 * measures the full text, records its height, clamps the lines if collapsed, and records the
 * collapsed height. A click on the text or the toggle flips the state and runs ExpandAnimation,
 * which resizes the whole layout frame by frame and intercepts touches until it ends.
 * setTextWithState keeps per-position collapsed flags in a caller-owned SparseBooleanArray so
 * recycled list rows restore their state.
 */
package me.sydezo.android.xbase.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;
import me.sydezo.android.xbase.R;
import me.sydezo.android.xbase.util.AppUtils;

public class ExpandableTextView extends LinearLayout implements View.OnClickListener {

    /**
     * These defaults apply when XML omits the attributes; the content text size is in dp and is
     * converted to px in initAttributes.
     */
    private static final int DEFAULT_MAX_COLLAPSED_LINES = 8;
    private static final int DEFAULT_ANIM_DURATION = 300;
    private static final float DEFAULT_CONTENT_TEXT_SIZE = 15f;
    private static final float DEFAULT_LINE_SPACING_MULTIPLIER = 1.0f;

    /**
     * These are the values of the DrawableAndTextGravity attribute, mapped to layout gravity in
     * bindViews.
     */
    private static final int GRAVITY_START = 0;
    private static final int GRAVITY_CENTER = 1;
    private static final int GRAVITY_END = 2;

    protected TextView contentView;
    protected TextView expandCollapseView;
    /**
     * The measured height of the whole layout while collapsed, recorded in onMeasure and used as
     * the collapse target.
     */
    private int collapsedHeight;
    /**
     * The full content text height including compound padding, recorded before lines are clamped.
     */
    private int textHeight;
    /**
     * The layout height minus the content height, which is the space taken by the toggle and its
     * margin. ExpandAnimation subtracts it to get the content's maximum height.
     */
    private int marginHeight;

    /**
     * Set by setText and cleared by the next onMeasure that does the full measure, so the line
     * count is only redone after text changes.
     */
    private boolean needsMeasure;
    private boolean animating;
    private boolean collapsed = true;
    private int maxCollapsedLines;
    private Drawable expandDrawable;
    private Drawable collapseDrawable;
    private int expandCollapseTextColor;
    private int drawableGravity;
    private String expandText;
    private String collapseText;
    private float lineSpacingMultiplier;
    private float contentTextSize;
    private int contentTextColor;
    private int animDuration;
    /**
     * Maps a position to its collapsed flag; it is null unless setTextWithState was called.
     */
    private SparseBooleanArray expandStates;
    private int position;
    private OnExpandStateChangeListener listener;

    public interface OnExpandStateChangeListener {
        void onExpandStateChanged(TextView textView, boolean isExpanded);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    public ExpandableTextView(Context context) {
        this(context, null);
        // Built in code, so onFinishInflate never runs.
        bindViews();
    }

    @Override
    public void setOrientation(int orientation) {
        // initAttributes calls this with VERTICAL, so this check only rejects later horizontal
        // requests.
        if (HORIZONTAL == orientation) {
            throw new IllegalArgumentException("ExpandableTextView only supports Vertical Orientation.");
        }
        super.setOrientation(orientation);
    }

    @Override
    public void onClick(View v) {
        // The toggle stays GONE when the text fits, so clicks on short text do nothing.
        if (expandCollapseView.getVisibility() != View.VISIBLE) {
            return;
        }

        // A stored true means collapsed, matching the default of true read in setTextWithState.
        collapsed = !collapsed;
        expandCollapseView.setText(collapsed ? expandText : collapseText);
        expandCollapseView.setCompoundDrawablesWithIntrinsicBounds(collapsed ? expandDrawable : collapseDrawable, null, null, null);

        if (expandStates != null) {
            expandStates.put(position, collapsed);
        }

        animating = true;

        Animation animation;
        if (collapsed) {
            // When expanding, the hidden text is added to the current height; for example, height
            // 300, content 240 and textHeight 600 give a target of 660.
            animation = new ExpandAnimation(this, getHeight(), collapsedHeight);
        } else {
            animation = new ExpandAnimation(this, getHeight(),
                    getHeight() + textHeight - contentView.getHeight());
        }
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing animating lets touches reach the children again. The listener receives
                // !collapsed, so true means expanded.
                clearAnimation();
                animating = false;

                if (listener != null) {
                    listener.onExpandStateChanged(contentView, !collapsed);
                }
            }
        });
        // Any running animation is cleared first so the new one starts from the current height.
        clearAnimation();
        startAnimation(animation);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While animating, every touch is taken by this layout and none reach the text or the
        // toggle.
        return animating;
    }

    @Override
    protected void onFinishInflate() {
        bindViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The full measure runs only after setText, and it is skipped while the view is GONE.
        if (!needsMeasure || (getVisibility() == View.GONE)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        needsMeasure = false;
        // Hiding the toggle and lifting the line limit makes this first pass report the text's
        // true line count.
        expandCollapseView.setVisibility(GONE);
        contentView.setMaxLines(Integer.MAX_VALUE);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // When the text fits, the toggle stays GONE and the content keeps unlimited lines.
        if (contentView.getLineCount() <= maxCollapsedLines) {
            // no need to expand or collapse since the text fits within the collapsed line count.
            return;
        }

        // getTextHeight needs the layout created by the measure just above.
        textHeight = getTextHeight(contentView);

        if (collapsed) {
            contentView.setMaxLines(maxCollapsedLines);
        }

        expandCollapseView.setVisibility(VISIBLE);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The second measure, with the lines clamped and the toggle visible, gives
        // collapsedHeight. marginHeight is posted because real view heights exist only after
        // layout.
        if (collapsed) {
            contentView.post(marginHeightUpdater);
            collapsedHeight = getMeasuredHeight();
        }
    }

    public void setOnExpandStateChangeListener(@Nullable OnExpandStateChangeListener listener) {
        this.listener = listener;
    }

    public void setText(@Nullable CharSequence text) {
        needsMeasure = true;
        contentView.setText(text);
        // Null or empty text hides the whole view; the view also starts out GONE from
        // initAttributes.
        setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public void setTextWithState(@Nullable CharSequence text, @NonNull SparseBooleanArray states, int position) {
        expandStates = states;
        this.position = position;
        // A position with no stored entry counts as collapsed.
        boolean isCollapsed = states.get(position, true);
        clearAnimation();
        collapsed = isCollapsed;
        expandCollapseView.setText(collapsed ? expandText : collapseText);
        expandCollapseView.setCompoundDrawablesWithIntrinsicBounds(collapsed ? expandDrawable : collapseDrawable, null, null, null);
        setText(text);
        // ExpandAnimation leaves a fixed pixel height in the layout params, so a reused row is
        // reset to WRAP_CONTENT; the view must already have layout params.
        getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        requestLayout();
    }

    @Nullable
    public CharSequence getText() {
        // Returns an empty string if the views were never bound.
        return contentView == null ? "" : contentView.getText();
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // The children are inflated here, but views are looked up in onFinishInflate, or by the
        // code-only constructor.
        LayoutInflater.from(context).inflate(R.layout.tv_expandable, this, true);
        this.setOrientation(VERTICAL);
        this.setVisibility(View.GONE);

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
        maxCollapsedLines = typedArray.getInt(R.styleable.ExpandableTextView_maxCollapsedLines, DEFAULT_MAX_COLLAPSED_LINES);
        animDuration = typedArray.getInt(R.styleable.ExpandableTextView_animDuration, DEFAULT_ANIM_DURATION);
        contentTextSize = typedArray.getDimension(R.styleable.ExpandableTextView_contentTextSize, AppUtils.dpToPx(DEFAULT_CONTENT_TEXT_SIZE));
        lineSpacingMultiplier = typedArray.getFloat(R.styleable.ExpandableTextView_contentLineSpacingMultiplier, DEFAULT_LINE_SPACING_MULTIPLIER);
        contentTextColor = typedArray.getColor(R.styleable.ExpandableTextView_contentTextColor, Color.BLACK);
        expandDrawable = typedArray.getDrawable(R.styleable.ExpandableTextView_expandDrawable);
        collapseDrawable = typedArray.getDrawable(R.styleable.ExpandableTextView_collapseDrawable);
        drawableGravity = typedArray.getInt(R.styleable.ExpandableTextView_DrawableAndTextGravity, GRAVITY_END);
        expandText = typedArray.getString(R.styleable.ExpandableTextView_expandText);
        collapseText = typedArray.getString(R.styleable.ExpandableTextView_collapseText);
        expandCollapseTextColor = typedArray.getColor(R.styleable.ExpandableTextView_expandCollapseTextColor, Color.BLACK);

        // A missing drawable falls back to the bundled arrows, and missing strings become empty,
        // so the later setText and drawable calls never get null.
        if (expandDrawable == null) {
            expandDrawable = ExpandableTextView.getDrawableCompat(getContext(), R.drawable.arrow_down);
        }
        if (collapseDrawable == null) {
            collapseDrawable = ExpandableTextView.getDrawableCompat(getContext(), R.drawable.arrow_up);
        }
        if (expandText == null) {
            expandText = "";
        }
        if (collapseText == null) {
            collapseText = "";
        }
        typedArray.recycle();
    }

    private void bindViews() {
        // Applies the attribute values read in initAttributes, so that method must run first. Both
        // views route clicks to onClick.
        contentView = (TextView) findViewById(R.id.expandable_text);
        contentView.setTextColor(contentTextColor);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentTextSize);
        contentView.setLineSpacing(0.0f, lineSpacingMultiplier);
        contentView.setOnClickListener(this);

        expandCollapseView = (TextView) findViewById(R.id.expand_collapse);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        if (drawableGravity == GRAVITY_START) {
            layoutParams.gravity = Gravity.START;
        } else if (drawableGravity == GRAVITY_CENTER) {
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        } else if (drawableGravity == GRAVITY_END) {
            layoutParams.gravity = Gravity.END;
        }
        // The margin and the drawable padding below are raw pixel values, not dp.
        layoutParams.topMargin = 10;

        expandCollapseView.setLayoutParams(layoutParams);
        expandCollapseView.setText(collapsed ? expandText : collapseText);
        expandCollapseView.setTextColor(expandCollapseTextColor);
        expandCollapseView.setCompoundDrawablesWithIntrinsicBounds(
                collapsed ? expandDrawable : collapseDrawable, null, null, null);
        expandCollapseView.setCompoundDrawablePadding(5);
        expandCollapseView.setOnClickListener(this);
    }

    private static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Drawable getDrawableCompat(@NonNull Context context, @DrawableRes int drawableId) {
        final Resources res = context.getResources();
        if (isLollipopOrLater()) {
            return res.getDrawable(drawableId, context.getTheme());
        } else {
            return res.getDrawable(drawableId);
        }
    }

    private static int getTextHeight(@NonNull TextView textView) {
        // The top of line index lineCount is the bottom of the last line, so adding the compound
        // padding gives the full text height.
        return textView.getLayout().getLineTop(textView.getLineCount()) + textView.getCompoundPaddingTop() +
                textView.getCompoundPaddingBottom();
    }

    /**
     * Animates this layout's height linearly from startHeight to endHeight over animDuration.
     */
    class ExpandAnimation extends Animation {

        private final View view;
        private final int startHeight;
        private final int endHeight;

        public ExpandAnimation(View v, int startHeight, int endHeight) {
            view = v;
            this.startHeight = startHeight;
            this.endHeight = endHeight;
            setDuration(animDuration);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // For example, going from 300 to 660 at interpolatedTime 0.5 gives 480.
            final int newHeight = (int) (startHeight + (endHeight - startHeight) * interpolatedTime);

            // Keeps the content inside the new height after leaving room for the toggle.
            contentView.setMaxHeight(newHeight - marginHeight);

            view.getLayoutParams().height = newHeight;
            view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    private Runnable marginHeightUpdater = new Runnable() {

        @Override
        public void run() {
            marginHeight = getHeight() - contentView.getHeight();
        }
    };
}
