/*
 * Stand-in for the servers the update check and the usage statistics talk to, which can't be had
 * here: an HTTP server on 127.0.0.1 (ephemeral port) that serves the files put on it (the version
 * file, the logging pixel), answers the app store's update check (appCheck.as) from the app
 * versions published on it as the store does, answers the office viewers' version check
 * (version_check) from the viewer apks put on it, and keeps every request it gets. The app is pointed
 * at it with System.setProperty("groupcast.server", server.getUrl()), the office library with
 * office.version.url and office.download.url.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateServer {

    private static final String STORE_CHECK_PATH = "/product/appCheck.as";
    private static final String OFFICE_CHECK_PATH = "/version_check";

    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, String> storeVersions = new ConcurrentHashMap<String, String>();
    private final List<String> requests = new CopyOnWriteArrayList<String>();

    public UpdateServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Scheme, host and port, e.g. "http://127.0.0.1:40123". */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves content at the path, whatever the query. */
    public void putFile(String path, byte[] content) {
        files.put(path, content);
    }

    /** The store's latest version name of a package. */
    public void publish(String packageName, String versionName) {
        storeVersions.put(packageName, versionName);
    }

    /** Path and query of every request so far, in order. */
    public List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getRawPath();
        final String query = exchange.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        byte[] body = STORE_CHECK_PATH.equals(path) ? storeAnswer(query)
                : OFFICE_CHECK_PATH.equals(path) ? officeAnswer(query) : files.get(path);
        final int status = body != null ? 200 : 404;
        if (body == null) {
            body = new byte[0];
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * appInfo=package@version: resultCode 0 for a package the store doesn't have, 2 when it has a
     * newer version, else 1.
     */
    private byte[] storeAnswer(String query) {
        String appInfo = "";
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith("appInfo=")) {
                appInfo = URLDecoder.decode(pair.substring("appInfo=".length()), StandardCharsets.UTF_8);
            }
        }
        final int at = appInfo.indexOf('@');
        final String packageName = at < 0 ? appInfo : appInfo.substring(0, at);
        final String version = at < 0 ? "" : appInfo.substring(at + 1);
        final String latest = storeVersions.get(packageName);
        final int resultCode = latest == null ? 0 : compareVersions(latest, version) > 0 ? 2 : 1;
        final String xml = "<result><appInfo><appId>" + packageName + "</appId><resultCode>" + resultCode
                + "</resultCode><version>" + (latest == null ? "" : latest) + "</version></appInfo></result>";
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * module=name&version=installed: "need update", the version and the apk name of the newest
     * module-version.apk put on it when that is newer than the installed one, else "same".
     */
    private byte[] officeAnswer(String query) {
        String module = "";
        String version = "";
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith("module=")) {
                module = URLDecoder.decode(pair.substring("module=".length()), StandardCharsets.UTF_8);
            } else if (pair.startsWith("version=")) {
                version = URLDecoder.decode(pair.substring("version=".length()), StandardCharsets.UTF_8);
            }
        }
        String apk = null;
        String latest = version;
        for (String path : files.keySet()) {
            final String name = path.substring(path.lastIndexOf('/') + 1);
            if (name.startsWith(module + "-") && name.endsWith(".apk")) {
                final String offered = name.substring(module.length() + 1, name.length() - ".apk".length());
                if (compareVersions(offered, latest) > 0) {
                    apk = name;
                    latest = offered;
                }
            }
        }
        final String answer = apk == null ? "same\n" : "need update\n" + latest + "\n" + apk + "\n";
        return answer.getBytes(StandardCharsets.UTF_8);
    }

    private static int compareVersions(String a, String b) {
        final String[] as = a.split("\\.");
        final String[] bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            final int x = i < as.length ? parse(as[i]) : 0;
            final int y = i < bs.length ? parse(bs[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
