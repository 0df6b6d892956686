/*
 * Polls the GetAlarmNew web call on a fixed interval while the service runs, and turns fresh alarm
 * records into status-bar notifications. A background thread started in onStart only posts an
 * empty message to mhandler and then sleeps. The handler builds the request from the user id, the
 * login id and the last server time, and registers this service as the listener. Responses arrive
 * in onWebServiceReceive, which saves the new server Time for the next request and uses alarmId to
 * stop at an already-seen record. It posts at most one notification per response, for the first
 * record whose type is switched on in AppData, and onDestroy interrupts the thread and cancels the
 * app's notifications.
 */
package com.fw.gps.by.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.fw.gps.by.activity.AlarmList;
import com.fw.gps.chezaixian.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class Alert extends Service implements WebService.WebServiceListener {

    /**
     * Polling thread created in onStart, kept so that onDestroy can interrupt it.
     */
    private Thread getThread = null;
    /**
     * Server "Time" from the last successful response, sent back as the "time" parameter on the
     * next poll; it is empty until the first response arrives.
     */
    private String time = "";
    /**
     * Request code for each PendingIntent. It is incremented before use, so the first alert uses 1
     * and the next uses 2, which keeps each PendingIntent distinct.
     */
    private int alertIndex = 0;
    /**
     * Notification id, starting at 1000 and raised after every post, so each alert gets its own
     * entry instead of replacing the previous one.
     */
    private int messageNotificationID = 1000;
    /**
     * AlarmRecordId of the first list item in the last processed response, 0 until then; each item
     * is compared with it so the loop stops at a record already handled.
     */
    private int alarmId;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // The loop posts message 0 and then sleeps getInterval() seconds, so an interval of 30
        // gives a 30000 ms pause; the first request goes out right away, before the first sleep.
        getThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    while (true) {
                        mhandler.sendEmptyMessage(0);
                        Thread.sleep(AppData.GetInstance(Alert.this)
                                .getInterval() * 1000);
                    }
                } catch (InterruptedException e) {
                    // An interrupt from onDestroy ends up here, because sleep throws once the flag
                    // is set, and run returns, which ends polling.
                    e.printStackTrace();
                }
            }
        });
        getThread.start();
    }

    @Override
    public void onDestroy() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancelAll();
        // getThread is still null if onStart never ran.
        if (getThread != null) {
            getThread.interrupt();
        }
        super.onDestroy();
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the service, and handleMessage runs there rather than on the polling thread.
     */
    private Handler mhandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                // Category 0 comes back in onWebServiceReceive, which only processes that
                // category.
                WebService ws = new WebService(Alert.this, 0, false,
                        "GetAlarmNew");
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("userId", AppData.GetInstance(Alert.this).getUserId());
                params.put("loginId", AppData.GetInstance(Alert.this).getLoginId());
                // This is an empty string on the first poll; later polls send the Time saved from
                // the previous response.
                params.put("time", time);
                ws.addWebServiceListener(Alert.this);
                Log.i("time", time);
                ws.SyncGet(params);
            } catch (Exception e) {
                // A failure while building or sending the request is only logged; the next tick
                // tries again.
                e.printStackTrace();
            }

        }

    };

    @Override
    public void onWebServiceReceive(String action, int category, String result) {
        // Empty or null responses are dropped, leaving time and alarmId unchanged.
        if (TextUtils.isEmpty(result)) {
            return;
        }
        try {
            JSONObject jobj = new JSONObject(result);
            // Any Result other than 1 ends processing; a missing key or malformed JSON throws
            // JSONException, which is caught and logged below.
            int res = jobj.getInt("Result");
            if (res != 1) {
                return;
            }
            // This is read before the category check, so a response without "List" is rejected for
            // every category.
            JSONArray jarr = jobj.getJSONArray("List");
            if (category == 0) {
                // Saved before the items are examined, so the next poll's time moves forward even
                // when nothing is posted.
                time = jobj.getString("Time");
                for (int i = 0; i < jarr.length(); i++) {
                    JSONObject item = jarr.getJSONObject(i);


                    // Example: with alarmId 57 and a list whose first id is 57, the loop stops at
                    // once and nothing is posted.
                    if (alarmId == item.getInt("AlarmRecordId")) {//去除重复
                        break;
                    }

                    // If the first item does not match, alarmId becomes its id, so later items in
                    // the same pass are compared with this new value.
                    if (i == 0) {
                        alarmId = item.getInt("AlarmRecordId");
                    }

                    // Each of twelve AlarmType strings is paired with its own AppData switch. An
                    // item passes only when its type equals one of them and that switch is on;
                    // items of any other type are skipped.
                    if ((item.getString("AlarmType").equals("应急报警") && AppData
                            .GetInstance(this).getAlarmEmergency())
                            || (item.getString("AlarmType").equals("低电报警") && AppData
                            .GetInstance(this).getAlarmLowPower())
                            || (item.getString("AlarmType").equals("断电报警") && AppData
                            .GetInstance(this).getAlarmPower())
                            || (item.getString("AlarmType").equals("震动报警") && AppData
                            .GetInstance(this).getAlarmVibration())
                            || (item.getString("AlarmType").equals("超速报警") && AppData
                            .GetInstance(this).getAlarmSpeeding())
                            || (item.getString("AlarmType").equals("离省报警") && AppData
                            .GetInstance(this).getAlarmLeaveProvince())
                            || (item.getString("AlarmType").equals("电子围栏") && AppData
                            .GetInstance(this).getAlarmElectronicFence())
                            || (item.getString("AlarmType").equals("上线报警") && AppData
                            .GetInstance(this).getAlarmOnLine())
                            || (item.getString("AlarmType").equals("行驶报警") && AppData
                            .GetInstance(this).getAlarmDrive())
                            || (item.getString("AlarmType").equals("停车报警") && AppData
                            .GetInstance(this).getAlarmPark())
                            || (item.getString("AlarmType").equals("开盖报警") && AppData
                            .GetInstance(this).getAlarmUncap())
                            || (item.getString("AlarmType").equals("拆除报警") && AppData
                            .GetInstance(this).getAlarmDismantle())) {
                        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                        // Its contentIntent and defaults are reused below. The notification
                        // actually posted is builderNotification.
                        Notification notification = new Notification(
                                R.mipmap.ic_launcher, "星途定位",
                                System.currentTimeMillis());
                        // 通知不能持久提示
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;

                        // Vibration and sound are each added only when the matching AppData
                        // setting is on; with both off, the alert is silent.
                        if (AppData.GetInstance(this).getAlarmShake()) {
                            notification.defaults |= Notification.DEFAULT_VIBRATE;
                        }
                        if (AppData.GetInstance(this).getAlarmSound()) {
                            notification.defaults |= Notification.DEFAULT_SOUND;
                        }

                        // Opens AlarmList with an empty search, no type filter and status "0",
                        // using the same extra keys that AlarmFilterActivity returns.
                        final Intent intent = new Intent();
                        intent.putExtra("search", "");
                        intent.putExtra("alarmType", "");
                        intent.putExtra("status", "0");
                        intent.setClass(this, AlarmList.class);

                        alertIndex++;
                        notification.contentIntent = PendingIntent.getActivity(
                                this, alertIndex, intent, 0);

                        // The title is the trimmed SN unless Car is non-empty. For example, Car
                        // "X", CarOwner "", CarModel "M" and SN "A1" give "X[M,A1]"; an empty
                        // owner or model is left out.
                        String title = item.getString("SN").trim();

                        String car = item.getString("Car").length() > 0 ? item.getString("Car").trim() : null;
                        if (car != null) {
                            title = car + "[";
                            if (item.getString("CarOwner").length() > 0) {
                                title += item.getString("CarOwner").trim() + ",";
                            }
                            if (item.getString("CarModel").length() > 0) {
                                title += item.getString("CarModel").trim() + ",";
                            }
                            title += item.getString("SN").trim() + "]";
                        }

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                                this);
                        builder.setContentTitle(title)
                                .setContentText(
                                        item.getString("AlarmType") + " "
                                                + item.getString("STime"))
                                .setSmallIcon(
                                        R.mipmap.ic_launcher);
                        Intent notificationIntent = new Intent(this, AlarmList.class);
                        builder.setContentIntent(notification.contentIntent);
                        Notification builderNotification = builder.build();
                        // The flag dismisses the alert when it is tapped; onDestroy also cancels
                        // it through cancelAll.
                        builderNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                        builderNotification.defaults = notification.defaults;
                        manager.notify(messageNotificationID, builderNotification);

                        // Raised only after notify, so the alert just posted keeps its id and the
                        // next one gets a new id.
                        messageNotificationID++;

                        // Returns after the first posted alert, so later items in the same list
                        // are not shown.
                        return;
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
