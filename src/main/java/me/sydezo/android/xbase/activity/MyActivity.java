package me.sydezo.android.xbase.activity;

import android.app.Activity;

/**
 * 所有页面的基类
 */
public class MyActivity extends Activity {
}
