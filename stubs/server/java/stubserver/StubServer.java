/*
 * Stand-in for the vehicle tracking server the app talks to, which cannot be had: one process on
 * loopback that answers
 *  - the web service (HTTP GET /<Method>?<key>=<value>&..., UTF-8 JSON replies; see Api),
 *  - the update package the login hands to UpdateManager (GET /update/<file>.apk, made at start),
 *  - FastDFS tracker and storage for the installation photos (see FastDfsServer), and the stored
 *    files over HTTP (GET /group1/M00/...).
 * Data: stubs/server/data/server-data.json (see Store). Start it with Main, or from a test:
 *   StubServer server = new StubServer().start(0);   // a free HTTP port
 *   WebService.Server = server.address();           // "127.0.0.1:<port>"
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StubServer {
    /** The FastDFS port that src/main/resources/bykj_fdfs_client.conf names. */
    public static final int DEFAULT_FDFS_PORT = 22122;

    private final Store store;
    private final Api api;
    private boolean log;
    private HttpServer http;
    private ExecutorService pool;
    private FastDfsServer fdfs;
    private volatile int servedVersion;
    private volatile byte[] updatePackage;

    /** A server over the data file shipped beside it. */
    public StubServer() throws IOException {
        this(Store.loadDefault());
    }

    public StubServer(Store store) {
        this.store = store;
        this.api = new Api(this, store);
        setServedVersion(store.version);
    }

    /** Prints each request on stdout. */
    public StubServer logging(boolean on) {
        this.log = on;
        return this;
    }

    /**
     * Starts the web service on httpPort (0: any free port) and FastDFS on the conf's port 22122
     * when that is free, else on any free port (see fdfsPort()).
     */
    public StubServer start(int httpPort) throws IOException {
        return start(httpPort, -1);
    }

    /** fdfsPort: a port, 0 for any free port, or -1 for 22122 when free and any free port else. */
    public synchronized StubServer start(int httpPort, int fdfsPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        fdfs = new FastDfsServer(log);
        if (fdfsPort >= 0) {
            fdfs.start(fdfsPort);
        } else {
            try {
                fdfs.start(DEFAULT_FDFS_PORT);
            } catch (BindException e) {
                fdfs.start(0);
            }
        }
        http.start();
        return this;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            fdfs.stop();
            http = null;
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "127.0.0.1:<port>", what the app's server field (WebService.Server) takes. */
    public String address() {
        return "127.0.0.1:" + port();
    }

    public int fdfsPort() {
        return fdfs.port();
    }

    public Store store() {
        return store;
    }

    /** The stored bytes of a FastDFS file id, or null. */
    public byte[] storedFile(String fileId) {
        return fdfs == null ? null : fdfs.file(fileId);
    }

    /** The metadata stored with a FastDFS file id, or null. */
    public Map<String, String> storedMetadata(String fileId) {
        FastDfsServer.StoredFile f = fdfs == null ? null : fdfs.stored(fileId);
        return f == null ? null : new LinkedHashMap<>(f.meta);
    }

    public int servedVersion() {
        return servedVersion;
    }

    /**
     * The version code the login reply reports (the data file's, 8 = the app's own, by default);
     * a higher one makes the app offer the update package.
     */
    public void setServedVersion(int version) {
        servedVersion = version;
        updatePackage = makePackage(version);
    }

    /** The bytes served at the login reply's Path. */
    public byte[] updatePackage() {
        return updatePackage.clone();
    }

    /** A small package made at run time: a zip, as an .apk is, that says what it is. */
    private byte[] makePackage(int version) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
                zip.write("Manifest-Version: 1.0\r\nCreated-By: stubserver\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                zip.putNextEntry(new ZipEntry("assets/update.txt"));
                zip.write(("Update package served by the tracking server stand-in (stubs/server).\n"
                        + "versionCode=" + version + "\nversionName=" + store.versionName + "\n"
                        + "It is not an installable application.\n").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (log) {
                System.out.println("http: " + ex.getRequestMethod() + " " + ex.getRequestURI());
            }
            if (path.equals("/update/" + store.updateFile)) {
                send(ex, 200, "application/vnd.android.package-archive", updatePackage);
                return;
            }
            if (path.startsWith("/" + FastDfsServer.GROUP + "/")) {
                byte[] data = storedFile(path.substring(1));
                if (data == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "文件不存在".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream", data);
                }
                return;
            }
            String method = decode(path.substring(1));
            Map<String, String> params = query(ex.getRequestURI().getRawQuery());
            if (ex.getRequestMethod().equals("POST")) {
                params.putAll(query(new String(Store.readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null || host.isEmpty()) {
                host = address();
            }
            JSONObject reply = api.call(method, params, host);
            if (log) {
                String text = reply.toString();
                System.out.println("  -> " + (text.length() > 300 ? text.substring(0, 300) + "…" : text));
            }
            int code = Api.METHODS.contains(method) ? 200 : 404;
            send(ex, code, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8",
                    Api.reply(0, "服务器内部错误").toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** k=v&k2=v2, URL-decoded as UTF-8; a key without "=" has the value "". */
    static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            out.put(k, v);
        }
        return out;
    }
}
