/*
 * Lists the JPEG and PNG images in external storage, newest first, and returns the path of the
 * tapped one. A background thread queries MediaStore, filling imagePaths and a map of folder name
 * to paths, then messages the main-thread handler. The handler builds the grid adapter, with an
 * extra take_photo drawable-id entry at the front, and the folder list shown in a popup. Picking a
 * folder swaps the grid to that folder's paths, and a name missing from the map, such as the first
 * "所有图片" entry, shows the full list. The result goes back with code 998 and the path in the "json"
 * extra.
 */
package me.sydezo.android.xbase.activity;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images.Media;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.sydezo.android.xbase.R;
import me.sydezo.android.xbase.adapter.FolderListAdapter;
import me.sydezo.android.xbase.adapter.SelectImageAdapter;
import me.sydezo.android.xbase.util.AppUtils;

/**
 * 选择单张图片
 */
public class SelectImage extends MyActivity implements View.OnClickListener, FolderListAdapter.FolderListener, SelectImageAdapter.ImageListener {

	/**
	 * Each new instance overwrites this, so it refers to the most recently created picker.
	 */
	public static SelectImage instance;

	private Context context;
	private TextView cancelText, folderNameText, imageNumText;
	private GridView gridView;
	private RelativeLayout folderLayout;
	private PopupWindow popupWindow;
	private ListView folderListView;

	private SelectImageAdapter imageAdapter;
	private FolderListAdapter folderAdapter;

	/**
	 * Keys are only the parent directory's own name, so two directories with the same name in
	 * different places share one entry; written on the loader thread before the handler message.
	 */
	private Map folderMap = new HashMap();
	/**
	 * Holds every queried path, newest modified first; the handler later inserts the drawable-id
	 * entry at index 0, so afterwards it is one longer than the image count.
	 */
	private List<String> imagePaths = new ArrayList<>();
	/**
	 * One raw map per folder with the keys name, num, icon and check; the all-images entry sits at
	 * index 0 and starts checked.
	 */
	private List folderList = new ArrayList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.tintStatusBar(this);
		setContentView(R.layout.select_image);

		instance = this;
		context = this;

		initViews();
		bindListeners();
		// Called last, because the handler it eventually triggers writes into the views set up
		// above.
		loadImages();
	}

	@SuppressWarnings("deprecation")
	private void initViews() {
		cancelText = (TextView) findViewById(R.id.cancel);
		folderLayout = (RelativeLayout) findViewById(R.id.folderLayout);
		folderNameText = (TextView) findViewById(R.id.folderName);
		imageNumText = (TextView) findViewById(R.id.imageNum);
		gridView = (GridView) findViewById(R.id.gridView);

		folderListView = new ListView(context);
		// The last argument makes the popup focusable; its content is the folder ListView, which
		// receives its adapter only after loading.
		popupWindow = new PopupWindow(folderListView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
	}

	private void bindListeners() {
		cancelText.setOnClickListener(this);
		folderLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();

		if (vid == R.id.cancel) {
			finish();
		}
		else if (vid == R.id.folderLayout) {
			// folderList stays empty until the handler has run, so taps on the folder bar do
			// nothing while images are still loading.
			if (folderList.size() > 0) {
				popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.corners_gray_normal));
				// Gravity.BOTTOM with a y offset of the bar's height minus 3 pixels places the
				// popup just above the folder bar.
				popupWindow.showAtLocation(cancelText.getRootView(), Gravity.BOTTOM, 0, folderLayout.getHeight() - 3);
			}
		}
	}

	private void loadImages() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Uri imageUri = Media.EXTERNAL_CONTENT_URI;
				ContentResolver contentResolver = context.getContentResolver();
				// Matches either MIME type; sorting by DATE_MODIFIED descending makes the last
				// path in each folder list the oldest one, which the handler uses as that folder's
				// icon.
				Cursor cursor = contentResolver.query(imageUri, null, Media.MIME_TYPE + "=? or " + Media.MIME_TYPE + "=?", new String[] { "image/jpeg", "image/png" },
						Media.DATE_MODIFIED + " desc");

				// A null cursor ends the thread without messaging the handler, so the grid stays
				// empty and the folder popup never opens.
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
					// The finally block closes the cursor even if reading a row throws.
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
			// Counted before the extra entry is inserted, so it reflects real images only: 12 rows
			// show "12 张" and the list then grows to 13.
			imageNumText.setText(imagePaths.size() + " 张");
			imagePaths.add(0, R.drawable.take_photo + "");
			imageAdapter = new SelectImageAdapter(SelectImage.this, imagePaths);
			gridView.setAdapter(imageAdapter);

			for (Object object : folderMap.keySet()) {
				String name = object.toString();
				List imageList = (List) folderMap.get(name);
				Map map = new HashMap();
				map.put("name", name);
				map.put("num", imageList.size());
				// The last path in the folder's list, which is its oldest image under the
				// descending sort.
				map.put("icon", imageList.get(imageList.size() - 1));
				map.put("check", "false");
				folderList.add(map);
			}

			Map map = new HashMap();
			map.put("name", "所有图片");
			// The camera tile is not an image, so it is left out of the count.
			map.put("num", imagePaths.size() - 1);
			map.put("icon", imagePaths.get(imagePaths.size() - 1));
			map.put("check", "true");
			// Added at index 0 after the loop, so the all-images entry comes first whatever order
			// the HashMap yields its keys in.
			folderList.add(0, map);

			folderAdapter = new FolderListAdapter(SelectImage.this, SelectImage.this, folderList);
			folderListView.setAdapter(folderAdapter);
		}
	};

	@Override
	public void onImageClick(SelectImageAdapter.ImageHolder imageHolder) {
		Intent intent = new Intent();
		intent.putExtra("json", imageHolder.path);
		// The caller gets result code 998, not RESULT_OK, with the tapped holder's path under
		// "json".
		setResult(998, intent);
		finish();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void onFolderClick(FolderListAdapter.FolderHolder folderHolder) {
		String folderName = folderHolder.data.get("name").toString();
		// This local shadows the field; the else branch reads the field explicitly.
		List imagePaths = null;

		if (folderMap.containsKey(folderName)) {
			imagePaths = (List) folderMap.get(folderName);
		}
		else {
			// The all-images entry is never a key in folderMap, so it reaches this branch and
			// shows the full list, including the leading drawable-id entry.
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

		imageAdapter = new SelectImageAdapter(this, imagePaths);
		gridView.setAdapter(imageAdapter);
		folderNameText.setText(folderName);
		// Uses the stored num, so "all images" shows the count without the extra entry, while a
		// folder shows its list size.
		imageNumText.setText(folderHolder.data.get("num") + "张");
		popupWindow.dismiss();
	}

	@Override
	protected void onDestroy() {
		// Dismissing before super.onDestroy keeps a popup that is still showing from outliving the
		// activity's window.
		if (popupWindow != null) {
			popupWindow.dismiss();
		}

		super.onDestroy();
	}
}
