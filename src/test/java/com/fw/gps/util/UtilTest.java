/*
 * Checks the settings AppData keeps, including its three-slot server list, the icon CaseData picks
 * for a state and a heading, and AsyncClient's '#'-framed exchange with a loopback ServerSocket.
 * The client is driven through Init, Start, Send and a receive listener until the peer closes, and
 * a second client connects to a port where nothing listens.
 */
package com.fw.gps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.fw.gps.chezaixian.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void keepsSettingsAndRotatesServers() {
        AppData data = AppData.GetInstance(RuntimeEnvironment.getApplication());
        assertEquals(10, data.getInterval());
        // The newest address goes first and the others shift down: a, b, c gives c b a. Setting b
        // again moves it to the front (b c a) without a duplicate, and repeating b changes
        // nothing.
        data.setServer("a:1");
        data.setServer("b:2");
        data.setServer("c:3");
        assertEquals("c:3 b:2 a:1", data.getServer() + " " + data.getServer2() + " " + data.getServer3());
        data.setServer("b:2");
        assertEquals("b:2 c:3 a:1", data.getServer() + " " + data.getServer2() + " " + data.getServer3());
        data.setServer("b:2");
        assertEquals("b:2 c:3 a:1", data.getServer() + " " + data.getServer2() + " " + data.getServer3());
        data.setIsSupervisor("1");
        assertEquals("1", data.getIsSupervisor());
        // setLoginType takes a boolean, but getLoginType reads back an int, 1 for true.
        data.setLoginType(true);
        assertEquals(1, data.getLoginType());
    }

    @Test
    public void picksTheIconByStateAndCourse() {
        // The second argument picks the icon family and the heading picks a 45-degree step: 100
        // gives 90, 340 wraps to 0, 200 gives 180, and -5 gives 315.
        assertEquals(R.drawable.offline_0, CaseData.returnIconInt(10, 0));
        assertEquals(R.drawable.online_90, CaseData.returnIconInt(100, 1));
        assertEquals(R.drawable.driving_0, CaseData.returnIconInt(340, 2));
        assertEquals(R.drawable.alarm_180, CaseData.returnIconInt(200, 3));
        assertEquals(R.drawable.driving_315, CaseData.returnIconInt(-5, 2));
    }

    @Test
    public void sendsAndReceivesHashFramedMessages() throws Exception {
        // Port 0 takes a free port, and the backlog of 1 holds the client's connection until
        // accept, so Start can succeed before the peer is accepted.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AsyncClient client = new AsyncClient();
            client.addr = new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort());
            // The listener may run on another thread than the one polling below.
            List<String> received = new CopyOnWriteArrayList<>();
            client.addReceiveListener(received::add);
            client.Init();
            assertTrue(client.Start());
            assertEquals(SocketStatus.Open, client.socketStatus);
            try (Socket peer = server.accept()) {
                assertTrue(client.Send("login,1#"));
                InputStream in = peer.getInputStream();
                byte[] buf = new byte[8];
                assertEquals("login,1#", new String(buf, 0, in.read(buf), "UTF-8"));
                OutputStream out = peer.getOutputStream();
                // The leading '#' ends an empty message and A is whole. B waits in the client
                // until C# arrives, giving BC, and the pause keeps the two halves in separate
                // writes.
                out.write("#A#B".getBytes("UTF-8"));
                out.flush();
                Thread.sleep(200);
                out.write("C#".getBytes("UTF-8"));
                out.flush();
                long end = System.currentTimeMillis() + 5000;
                while (received.size() < 3 && System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                }
                assertEquals(List.of("", "A", "BC"), received);
            }
            long end = System.currentTimeMillis() + 5000;
            while (client.socketStatus != SocketStatus.Stop && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals(SocketStatus.Stop, client.socketStatus);
        }

        AsyncClient refused = new AsyncClient();
        // The port is bound and then released, so nothing listens on it and Start is expected to
        // fail with ConnectError.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            refused.addr = new InetSocketAddress(InetAddress.getLoopbackAddress(), closed.getLocalPort());
        }
        refused.Init();
        assertTrue(!refused.Start());
        assertEquals(SocketStatus.ConnectError, refused.socketStatus);
    }
}
