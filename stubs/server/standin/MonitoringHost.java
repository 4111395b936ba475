/*
 * Stand-in for the monitoring service monitoring.example (monitoring/Monitoring):
 * POST /ping.ashx keeps the PingData JSON as target/standin/monitoring/pings/<installationId>-<time>-<n>.json and
 * answers {"status":"ok"} with the orders queued for that installation (pushConfig, pushReboot): those of
 * target/standin/monitoring/orders/<installationId>.json, which a test writes and which is sent once (then renamed
 * to .sent), else those of stubs/data/monitoring/orders/<installationId>.json, sent with every ping (none by default).
 * POST /store-config.ashx?installationId=ID keeps the settings JSON as target/standin/monitoring/configs/<ID>-<time>-<n>.json.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;

public class MonitoringHost implements StandInServer.Host {

    public static final File DIR = new File(StandInServer.STATE, "monitoring");
    private static final AtomicInteger COUNT = new AtomicInteger();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = StandInServer.body(ex);
        try {
            if (path.equals("/ping.ashx")) {
                String id = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("installationId");
                keep("pings", id, body);
                StandInServer.respond(ex, 200, "application/json", orders(id).toString());
            } else if (path.equals("/store-config.ashx")) {
                new JSONObject(new String(body, StandardCharsets.UTF_8));
                keep("configs", StandInServer.query(ex).get("installationId"), body);
                StandInServer.respond(ex, 200, "application/json", "{\"status\":\"ok\"}");
            } else {
                StandInServer.respond(ex, 404, "text/plain", "not found");
            }
        } catch (JSONException e) {
            StandInServer.respond(ex, 400, "text/plain", "no JSON: " + e.getMessage());
        }
    }

    private static void keep(String kind, String id, byte[] body) throws IOException {
        File file = new File(DIR, kind + "/" + name(id) + "-" + System.currentTimeMillis() + "-" + COUNT.incrementAndGet() + ".json");
        file.getParentFile().mkdirs();
        // written whole under another name first, as readers count the files
        File part = new File(file.getParentFile(), "." + file.getName());
        Files.write(part.toPath(), body);
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    /** The answer to a ping: status and the orders queued for the installation. */
    private static synchronized JSONObject orders(String id) throws IOException, JSONException {
        File queued = new File(DIR, "orders/" + name(id) + ".json");
        File standing = new File(StandInServer.DATA, "monitoring/orders/" + name(id) + ".json");
        JSONObject ret = new JSONObject();
        if (queued.isFile()) {
            ret = new JSONObject(new String(Files.readAllBytes(queued.toPath()), StandardCharsets.UTF_8));
            Files.move(queued.toPath(), new File(queued.getPath() + ".sent").toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else if (standing.isFile()) {
            ret = new JSONObject(new String(Files.readAllBytes(standing.toPath()), StandardCharsets.UTF_8));
        }
        return ret.put("status", "ok");
    }

    private static String name(String id) {
        return String.valueOf(id).replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
