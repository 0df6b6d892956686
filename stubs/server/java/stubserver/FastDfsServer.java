/*
 * Stand-in for a FastDFS tracker and storage server (one group, "group1"), speaking the part of
 * the FastDFS protocol that fastdfs-client-java 1.27 uses for ClientGlobal/TrackerClient
 * getConnection, ProtoCommon.activeTest and StorageClient1.upload_file1 with metadata, plus
 * download_file1, get_metadata1 and delete_file1. Tracker and storage share one port: the tracker names this
 * same address as the storage to write to. Files are kept in memory under real-looking file ids
 * ("group1/M00/00/1A/<27 base64 chars>.jpg").
 *
 * Every packet is a 10-byte header (8-byte big-endian body length, command, status) and a body.
 */
package stubserver;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

final class FastDfsServer {
    static final String GROUP = "group1";

    private static final byte RESP = 100;
    private static final byte QUIT = 82;
    private static final byte QUERY_STORE_WITHOUT_GROUP_ONE = 101;
    private static final byte QUERY_FETCH_ONE = 102;
    private static final byte QUERY_UPDATE = 103;
    private static final byte QUERY_STORE_WITH_GROUP_ONE = 104;
    private static final byte QUERY_FETCH_ALL = 105;
    private static final byte ACTIVE_TEST = 111;
    private static final byte UPLOAD_FILE = 11;
    private static final byte DELETE_FILE = 12;
    private static final byte SET_METADATA = 13;
    private static final byte DOWNLOAD_FILE = 14;
    private static final byte GET_METADATA = 15;
    private static final byte UPLOAD_APPENDER_FILE = 23;
    private static final byte ENOENT = 2;
    private static final byte EINVAL = 22;
    private static final int GROUP_LEN = 16;
    private static final int IP_LEN = 15;
    private static final long MAX_FILE = 64L << 20;

    static final class StoredFile {
        final byte[] data;
        final String ext;
        final Map<String, String> meta = new LinkedHashMap<>();

        StoredFile(byte[] data, String ext) {
            this.data = data;
            this.ext = ext;
        }
    }

    /** Remote file name ("M00/...") -> file. */
    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    private final AtomicInteger seq = new AtomicInteger();
    private ServerSocket socket;
    private volatile boolean running;
    private final boolean log;

    FastDfsServer(boolean log) {
        this.log = log;
    }

