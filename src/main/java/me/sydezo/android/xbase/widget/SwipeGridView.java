/*
 * Wraps a grid with a footer in a pull-to-refresh layout and drives page-based loading through one
 * callback. Pulling down resets pageNum to 1 and hasMore to true, and a scroll that comes to rest
 * on the last item increments pageNum; both then call the caller's OnRefreshListener, which can
 * read pageNum and pageSize. Data comes back through setData or appendData, which, like insertItem
 * and removeItem, end in onLoadFinished. That method stops the spinner, sets hasMore from the
 * batch size and switches between the grid and the empty view. Pull-to-refresh is enabled only
 * while the grid is scrolled to its very top.
 */
package me.sydezo.android.xbase.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import me.sydezo.android.xbase.R;
import me.sydezo.android.xbase.adapter.ItemListAdapter;
import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.http.CollectionUtils;

/**
 * 下拉加载更多(分页读取)
 *
 */

public class SwipeGridView extends SwipeRefreshLayout {
    public static final String LOADING_TEXT = "数据加载中...";
    public static final String LOADED_ALL_TEXT = "已全部加载完毕";
    public static final String EMPTY_TEXT = "未查询到数据";

    /**
     * The last value from onScroll; onScrollStateChanged uses it to skip paging while the grid is
     * at its top.
     */
    private int firstVisibleItem;
    /**
     * Measured once in initView; setFooterRefreshing uses its negative as the hidden top padding
     * and the value itself as the shown one.
     */
    private int footerHeight;
    private Context context;

    private LinearLayout contentLayout;
    private LinearLayout footerLayout;
    private TextView footerText;
    private ProgressBar footerProgress;

    private LinearLayout emptyView;

    /**
     * When false, reaching the bottom never requests another page; pull-to-refresh is unaffected.
     */
    private boolean footerEnabled = true;

    private GridViewWithHF gridView;
    private ItemListAdapter adapter;
    /**
     * The caller's callback; the layout's own refresh listener, installed in setupListeners,
     * forwards to it.
     */
    private OnRefreshListener onRefreshListener;

    /**
     * 1-based. Pull-to-refresh and resetToLoading set it to 1, and it is incremented before each
     * load-more callback.
     */
    public int pageNum = 1;
    /**
     * onLoadFinished compares each batch size with this to decide whether more pages exist.
     */
    public int pageSize = 30;

    /**
     * Set by onLoadFinished. The scroll listener loads the next page only while it is true.
     */
    public boolean hasMore = true;

    public SwipeGridView(final Context context) {
        super(context);
        initView(context);
        setupListeners();
    }

    public ItemListAdapter getAdp() {
        return adapter;
    }

    /**
     * Must be called before any data method, because they all use adapter.items directly.
     */
    public void setAdp(ItemListAdapter adp) {
        this.adapter = adp;
        gridView.setAdapter(adapter);
    }

    public GridViewWithHF getGridView() {
        return gridView;
    }

    /**
     * Only replaces the reference; the grid added to the layout in initView keeps its footer and
     * scroll listener and stays on screen.
     */
    public void setGridView(GridViewWithHF gridView) {
        this.gridView = gridView;
    }

    public OnRefreshListener getOnRefreshListener() {
        return onRefreshListener;
    }

    /**
     * This overload takes the nested interface and leaves the layout alone; it only stores the
     * callback that both refresh paths call.
     */
    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public boolean getFooterEnabled() {
        return footerEnabled;
    }

    public void setFooterEnabled(boolean isEnabled) {
        this.footerEnabled = isEnabled;
    }

