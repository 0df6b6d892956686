package com.fw.gps;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.fw.gps.util.AppData;
import com.fw.gps.util.MyApplication;
import com.fw.gps.util.WebService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** What the screen tests share: the server stand-in, a session, and waiting on the main looper. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** The screens started through start(), closed by stop(). */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * Starts stubs/server on a free port, points WebService at it and forgets the settings and
     * device lists an earlier test left in the statics.
     */
    public static StubServer startServer() throws Exception {
        StubServer server = new StubServer().start(0);
        WebService.Server = server.address();
        Field appData = AppData.class.getDeclaredField("_object");
        appData.setAccessible(true);
        appData.set(null, null);
        MyApplication.listDevice = null;
        MyApplication.listGroup = null;
        return server;
    }

    /**
     * Closes the screens the test started through start(), so that their polling threads do not
     * write into the next test's settings, and stops the server.
     */
    public static void stop(StubServer server) {
        for (ActivityController<?> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        started.clear();
        server.stop();
    }

    /** Logs in over HTTP and stores the session in AppData, as the login screens do. */
    public static JSONObject logIn(String user, String password) throws Exception {
        JSONObject login = get("LoginByUserNamew?userName=" + URLEncoder.encode(user, "UTF-8")
                + "&passWord=" + URLEncoder.encode(password, "UTF-8"));
        AppData data = AppData.GetInstance(RuntimeEnvironment.getApplication());
        data.setServer(WebService.Server);
        data.setUserId(login.getString("UserId"));
        data.setLoginId(login.getString("LoginId"));
        return login;
    }

    /** Calls the server directly, e.g. to read the figures a screen should show. */
    public static JSONObject get(String pathAndQuery) throws Exception {
        try (InputStream in = new URL("http://" + WebService.Server + "/" + pathAndQuery).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Idles the main looper until done() holds, failing after 30 s, time enough on a busy machine. */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("not shown within 30 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Creates, starts and resumes the activity the intent names, as Android would. */
    public static <T extends Activity> T start(Intent intent) throws Exception {
        assertNotNull("no screen was started", intent);
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        T activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Waits for the next screen the app starts and starts it. */
    public static <T extends Activity> T startNext() throws Exception {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return start(next[0]);
    }
}