    void start(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        try {
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            ss.close();
            throw e;
        }
        socket = ss;
        running = true;
        Thread t = new Thread(this::acceptLoop, "fastdfs-accept");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    void stop() {
        running = false;
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** The stored bytes of a file id ("group1/M00/..."), or null. */
    byte[] file(String fileId) {
        StoredFile f = stored(fileId);
        return f == null ? null : f.data;
    }

    StoredFile stored(String fileId) {
        if (fileId == null || !fileId.startsWith(GROUP + "/")) {
            return null;
        }
        return files.get(fileId.substring(GROUP.length() + 1));
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = socket.accept();
                Thread t = new Thread(() -> serve(s), "fastdfs-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    System.err.println("fastdfs: accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket s) {
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            byte[] header = new byte[10];
            while (true) {
                try {
                    in.readFully(header);
                } catch (EOFException e) {
                    return;
                }
                long len = ByteBuffer.wrap(header, 0, 8).getLong();
                byte cmd = header[8];
                if (log) {
                    System.out.println("fastdfs: command " + cmd + ", " + len + " bytes");
                }
                if (len < 0 || len > MAX_FILE + 1024) {
                    return;
                }
                switch (cmd) {
                    case QUIT:
                        return;
                    case ACTIVE_TEST:
                        in.skipNBytes(len);
                        send(out, (byte) 0, new byte[0]);
                        break;
                    case QUERY_STORE_WITHOUT_GROUP_ONE:
                    case QUERY_STORE_WITH_GROUP_ONE:
                        in.skipNBytes(len);
                        queryStore(out);
                        break;
                    case QUERY_FETCH_ONE:
                    case QUERY_UPDATE:
                    case QUERY_FETCH_ALL:
                        in.skipNBytes(len);
                        queryFetch(out);
                        break;
                    case UPLOAD_FILE:
                    case UPLOAD_APPENDER_FILE:
                        upload(in, out, len);
                        break;
                    case SET_METADATA:
                        setMetadata(in, out, len);
                        break;
                    case GET_METADATA:
                        getMetadata(in, out, len);
                        break;
                    case DOWNLOAD_FILE:
                        download(in, out, len);
                        break;
                    case DELETE_FILE:
                        delete(in, out, len);
                        break;
                    default:
                        in.skipNBytes(len);
                        send(out, EINVAL, new byte[0]);
                }
            }
        } catch (IOException e) {
            if (running && log) {
                System.err.println("fastdfs: connection ended: " + e);
            }
        }
    }

    private static void send(OutputStream out, byte status, byte[] body) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(10 + body.length);
        b.putLong(body.length).put(RESP).put(status).put(body);
        out.write(b.array());
        out.flush();
    }

    private static byte[] fixed(String text, int len) {
        byte[] out = new byte[len];
        byte[] src = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(src, 0, out, 0, Math.min(len, src.length));
        return out;
    }

    private static String trimmed(byte[] b, int off, int len) {
        int end = off;
        while (end < off + len && b[end] != 0) {
            end++;
        }
        return new String(b, off, end - off, StandardCharsets.UTF_8).trim();
    }

    /** group name (16), storage ip (15), storage port (8), store path index (1). */
    private void queryStore(OutputStream out) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(GROUP_LEN + IP_LEN + 8 + 1);
        b.put(fixed(GROUP, GROUP_LEN)).put(fixed("127.0.0.1", IP_LEN)).putLong(port()).put((byte) 0);
        send(out, (byte) 0, b.array());
    }

