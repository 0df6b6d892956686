package com.fw.gps.util;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

/** A call with a loginId the server did not issue gets Result 1001. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceSessionTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start(0);
        WebService.Server = "127.0.0.1:" + server.port();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void unknownLoginIdGives1001() throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("userId", "10001");
        p.put("loginId", "not-issued-by-this-server");
        // from the application context, as from a Service: no dialog
        String text = ServerTestSupport.call(RuntimeEnvironment.getApplication(), 2, "GetTongjiInfo", p);

        JSONObject reply = new JSONObject(text);
        assertEquals(1001, reply.getInt("Result"));
        assertEquals("登录已失效，请重新登录", reply.getString("Message"));
    }
}
