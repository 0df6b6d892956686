/*
 * Logs in on the older Login screen against a StubServer that is started fresh for each test. Most
 * tests then open one side-menu job from Main and check what it stores in AppData, what it shows
 * or what it starts. logIn is static so that InstallJobsTest can reuse it, and menu chains it with
 * opening the menu and pressing one button, returning the screen that starts. Several expected
 * values are fetched through AppTestSupport.get from the same endpoints the screens call, so the
 * checks follow the server's data rather than fixed figures. The Alert test builds the service
 * from the intent that login started and reads the notification it posts.
 */
package com.fw.gps.by.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fw.gps.AppTestSupport;
import com.fw.gps.by.activity.Login;
import com.fw.gps.by.activity.Main;
import com.fw.gps.by.service.Alert;
import com.fw.gps.chezaixian.R;
import com.fw.gps.util.AppData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The older interface's side-menu jobs and the Alert service, each started from Main. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private StubServer server;
    /**
     * The AppData singleton that the screens read and write, used here both to preset switches and
     * to check what was saved.
     */
    private AppData data;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        data = AppData.GetInstance(app);
    }

    @After
    public void tearDown() {
        AppTestSupport.stop(server);
    }

    /** Logs in on the older login screen and returns the Main it opens. */
    static Main logIn(StubServer server, String user, String password) throws Exception {
        Activity login = AppTestSupport.start(new Intent(RuntimeEnvironment.getApplication(), Login.class));
        ((EditText) login.findViewById(R.id.editText_Server)).setText(server.address());
        ((EditText) login.findViewById(R.id.editText_UserName)).setText(user);
        ((EditText) login.findViewById(R.id.editText_Password)).setText(password);
        login.findViewById(R.id.button_Login).performClick();
        // A successful login starts Main, and startNext returns that started screen.
        return AppTestSupport.startNext();
    }

    /**
     * Each call logs in again, so every screen opened this way starts from a new Main.
     */
    private <T extends Activity> T menu(int button) throws Exception {
        Main main = logIn(server, "demo", "123456");
        main.findViewById(R.id.button_menu).performClick();
        main.findViewById(button).performClick();
        return AppTestSupport.startNext();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Builds row i straight from the adapter with no parent layout pass, so rows can be checked
     * even if the ListView has not laid them out.
     */
    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    @Test
    public void settingStoresIntervalAndAlarmSwitches() throws Exception {
        Activity setting = menu(R.id.button_setting);
        ((Spinner) setting.findViewById(R.id.spinner_interval)).setSelection(2);
        setting.findViewById(R.id.checkBox_Speeding).performClick();
        setting.findViewById(R.id.checkBox_Park).performClick();
        setting.findViewById(R.id.button_save).performClick();
        // Saving finishes the screen at once without waiting on the server.
        assertTrue(setting.isFinishing());
        assertEquals(30, data.getInterval());
        assertTrue(data.getAlarmSpeeding());
        assertFalse(data.getAlarmPark());
    }

    @Test
    public void passwordChangeLetsTheNewPasswordLogIn() throws Exception {
        Activity password = menu(R.id.button_password);
        ((EditText) password.findViewById(R.id.editText_password)).setText("123456");
        ((EditText) password.findViewById(R.id.editText_newpassword)).setText("abc789");
        ((EditText) password.findViewById(R.id.editText_newpassword2)).setText("abc789");
        password.findViewById(R.id.button_save).performClick();
        AppTestSupport.idleUntil(password::isFinishing);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        // The login endpoint must now give Result 0 for the old password, while the new password
        // reaches Main below.
        assertEquals(0, AppTestSupport.get("LoginByUserNamew?userName=demo&passWord=123456").getInt("Result"));
        assertTrue(logIn(server, "demo", "abc789") instanceof Main);
    }

    @Test
    public void aboutShowsTheServersTextAndTheVersion() throws Exception {
        Activity about = menu(R.id.button_about);
        // The expected content is the server's About message followed by a version line, queried
        // with the same userId and loginId the screen sends.
        String expected = AppTestSupport.get("About?userId=" + data.getUserId() + "&loginId=" + data.getLoginId())
                .getString("Message") + "\n版本号：1.0.03280855";
        AppTestSupport.idleUntil(() -> expected.equals(text(about.getWindow().getDecorView(), R.id.textView_Content)));
    }

    @Test
    public void alarmFiltersListTheMatchingAlarms() throws Exception {
        Activity alarm = menu(R.id.button_alarm);
        ((EditText) alarm.findViewById(R.id.editText_search)).setText("粤B");
        ((Spinner) alarm.findViewById(R.id.spinner_alarmtype)).setSelection(3);
        ((Spinner) alarm.findViewById(R.id.spinner_alarmstatus)).setSelection(0);
        alarm.findViewById(R.id.button_save).performClick();
        Activity list = AppTestSupport.startNext();
        Intent in = list.getIntent();
        // The spinner positions become alarmType=3 and an empty status, and 粤B is sent UTF-8
        // URL-encoded. start is copied from the intent the list screen received, so the expected
        // query matches what the filter sent.
        JSONObject expected = AppTestSupport.get("GetAlarmList?userId=" + data.getUserId() + "&loginId="
                + data.getLoginId() + "&search=%E7%B2%A4B&alarmType=3&status=&start=" + in.getStringExtra("start")
                + "&end=&pageindex=1&pagesize=20");
        ListView rows = list.findViewById(R.id.listView);
        // Waits until the list holds the server's Total, then checks that Total is 2.
        AppTestSupport.idleUntil(() -> rows.getAdapter().getCount() == expected.getInt("Total"));
        assertEquals(2, rows.getAdapter().getCount());
        JSONObject first = expected.getJSONArray("List").getJSONObject(0);
        // The first row shows the type's name, the car followed by owner, model and SN in
        // brackets, and the start time after 开始:.
        assertEquals("断电报警", text(row(rows, 0), R.id.textView_alarmType));
        assertEquals(first.getString("Car") + "[" + first.getString("CarOwner") + "," + first.getString("CarModel")
                + "," + first.getString("SN") + "]", text(row(rows, 0), R.id.textView_name));
        assertEquals("开始:" + first.getString("STime"), text(row(rows, 0), R.id.textView_start));
    }

    @Test
    public void alarmListsLapsedSessionClosesTheFilterScreenToo() throws Exception {
        Activity alarm = menu(R.id.button_alarm);
        // Replacing the login id makes the list screen's request fail as a lapsed session.
        data.setLoginId("lapsed");
        alarm.findViewById(R.id.button_save).performClick();
        ShadowActivity.IntentForResult next = shadowOf(alarm).getNextStartedActivityForResult();
        // Android hands a result back only to a screen that asked for one (a request code >= 0)
        assertTrue(next.requestCode >= 0);
        // The list screen finishes itself, and passing its result code into the filter screen must
        // finish that screen too, with result code 1001.
        Activity list = AppTestSupport.start(next.intent);
        AppTestSupport.idleUntil(list::isFinishing);
        shadowOf(alarm).callOnActivityResult(next.requestCode, shadowOf(list).getResultCode(), null);
        assertTrue(alarm.isFinishing());
        assertEquals(1001, shadowOf(alarm).getResultCode());
    }

    @Test
    public void alertServiceNotifiesEnabledAlarmTypesAndOpensPendingAlarms() throws Exception {
        // Shake on and sound off should give a notification whose defaults are vibrate alone, as
        // checked below.
        data.setAlarmShake(true);
        data.setAlarmSound(false);
        logIn(server, "demo", "123456");
        // Login starts the service by action. Resolving it through the package manager checks that
        // the manifest maps MY_ALERT to Alert.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.fw.gps.by.service.MY_ALERT", started.getAction());
        assertEquals(Alert.class.getName(), app.getPackageManager().resolveService(started, 0).serviceInfo.name);
        // Builds the service from the intent that was started and delivers one start command, with
        // flags 0 and startId 1.
        ServiceController<Alert> alert = Robolectric.buildService(Alert.class, started).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected, because only the enabled alarm type may produce
        // one.
        AppTestSupport.idleUntil(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // 超速报警 (the newest pending alarm) is switched off by default; 断电报警 is on
        assertEquals("粤B78901[黄敏,多利卡,868120145230007]", shadowOf(n).getContentTitle().toString());
        assertTrue(shadowOf(n).getContentText().toString().startsWith("断电报警 "));
        assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);

        // The notification's content intent opens the alarm list, which must show four pending
        // alarms.
        Activity list = AppTestSupport.start(shadowOf(n.contentIntent).getSavedIntent());
        ListView rows = list.findViewById(R.id.listView);
        AppTestSupport.idleUntil(() -> rows.getAdapter().getCount() == 4);
        assertEquals("待处理", text(row(rows, 3), R.id.textView_status));
        alert.destroy();
    }

    @Test
    public void offlineMapDownloadsPausesAndRemovesACity() throws Exception {
        // Row 6 of the city list is 深圳市. Confirming its dialog starts a download, which then
        // appears in the local list.
        Activity map = menu(R.id.button_map);
        ListView cities = map.findViewById(R.id.allcitylist);
        assertEquals("深圳市", text(row(cities, 6), R.id.textView_title));
        shadowOf(cities).performItemClick(6);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        map.findViewById(R.id.localButton).performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.localmap_layout).getVisibility());
        ListView local = map.findViewById(R.id.localmaplist);
        Adapter adapter = local.getAdapter();
        assertEquals(1, adapter.getCount());
        View city = row(local, 0);
        // A city that is downloading offers 暂停. Pressing it pauses the download, and a freshly
        // built row then offers 开始 instead.
        assertEquals("深圳市", text(city, com.fw.commonlib.R.id.title));
        assertEquals("暂停", text(city, R.id.start));
        city.findViewById(R.id.start).performClick();
        assertEquals("开始", text(row(local, 0), R.id.start));
        // Remove takes effect once the main looper has run. The adapter is kept from before, so
        // its count shows that the entry was dropped.
        row(local, 0).findViewById(R.id.remove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, adapter.getCount());
    }
}
