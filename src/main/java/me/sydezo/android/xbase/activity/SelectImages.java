/*
 * Lets the user pick up to maxSelect images, newest first, and hands the chosen paths on as a JSON
 * array under "json". Callers set the static targetClass, requestCode and maxSelect before
 * starting it, and may pass earlier picks as a JSON array in the same extra. Loading follows the
 * single-image picker: a worker thread fills imagePaths and folderMap, then the main-thread
 * handler builds the grid and folder list, or closes the screen if nothing was found. Tapping a
 * thumbnail scales a one-page ViewPager preview out from that thumbnail; tapping the photo scales
 * it back and hides it. Finish either starts targetClass with the selection or sets a result with
 * requestCode.
 */
package me.sydezo.android.xbase.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images.Media;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.DecelerateInterpolator;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.sydezo.android.xbase.R;
import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.BitmapLoader;
import me.sydezo.android.xbase.util.SpanUtils;
import me.sydezo.android.xbase.adapter.ViewPagerAdapter;
import me.sydezo.android.xbase.adapter.FolderListAdapter;
import me.sydezo.android.xbase.adapter.SelectImagesAdapter;
import me.sydezo.android.xbase.widget.ViewPager;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 选择多张图片
 */
public class SelectImages extends MyActivity implements View.OnClickListener, FolderListAdapter.FolderListener, SelectImagesAdapter.ImagesListener {

	/**
	 * When non-null, finish starts this activity with the selection instead of returning a result;
	 * onDestroy clears it so a later launch does not inherit it.
	 */
	public static Class targetClass;
	/**
	 * Static values read in onClick and onToggleClick; with maxSelect 0 no image can be selected,
	 * since 0 >= 0 rejects the first toggle.
	 */
	public static int requestCode, maxSelect;

	private Context context;
	private TextView cancelText, finishText, folderNameText, imageNumText;
	private GridView gridView;
	private SelectImagesAdapter imageAdapter;
	private RelativeLayout folderLayout;
	private PopupWindow folderPopup;
	private ListView folderListView;
	private FolderListAdapter folderAdapter;
	private ViewPager viewPager;

	private Map folderMap = new HashMap();
	private List<String> imagePaths = new ArrayList<String>();
	/**
	 * Scratch list reused for each preview; onImageClick clears it and adds the one tapped path,
	 * so the preview has a single page.
	 */
	private List<String> tempSelection = new ArrayList<String>();
	/**
	 * The same list object is passed to each SelectImagesAdapter created here, and it is
	 * serialized as JSON on finish.
	 */
	private List<String> selectedPaths = new ArrayList<String>(); // 选择已经选中的图片路径
	/**
	 * One raw map per folder with the keys name, num, icon and check; the all-images entry is kept
	 * at index 0.
	 */
	private List folderList = new ArrayList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.tintStatusBar(this);
		setContentView(R.layout.select_images);

		context = this;

		initViews();
		bindListeners();

		Intent intent = getIntent();

		// A non-empty extra is parsed as a JSON array of path strings and replaces the empty
		// default list.
		if (!SpanUtils.isEmpty(intent.getStringExtra("json"))) {
			selectedPaths = JSON.parseArray(intent.getStringExtra("json"), String.class);
		}

