/*
 * Uploads a random 30000-byte file through the FastDFS client to the stub server's tracker and
 * storage. It then checks the shape of the returned id and that the server stored the same bytes
 * and metadata. ClientGlobal.init must run first to load the conf; the tracker group is then
 * replaced so the client reaches this server's port.
 */
package com.fw.gps.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.csource.common.NameValuePair;
import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.ProtoCommon;
import org.csource.fastdfs.StorageClient1;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerGroup;
import org.csource.fastdfs.TrackerServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import stubserver.StubServer;

/** An installation photo uploaded as the install screens do, through fastdfs-client-java 1.27. */
@RunWith(RobolectricTestRunner.class)
public class FastDfsUploadTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void uploadReturnsAnIdWhoseStoredBytesMatch() throws Exception {
        // the shipped conf, found on the class path, names the tracker on this machine
        ClientGlobal.init("bykj_fdfs_client.conf");
        assertEquals(new InetSocketAddress("127.0.0.1", 22122), ClientGlobal.g_tracker_group.tracker_servers[0]);
        // point it at the port this test's server listens on (22122 when it was free)
        ClientGlobal.setG_tracker_group(new TrackerGroup(
                new InetSocketAddress[]{new InetSocketAddress("127.0.0.1", server.fdfsPort())}));

        byte[] photo = new byte[30000];
        // Seed 5 makes the bytes the same on every run.
        new Random(5).nextBytes(photo);
        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), photo);

        TrackerServer tracker = new TrackerClient().getConnection();
        assertTrue(ProtoCommon.activeTest(tracker.getSocket()));
        StorageClient1 client = new StorageClient1(tracker, null);
        NameValuePair[] meta = {new NameValuePair("width", "640"), new NameValuePair("heigth", "480"),
                new NameValuePair("bgcolor", "#000000"), new NameValuePair("title", "Untitle")};
        String id = client.upload_file1(file.getPath(), "jpg", meta);
        tracker.close();

        // The id is the group, store path M00, two hex directory levels and a 27-character name
        // with the jpg extension.
        assertTrue(id, id.matches("group1/M00/[0-9A-F]{2}/[0-9A-F]{2}/[A-Za-z0-9_-]{27}\\.jpg"));
        assertArrayEquals(photo, server.storedFile(id));
        // The key is spelled heigth in both the upload and the check, so the names match.
        assertEquals("480", server.storedMetadata(id).get("heigth"));
        file.delete();
    }
}
