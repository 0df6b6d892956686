/*
 * Exercises the My tab's rows under Robolectric against a stub server started for each test. setUp
 * logs in, builds MainActivity and opens the My tab, so each test starts there. open clicks a row
 * and returns the activity that row started. Results that a parent activity would get from a child
 * screen are delivered with receiveResult by hand. The server's state is checked with direct
 * queries, such as logging in with the new password.
 */
package com.fw.gps.chezaixian.ui.more;

import static com.fw.gps.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.AppTestSupport;
import com.fw.gps.chezaixian.BuildConfig;
import com.fw.gps.chezaixian.R;
import com.fw.gps.chezaixian.ui.activity.LoginActivity;
import com.fw.gps.chezaixian.ui.activity.MainActivity;
import com.fw.gps.util.AppData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.StubServer;

/** The My tab's rows, from the tab to what each one does. */
@RunWith(RobolectricTestRunner.class)
public class MyTabTest {
    private StubServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        AppTestSupport.logIn("demo", "123456");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Switches to the My tab, whose rows the tests click through open.
        main.findViewById(R.id.rl_my).performClick();
    }

    @After
    public void tearDown() {
        AppTestSupport.stop(server);
    }

    private <T extends Activity> T open(int row) throws Exception {
        main.findViewById(row).performClick();
        return AppTestSupport.startNext();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void passwordChangeIsKeptByTheServer() throws Exception {
        Activity change = open(R.id.rl_password);
        ((EditText) change.findViewById(R.id.et_pass_old)).setText("123456");
        ((EditText) change.findViewById(R.id.et_pass_new)).setText("abc789");
        ((EditText) change.findViewById(R.id.et_pass_comfirm)).setText("abc789");
        // On success a result screen starts and the change screen finishes.
        change.findViewById(R.id.pass_ok).performClick();
        Activity result = AppTestSupport.startNext();
        assertEquals("密码修改成功", text(result, R.id.tv_commit_msd));
        assertTrue(change.isFinishing());
        // Result 1 when logging in with the new password shows that the server kept the change.
        assertEquals(1, AppTestSupport.get("LoginByUserNamew?userName=demo&passWord=abc789").getInt("Result"));
        result.findViewById(R.id.commit_back_home).performClick();
        assertTrue(result.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndDialsAndBrowses() throws Exception {
        Activity about = open(R.id.rl_about);
        assertEquals(BuildConfig.VERSION_NAME, text(about, R.id.tv_about_version));
        about.findViewById(R.id.ll_about_tel).performClick();
        Intent dial = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + about.getString(R.string.about_tel_value), dial.getDataString());
        about.findViewById(R.id.ll_about_website).performClick();
        assertEquals(about.getString(R.string.about_website_value), shadowOf(about).getNextStartedActivity().getDataString());
    }

    @Test
    public void offlineMapDownloadsPausesAndRemovesACity() throws Exception {
        Activity map = open(R.id.rl_map);
        assertTrue(map.findViewById(R.id.tv_map_citys).isSelected());
        ListView cities = map.findViewById(R.id.allcitylist);
        int city = 0;
        // Scans the all-cities list by building each row until the title matches the wanted city.
        while (!((TextView) cities.getAdapter().getView(city, null, cities).findViewById(R.id.textView_title))
                .getText().toString().equals("深圳市")) {
            city++;
        }
        // The view may be null because only the position drives the click; the confirm dialog that
        // follows starts the download.
        cities.performItemClick(null, city, city);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        map.findViewById(R.id.tv_map_download).performClick();
        ListView local = map.findViewById(R.id.localmaplist);
        // Waits for the city's row in the local list with the pause text on its start button;
        // pressing it must turn the text back to start, and remove must drop the row.
        idleUntil(() -> row(local, "深圳市") != null && button(row(local, "深圳市"), R.id.start).equals("暂停"));
        row(local, "深圳市").findViewById(R.id.start).performClick();
        idleUntil(() -> button(row(local, "深圳市"), R.id.start).equals("开始"));
        row(local, "深圳市").findViewById(R.id.remove).performClick();
        idleUntil(() -> row(local, "深圳市") == null);
    }

    private static android.view.View row(ListView list, String city) {
        // Builds a fresh view for each position, so it reflects the adapter's current state;
        // returns the first row whose title matches, or null.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(city)) {
                return row;
            }
        }
        return null;
    }

    private static String button(android.view.View row, int id) {
        return ((Button) row.findViewById(id)).getText().toString();
    }

    @Test
    public void photoPathPickedFromTheFolderTreeBecomesTheCameraPath() throws Exception {
        // Canonical, so comparing with the path text the settings screen shows does not fail on
        // symbolic links.
        File folder = new File(main.getCacheDir(), "photos").getCanonicalFile();
        folder.mkdirs();
        Activity settings = open(R.id.rl_photo);
        ListView folders = settings.findViewById(android.R.id.list);
        // Walks down the folder tree one level per click. Each pass picks the first entry that is
        // the target or one of its ancestors and is longer than the current path. The trailing
        // slash keeps /a/bc from matching a target under /a/b.
        while (!text(settings, R.id.mPath).equals(folder.getPath())) {
            int i = 0;
            String path;
            while (!(folder.getPath() + "/").startsWith((path = (String) folders.getAdapter().getItem(i)) + "/")
                    || path.length() <= text(settings, R.id.mPath).length()) {
                i++;
            }
            folders.performItemClick(null, i, i);
        }
        settings.findViewById(R.id.buttonConfirm).performClick();
        // The settings result is handed to main by hand, which stores the path and shows the
        // toast.
        shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
        assertEquals(folder.getPath(), AppData.GetInstance(main).getCameraPath());
        assertEquals("拍照路径设置成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitReturnsToTheLoginScreen() throws Exception {
        main.findViewById(R.id.rl_exit).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity login = AppTestSupport.startNext();
        assertTrue(login instanceof LoginActivity);
        // The login screen is filled in with the server address the test logged in to.
        assertEquals(server.address(), text(login, R.id.editText_Server));
    }
}
