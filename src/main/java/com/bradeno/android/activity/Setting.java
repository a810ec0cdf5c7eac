/*
 * Settings screen that shows and edits three stored on/off switches, a two-value sex choice, login
 * state, permission status and the app version. onCreate copies the switch values from
 * PreferenceStore into static fields, looks up the views, paints them from the current state and
 * then sends every click through one onClick switch. Permission checks collect the missing items
 * into a list and show a MsgDialog whose confirm action depends on a type code; a runtime request
 * made with code 1 comes back to onRequestPermissionsResult. An update check registers this
 * activity as MainService's listener, and onDestroy removes it.
 */
package com.bradeno.android.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bradeno.android.R;
import com.bradeno.android.service.MainService;
import com.bradeno.android.util.ApiClient;
import com.bradeno.android.util.AppConfig;

import java.util.ArrayList;
import java.util.List;

import me.sydezo.android.xbase.activity.MyActivity;
import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.DeviceInfo;
import me.sydezo.android.xbase.util.PreferenceStore;
import me.sydezo.android.xbase.util.SpanUtils;
import me.sydezo.android.xbase.widget.ConfirmMsgDialog;
import me.sydezo.android.xbase.widget.MsgDialog;

public class Setting extends MyActivity implements OnClickListener, MainService.UpdateListener {
	/**
	 * Public and static, so they can be read without an instance; within this class only
	 * loadSwitches and toggleSwitch write them.
	 */
	public static boolean pageSwitch;
	public static boolean soundSwitch;
	public static boolean shakeSwitch;
	private Context context;
	private ConfirmMsgDialog confirmDialog;
	private MsgDialog msgDialog;

	private ImageView backIcon;
	private TextView sexText, updateText;
	private ImageView pageIcon;
	private ImageView soundIcon;
	private ImageView shakeIcon;
	private RelativeLayout sexLayout;
	private RelativeLayout awardLayout;
	private RelativeLayout privilegeLayout;
	private RelativeLayout updateLayout;
	private RelativeLayout commentLayout;
	private Button exitButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.tintStatusBar(this);
		setContentView(R.layout.setting);
		this.context = this;
		// Must run before initData, because the init calls to toggleSwitch paint the icons from
		// these fields and write them back to PreferenceStore.
		loadSwitches();

