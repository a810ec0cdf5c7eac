/*
 * Holds app-wide UI state in static fields and offers helpers for screen metrics, toasts, dialogs,
 * system bars, clipboard and activity launching. init must run first with an Activity: it stores
 * the context, measures the window, status bar, bar insets and heap limit, and restores the last
 * keyboard height from PreferenceStore. The unit conversions and getFileProviderAuthority read the
 * stored context, which showToast may replace with its own argument. updateKeyboardHeight writes
 * the measured height back under the same "inputHeight" key that init reads.
 */
package me.sydezo.android.xbase.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import me.sydezo.android.xbase.R;

public class AppUtils {

	// performance
	public static Context context;
	/**
	 * Visible display frame of the window given to init, in screen pixels.
	 */
	public static Rect windowRect;
	/**
	 * Heap ceiling in KB; a 256 MB limit, 268435456 bytes, gives 262144.
	 */
	public static int maxMemoryKb;

	// size
	public static int screenWidth;
	/**
	 * Width and height are the frame's right and bottom edges, not right minus left.
	 */
	public static int screenHeight;
	public static int statusBarHeight;
	/**
	 * Status bar height plus the barTopHeight dimension; bottomInset is barBottomHeight alone.
	 */
	public static int topInset;
	public static int bottomInset;

	// keyboard
	public static int defaultKeyboardHeight = 150;
	/**
	 * Last measured soft keyboard height in pixels; 0 until measured or restored by init.
	 */
	public static int keyboardHeight;

	// Toast
	public static final int TYPE_INFO = 1;
	public static final int TYPE_WARNING = 2;
	public static final int TYPE_ERROR = 3;

	// general
	private static int counter = 0;
	
	private static Toast toast;

	/**
	 * The context must be an Activity, since it is cast to read the window frame; any other
	 * Context throws ClassCastException.
	 */
	public static void init(Context context) {
		AppUtils.context = context;

		windowRect = new Rect();
		((Activity) AppUtils.context).getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(windowRect);

		screenWidth = windowRect.right;
		screenHeight = windowRect.bottom;

		// getIdentifier returns 0 when the name is unknown, and the check below then leaves
		// statusBarHeight at 0.
		int statusBarHeightId = AppUtils.context.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		if (statusBarHeightId > 0) {
			statusBarHeight = AppUtils.context.getResources()
					.getDimensionPixelSize(statusBarHeightId);
		}
		
		topInset = statusBarHeight
				+ AppUtils.context.getResources().getDimensionPixelSize(
						R.dimen.barTopHeight);
		bottomInset = AppUtils.context.getResources().getDimensionPixelSize(
				R.dimen.barBottomHeight);
		
		maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
		
		// The stored value is a decimal string written by updateKeyboardHeight; the empty default
		// leaves keyboardHeight unchanged.
		String value = PreferenceStore.getString("inputHeight", "");
		if(!SpanUtils.isEmpty(value)){
			keyboardHeight = Integer.parseInt(value);
		}
	}

	public static int nextId() {
		return ++counter;
	}

	public static String getFileProviderAuthority() {
		return context.getPackageName() + ".FileProvider";
	}

