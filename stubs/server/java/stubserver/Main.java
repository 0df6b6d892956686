/*
 * Starts the tracking server stand-in on its own, on loopback:
 *   java -cp target/test-classes:$(cat target/cp.txt) stubserver.Main [port] [options]
 * port: the web service's HTTP port (default 8080). Options:
 *   --fdfs-port N   FastDFS tracker/storage port (default 22122, the one bykj_fdfs_client.conf names)
 *   --data FILE     another data file instead of server-data.json
 *   --version N     the version code the login reports (default: the data file's, 8); above 8 the
 *                   app offers the update package
 *   --quiet         do not print each request
 */
package stubserver;

import java.io.File;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        int port = 8080;
        int fdfsPort = StubServer.DEFAULT_FDFS_PORT;
        String data = null;
        Integer version = null;
        boolean quiet = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--fdfs-port":
                    fdfsPort = Integer.parseInt(args[++i]);
                    break;
                case "--data":
                    data = args[++i];
                    break;
                case "--version":
                    version = Integer.parseInt(args[++i]);
                    break;
                case "--quiet":
                    quiet = true;
                    break;
                case "-h":
                case "--help":
                    System.out.println("usage: stubserver.Main [port] [--fdfs-port N] [--data FILE] [--version N] [--quiet]");
                    return;
                default:
                    port = Integer.parseInt(args[i]);
            }
        }
        Store store = data == null ? Store.loadDefault() : Store.load(new File(data));
        StubServer server = new StubServer(store).logging(!quiet);
        if (version != null) {
            server.setServedVersion(version);
        }
        server.start(port, fdfsPort);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Tracking server stand-in: web service on http://" + server.address()
                + "/ (the app's server field: " + server.address() + "), FastDFS on 127.0.0.1:"
                + server.fdfsPort() + ", version " + server.servedVersion());
        StringBuilder accounts = new StringBuilder("Accounts:");
        for (Store.Account a : store.accounts) {
            accounts.append(' ').append(a.userName).append('/').append(a.password)
                    .append(" (").append(a.type).append(')');
        }
        System.out.println(accounts);
        Thread.currentThread().join();
    }
}
