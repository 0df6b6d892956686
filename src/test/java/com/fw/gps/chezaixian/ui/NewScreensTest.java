/*
 * Exercises the new interface's activities and fragments in Robolectric against a StubServer that
 * is started and logged into through AppTestSupport before each test. The tests cover
 * DeviceActivity's four tabs, MainActivity's data and monitor tabs, and ScanActivity reading a QR
 * code from a camera photo. MediaScanner is a minimal provider that this class and InstallJobsTest
 * register under the "media" authority, so the camera intent's file output Uri comes back
 * unchanged. photograph then fills that file with a rendered QR code and returns RESULT_OK. Where
 * a screen shows server data, the expected figures are fetched from the same endpoints.
 */
package com.fw.gps.chezaixian.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.fw.gps.AppTestSupport;
import com.fw.gps.chezaixian.R;
import com.fw.gps.chezaixian.ui.activity.DeviceActivity;
import com.fw.gps.chezaixian.ui.activity.DeviceSNActivity;
import com.fw.gps.chezaixian.ui.activity.MainActivity;
import com.fw.gps.chezaixian.ui.activity.ScanActivity;
import com.fw.gps.chezaixian.ui.fragment.FragmentDeviceCommandSend;
import com.fw.gps.chezaixian.ui.fragment.FragmentDeviceInfo;
import com.fw.gps.chezaixian.ui.fragment.FragmentDeviceTrace;
import com.fw.gps.chezaixian.ui.fragment.FragmentDeviceTracking;
import com.fw.gps.chezaixian.ui.fragment.FragmentMonitor;
import com.fw.gps.util.AppData;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/** The new interface's screens that the first commit lacked, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewScreensTest {
    private StubServer server;
    private AppData appData;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        AppTestSupport.logIn("demo", "123456");
        appData = AppData.GetInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        AppTestSupport.stop(server);
    }


    @Test
    public void deviceActivityHasFourTabsGivenTheDeviceId() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceActivity.class)
                .putExtra("DeviceId", 3).putExtra("navi_title", "粤B34567");
        // setup runs create, start and resume, so the tab views exist before they are clicked.
        ActivityController<DeviceActivity> controller = Robolectric.buildActivity(DeviceActivity.class, intent).setup();
        DeviceActivity activity = controller.get();
        assertEquals("粤B34567", activity.getTitle().toString());
        int[] tabs = {R.id.tv_device_tab_track, R.id.tv_device_tab_trace, R.id.tv_device_tab_info, R.id.tv_device_tab_command};
        Class<?>[] shown = {FragmentDeviceTracking.class, FragmentDeviceTrace.class, FragmentDeviceInfo.class,
                FragmentDeviceCommandSend.class};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            // Each tab click must replace the container's fragment with the matching class, pass
            // DeviceId 3 in its arguments and mark the tab selected.
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.device_fragment_container);
            assertEquals(shown[i], fragment.getClass());
            assertEquals(3, fragment.getArguments().getInt("DeviceId"));
            assertTrue(activity.findViewById(tabs[i]).isSelected());
        }
        // Drives the activity through pause, stop and destroy, so its fragments' teardown also
        // runs inside the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void dataTabShowsTheServersFigures() throws Exception {
        // Fetches the same figures the data tab requests, before the activity is built.
        JSONObject tongji = AppTestSupport.get("GetTongjiInfo?userId=" + appData.getUserId()
                + "&loginId=" + appData.getLoginId());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rl_data).performClick();
        TextView all = (TextView) main.findViewById(R.id.textView_All);
        // Waits for the All figure to arrive, then checks the other three, each formatted as
        // label[n].
        AppTestSupport.idleUntil(() -> all.getText().toString().equals("所有[" + tongji.getInt("All") + "]"));
        assertEquals("在线[" + tongji.getInt("OnLine") + "]", ((TextView) main.findViewById(R.id.textView_Online)).getText().toString());
        assertEquals("离线[" + tongji.getInt("OffLine") + "]", ((TextView) main.findViewById(R.id.textView_Offline)).getText().toString());
        assertEquals("报警[" + tongji.getInt("Alarms") + "]", ((TextView) main.findViewById(R.id.textView_Alarm)).getText().toString());
    }

    @Test
    public void monitorTabShowsTheSelectedCarsAndATappedCarsDetails() throws Exception {
        // A comma-separated list of two device ids, so the map should end up with one child view
        // per car.
        appData.setSelectedDevice("1,2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.setTabMonitor();
        FragmentMonitor monitor = (FragmentMonitor) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        MapView map = (MapView) main.findViewById(R.id.bmapsView);
        // The cars are added as child views of the MapView, so the child count reflects how many
        // have loaded.
        AppTestSupport.idleUntil(() -> map.getChildCount() == 2);
        assertEquals("粤B12345", ((TextView) map.getChildAt(0).findViewById(R.id.textView_map_item)).getText().toString());

        // Tapping the second car opens a popup titled with its plate, owner and model.
        map.getChildAt(1).performClick();
        TextView title = (TextView) main.findViewById(R.id.tv_pop_title);
        assertEquals("粤B23456[王芳,朗逸]", title.getText().toString());
        // The first back closes the popup and returns true, leaving both cars on the map. A second
        // back has nothing to close and returns false.
        assertTrue(monitor.onBack());
        assertEquals(2, map.getChildCount());
        assertFalse(monitor.onBack());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scanReadsTheQrCodeInThePhoto() throws Exception {
        // Only this test takes photos, so only it registers the media provider. The camera path
        // points at a cache folder for the output file.
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "camera");
        appData.setCameraPath(dir.getPath());
        String sn = "868120145230012";

        // With the scan extra set to 1, the screen returns the decoded sn as its result and
        // finishes.
        Intent fromSn = new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class).putExtra("scan", 1);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, fromSn).setup().get();
        photograph(scan, sn);
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals(sn, shadowOf(scan).getResultIntent().getStringExtra("sn"));

        // Without the extra, it opens DeviceSNActivity with the sn instead.
        ScanActivity fromHome = Robolectric.buildActivity(ScanActivity.class).setup().get();
        photograph(fromHome, sn);
        Intent next = shadowOf(fromHome).getNextStartedActivity();
        assertEquals(DeviceSNActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(sn, next.getStringExtra("sn"));
    }

    /**
     * What the media provider does for the camera intent of an app targeting an SDK below 30: the
     * framework has it "scan" the file:// output; this one keeps the Uri as it is.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The data operations return null or 0, so the provider offers no rows and changes
            // nothing.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Plays the camera: writes a photo of a QR code holding text where the screen asked for it. */
    private static void photograph(Activity activity, String text) throws Exception {
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Encodes the text as a 600x600 bit matrix and paints each set bit opaque black and every
        // other pixel opaque white, making a plain QR code image.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 600, 600);
        Bitmap photo = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 600; x++) {
            for (int y = 0; y < 600; y++) {
                photo.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with no data intent, so the screen must decode the file it named in
        // EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }
}