		// Called after selectedPaths is set, because the handler passes that list to the grid
		// adapter.
		loadImages();
	}

	@SuppressWarnings("deprecation")
	private void initViews() {
		cancelText = (TextView) findViewById(R.id.cancel);
		finishText = (TextView) findViewById(R.id.finish);
		folderLayout = (RelativeLayout) findViewById(R.id.folderLayout);
		folderNameText = (TextView) findViewById(R.id.folderName);
		imageNumText = (TextView) findViewById(R.id.imageNum);
		gridView = (GridView) findViewById(R.id.gridView);
		viewPager = (ViewPager) findViewById(R.id.viewPager);

		folderListView = new ListView(context);
		folderPopup = new PopupWindow(folderListView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
	}

	private void bindListeners() {
		cancelText.setOnClickListener(this);
		finishText.setOnClickListener(this);
		folderLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();

		if (vid == R.id.cancel) {
			finish();
		}
		else if (vid == R.id.folderLayout) {
			if (folderList.size() > 0) {
				folderPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.corners_gray_normal));
				// Gravity.BOTTOM with a y offset of the bar's height minus 3 pixels places the
				// popup just above the folder bar.
				folderPopup.showAtLocation(finishText.getRootView(), Gravity.BOTTOM, 0, folderLayout.getHeight() - 3);
			}
		}
		else if (vid == R.id.finish) {
			// In both branches the payload is the JSON array of selected paths under "json", and
			// the picker finishes afterwards.
			if (targetClass != null) {
				AppUtils.startActivityWithExtra(this, targetClass, "json", JSON.toJSONString(selectedPaths));
			}
			else {
				AppUtils.setResultExtra(this, "json", JSON.toJSONString(selectedPaths), requestCode);
			}

			finish();
		}
	}

	private void loadImages() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Uri imageUri = Media.EXTERNAL_CONTENT_URI;
				ContentResolver contentResolver = context.getContentResolver();
				// Sorting by DATE_MODIFIED descending lists the newest first and makes each
				// folder's last path its oldest, which becomes that folder's icon.
				Cursor cursor = contentResolver.query(imageUri, null, Media.MIME_TYPE + "=? or " + Media.MIME_TYPE + "=?", new String[] { "image/jpeg", "image/png" },
						Media.DATE_MODIFIED + " desc");

				// A null cursor sends no handler message, so neither the empty-album toast nor the
				// grid appears.
				if (cursor == null) {
					return;
				}

				try {
					while (cursor.moveToNext()) {
						String path = cursor.getString(cursor.getColumnIndex(Media.DATA));
						String folderName = new File(path).getParentFile().getName();

						if (folderMap.containsKey(folderName)) {
							((List) folderMap.get(folderName)).add(path);
						}
						else {
							List list = new ArrayList();
							list.add(path);
							folderMap.put(folderName, list);
						}

						imagePaths.add(path);
					}

					// Sent only after the loop, so the handler reads lists this thread has
					// finished writing.
					handler.sendEmptyMessage(0);
				} finally {
					cursor.close();
				}
			}
		}).start();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@SuppressWarnings("rawtypes")
		@Override
		public void handleMessage(Message msg) {
			// With no images the screen closes with a toast instead of building adapters;
			// continuing would also fail on imagePaths.get(-1) below.
			if (imagePaths.size() == 0) {
				AppUtils.showInfoToast(context, "你的相册空空,赶快去拍张照片吧!");
				finish();
				return;
			}

			imageNumText.setText(imagePaths.size() + " 张");
			// Unlike the single picker, no extra entry is inserted, so the count and num use the
			// plain list size.
			imageAdapter = new SelectImagesAdapter(SelectImages.this, imagePaths, selectedPaths);
			gridView.setAdapter(imageAdapter);

			for (Object object : folderMap.keySet()) {
				String name = object.toString();
				List imageList = (List) folderMap.get(name);
				Map map = new HashMap();
				map.put("name", name);
				map.put("num", imageList.size());
				map.put("icon", imageList.get(imageList.size() - 1));
				map.put("check", "false");
				folderList.add(map);
			}

			Map map = new HashMap();
			map.put("name", "所有图片");
			map.put("num", imagePaths.size());
			map.put("icon", imagePaths.get(imagePaths.size() - 1));
			map.put("check", "true");
			// Added at index 0 after the loop, so the all-images entry comes first whatever order
			// the HashMap yields its keys in.
			folderList.add(0, map);

			folderAdapter = new FolderListAdapter(SelectImages.this, SelectImages.this, folderList);
			folderListView.setAdapter(folderAdapter);
		}
	};

	@Override
	public void onImageClick(SelectImagesAdapter.ImagesHolder itemHolder) {
		tempSelection.clear();
		tempSelection.add(itemHolder.path);
		// Index 0 is the only page, because tempSelection holds just the tapped path.
		showPreview(itemHolder.thumbnail, 0, tempSelection);
	}

	@Override
	public void onToggleClick(SelectImagesAdapter.ImagesHolder itemHolder) {
		// The check icon's tag holds the drawable id it shows, and its string form is parsed to
		// decide the state, so the tag must be set before any toggle.
		if (Integer.parseInt(itemHolder.checkIcon.getTag().toString()) == R.drawable.switch2_off) {
			// The limit applies only when turning an image on: with maxSelect 9 and 9 selected,
			// the error shows and the tile stays off.
			if (selectedPaths.size() >= maxSelect) {
				AppUtils.showErrorToast(context, "最多可选" + maxSelect + "张图片");
				return;
			}

			itemHolder.checkIcon.setImageResource(R.drawable.switch2_on);
			itemHolder.checkIcon.setTag(R.drawable.switch2_on);
			itemHolder.thumbnail.setColorFilter(Color.parseColor("#77000000"));
			// Counted before the add, so with 2 already selected the new image is labelled 3 and
			// the button reads "(3) 完成".
			int selectedCount = selectedPaths.size() + 1;
			selectedPaths.add(itemHolder.path);
			itemHolder.orderText.setText(selectedCount + "");
			finishText.setText("(" + selectedCount + ") 完成");
		}
		else {
			itemHolder.checkIcon.setImageResource(R.drawable.switch2_off);
			itemHolder.checkIcon.setTag(R.drawable.switch2_off);
			itemHolder.thumbnail.setColorFilter(Color.parseColor("#44000000"));
			// Counted before the removal: with 3 selected the button reads "(2) 完成"; remove
			// deletes the first matching path.
			int selectedCount = selectedPaths.size() - 1;
			selectedPaths.remove(itemHolder.path);
			finishText.setText("(" + selectedCount + ") 完成");
		}

		// Redraws the grid after selectedPaths has changed.
		imageAdapter.notifyDataSetChanged();
	}

	private void showPreview(ImageView originView, int index, List<String> imagePaths) {
		// Builds one full-screen page per path on a black background, then shows the pager at the
		// given page.
		ViewPagerAdapter adapter = new ViewPagerAdapter(null, createPreviewViews(imagePaths));
		adapter.setBackgroundColor(Color.BLACK);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(index);
		viewPager.setVisibility(View.VISIBLE);

		Rect rect = new Rect();
		originView.getGlobalVisibleRect(rect);

		// The pivot is set to the thumbnail's centre in the pager's coordinates, subtracting the
		// window top: with a rect top of 400, a window top of 75 and a height of 200, pivot Y is
		// 425, so the 0 to 1 scale grows out of the thumbnail.
		viewPager.setPivotX(rect.left + originView.getWidth() / 2);
		viewPager.setPivotY(rect.top - AppUtils.windowRect.top + originView.getHeight() / 2);

		AnimatorSet set = new AnimatorSet();
		ObjectAnimator scaleX = ObjectAnimator.ofFloat(viewPager, "scaleX", 0f, 1f);
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(viewPager, "scaleY", 0f, 1f);
		set.play(scaleX).with(scaleY);
		set.setDuration(300);
		set.setInterpolator(new DecelerateInterpolator());
		set.start();

		// The page at index first shows BitmapLoader.display's image, and this load later replaces
		// it with the full bitmap.
		loadPreviewImage(originView, (ImageView) adapter.getViews().get(index), imagePaths.get(index));
	}

	public List<View> createPreviewViews(List<String> imagePaths) {
		List<View> views = new ArrayList<View>();

		for (int i = 0; i < imagePaths.size(); i++) {
			ImageView imageView = new ImageView(context);
			imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			BitmapLoader.display(imageView, imagePaths.get(i));
			views.add(imageView);
		}

		return views;
	}

	private void loadPreviewImage(final ImageView originView, final ImageView imageView, String originPath) {
		BitmapLoader.loadAsync(originPath, new BitmapLoader.OnBitmapLoadedListener() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap) {
				// Once the bitmap arrives it replaces the page image; PhotoViewAttacher then
				// handles zooming, and a tap on the photo runs the reverse animation.
				imageView.setImageBitmap(bitmap);
				PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
				attacher.update();
				attacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
					@Override
					public void onPhotoTap(View view, float x, float y) {
						Rect rect = new Rect();
						originView.getGlobalVisibleRect(rect);

						// The pivot is recomputed from the thumbnail's current position, so the
						// pager shrinks back toward it, with 1 to 0 scales.
						viewPager.setPivotX(rect.left + originView.getWidth() / 2);
						viewPager.setPivotY(rect.top - AppUtils.statusBarHeight + originView.getHeight() / 2);

						AnimatorSet set = new AnimatorSet();
						ObjectAnimator scaleX = ObjectAnimator.ofFloat(viewPager, "scaleX", 1f, 0f);
						ObjectAnimator scaleY = ObjectAnimator.ofFloat(viewPager, "scaleY", 1f, 0f);
						set.play(scaleX).with(scaleY);
						set.setDuration(300);
						set.setInterpolator(new DecelerateInterpolator());
						set.addListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								viewPager.setVisibility(View.GONE);
							}

							@Override
							public void onAnimationCancel(Animator animation) {
								viewPager.setVisibility(View.GONE);
							}
						});
						set.start();
					}
				});
			}
		}, 2);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void onFolderClick(FolderListAdapter.FolderHolder folderHolder) {
		String folderName = folderHolder.data.get("name").toString();
		List imagePaths = null;

		// The all-images entry is never a key in folderMap, so it reaches the else branch and
		// shows the full list.
		if (folderMap.containsKey(folderName)) {
			imagePaths = (List) folderMap.get(folderName);
		}
		else {
			imagePaths = this.imagePaths;
		}

		List list = folderAdapter.getItems();

		// Unchecks every entry before marking the clicked one, so only the clicked entry ends up
		// checked.
		for (int i = 0; i < list.size(); i++) {
			Map map = (Map) list.get(i);
			if (map.get("check").toString().equals("true")) {
				map.put("check", "false");
			}
		}

		folderHolder.data.put("check", "true");
		folderAdapter.notifyDataSetChanged();

		// The new adapter gets the same selectedPaths list, so picks made in other folders carry
		// over to this one.
		imageAdapter = new SelectImagesAdapter(this, imagePaths, selectedPaths);
		gridView.setAdapter(imageAdapter);
		folderNameText.setText(folderName);
		// The count is the shown list's size, so "all images" gives the total number of images.
		imageNumText.setText(imagePaths.size() + "张");
		folderPopup.dismiss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A zero repeat count makes a held back key act only once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Back first hides an open preview without animation; the next back press closes the
			// picker.
			if (viewPager.getVisibility() == View.VISIBLE) {
				viewPager.setVisibility(View.GONE);
				return true; // 拦截事件传递,从而屏蔽back键
			}

			// Finishes without setting a result or starting targetClass, and returning true
			// consumes the key.
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (folderPopup != null) {
			folderPopup.dismiss();
		}

		// Cleared so a later launch that does not set targetClass returns a result instead of
		// forwarding.
		targetClass = null;
		super.onDestroy();
	}
}
