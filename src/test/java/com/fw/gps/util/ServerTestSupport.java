package com.fw.gps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.Callable;

/** Waiting for replies of the server (stubs/server) under Robolectric, by idling the main looper. */
final class ServerTestSupport {
    private ServerTestSupport() {
    }

    /** Idles the main looper until done() holds, failing after timeoutMs. */
    static void idleUntil(Callable<Boolean> done, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("nothing came within " + timeoutMs + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Calls method through WebService with the given tag and returns the reply text, checking that
     * the listener hears of it only after SyncGet returned, with the method and tag it was given.
     */
    static String call(Context context, int tag, String method, Map<String, Object> params) throws Exception {
        final String[] reply = new String[1];
        final int[] calls = new int[1];
        WebService ws = new WebService(context, tag, true, method);
        ws.addWebServiceListener((m, t, result) -> {
            assertEquals(method, m);
            assertEquals(tag, t);
            reply[0] = result;
            calls[0]++;
        });
        ws.SyncGet(params);
        assertEquals("the reply came before SyncGet returned", 0, calls[0]);
        idleUntil(() -> calls[0] > 0, 10000);
        assertEquals(1, calls[0]);
        assertTrue(reply[0] != null);
        return reply[0];
    }
}
