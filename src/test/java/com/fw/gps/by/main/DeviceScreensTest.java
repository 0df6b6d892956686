/*
 * Exercises the per-device screens for device 1 against StubServer. Each test logs in as demo and
 * starts the screen from the intent Device's tab host holds for a tab. It then compares what the
 * screen shows with what the test reads from the same server endpoints, using the same session.
 * Location fixes are set through LocationClient.setCurrentFix and cleared after each test,
 * together with the started screens and the server. DeviceTracking.activityList is static, so it
 * is emptied first, and the membership checks then see only this test's screens.
 */
package com.fw.gps.by.main;

import static com.fw.gps.AppTestSupport.get;
import static com.fw.gps.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.MapView;
import com.fw.gps.AppTestSupport;
import com.fw.gps.by.activity.BNDemoGuideActivity;
import com.fw.gps.by.activity.Device;
import com.fw.gps.by.activity.DeviceCommand;
import com.fw.gps.by.activity.DeviceCommandSend;
import com.fw.gps.by.activity.DeviceHistoryView;
import com.fw.gps.by.activity.DeviceInfo;
import com.fw.gps.by.activity.DeviceTracking;
import com.fw.gps.by.activity.DeviceTrackingNav;
import com.fw.gps.chezaixian.R;
import com.fw.gps.util.AppData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

import stubserver.StubServer;