    public SwipeGridView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        setupListeners();
    }

    private void initView(final Context context) {
        this.context = context;

        // 设置刷新动画
        setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light, android.R.color.holo_purple, android.R.color.holo_orange_light);

        contentLayout = new LinearLayout(context);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        gridView = new GridViewWithHF(context);
        gridView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

        footerLayout = new LinearLayout(context);
        footerLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        footerLayout.setOrientation(LinearLayout.HORIZONTAL);
        footerLayout.setGravity(Gravity.CENTER);
        footerLayout.setPadding(0, 20, 0, 20);
        footerLayout.setBackgroundColor(Color.TRANSPARENT);

        footerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        footerProgress.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        footerProgress.setPadding(0, 0, 15, 0);
        footerLayout.addView(footerProgress);

        footerText = new TextView(context);
        footerText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        footerText.setText(LOADING_TEXT);
        footerText.setTextColor(ContextCompat.getColor(context, R.color.black5));
        footerLayout.addView(footerText);

        AppUtils.measureView(footerLayout);
        footerHeight = footerLayout.getMeasuredHeight();

        // Added as a grid footer so that it sits after the last row.
        gridView.addFooterView(footerLayout);

        // 没有数据的时候显示
        emptyView = new LinearLayout(context);
        emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        emptyView.setOrientation(LinearLayout.VERTICAL);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(View.GONE);

        ImageView emptyIcon = new ImageView(context);
        int iconSize = AppUtils.dpToPx(100);
        emptyIcon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
        emptyIcon.setImageResource(R.drawable.no_data);

        TextView emptyText = new TextView(context);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = AppUtils.dpToPx(10);
        emptyText.setLayoutParams(textParams);
        emptyText.setText("暂无数据");
        emptyText.setTextColor(Color.GRAY);

        emptyView.addView(emptyIcon);
        emptyView.addView(emptyText);

        contentLayout.addView(gridView);
        contentLayout.addView(emptyView);

        addView(contentLayout);

        // 默认不能刷新
        setEnabled(false);
    }

    private void setupListeners() {

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                SwipeGridView.this.firstVisibleItem = firstVisibleItem;

                // When firstVisibleItem is 0 this is the top row; refresh is enabled only when
                // that row is flush with the top or nothing is laid out yet, so pulling in
                // mid-list scrolls instead.
                View firstView = view.getChildAt(firstVisibleItem);
                if (firstVisibleItem == 0 && (firstView == null || firstView.getTop() == 0)) {
                    setEnabled(true);
                }
                else {
                    setEnabled(false);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Paging needs the grid scrolled past its first item, the scroll at rest, the
                // footer enabled, hasMore set, a callback present and the last position visible.
                // pageNum is incremented before the call so that the callback sees the page to
                // load, for example 2 after the first page.
                if (firstVisibleItem != 0) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        if (footerEnabled && hasMore && onRefreshListener != null) {
                            if (view.getLastVisiblePosition() == view.getCount() - 1) {
                                pageNum = pageNum + 1;
                                onRefreshListener.onRefresh();
                            }
                        }
                    }
                }
            }
        });

        // A SwipeRefreshLayout listener is passed, so this resolves to the inherited setter, not
        // the overload above.
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                hasMore = true; // 新的请求要重置 hasMore
                pageNum = 1;

                if (onRefreshListener != null) {
                    onRefreshListener.onRefresh();
                }
            }
        });
    }

    /**
     * 更新footer视图的上边距，隐藏状态为-Y距离，显示状态为Y距离
     *
     * @param topPadding 上边距
     */
    private void setFooterPadding(int topPadding) {
        // Keeps the other three paddings and changes only the top.
        footerLayout.setPadding(footerLayout.getPaddingLeft(), topPadding, footerLayout.getPaddingRight(), footerLayout.getPaddingBottom());
        footerLayout.invalidate();
    }

    /**
     * 改变刷新状态
     */
    public void setHeaderRefreshing(boolean isRefreshing) {
        setRefreshing(isRefreshing);
    }

    /**
     * 改变上拉底部状态
     *
     * @param isRefreshing true 为显示，false 为隐藏
     */
    public void setFooterRefreshing(boolean isRefreshing) {
        // Example: a footerHeight of 60 gives top padding -60 and GONE when hidden, and 60 and
        // VISIBLE when shown.
        int padding = -footerHeight;
        int visibility = View.GONE;
        if (isRefreshing) {
            padding = footerHeight;
            visibility = View.VISIBLE;
        }

        footerText.setVisibility(visibility);
        footerProgress.setVisibility(visibility);
        footerLayout.setVisibility(visibility);
        setFooterPadding(padding);
    }

    /**
     * progressState is a View visibility constant such as VISIBLE or GONE.
     */
    public void setFooterState(int progressState, String text) {
        footerProgress.setVisibility(progressState);
        footerText.setText(text);
    }

    /**
     * 添加新的数据
     */
    public void appendData(List items) {
        // onLoadFinished gets the new batch size, so a short batch ends paging; an empty batch on
        // a non-empty list also sets hasMore to false.
        adapter.items.addAll(items);
        adapter.notifyDataSetChanged();
        onLoadFinished(items.size());
    }

    /**
     * 添加一个 Item 到集合的第 index 个 元素之前
     */
    public void insertItem(int index, Map item) {
        adapter.items.add(index, item);
        adapter.notifyDataSetChanged();
        // Passes 1, so with pageSize 30 a non-empty list ends with hasMore false and
        // LOADED_ALL_TEXT in the footer.
        onLoadFinished(1);
    }

    /**
     * 删除 key = val 的 item
     */
    public void removeItem(String key, String val) {
        // An index of -1 means no match and leaves the list and the paging state untouched.
        int index = CollectionUtils.indexOf(adapter.items, key, val);
        if (index != -1) {
            adapter.items.remove(index);
            adapter.notifyDataSetChanged();
            onLoadFinished(1);
        }
    }

    /**
     * 重新设置数据
     */
    public void setData(List items) {
        adapter.items.clear();
        adapter.items.addAll(items);
        adapter.notifyDataSetChanged();
        // Like appendData but the list is replaced first; an empty list shows the empty view.
        onLoadFinished(items.size());
    }

    /**
     * 重置数据到加载状态
     */
    public void resetToLoading() {
        // Does not call onLoadFinished, so the grid and empty-view visibility stay as the last
        // onLoadFinished left them.
        adapter.items.clear();
        adapter.notifyDataSetChanged();
        hasMore = true;
        pageNum = 1;
        setFooterState(View.VISIBLE, LOADING_TEXT);
    }

    /**
     * 数据加载完毕
     *
     * @param count 加载的数量
     */
    public void onLoadFinished(int count) {
        // Uses the total size to detect an empty list and the batch size for paging. With pageSize
        // 30: a batch of 30 keeps hasMore true and the loading footer; 12 sets it false with
        // LOADED_ALL_TEXT; a total of 0 shows the empty view.
        int allCount = adapter.items.size();
        setHeaderRefreshing(false);
        if (allCount == 0) {
            setFooterState(View.GONE, EMPTY_TEXT);
            hasMore = false;
            gridView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        else {
            if (count < pageSize) {
                setFooterState(View.GONE, LOADED_ALL_TEXT);
                hasMore = false;
            }
            else {
                setFooterState(View.VISIBLE, LOADING_TEXT);
                hasMore = true;
            }
            gridView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    // 刷新使用的回调事件
    public interface OnRefreshListener {
        /**
         * Called both for a fresh load, with pageNum 1, and for a next page, with pageNum already
         * incremented.
         */
        public void onRefresh();
    }


}