	public static void watchKeyboardHeight(final View view) {
		view.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						updateKeyboardHeight(view);
					}
				});
	}

	public static void updateKeyboardHeight(View view) {
		Rect r = new Rect();
		view.getWindowVisibleDisplayFrame(r);
		// The keyboard covers the gap between the root view's bottom and the visible frame; with a
		// 1920 px root and visible bottom at 1200, the height is 720.
		int currentKeyboard = view.getRootView().getHeight() - r.bottom;
		// A zero or negative gap means no keyboard, so the last positive height is kept and is
		// persisted only when one is seen.
		if (currentKeyboard > 0) {
			keyboardHeight = currentKeyboard;
			PreferenceStore.putString("inputHeight", keyboardHeight+"");
		}
	}

	public static StatusBarTintHelper tintStatusBar(Activity activity) {
		return tintStatusBarColor(activity, R.color.nav_bt);
	}

	/**
	 * color is a color resource id, not an ARGB value. The helper is returned only on API 19 and
	 * 20; on API 21 and up, and below 19, the result is null.
	 */
	public static StatusBarTintHelper tintStatusBarColor(Activity activity, int color) {
		StatusBarTintHelper tintManager = null;
		Window window = activity.getWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// setStatusBarColor takes effect only with the translucent flag cleared and system bar
			// background drawing enabled.
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ContextCompat.getColor(activity,color));
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			tintManager = new StatusBarTintHelper(activity);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(color);
		}
		return tintManager;
	}

	public static void enterFullscreen(Activity activity) {
		WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		activity.getWindow().setAttributes(attrs);
		activity.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	public static void exitFullscreen(Activity activity) {
		WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
		// Only FLAG_FULLSCREEN is cleared; FLAG_LAYOUT_NO_LIMITS set by enterFullscreen stays on
		// the window.
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity.getWindow().setAttributes(attrs);
	}

	public static int dpToPx(float dip) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds positive results to nearest; 10 dp at density 2.75
		// gives 27.5 + 0.5 = 28.
		return (int) (dip * scale + 0.5f);
	}

	public static int pxToDp(float px) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (px / scale + 0.5f);
	}

	public static int spToPx(float sp) {
		// scaledDensity includes the user's font scale, so sp conversions follow the font size
		// setting.
		final float scale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (sp * scale + 0.5f);
	}
	
	public static int pxToSp(float px) {
		final float scale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (px / scale + 0.5f);
	}

	/**
	 * Measures a view that may not be attached, so its getMeasuredWidth and getMeasuredHeight can
	 * be read. A view without layout params is treated as match-parent width and wrap-content
	 * height.
	 */
	public static void measureView(View child) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// With a zero unspecified parent spec, a fixed lp.width yields an EXACTLY spec, while
		// MATCH_PARENT or WRAP_CONTENT yield an unspecified width.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, lp.width);
		int lpHeight = lp.height;
		int childHeightSpec;
		// Only a positive fixed height is exact; match-parent, wrap-content and zero heights let
		// the view take its natural height.
		if (lpHeight > 0) {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight,
					View.MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	public static void setScreenBrightness(Activity activity, int value) {
		Window window = activity.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// value is a percentage mapped to the window's 0 to 1 brightness scale; 40 gives 0.4.
		lp.screenBrightness = value / 100F;
		window.setAttributes(lp);
	}

	public static void showToast(int type, int duration, int gravity,
			Context context, String text) {
		View customToast = LayoutInflater.from(context).inflate(
				R.layout.toast, null);
		int bg = 0;
		int imageId = 0;
		switch (type) {
		case TYPE_INFO:
			imageId = R.drawable.info;
			bg = R.drawable.corners8_blue_normal;
			break;
		case TYPE_WARNING:
			imageId = R.drawable.warning;
			bg = R.drawable.corners8_yellow_normal;
			break;
		case TYPE_ERROR:
			imageId = R.drawable.error;
			bg = R.drawable.corners8_red_normal;
			break;
		default:
			break;
		}
		customToast.setBackgroundResource(bg);
		customToast.getBackground().setAlpha(230);
		ImageView image = (ImageView) customToast
				.findViewById(R.id.toast_image);
		image.setImageResource(imageId);
		TextView title = (TextView) customToast
				.findViewById(R.id.toast_text);
		title.setText(text);
		// A Toast is rebuilt when none exists or the caller's context differs; this also makes the
		// caller's context the one that dpToPx and the other context readers use afterward.
		if(toast == null || context != AppUtils.context){
			AppUtils.context = context;
			toast = new Toast(context);
		}
		toast.setGravity(gravity, 0, 0);
		toast.setDuration(duration);
		toast.setView(customToast);
		toast.show();
	}

	public static void showInfoToast(Context context, String text) {
		showToast(TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER, context, text);
	}

	public static void showWarningToast(Context context, String text) {
		showToast(TYPE_WARNING, Toast.LENGTH_SHORT, Gravity.CENTER, context,
				text);
	}

	public static void showErrorToast(Context context, String text) {
		showToast(TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER, context, text);
	}

	public static ProgressDialog showProgressDialog(Context context,
			ProgressDialog progressDialog, String msg) {
		int style = R.style.progress_dialog;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			style = R.style.progress_dialog_transparent;
		}
		// Passing back the returned dialog reuses it; only a newly built dialog gets the
		// no-cancel-on-outside-touch setting.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context, style);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		progressDialog.setMessage(msg);
		progressDialog.show();
		return progressDialog;
	}

	public static void hideProgressDialog(ProgressDialog progressDialog) {
		if (progressDialog != null) {
			// hide keeps the dialog instance, so it can be passed to showProgressDialog again.
			progressDialog.hide();
		}
	}

	/**
	 * 本应用进程是否处于后台
	 */
	public static boolean isProcessInBackground(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processInfoList = am
				.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
			// The app's process is found by a name equal to the package name; only
			// IMPORTANCE_BACKGROUND counts, so other non-foreground levels and a missing process
			// give false.
			if (processInfo.processName.equals(context.getPackageName())) {
				return processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
			}
		}
		return false;
	}

	/**
	 * 是否处于后台
	 */
	public static boolean isAppInBackground(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(android.content.Context.ACTIVITY_SERVICE);
		// Reads only the top task: true when its top activity belongs to another package, false
		// when it is this app's or the list is empty.
		List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 复制文字
	 */
	public static void copyToClipboard(Context context, String data) {
		ClipboardManager clipboard = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// data must not be null; surrounding whitespace is removed before copying.
		clipboard.setText(data.trim());
	}

	public static String getClipboardText(Context context) {
		ClipboardManager clipboard = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// Returns the trimmed clipboard text, or an empty string when the clipboard holds nothing.
		if (!SpanUtils.isEmpty(clipboard.getText())) {
			return clipboard.getText().toString().trim();
		}
		return "";
	}

	public static boolean hideSoftKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Every view of the window has the same token, so no focused view is needed.
		return imm.hideSoftInputFromWindow(activity.getWindow().getDecorView()
				.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public static void setSoftInputAlwaysVisible(Activity activity) {
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * start
	 */
	public static void startActivity(Activity activity, Class<?> cls) {
		// Each start and result helper below builds an explicit Intent for cls; the WithExtra
		// variants add one string extra under key.
		Intent intent = new Intent(activity, cls);
		activity.startActivity(intent);
	}

	public static void startActivityWithExtra(Activity activity,
			Class<?> cls, String key, String value) {
		Intent intent = new Intent(activity, cls);
		intent.putExtra(key, value);
		activity.startActivity(intent);
	}

	public static void startActivityForResult(Activity activity,
			Class<?> cls, int requestCode) {
		Intent intent = new Intent(activity, cls);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void startActivityForResultWithExtra(Activity activity,
			Class<?> cls, String key, String value, int requestCode) {
		Intent intent = new Intent(activity, cls);
		intent.putExtra(key, value);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void startFragmentActivityForResult(Fragment fragment,
			Class<?> cls, int requestCode) {
		// Starting through the fragment routes the result to the fragment's onActivityResult.
		Intent intent = new Intent(fragment.getContext(), cls);
		fragment.startActivityForResult(intent, requestCode);
	}

	public static void startFragmentActivityForResultWithExtra(
			Fragment fragment, Class<?> cls, String key, String value,
			int requestCode) {
		Intent intent = new Intent(fragment.getContext(), cls);
		intent.putExtra(key, value);
		fragment.startActivityForResult(intent, requestCode);
	}

	public static void setResultActivity(Activity activity, Class<?> cls,
			int resultCode) {
		// The Intent names cls as its component, but setResult only hands it back to the calling
		// activity as result data.
		Intent intent = new Intent(activity, cls);
		activity.setResult(resultCode, intent);
	}

	public static void setResultExtra(Activity activity, String key,
			String value, int resultCode) {
		Intent intent = new Intent();
		intent.putExtra(key, value);
		activity.setResult(resultCode, intent);
	}

	public static void setResultActivityWithExtra(Activity activity,
			Class<?> cls, String key, String value, int resultCode) {
		Intent intent = new Intent(activity, cls);
		intent.putExtra(key, value);
		activity.setResult(resultCode, intent);
	}

	public static int resultOkCode(Activity activity) {
		return Activity.RESULT_OK;
	}

}
