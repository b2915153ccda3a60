// Stand-in for the app's backend server (the /cnt/... API over HTTPS) and for the Street View lookup
// http://maps.google.com/cbk. Transport, request parsing and sessions; the data and endpoints are in Store.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    /** A reply other than a 200 JSON or text body. */
    record Reply(int code, String type, byte[] body) {
    }

    /** One request: path, parameters in order (repeated keys kept), session ids and the uploaded file. */
    static class Req {
        String path;
        final List<String[]> params = new ArrayList<>();
        final List<String> sids = new ArrayList<>();
        String fileName;
        byte[] fileBytes;
        JsonObject user;
        String setCookie;

        String p(String name) {
            for (String[] kv : params) {
                if (kv[0].equals(name)) return kv[1];
            }
            return null;
        }

        List<String> all(String name) {
            List<String> out = new ArrayList<>();
            for (String[] kv : params) {
                if (kv[0].equals(name)) out.add(kv[1]);
            }
            return out;
        }

        int pi(String name) {
            String v = p(name);
            return v == null || v.isBlank() ? 0 : (int) Double.parseDouble(v.trim());
        }

        long pl(String name) {
            String v = p(name);
            return v == null || v.isBlank() ? 0 : (long) Double.parseDouble(v.trim());
        }

        double pd(String name) {
            String v = p(name);
            return v == null || v.isBlank() ? 0 : Double.parseDouble(v.trim());
        }
    }

    private final Store store;
    private final HttpsServer https;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private StubServer(Store store, HttpsServer https, HttpServer http) {
        this.store = store;
        this.https = https;
        this.http = http;
    }

    /** Starts both listeners on 127.0.0.1: HTTPS with the PKCS12 key on httpsPort, plain HTTP on httpPort. */
    public static StubServer start(File seedJson, File pkcs12KeyStore, char[] password, int httpsPort, int httpPort)
            throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(pkcs12KeyStore)) {
            ks.load(in, password);
        }
        // The JDK's own TLS provider, whatever providers the test JVM has put first.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        } catch (IOException e) {
            https.stop(0);
            throw e;
        }
        StubServer server = new StubServer(new Store(seedJson), https, http);
        for (HttpServer s : new HttpServer[] {https, http}) {
            // Every path on both listeners goes to this one handler, so the Street View lookup,
            // which the public service answers from Google's own host, is served here from the
            // same store and local address as the backend API.
            s.createContext("/", server::handle);
            s.setExecutor(server.pool);
            s.start();
        }
        return server;
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
        pool.shutdownNow();
    }

    /** The live data; reads and changes go straight to the server's state. */
    public JsonObject data() {
        return store.data;
    }

    /** The bytes stored under a document's "file" name (uploads and seeded documents), or null. */
    public byte[] file(String storedName) {
        synchronized (this) {
            return store.files.get(storedName);
        }
    }

    /** Arguments: seed.json keystore.p12 password httpsPort httpPort. */
    public static void main(String[] args) throws Exception {
        start(new File(args[0]), new File(args[1]), args[2].toCharArray(), Integer.parseInt(args[3]),
                Integer.parseInt(args[4]));
        System.out.println("StubServer listening on 127.0.0.1:" + args[3] + " (https) and :" + args[4] + " (http)");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            r.path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) form(query, r);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), r);
            } else if (body.length > 0) {
                form(new String(body, StandardCharsets.UTF_8), r);
            }
            for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
                for (String cookie : header.split(";")) {
                    cookie = cookie.trim();
                    if (cookie.regionMatches(true, 0, "PHPSESSID=", 0, 10)) r.sids.add(cookie.substring(10));
                }
            }

            Object out;
            try {
                synchronized (this) {
                    out = store.dispatch(r);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                out = new Reply(500, null, new byte[0]);
            }

            Reply reply;
            if (out instanceof Reply) {
                reply = (Reply) out;
            } else if (out instanceof JsonElement) {
                reply = new Reply(200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                reply = new Reply(200, "text/plain; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (r.setCookie != null) ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + r.setCookie + "; Path=/");
            if (reply.type() != null) ex.getResponseHeaders().set("Content-Type", reply.type());
            int length = reply.body().length;
            ex.sendResponseHeaders(reply.code(), length == 0 ? -1 : length);
            if (length > 0) ex.getResponseBody().write(reply.body());
        } finally {
            ex.close();
        }
    }

    private static void form(String text, Req r) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            r.params.add(new String[] {URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8)});
        }
    }

    private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** Splits a multipart/form-data body: text fields become parameters, the file part is kept on the request. */
    private static void multipart(byte[] body, String boundary, Req r) {
        byte[] b = new byte[body.length + 2];
        b[0] = '\r';
        b[1] = '\n';
        System.arraycopy(body, 0, b, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 >= b.length || (b[start] == '-' && b[start + 1] == '-')) break;
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headEnd < 0 ? -1 : indexOf(b, delimiter, headEnd + 4);
            if (next < 0) break;
            String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(b, headEnd + 4, next);
            Matcher name = NAME.matcher(head);
            Matcher file = FILENAME.matcher(head);
            if (file.find()) {
                r.fileName = file.group(1);
                r.fileBytes = content;
            } else if (name.find()) {
                r.params.add(new String[] {name.group(1), new String(content, StandardCharsets.UTF_8)});
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = from; i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (b[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
