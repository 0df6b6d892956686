/*
 * Drives Main through a real login: openMain types WebService.Server and the demo credentials into
 * Login and takes the Main it opens. Tests then search, select cars into AppData's selected-device
 * list and refresh the map's markers, following a car and opening its popup. Others open the
 * menu's device tree, set the camera path and log out. Expected values are read from StubServer
 * with the session stored in AppData, so the screens and the test see the same data. A fresh
 * server and cleared statics before each test keep one test's selections out of the next.
 */
package com.fw.gps.by.main;

import static com.fw.gps.AppTestSupport.get;
import static com.fw.gps.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.fw.gps.AppTestSupport;
import com.fw.gps.by.activity.CameraPathSettings;
import com.fw.gps.by.activity.Device;
import com.fw.gps.by.activity.DeviceList;
import com.fw.gps.by.activity.DeviceSearch;
import com.fw.gps.by.activity.DeviceSearchM;
import com.fw.gps.by.activity.Login;
import com.fw.gps.by.activity.Main;
import com.fw.gps.chezaixian.R;
import com.fw.gps.util.AppData;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The older interface's "监控中心" (Main) and the device lists it opens, driven like a user. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Resets AppData and the device lists, so the selection starts empty and
        // assertSearchSelects can rely on it.
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        // Closes the screens started through AppTestSupport, whose polling would otherwise keep
        // calling the server.
        AppTestSupport.stop(server);
    }

    @Test
    public void searchSelectsCarsWhoseMarkersOpenDevice() throws Exception {
        Main main = openMain();
        ((EditText) main.findViewById(R.id.editText_Search)).setText("粤B");
        // The search runs off the main thread, so the test waits until the row count equals the
        // server's matches for "粤B".
        main.findViewById(R.id.button_sch).performClick();
        ListView rows = main.findViewById(R.id.listView);
        JSONArray found = get("SearchDeviceList?" + session() + "&search=" + URLEncoder.encode("粤B", "UTF-8")
                + "&selectedDevice=").getJSONArray("List");
        idleUntil(() -> rows.getAdapter().getCount() == found.length());
        assertEquals(label(found.getJSONObject(0)), rowText(rows, 0));

        // Tapping two rows selects both, joined by a comma in tap order. For DeviceIds 1 and 2 the
        // selection reads "1,2".
        tap(rows, 0);
        tap(rows, 1);
        String ids = found.getJSONObject(0).getInt("DeviceId") + "," + found.getJSONObject(1).getInt("DeviceId");
        assertEquals(ids, AppData.GetInstance(app).getSelectedDevice());

        ((EditText) main.findViewById(R.id.editText_Search)).setText("");
        // Markers are added as child views of the map view.
        ViewGroup map = main.findViewById(R.id.bmapsView);
        assertEquals(View.VISIBLE, map.getVisibility());
        // Refresh asks for tracking of the selected ids, which gives one marker per entry of the
        // tracking list.
        main.findViewById(R.id.button_refresh).performClick();
        JSONArray tracked = get("GetDeviceTracking?" + session() + "&selectedDevice=" + ids).getJSONArray("List");
        idleUntil(() -> markers(map).size() == tracked.length());
        JSONObject car = tracked.getJSONObject(0);
        View location = main.findViewById(R.id.button_location);
        location.performClick();
        location.performClick();
        location.performClick();
        // After three presses of the location button, the title and the map centre (in E6 units)
        // are those of the first tracked car.
        assertEquals(car.getString("Car"), ((TextView) main.findViewById(R.id.textView_Title)).getText());
        assertEquals((int) (car.getDouble("StateBLat") * 1e6), ((MapView) map).getMapCenter().getLatitudeE6());
        View marker = markers(map).get(0);
        assertEquals(car.getString("Car"), ((TextView) marker.findViewById(R.id.textView_map_item)).getText());

        // Clicking a marker shows its car in the title and opens a popup of Car[CarOwner,CarModel]
        // followed by the last fix time.
        marker.performClick();
        assertEquals(car.getString("Car"), ((TextView) main.findViewById(R.id.textView_Title)).getText());
        String popup = ((TextView) main.findViewById(R.id.textcache)).getText().toString();
        assertTrue(popup, popup.startsWith(car.getString("Car") + "[" + car.getString("CarOwner") + ","
                + car.getString("CarModel") + "]\n最后定位:" + car.getString("StateTime")));
        // The popup's info button opens Device for that car's id.
        main.findViewById(R.id.button_info).performClick();
        Intent device = shadowOf(main).getNextStartedActivity();
        assertEquals(Device.class.getName(), device.getComponent().getClassName());
        assertEquals(car.getInt("DeviceId"), device.getIntExtra("DeviceId", 0));
    }

    @Test
    public void aFollowedCarGetsItsPopupWhenItHasAFixAndKeepsItWhenItLosesIt() throws Exception {
        Main main = openMain();
        View location = main.findViewById(R.id.button_location);
        // Nothing selected: refresh asks for a selection and the location button has no car to follow.
        main.findViewById(R.id.button_refresh).performClick();
        assertEquals("请先在设备列表里选择监控车辆", ShadowToast.getTextOfLatestToast());
        // With an empty selection these presses must not fail.
        location.performClick();
        location.performClick();

        ((EditText) main.findViewById(R.id.editText_Search)).setText("粤B12345");
        main.findViewById(R.id.button_sch).performClick();
        ListView rows = main.findViewById(R.id.listView);
        // The full plate matches exactly one device.
        idleUntil(() -> rows.getAdapter().getCount() == 1);
        tap(rows, 0);
        ((EditText) main.findViewById(R.id.editText_Search)).setText("");
        // Followed before a reply has its position; the next replies show and move the popup.
        main.findViewById(R.id.button_refresh).performClick();
        location.performClick();
        location.performClick();
        // The toast comes from the second press, made before any reply with a position has
        // arrived.
        assertEquals("等待上线定位", ShadowToast.getTextOfLatestToast());
        ViewGroup map = main.findViewById(R.id.bmapsView);
        idleUntil(() -> markers(map).size() == 1);
        // A later reply replaces the marker view. A different object therefore shows a new reply
        // was drawn, and it must carry the followed car's popup.
        View first = markers(map).get(0);
        main.findViewById(R.id.button_refresh).performClick();
        idleUntil(() -> markers(map).get(0) != first);
        assertTrue(((TextView) main.findViewById(R.id.textcache)).getText().toString().startsWith("粤B12345["));

        // The car loses its position: the popup stays and its navigation still answers.
        server.store().devices.get(1).lat = Double.NaN;
        // With its latitude set to NaN in the server's store, the next reply leaves no marker on
        // the map.
        main.findViewById(R.id.button_refresh).performClick();
        idleUntil(() -> markers(map).isEmpty());
        // The popup stays, and its navigation button still answers, with the toast about the
        // phone's own position.
        main.findViewById(R.id.button_navi).performClick();
        assertEquals("暂未定位到自己的位置，请稍后再试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closingMainStopsItsPolling() throws Exception {
        // Stores a session without the Login screen, so Main can start its requests.
        AppTestSupport.logIn("demo", "123456");
        // Built directly and not through start(), so the test controls when it is destroyed.
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        main.pause().stop().destroy();
        // Idling runs the tasks already due, so only later ones remain in the queue.
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is due within the 15 s polling cycle any more.
        long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
        // A value of 0 means nothing is scheduled. Otherwise the next task must lie beyond one 15
        // s cycle from now.
        assertTrue(next == 0 || next > SystemClock.uptimeMillis() + 15000);
    }

    @Test
    public void menuDeviceListShowsTheTreeSelectsAndSearches() throws Exception {
        Main main = openMain();
        main.findViewById(R.id.button_menu).performClick();
        // The menu button reveals the device-list button. startNext waits for the DeviceList it
        // starts.
        main.findViewById(R.id.button_deviceList).performClick();
        DeviceList tree = AppTestSupport.startNext();
        ListView rows = tree.findViewById(R.id.listView);
        // The tree first shows a single root row.
        idleUntil(() -> rows.getAdapter().getCount() == 1);
        assertEquals("演示公司", rowText(rows, 0));

        // Tapping the root inserts its groups below it, so the row count becomes 1 plus the number
        // of groups.
        tap(rows, 0);
        JSONArray groups = get("GetALlDeviceListByGroupId?" + session() + "&groupId=1&selectedDevice=").getJSONArray("List");
        idleUntil(() -> rows.getAdapter().getCount() == 1 + groups.length());
        assertEquals(groups.getJSONObject(0).getString("Name"), rowText(rows, 1));
        // Tapping the first group inserts its devices right after it, so row 2 is that group's
        // first device.
        tap(rows, 1);
        JSONArray taxis = get("GetALlDeviceListByGroupId?" + session() + "&groupId="
                + groups.getJSONObject(0).getInt("GroupId") + "&selectedDevice=").getJSONArray("List");
        idleUntil(() -> rows.getAdapter().getCount() == 1 + groups.length() + taxis.length());
        assertEquals(label(taxis.getJSONObject(0)), rowText(rows, 2));
        // The selection was empty, so after one tap it is that single id.
        tap(rows, 2);
        assertEquals(taxis.getJSONObject(0).getString("DeviceId"), AppData.GetInstance(app).getSelectedDevice());
        // A long press is handled (true) and opens Device.
        assertTrue(rows.getOnItemLongClickListener().onItemLongClick(rows, null, 2, 2));
        assertEquals(Device.class.getName(), shadowOf(tree).getNextStartedActivity().getComponent().getClassName());

        ((EditText) tree.findViewById(R.id.editText_Search)).setText("朗逸");
        // The search button does not filter in place: it starts DeviceSearch with the text in the
        // "Search" extra.
        tree.findViewById(R.id.button_search).performClick();
        Intent open = shadowOf(tree).getNextStartedActivity();
        assertEquals("朗逸", open.getStringExtra("Search"));
        DeviceSearch search = AppTestSupport.start(open);
        assertSearchSelects(search, "朗逸");
        ListView found = search.findViewById(R.id.listView);
        // A long press on the found row must be handled as well.
        assertTrue(found.getOnItemLongClickListener().onItemLongClick(found, null, 0, 0));
    }

    @Test
    public void menuSetsTheCameraPathAndLogsOut() throws Exception {
        Main main = openMain();
        main.findViewById(R.id.button_menu).performClick();
        main.findViewById(R.id.button_camera_path).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        CameraPathSettings folders = AppTestSupport.start(open);
        ListView list = folders.getListView();
        // Opens /tmp, which makes it the path the confirm button returns.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("/tmp".equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
                break;
            }
        }
        // The confirm button sets the screen's result, but Robolectric does not pass it on. The
        // test therefore delivers the result code and intent to Main itself.
        folders.findViewById(R.id.buttonConfirm).performClick();
        shadowOf(main).receiveResult(open, shadowOf(folders).getResultCode(), shadowOf(folders).getResultIntent());
        // Main keeps the path both in AppData and in its static cameraPath.
        assertEquals("/tmp", AppData.GetInstance(app).getCameraPath());
        assertEquals("/tmp", Main.cameraPath);
        assertEquals("拍照路径设置成功！", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.button_menu).performClick();
        main.findViewById(R.id.button_logout).performClick();
        // Logging out needs the dialog's positive button. The idle then runs what follows it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        // Login is opened with FLAG_ACTIVITY_CLEAR_TOP, and Main finishes.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aLapsedSessionSendsTheSearchBackToLogin() throws Exception {
        Main main = openMain();
        // With a loginId the server did not issue, the next search must end on Login with Main
        // finishing.
        AppData.GetInstance(app).setLoginId("lapsed");
        ((EditText) main.findViewById(R.id.editText_Search)).setText("粤B");
        main.findViewById(R.id.button_sch).performClick();
        // startNext starts whatever screen comes next, and its intent shows that it is Login.
        Intent login = AppTestSupport.startNext().getIntent();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void deviceSearchMFindsSelectsAndOpensDevice() throws Exception {
        AppTestSupport.logIn("demo", "123456");
        // Nothing in the app starts DeviceSearchM; it is opened as its code expects, with "SearchM".
        DeviceSearchM search = AppTestSupport.start(new Intent(app, DeviceSearchM.class).putExtra("SearchM", "轩逸"));
        // The search runs on the "SearchM" text given when the screen was opened.
        assertSearchSelects(search, "轩逸");
        ListView rows = search.findViewById(R.id.listView);
        // A long press on the hit opens Device for DeviceId 4, the device the server returns for
        // "轩逸".
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        Intent device = shadowOf(search).getNextStartedActivity();
        assertEquals(Device.class.getName(), device.getComponent().getClassName());
        assertEquals(4, device.getIntExtra("DeviceId", 0));
    }

    /** The search screen lists the server's matches and a tap adds the device to the selection. */
    private void assertSearchSelects(Activity search, String text) throws Exception {
        ListView rows = search.findViewById(R.id.listView);
        // The tap adds the hit's id to this selection, with a comma unless it is empty: "" becomes
        // "4", and "1" becomes "1,4".
        String before = AppData.GetInstance(app).getSelectedDevice();
        JSONObject hit = get("SearchDeviceList?" + session() + "&search=" + URLEncoder.encode(text, "UTF-8")
                + "&selectedDevice=").getJSONArray("List").getJSONObject(0);
        // Each search these tests make matches exactly one device.
        idleUntil(() -> rows.getAdapter().getCount() == 1);
        assertEquals(label(hit), rowText(rows, 0));
        tap(rows, 0);
        assertEquals((before.isEmpty() ? "" : before + ",") + hit.getInt("DeviceId"),
                AppData.GetInstance(app).getSelectedDevice());
    }

    /** Logs in on Login, the screen Loading opens, and returns the Main it opens. */
    private Main openMain() throws Exception {
        // Starts Login directly, skipping the screen that normally opens it.
        Activity login = AppTestSupport.start(new Intent(app, Login.class));
        ((EditText) login.findViewById(R.id.editText_Server)).setText(WebService.Server);
        ((EditText) login.findViewById(R.id.editText_UserName)).setText("demo");
        ((EditText) login.findViewById(R.id.editText_Password)).setText("123456");
        // Login answers over HTTP off the main thread, so startNext waits for the Main it starts.
        login.findViewById(R.id.button_Login).performClick();
        return AppTestSupport.startNext();
    }

    private String session() {
        AppData data = AppData.GetInstance(app);
        // Built from what the app stored at login, so direct calls share the app's session.
        return "userId=" + data.getUserId() + "&loginId=" + data.getLoginId();
    }

    private static String label(JSONObject d) throws Exception {
        // The row label format, e.g. Car[CarOwner,CarModel,SN].
        return d.getString("Car") + "[" + d.getString("CarOwner") + "," + d.getString("CarModel") + ","
                + d.getString("SN") + "]";
    }

    private static String rowText(ListView rows, int i) {
        View row = rows.getAdapter().getView(i, null, rows);
        return ((TextView) row.findViewById(R.id.devicelist_item_textView_name)).getText().toString();
    }

    private static void tap(ListView rows, int i) {
        // Passes a freshly rendered row view rather than null, for click handlers that read from
        // the view.
        rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
    }

    private static List<View> markers(ViewGroup map) {
        List<View> out = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            // Only children holding a map-item label count as markers. Any other child of the map
            // view is skipped.
            if (map.getChildAt(i).findViewById(R.id.textView_map_item) != null) {
                out.add(map.getChildAt(i));
            }
        }
        return out;
    }
}
