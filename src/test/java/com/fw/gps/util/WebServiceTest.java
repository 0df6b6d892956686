/*
 * Sends login and statistics calls through WebService to a StubServer on a free port and checks
 * the JSON replies that the listener receives. Each test builds a parameter map and passes it to
 * call, which constructs a WebService for an Activity or the application context, runs SyncGet and
 * waits for the single listener callback. setUp starts a server for each test and tearDown stops
 * it.
 */
package com.fw.gps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.fw.gps.AppTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

/** Calls through WebService against the server stand-in, started here on a free port. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    private StubServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        // A real Activity lets WebService show the progress dialog that the login test checks
        // afterwards.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stopping the server here means each test gets a server of its own.
        server.stop();
    }

    private static Map<String, Object> login(String user, String password) {
        Map<String, Object> p = new HashMap<>();
        p.put("userName", user);
        p.put("passWord", password);
        return p;
    }

    /**
     * Calls method through WebService with the given tag and returns the reply text, checking that
     * the listener hears of it only after SyncGet returned, with the method and tag it was given.
     */
    private static String call(Context context, int tag, String method, Map<String, Object> params) throws Exception {
        // One-element arrays let the lambda record the reply and the number of calls it received.
        final String[] reply = new String[1];
        final int[] calls = new int[1];
        WebService ws = new WebService(context, tag, true, method);
        ws.addWebServiceListener((m, t, result) -> {
            assertEquals(method, m);
            assertEquals(tag, t);
            reply[0] = result;
            calls[0]++;
        });
        // SyncGet returns before the listener runs, so the count is still 0 here. idleUntil then
        // waits for the callback, and exactly one must arrive.
        ws.SyncGet(params);
        assertEquals("the reply came before SyncGet returned", 0, calls[0]);
        AppTestSupport.idleUntil(() -> calls[0] > 0);
        assertEquals(1, calls[0]);
        return reply[0];
    }

    @Test
    public void rightPasswordGivesTheIds() throws Exception {
        // Tags 0, 3 and 2 across the tests show that the listener gets back the tag each
        // WebService was built with.
        JSONObject reply = new JSONObject(call(activity, 0, "LoginByUserNamew", login("demo", "123456")));

        assertEquals(1, reply.getInt("Result"));
        assertEquals("10001", reply.getString("UserId"));
        assertFalse(reply.getString("LoginId").isEmpty());
        assertEquals("User", reply.getString("Type"));
        assertEquals(8, reply.getInt("Version"));
        // The update path is built from the server's own port, so it follows whatever free port
        // this run got.
        assertEquals("http://127.0.0.1:" + server.port() + "/update/update.apk", reply.getString("Path"));
        // the progress dialog was shown while waiting and is gone with the reply
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && !dialog.isShowing());
    }

    @Test
    public void wrongPasswordGivesTheServersMessage() throws Exception {
        JSONObject reply = new JSONObject(call(activity, 3, "LoginByUserNamew", login("demo", "wrong")));

        assertEquals(0, reply.getInt("Result"));
        assertEquals("用户名或密码错误", reply.getString("Message"));
        // optString returns the null fallback when the key is missing, so this asserts that a
        // failed login issues no LoginId.
        assertNull(reply.optString("LoginId", null));
    }

    @Test
    public void unknownLoginIdGives1001() throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("userId", "10001");
        p.put("loginId", "not-issued-by-this-server");
        // from the application context, as from a Service: no dialog
        JSONObject reply = new JSONObject(call(RuntimeEnvironment.getApplication(), 2, "GetTongjiInfo", p));

        // A loginId the server never issued gets Result 1001 and a message to log in again,
        // instead of the statistics.
        assertEquals(1001, reply.getInt("Result"));
        assertEquals("登录已失效，请重新登录", reply.getString("Message"));
    }
}
