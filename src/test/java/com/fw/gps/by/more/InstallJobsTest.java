/*
 * Drives the older interface's installation flow in Robolectric against a StubServer that is
 * started before each test and stopped after it. setUp points the app's camera path at a cache
 * folder, reports external storage as mounted and registers the media provider the camera intent
 * needs, then logs in, so each test begins with a logged-in Main. install opens DeviceInfo for one
 * device and returns whichever screen its install button starts. photograph answers that screen's
 * camera request by writing a JPEG to the file the screen named. The tests then check the toasts,
 * the dialogs and the installation record the server ends up holding.
 */
package com.fw.gps.by.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.AppTestSupport;
import com.fw.gps.by.activity.DeviceInfo;
import com.fw.gps.by.activity.DeviceInstallation;
import com.fw.gps.chezaixian.R;
import com.fw.gps.chezaixian.ui.NewScreensTest;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import stubserver.Store;
import stubserver.StubServer;

/** The older interface's installation screens: detect, install with photos, pick a photo, search. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstallJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        // The camera path is created before any screen writes to it, and the gallery test later
        // puts its own files into this same folder.
        File dir = new File(app.getCacheDir(), "camera");
        dir.mkdirs();
        AppData.GetInstance(app).setCameraPath(dir.getPath());
        // Reports the card as mounted and gives it non-zero StatFs block counts, so the screens'
        // storage checks have values to read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Registers NewScreensTest.MediaScanner under the "media" authority, so the media provider
        // call made for the camera's file output gets an answer.
        Robolectric.setupContentProvider(NewScreensTest.MediaScanner.class, "media");
        // main is only used by the search test, but every test needs the login to have happened.
        main = MenuJobsTest.logIn(server, "demo", "123456");
    }

    @After
    public void tearDown() {
        AppTestSupport.stop(server);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Opens the device's 设备信息 tab (started as Device starts it: Robolectric does not run a
     * TabActivity's embedded screens) and presses its install button.
     */
    private <T extends Activity> T install(int deviceId) throws Exception {
        Activity info = AppTestSupport.start(new Intent(app, DeviceInfo.class).putExtra("DeviceId", deviceId));
        View button = info.findViewById(R.id.button_install);
        // Waits until the button is shown before clicking it, because its visibility changes after
        // the screen has started.
        AppTestSupport.idleUntil(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        // T is whatever screen the caller expects: the detection screen for a wired device, or
        // DeviceInstallation directly for a wireless one, as aWirelessDeviceSkipsTheWiringTests
        // checks.
        return AppTestSupport.startNext();
    }

    /** Plays the camera: writes a photo where the screen asked for it. */
    private static void photograph(Activity activity) throws Exception {
        // The screen must have made ACTION_IMAGE_CAPTURE its latest started activity, with an
        // EXTRA_OUTPUT Uri whose path the test can write to.
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with no data intent matches a camera that wrote to EXTRA_OUTPUT, so the screen
        // has to read the file back itself.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    @Test
    public void detectThenInstallWithACameraPhotoAndAPickedPhoto() throws Exception {
        Activity detect = install(12);
        // The next button is enabled once the online test passes, so waiting on isEnabled waits
        // for the server's reply.
        detect.findViewById(R.id.button_test_online).performClick();
        View next = detect.findViewById(R.id.button_install_next);
        AppTestSupport.idleUntil(next::isEnabled);
        assertEquals("测试通过", text(detect, R.id.button_test_online));
        next.performClick();
        DeviceInstallation form = AppTestSupport.startNext();

        form.findViewById(R.id.device_id_camera).performClick();
        photograph(form);
        // The camera button's label changes to 已拍照 once the returned photo has been taken in.
        AppTestSupport.idleUntil(() -> "已拍照".equals(text(form, R.id.device_id_camera)));

        // four more photos and a file that is none, scanned first; thumbnails come four at a time
        File camera = new File(app.getCacheDir(), "camera");
        // 0.txt is not an image and must be skipped, so the grid's count of 5 is the four JPEGs
        // written here plus the photo taken above.
        new File(camera, "0.txt").createNewFile();
        for (int i = 1; i <= 4; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(camera, i + ".jpg"))) {
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        form.findViewById(R.id.car_name_viewimg).performClick();
        Activity gallery = AppTestSupport.startNext();
        GridView grid = gallery.findViewById(R.id.imageGridView);
        // Idles the main looper for a full second, so the batched thumbnail loading has posted all
        // of its results before the adapter is counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(5, grid.getAdapter().getCount());
        // The test treats item 0 as 1.jpg: deleting that file before OK is what makes the resize
        // fail.
        shadowOf(grid).performItemClick(0);
        View preview = shadowOf(app).getLatestPopupWindow().getContentView();
        // the photo is gone before OK: the resize fails and the preview stays up for another try
        new File(camera, "1.jpg").delete();
        preview.findViewById(R.id.view_imageOkBtn).performClick();
        assertEquals("压缩图片失败，请重试！", ShadowToast.getTextOfLatestToast());
        ImageView shown = preview.findViewById(R.id.view_image);
        // The popup stays up after the failure, so the bitmap it shows must still be usable.
        assertFalse(((BitmapDrawable) shown.getDrawable()).getBitmap().isRecycled());
        // A second try with item 1 succeeds, and the gallery closes and hands its choice back to
        // the form.
        shadowOf(grid).performItemClick(1);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.view_imageOkBtn).performClick();
        AppTestSupport.idleUntil(gallery::isFinishing);
        assertEquals("已选图片", text(form, R.id.car_name_viewimg));

        int[] fields = {R.id.editText_car, R.id.editText_carowner, R.id.editText_carbrand, R.id.editText_carmodel,
                R.id.editText_carcolor, R.id.editText_installAcc, R.id.editText_installAccLocation,
                R.id.editText_installPump, R.id.editText_installPumpLocation, R.id.editText_installAnode,
                R.id.editText_installAnodeLocation, R.id.editText_installCathode,
                R.id.editText_installCathodeLocation, R.id.editText_installPlace};
        // Values pair with fields by index. The ACC colour and location at indices 5 and 6 come
        // back from the server joined as one field, as checked below.
        String[] values = {"粤B66666", "钱多多", "丰田", "凯美瑞", "白色", "红色", "方向盘下方", "黄色", "保险盒", "红色",
                "保险盒", "黑色", "搭铁点", "仪表台下方"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        }
        form.findViewById(R.id.button_save).performClick();
        AppTestSupport.idleUntil(form::isFinishing);
        assertEquals("安装信息提交成功", ShadowToast.getTextOfLatestToast());

        List<Store.Installation> all = server.store().installations;
        // The test reads the last entry, which is the installation this run appended.
        Store.Installation saved = all.get(all.size() - 1);
        assertEquals(12, saved.deviceId);
        assertEquals("红色,方向盘下方", saved.acc);
        // images is a comma-joined list of prefix:name entries. The camera photo comes first under
        // "Devic:", and the picked gallery photo follows under "VeNumber:".
        String[] images = saved.images.split(",");
        assertEquals(2, images.length);
        assertTrue(images[0].startsWith("Devic:") && images[1].startsWith("VeNumber:"));
        for (String image : images) {
            // The text after the first colon is the name under which the server stored the
            // uploaded file.
            assertNotNull(server.storedFile(image.substring(image.indexOf(':') + 1)));
        }
        AppTestSupport.stop(server);
        // Once the form has finished, no receiver for the upload-result broadcast may remain
        // registered on the application.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("BYKJ_IMAGE_UPLOAD_RESULT")));
    }

    @Test
    public void aFailedOrLostReplyEndsTheRunningTest() throws Exception {
        server.store().deviceTypes.put("1", "有线");
        Activity detect = install(12);
        Button online = detect.findViewById(R.id.button_test_online);
        // The store is locked while an entry is edited, because the server reads it on its own
        // thread. Removing device 12 after the screen has opened turns the online test's reply
        // into an error.
        synchronized (server.store()) {
            server.store().devices.remove(12);
        }
        online.performClick();
        // An error reply resets the button to 开始测试, shows the server's message as a toast and
        // leaves no dialog showing.
        AppTestSupport.idleUntil(() -> "开始测试".equals(online.getText().toString()));
        assertEquals("设备不存在或无权查看", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

        // Points WebService at an address where no reply comes, so the second attempt loses its
        // reply entirely.
        WebService.Server = "127.0.0.1:1";
        online.performClick();
        // A lost reply ends differently: the label reads 测试未通过, the button is enabled for another
        // try, and the progress dialog is closed as well.
        AppTestSupport.idleUntil(() -> "测试未通过".equals(online.getText().toString()));
        assertTrue(online.isEnabled());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void aWirelessDeviceSkipsTheWiringTests() throws Exception {
        // With the store marking this type as 无线, the install button skips the detection screen,
        // and the online-update block is hidden.
        server.store().deviceTypes.put("12", "无线");
        Activity form = install(14);
        assertEquals(DeviceInstallation.class, form.getClass());
        assertEquals(View.GONE, form.findViewById(R.id.linearLayout_onlineupdate).getVisibility());
        // with no service dates given, both open a date picker
        shadowOf((View) form.findViewById(R.id.editText_servicestart)).checkedPerformClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        shadowOf((View) form.findViewById(R.id.editText_serviceend)).checkedPerformClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void installSearchListsPastInstallationsByModel() throws Exception {
        // The install search is reached through Main's side menu.
        main.findViewById(R.id.button_menu).performClick();
        main.findViewById(R.id.button_installsearch).performClick();
        Activity search = AppTestSupport.startNext();
        ((EditText) search.findViewById(R.id.editText_Search)).setText("卡罗拉");
        search.findViewById(R.id.button_search).performClick();
        ListView list = search.findViewById(R.id.listView);
        // Searching the model 卡罗拉 must yield exactly one row, whose times field reads 2次 and whose
        // content begins with the ACC wiring.
        AppTestSupport.idleUntil(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("2次", ((TextView) row.findViewById(R.id.installsearch_item_textView_times)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.installsearch_item_textView_content)).getText().toString()
                .startsWith("ACC线:红色,方向盘下方"));
    }
}
