/*
 * Keeps the app's session and background work in a long-lived started service. Update checks,
 * register, auto login and logout each run a request on a worker thread. The raw result comes back
 * to one main-thread Handler under a message code, which parses it, updates AppConfig and notifies
 * the static listeners. Pushed socket messages enter the same Handler through postMessage. The
 * service also fills the shared locationInfo map from location fixes and uploads it, shows message
 * notifications, and runs the download-and-install update flow. Most public methods store their
 * context argument in a field that the Handler and worker threads read later.
 */
package com.bradeno.android.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.baidu.location.Address;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;
import com.bradeno.android.R;
import com.bradeno.android.activity.Find;
import com.bradeno.android.activity.Index;
import com.bradeno.android.activity.Main;
import com.bradeno.android.activity.Me;
import com.bradeno.android.activity.Setting;
import com.bradeno.android.application.BaseApplication;
import com.bradeno.android.util.ApiClient;
import com.bradeno.android.util.AppConfig;
import com.bradeno.android.util.WebSocketUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.sydezo.core.util.Codec;
import me.sydezo.http.DateUtil;
import me.sydezo.http.HttpUtil;
import me.sydezo.core.util.TextUtil;
import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.DeviceInfo;
import me.sydezo.android.xbase.util.ErrorLogger;
import me.sydezo.android.xbase.util.NotificationHelper;
import me.sydezo.android.xbase.util.PreferenceStore;
import me.sydezo.android.xbase.util.SoundPlayer;
import me.sydezo.android.xbase.util.StorageUtils;
import me.sydezo.http.StringUtil;
import me.sydezo.android.xbase.util.VibrateUtils;
import me.sydezo.android.xbase.widget.ConfirmMsgDialog;

public class MainService extends Service {

  private NotificationManager notificationManager;
  /**
   * Set in onCreate; callers reach the running service through it after start.
   */
  public static MainService instance;
  /**
   * Holds the last context passed to a public entry point. The Handler, worker threads and error
   * toasts all read it, so each call replaces what earlier pending work will use.
   */
  private Context context;
  private ConfirmMsgDialog confirmDialog;
  /**
   * Holds the apk entry from the last accepted update check. The confirm listener and message code
   * 3 read its path and newName.
   */
  private Map updateInfo;
  private ProgressDialog progressDialog;
  /**
   * Shared across calls and never cleared. Each network fix overwrites its keys, and a fix of any
   * other type hands back the previous contents.
   */
  public static Map locationInfo = new HashMap();
  /**
   * Invoked at most once per start, then set to null.
   */
  private LocationCallback locationCallback;
  public LocationClient locationClient;
  /**
   * Static listeners for login, register and update results; they stay set until replaced.
   */
  public static RequestListener requestListener;
  public static UpdateListener updateListener;

  public static void start(Context context) {
    context.startService(new Intent(context, MainService.class));
  }

