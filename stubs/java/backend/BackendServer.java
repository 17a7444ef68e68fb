// Part of the stand-in for the app's backend server, which can't be had: the HTTP server and its routing.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Every endpoint is a POST to /&lt;area&gt;/&lt;name&gt; answering JSON; stored files are served by GET /attached/...
 * Data lives in memory, uploads in a temp folder.
 */
public class BackendServer extends NanoHTTPD {
    final Store store;
    private final Map<String, Api.Route> routes = new HashMap<>();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    public BackendServer(int port) {
        super("127.0.0.1", port);
        try {
            store = new Store(Files.createTempDirectory("gcceo-backend"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(this::deleteData));
        StaffApi.register(this);
        ListingApi.register(this);
        ProfileApi.register(this);
        EmpiricalApi.register(this);
        ForumApi.register(this);
        CollectApi.register(this);
        FollowApi.register(this);
        AdvertApi.register(this);
        MoneyApi.register(this);
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("Backend server at http://127.0.0.1:" + server.getListeningPort() + "/");
    }

    void on(String path, Api.Route route) {
        routes.put(path, route);
    }

    /** The last SMS code sent to the phone by staff/reg or staff/reglost, or null. */
    public String lastSmsCode(String phone) {
        synchronized (store) {
            return store.sms.get(phone);
        }
    }

    /** The feedback that advice/addadvice took, oldest first (staffID, phone, name, title, note). */
    public List<Map<String, String>> advice() {
        synchronized (store) {
            return List.copyOf(store.advice);
        }
    }

    /** What staff/checkcode answers from now on (version_code, version_id, min_version_code). */
    public void setVersion(String versionCode, String versionId, String minVersionCode) {
        synchronized (store) {
            store.setVersion(versionCode, versionId, minVersionCode);
        }
    }

    private void deleteData() {
        try (Stream<Path> files = Files.walk(store.dir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // the temp folder stays behind
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = session.getUri().replaceFirst("^/+", "");
        if (session.getMethod() == Method.GET && path.startsWith("attached/")) {
            return file(path.substring("attached/".length()));
        }
        Api.Route route = routes.get(path);
        if (route == null || session.getMethod() != Method.POST) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        }
        Map<String, Object> reply;
        try {
            Req r = parse(session);
            synchronized (store) {
                reply = route.handle(r);
            }
        } catch (Api.Fail f) {
            reply = Api.fail(f.stat, f.getMessage());
        } catch (IOException | ResponseException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=UTF-8", gson.toJson(reply));
    }

    private Req parse(IHTTPSession session) throws IOException, ResponseException {
        Map<String, String> headers = session.getHeaders();
        String type = headers.get("content-type");
        // NanoHTTPD decodes text parts with the request charset, default ASCII: make it UTF-8
        if (type != null && !type.toLowerCase().contains("charset")) {
            headers.put("content-type", type + "; charset=UTF-8");
        }
        Map<String, String> files = new HashMap<>();
        session.parseBody(files);
        Map<String, String> params = new HashMap<>();
        session.getParameters().forEach((k, v) -> params.put(k, v.isEmpty() ? "" : v.get(0)));
        // NanoHTTPD 2.3.1 names the file parts uploadify, uploadify1, uploadify2, ... in the order sent
        List<String> uploads = files.keySet().stream().filter(k -> k.matches("uploadify\\d*"))
                .sorted(Comparator.comparingInt(k -> k.length() == 9 ? 0 : Integer.parseInt(k.substring(9))))
                .map(files::get).collect(Collectors.toList());
        String host = headers.getOrDefault("host", "127.0.0.1:" + getListeningPort());
        return new Req(params, uploads, host);
    }

    private Response file(String rel) {
        Path p = store.dir.resolve(rel).normalize();
        if (!p.startsWith(store.dir) || !Files.isRegularFile(p)) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        }
        String name = p.toString();
        String mime = name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        try {
            return newFixedLengthResponse(Response.Status.OK, mime, Files.newInputStream(p), Files.size(p));
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        }
    }
}
