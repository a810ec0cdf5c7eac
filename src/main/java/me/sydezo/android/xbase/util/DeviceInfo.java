/*
 * Static helpers over Android system services: package and version data, the channel meta-data,
 * network and proxy state, and runtime permission checks that also consult app ops. getBaseInfo
 * bundles several of them with the uid set by setUid into the device JSON; the settings helpers
 * only build intents and start them.
 */
package me.sydezo.android.xbase.util;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

/**
 * Device, package and permission helpers.
 */
public class DeviceInfo {

	// id of the user registered on this device
	private static String uid;

	public static void setUid(String id) {
		uid = id;
	}

	/**
	 * Device fields sent with register and login.
	 */
	public static JSONObject getBaseInfo(Context context) {
		JSONObject info = new JSONObject();
		// uid is whatever setUid last stored, so it is null before the first setUid.
		info.put("uid", uid);
		info.put("channel", getChannel(context));
		info.put("model", Build.MODEL);
		info.put("osVersion", Build.VERSION.RELEASE);
		info.put("versionCode", getAppVersionCode(context));
		return info;
	}

	/**
	 * The UMENG_CHANNEL meta-data of the manifest (the one Umeng reads), null without it.
	 */
	public static String getChannel(Context context) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// A manifest without any meta-data gives a null bundle, which this maps to null rather
			// than throwing.
			return metaData == null ? null : metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			// The lookup is for this app's own package name; the checked exception is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static int getAppVersionCode(Context context) {
		return getPackageInfo(context).versionCode;
	}

	public static String getAppVersionName(Context context) {
		return getPackageInfo(context).versionName;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network makes getActiveNetworkInfo return null, which reads as not connected.
		return info != null && info.isConnected();
	}

	public static boolean isProxySet(Context context) {
		// Reads only the JVM system property, so the context is unused; an empty host string
		// counts as no proxy.
		String host = System.getProperty("http.proxyHost");
		return host != null && host.length() > 0;
	}

	public static boolean isNotificationEnabled(Context context) {
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}

	/**
	 * Granted both as a runtime permission and in the app ops (op such as
	 * AppOpsManager.OPSTR_WRITE_EXTERNAL_STORAGE).
	 */
	public static boolean isPermissionGranted(Context context, String op, String permission) {
		if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		// AppOpsManager only exists from KitKat, so on older releases the runtime check alone
		// decides.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return true;
		}
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		return appOps.checkOpNoThrow(op, Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
	}

	public static void requestPermission(Activity activity, String op, String permission, int requestCode) {
		// op is not used here; only the runtime permission is requested, and the result arrives at
		// the activity's onRequestPermissionsResult with requestCode.
		ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
	}

	// 申请一组权限
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}

	public static void openAppSettings(Activity activity, String packageName) {
		activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", packageName, null)));
	}

	public static void openMarket(Context context, String packageName) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
	}

	public static boolean canInstallApps(Context context) {
		// Before Android O there is no per-app install permission to check, so installs count as
		// allowed.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
				|| context.getPackageManager().canRequestPackageInstalls();
	}

	public static void openUnknownSourcesSettings(Activity activity, int requestCode) {
		Intent intent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
					Uri.parse("package:" + activity.getPackageName()));
		} else {
			intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
		}
		// From O the intent opens this app's own unknown-sources page, earlier the general
		// security screen; the activity learns of the return through onActivityResult with
		// requestCode.
		activity.startActivityForResult(intent, requestCode);
	}

	public static void installApk(Context context, String path) {
		File file = new File(path);
		Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				? FileProvider.getUriForFile(context, AppUtils.getFileProviderAuthority(), file)
				: Uri.fromFile(file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// NEW_TASK lets a non-activity context start the installer, and the read grant lets the
		// installer open the content URI.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(intent);
	}

}
