/*
 * Opens DeviceActivity for device 1 (粤B12345) from the device tree, or directly by intent, and
 * checks each tab against the stub server: tracking and navigation, trace replay and parking
 * marks, the info fields, sending commands and their history, and the way in from an alarm row.
 * Each test starts the server and logs in, refreshing the session string shared with
 * DeviceListTest. Expected values come from the server's own replies or from edits to its store
 * made before the screen queries. Map checks read the MapView's child views and compare their geo
 * points as truncated millionths of a degree.
 */
package com.fw.gps.chezaixian.ui.devices;

import static com.fw.gps.AppTestSupport.get;
import static com.fw.gps.AppTestSupport.idleUntil;
import static com.fw.gps.chezaixian.ui.devices.DeviceListTest.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.AppTestSupport;
import com.fw.gps.by.activity.BNDemoGuideActivity;
import com.fw.gps.chezaixian.R;
import com.fw.gps.chezaixian.ui.activity.DeviceActivity;
import com.fw.gps.chezaixian.ui.activity.DeviceHistoryCommandActivity;
import com.fw.gps.chezaixian.ui.activity.DeviceListActivity;
import com.fw.gps.chezaixian.ui.activity.MainActivity;
import com.fw.gps.util.WebService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.List;

import stubserver.Store;
import stubserver.StubServer;