/** Device (the tabs Main opens for a car) and the screens its tabs lead to, for device 1 (粤B12345). */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    /**
     * Query prefix for direct server calls, built from the login reply so the test reads the data
     * the app's session sees.
     */
    private String session;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        // A static list that earlier tests may have filled. Without clearing it, the contains and
        // not-contains checks could pass or fail on stale screens.
        DeviceTracking.activityList.clear();
        JSONObject login = AppTestSupport.logIn("demo", "123456");
        session = "userId=" + login.getString("UserId") + "&loginId=" + login.getString("LoginId");
    }

    @After
    public void tearDown() {
        // Clears the fix so the next test starts without one.
        LocationClient.setCurrentFix(null);
        AppTestSupport.stop(server);
    }

    @Test
    public void trackingTabFollowsTheCarAndPlansARoute() throws Exception {
        // The tracking tab is started with external storage mounted, these permissions granted and
        // a fix at latitude 22.54, longitude 114.05.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        LocationClient.setCurrentFix(new BDLocation(22.54, 114.05, 10, 0));
        DeviceTracking tracking = AppTestSupport.start(tab("TAB_Monitor"));

        // The first entry of the tracking list for device 1 is what the tab should show.
        JSONObject car = get("GetDeviceTracking?" + session + "&selectedDevice=1").getJSONArray("List").getJSONObject(0);
        TextView carInfo = tracking.findViewById(R.id.textView_CarInfo);
        // The label fills only after the tab's request returns and its result is posted to the
        // main looper, so the test idles until it matches.
        idleUntil(() -> car.getString("Car").equals(carInfo.getText().toString()));
        // The car label is also kept in AppData.
        assertEquals(car.getString("Car"), AppData.GetInstance(app).getTrackCarInfo());
        String popup = ((TextView) tracking.findViewById(R.id.textcache)).getText().toString();
        assertTrue(popup, popup.startsWith("粤B12345[张伟,卡罗拉]\n最后定位:" + car.getString("StateTime")));

        // The navigation button starts BNDemoGuideActivity with ComeFrom 2 and the car's latitude
        // and longitude as OldEndX and OldEndY.
        tracking.findViewById(R.id.button_navi).performClick();
        Intent guide = nextIntent();
        assertEquals(BNDemoGuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(1, guide.getIntExtra("DeviceId", 0));
        assertEquals(2, guide.getIntExtra("ComeFrom", 0));
        assertEquals(car.getDouble("StateBLat"), guide.getDoubleExtra("OldEndX", 0), 1e-6);
        assertEquals(car.getDouble("StateBLng"), guide.getDoubleExtra("OldEndY", 0), 1e-6);
        Activity screen = AppTestSupport.start(guide);
        String text = ((TextView) screen.findViewById(R.id.textView_Content)).getText().toString();
        // The start point lists longitude first: the fix 22.54, 114.05 gives "(114.05, 22.54,
        // BD09LL)".
        assertTrue(text, text.startsWith("起点：我的位置 (114.05, 22.54, BD09LL)"));
        // The guide screen adds itself to the same static list the tracking screens use.
        assertTrue(DeviceTracking.activityList.contains(screen));
    }

    @Test
    public void aClosedTrackingTabLeavesTheScreenList() throws Exception {
        // Built without AppTestSupport.start, so this test drives the whole lifecycle itself.
        // Destroying the screen must drop it from the list.
        ActivityController<DeviceTracking> tracking = Robolectric.buildActivity(DeviceTracking.class, tab("TAB_Monitor")).setup();
        assertTrue(DeviceTracking.activityList.contains(tracking.get()));
        tracking.pause().stop().destroy();
        assertFalse(DeviceTracking.activityList.contains(tracking.get()));
    }

    @Test
    public void infoTabShowsTheDeviceAndCommandsReachTheServer() throws Exception {
        DeviceInfo info = AppTestSupport.start(tab("TAB_Info"));
        // This device record is the expected value for most of the fields below.
        JSONObject d = get("GetTheDevice?" + session + "&deviceId=1");
        // The serial number is used as the sign that the reply has arrived. The other fields are
        // then read at once, without waiting.
        idleUntil(() -> d.getString("SN").equals(text(info, R.id.textView_sn)));
        assertEquals(d.getString("Group"), text(info, R.id.textView_group));
        assertEquals(d.getString("StateTime"), text(info, R.id.textView_locationtime));
        assertEquals(d.getString("StateStatus"), text(info, R.id.textView_devicestatus));
        // Car status and service type are compared with fixed text, not with a field of d.
        assertEquals("启动行驶", text(info, R.id.textView_carstatus));
        assertEquals(d.getString("DeviceType"), text(info, R.id.textView_devicetype));
        assertEquals(d.getString("Car"), text(info, R.id.textView_car));
        assertEquals(d.getString("CarOwner"), text(info, R.id.textView_carowner));
        assertEquals(d.getString("CarSalesmanName"), text(info, R.id.textView_salesman));
        assertEquals("租用", text(info, R.id.textView_servicetype));
        assertEquals(d.getString("EndDate"), text(info, R.id.textView_serviceend));

        // The command button opens DeviceCommand with the device id, and the type id as a string.
        info.findViewById(R.id.button_command).performClick();
        Intent open = nextIntent();
        assertEquals(1, open.getIntExtra("DeviceId", 0));
        assertEquals(d.getString("DeviceTypeId"), open.getStringExtra("DeviceTypeId"));
        DeviceCommand history = AppTestSupport.start(open);
        ListView rows = history.findViewById(R.id.listView);
        JSONArray sent = get("CommandList?" + session + "&deviceId=1").getJSONArray("List");
        // Waits until the list has one row per command the server lists for device 1.
        idleUntil(() -> rows.getAdapter().getCount() == sent.length());
        // Row 0's status is compared with the status of the server list's last entry.
        assertEquals(sent.getJSONObject(sent.length() - 1).getString("Status"),
                text(rows.getAdapter().getView(0, null, rows), R.id.textView_status));

        history.findViewById(R.id.button_command).performClick();
        DeviceCommandSend send = AppTestSupport.startNext();
        ListView menu = send.findViewById(R.id.listView);
        // The send screen loads a menu of 10 commands, of which position 2 is 断油电.
        idleUntil(() -> menu.getAdapter().getCount() == 10);
        assertEquals("断油电", text(menu.getAdapter().getView(2, null, menu), R.id.textView_name));
        // Clicks position 2 without a row view, then confirms the dialog's positive button.
        menu.performItemClick(null, 2, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sending happens off the main thread, so the test polls the server until its list is one
        // entry longer.
        idleUntil(() -> get("CommandList?" + session + "&deviceId=1").getJSONArray("List").length() == sent.length() + 1);
        JSONArray now = get("CommandList?" + session + "&deviceId=1").getJSONArray("List");
        JSONObject cut = now.getJSONObject(now.length() - 1);
        // The new entry is type "3" with content "1", and afterwards the device's car status names
        // the command.
        assertEquals("3", cut.getString("Type"));
        assertEquals("1", cut.getString("Content"));
        assertTrue(get("GetTheDevice?" + session + "&deviceId=1").getString("StateCarStatus").contains("断油电"));
    }

    @Test
    public void historyViewPlaysTheLastFiveKilometres() throws Exception {
        Activity history = AppTestSupport.start(tab("TAB_History"));
        history.findViewById(R.id.radioButton_lastfivekilometers).performClick();
        history.findViewById(R.id.mychildhistory_button).performClick();
        Intent open = nextIntent();
        DeviceHistoryView view = AppTestSupport.start(open);
        // The same five-kilometre query for the range the intent carries. Its times are
        // URL-encoded because they hold a space and a slash.
        JSONArray points = get("GetHistoryListBy5Km?" + session + "&deviceId=1&km=5&startTime="
                + URLEncoder.encode(open.getStringExtra("start"), "UTF-8") + "&endTime="
                + URLEncoder.encode(open.getStringExtra("end"), "UTF-8")).getJSONArray("List");
        SeekBar position = view.findViewById(R.id.seekBar_play);
        // One seek step per point, so the maximum is the point count minus one, e.g. 20 points
        // give 19. A matching maximum means the points have loaded.
        idleUntil(() -> position.getMax() == points.length() - 1);

        // Moving to point 3 must update the popup text and centre the map on that point. The
        // latitude is compared in E6 units, BLat × 1e6 truncated to int.
        position.setProgress(3);
        JSONObject p = points.getJSONObject(3);
        assertEquals("定位时间:" + p.getString("Time") + "\n车辆状态:" + p.getString("Status") + "  速度:"
                + p.getString("Speed") + "km/h\n记录时间:" + p.getString("CreateTime") + "\n", text(view, R.id.textcache));
        MapView map = view.findViewById(R.id.bmapsView);
        assertEquals((int) (p.getDouble("BLat") * 1e6), map.getMapCenter().getLatitudeE6());

        ((SeekBar) view.findViewById(R.id.seekBar_Speed)).setProgress(100);
        CheckBox play = view.findViewById(R.id.checkBox_play);
        // While replay runs at the fastest speed set above, the position bar is disabled.
        play.performClick();
        assertFalse(position.isEnabled());
        // The bar moving past 6 without a touch shows the replay advances on the main looper.
        idleUntil(() -> position.getProgress() > 6);
        // On a busy machine the replay may already have reached its end, which stops it.
        if (play.isChecked()) {
            play.performClick();
        }
        // Once replay stops, whether by the click or by reaching the end, the bar is enabled again
        // and the popup matches the point under it.
        assertTrue(position.isEnabled());
        JSONObject q = points.getJSONObject(position.getProgress());
        assertTrue(text(view, R.id.textcache).startsWith("定位时间:" + q.getString("Time")));
    }

    @Test
    public void trackingNavFollowsTheCar() throws Exception {
        // A failed fix: the location SDK gives its placeholder coordinates.
        LocationClient.setCurrentFix(new BDLocation(Double.MIN_VALUE, Double.MIN_VALUE, 0, 0));
        // Nothing in the app starts DeviceTrackingNav; it is opened as its code expects.
        Activity nav = AppTestSupport.start(new Intent(app, DeviceTrackingNav.class).putExtra("DeviceId", 1));
        // The record the popup and the marker label are checked against.
        JSONObject car = get("GetDeviceTracking?" + session + "&selectedDevice=1").getJSONArray("List").getJSONObject(0);
        // The popup with textcache is added to the map with the first reply.
        idleUntil(() -> nav.findViewById(R.id.textcache) != null && text(nav, R.id.textcache).startsWith("粤B12345[张伟,卡罗拉]\n最后定位:" + car.getString("StateTime")));
        // The marker label shows the plate alone.
        assertEquals("粤B12345", text(nav, R.id.textView_map_item));
        nav.findViewById(R.id.button_navi).performClick();
        // With the placeholder fix, the navigation button only shows this toast.
        assertEquals("暂未定位到自己的位置，请稍后再试", ShadowToast.getTextOfLatestToast());
        // The looper is idled after the new fix so the screen can take it in before the second
        // click.
        LocationClient.setCurrentFix(new BDLocation(22.54, 114.05, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // It hands the route to the Baidu Map app, which is not installed here: nothing opens.
        nav.findViewById(R.id.button_navi).performClick();
        // No activity intent is recorded, since nothing in the test environment can take the
        // route.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * The intent Device builds for one of its tabs. Robolectric's ShadowTabHost keeps the tabs' specs
     * but starts no tab activity, so a test starts it from this intent.
     */
    private Intent tab(String tag) throws Exception {
        // Each call starts a new Device screen through start(), so tearDown closes it too.
        Device device = AppTestSupport.start(new Intent(app, Device.class).putExtra("DeviceId", 1));
        ShadowTabHost tabs = Shadow.extract(device.getTabHost());
        Intent content = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(tabs.getSpecByTag(tag))).getContentAsIntent();
        // Each tab's intent must carry the device id Device was started with.
        assertEquals(1, content.getIntExtra("DeviceId", 0));
        return content;
    }

    /**
     * Like AppTestSupport.startNext, but returns the intent without starting it, so extras can be
     * checked first or the screen built later.
     */
    private Intent nextIntent() throws Exception {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Reads the text of a TextView by id within a whole screen.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The same, within one rendered list row.
     */
    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
