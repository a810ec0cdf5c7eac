/*
 * Puts a ListView inside a pull-to-refresh layout and adds paging, a footer with spinner and
 * status text, and an empty panel shown in place of the list when the adapter has no items. A
 * pull-down resets pageIndex to 1, and scrolling to the bottom increments it. Both paths call the
 * same OnLoadMoreListener, which should fetch page pageIndex and return the rows through setData
 * or appendData. Those methods then call onDataLoaded, which stops the spinner and sets hasMore
 * and the footer text from the batch size.
 */
package me.sydezo.android.xbase.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import me.sydezo.android.xbase.R;
import me.sydezo.android.xbase.adapter.ItemListAdapter;
import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.http.CollectionUtils;

public class SwipeListView extends SwipeRefreshLayout {
	
	/**
	 * Must be set through setAdp before any data method runs, since they all read adapter.items
	 * directly.
	 */
	private ItemListAdapter adapter;
	private OnLoadMoreListener onLoadMoreListener;
	
	private Context context;
	
	private LinearLayout footerLayout;
	private LinearLayout emptyLayout;
	
	private LinearLayout contentLayout;
	private ProgressBar footerProgress;
	private TextView footerText;
	private ListView listView;
	
	/**
	 * Measured footer height, used as the top-padding offset when setFooterRefreshing shows or
	 * hides the footer.
	 */
	private int footerHeight;
	/**
	 * Last first-visible position reported by onScroll. Load-more is skipped while it is 0, so a
	 * list that fits on one screen never pages by scrolling.
	 */
	private int firstVisibleItem;
	private boolean footerEnabled = true;
	
	public static final String LOADING_TEXT = "数据加载中...";
	public static final String NO_MORE_TEXT = "已全部加载完毕";
	public static final String EMPTY_TEXT = "未查询到数据";
	
	/**
	 * Page the listener should fetch next. It starts at 1, and refresh and reset set it back to 1.
	 */
	public int pageIndex = 1;
	public int pageSize = 20;
	public boolean hasMore = true;
	
