/*
 * Stand-in for the activation-code shortener (R.string.shortener_url / shortener_url_expand):
 * /api/expand?code=C answers {"longUrl": …} for a code of stubs/data/shortener.tsv (code TAB long URL) or
 * of those shortened in this run, and {"status":"not found"} without longUrl for an unknown code;
 * /api/shorten?url=U gives a new short URL; /C redirects to the long URL.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class ShortenerHost implements StandInServer.Host {

    private static final File ADDED = new File(StandInServer.STATE, "shortened.tsv");

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> table = table();
        if (path.equals("/api/expand")) {
            String longUrl = table.get(StandInServer.query(ex).get("code"));
            JSONObject ret = new JSONObject();
            try {
                if (longUrl == null) {
                    ret.put("status", "not found");
                } else {
                    ret.put("longUrl", longUrl);
                }
            } catch (org.json.JSONException e) {
                throw new IOException(e);
            }
            StandInServer.respond(ex, 200, "application/json", ret.toString());
        } else if (path.equals("/api/shorten")) {
            StandInServer.respond(ex, 200, "text/plain", "https://s.pages-short.example/" + shorten(StandInServer.query(ex).get("url")));
        } else if (table.containsKey(path.substring(1))) {
            ex.getResponseHeaders().set("Location", table.get(path.substring(1)));
            StandInServer.respond(ex, 302, "text/plain", "");
        } else {
            StandInServer.respond(ex, 404, "text/plain", "unknown code");
        }
    }

    /** Gives the long URL a new code, kept for this run, and returns the code. */
    public static synchronized String shorten(String longUrl) throws IOException {
        String code = "s" + (table().size() + 1);
        ADDED.getParentFile().mkdirs();
        Files.write(ADDED.toPath(), (code + "\t" + longUrl + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return code;
    }

    private static Map<String, String> table() throws IOException {
        Map<String, String> ret = new HashMap<>();
        for (File file : new File[]{new File(StandInServer.DATA, "shortener.tsv"), ADDED}) {
            if (file.isFile()) {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    String[] cols = line.split("\t");
                    if (cols.length == 2 && !line.startsWith("#")) {
                        ret.put(cols[0], cols[1]);
                    }
                }
            }
        }
        return ret;
    }
}
