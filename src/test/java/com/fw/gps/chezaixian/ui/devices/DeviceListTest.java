/*
 * Drives the device list screen in Robolectric against a stub server that each test starts and
 * stops, checking what the list shows against the server's own replies fetched with the same
 * session. setUp logs in, stores the supervisor flag and builds the session query string that
 * DeviceTabsTest also reads through its static import. The static helpers render, click and
 * long-press list rows and expand the tree. The tests follow a selection into Home's Monitor tab,
 * run a search, and recreate the screen.
 */
package com.fw.gps.chezaixian.ui.devices;

import static com.fw.gps.AppTestSupport.get;
import static com.fw.gps.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.AppTestSupport;
import com.fw.gps.by.activity.Device;
import com.fw.gps.chezaixian.R;
import com.fw.gps.chezaixian.ui.activity.DeviceActivity;
import com.fw.gps.chezaixian.ui.activity.DeviceListActivity;
import com.fw.gps.chezaixian.ui.activity.MainActivity;
import com.fw.gps.chezaixian.ui.fragment.FragmentMonitor;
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

import java.time.Duration;

import stubserver.StubServer;

/** Home's "device" tile: the group tree, selecting cars for the Monitor tab, and the search. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    private StubServer server;
    /**
     * Static and package-visible so DeviceTabsTest's setUp can refill it and its queries reuse it;
     * it holds the userId and loginId pair from the latest login.
     */
    static String session;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        JSONObject login = AppTestSupport.logIn("demo", "123456");
        AppData.GetInstance(RuntimeEnvironment.getApplication()).setIsSupervisor(login.getString("IsSupervisor"));
        // Every direct server query below starts with this string, so it must be built before any
        // test body runs.
        session = "userId=" + login.getString("UserId") + "&loginId=" + login.getString("LoginId");
    }

    @After
    public void tearDown() {
        AppTestSupport.stop(server);
    }

    /**
     * Renders row i afresh with no recycled view, so the text comes from the adapter's current
     * data even for rows off screen.
     */
    static String row(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list)
                .findViewById(R.id.devicelist_item_textView_name)).getText().toString();
    }

    static void click(ListView list, int i) {
        // Passes a freshly built row view with position i and id i, which reaches the list's
        // item-click listener without any layout or touch.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** Holds a finger on row i for a second and lifts it. */
    static void longPress(ListView list, int i) {
        // Advances the main looper first so queued work runs before the touch; the row must be on
        // screen, since it is looked up by its offset from the first visible position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View row = list.getChildAt(i - list.getFirstVisiblePosition());
        // Touches the middle of the row in the list's own coordinates.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for a second, longer than Android's default long-press timeout, lets the list
        // fire its long click before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the text a car row shows: car 粤B12345 of owner 张伟, model 卡罗拉, gives 粤B12345[张伟,卡罗拉,
     * followed by the SN and a closing bracket.
     */
    static String label(JSONObject car) throws Exception {
        return car.getString("Car") + "[" + car.getString("CarOwner") + "," + car.getString("CarModel") + ","
                + car.getString("SN") + "]";
    }

    /** Opens the device list from Home and expands 演示公司 and 出租车队, whose first car is row 2. */
    static DeviceListActivity openTree(MainActivity main) throws Exception {
        main.findViewById(R.id.ll_home_top_menu_device).performClick();
        DeviceListActivity devices = AppTestSupport.startNext();
        ListView list = devices.findViewById(R.id.listView);
        // Each wait is for the reply that fills the level just expanded: one root row, then the
        // root's children, then the first subgroup's cars.
        idleUntil(() -> list.getCount() == 1);
        click(list, 0);
        idleUntil(() -> list.getCount() > 1);
        click(list, 1);
        idleUntil(() -> list.getCount() > 5);
        return devices;
    }

    @Test
    public void treeShowsTheServersGroupsAndCarsAndViewsTheSelectedOnTheMonitorTab() throws Exception {
        // Group 1's list supplies the root's subgroups and group 2's the first subgroup's cars, so
        // the expected order is root, first subgroup, its cars, then the next subgroup; with 3
        // cars the second subgroup sits at row 5.
        JSONArray groups = get("GetALlDeviceListByGroupId?" + session + "&groupId=1").getJSONArray("List");
        JSONArray cars = get("GetALlDeviceListByGroupId?" + session + "&groupId=2").getJSONArray("List");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceListActivity devices = openTree(main);
        ListView list = devices.findViewById(R.id.listView);
        assertEquals("演示公司", row(list, 0));
        assertEquals(1 + groups.length() + cars.length(), list.getCount());
        assertEquals(groups.getJSONObject(0).getString("Name"), row(list, 1));
        for (int i = 0; i < cars.length(); i++) {
            assertEquals(label(cars.getJSONObject(i)), row(list, 2 + i));
        }
        assertEquals(groups.getJSONObject(1).getString("Name"), row(list, 2 + cars.length()));

        // Selecting the second car and then the first records them in click order, and the long
        // press on row 2 opens the car without changing that selection.
        click(list, 3);
        click(list, 2);
        longPress(list, 2);
        assertEquals(DeviceActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(cars.getJSONObject(1).getString("DeviceId") + "," + cars.getJSONObject(0).getString("DeviceId"),
                AppData.GetInstance(main).getSelectedDevice());
        devices.findViewById(R.id.bt_device_view).performClick();
        assertTrue(devices.isFinishing());
        // Robolectric does not hand the result back to Home by itself, so the test delivers the
        // 1005 result and checks that Home switches to the Monitor tab.
        assertEquals(1005, shadowOf(devices).getResultCode());
        shadowOf(main).receiveResult(devices.getIntent(), 1005, null);
        assertTrue(main.findViewById(R.id.rl_monitor).isSelected());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentMonitor);
    }

    @Test
    public void searchListsTheServersMatchesAndOpensTheOlderDeviceScreen() throws Exception {
        // The server query needs the term URL-encoded in UTF-8, while the search box takes it as
        // typed.
        JSONArray found = get("SearchDeviceList?" + session + "&search=" + java.net.URLEncoder.encode("粤B", "UTF-8"))
                .getJSONArray("List");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_home_top_menu_device).performClick();
        DeviceListActivity devices = AppTestSupport.startNext();
        ((EditText) devices.findViewById(R.id.editText_Search)).setText("粤B");
        devices.findViewById(R.id.iv_search).performClick();
        ListView list = devices.findViewById(R.id.listView);
        // Waits on both the count and the first row, so a list that has the right length before
        // the search reply arrives does not pass.
        idleUntil(() -> list.getCount() == found.length() && row(list, 0).equals(label(found.getJSONObject(0))));
        for (int i = 0; i < found.length(); i++) {
            assertEquals(label(found.getJSONObject(i)), row(list, i));
        }
        click(list, 0);
        // A click on a search row selects just that one device.
        assertEquals(found.getJSONObject(0).getString("DeviceId"), AppData.GetInstance(main).getSelectedDevice());

        // A long press on the second match opens the Device screen for it and closes the list,
        // leaving the earlier selection as it was.
        longPress(list, 1);
        assertEquals(found.getJSONObject(0).getString("DeviceId"), AppData.GetInstance(main).getSelectedDevice());
        Device device = AppTestSupport.startNext();
        assertEquals(found.getJSONObject(1).getInt("DeviceId"), device.getIntent().getIntExtra("DeviceId", 0));
        assertTrue(devices.isFinishing());
    }

    @Test
    public void aRecreatedListScreenShowsOneList() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_home_top_menu_device).performClick();
        ActivityController<DeviceListActivity> devices = Robolectric.buildActivity(DeviceListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // After recreation the fragment manager must hold exactly one fragment, which fails if the
        // screen adds a second list beside the restored one.
        devices.recreate();
        assertEquals(1, devices.get().getSupportFragmentManager().getFragments().size());
        // Runs the rest of the lifecycle so the recreated activity is torn down.
        devices.pause().stop().destroy();
    }
}
