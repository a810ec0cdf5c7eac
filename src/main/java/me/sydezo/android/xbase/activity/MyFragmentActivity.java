package me.sydezo.android.xbase.activity;

import android.support.v4.app.FragmentActivity;

/**
 * 带Fragment页面的基类
 */
public class MyFragmentActivity extends FragmentActivity {
}