    /** Where to read, change or delete a file: group name (16), storage ip (15), port (8). */
    private void queryFetch(OutputStream out) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(GROUP_LEN + IP_LEN + 8);
        b.put(fixed(GROUP, GROUP_LEN)).put(fixed("127.0.0.1", IP_LEN)).putLong(port());
        send(out, (byte) 0, b.array());
    }

    /** store path index (1), file size (8), extension (6), file bytes; replies group + name. */
    private void upload(DataInputStream in, OutputStream out, long len) throws IOException {
        if (len < 15) {
            in.skipNBytes(len);
            send(out, EINVAL, new byte[0]);
            return;
        }
        byte[] head = new byte[15];
        in.readFully(head);
        long size = ByteBuffer.wrap(head, 1, 8).getLong();
        String ext = trimmed(head, 9, 6);
        if (size != len - 15 || size > MAX_FILE) {
            in.skipNBytes(len - 15);
            send(out, EINVAL, new byte[0]);
            return;
        }
        byte[] data = new byte[(int) size];
        in.readFully(data);
        String name = newName(data, ext);
        files.put(name, new StoredFile(data, ext));
        if (log) {
            System.out.println("fastdfs: stored " + GROUP + "/" + name + " (" + size + " bytes)");
        }
        ByteBuffer b = ByteBuffer.allocate(GROUP_LEN + name.length());
        b.put(fixed(GROUP, GROUP_LEN)).put(name.getBytes(StandardCharsets.US_ASCII));
        send(out, (byte) 0, b.array());
    }

    /**
     * A name of the form FastDFS storage servers give: store path, two directory levels, then 27
     * base64 characters over source ip, time, size and CRC32 (the size's high bytes carry a
     * sequence number here, so that the same bytes uploaded twice get two ids).
     */
    private String newName(byte[] data, String ext) {
        CRC32 crc = new CRC32();
        crc.update(data);
        int n = seq.incrementAndGet();
        ByteBuffer b = ByteBuffer.allocate(20);
        b.put(new byte[]{127, 0, 0, 1}).putInt((int) (System.currentTimeMillis() / 1000))
                .putLong(((long) n << 40) | data.length).putInt((int) crc.getValue());
        String base = Base64.getUrlEncoder().withoutPadding().encodeToString(b.array());
        String name = String.format("M00/%02X/%02X/%s", (n >> 8) & 0xff, n & 0xff, base);
        return ext.isEmpty() ? name : name + "." + ext;
    }

    /** name length (8), metadata length (8), flag (1), group (16), name, metadata. */
    private void setMetadata(DataInputStream in, OutputStream out, long len) throws IOException {
        byte[] body = new byte[(int) len];
        in.readFully(body);
        ByteBuffer b = ByteBuffer.wrap(body);
        long nameLen = b.getLong(), metaLen = b.getLong();
        byte flag = b.get();
        if (nameLen + metaLen + 33 != len) {
            send(out, EINVAL, new byte[0]);
            return;
        }
        String name = new String(body, 33, (int) nameLen, StandardCharsets.UTF_8);
        String meta = new String(body, 33 + (int) nameLen, (int) metaLen, StandardCharsets.UTF_8);
        StoredFile f = files.get(name);
        if (f == null) {
            send(out, ENOENT, new byte[0]);
            return;
        }
        synchronized (f.meta) {
            if (flag == 'O') {
                f.meta.clear();
            }
            for (String record : meta.split("\u0001")) {
                String[] kv = record.split("\u0002", 2);
                if (kv[0].length() > 0) {
                    f.meta.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
            }
        }
        send(out, (byte) 0, new byte[0]);
    }

    private StoredFile readTarget(DataInputStream in, long len, int skip) throws IOException {
        byte[] body = new byte[(int) len];
        in.readFully(body);
        if (len < skip + GROUP_LEN) {
            return null;
        }
        String group = trimmed(body, skip, GROUP_LEN);
        String name = new String(body, skip + GROUP_LEN, (int) len - skip - GROUP_LEN, StandardCharsets.UTF_8);
        return group.equals(GROUP) ? files.get(name) : null;
    }

    /** group (16), name; replies the packed metadata. */
    private void getMetadata(DataInputStream in, OutputStream out, long len) throws IOException {
        StoredFile f = readTarget(in, len, 0);
        if (f == null) {
            send(out, ENOENT, new byte[0]);
            return;
        }
        StringBuilder b = new StringBuilder();
        synchronized (f.meta) {
            for (Map.Entry<String, String> e : f.meta.entrySet()) {
                if (b.length() > 0) {
                    b.append('\u0001');
                }
                b.append(e.getKey()).append('\u0002').append(e.getValue());
            }
        }
        send(out, (byte) 0, b.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** offset (8), count (8, 0 = to the end), group (16), name; replies the bytes. */
    private void download(DataInputStream in, OutputStream out, long len) throws IOException {
        byte[] body = new byte[(int) len];
        in.readFully(body);
        if (len < 32) {
            send(out, EINVAL, new byte[0]);
            return;
        }
        ByteBuffer b = ByteBuffer.wrap(body);
        long offset = b.getLong(), count = b.getLong();
        String group = trimmed(body, 16, GROUP_LEN);
        StoredFile f = group.equals(GROUP)
                ? files.get(new String(body, 32, (int) len - 32, StandardCharsets.UTF_8)) : null;
        if (f == null || offset < 0 || offset > f.data.length) {
            send(out, ENOENT, new byte[0]);
            return;
        }
        long n = count <= 0 ? f.data.length - offset : Math.min(count, f.data.length - offset);
        byte[] part = new byte[(int) n];
        System.arraycopy(f.data, (int) offset, part, 0, (int) n);
        send(out, (byte) 0, part);
    }

    /** group (16), name. */
    private void delete(DataInputStream in, OutputStream out, long len) throws IOException {
        byte[] body = new byte[(int) len];
        in.readFully(body);
        String name = len > GROUP_LEN ? new String(body, GROUP_LEN, (int) len - GROUP_LEN, StandardCharsets.UTF_8) : "";
        boolean gone = trimmed(body, 0, Math.min(GROUP_LEN, (int) len)).equals(GROUP) && files.remove(name) != null;
        send(out, gone ? 0 : ENOENT, new byte[0]);
    }
}