	public SwipeListView(Context context) {
		super(context);
		init(context);
		bindListeners();
	}
	
	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		bindListeners();
	}
	
	public ItemListAdapter getAdp() {
		return adapter;
	}
	
	public void setAdp(ItemListAdapter adp) {
		this.adapter = adp;
		listView.setAdapter(adp);
	}
	
	public ListView getListView() {
		return listView;
	}
	
	public void setListView(ListView listView) {
		this.listView = listView;
	}
	
	public OnLoadMoreListener getOnRefreshListener() {
		return onLoadMoreListener;
	}
	
	public void setOnRefreshListener(OnLoadMoreListener onLoadMoreListener) {
		this.onLoadMoreListener = onLoadMoreListener;
	}
	
	public boolean getFooterEnabled() {
		return footerEnabled;
	}
	
	public void setFooterEnabled(boolean footerEnable) {
		this.footerEnabled = footerEnable;
	}
	
	private void init(Context context) {
		
		this.context = context;
		
		this.setColorSchemeResources(
				 android.R.color.holo_red_light,
				 android.R.color.holo_blue_light, 
				 android.R.color.holo_orange_light,
				 android.R.color.holo_green_light,
				 android.R.color.holo_purple,
				 android.R.color.holo_orange_light);
		
		contentLayout = new LinearLayout(context);
		contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.MATCH_PARENT));
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		
		listView = new ListView(context);
		listView.setLayoutParams(new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT));
		listView.setDividerHeight(1);
		
		footerLayout = new LinearLayout(context);
		footerLayout.setLayoutParams(new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT));
		footerLayout.setOrientation(LinearLayout.HORIZONTAL);
		footerLayout.setGravity(Gravity.CENTER);
		footerLayout.setPadding(0, 20, 0, 20);
		footerLayout.setBackgroundColor(Color.TRANSPARENT);
		footerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		footerProgress.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT));
		footerProgress.setPadding(0, 0, 15, 0);
		footerLayout.addView(footerProgress);
		footerText = new TextView(context);
		footerText.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT));
		footerText.setText(LOADING_TEXT);
		footerText.setTextColor(ContextCompat.getColor(context, R.color.black5));
		footerLayout.addView(footerText);
		
		// The footer is measured before it is attached so that its height is known for the padding
		// offsets.
		AppUtils.measureView(footerLayout);
		footerHeight = footerLayout.getMeasuredHeight();
		
		// As a footer it counts in getCount, so the list's last position is the footer itself.
		listView.addFooterView(footerLayout);
		
		emptyLayout = new LinearLayout(context);
		emptyLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.MATCH_PARENT));
		emptyLayout.setOrientation(LinearLayout.VERTICAL);
		emptyLayout.setGravity(Gravity.CENTER);
		emptyLayout.setVisibility(View.GONE);
		
		ImageView imageView = new ImageView(context);
		int size = AppUtils.dpToPx(100.0F);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
		imageView.setImageResource(R.drawable.no_data);
		
		TextView textView = new TextView(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		lp.topMargin = AppUtils.dpToPx(10.0F);
		textView.setLayoutParams(lp);
		textView.setText("暂无数据");
		textView.setTextColor(Color.GRAY);
		
		emptyLayout.addView(imageView);
		emptyLayout.addView(textView);
		
		contentLayout.addView(listView);
		contentLayout.addView(emptyLayout);
		
		this.addView(contentLayout);
		// Pull-to-refresh starts disabled, and onScroll turns it on only when the list sits at its
		// very top.
		this.setEnabled(false);
	}
	
	private void bindListeners() {
		/**
		 * 列表滚动触底部自动加载下一页
		 */
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				SwipeListView.this.firstVisibleItem = firstVisibleItem;
				// When firstVisibleItem is 0, child 0 is the top row. A null child, as in an empty
				// list, also counts as being at the top.
				View firstVisibleItemView = view.getChildAt(firstVisibleItem);
				if (firstVisibleItem == 0 && (firstVisibleItemView == null || firstVisibleItemView.getTop() == 0)) {
					/**
					 * 刷新只能出现在第一个item可见的时候才可以
					 */
					SwipeListView.this.setEnabled(true);
				} else {
					SwipeListView.this.setEnabled(false);
				}
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				/**
				 * 滑到底部后滑动状态停止的时候加载上拉更多
				 */
				if (SwipeListView.this.firstVisibleItem != 0 && 
						scrollState == SCROLL_STATE_IDLE && SwipeListView.this.footerEnabled && hasMore) {
					if (SwipeListView.this.onLoadMoreListener != null 
							&& view.getLastVisiblePosition() == view.getCount() - 1) {
						// Incremented before the callback, so the listener reads the page to load:
						// after page 1, reaching the bottom makes pageIndex 2.
						pageIndex++;
						SwipeListView.this.onLoadMoreListener.onLoadMore();
					}
				}
			}
		});
		/**
		 * 下拉刷新
		 */
		this.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A refresh restarts paging at page 1 and reuses the load-more callback to fetch
				// it.
				hasMore = true;
				pageIndex = 1;
				if (SwipeListView.this.onLoadMoreListener != null) {
					SwipeListView.this.onLoadMoreListener.onLoadMore();
				}
			}
		});
	}

	/**
	 * Only the top padding changes. A negative value equal to the footer height pulls the footer
	 * up out of sight.
	 */
	private void setFooterPadding(int topPadding) {
		footerLayout.setPadding(footerLayout.getPaddingLeft(), topPadding, footerLayout.getPaddingRight(), footerLayout.getPaddingBottom());
		footerLayout.invalidate();
	}
	
	public void setHeaderRefreshing(boolean refreshing) {
		this.setRefreshing(refreshing);
	}
	
	public void setFooterRefreshing(boolean refreshing) {
		if (refreshing) {
			footerText.setVisibility(View.VISIBLE);
			footerProgress.setVisibility(View.VISIBLE);
			footerLayout.setVisibility(View.VISIBLE);
			setFooterPadding(footerHeight);
		} else {
			footerText.setVisibility(View.GONE);
			footerProgress.setVisibility(View.GONE);
			footerLayout.setVisibility(View.GONE);
			setFooterPadding(-footerHeight);
		}
	}
	
	public void setFooterState(int loadingVisible, String content) {
		footerProgress.setVisibility(loadingVisible);
		footerText.setText(content);
	}
	
	/**
	 * The list size is passed as the batch size, so a short final page turns hasMore off.
	 */
	public void appendData(List list) {
		adapter.items.addAll(list);
		adapter.notifyDataSetChanged();
		onDataLoaded(list.size());
	}
	
	public void insertItem(int index, Map item) {
		adapter.items.add(index, item);
		adapter.notifyDataSetChanged();
		// Passes 1 as the batch size. With the default pageSize of 20, this switches the footer to
		// NO_MORE_TEXT and sets hasMore to false.
		onDataLoaded(1);
	}
	
	public void removeItem(String key, String value) {
		int index = CollectionUtils.indexOf(adapter.items, key, value);
		if (index != -1) {
			adapter.items.remove(index);
			adapter.notifyDataSetChanged();
			onDataLoaded(1);
		}
	}
	
	public void setData(List list) {
		adapter.items.clear();
		adapter.items.addAll(list);
		adapter.notifyDataSetChanged();
		onDataLoaded(list.size());
	}
	
	/**
	 * Resets items and paging, but the list and empty panel keep their visibility until the next
	 * onDataLoaded.
	 */
	public void reset() {
		adapter.items.clear();
		adapter.notifyDataSetChanged();
		hasMore= true;
		pageIndex = 1;
		setFooterState(ProgressBar.VISIBLE, LOADING_TEXT);
	}
	
	/**
	 * 根据之前和之后的数据量状态显示footer和空布局
	 * @param afterSize
	 */
	public void onDataLoaded(int afterSize) {
		// size counts every item held, and afterSize only the last batch. Take pageSize 20. An
		// empty adapter shows the empty panel and stops paging. A batch of 15 shows NO_MORE_TEXT,
		// and a batch of 20 keeps the spinner and hasMore true.
		int size = adapter.items.size();
		setHeaderRefreshing(false);
		if (size == 0) {
			setFooterState(ProgressBar.GONE, EMPTY_TEXT);
			this.hasMore = false;
			listView.setVisibility(View.GONE); 
			emptyLayout.setVisibility(View.VISIBLE);
		} else {
			if (afterSize < pageSize) {
				setFooterState(ProgressBar.GONE, NO_MORE_TEXT);
				this.hasMore = false;
			} else {
				setFooterState(ProgressBar.VISIBLE, LOADING_TEXT);
				this.hasMore = true;
			}
			listView.setVisibility(View.VISIBLE); 
			emptyLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 定义上拉的回调函数
	 */
	public interface OnLoadMoreListener {
		public void onLoadMore();
	}
	
	public float touchDownX;
	public float touchDownY;
	
	/**
	 * Records where each gesture starts in the public touchDown fields, then leaves interception
	 * to SwipeRefreshLayout.
	 */
	@Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = e.getX();
            touchDownY = e.getY();
        }
        return super.onInterceptTouchEvent(e);
    }

}
