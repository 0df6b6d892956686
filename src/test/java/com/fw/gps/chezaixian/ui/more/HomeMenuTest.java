/*
 * Drives the Home tab's alarm list, alarm filter and install flow end to end under Robolectric,
 * against a stub server started fresh for each test. setUp starts the server, logs in and builds
 * MainActivity, so each test begins on the main screen with a session. The call helper sends
 * direct server queries using that session's user and login ids, and their answers are the
 * expected values each screen is compared with. Tests open a screen by clicking a Home menu item
 * and taking the activity it started. They then work widgets, dialogs and popups through the
 * shared helpers and wait for asynchronous loads with idleUntil.
 */
package com.fw.gps.chezaixian.ui.more;

import static com.fw.gps.AppTestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.fw.gps.AppTestSupport;
import com.fw.gps.chezaixian.R;
import com.fw.gps.chezaixian.ui.NewScreensTest;
import com.fw.gps.chezaixian.ui.activity.CommitDesActivity;
import com.fw.gps.chezaixian.ui.activity.DeviceActivity;
import com.fw.gps.chezaixian.ui.activity.MainActivity;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import me.maxwin.view.XListView;
import stubserver.Store;
import stubserver.StubServer;

/** The Home tab's alarm and install menus, from the tab to their results. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeMenuTest {
    /**
     * Created in setUp and stopped in tearDown, so no stored alarm or installation carries over
     * between tests; tests also seed it through its store.
     */
    private StubServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        AppTestSupport.logIn("demo", "123456");
        // setup() takes the activity through create, start and resume, so its menu views exist
        // before any test clicks them.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        AppTestSupport.stop(server);
    }

    /**
     * Sends the same userId and loginId the app holds after logIn, so a test can work out what a
     * screen should show; query must be empty or begin with an ampersand.
     */
    private JSONObject call(String method, String query) throws Exception {
        AppData d = AppData.GetInstance(main);
        return AppTestSupport.get(method + "?userId=" + d.getUserId() + "&loginId=" + d.getLoginId() + query);
    }

    /**
     * With an empty query the tests read the Total field as the count of all alarms.
     */
    private JSONObject alarms(String query) throws Exception {
        return call("GetAlarmList", query);
    }

    /** Every view of the type under root, in order. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        // Pre-order depth-first walk: the root is added before its children, so index 0 is the
        // first match in layout order, and a root that is not a ViewGroup yields at most itself.
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return out;
    }

    /** Presses the button with that text in the open dialog. */
    static void press(String text) {
        // Only the latest dialog is searched, and the first button whose text matches exactly is
        // clicked; with no match the test fails.
        for (Button b : all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class)) {
            if (b.getText().toString().equals(text)) {
                b.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private AlarmListRows openAlarms() throws Exception {
        // startNext returns the activity this click started, so it must come right after the
        // click.
        main.findViewById(R.id.ll_home_top_menu_alarm).performClick();
        Activity list = AppTestSupport.startNext();
        return new AlarmListRows(list, list.findViewById(R.id.listView));
    }

    /**
     * Wraps the alarm list's adapter, whose positions are shifted by one: position 0 is the
     * refresh header and the last is the load-more footer, so alarm n is at position n + 1.
     */
    private static final class AlarmListRows {
        final Activity activity;
        final XListView view;
        final ListAdapter rows;

        AlarmListRows(Activity activity, XListView view) {
            this.activity = activity;
            this.view = view;
            // Read once, so counts and rows after later loads come from this same adapter object.
            this.rows = view.getAdapter();
        }

        /** Taps the row at the list position (0 is the refresh header, the last the load footer). */
        void tap(int position) {
            // A fresh row view is built for the position and passed as the clicked view, with the
            // position also used as the id.
            view.performItemClick(rows.getView(position, null, view), position, position);
        }

        int alarms() {
            // Drops the header and footer: with one page of 20 alarms loaded, the adapter reports
            // 22.
            return rows.getCount() - 2;
        }

        String text(int alarm, int id) {
            // alarm counts from 0 among alarms only, so alarm 21 is adapter position 22.
            return ((TextView) rows.getView(alarm + 1, null, view).findViewById(id)).getText().toString();
        }
    }

    @Test
    public void alarmListLoadsMoreRefreshesAndOpensTheTappedAlarmsCar() throws Exception {
        // Ten more alarms on device 2 push the stored total past one 20-row page, so a second page
        // exists.
        for (int i = 0; i < 10; i++) {
            server.store().addAlarm(2, "震动报警");
        }
        int total = alarms("").getInt("Total");
        assertTrue(total > 20);
        AlarmListRows list = openAlarms();
        // The first load shows only one page of 20.
        idleUntil(() -> list.alarms() == 20);

        // Tapping the footer loads the next page, after which every alarm is listed.
        list.tap(list.rows.getCount() - 1);
        idleUntil(() -> list.alarms() == total);
        // The entry at index 1 of page 2 is alarm 20 + 1 = 21 counting from 0, so it must match
        // list row 21.
        JSONObject later = alarms("&pageindex=2&pagesize=20").getJSONArray("List").getJSONObject(1);
        assertEquals(later.getString("AlarmType"), list.text(21, R.id.textView_alarmType));
        assertEquals("开始:" + later.getString("STime"), list.text(21, R.id.textView_start));

        // Position 22 is alarm 21 once the header is skipped, the same alarm as later, so the
        // DeviceActivity it starts must carry that alarm's device id and car name.
        list.tap(22);
        Intent device = shadowOf(list.activity).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), device.getComponent().getClassName());
        assertEquals(later.getInt("DeviceId"), device.getIntExtra("DeviceId", 0));
        assertEquals(later.getString("Car"), device.getStringExtra("navi_title"));

        // Tapping the header refreshes, which returns the list to the first page of 20.
        list.tap(0);
        idleUntil(() -> list.alarms() == 20);
    }

    @Test
    public void alarmFilterPickersNarrowTheList() throws Exception {
        AlarmListRows list = openAlarms();
        // Waits until every alarm is listed, so the smaller count after filtering is a real
        // change.
        idleUntil(() -> list.alarms() == alarms("").getInt("Total"));
        list.activity.findViewById(R.id.tv_right).performClick();
        Activity filter = AppTestSupport.startNext();
        filter.findViewById(R.id.spinner_alarmtype).performClick();
        // The type dialog has one wheel; value 5 gives the type text asserted below, and the
        // server query below sends alarmType=5.
        all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class).get(0).setValue(5);
        press("确定");
        filter.findViewById(R.id.spinner_alarmstatus).performClick();
        // The test pairs status wheel value 1 with status=0 in the server query below.
        all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class).get(0).setValue(1);
        press("确定");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -2);
        filter.findViewById(R.id.editText_start).performClick();
        // Year, month and day are turned in turn, as a user would, so each wheel fits the one before.
        int[] date = {day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)};
        List<NumberPicker> wheels = all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class);
        for (int i = 0; i < date.length; i++) {
            int old = wheels.get(i).getValue();
            wheels.get(i).setValue(date[i]);
            // setValue does not fire the listener, so the listener the shadow recorded is called
            // by hand with the old and new values; a wheel may have none.
            NumberPicker.OnValueChangeListener turned = shadowOf(wheels.get(i)).getOnValueChangeListener();
            if (turned != null) {
                turned.onValueChange(wheels.get(i), old, date[i]);
            }
        }
        press("确定");
        // Expected field text: four-digit year, two-digit month and two-digit day joined by
        // slashes; %< reuses the same Calendar, and %tm prints the month counting from 1 while the
        // wheel counts from 0.
        String start = String.format(Locale.US, "%tY/%<tm/%<td", day);
        assertEquals("超速报警", ((EditText) filter.findViewById(R.id.spinner_alarmtype)).getText().toString());
        assertEquals("待处理", ((EditText) filter.findViewById(R.id.spinner_alarmstatus)).getText().toString());
        assertEquals(start, ((EditText) filter.findViewById(R.id.editText_start)).getText().toString());

        // The filter's result is not delivered to the list by itself, so it is handed to the list
        // activity by hand.
        filter.findViewById(R.id.bt_ok).performClick();
        shadowOf(list.activity).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(),
                shadowOf(filter).getResultIntent());
        // The same filter sent straight to the server gives the expected first page.
        JSONArray hits = alarms("&alarmType=5&status=0&start=" + start + "&pageindex=1&pagesize=20").getJSONArray("List");
        idleUntil(() -> list.alarms() == hits.length());
        // Proves the filter narrows the list: some hits, but fewer than all alarms.
        assertTrue(hits.length() > 0 && hits.length() < alarms("").getInt("Total"));
        for (int i = 0; i < hits.length(); i++) {
            assertEquals("超速报警", list.text(i, R.id.textView_alarmType));
            assertEquals("待处理", list.text(i, R.id.textView_status));
        }
    }

    @Test
    public void installRecordsTheCarWiringAndUploadedPhoto() throws Exception {
        // A media scanner provider, mounted external storage with free blocks and a gallery
        // provider let the install screen's camera and gallery paths run.
        Robolectric.setupContentProvider(NewScreensTest.MediaScanner.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        // Names device type 1, so looking up sn below must show this name.
        server.store().deviceTypes.put("1", "定位");
        String sn = "868120145230012";
        main.findViewById(R.id.ll_home_top_menu_install).performClick();
        Activity snScreen = AppTestSupport.startNext();
        EditText snField = snScreen.findViewById(R.id.et_sn);
        TextView type = snScreen.findViewById(R.id.tv_device_type);
        // The first serial is looked up through the IME next action; the serial is then changed
        // without a new lookup, and Next must start nothing until it is looked up again.
        snField.setText("868120145230014");
        snField.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        idleUntil(() -> type.getText().toString().equals("120无线定位器"));
        snField.setText(sn);
        snScreen.findViewById(R.id.bt_next).performClick();
        assertNull(shadowOf(snScreen).getNextStartedActivity());
        snField.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        idleUntil(() -> type.getText().toString().equals("定位"));
        snScreen.findViewById(R.id.bt_next).performClick();
        Activity install = AppTestSupport.startNext();
        assertEquals(sn, ((TextView) install.findViewById(R.id.editText_deviceSN)).getText().toString());

        install.findViewById(R.id.tv_car_provice).performClick();
        // The province is picked by its index in the resource array, so the test holds if the
        // array's order changes.
        pickInGrid(Arrays.asList(install.getResources().getStringArray(R.array.province)).indexOf("粤"));
        install.findViewById(R.id.tv_car_leter).performClick();
        // Letter position 1 gives the B that the saved plate asserted below must contain.
        pickInGrid(1);
        // fields and typed are parallel arrays: typed[i] goes into fields[i]. Each colour is
        // followed by its location, and each pair comes back joined by a comma in the wiring check
        // at the end.
        int[] fields = {R.id.editText_car, R.id.editText_carowner, R.id.editText_carbrand, R.id.editText_carmodel,
                R.id.editText_carcolor, R.id.editText_installAcc, R.id.editText_installAccLocation,
                R.id.editText_installPump, R.id.editText_installPumpLocation, R.id.editText_installAnode,
                R.id.editText_installAnodeLocation, R.id.editText_installCathode,
                R.id.editText_installCathodeLocation, R.id.editText_installPlace};
        String[] typed = {"66Z88", "韩梅梅", "长安", "逸动", "红色", "棕色", "点火开关", "绿色", "油泵继电器", "红色",
                "保险盒", "黑色", "车身搭铁", "副驾储物格"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) install.findViewById(fields[i])).setText(typed[i]);
        }

        install.findViewById(R.id.device_id_camera).performClick();
        // The capture intent names an output Uri; the test writes a 640x480 JPEG there and returns
        // RESULT_OK, as a camera app would.
        Intent camera = shadowOf(install).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 30, 30));
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(install).receiveResult(camera, Activity.RESULT_OK, null);
        Button cameraButton = install.findViewById(R.id.device_id_camera);
        idleUntil(() -> cameraButton.getText().toString().equals("已拍照"));
        File picked = new File(install.getCacheDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        install.findViewById(R.id.car_name_viewimg).performClick();
        shadowOf(install).receiveResult(shadowOf(install).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery" + picked.getPath())));
        Button galleryButton = install.findViewById(R.id.car_name_viewimg);
        idleUntil(() -> galleryButton.getText().toString().equals("已选图片"));
        assertTrue(picked.exists());
        EditText end = install.findViewById(R.id.editText_serviceend);
        shadowOf(end).checkedPerformClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is the first month, so the field must show it as 01.
        picker.updateDate(2031, 0, 31);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> end.getText().toString().equals("2031/01/31"));

        install.findViewById(R.id.bt_save).performClick();
        Activity done = AppTestSupport.startNext();
        assertTrue(done instanceof CommitDesActivity);
        assertEquals(install.getString(R.string.install_success),
                ((TextView) done.findViewById(R.id.tv_commit_msd)).getText().toString());
        assertEquals(1003, shadowOf(install).getResultCode());

        // The last stored installation is the one just saved.
        Store.Installation in = server.store().installations.get(server.store().installations.size() - 1);
        assertEquals("粤B66Z88", in.car);
        // images holds two labelled file ids split by a comma, with the device photo first.
        assertTrue(in.images, in.images.startsWith("Devic:group1/M00/") && in.images.contains(",VeNumber:group1/M00/"));
        // The device label plus its colon is 6 characters, so characters 6 up to the comma are the
        // device photo's file id.
        Bitmap uploaded = BitmapFactory.decodeStream(new ByteArrayInputStream(
                server.storedFile(in.images.substring(6, in.images.indexOf(',')))));
        int px = uploaded.getPixel(10, 10);
        // The photo is scaled on upload: a 640-wide source comes back 320 wide, and JPEG keeps the
        // pixel near the red 200, green 30 it was drawn with.
        assertTrue(uploaded.getWidth() == 320 && Color.red(px) > 150 && Color.green(px) < 80);
        // The plate has non-ASCII characters, so it is URL-encoded before the search; the first
        // hit holds the wiring.
        JSONObject wiring = call("InstallSearch", "&search=" + URLEncoder.encode("粤B66Z88", "UTF-8"))
                .getJSONArray("List").getJSONObject(0);
        assertArrayEquals(new String[] {"棕色,点火开关", "绿色,油泵继电器", "副驾储物格"}, new String[] {
                wiring.getString("InstallAcc"), wiring.getString("InstallPump"), wiring.getString("InstallPlace")});
    }

    /** The gallery: a picked image's row holds the file path its Uri names. */
    public static class Gallery extends NewScreensTest.MediaScanner {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Returns one row whose value is the Uri's path, whatever the projection asks for, so
            // the picked image resolves to that file.
            MatrixCursor row = new MatrixCursor(projection);
            row.addRow(new Object[] {uri.getPath()});
            return row;
        }
    }

    /** Taps the item at position in the open plate picker. */
    private static void pickInGrid(int position) {
        // Uses the popup window the application showed last, so call it right after the click that
        // opens the picker.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        GridView grid = content.findViewById(R.id.grid);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }
}