		initViews();
		initData();
		bindListeners();
	}

	/**
	 * Missing keys fall back to page off, sound on and shake on.
	 */
	public static void loadSwitches() {
		pageSwitch = PreferenceStore.getBoolean("pageSwitch", false);
		soundSwitch = PreferenceStore.getBoolean("soundSwitch", true);
		shakeSwitch = PreferenceStore.getBoolean("shakeSwitch", true);
	}

	private void initViews() {
		backIcon = (ImageView) findViewById(R.id.backIcon);
		sexLayout = (RelativeLayout) findViewById(R.id.sex);
		sexText = (TextView) findViewById(R.id.sexText);
		pageIcon = (ImageView) findViewById(R.id.page);
		soundIcon = (ImageView) findViewById(R.id.sound);
		shakeIcon = (ImageView) findViewById(R.id.shake);
		awardLayout = (RelativeLayout) findViewById(R.id.award);
		exitButton = (Button) findViewById(R.id.exit);
		privilegeLayout = (RelativeLayout) findViewById(R.id.privilege);
		updateLayout = (RelativeLayout) findViewById(R.id.update);
		commentLayout = (RelativeLayout) findViewById(R.id.comment);
		updateText = (TextView) findViewById(R.id.updateText);
	}

	/**
	 * Every call here passes init=true, so the current state is displayed without being flipped or
	 * sent to the server.
	 */
	private void initData() {
		updateSex(true);

		toggleSwitch(pageIcon, true);
		toggleSwitch(soundIcon, true);
		toggleSwitch(shakeIcon, true);

		// The exit button is visible only while the stored login flag is true.
		if (PreferenceStore.getBoolean("isLogin", false)) {
			exitButton.setVisibility(View.VISIBLE);
		} else {
			exitButton.setVisibility(View.GONE);
		}

		// The version is shown as name plus code, e.g. name "1.2" and code 5 display as "1.2.5".
		updateText.setText(DeviceInfo.getAppVersionName(context) + "." + DeviceInfo.getAppVersionCode(context));
	}

	private void bindListeners() {
		backIcon.setOnClickListener(this);
		sexLayout.setOnClickListener(this);
		pageIcon.setOnClickListener(this);
		soundIcon.setOnClickListener(this);
		shakeIcon.setOnClickListener(this);
		awardLayout.setOnClickListener(this);
		privilegeLayout.setOnClickListener(this);
		updateLayout.setOnClickListener(this);
		commentLayout.setOnClickListener(this);
		exitButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Every registered view except the three switch icons has its own case, so default
		// receives only the page, sound and shake icons and flips whichever one was clicked.
		switch (v.getId()) {
		case R.id.backIcon:
			finish();
			break;
		case R.id.exit:
			confirmLogout();
			break;
		case R.id.comment:
			DeviceInfo.openMarket(context, context.getPackageName());
			break;
		case R.id.privilege:
			checkPermissions();
			break;
		case R.id.award:
			startActivity(new Intent(Setting.this, Award.class));
			break;
		case R.id.sex:
			updateSex(false);
			break;
		case R.id.update:
			// Set before checkUpdate so the result callbacks reach this screen; onDestroy clears
			// it again.
			MainService.updateListener = this;
			MainService.instance.checkUpdate(context);
			break;
		default:
			toggleSwitch((ImageView) v, false);
		}
	}

	/**
	 * Nothing is shown on this screen when an update exists.
	 */
	@Override
	public void onUpdateAvailable() {

	}

	@Override
	public void onUpdateNotAvailable() {
		AppUtils.showInfoToast(context, "当前版本已是最新版!");
	}

	/**
	 * 检查应用权限
	 */
	public void checkPermissions() {
		// One line is collected for each missing item: notifications, installing apps, storage and
		// phone state.
		List<String> list = new ArrayList<String>();
		// 检查权限
		boolean isStorage = DeviceInfo.isPermissionGranted(context, AppOpsManager.OPSTR_WRITE_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		boolean isPhone = DeviceInfo.isPermissionGranted(context, AppOpsManager.OPSTR_READ_PHONE_STATE,
				Manifest.permission.READ_PHONE_STATE);

		boolean canSetUpdate = DeviceInfo.canInstallApps(context);

		// 检查通知栏
		if (!DeviceInfo.isNotificationEnabled(context)) {
			list.add("");
		}

		if (!canSetUpdate) {
			list.add("安装应用权限:  升级版本使用");
		}
		// 存储权限
		if (!isStorage) {
			list.add("");
		}

		if (!isPhone) {
			list.add("手机信息权限:  标识设备身份使用");
		}

		// No missing item gives a toast; exactly one missing item that is the install permission
		// goes straight to a type 3 dialog; anything else, e.g. storage plus install missing (size
		// 2), uses type 1 to request the runtime permissions.
		if (list.size() == 0) {
			AppUtils.showInfoToast(context, "");
		} else if (list.size() == 1 && !canSetUpdate) {
			showPermissionDialog(SpanUtils.join(list, "\n"), 3);
		} else {
			// 授权
			showPermissionDialog(SpanUtils.join(list, "\n"), 1);
		}
	}

	/** 权限回调监听 */
	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only request code 1 is handled, the code that type 1 of showPermissionDialog uses.
		// Notifications and installing apps are checked again live, while the other two items come
		// from grantResults positions, which follow the order of AppConfig.permissions.
		if (requestCode == 1 && grantResults != null) {
			List<String> list = new ArrayList<String>();
			boolean canSetUpdate = DeviceInfo.canInstallApps(context);

			if (!DeviceInfo.isNotificationEnabled(context)) {
				list.add("");
			}

			if (!canSetUpdate) {
				list.add("安装应用权限:  更新版本使用");
			}

			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				list.add("");
			}

			if (grantResults[2] != PackageManager.PERMISSION_GRANTED) {
				list.add("手机信息权限:  标识设备身份使用");
			}

			if (list.size() == 0) {
				AppUtils.showInfoToast(context, "");
			} else if (list.size() == 1 && !canSetUpdate) {
				DeviceInfo.openUnknownSourcesSettings(this, 0);
			} else {
				// 授权
				showPermissionDialog(SpanUtils.join(list, "\n"), 2);
			}
		}
	}

	/** 显示需要授权的权限弹出框 */
	private void showPermissionDialog(String msg, final int type) {
		// The type picks the confirm action: 1 starts a runtime request with code 1, 2 opens the
		// app details settings, and 3 opens the unknown-sources settings. With any other type the
		// click only dismisses the dialog. The dialog is kept in a field so onDestroy can dismiss
		// it.
		msgDialog = new MsgDialog(context);
		msgDialog.setConfirmText("");
		msgDialog.setTitle("检测到以下权限未开启");
		msgDialog.setMessageText(msg);
		msgDialog.setConfirmListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				msgDialog.dismiss();
				if (type == 1) {
					// 授权
					DeviceInfo.requestPermissions(Setting.this, AppConfig.permissions, 1);
				} else if (type == 2) {
					// 设置
					DeviceInfo.openAppSettings(Setting.this, context.getPackageName());
				} else if (type == 3) {
					// 设置安全
					DeviceInfo.openUnknownSourcesSettings(Setting.this, 0);
				}
			}
		});
		msgDialog.show();
	}

	private void updateSex(boolean init) {
		if (!init) {
			// Any value other than 1 becomes 1, so 1 goes to 2 and both 2 and 0 go to 1.
			AppConfig.sex = (AppConfig.sex == 1) ? 2 : 1;
		}
		sexText.setText((AppConfig.sex == 1) ? "" : "");
		int color = (AppConfig.sex == 1) ? R.color.nav_bt : R.color.red;
		sexText.setTextColor(ContextCompat.getColor(context, color));

		// Initial display stops here; only a user click goes on to notify the server.
		if (init)
			return;

		// The request runs off the UI thread, and its return value is not used.
		new Thread() {
			@Override
			public void run() {
				JSONObject map = new JSONObject();
				map.put("", AppConfig.userId);
				map.put("", AppConfig.sex);
				ApiClient.request(context, AppConfig.baseUrl + "/userService/updateSex", map.toString());
			}
		}.start();

	}

	/**
	 * With init the current value is kept; otherwise it is inverted. In both cases the static
	 * field and PreferenceStore are written together, e.g. soundSwitch true and a click give
	 * false, the off image and a stored false under "soundSwitch".
	 */
	private void toggleSwitch(ImageView img, boolean init) {
		boolean isOn = true;
		String key = null;

		switch (img.getId()) {
		case R.id.page:
			isOn = init ? Setting.pageSwitch : !Setting.pageSwitch;
			Setting.pageSwitch = isOn;
			key = "pageSwitch";
			break;
		case R.id.sound:
			isOn = init ? Setting.soundSwitch : !Setting.soundSwitch;
			Setting.soundSwitch = isOn;
			key = "soundSwitch";
			break;
		case R.id.shake:
			isOn = init ? Setting.shakeSwitch : !Setting.shakeSwitch;
			Setting.shakeSwitch = isOn;
			key = "shakeSwitch";
			break;
		default:
			break;
		}

		img.setImageResource(isOn ? R.drawable.switch1_on : R.drawable.switch1_off);
		PreferenceStore.putBoolean(key, isOn);
	}

	/**
	 * Confirming clears the stored login flag, asks MainService to refresh its views and closes
	 * this screen; cancelling only dismisses the dialog.
	 */
	private void confirmLogout() {
		confirmDialog = new ConfirmMsgDialog(this);
		confirmDialog.setMessage("是否确认退出?");
		confirmDialog.setConfirmListener(new OnClickListener() {
			public void onClick(View v) {
				confirmDialog.dismiss();
				PreferenceStore.putBoolean("isLogin", false);
				MainService.instance.refreshViews();
				finish();
			}
		});
		confirmDialog.setCancelListener(new OnClickListener() {
			public void onClick(View v) {
				confirmDialog.dismiss();
			}
		});
		confirmDialog.show();
	};

	@Override
	protected void onDestroy() {
		// Open dialogs are dismissed so they do not outlive the activity's window, and the
		// listener is cleared so MainService no longer calls back into a destroyed screen.
		if (confirmDialog != null) {
			confirmDialog.dismiss();
		}
		if (msgDialog != null) {
			msgDialog.dismiss();
		}
		MainService.updateListener = null;
		super.onDestroy();
	}
}
