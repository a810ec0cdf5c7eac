/*
 * Shows the image at the static imagePath in a square clipping area as wide as the screen, where
 * the user can zoom it. On confirm, the visible square is clipped, saved under a time-based .jpg
 * name, and that name is returned to the caller. imagePath has to be assigned before the activity
 * starts, because onCreate loads it straight away through initViews.
 */
package me.sydezo.android.xbase.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Date;

import me.sydezo.http.DateUtil;
import me.sydezo.android.xbase.R;
import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.BitmapLoader;
import me.sydezo.android.xbase.util.ErrorLogger;
import me.sydezo.android.xbase.widget.ClipImageLayout;
import me.sydezo.android.xbase.widget.ClipImageZoomView;

/**
 * 裁剪图片的Activity
 */
public class CropImage extends MyActivity implements View.OnClickListener {

	/**
	 * Passed to setResult only after a crop has been saved; the back icon finishes without setting
	 * any result.
	 */
	public static final int RESULT_CODE = 9999;
	public static CropImage instance;
	public static String imagePath; // 原始图片路径

	private Context context;
	private ImageView backIcon;
	private Button confirmButton;
	private ClipImageLayout clipImageLayout; // 整个布局
	private ClipImageZoomView zoomImageView; // 放大缩小的View

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.tintStatusBar(this);
		setContentView(R.layout.crop_image);

		// Each new instance overwrites this, so it refers to the most recently created crop
		// screen.
		instance = this;
		context = this;

		// initViews has to run after setContentView, since it looks views up in that layout, and
		// bindListeners after initViews, since it uses the views found there.
		initViews();
		bindListeners();
	}

	private void initViews() {
		backIcon = (ImageView) findViewById(R.id.backIcon);
		confirmButton = (Button) findViewById(R.id.confirm);
		clipImageLayout = (ClipImageLayout) findViewById(R.id.clipImageLayout);

		// 设置裁剪区域的边长为屏幕的宽度
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AppUtils.screenWidth, AppUtils.screenWidth); // 设置一个正方形
		// Width and height are both the screen width, so the clip area is a square spanning the
		// screen.
		clipImageLayout.setLayoutParams(params);

		// The zoom view is taken from the clip layout, so the bitmap clipped later comes from the
		// same view the user moved and scaled.
		zoomImageView = clipImageLayout.getZoomImageView();
		BitmapLoader.displayResized(zoomImageView, imagePath, -1, -1, 2); // 加载图片
	}

	private void bindListeners() {
		confirmButton.setOnClickListener(this);
		backIcon.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.backIcon) {
			finish();
		}
		else if (id == R.id.confirm) {
			Bitmap bitmap = zoomImageView.clip();

			try {
				// The file name is derived from the current time, so each save gets a time-based
				// name rather than one tied to the source image.
				String imageId = DateUtil.formatTimestamp(new Date()) + ".jpg";
				BitmapLoader.processAndSave(bitmap, imageId, false, 2, false);
				Intent intent = new Intent();
				// The caller gets only the generated file name under the "json" extra, not the
				// source path.
				intent.putExtra("json", imageId);
				setResult(RESULT_CODE, intent);
				finish();
			}
			catch (Exception e) {
				// On failure no result is set and the screen stays open, so the user can confirm
				// again or go back.
				ErrorLogger.logException(context, e);
			}
		}
	}

}