  // what: 1 push message, 2 update check, 3 download finished, 4 register, 5 logout, 6 login
  @SuppressLint("HandlerLeak")
  public Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Any exception during parsing or handling is logged, so a bad payload drops only that
      // message and the Handler keeps running.
      try {
        if (msg.what == 1) {
          Map json = JSONObject.parseObject((String) msg.obj);
          int type = StringUtil.toInt(json.get("type"));
          // Type -1 carries error text in msg and ends handling there, with no sound, notification
          // or action.
          if (type == -1) {
            AppUtils.showErrorToast(context, json.get("msg").toString());
            return;
          }
          Map mapExtra = (Map) json.get("extra");
          Map map = (Map) json.get("msg");
          // Sound and vibration fire, as the Setting switches allow, only when fuserId differs
          // from the logged-in user.
          if (!StringUtil.isEqual(map.get("fuserId"), AppConfig.userId)) {
            if (Setting.soundSwitch) {
              SoundPlayer.play();
            }
            if (Setting.shakeSwitch) {
              VibrateUtils.vibrate(BaseApplication.instance, 200L);
            }
          }
          // A notification is shown only while the app is in the background; in the foreground
          // nothing is posted.
          if (AppUtils.isAppInBackground(context)) {
            showMessageNotification(context, map);
          }
          // Type 4 logs out through the server, type 8 copies vip data from extra, and types 9 and
          // 10 add extraId to the grade, using 0 when it is missing.
          if (type == 4) {
            logout(context);
          } else if (type == 8) {
            updateVipInfo(mapExtra);
          } else if (type == 9 || type == 10) {
            addGrade(StringUtil.toInt(map.get("extraId"), 0));
          }
        } else if (msg.what == 3) {
          // Code 3 is posted by the download listener on completion; it closes the progress dialog
          // and installs the file named in updateInfo.
          progressDialog.cancel();
          DeviceInfo.installApk(context, StorageUtils.getAppDirectory() + updateInfo.get("newName").toString());
        } else {
          // Codes 2, 4, 5 and 6 carry a map whose result entry is the raw response string from a
          // worker thread.
          Map payload = (Map) msg.obj;
          Map resultMap = JSONObject.parseObject(payload.get("result").toString());
          // autoLogin is false here, so a timed-out reply handled inside the Handler never starts
          // another login.
          if (handleResponse(context, resultMap, false)) {
            if (msg.what == 2) {
              Map apkMap = (Map) resultMap.get("json");
              // An update is offered only when the server versionCode is above the installed one
              // and newName resolves inside the app directory. For example, installed 12 and
              // server 13 with newName "app.apk" shows the dialog, while server 12 calls
              // onUpdateNotAvailable. A missing versionCode becomes 0, so no update is offered.
              if (apkMap != null && StringUtil.toInt(apkMap.get("versionCode"), 0) > DeviceInfo.getAppVersionCode(context)
                  && isInsideFolder(StorageUtils.getAppDirectory(), apkMap.get("newName").toString())) {
                updateInfo = apkMap;
                showUpdateDialog(context, apkMap.get("descr").toString());
                if (updateListener != null) {
                  updateListener.onUpdateAvailable();
                }
              } else {
                if (updateListener != null) {
                  updateListener.onUpdateNotAvailable();
                }
              }
            } else if (msg.what == 4 || msg.what == 6) {
              // Register (4) and login (6) share applyLogin; only register stores the uid through
              // DeviceInfo.
              Map loginInfo = (Map) resultMap.get("json");
              applyLogin(loginInfo, msg.what);
              if (requestListener != null) {
                requestListener.onRequestSuccess();
              }
            } else if (msg.what == 5) {
              // Clears the user and token, closes the socket, removes notifications and finishes
              // Index; Index.instance is dereferenced here.
              AppConfig.user = null;
              HttpUtil.token = null;
              WebSocketUtil.close();
              cancelNotifications();
              Index.instance.finish();
            }
          } else {
            // A failed response for any of codes 2, 4, 5 or 6 reaches requestListener, update
            // checks included.
            if (requestListener != null) {
              requestListener.onRequestFailed();
            }
          }
        }
      } catch (Exception e) {
        ErrorLogger.logException(context, e);
      }
    }
  };

  public interface LocationCallback {
    public void onLocated(Map map);
  }

  public interface RequestListener {
    public void onRequestSuccess();
    public void onRequestFailed();
  }

  public interface UpdateListener {
    public void onUpdateAvailable();
    public void onUpdateNotAvailable();
  }

  /**
   * Copies the login or register json into AppConfig, saves the id and password, applies vip
   * state, refreshes the open screens and connects the socket. It needs user and param maps with
   * id, channel, password, badCn and badPinyin. A missing key throws partway through, and the
   * Handler logs it, leaving the fields assigned before that point updated.
   */
  public void applyLogin(Map map, int msgType) throws Exception {
    AppConfig.privilegeList = (List) map.get("privilege");
    AppConfig.products = (List) map.get("products");
    AppConfig.user = (Map) map.get("user");
    AppConfig.param = (Map) map.get("param");
    AppConfig.userId = AppConfig.user.get("id").toString();
    AppConfig.sex = StringUtil.toInt(AppConfig.user.get("sex"), 1);
    AppConfig.channel = AppConfig.user.get("channel").toString();
    // badCn and badPinyin arrive encoded; Codec decodes the bytes, which are then read as UTF-8
    // into StringUtil's static fields.
    StringUtil.badCn = new String(Codec.decode(AppConfig.param.get("badCn").toString()), "utf-8");
    StringUtil.badPinyin = new String(Codec.decode(AppConfig.param.get("badPinyin").toString()), "utf-8");
    AppConfig.grade = StringUtil.toInt(AppConfig.user.get("grade"));
    AppConfig.coin = StringUtil.toInt(AppConfig.user.get("coin"));
    SharedPreferences.Editor editor = PreferenceStore.getEditor();
    editor.putString("id", AppConfig.user.get("id").toString());
    editor.putString("password", AppConfig.user.get("password").toString());
    // commit writes the credentials synchronously on the calling thread.
    editor.commit();
    applyVip(AppConfig.user);
    if (msgType == 4) {
      DeviceInfo.setUid(AppConfig.userId);
    }
    refreshViews();
    WebSocketUtil.connect(context);
  }

  /**
   * A vip level above 1 sets isVip and counts the days from now until vipEdate. It maps the level
   * to months: 2 to 0, 3 to 1, 4 to 3, 5 to 6, 6 to 12, 7 to 24. For example, vip "5" gives 6
   * months. Levels above 7 leave vipMonths as it was. Level 1 or lower sets vipEndDate to 0. A
   * non-numeric vip throws NumberFormatException to the caller.
   */
  public void applyVip(Map map) throws Exception {
    AppConfig.vipLevel = Integer.parseInt(map.get("vip").toString());
    if (AppConfig.vipLevel > 1) {
      AppConfig.isVip = true;
      AppConfig.vipEndDate = DateUtil.remainingDays(map.get("vipEdate").toString(), System.currentTimeMillis() + "");
      switch (AppConfig.vipLevel) {
        case 2:
          AppConfig.vipMonths = 0;
          break;
        case 3:
          AppConfig.vipMonths = 1;
          break;
        case 4:
          AppConfig.vipMonths = 3;
          break;
        case 5:
          AppConfig.vipMonths = 6;
          break;
        case 6:
          AppConfig.vipMonths = 12;
          break;
        case 7:
          AppConfig.vipMonths = 24;
          break;
      }
      refreshViews();
    } else {
      AppConfig.vipEndDate = 0;
    }
  }

  /**
   * Writes the pushed vip fields into AppConfig.user before applyVip, so the stored map and the
   * derived fields agree; a logged-in user is required.
   */
  private void updateVipInfo(Map vipInfo) throws Exception {
    AppConfig.user.put("vip", vipInfo.get("vip").toString());
    AppConfig.user.put("vipSdate", vipInfo.get("vipSdate").toString());
    AppConfig.user.put("vipEdate", vipInfo.get("vipEdate").toString());
    applyVip(AppConfig.user);
  }

  /**
   * Adds a delta. For example, grade 40 with extraId 5 becomes 45, which is stored back into the
   * user map as an Integer.
   */
  private void addGrade(int grade) {
    AppConfig.grade += grade;
    AppConfig.user.put("grade", AppConfig.grade);
    refreshViews();
  }

  /**
   * Refreshes only the screens whose static instance is set.
   */
  public void refreshViews() {
    if (Find.instance != null) {
      Find.instance.refreshVipInfo();
    }
    if (Me.instance != null) {
      Me.instance.refreshUserState();
    }
  }

  /**
   * Loops for the life of the process, calling connect and then sleeping ten seconds. Exceptions
   * are logged and the loop continues.
   */
  public void keepWebSocketAlive(Context context) {
    this.context = context;
    Thread thread = new Thread() {
      public void run() {
        while (true) {
          try {
            WebSocketUtil.connect(MainService.this.context);
            Thread.sleep(1000 * 10);
          } catch (Exception e) {
            ErrorLogger.logException(MainService.this.context, e);
          }
        }
      }
    };
    thread.start();
  }

  /**
   * Public check for callers; unlike the Handler path, a timed-out reply here triggers autoLogin.
   */
  public boolean checkResponse(Context context, Map map) {
    return handleResponse(context, map, true);
  }

  /**
   * Canonical paths resolve ".." and links. A name like "../x.apk" under "/data/app" becomes
   * "/data/x.apk" and fails the prefix test. The added separator stops "/data/appx" from matching
   * "/data/app".
   */
  private static boolean isInsideFolder(String folder, String name) throws IOException {
    File base = new File(folder).getCanonicalFile();
    File target = new File(folder, name).getCanonicalFile();
    String basePath = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
    return target.getPath().startsWith(basePath);
  }

  /**
   * Returns true only when type is "success". Otherwise the message becomes a toast on the stored
   * context. A message starting with the login-timeout text may start autoLogin and is replaced by
   * a generic network text. That replacement differs from the text suppressed below, so it is
   * still shown.
   */
  private boolean handleResponse(Context context, Map map, boolean autoLogin) {
    if (map.get("type").toString().equals("success")) {
      return true;
    }
    String msg = map.get("message").toString();
    if(msg.startsWith("登录超时")) {
      if(autoLogin) autoLogin(context);
      msg = "网络请求异常,请稍后再试";
    }
    if(!msg.equals("网络请求错误,请稍后再试"))
      AppUtils.showErrorToast(this.context, msg);
    return false;
  }

  /**
   * Sends the package name and channel to loadNew on a worker thread, and the result returns as
   * code 2. AppConfig.channel is set by applyLogin, so a call before login sends whatever value it
   * held.
   */
  public void checkUpdate(Context context) {
    this.context = context;
    final Map params = new JSONObject();
    params.put("packageName", this.context.getPackageName());
    params.put("channel", AppConfig.channel);
    Thread thread = new Thread() {
      public void run() {
        String result = ApiClient.request(MainService.this.context, AppConfig.baseUrl + "/appService/loadNew", params.toString());
        Map map = new HashMap();
        map.put("result", result);
        Message msg = handler.obtainMessage(2, map);
        handler.sendMessage(msg);
      }
    };
    thread.start();
  }

  /**
   * Cancel only dismisses the dialog. Confirm shows a horizontal progress dialog and downloads
   * updateInfo's path into the app directory on a worker thread. The listener sets the max and
   * progress, completion posts code 3 to install, and an error just closes the dialog.
   */
  public void showUpdateDialog(Context context, String descr) {
    this.context = context;
    confirmDialog = new ConfirmMsgDialog(context);
    confirmDialog.setTitle("版本更新");
    confirmDialog.setConfirmText("现在更新");
    confirmDialog.setCancelText("下次更新");
    confirmDialog.setCancelListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        confirmDialog.dismiss();
      }
    });
    confirmDialog.setConfirmListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        confirmDialog.dismiss();
        progressDialog = new ProgressDialog(MainService.this.context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setTitle("正在升级");
        progressDialog.setMessage("请稍等...");
        progressDialog.show();
        Thread thread = new Thread() {
          public void run() {
            // Needs updateInfo from an accepted check; its newName was already checked against the
            // app directory in the code 2 branch.
            HttpUtil.download(updateInfo.get("path").toString(), StorageUtils.getAppDirectory() + "/" + updateInfo.get("newName").toString(), new HttpUtil.DownloadListener() {
              @Override
              public void onStart(int max) {
                progressDialog.setMax(max);
              }
              @Override
              public void onProgress(int progress) {
                progressDialog.setProgress(progress);
              }
              @Override
              public void onComplete() {
                handler.sendEmptyMessage(3);
              }
              @Override
              public void onError(Exception e) {
                progressDialog.cancel();
              }
            });
          }
        };
        thread.start();
      }
    });
    confirmDialog.setMessageGravity(Gravity.LEFT);
    confirmDialog.setMessage(descr);
    confirmDialog.show();
  }

  /**
   * Sends base device info plus fixed type, from and appType values; the result is handled as code
   * 4.
   */
  public void register(Context context) {
    this.context = context;
    Thread thread = new Thread() {
      public void run() {
        JSONObject params = new JSONObject();
        params.putAll(DeviceInfo.getBaseInfo(MainService.this.context));
        params.put("type", 2);
        params.put("from", 1);
        params.put("appType", 1);
        String result = ApiClient.request(MainService.this.context, AppConfig.baseUrl + "/userService/register", params.toString());
        Map map = new HashMap();
        map.put("result", result);
        Message msg = handler.obtainMessage(4, map);
        handler.sendMessage(msg);
      }
    };
    thread.start();
  }

  /**
   * Clears the token and closes the socket first, so nothing keeps using the old session. It
   * continues only when the stored id is valid and the password has at least six characters;
   * otherwise onRequestFailed fires at once. The login result is handled as code 6.
   */
  public void autoLogin(Context context) {
    this.context = context;
    HttpUtil.token = null;
    WebSocketUtil.close();
    String id = PreferenceStore.getString("id", "");
    String password = PreferenceStore.getString("password", "");
    if (TextUtil.isValidId(id) && password.length() >= 6) {
      Thread thread = new Thread() {
        public void run() {
          JSONObject params = new JSONObject();
          // Device info here comes from the service itself, not from the stored context.
          params.putAll(DeviceInfo.getBaseInfo(MainService.this));
          params.put("id", id);
          params.put("password", password);
          params.put("from", 1);
          params.put("appType", 1);
          String result = ApiClient.request(MainService.this.context, AppConfig.baseUrl + "/userService/login", params.toString());
          Map map = new HashMap();
          map.put("result", result);
          Message msg = handler.obtainMessage(6, map);
          handler.sendMessage(msg);
        }
      };
      thread.start();
    } else {
      if (requestListener != null) {
        requestListener.onRequestFailed();
      }
    }
  }

  /**
   * Called for push type 4; the server's exit result goes to code 5, which clears the local
   * session.
   */
  private void logout(Context context) {
    this.context = context;
    Thread thread = new Thread() {
      public void run() {
        String result = ApiClient.request(MainService.this.context, AppConfig.baseUrl + "/userService/exit", "{'from':1}");
        Map map = new HashMap();
        map.put("result", result);
        Message msg = handler.obtainMessage(5, map);
        handler.sendMessage(msg);
      }
    };
    thread.start();
  }

  /**
   * The client and its listener are built only on the first call, so every later fix uses that
   * first call's stopAfter. The callback is replaced on each call.
   */
  public void startLocation(final boolean stopAfter, LocationCallback callback) {
    this.locationCallback = callback;
    if (locationClient == null) {
      locationClient = new LocationClient(getApplicationContext());
      locationClient.registerLocationListener(new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
          // A fix that is not a network location leaves locationInfo untouched, and the callback
          // receives its current contents.
          if (bdLocation.getLocType() != BDLocation.TypeNetWorkLocation) {
            if (locationCallback != null) {
              locationCallback.onLocated(locationInfo);
              locationCallback = null;
            }
            if (stopAfter) {
              locationClient.stop();
            }
            return;
          }
          Address address = bdLocation.getAddress();
          List buildings = bdLocation.getPoiList();
          if (address != null) {
            locationInfo.put("nearbyNation", address.country);
            locationInfo.put("nearbyProvince", address.province);
            locationInfo.put("nearbyCity", address.city);
            locationInfo.put("nearbyCounty", address.district);
            locationInfo.put("nearbyStreet", address.street);
            locationInfo.put("nearbyNumber", address.streetNumber);
          }
          locationInfo.put("nearbyBuildings", buildings);
          // The first POI's name becomes nearbyBuilding; an empty list leaves the earlier value in
          // place.
          if (buildings != null && buildings.size() > 0) {
            Poi poi = (Poi) buildings.get(0);
            if (poi != null) {
              locationInfo.put("nearbyBuilding", poi.getName());
            }
          }
          locationInfo.put("latitude", bdLocation.getLatitude());
          locationInfo.put("longitude", bdLocation.getLongitude());
          locationInfo.put("address", bdLocation.getAddrStr());
          if (stopAfter) {
            locationClient.stop();
          }
          if (locationCallback != null) {
            locationCallback.onLocated(locationInfo);
            locationCallback = null;
          }
          // Uploads only when a building name is known and differs from the user's stored
          // nearbyBuilding; AppConfig.user must be set.
          if (!StringUtil.isEmpty(locationInfo.get("nearbyBuilding")) && !StringUtil.isEqual(locationInfo.get("nearbyBuilding"), AppConfig.user.get("nearbyBuilding"))) {
            uploadAddress();
          }
        }
      });
      // Requests high accuracy with GPS on and bd09ll coordinates, including address, description
      // and POI list, with simulated GPS turned off.
      LocationClientOption option = new LocationClientOption();
      option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
      option.setCoorType("bd09ll");
      option.setScanSpan(0);
      option.setIsNeedAddress(true);
      option.setOpenGps(true);
      option.setLocationNotify(true);
      option.setIsNeedLocationDescribe(true);
      option.setIsNeedLocationPoiList(true);
      option.setIgnoreKillProcess(false);
      option.SetIgnoreCacheException(false);
      option.setEnableSimulateGps(false);
      locationClient.setLocOption(option);
    }
    locationClient.start();
  }

  private void uploadAddress() {
    // Copies locationInfo so the worker thread sends a fixed snapshot even if later fixes change
    // the map; the response is ignored.
    Map map = new HashMap(locationInfo);
    map.put("id", AppConfig.userId);
    map.put("channel", DeviceInfo.getChannel(context));
    final String params = JSONObject.toJSONString(map);
    Thread thread = new Thread() {
      public void run() {
        ApiClient.request(context, AppConfig.baseUrl + "/userService/updateAddress", params);
      }
    };
    thread.start();
  }

  /**
   * Cancels all earlier notifications first, so at most one is shown. The title is the sender's
   * nickname plus a new-message suffix, and the notification id is the sender's id parsed as an
   * int. Tapping opens Main single-top with the user map in the json extra. Request code 1 with
   * FLAG_UPDATE_CURRENT makes each new notification replace the previous intent's extras.
   */
  public void showMessageNotification(Context context, Map map) {
    cancelNotifications();
    this.context = context;
    Map user = (Map) map.get("user");
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);
    String content = map.get("content").toString();
    Intent intent = new Intent(this.context, Main.class);
    intent.putExtra("json", user.toString());
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    String title = user.get("nickname").toString() + " (1条新消息)";
    Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
    builder.setContentTitle(title).setContentText(content).setAutoCancel(true).setTicker(title).setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_MAX)
        .setOngoing(false).setSmallIcon(R.drawable.icon, 1).setLargeIcon(bm).setContentIntent(pendingIntent);
    Notification notification = builder.build();
    NotificationHelper.setFlag(notification, Notification.FLAG_SHOW_LIGHTS);
    notificationManager.notify(Integer.parseInt(user.get("id").toString()), notification);
  }

  /**
   * Entry point for pushed socket messages; they are processed as code 1 on the Handler's thread.
   */
  public void postMessage(Context context, String json) {
    this.context = context;
    Message msg = handler.obtainMessage(1, json);
    handler.sendMessage(msg);
  }

  public void cancelNotifications() {
    notificationManager.cancelAll();
  }

  /**
   * notificationManager is set only here, so the notification methods depend on onCreate having
   * run.
   */
  @Override
  public void onCreate() {
    instance = this;
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_STICKY asks the system to recreate the service after it is killed.
    super.onStartCommand(intent, flags, startId);
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

}
