/*
 * Reports each fragment subclass as its own analytics page, starting on resume and ending on
 * pause, named by runtime class.
 */
package me.sydezo.android.xbase.activity;

import android.support.v4.app.Fragment;

import com.umeng.analytics.MobclickAgent;

public class MyFragment extends Fragment {

	// 页面统计开始
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getName());
	}

	// 页面统计结束
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
	}
}