/** DeviceActivity opened by a long press on 粤B12345 in the device list, tab by tab. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTabsTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        JSONObject login = AppTestSupport.logIn("demo", "123456");
        // Writes DeviceListTest's static session, which the direct queries in these tests use.
        session = "userId=" + login.getString("UserId") + "&loginId=" + login.getString("LoginId");
    }

    @After
    public void tearDown() {
        // The fix is held in a static of the location client, so it is cleared here to keep one
        // test's fix out of the next.
        LocationClient.setCurrentFix(null);
        AppTestSupport.stop(server);
    }

    private DeviceActivity openCar() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceListActivity devices = DeviceListTest.openTree(main);
        ListView list = devices.findViewById(R.id.listView);
        // Calls the long-click listener directly on row 2, the first car under the expanded
        // subgroup, so no touch or layout is needed; the view argument is null.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        DeviceActivity device = AppTestSupport.startNext();
        assertEquals(1, device.getIntent().getIntExtra("DeviceId", 0));
        assertEquals("粤B12345", device.getIntent().getStringExtra("navi_title"));
        return device;
    }

    private static String text(DeviceActivity device, int id) {
        return ((TextView) device.findViewById(id)).getText().toString();
    }

    @Test
    public void trackingFollowsTheCarAndPlansTheWayToIt() throws Exception {
        // Storage and permissions are set before the screen is built, so the navigation path the
        // test follows has them from the start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // a failed fix, with the location SDK's placeholder coordinates, is not the user's position
        LocationClient.setCurrentFix(new BDLocation(Double.MIN_VALUE, Double.MIN_VALUE, 0, 0));
        JSONObject car = get("GetDeviceTracking?" + session + "&selectedDevice=1").getJSONArray("List").getJSONObject(0);
        DeviceActivity device = openCar();
        // Waits until the popup's title view has been created before any title or text is read.
        idleUntil(() -> device.findViewById(R.id.tv_pop_title) != null);
        assertEquals("粤B12345", text(device, R.id.tv_titile));
        assertEquals("粤B12345", text(device, R.id.textView_map_item));
        assertEquals("粤B12345[张伟,卡罗拉]", text(device, R.id.tv_pop_title));
        assertTrue(text(device, R.id.textcache).startsWith("最后定位:" + car.getString("StateTime") + "\n"));
        assertTrue(text(device, R.id.textcache).contains("当前地址:" + car.getString("StateAddress")));
        MapView map = device.findViewById(R.id.bmapsView);
        // The map center is held in integer millionths of a degree, so the expected latitude is
        // truncated the same way: 22.6 becomes 22600000.
        assertEquals((int) (car.getDouble("StateBLat") * 1e6), map.getMapCenter().getLatitudeE6());

        device.findViewById(R.id.button_navi).performClick();
        // A one-slot array lets the lambda store the intent it found, since a lambda cannot assign
        // a local variable.
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        Intent route = next[0];
        assertEquals(BNDemoGuideActivity.class.getName(), route.getComponent().getClassName());
        assertEquals(1, route.getIntExtra("DeviceId", 0));
        assertEquals(2, route.getIntExtra("ComeFrom", 0));
        // The route's old end is the car's position, latitude as X and longitude as Y, compared
        // within a millionth of a degree.
        assertEquals(car.getDouble("StateBLat"), route.getDoubleExtra("OldEndX", 0), 1e-6);
        assertEquals(car.getDouble("StateBLng"), route.getDoubleExtra("OldEndY", 0), 1e-6);
        assertTrue(route.getSerializableExtra("routePlanNode").toString().startsWith("百度大厦"));
    }

    @Test
    public void trackingClosesAndRefreshesBeforeAnyReply() throws Exception {
        // Port 1 on the loopback address has no server, so no request sent by the screen can get a
        // reply.
        WebService.Server = "127.0.0.1:1"; // nothing answers there
        DeviceActivity device = AppTestSupport.start(new Intent(RuntimeEnvironment.getApplication(), DeviceActivity.class)
                .putExtra("DeviceId", 1).putExtra("navi_title", "粤B12345"));
        // Refresh and then back are pressed while requests are still outstanding; the screen must
        // finish anyway.
        device.findViewById(R.id.iv_right).performClick();
        device.findViewById(R.id.iv_back).performClick();
        assertTrue(device.isFinishing());
    }

    @Test
    public void traceReplaysTodayAndTheLastFiveKilometres() throws Exception {
        DeviceActivity device = openCar();
        device.findViewById(R.id.tv_device_tab_trace).performClick();
        // The tab asks for today, from 00:00:00 to the minute it opened; the test asks for the same.
        Fragment trace = device.getSupportFragmentManager().findFragmentById(R.id.device_fragment_container);
        // Page size 10000 lets a single page hold the whole range, so one query returns every
        // point the tab shows.
        String range = "&deviceId=1&pageindex=1&pagesize=10000&startTime="
                + URLEncoder.encode(field(trace, "start"), "UTF-8") + "&endTime=" + URLEncoder.encode(field(trace, "end"), "UTF-8");
        JSONArray today = get("GetHistoryListByDeviceId?" + session + range).getJSONArray("List");
        // The five-kilometre query reuses the same range with km=5 added.
        JSONArray near = get("GetHistoryListBy5Km?" + session + range + "&km=5").getJSONArray("List");
        MapView map = device.findViewById(R.id.bmapsView);
        SeekBar play = device.findViewById(R.id.seekBar_play);
        CheckBox playing = device.findViewById(R.id.checkBox_play);
        if (today.length() == 0) {
            // In the first minute after midnight the day has no point yet.
            idleUntil(() -> "未获取到任何数据".equals(ShadowToast.getTextOfLatestToast()));
        } else {
            idleUntil(() -> marked(map, today));
            // The seek bar has one step per point, so a day of n points gives a maximum of n - 1.
            assertEquals(today.length() - 1, play.getMax());
            playing.performClick();
            // Waits for two steps of playback, or fewer on a short day: with three points max and
            // step are both 2, with one point both are 0.
            int step = Math.min(2, play.getMax());
            idleUntil(() -> play.getProgress() >= step);
            // The point at the current progress gives the time the popup text must start with.
            String time = today.getJSONObject(play.getProgress()).getString("Time");
            // A day of one point has nothing to move to, so no point is shown.
            assertTrue(step == 0 || text(device, R.id.textcache).startsWith("定位时间:" + time + "\n"));
            // Stops playback if it has not reached the end, so it does not keep moving while the
            // next query runs.
            if (playing.isChecked()) {
                playing.performClick();
            }
        }

        // Opens the query options, picks the last five kilometres and submits, the same steps as
        // lastFiveKilometres.
        device.findViewById(R.id.tv_right).performClick();
        device.findViewById(R.id.radioButton_lastfivekilometers).performClick();
        device.findViewById(R.id.mychildhistory_button).performClick();
        // The query hides the marks at once; the reply puts them on the new line's ends.
        idleUntil(() -> marked(map, near));
        assertEquals(near.length() - 1, play.getMax());
        playing.performClick();
        idleUntil(() -> play.getProgress() >= 1);
        String time = near.getJSONObject(play.getProgress()).getString("Time");
        assertTrue(text(device, R.id.textcache).startsWith("定位时间:" + time + "\n"));
    }

    @Test
    public void traceMarksEachStopOfFiveMinutesOnceAQuery() throws Exception {
        // Edits the stub server's stored history for device 1 directly, so each later query
        // returns only the points added here.
        List<Store.Point> history = server.store().history.get(1);
        // Emptied before the screen opens, so the trace tab's first query for today finds nothing
        // and shows the no-data toast.
        history.clear();
        DeviceActivity device = openCar();
        device.findViewById(R.id.tv_device_tab_trace).performClick();
        idleUntil(() -> "未获取到任何数据".equals(ShadowToast.getTextOfLatestToast()));
        MapView map = device.findViewById(R.id.bmapsView);
        SeekBar play = device.findViewById(R.id.seekBar_play);
        CheckBox playing = device.findViewById(R.id.checkBox_play);
        // Two stops, at places 1 and 3; playing passes the second one's mark, which the line drew.
        int[][] first = {{60, 0, 30}, {55, 1, 0}, {50, 2, 30}, {45, 3, 0}, {35, 3, 0}, {30, 4, 30}};
        // A longer trace whose one stop, at place 12, lasts 62 minutes between two points.
        int[][] second = {{240, 6, 30}, {230, 7, 30}, {220, 8, 30}, {210, 9, 30}, {200, 10, 30}, {190, 11, 30},
                {170, 12, 0}, {108, 12, 0}, {100, 13, 30}};
        // Both traces are queried on the same open screen, so the final counts show what the
        // second query left on the map.
        for (int[][] points : new int[][][] {first, second}) {
            history.clear();
            for (int[] p : points) {
                point(history, p[0], p[1], p[2]);
            }
            lastFiveKilometres(device);
            // Waits for the seek bar to match the new trace, a maximum of 5 for the first and 8
            // for the second, as the sign that the reply arrived.
            idleUntil(() -> play.getMax() == points.length - 1);
            // Arrays are compared by identity, which picks out the first trace; it is played to
            // the end, where the play box must be unchecked.
            if (points == first) {
                playing.performClick();
                idleUntil(() -> play.getProgress() == play.getMax() && !playing.isChecked());
            }
        }
        // After the second query no visible parking mark is left at place 3 from the first, and
        // the stop at place 12 has exactly one.
        assertEquals(0, parkedAt(map, 3));
        assertEquals(1, parkedAt(map, 12));
    }

    private static void lastFiveKilometres(DeviceActivity device) {
        device.findViewById(R.id.tv_right).performClick();
        device.findViewById(R.id.radioButton_lastfivekilometers).performClick();
        device.findViewById(R.id.mychildhistory_button).performClick();
    }

    /** Adds a point to a device's history, minutes ago, at the k-th place of a line going north. */
    private static void point(List<Store.Point> history, int minutesAgo, int k, int speed) {
        Store.Point p = new Store.Point();
        // Times are set back from the wall clock in milliseconds: 60 minutes ago is 3,600,000 ms
        // earlier.
        p.time = System.currentTimeMillis() - minutesAgo * 60000L;
        // Places step north by 0.003 degrees at a fixed longitude: place 3 is at 22.609, place 12
        // at 22.636.
        p.lat = 22.6 + k * 0.003;
        p.lng = 114.05;
        p.speed = speed;
        p.gps = true;
        p.alarm = "";
        history.add(p);
    }

    /** The parking marks shown at the k-th place. */
    private static int parkedAt(MapView map, int k) {
        // Identifies the parking icon by its drawable's constant state, compared by identity.
        Drawable.ConstantState parking = map.getResources().getDrawable(R.drawable.history_parking).getConstantState();
        int shown = 0;
        for (int i = 0; i < map.getChildCount(); i++) {
            View mark = map.getChildAt(i);
            GeoPoint at = ((MapView.LayoutParams) mark.getLayoutParams()).point;
            // Only latitude is compared, since every test point shares one longitude; the expected
            // value is truncated to millionths as the map's geo points hold it.
            if (mark.getVisibility() == View.VISIBLE && mark instanceof ImageView && at != null
                    && ((ImageView) mark).getDrawable().getConstantState() == parking
                    && at.getLatitudeE6() == (int) ((22.6 + k * 0.003) * 1e6)) {
                shown++;
            }
        }
        return shown;
    }

    private static String field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there, not inherited.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(owner);
    }

    /** Whether the trace's marks are shown on the first and the last of the points. */
    private static boolean marked(MapView map, JSONArray points) throws Exception {
        // The array must not be empty, since index 0 and length - 1 must both exist; for one point
        // both checks look at the same place.
        return shownAt(map, points.getJSONObject(0)) && shownAt(map, points.getJSONObject(points.length() - 1));
    }

    private static boolean shownAt(MapView map, JSONObject point) throws Exception {
        for (int i = 0; i < map.getChildCount(); i++) {
            View mark = map.getChildAt(i);
            // Children without MapView layout params have no geo point and are skipped.
            GeoPoint at = mark.getLayoutParams() instanceof MapView.LayoutParams
                    ? ((MapView.LayoutParams) mark.getLayoutParams()).point : null;
            // Any visible child at the point counts, whatever its drawable; both coordinates are
            // compared as truncated millionths.
            if (mark.getVisibility() == View.VISIBLE && at != null
                    && at.getLatitudeE6() == (int) (point.getDouble("BLat") * 1e6)
                    && at.getLongitudeE6() == (int) (point.getDouble("BLng") * 1e6)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void infoShowsTheServersFields() throws Exception {
        // The device as the server returns it is fetched first, to compare each field the info tab
        // shows.
        JSONObject d = get("GetTheDevice?" + session + "&deviceId=1");
        DeviceActivity device = openCar();
        device.findViewById(R.id.tv_device_tab_info).performClick();
        // Waiting for the SN to appear waits for the info reply before any field is read.
        idleUntil(() -> text(device, R.id.textView_sn).equals(d.getString("SN")));
        // Pairs of server key and view id, the id kept as a string and parsed back; Car is checked
        // both in its own field and in the title bar.
        String[][] shown = {{"Group", "" + R.id.textView_group}, {"StateTime", "" + R.id.textView_locationtime},
                {"StateUpdateTime", "" + R.id.textView_updatetime}, {"StateStatus", "" + R.id.textView_devicestatus},
                {"DeviceType", "" + R.id.textView_devicetype}, {"Car", "" + R.id.textView_car},
                {"CarOwner", "" + R.id.textView_carowner}, {"CarModel", "" + R.id.textView_carmodel},
                {"CarSalesmanName", "" + R.id.textView_salesman}, {"StartDate", "" + R.id.textView_servicestart},
                {"EndDate", "" + R.id.textView_serviceend}, {"Car", "" + R.id.tv_titile}};
        for (String[] field : shown) {
            // The key is the assertion message, so a mismatch names the field.
            assertEquals(field[0], d.getString(field[0]), text(device, Integer.parseInt(field[1])));
        }
        // The car status is shown with ACC开 replaced by 启动行驶 and ACC关 by 熄火; service type 0 shows
        // 租用 and any other value 买断.
        assertEquals(d.getString("StateCarStatus").replace("ACC开", "启动行驶").replace("ACC关", "熄火"),
                text(device, R.id.textView_carstatus));
        assertEquals(d.getString("ServiceType").equals("0") ? "租用" : "买断", text(device, R.id.textView_servicetype));

        // A device without a car whose type has a short name.
        server.store().deviceTypes.put("1", "K1");
        DeviceActivity bare = AppTestSupport.start(new Intent(RuntimeEnvironment.getApplication(), DeviceActivity.class)
                .putExtra("DeviceId", 12).putExtra("navi_title", "868120145230012"));
        bare.findViewById(R.id.tv_device_tab_info).performClick();
        idleUntil(() -> text(bare, R.id.textView_sn).equals("868120145230012"));
        assertEquals("K1", text(bare, R.id.textView_devicetype));
    }

    @Test
    public void commandTabSendsAnInterval() throws Exception {
        DeviceActivity device = openCar();
        device.findViewById(R.id.tv_device_tab_command).performClick();
        ListView commands = device.findViewById(R.id.listView);
        // Ten commands are listed once the tab has loaded.
        idleUntil(() -> commands.getCount() == 10);
        // Position 0 opens the interval dialog, whose two fields get 20 and 600.
        commands.performItemClick(null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(0)).setText("20");
        ((EditText) form.getChildAt(1)).setText("600");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "回传间隔命令发送成功".equals(ShadowToast.getTextOfLatestToast()));
        // The newest sent command is the last in the server's list, and its type and both contents
        // must carry the dialog's values.
        JSONArray sent = get("CommandList?" + session + "&deviceId=1").getJSONArray("List");
        JSONObject last = sent.getJSONObject(sent.length() - 1);
        assertEquals("1", last.getString("Type"));
        assertEquals("20", last.getString("Content"));
        assertEquals("600", last.getString("Content2"));

        commands.performItemClick(null, 6, 6);
        AlertDialog apn = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) shadowOf(apn).getView()).getChildAt(0)).append("cmnet");
        apn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "设置APN命令发送成功".equals(ShadowToast.getTextOfLatestToast()));
        commands.performItemClick(null, 5, 5);
        AlertDialog ip = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout ipForm = (LinearLayout) shadowOf(ip).getView();
        ((EditText) ipForm.getChildAt(0)).append("gps.example.com");
        ((EditText) ipForm.getChildAt(1)).append("8090");
        ip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "更改IP命令发送成功".equals(ShadowToast.getTextOfLatestToast()));
        // The IP change is stored on device 1 as host and port joined by a comma.
        assertEquals("gps.example.com,8090", server.store().devices.get(1).settings.get("更改IP"));

        // With type 1 renamed 定位 in the store, device 12 opened without a title must still get a
        // command list of ten.
        server.store().deviceTypes.put("1", "定位");
        DeviceActivity uninstalled = AppTestSupport.start(new Intent(device, DeviceActivity.class).putExtra("DeviceId", 12));
        uninstalled.findViewById(R.id.tv_device_tab_command).performClick();
        ListView itsCommands = uninstalled.findViewById(R.id.listView);
        idleUntil(() -> itsCommands.getCount() == 10);
    }

    @Test
    public void commandHistoryListsTheServersCommandsNewestFirst() throws Exception {
        // The server's list for device 1 is fetched with Sendtype=1 to compare with the history
        // rows.
        JSONArray sent = get("CommandList?" + session + "&deviceId=1&Sendtype=1").getJSONArray("List");
        DeviceActivity device = openCar();
        device.findViewById(R.id.tv_device_tab_command).performClick();
        ListView commands = device.findViewById(R.id.listView);
        idleUntil(() -> commands.getCount() == 10);
        // Opens the history screen, which must get device type 1 in its intent.
        device.findViewById(R.id.tv_right).performClick();
        DeviceHistoryCommandActivity history = AppTestSupport.startNext();
        assertEquals("1", history.getIntent().getStringExtra("DeviceTypeId"));
        ListView rows = history.findViewById(R.id.listView);
        idleUntil(() -> rows.getCount() == sent.length());
        for (int i = 0; i < sent.length(); i++) {
            // The server returns oldest first and the screen newest first, so row i matches entry
            // length - 1 - i: with three commands row 0 shows entry 2.
            JSONObject c = sent.getJSONObject(sent.length() - 1 - i);
            android.view.View row = rows.getAdapter().getView(i, null, rows);
            assertEquals(c.getString("Status"), ((TextView) row.findViewById(R.id.textView_status)).getText().toString());
            assertEquals(c.getString("CreateTime"), ((TextView) row.findViewById(R.id.textView_createtime)).getText().toString());
            assertEquals(c.getString("UpdateTime"), ((TextView) row.findViewById(R.id.textView_updatetime)).getText().toString());
        }
    }

    @Test
    public void anAlarmRowOpensItsDevice() throws Exception {
        // Fetches the first alarm of the unfiltered first page, which the screen's first data row
        // must match.
        JSONObject alarm = get("GetAlarmList?" + session + "&search=&alarmType=&status=&start=&end=&pageindex=1&pagesize=20")
                .getJSONArray("List").getJSONObject(0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_home_top_menu_alarm).performClick();
        android.app.Activity alarms = AppTestSupport.startNext();
        ListView list = alarms.findViewById(R.id.listView);
        idleUntil(() -> list.getCount() > 2);
        // Position equals the header count, which is the first row below any header views.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        DeviceActivity device = AppTestSupport.startNext();
        assertEquals(alarm.getInt("DeviceId"), device.getIntent().getIntExtra("DeviceId", 0));
        String car = alarm.getString("Car");
        // The title is the alarm's car, or its SN when the car is empty.
        assertEquals(car.length() > 0 ? car : alarm.getString("SN"), device.getIntent().getStringExtra("navi_title"));
    }
}
