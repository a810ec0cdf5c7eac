/*
 * Shows a list of strings as clickable TextView labels that flow left to right and wrap onto new
 * rows. addLabels builds one child per distinct string and marks it selected if its text is in the
 * selected list. Each label's click handler toggles the label and updates that list, clearing the
 * other labels first in single mode. onMeasure counts the rows the children need to get the
 * height, and onLayout places the children row by row with leftAndRightSpace between labels and
 * rowSpace between rows. Style fields read in the constructor or set by addLabelsWithStyle apply
 * only to labels created afterwards.
 */
package me.sydezo.android.xbase.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.sydezo.android.xbase.R;
import me.sydezo.android.xbase.util.AppUtils;

public class AutoLineView extends ViewGroup {

    private boolean single;

    /**
     * Texts of the currently selected labels; click handlers add and remove entries, and addLabels
     * reads the list to set each new label's initial state.
     */
    private List<String> selected = new ArrayList<>();

    /**
     * Texts already shown as labels. The list is created by the first non-empty addLabels call and
     * is used to skip duplicates.
     */
    private List<String> labels;

    /**
     * When false, clicks do nothing, and every label added afterwards is shown selected without
     * its text being added to selected.
     */
    private boolean clickChange = true;

    private OnClickLabelListener labelClickListener;

    private int maxLines = 99999;

    /**
     * Pixel gap between neighbouring labels in a row; rowSpace below is the pixel gap between
     * rows.
     */
    private int leftAndRightSpace;
    private int rowSpace;
    /**
     * Size of each label view, its left and right inner padding, and its text size, all in px;
     * labelWidth may hold the WRAP_CONTENT constant.
     */
    private int labelWidth;
    private int labelHeight;
    private int labelMargin;
    private float textSize;

    private Context context;

    public AutoLineView(Context context) {
        this(context, null);
        this.context = context;
    }

