/*
 * Counts the bytes this app's uid sends and receives and splits them into Wi-Fi and mobile totals
 * for today, the week and the month, stored as JSON under the "traffic" preference. A receiver
 * passes Wi-Fi network state changes to onNetworkStateChanged, which compares them with the
 * previous state and has updateTraffic charge the bytes counted since baseBytes to one side.
 * onCreate registers that receiver, loads the totals, posts a foreground notification on Android
 * 8.0+, may start a reflectively loaded lifecycle watcher and sets up a background reminder alarm.
 * The service also runs offline data download and forwards push click and dismiss actions.
 */
package com.fensatra.t1fxzyb.activity;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleService;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.LifecycleObserver;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.fensatra.pro.R;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.util.BuildFlags;
import app.util.PrefsHelper;
import app.util.DataSyncManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import flow.ApiProvider;

public class MyService extends LifecycleService implements ApiProvider {
    /**
     * Acts only on NETWORK_STATE_CHANGED_ACTION broadcasts; the connectivity and Wi-Fi enable
     * actions it is also registered for pass through without effect.
     */
    private class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // 取出网络状态信息
                Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    // 先按新状态更新流量统计，再记录新状态
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    State state = networkInfo.getState();
                    onNetworkStateChanged(state);
                    // onNetworkStateChanged needs the old networkState to tell which way the link
                    // moved, so the field is assigned only after it returns.
                    networkState = state;
                }
            }
        }
    }

    /**
     * 返回服务控制令牌
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the running instance itself, so a client bound in the same process calls its
         * public methods directly.
         */
        public MyService getService() {
            return MyService.this;
        }
    }

    /**
     * Working copy of the counters saved to the "traffic" preference: todaywifi, todaymobile,
     * weekwifi, weekmobile, monthwifi, monthmobile, total, and lastupdate in epoch milliseconds.
     */
    private Map<String, Long> trafficData;
    private NetworkStateReceiver networkReceiver;
    /**
     * Last Wi-Fi state seen by the receiver; it starts as UNKNOWN, which no case in
     * onNetworkStateChanged matches as a previous state, so the first real state is only recorded
     * and nothing is charged.
     */
    private NetworkInfo.State networkState = NetworkInfo.State.UNKNOWN;
    private long rxBytes;
    private long txBytes;
    /**
     * Sum of rx and tx at the last point traffic was loaded or charged; updateTraffic bills the
     * growth past this value and then moves it forward.
     */
    private long baseBytes;
    /**
     * Assigned in setupAlarms at the end of onCreate; showNotification depends on it being set.
     */
    private NotificationManager notificationManager;
    private PendingIntent offlineNotifyIntent;
    private DataSyncManager offlineTask;
    private DataSyncManager.ProgressListener offlineListener;
    private LifecycleObserver watchManager;
    private AlarmManager alarmManager;
    private PendingIntent alarmPendingIntent;

    /**
     * Posts on channel "2", the high-importance channel created in onCreate on Android 8.0+, with
     * a collapsed text and an expanded BigTextStyle that share the same title and message.
     */
    private void showNotification(PendingIntent intent, String contentTitle, String notifyMsg, boolean enableTone) {
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "2").setAutoCancel(true)
                        .setContentIntent(intent).setSmallIcon(R.drawable.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                        .setContentText(notifyMsg).setWhen(System.currentTimeMillis())
                        .setAutoCancel(true).setContentTitle(contentTitle);
        // The BigTextStyle constructor that takes the builder attaches the style to it, so no
        // separate setStyle call is needed.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(notificationBuilder);
        bigTextStyle.setBigContentTitle(contentTitle);
        bigTextStyle.bigText(notifyMsg);
        //设置Notification播放提示音
        if (enableTone) {
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        // id 不变，会覆盖前一条通知
        notificationManager.notify(2, notificationBuilder.build());
    }

    /**
     * Calls the watcher's own onDestroy through reflection; it does nothing when no watcher was
     * started, and any reflection failure is only logged. Both onTaskRemoved and onDestroy call
     * it, so it can run twice.
     */
    private void callBreathDestroy() {
        // call breath onDestroy
        if (watchManager != null) {
            try {
                // getDeclaredMethod finds only methods declared on the watcher's concrete class,
                // not inherited ones.
                Method onDestroy = watchManager.getClass().getDeclaredMethod("onDestroy");
                onDestroy.setAccessible(true); // 抑制Java对修饰符的检查
                onDestroy.invoke(watchManager);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the PendingIntent that opens Login and registers an app visibility listener that arms
     * it while the app is in the background and disarms it in the foreground.
     */
    private void setupAlarms() {
        Intent intent = new Intent(this, Login.class);
        if (Build.VERSION.SDK_INT >= 23) {
            // FLAG_IMMUTABLE 自 API 23 起可用
            alarmPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent, so the alarm uses
            // the one created here.
            alarmPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        BaseApplication application = (BaseApplication) getApplication();
        // The listener stays on the application after this service ends, which is why onBackground
        // checks the service's own lifecycle.
        application.setListener(new BaseApplication.AppVisibilityListener() {
            @Override
            public void onForeground() {
                alarmManager.cancel(alarmPendingIntent);
            }

            @Override
            public void onBackground() {
                // LifecycleService reports DESTROYED once onDestroy has run, so a destroyed
                // service does not re-arm the alarm it cancelled.
                if (getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= 23) {
                    // 60 * 60 * 1000 * 4 is 14,400,000 ms, so Login opens four hours after the app
                    // goes to the background unless it comes back first; the allow-while-idle
                    // variant lets the alarm fire during Doze on API 23+.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 60 * 1000 * 4, alarmPendingIntent);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 60 * 1000 * 4, alarmPendingIntent);
                }
            }
        });
    }

    /**
     * 加载流量统计信息
     */
    public void loadTrafficStats() {
        // Resets counters for periods that have rolled over since lastupdate and saves them. The
        // checks run from the largest period down: a month change zeroes everything, a week change
        // zeroes day and week but keeps month and total, and a day change zeroes only today.
        // Example: last update on a Tuesday, now Thursday of the same week and month, so only
        // todaywifi and todaymobile become 0. Within the same day nothing is written and
        // trafficData keeps its previous contents.
        try {
            SharedPreferences preferences = PrefsHelper.getDefaultPreferences(this);
            String trafficInfo = preferences.getString("traffic", null);
            if (trafficData == null) {
                trafficData = new HashMap<>();
            }
            // Also moves the traffic baseline to the uid's current totals, so bytes counted before
            // this call are not charged; updateTraffic takes its delta before calling here for
            // that reason.
            rxBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid());
            txBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid());
            baseBytes = rxBytes + txBytes;
            // 当前日期
            Calendar calendar = Calendar.getInstance(Locale.CHINA);
            // 星期几（星期日为1）
            int day_of_week = calendar.get(Calendar.DAY_OF_WEEK);
            int week_of_month = calendar.get(Calendar.WEEK_OF_MONTH);
            int month_of_year = calendar.get(Calendar.MONTH);
            Date now = new Date();
            // No stored JSON yet: start every counter at zero and save at once, so later reads
            // find all keys.
            if (trafficInfo == null || "".equals(trafficInfo)) {
                trafficData.put("todaywifi", 0L);
                trafficData.put("todaymobile", 0L);
                trafficData.put("weekmobile", 0L);
                trafficData.put("weekwifi", 0L);
                trafficData.put("monthwifi", 0L);
                trafficData.put("monthmobile", 0L);
                trafficData.put("lastupdate", now.getTime());
                trafficData.put("total", 0L);
                //save to settings..
                JSONObject jsonObj = new JSONObject(trafficData);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("traffic", jsonObj.toString());
                editor.apply();
            } else {
                JSONObject rootObj = new JSONObject(new JSONTokener(trafficInfo));
                // The same Calendar is reused to read the day, week and month fields of the stored
                // lastupdate time.
                calendar.setTimeInMillis(rootObj.getLong("lastupdate"));
                int ld_week = calendar.get(Calendar.DAY_OF_WEEK);
                int lw_week = calendar.get(Calendar.WEEK_OF_MONTH);
                int lm_month = calendar.get(Calendar.MONTH);
                if (lm_month != month_of_year) {
                    trafficData.put("todaywifi", 0L);
                    trafficData.put("todaymobile", 0L);
                    trafficData.put("weekmobile", 0L);
                    trafficData.put("weekwifi", 0L);
                    trafficData.put("monthwifi", 0L);
                    trafficData.put("monthmobile", 0L);
                    trafficData.put("lastupdate", now.getTime());
                    trafficData.put("total", 0L);
                    //save to settings..
                    JSONObject jsonObj = new JSONObject(trafficData);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("traffic", jsonObj.toString());
                    editor.apply();
                } else if (lw_week != week_of_month) {
                    trafficData.put("todaywifi", 0L);
                    trafficData.put("todaymobile", 0L);
                    trafficData.put("weekmobile", 0L);
                    trafficData.put("weekwifi", 0L);
                    trafficData.put("monthwifi", rootObj.getLong("monthwifi"));
                    trafficData.put("monthmobile", rootObj.getLong("monthmobile"));
                    trafficData.put("lastupdate", now.getTime());
                    trafficData.put("total", rootObj.getLong("total"));
                    //save to settings..
                    JSONObject jsonObj = new JSONObject(trafficData);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("traffic", jsonObj.toString());
                    editor.apply();
                } else if (ld_week != day_of_week) {
                    trafficData.put("todaywifi", 0L);
                    trafficData.put("todaymobile", 0L);
                    trafficData.put("weekmobile", rootObj.getLong("weekmobile"));
                    trafficData.put("weekwifi", rootObj.getLong("weekwifi"));
                    trafficData.put("monthwifi", rootObj.getLong("monthwifi"));
                    trafficData.put("monthmobile", rootObj.getLong("monthmobile"));
                    trafficData.put("lastupdate", now.getTime());
                    trafficData.put("total", rootObj.getLong("total"));
                    //save to settings..
                    JSONObject jsonObj = new JSONObject(trafficData);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("traffic", jsonObj.toString());
                    editor.apply();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新流量统计信息
     */
    private void updateTraffic(boolean isEnableWiFi) {
        // Charges the bytes counted since baseBytes to the Wi-Fi or mobile counters and to total.
        // Example: baseBytes 1,000, rx 1,500 and tx 700 give a delta of 1,200; with isEnableWiFi
        // true that is added to todaywifi, weekwifi, monthwifi and total, while the mobile values
        // are copied unchanged.
        try {
            SharedPreferences preferences = PrefsHelper.getDefaultPreferences(this);
            String trafficInfo = preferences.getString("traffic", null);
            rxBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid());
            txBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid());
            // The delta is taken before loadTrafficStats runs, because that call moves baseBytes
            // to the current totals.
            long deltaTraffic = rxBytes + txBytes - baseBytes;
            Date now = new Date();
            // Rolls expired periods over first, so the delta lands in the new day, week or month.
            loadTrafficStats();
            // If nothing was stored before this call, loadTrafficStats has just written zeros and
            // this delta is dropped.
            if (trafficInfo == null || "".equals(trafficInfo)) {
                // do nothing
            } else {
                // Re-reads the preference instead of using trafficInfo, since loadTrafficStats may
                // have just replaced it; apply updates the in-memory preferences at once, so the
                // new value is visible here.
                JSONObject rootObj = new JSONObject(new JSONTokener(preferences.getString("traffic", trafficInfo)));
                if (isEnableWiFi) {
                    trafficData.put("todaywifi", rootObj.getLong("todaywifi") + deltaTraffic);
                    trafficData.put("todaymobile", rootObj.getLong("todaymobile"));
                    trafficData.put("weekmobile", rootObj.getLong("weekmobile"));
                    trafficData.put("weekwifi", rootObj.getLong("weekwifi") + deltaTraffic);
                    trafficData.put("monthwifi", rootObj.getLong("monthwifi") + deltaTraffic);
                    trafficData.put("monthmobile", rootObj.getLong("monthmobile"));
                } else {
                    trafficData.put("todaywifi", rootObj.getLong("todaywifi"));
                    trafficData.put("todaymobile", rootObj.getLong("todaymobile") + deltaTraffic);
                    trafficData.put("weekmobile", rootObj.getLong("weekmobile") + deltaTraffic);
                    trafficData.put("weekwifi", rootObj.getLong("weekwifi"));
                    trafficData.put("monthwifi", rootObj.getLong("monthwifi"));
                    trafficData.put("monthmobile", rootObj.getLong("monthmobile") + deltaTraffic);
                }
                trafficData.put("total", rootObj.getLong("total") + deltaTraffic);
                trafficData.put("lastupdate", now.getTime());
                //save to settings..
                JSONObject jsonObj = new JSONObject(trafficData);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("traffic", jsonObj.toString());
                editor.apply();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs even when parsing fails, so bytes from a failed update are not carried into the
            // next one.
            baseBytes = rxBytes + txBytes;
        }
    }

    /**
     * 绑定服务
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same LocalBinder instance.
        super.onBind(intent);
        return binder;
    }

    /**
     * 服务启动时触发
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Notifications from offline download open ActivityOfflineManage through this intent.
        Intent outoffline = new Intent(this, ActivityOfflineManage.class);
        if (Build.VERSION.SDK_INT >= 23) {
            // FLAG_IMMUTABLE 自 API 23 起可用
            offlineNotifyIntent = PendingIntent.getActivity(this, 0, outoffline, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            offlineNotifyIntent = PendingIntent.getActivity(this, 0, outoffline, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        networkReceiver = new NetworkStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // register for wifi connectivity
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Registered before the totals are loaded and unregistered in onDestroy only after the
        // final traffic flush.
        registerReceiver(networkReceiver, filter);
        // init from settings
        loadTrafficStats();
        // Android 8.0 起通知需要渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel "1" has minimal importance and carries the persistent foreground notice;
            // channel "2" has high importance and the default sound, and showNotification posts on
            // it.
            NotificationChannel lowImportanceChannel = new NotificationChannel("1", "示例应用", NotificationManager.IMPORTANCE_MIN);
            NotificationManager manager = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
            NotificationChannel highImportanceChannel = new NotificationChannel("2", "示例应用", NotificationManager.IMPORTANCE_HIGH);
            highImportanceChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            if (manager != null) {
                manager.createNotificationChannel(lowImportanceChannel);
                manager.createNotificationChannel(highImportanceChannel);
            }
            Notification foregroundNotification = new NotificationCompat.Builder(this, lowImportanceChannel.getId())
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("示例应用").setContentText("已登录").setPriority(0).build();
            foregroundNotification.flags = Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_AUTO_CANCEL;
            // Uses notification id 1, which differs from id 2 in showNotification, so offline
            // messages do not replace the foreground notice.
            startForeground(1, foregroundNotification);
        }
        // The watcher is loaded only when BuildFlags.isLocal and BaseApplication.isDemo are both
        // false; any failure, including the class not being found, is logged and onCreate carries
        // on.
        if (!BuildFlags.isLocal()) {
            if (!BaseApplication.isDemo()) {
                try {
                    // breath
                    Class<?> aClass = Class.forName("com.fensatra.breath.BreathManager");
                    LifecycleObserver watch = (LifecycleObserver) aClass.newInstance();
                    // "startWatch"为方法名
                    Method startWatch = watch.getClass().getDeclaredMethod("startWatch", Context.class, LifecycleOwner.class);
                    startWatch.setAccessible(true); // 抑制Java对修饰符的检查
                    // The service is passed as both the Context and the LifecycleOwner; a returned
                    // LiveData is handed to the application.
                    LiveData returnValue = (LiveData) startWatch.invoke(watch, this, this);
                    // Set only after startWatch succeeds, so callBreathDestroy skips a watcher
                    // whose start threw.
                    watchManager = watch;
                    if (returnValue != null) {
                        BaseApplication application = (BaseApplication) getApplication();
                        application.setLiveData(returnValue);
                    }
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Besides the alarm, this assigns notificationManager, which showNotification needs.
        setupAlarms();
    }

    /**
     * 服务销毁时触发
     */
    @Override
    public void onDestroy() {
        // super.onDestroy moves the lifecycle to DESTROYED first, which keeps the visibility
        // listener from arming the alarm again.
        super.onDestroy();
        // Order: release the download task, charge pending traffic under the last known state,
        // stop receiving network changes, end the watcher, then cancel the alarm.
        if (offlineTask != null) {
            offlineTask.release();
        }
        // update traffic info
        reapplyNetworkState();
        unregisterReceiver(networkReceiver);
        // call breath onDestroy
        callBreathDestroy();
        alarmManager.cancel(alarmPendingIntent);
    }

    /**
     * 每次通过startService方法启动service时就会回调该方法
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handles the push click and delete actions by passing the Parcelable "message" extra to
        // the cloud push service; other actions and a null intent go straight to the default
        // handling.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.fensatra.pro.provider.click".equals(action)) {
                CPushMessage message = intent.getParcelableExtra("message");
                CloudPushService pushService = PushServiceFactory.getCloudPushService();
                pushService.clickMessage(message);
            }
            if ("com.fensatra.pro.provider.delete".equals(action)) {
                CPushMessage message = intent.getParcelableExtra("message");
                CloudPushService pushService = PushServiceFactory.getCloudPushService();
                pushService.dismissMessage(message);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) { // 清理后台时会执行该方法
        super.onTaskRemoved(rootIntent);
        // Ends the watcher as soon as the task is removed from recents.
        callBreathDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Replays the stored state against itself to flush traffic: CONNECTED charges Wi-Fi and
     * DISCONNECTED charges mobile, while CONNECTING, DISCONNECTING, UNKNOWN and other states
     * charge nothing.
     */
    public void reapplyNetworkState() {
        onNetworkStateChanged(networkState);
    }

    /**
     * Picks the counter for the bytes since baseBytes by comparing the new state with
     * networkState, which still holds the previous one: leaving a connected or connecting state
     * charges Wi-Fi, and leaving a disconnected or disconnecting state charges mobile. Example:
     * previous CONNECTED and new DISCONNECTED calls updateTraffic(true); previous DISCONNECTED and
     * new CONNECTING calls updateTraffic(false).
     */
    public void onNetworkStateChanged(State state) {
        switch (state) {
            case DISCONNECTING:
                if (Arrays.asList(State.CONNECTED, State.CONNECTING).contains(networkState)) {
                    // 从连接转为断开，计入 WiFi 流量
                    updateTraffic(true);
                }
                break;
            case DISCONNECTED:
                // A repeated DISCONNECTED means the interval was spent off Wi-Fi, so the bytes go
                // to mobile.
                if (networkState == state) {
                    updateTraffic(false);
                } else if (Arrays.asList(State.CONNECTED, State.CONNECTING).contains(networkState)) {
                    // 从连接转为断开，计入 WiFi 流量
                    updateTraffic(true);
                }
                break;
            case CONNECTING:
                if (Arrays.asList(State.DISCONNECTING, State.DISCONNECTED).contains(networkState)) {
                    // 从断开转为连接，计入移动流量
                    updateTraffic(false);
                }
                break;
            case CONNECTED:
                if (networkState == state) {
                    // 再次wifi连入
                    updateTraffic(true);
                } else if (Arrays.asList(State.DISCONNECTING, State.DISCONNECTED).contains(networkState)) {
                    // 从断开转为连接，计入移动流量
                    updateTraffic(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Posts each progress message with sound, then forwards it to the listener set through
     * setOfflineListener, if there is one.
     */
    private void notifyOfflineProgress(boolean success, int type, String message) {
        showNotification(offlineNotifyIntent, "示例应用", message, true);
        if (offlineListener != null) {
            offlineListener.onProgress(success, type, message);
        }
    }

    /* 离线下载数据 */
    public boolean startOfflineDownload(boolean startTask) {
        // Posts the start notification on every call, even a stop request. With startTask true it
        // attaches the progress listener, starts the task and returns true; otherwise it stops a
        // running task and returns isRunning afterwards. The task is created on first use and kept
        // until onDestroy releases it.
        showNotification(offlineNotifyIntent, "示例应用", "开始下载离线数据", false);
        if (offlineTask == null) {
            offlineTask = new DataSyncManager(this);
        }
        if (startTask) {
            offlineTask.setListener((success, type, message) -> notifyOfflineProgress(success, type, message));
            offlineTask.start();
            return true;
        } else {
            if (offlineTask.isRunning()) {
                offlineTask.stop();
            }
        }
        return offlineTask.isRunning();
    }

    /**
     * Empty hook reached through showLoading; hideLoading reaches onOfflineStop the same way.
     */
    public void onOfflineStart() {
    }

    public void onOfflineStop() {
    }

    /**
     * The ApiProvider accessors return the service's own lifecycle and resources.
     */
    @Override
    public Lifecycle lifecycle() {
        return getLifecycle();
    }

    @Override
    public Resources resources() {
        return getResources();
    }

    @Override
    public void showLoading() {
        onOfflineStart();
    }

    @Override
    public void hideLoading() {
        onOfflineStop();
    }

    /**
     * A single binder shared by all clients that bind.
     */
    private final MyService.LocalBinder binder = new MyService.LocalBinder();

    /**
     * Replaces any earlier listener; null stops forwarding, which notifyOfflineProgress checks
     * for.
     */
    public void setOfflineListener(DataSyncManager.ProgressListener listener) {
        offlineListener = listener;
    }
}
