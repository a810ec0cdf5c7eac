/*
 * Keeps one dot per pager page in a LinearLayout and marks the current page by enabling only its
 * dot, which point_selector can draw differently. The object is meant to be registered as the
 * ViewPager's page-change listener. onPageSelected also passes the position on to an optional
 * PageSelectListener.
 */
package me.sydezo.android.xbase.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import me.sydezo.android.xbase.R;
import me.sydezo.android.xbase.util.AppUtils;

/**
 * 轮播图的指示器
 */
public class ViewPagerIndicator implements ViewPager.OnPageChangeListener {

	private List<ImageView> indicators = new ArrayList<>();
	
	private PageSelectListener pageListener;

	public ViewPagerIndicator(Context context, LinearLayout container, int count) {
		
		int paddingSize = AppUtils.dpToPx(15.0F);
		
		ImageView imageView;
		// Dots are created in page order, so dot i matches page i, and dot 0 starts enabled for
		// the first page.
		for (int i = 0; i < count; i++) {
			imageView = new ImageView(context);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			imageView.setLayoutParams(lp);
			imageView.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);// 4周内边距

			imageView.setImageResource(R.drawable.point_selector);

			imageView.setEnabled(i == 0);// 只有第一个选中

			container.addView(imageView);

			indicators.add(imageView);
		}
	}
	
	public void setOnIndicatorListener(PageSelectListener pageListener) {
		this.pageListener = pageListener;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// A position outside 0 to count-1 leaves every dot disabled.
		for (int i = 0; i < indicators.size(); i++) {
			indicators.get(i).setEnabled(i == position);
		}
		if (pageListener != null) {
			pageListener.onIndicatorSelected(position);
		}
	}
	
	public interface PageSelectListener {
		/**
		 * 指示器被选中回调
		 */
		public void onIndicatorSelected(int position);
	}

}
