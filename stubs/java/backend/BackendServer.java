// Replacement of the app's backend for tests and the start: a small in-memory HTTP server that
// answers every AuthenticationAPI, GlobalAPI, UsersAPI, PostsAPI and ChatAPI method and serves the
// uploaded media under /Backend/image/... and /Backend/video/... whatever the Host.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    /** One uploaded file part. */
    static class Upload {
        final String contentType;
        final String fileName;
        final byte[] bytes;

        Upload(String contentType, String fileName, byte[] bytes) {
            this.contentType = contentType;
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    /** One parsed request: path below /Backend/, text parameters, file parts, token. */
    static class Request {
        String method;
        String path;
        String token;
        final Map<String, String> params = new HashMap<>();
        final Map<String, Upload> files = new HashMap<>();

        String get(String name) {
            return params.get(name);
        }

        int getInt(String name) {
            try {
                return Integer.parseInt(params.get(name).trim());
            } catch (RuntimeException e) {
                return 0;
            }
        }
    }

    /** One answer: status, content type, body. */
    static class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Backend backend;

    private BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend = new Backend(this);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static BackendServer start() {
        try {
            BackendServer s = new BackendServer();
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/Backend/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Points the app at this server: backend.url for Retrofit, the http proxy for fixed image URLs. */
    public BackendServer useForApp() {
        System.setProperty("backend.url", baseUrl());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        return this;
    }

    // ---- small direct helpers for tests ----

    /** Registers a user with the given password; answers its id. */
    public int registerUser(String userName, String password, String fullName) {
        return backend.register(userName, userName + "@mail.example", password, fullName, "Tester", "Test Street 1");
    }

    /** Signs a user in and answers a fresh token. */
    public String tokenFor(int userID) {
        return backend.newToken(userID);
    }

    public void makeFriends(int a, int b) {
        backend.makeFriends(a, b);
    }

    /** The push registration id the user's app stored last (updateRegID), or null. */
    public String regID(int userID) {
        return backend.regID(userID);
    }

    /** The reports stored so far: reporterID, postID or commentID, reason, description. */
    public List<Map<String, Object>> reports() {
        return backend.reports();
    }

    /** The feedback stored so far: userID, UserName, Rating, Message. */
    public List<Map<String, Object>> ratings() {
        return backend.ratings();
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Request req = parse(ex);
            reply = req == null ? json(404, error("Not found")) : backend.handle(req);
        } catch (RuntimeException e) {
            reply = json(500, error(String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(reply.status, head ? -1 : (reply.body.length == 0 ? -1 : reply.body.length));
        if (!head && reply.body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    private Request parse(HttpExchange ex) throws IOException {
        String full = ex.getRequestURI().getPath();
        int at = full.indexOf("/Backend/");
        byte[] body = readAll(ex.getRequestBody());
        if (at < 0) {
            return null;
        }
        Request req = new Request();
        req.method = ex.getRequestMethod();
        req.path = full.substring(at + "/Backend/".length());
        req.token = ex.getRequestHeaders().getFirst("Authorization");
        parseForm(ex.getRequestURI().getRawQuery(), req.params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), req.params);
        } else if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type, req);
        }
        return req;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String type, Request req) {
        String boundary = null;
        for (String p : type.split(";")) {
            p = p.trim();
            if (p.startsWith("boundary=")) {
                boundary = p.substring("boundary=".length()).replace("\"", "");
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int contentEnd = next - 2; // CRLF before the delimiter
            byte[] content = new byte[Math.max(0, contentEnd - (headersEnd + 4))];
            System.arraycopy(body, headersEnd + 4, content, 0, content.length);
            String name = null;
            String fileName = null;
            String partType = "text/plain";
            for (String h : headers.split("\r\n")) {
                String lower = h.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = attribute(h, "name");
                    fileName = attribute(h, "filename");
                } else if (lower.startsWith("content-type:")) {
                    partType = h.substring("content-type:".length()).trim();
                }
            }
            if (name != null) {
                if (fileName != null) {
                    req.files.put(name, new Upload(partType, fileName, content));
                } else {
                    String v = new String(content, StandardCharsets.UTF_8);
                    // Retrofit sends non-String parts as JSON (e.g. numbers).
                    if (partType.startsWith("application/json") && v.startsWith("\"")) {
                        v = GSON.fromJson(v, String.class);
                    }
                    req.params.put(name, v);
                }
            }
            pos = next;
        }
    }

    private static String attribute(String header, String attr) {
        String key = " " + attr + "=\"";
        int i = header.indexOf(";" + key);
        if (i < 0) {
            return null;
        }
        int from = i + key.length() + 1;
        int to = header.indexOf('"', from);
        return to < 0 ? null : header.substring(from, to);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---- answers ----

    static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static Reply json(Object body) {
        return json(200, body);
    }

    static Map<String, Object> done(boolean done, String message) {
        Map<String, Object> m = new HashMap<>();
        m.put("done", done);
        m.put("message", message);
        return m;
    }

    static Map<String, Object> error(String message) {
        return done(false, message);
    }
}
