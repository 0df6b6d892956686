/*
 * Each test starts the real login screen, fills in its fields and follows the screens it opens,
 * checking that they show what the stub server returns. setUp decides which server is used before
 * every test, and tearDown stops the stub when one is still running. The address field holds the
 * server typed into the login screen, and the static shot counter numbers the screenshots across
 * all tests in a run. launch, logIn and snap chain together so that every screen reached is
 * captured in order.
 */
package com.fw.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fw.gps.by.activity.Device;
import com.fw.gps.by.activity.Main;
import com.fw.gps.chezaixian.R;
import com.fw.gps.chezaixian.ui.activity.MainActivity;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import stubserver.StubServer;

/**
 * Starts the app the way Android does: the launcher is resolved from the manifest, the real
 * classes are created, the server, user and password are typed into the login screen, and each
 * screen reached is saved as a PNG under target/start/. The README's start command runs
 * startsFromTheLauncherAndLogsIn with -Dstart.launcher (LoginActivity or Loading), -Dstart.server
 * (else stubs/server is started here), -Dstart.user and -Dstart.password.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private String address;
    /**
     * Static and never reset, so numbering continues across tests in one run and the files sort in
     * the order they were taken.
     */
    private static int shot;

    @Before
    public void setUp() throws Exception {
        // The stub is started in every case; when start.server is given it is stopped again and
        // WebService.Server is pointed at the given address instead.
        server = AppTestSupport.startServer();
        address = System.getProperty("start.server", "");
        if (address.isEmpty()) {
            address = server.address();
        } else {
            server.stop();
            server = null;
            WebService.Server = address;
        }
    }

    @After
    public void tearDown() {
        // Null when an external server was used, because setUp already stopped the stub.
        if (server != null) {
            AppTestSupport.stop(server);
        }
    }

    @Test
    public void startsFromTheLauncherAndLogsIn() throws Exception {
        // Without system properties this logs in through LoginActivity as demo with password
        // 123456.
        String launcher = System.getProperty("start.launcher", "LoginActivity");
        Activity main = logIn(launch(launcher), System.getProperty("start.user", "demo"),
                System.getProperty("start.password", "123456"));
        assertShowsTheServersFigures(main);
    }

    @Test
    public void olderInterfaceStartsThroughLoading() throws Exception {
        assertShowsTheServersFigures(logIn(launch("Loading"), "demo", "123456"));
    }

    @Test
    public void emptyFieldsAndAWrongPasswordGiveTheirMessages() throws Exception {
        // Both login screens must give the same messages for the same input.
        for (String launcher : new String[] {"LoginActivity", "Loading"}) {
            Activity login = launch(launcher);
            // Each call leaves exactly one field empty, so each toast checked names the field that
            // was left out.
            type(login, "", "demo", "123456");
            assertEquals(app.getString(R.string.server_cannot_be_null), ShadowToast.getTextOfLatestToast());
            type(login, address, "", "123456");
            assertEquals(app.getString(R.string.username_cannot_be_null), ShadowToast.getTextOfLatestToast());
            type(login, address, "demo", "");
            assertEquals(app.getString(R.string.password_cannot_be_null), ShadowToast.getTextOfLatestToast());
            type(login, address, "demo", "wrong");
            // The wrong password is rejected by the server after a round trip, so the test idles
            // until that toast appears instead of asserting at once.
            AppTestSupport.idleUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
            // A rejected login must not open any other screen.
            assertEquals(null, shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void aCarAccountLogsInToItsDevice() throws Exception {
        Activity main = logIn(launch("LoginActivity"), "car01", "123456");
        assertTrue(main instanceof MainActivity);
        // The car account lands on device 1: the DeviceId extra is the int 1, while AppData stores
        // the selected device as the string "1".
        assertEquals(1, main.getIntent().getIntExtra("DeviceId", 0));
        assertEquals("1", AppData.GetInstance(app).getSelectedDevice());

        // For the same account, the Loading screen opens the Device screen instead of
        // MainActivity.
        Activity device = logIn(launch("Loading"), "car01", "123456");
        assertTrue(device instanceof Device);
        assertEquals(1, device.getIntent().getIntExtra("DeviceId", 0));
    }

    /** Resolves the launcher activity named by its simple name from the manifest and starts it. */
    private Activity launch(String name) throws Exception {
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(query, 0);
        for (ResolveInfo info : launchers) {
            // Matching on "." plus the name compares simple names only, so "Loading" matches
            // "com.x.Loading" but not "com.x.XLoading".
            if (info.activityInfo.name.endsWith("." + name)) {
                Activity activity = start(new Intent(query).setClassName(app, info.activityInfo.name));
                if (name.equals("Loading")) {
                    // Loading does not log in itself; running the main looper for one second of
                    // its clock lets it start the login screen, which is then started and returned
                    // instead.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                    activity = start(shadowOf(app).getNextStartedActivity());
                }
                return activity;
            }
        }
        // The name given is not among the manifest's launcher activities.
        throw new AssertionError(name + " is not a launcher in the manifest");
    }

    private Activity start(Intent intent) throws Exception {
        Activity activity = AppTestSupport.start(intent);
        snap(activity);
        return activity;
    }

    private void type(Activity login, String server, String user, String password) {
        ((EditText) login.findViewById(R.id.editText_Server)).setText(server);
        ((EditText) login.findViewById(R.id.editText_UserName)).setText(user);
        ((EditText) login.findViewById(R.id.editText_Password)).setText(password);
        // The click runs the screen's own checks and, when they pass, sends the login request.
        login.findViewById(R.id.button_Login).performClick();
    }

    /** Logs in on the login screen and returns the screen it opens. */
    private Activity logIn(Activity login, String user, String password) throws Exception {
        type(login, address, user, password);
        // The activity that the login click started becomes the screen under test.
        Activity next = AppTestSupport.startNext();
        snap(next);
        return next;
    }

    private void assertShowsTheServersFigures(Activity main) throws Exception {
        AppData data = AppData.GetInstance(app);
        // The expected figures are fetched directly from the same server, so the check holds for
        // the stub and for a real server alike.
        JSONObject figures = AppTestSupport.get("GetTongjiInfo?userId=" + data.getUserId()
                + "&loginId=" + data.getLoginId());
        String expected;
        TextView shown;
        // The two home screens show the total differently: with All = 5, Main shows "所有[5]" and
        // MainActivity shows "5".
        if (main instanceof Main) {
            expected = "所有[" + figures.getInt("All") + "]";
            shown = main.findViewById(R.id.textView_All);
        } else {
            assertTrue(main.getClass().getName(), main instanceof MainActivity);
            expected = String.valueOf(figures.getInt("All"));
            shown = main.findViewById(R.id.tv_home_device_type_all);
        }
        // The figures arrive through an asynchronous request, so the test waits for the text to
        // match rather than reading it once.
        AppTestSupport.idleUntil(() -> expected.equals(shown.getText().toString().trim()));
        snap(main);
    }


    /** Saves what the screen shows as target/start/NN-Screen.png. */
    private void snap(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Before the first layout the decor view can be 0 by 0, so at least 480 by 800 is used to
        // get a usable picture.
        int width = Math.max(root.getWidth(), 480);
        int height = Math.max(root.getHeight(), 800);
        // Measuring and laying out at that exact size gives every view a position before it is
        // drawn into the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        // For example, the third screenshot of a MainActivity is saved as "03-MainActivity.png".
        String name = String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName());
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
