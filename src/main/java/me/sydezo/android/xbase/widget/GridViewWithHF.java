/*
 * Wraps the data adapter so that the grid shows every footer on its own row. Data rows are padded
 * with invisible fillers. Each footer row holds the footer in its first cell and fillers after it,
 * and the footer container measures itself to the full content width. Filler heights copy the
 * first cell of their row, so rows keep the right height.
 */
package me.sydezo.android.xbase.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 可以添加 footer 的 GridView：每个 footer 另起一行并占满整行。footer 要在 setAdapter 之前添加。
 */
public class GridViewWithHF extends GridView {

    private List<View> footers = new ArrayList<View>();

    public GridViewWithHF(Context context) {
        super(context);
    }

    public void addFooterView(View view) {
        FrameLayout container = new FrameLayout(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // 宽度取整个 GridView 的内容宽度，而不是一格的宽度
                int width = GridViewWithHF.this.getMeasuredWidth() - GridViewWithHF.this.getPaddingLeft() - GridViewWithHF.this.getPaddingRight();
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        };
        container.addView(view);
        footers.add(container);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Wrapping is decided here from the footers present at this call, so footers added later
        // are not shown; with none, the adapter is passed through unwrapped.
        super.setAdapter(footers.isEmpty() ? adapter : new FooterAdapter(adapter));
    }

    // 空格子，高度与所在行的第一格相同，行高才正确
    private static class Filler extends View {
        View rowStart;

        Filler(Context context) {
            super(context);
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), rowStart == null ? 0 : rowStart.getMeasuredHeight());
        }
    }

    /**
     * 数据项之后补空格子凑满一行，然后每个 footer 一行：footer 在行首，其余为空格子。
     */
    private class FooterAdapter extends BaseAdapter {

        private ListAdapter adapter;
        private View rowStart;

        FooterAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        private int columns() {
            // Kept at least 1 so the divisions below cannot divide by zero.
            return Math.max(getNumColumns(), 1);
        }

        private int paddedCount() {
            int columns = columns();
            // Rounds the data count up to whole rows. Example: 7 items in 3 columns give (7 + 2) /
            // 3 × 3 = 9.
            return (adapter.getCount() + columns - 1) / columns * columns;
        }

        @Override
        public int getCount() {
            // Continuing the example with 2 footers: 9 + 2 × 3 = 15 cells; 7 and 8 are fillers, 9
            // and 12 hold footers 0 and 1, and the rest are fillers.
            return paddedCount() + footers.size() * columns();
        }

        @Override
        public Object getItem(int position) {
            return position < adapter.getCount() ? adapter.getItem(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position < adapter.getCount() ? adapter.getItemId(position) : -1;
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < adapter.getCount()) {
                return adapter.getItemViewType(position);
            }
            // A cell past the padded data in column 0 is a footer; all other extra cells are
            // fillers.
            if (position >= paddedCount() && position % columns() == 0) {
                return ITEM_VIEW_TYPE_IGNORE; // footer 不复用
            }
            // Fillers use the extra type added in getViewTypeCount, so a recycled convertView for
            // them is always a Filler and the cast in getView holds.
            return adapter.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (position < adapter.getCount()) {
                view = adapter.getView(position, convertView, parent);
            }
            else if (getItemViewType(position) == ITEM_VIEW_TYPE_IGNORE) {
                // Example: position 12 with 9 padded cells and 3 columns gives footer (12 - 9) / 3
                // = 1.
                view = footers.get((position - paddedCount()) / columns());
            }
            else {
                Filler filler = convertView != null ? (Filler) convertView : new Filler(getContext());
                filler.rowStart = rowStart;
                view = filler;
            }
            // GridView 每行从左到右生成，行首的格子先于同一行的空格子
            if (position % columns() == 0) {
                rowStart = view;
            }
            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Fillers and footers are never enabled; areAllItemsEnabled returns false so the grid
            // asks this per position.
            return position < adapter.getCount() && adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers go to the wrapped adapter, so its change notices reach the grid, and
            // counts are recomputed from it on every call.
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