    public AutoLineView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public AutoLineView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Each attribute falls back to a dp default converted to px by AppUtils.dpToPx, except
        // labelWidth, whose fallback is WRAP_CONTENT so that labels size to their text.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AutoLineView);
        leftAndRightSpace = ta.getDimensionPixelSize(R.styleable.AutoLineView_leftAndRightSpace, AppUtils.dpToPx(5.0F));
        rowSpace = ta.getDimensionPixelSize(R.styleable.AutoLineView_rowSpace, AppUtils.dpToPx(5.0F));
        labelWidth = ta.getDimensionPixelSize(R.styleable.AutoLineView_labelWidth, LayoutParams.WRAP_CONTENT);
        labelHeight = ta.getDimensionPixelSize(R.styleable.AutoLineView_labelHeight, AppUtils.dpToPx(30.0F));
        labelMargin = ta.getDimensionPixelSize(R.styleable.AutoLineView_labelMargin, AppUtils.dpToPx(8.0F));
        textSize = ta.getDimension(R.styleable.AutoLineView_textSize, AppUtils.dpToPx(15.0F));
        ta.recycle();
    }

    public boolean getClickChange() {
        return clickChange;
    }

    public void setClickChange(boolean clickChange) {
        this.clickChange = clickChange;
    }

    public boolean isSingle() {
        return single;
    }

    public void setSingle(boolean single) {
        this.single = single;
    }

    public OnClickLabelListener getOnClickLabelListener() {
        return labelClickListener;
    }

    public void setOnClickLabelListener(OnClickLabelListener labelClickListener) {
        this.labelClickListener = labelClickListener;
    }

    public interface OnClickLabelListener {

        void onLabelClick(TextView label);

    }

    /**
     * Replaces the stored label size, padding and text size, then adds the labels. Views already
     * present keep their old style, because createLabelView reads these fields only when it builds
     * a view.
     */
    public void addLabelsWithStyle(List<String> labels,
                                   boolean isContinue,
                                   ColorStateList labelColorList,
                                   int labelBg,
                                   int labelWidth,
                                   int labelHeight,
                                   int labelMargin,
                                   int textSize) {
        this.labelWidth = labelWidth;
        this.labelHeight = labelHeight;
        this.labelMargin = labelMargin;
        this.textSize = textSize;
        addLabels(labels, isContinue, labelColorList, labelBg);
    }

    public void addLabels(List<String> labels, boolean isContinue, ColorStateList labelColorList, int labelBg) {
        // Null or empty input returns early, so existing labels are not cleared even when
        // isContinue is false.
        if (labels == null || labels.size() == 0) {
            return;
        }
        if (this.labels == null) {
            this.labels = new ArrayList<>();
        } else {
            // When isContinue is false, every existing label and view is dropped before adding;
            // when it is true, new labels are appended.
            if (!isContinue) {
                this.labels.clear();
                removeAllViews();
            }
        }
        for (String label : labels) {
            // Skips text already shown, including repeats within the same input list, because each
            // added text goes into this.labels.
            if (this.labels.contains(label)) {
                continue;
            }
            TextView labelView = createLabelView(label, labelColorList, labelBg);
            boolean isSelected = selected.contains(label);
            if (!clickChange) {
                isSelected = true;
            }
            labelView.setSelected(isSelected);
            setLabelClickListener(labelView, label);
            addView(labelView);
            this.labels.add(label);
        }
    }

    private TextView createLabelView(String label, ColorStateList labelColorList, int labelBg) {
        TextView labelView = new TextView(context);
        LayoutParams layoutParams = new LayoutParams(labelWidth, labelHeight);
        labelView.setLayoutParams(layoutParams);
        // textSize is already in pixels, so it is applied as COMPLEX_UNIT_PX to avoid scaling it a
        // second time.
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        labelView.setText(label);
        labelView.setTextColor(labelColorList);
        // labelMargin becomes left and right inner padding; the space between labels comes from
        // leftAndRightSpace.
        labelView.setPadding(labelMargin, 0, labelMargin, 0);
        labelView.setGravity(Gravity.CENTER);
        labelView.setBackgroundResource(labelBg);
        return labelView;
    }

    private void setLabelClickListener(final TextView label, final String text) {
        label.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored entirely when clickChange is false, including the listener
                // callback.
                if (clickChange) {
                    if (single) {
                        // In single mode, every other child is deselected and its text removed
                        // from selected before the clicked label toggles. Each child is cast to
                        // TextView, as addLabels creates them.
                        for (int i = 0; i < getChildCount(); i++) {
                            TextView textView = (TextView) getChildAt(i);
                            if (textView != v) {
                                textView.setSelected(false);
                                selected.remove(textView.getText().toString());
                            }
                        }
                    }
                    // The clicked label toggles, so clicking an already selected label in single
                    // mode leaves nothing selected.
                    label.setSelected(!label.isSelected());
                    if (label.isSelected()) {
                        AutoLineView.this.selected.add(text);
                    } else {
                        AutoLineView.this.selected.remove(text);
                    }
                    // The listener is called after selected has been updated, so it sees the new
                    // state.
                    if (labelClickListener != null) {
                        labelClickListener.onLabelClick(label);
                    }
                }
            }
        });
    }

    /**
     * Adds to the current selection instead of replacing it; only labels created after this call
     * use it for their initial state.
     */
    public void setSelected(List<String> selected) {
        this.selected.addAll(selected);
    }

    /**
     * Returns the internal list itself, so changes made by the caller affect later label creation.
     */
    public List<String> getSelected() {
        return selected;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured first because the row count below needs their measured widths.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int innerWidth = widthSize - getPaddingLeft() - getPaddingRight();

        int height = heightSize;
        // With an exact height the spec size is used as is; otherwise the height is derived from
        // the row count.
        if (modeHeight != MeasureSpec.EXACTLY) {
            int childCount = this.getChildCount();
            if (childCount <= 0) {
                height = 0;
            } else {
                int lineWidth = innerWidth;
                int lines = 1;
                // The loop tracks the free width left in the current row. Example: innerWidth 300,
                // three labels 120 wide and a gap of 10. After the first label 170 is left and
                // after the second 40. The third does not fit, so it starts row 2 with
                // 300-120-10=170 left, giving lines = 2.
                for (int i = 0; i < childCount; i++) {
                    View child = this.getChildAt(i);
                    int width = child.getMeasuredWidth();
                    int remaining;
                    if (lineWidth >= width) {
                        remaining = lineWidth - width;
                    } else {
                        remaining = innerWidth - width;
                        lines++;
                    }
                    lineWidth = remaining - leftAndRightSpace;
                }
                View child = getChildAt(0);
                // Every row counts as tall as the first child, plus rowSpace between rows and the
                // vertical padding. With child height 30, rowSpace 5 and two lines, that is 65
                // plus padding.
                height = child.getMeasuredHeight() * lines + rowSpace * (lines - 1) + getPaddingTop() + getPaddingBottom();
            }
        }
        setMeasuredDimension(widthSize, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Right edge a label may reach before it wraps to the next row.
        int parentWidth = this.getMeasuredWidth() - getPaddingRight();
        int left = getPaddingLeft();
        int row = 0;
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int right = left + width;
            // bottom is measured from the top padding. For row 1 with height 30 and rowSpace 5,
            // bottom is 65 and top is 35.
            int bottom = (rowSpace + height) * row + height;
            // 超出宽度时换行
            if (right > parentWidth) {
                row++;
                bottom = (rowSpace + height) * row + height;
                // A wrapped child starts the new row at the left padding.
                right = getPaddingLeft() + width;
            }
            child.layout(right - width, getPaddingTop() + bottom - height, right, getPaddingTop() + bottom);
            // The next label starts after this one plus the horizontal gap.
            left = right + leftAndRightSpace;
        }
    }
}
