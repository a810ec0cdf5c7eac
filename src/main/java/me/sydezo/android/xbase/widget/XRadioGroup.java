package me.sydezo.android.xbase.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.IdRes;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * 功能:支持嵌套布局的 RadioGroup <br>
 */
public class XRadioGroup extends LinearLayout {

    private int checkedId = View.NO_ID;
    private CheckedChangeListener checkedChangeListener;
    private HierarchyChangeDelegate hierarchyListener;
    /**
     * Set while unchecking the previous button. That uncheck fires CheckedChangeHandler, which
     * must return early or it would record the old button as checked.
     */
    private boolean suppressListener = false;
    private CompoundButton.OnCheckedChangeListener buttonCheckedHandler;

    public XRadioGroup(Context context) {
        super(context);
        init();
    }

    public XRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public XRadioGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public XRadioGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        buttonCheckedHandler = new CheckedChangeHandler();
        hierarchyListener = new HierarchyChangeDelegate();
        // Installed through super so the override below cannot replace it; outside listeners are
        // wrapped instead.
        super.setOnHierarchyChangeListener(hierarchyListener);
    }

    @Override
    public void setOnHierarchyChangeListener(ViewGroup.OnHierarchyChangeListener listener) {
        // Keeps the delegate in place. The caller's listener runs after buttons in the added child
        // are wired.
        hierarchyListener.wrappedListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // A checked button seen during inflation set checkedId already. This re-applies the check
        // once the full tree exists and reports it again.
        if (checkedId != View.NO_ID) {
            suppressListener = true;
            setButtonChecked(checkedId, true);
            suppressListener = false;
            setCheckedId(checkedId);
        }
    }

    /**
     * Runs before the child is attached and walks nested groups at any depth. A checked
     * RadioButton becomes the selection; with several checked, the last one visited wins.
     */
    private void setViewState(View child) {
        if (child instanceof RadioButton) {
            RadioButton radioButton = (RadioButton) child;
            if (radioButton.isChecked()) {
                suppressListener = true;

                if (checkedId != View.NO_ID) {
                    // findViewById searches only the already attached tree, so this unchecks the
                    // earlier selection, not the incoming view.
                    setButtonChecked(checkedId, false);
                }

                suppressListener = false;
                setCheckedId(radioButton.getId());
            }
        } else if (child instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) child;
            for (int i = 0, j = group.getChildCount(); i < j; i++) {
                setViewState(group.getChildAt(i));
            }
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // State is read before super.addView wires the change handler, so a pre-checked button is
        // not reported as a user change.
        setViewState(child);
        super.addView(child, index, params);
    }

    /**
     * <p>Sets the selection to the radio button whose identifier is passed in
     * parameter. Using -1 as the selection identifier clears the selection;
     * such an operation is equivalent to invoking {@link #clearCheck()}.</p>
     *
     * @param id the unique id of the radio button to select in this group
     * @see #getCheckedRadioButtonId()
     * @see #clearCheck()
     */
    public void check(@IdRes int id) {
        // Re-checking the current id is a no-op. NO_ID always passes, so clearCheck notifies even
        // when nothing was checked.
        if (id != View.NO_ID && (id == checkedId)) {
            return;
        }

        // The buttons' own change handler stays out of it, so the listener hears only the new id.
        suppressListener = true;
        if (checkedId != View.NO_ID) {
            setButtonChecked(checkedId, false);
        }

        if (id != View.NO_ID) {
            setButtonChecked(id, true);
        }
        suppressListener = false;

        setCheckedId(id);
    }

    private void setCheckedId(@IdRes int id) {
        checkedId = id;
        if (checkedChangeListener != null) {
            checkedChangeListener.onCheckedIdChanged(this, checkedId);
        }
    }

    private void setButtonChecked(int id, boolean checked) {
        // Looks only inside this group. Missing ids and views that are not RadioButtons are
        // ignored.
        View view = findViewById(id);
        if (view != null && view instanceof RadioButton) {
            ((RadioButton) view).setChecked(checked);
        }
    }

    /**
     * <p>Returns the identifier of the selected radio button in this group.
     * Upon empty selection, the returned value is -1.</p>
     *
     * @return the unique id of the selected radio button in this group
     * @see #check(int)
     * @see #clearCheck()
     */
    @IdRes
    public int getCheckedRadioButtonId() {
        return checkedId;
    }

    /**
     * <p>Clears the selection. When the selection is cleared, no radio button
     * in this group is selected and {@link #getCheckedRadioButtonId()} returns
     * -1.</p>
     *
     * @see #check(int)
     * @see #getCheckedRadioButtonId()
     */
    public void clearCheck() {
        check(View.NO_ID);
    }

    /**
     * <p>Register a callback to be invoked when the checked radio button
     * changes in this group.</p>
     *
     * @param listener the callback to call on checked state change
     */
    public void setOnCheckedChangeListener(CheckedChangeListener listener) {
        checkedChangeListener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public XRadioGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new XRadioGroup.LayoutParams(getContext(), attrs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof XRadioGroup.LayoutParams;
    }

    @Override
    protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
        return new XRadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * <p>This set of layout parameters defaults the width and the height of the children to
     * {@link #WRAP_CONTENT} when they are not specified in the XML file.
     * Otherwise, this class use the value read from the XML file.</p>
     */
    public static class LayoutParams extends LinearLayout.LayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int w, int h) {
            super(w, h);
        }

        public LayoutParams(int w, int h, float initWeight) {
            super(w, h, initWeight);
        }

        public LayoutParams(ViewGroup.LayoutParams p) {
            super(p);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        @Override
        protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {
            // A missing layout_width or layout_height falls back to WRAP_CONTENT instead of
            // failing as the base LayoutParams does.
            if (a.hasValue(widthAttr)) {
                width = a.getLayoutDimension(widthAttr, "layout_width");
            } else {
                width = WRAP_CONTENT;
            }

            if (a.hasValue(heightAttr)) {
                height = a.getLayoutDimension(heightAttr, "layout_height");
            } else {
                height = WRAP_CONTENT;
            }
        }
    }

    public interface CheckedChangeListener {

        /**
         * <p>Called when the checked radio button has changed. When the
         * selection is cleared, checkedId is -1.</p>
         *
         * @param group     the group in which the checked radio button has changed
         * @param checkedId the unique identifier of the newly checked radio button
         */
        public void onCheckedIdChanged(XRadioGroup group, @IdRes int checkedId);
    }

    /**
     * <p>Unchecks the previously checked button and records the id of the
     * button whose checked state changed.</p>
     */
    private class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener {
        /**
         * Fires for checking and unchecking alike. The button that changed becomes checkedId
         * whatever isChecked is.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (suppressListener) {
                return;
            }

            suppressListener = true;

            if (checkedId != View.NO_ID) {
                setButtonChecked(checkedId, false);
            }

            suppressListener = false;

            setCheckedId(buttonView.getId());
        }

    }

    /**
     * Wires or unwires buttons first, then forwards to any listener set through
     * setOnHierarchyChangeListener.
     */
    private class HierarchyChangeDelegate implements ViewGroup.OnHierarchyChangeListener {
        private ViewGroup.OnHierarchyChangeListener wrappedListener;

        @Override
        public void onChildViewAdded(View parent, View child) {
            setButtonListener(child);
            if (wrappedListener != null) {
                wrappedListener.onChildViewAdded(parent, child);
            }
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
            clearButtonListener(child);
            if (wrappedListener != null) {
                wrappedListener.onChildViewRemoved(parent, child);
            }
        }
    }

    /**
     * Recurses so nested buttons get the handler. Views added later inside a nested group are not
     * seen, because only this group's direct children are observed.
     */
    private void setButtonListener(View view) {
        if (view instanceof RadioButton) {

            if (view.getId() == View.NO_ID) {
                // An id is required so findViewById can later locate the button; here it comes
                // from hashCode.
                view.setId(view.hashCode());
            }

            ((RadioButton) view).setOnCheckedChangeListener(buttonCheckedHandler);
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                setButtonListener(viewGroup.getChildAt(i));
            }
        }
    }

    private void clearButtonListener(View view) {
        if (view instanceof RadioButton) {
            ((RadioButton) view).setOnCheckedChangeListener(null);
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                clearButtonListener(viewGroup.getChildAt(i));
            }
        }
    }


}
