package com.fw.gps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

/** Logging in through WebService against the server stand-in, started here on a free port. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceLoginTest {
    private StubServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start(0);
        WebService.Server = "127.0.0.1:" + server.port();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Map<String, Object> login(String user, String password) {
        Map<String, Object> p = new HashMap<>();
        p.put("userName", user);
        p.put("passWord", password);
        return p;
    }

    @Test
    public void rightPasswordGivesTheIds() throws Exception {
        JSONObject reply = new JSONObject(ServerTestSupport.call(activity, 0, "LoginByUserNamew", login("demo", "123456")));

        assertEquals(1, reply.getInt("Result"));
        assertEquals("10001", reply.getString("UserId"));
        assertFalse(reply.getString("LoginId").isEmpty());
        assertEquals("User", reply.getString("Type"));
        assertEquals(8, reply.getInt("Version"));
        assertEquals("http://127.0.0.1:" + server.port() + "/update/update.apk", reply.getString("Path"));
        // the progress dialog was shown while waiting and is gone with the reply
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && !dialog.isShowing());
    }

    @Test
    public void wrongPasswordGivesTheServersMessage() throws Exception {
        JSONObject reply = new JSONObject(ServerTestSupport.call(activity, 3, "LoginByUserNamew", login("demo", "wrong")));

        assertEquals(0, reply.getInt("Result"));
        assertEquals("用户名或密码错误", reply.getString("Message"));
        assertNull(reply.optString("LoginId", null));
    }
}
