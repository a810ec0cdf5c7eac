/*
 * An EditText that shows a clear icon at its right edge while it holds text, and empties the text
 * when a tap ends near that edge. Every constructor stores the context and then calls
 * initAttributes. A non-null Boolean argument overrides the XML clear attribute, which defaults to
 * true. A TextWatcher installed in initAttributes calls updateClearDrawable on every edit so the
 * icon tracks whether the field is empty.
 */
package me.sydezo.android.xbase.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;
import me.sydezo.android.xbase.R;
import me.sydezo.android.xbase.util.SpanUtils;

public class EditTextWithClear extends EditText {

    private Drawable clearDrawable;
    private Context context;

    public EditTextWithClear(Context context) {
        super(context);
        this.context = context;
        initAttributes(null, null);
    }

    public EditTextWithClear(Context context, Boolean clear) {
        super(context);
        this.context = context;
        initAttributes(null, clear);
    }

    public EditTextWithClear(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initAttributes(attrs, null);
    }

    public EditTextWithClear(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initAttributes(attrs, null);
    }

    private void initAttributes(AttributeSet attrs, Boolean clear) {
        Resources.Theme theme = context.getTheme();
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.EditTextWithClear, 0, 0);
        // A null clear argument defers to the XML attribute, which defaults to true. Passing false
        // leaves clearDrawable null, so the icon is never shown and onTouchEvent skips its hit
        // test.
        Boolean hasClear = (clear != null) ? clear : typedArray.getBoolean(R.styleable.EditTextWithClear_clear, true);
        typedArray.recycle();

        if (hasClear) {
            clearDrawable = context.getResources().getDrawable(R.drawable.close);
        }

        String background = null;
        if (attrs != null) {
            // The raw android:background value is read straight from the attribute set. The
            // default selector is applied only when SpanUtils.isEmpty reports that no value is
            // present.
            background = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "background");
        }
        if (SpanUtils.isEmpty(background)) {
            setBackgroundResource(R.drawable.edit_text_selector);
        }

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable) {
                updateClearDrawable();
            }
        });
        // Text from XML is applied by the super constructor before the watcher exists, so the icon
        // state is synced once here.
        updateClearDrawable();
        setHintTextColor(Color.GRAY);
    }

    private void updateClearDrawable() {
        // Both branches replace all four compound drawables, so any left, top or bottom drawable
        // is cleared too.
        if (length() < 1) {
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(null, null, clearDrawable, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the end of a tap is checked. Raw screen coordinates are compared with the global
        // visible rect, and both are in screen space.
        if (clearDrawable != null && event.getAction() == MotionEvent.ACTION_UP) {
            int eventX = (int) event.getRawX();
            int eventY = (int) event.getRawY();
            Rect rect = new Rect();
            getGlobalVisibleRect(rect);
            // A tap within the rightmost 50 px clears the text
            rect.left = rect.right - 50;
            // For example, with rect.right at 700 the hit zone starts at 650, so a tap ending at x
            // = 680 inside the view's height clears the text.
            if (rect.contains(eventX, eventY)) {
                setText("");
            }
        }
        // The event always reaches super, so a clearing tap still gets normal cursor and focus
        // handling.
        return super.onTouchEvent(event);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
