/*
 * Stand-in for the outside servers that the app calls: one server on this machine that answers HTTPS
 * on port 443 and HTTP on port 80 of the address given by -Dstandin.ip (127.0.0.1 by default), and hands
 * each request to the part for its Host header. stubs/hosts points the host names here. Its certificate
 * is made at build time (pom.xml) into target/standin/; no key is committed.
 * Started once per JVM by the tests and by the start command; state that a run reads back lives in files.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    /** One outside host. */
    public interface Host {
        void handle(HttpExchange ex) throws IOException;
    }

    public static final File DATA = new File(System.getProperty("standin.data", "stubs/data"));
    /** Where the server keeps what it received, so a run can read it back. */
    public static final File STATE = new File("target/standin");

    /** Filled after DATA and STATE, which the parts read when they are made. */
    private static final Map<String, Host> HOSTS = new HashMap<>();
    static {
        HOSTS.put("localstageconfig.example", new StageConfigHost());
        HOSTS.put("check.example", new CheckHost());
        HOSTS.put("westeurope.api.cognitive.microsoft.com", new FaceApiHost());
        HOSTS.put("s.pages-short.example", new ShortenerHost());
        HOSTS.put("static.example", new FilesHost("static"));
        HOSTS.put("stream.example", new FilesHost("stream"));
        HOSTS.put("static.stage-portal.example", new PrintHost());
        HOSTS.put("update.example", new UpdateHost());
        HOSTS.put("monitoring.example", new MonitoringHost());
        HOSTS.put("meta.service.example", new MetaHost());
        HOSTS.put("meta-stage.service.example", new MetaHost());
        HOSTS.put("images.example", new ImageHost());
        HOSTS.put("qrcodes.example", new QrCodeHost());
        HOSTS.put("api.ticker-service.example", new TickerHost());
        HOSTS.put("maps.googleapis.com", new GeoCoderHost());
    }

    /** Starts the server once per JVM (tests run in several class loaders); later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (System.getProperty("standin.started") != null) {
            return;
        }
        String ip = System.getProperty("standin.ip", "127.0.0.1");
        HttpHandler dispatch = new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
                Host part = HOSTS.get(host);
                try {
                    if (part == null) {
                        respond(ex, 404, "text/plain", "unknown host " + host);
                    } else {
                        part.handle(ex);
                    }
                } catch (RuntimeException e) {
                    respond(ex, 500, "text/plain", String.valueOf(e));
                } finally {
                    ex.close();
                }
            }
        };
        HttpServer http = HttpServer.create(new InetSocketAddress(ip, 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, 443), 50);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(STATE, "server.p12"))) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", dispatch);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        System.setProperty("standin.started", ip);
    }

    public static void respond(HttpExchange ex, int code, String type, String body) throws IOException {
        respond(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void respond(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static byte[] body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(out);
        }
        return out.toByteArray();
    }

    public static Map<String, String> query(HttpExchange ex) {
        Map<String, String> ret = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                ret.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return ret;
    }
}
