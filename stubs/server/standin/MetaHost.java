/*
 * Stand-in for the content (meta) service at meta.service.example and meta-stage.service.example
 * (et4/MetaApiClient), working on stubs/data/meta/:
 * - GET /api/sequence?experience&terminal&audience: the first entry of experiences/<experience>.json
 *   "sequences" whose terminal (none = any) and audience (none = any, else one of the space-separated
 *   audience tags) match, as {"status", "sequence", "predefined": {"query_list"}}; an experience without
 *   a file gets {"status": "INVALID_EXPERIENCE"}.
 * - GET /api/predefined/slideshow?experience&terminal&audience: {"query_list"} of the queries.json entries
 *   marked slideshow whose terminal equals the asked one ("" = those without) and whose audience matches.
 * - POST /api/multi: parses the protobuf MetaRequest and runs each parameter (predefined query, type,
 *   text with tag:"x" terms, location = nearest first, limit) over items.json into one result each of a
 *   protobuf MultiResult; for an experience without a file the results are empty and the status is
 *   INVALID_EXPERIENCE.
 * - GET /api/shorten?url=: a new short URL of the shortener stand-in (s.pages-short.example).
 * Each request is logged as "<host> <path>?<query>" (multi: its MetaRequest on one line) to
 * target/standin/meta.log.
 */
package standin;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.sun.net.httpserver.HttpExchange;

import de.selnora.vET2014A_MULTI.DeSelnoraET2014AMULTI;

import eContent.Maps.Generated.MetaRequest.MetaRequestOuterClass;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each request rereads the data files of the meta folder, so edits to them take effect on the next
 * request.
 */
public class MetaHost implements StandInServer.Host {

    public static final File LOG = new File(StandInServer.STATE, "meta.log");
    private static final File DIR = new File(StandInServer.DATA, "meta");
    /**
     * A term is either key:"value" (groups 1 and 2) or a bare run of non-blanks (group 3); for
     * example, tag:"kids" museum gives tag/kids, then museum.
     */
    private static final Pattern TERM = Pattern.compile("(\\w+):\"([^\"]*)\"|(\\S+)");

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = StandInServer.query(ex);
        // The port is stripped for the log, e.g. meta.service.example:8443 becomes
        // meta.service.example.
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        try {
            if (path.equals("/api/multi")) {
                // A multi request is logged as its parsed MetaRequest in one-line text form
                // instead of a query string.
                MetaRequestOuterClass.MetaRequest req = MetaRequestOuterClass.MetaRequest.parseFrom(StandInServer.body(ex));
                log(host + " " + path + " " + TextFormat.shortDebugString(req));
                StandInServer.respond(ex, 200, "application/x-protobuf", searchMulti(req).toByteArray());
                return;
            }
            // The raw query keeps its percent-encoding, and a request without a query is logged
            // with "null" after the "?".
            log(host + " " + path + "?" + ex.getRequestURI().getRawQuery());
            if (path.equals("/api/sequence")) {
                StandInServer.respond(ex, 200, "application/json", sequence(q.get("experience"), q.get("terminal"), q.get("audience")).toString());
            } else if (path.equals("/api/predefined/slideshow")) {
                JSONArray list = new JSONArray();
                for (JSONObject query : objects(new JSONArray(read("queries.json")))) {
                    if (query.optBoolean("slideshow") && query.optString("terminal").equals(nvl(q.get("terminal")))
                            && audienceMatches(query, q.get("audience"))) {
                        list.put(clientQuery(query));
                    }
                }
                StandInServer.respond(ex, 200, "application/json", new JSONObject().put("query_list", list).toString());
            } else if (path.equals("/api/shorten")) {
                StandInServer.respond(ex, 200, "text/plain", "https://s.pages-short.example/" + ShortenerHost.shorten(q.get("url")));
            } else {
                StandInServer.respond(ex, 404, "text/plain", "not found");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * When no entry matches, the answer is just {"status":"OK"}; putOpt leaves out "sequence" for
     * a matching entry that has none.
     */
    private static JSONObject sequence(String experience, String terminal, String audience) throws IOException, JSONException {
        File file = experienceFile(experience);
        if (!file.isFile()) {
            return new JSONObject().put("status", "INVALID_EXPERIENCE");
        }
        JSONObject ret = new JSONObject().put("status", "OK");
        // The file name is taken from the sanitized file, not from the raw experience text.
        for (JSONObject entry : objects(new JSONObject(read("experiences/" + file.getName())).getJSONArray("sequences"))) {
            if ((!entry.has("terminal") || entry.getString("terminal").equals(nvl(terminal))) && audienceMatches(entry, audience)) {
                ret.putOpt("sequence", entry.optJSONObject("sequence"));
                JSONArray ids = entry.optJSONArray("predefined");
                if (ids != null) {
                    JSONArray list = new JSONArray();
                    for (int i = 0; i < ids.length(); i++) {
                        list.put(clientQuery(findQuery(ids.getString(i))));
                    }
                    ret.put("predefined", new JSONObject().put("query_list", list));
                }
                // Only the first matching entry counts, so the order in "sequences" decides among
                // overlapping terminal and audience rules.
                break;
            }
        }
        return ret;
    }

    /**
     * One Result is added per parameter, in request order, so they pair up by index; an unknown
     * experience still gets one empty Result per parameter, beside the INVALID_EXPERIENCE status.
     */
    private static DeSelnoraET2014AMULTI.MultiResult searchMulti(MetaRequestOuterClass.MetaRequest req) throws IOException, JSONException {
        DeSelnoraET2014AMULTI.MultiResult.Builder ret = DeSelnoraET2014AMULTI.MultiResult.newBuilder().setStatus("OK");
        boolean known = experienceFile(req.getExperience()).isFile();
        if (!known) {
            ret.setStatus("INVALID_EXPERIENCE").setMessage("Unbekannte Experience: " + req.getExperience());
        }
        List<JSONObject> all = objects(new JSONArray(read("items.json")));
        for (MetaRequestOuterClass.MetaParameter param : req.getParametersList()) {
            // The copy keeps filtering and sorting from touching the shared list; for an unknown
            // experience each parameter starts from no items.
            List<JSONObject> found = new ArrayList<>(known ? all : new ArrayList<JSONObject>());
            if (param.hasPredefined()) {
                JSONObject query = findQuery(param.getPredefined());
                found = query == null ? new ArrayList<>() : filter(found, query.optString("type", null), query.optString("q", null));
            }
            found = filter(found, param.hasType() ? param.getType() : null, param.hasQ() ? param.getQ() : null);
            if (param.hasLatitude() && param.hasLongitude()) {
                // List.sort is stable, so items at equal distance keep their items.json order, and
                // items without a position go last.
                found.sort(Comparator.comparingDouble(item -> distance(item, param.getLatitude(), param.getLongitude())));
            }
            DeSelnoraET2014AMULTI.Result.Builder result = DeSelnoraET2014AMULTI.Result.newBuilder();
            // A limit of zero or below means no limit; limit 5 with 3 items found gives 3.
            for (JSONObject item : found.subList(0, param.getLimit() > 0 ? Math.min(param.getLimit(), found.size()) : found.size())) {
                DeSelnoraET2014AMULTI.Item.Builder b = DeSelnoraET2014AMULTI.Item.newBuilder();
                fill(b, item);
                result.addItems(b);
            }
            ret.addResults(result);
        }
        return ret.build();
    }

    /** Keeps the items of the type (if given) that hold every term of the text: tag:"x" a tag, other words title, city, categories or tags. */
    private static List<JSONObject> filter(List<JSONObject> items, String type, String text) throws JSONException {
        List<JSONObject> ret = new ArrayList<>();
        for (JSONObject item : items) {
            // An empty type, like a missing one, applies no type filter.
            boolean keep = type == null || type.isEmpty() || type.equals(item.optString("type"));
            // Padding the tags with blanks makes tag terms match whole tags only: " kids family "
            // contains " kids " but not " kid ".
            String tags = " " + join(item.optJSONArray("tags")) + " ";
            // Bare words are matched as lower-case substrings of this text, which also holds the
            // tags, so "mus" keeps an item titled "Museum".
            String words = (item.optString("title") + " " + item.optString("city") + " " + join(item.optJSONArray("categories")) + tags).toLowerCase(Locale.ROOT);
            // A missing text gives no terms, so only the type decides.
            Matcher m = TERM.matcher(text == null ? "" : text);
            while (keep && m.find()) {
                // A bare word is compared case-insensitively, a tag value case-sensitively, and a
                // key:"value" term with any key but tag drops the item.
                keep = m.group(3) != null ? words.contains(m.group(3).toLowerCase(Locale.ROOT))
                        : "tag".equals(m.group(1)) && tags.contains(" " + m.group(2) + " ");
            }
            if (keep) {
                ret.add(item);
            }
        }
        return ret;
    }

    /**
     * This is a squared flat-earth distance, used only for ordering. Longitude differences are
     * scaled by the cosine of the latitude, so at latitude 60 one degree of longitude counts as
     * half a degree of latitude.
     */
    private static double distance(JSONObject item, double lat, double lon) {
        JSONObject pos = item.optJSONObject("position");
        if (pos == null) {
            // MAX_VALUE puts items without a position after all others.
            return Double.MAX_VALUE;
        }
        double dLat = pos.optDouble("latitude") - lat;
        double dLon = (pos.optDouble("longitude") - lon) * Math.cos(Math.toRadians(lat));
        return dLat * dLat + dLon * dLon;
    }

    /** Sets each field of the message that the JSON object names; other keys (tags, position) are left out. */
    private static void fill(Message.Builder b, JSONObject json) throws JSONException {
        // Iterating the message's fields means JSON keys that name no field are never read.
        for (FieldDescriptor f : b.getDescriptorForType().getFields()) {
            if (!json.has(f.getName())) {
                continue;
            }
            if (f.isRepeated()) {
                // A repeated field needs a JSON array under its name; any other value makes
                // getJSONArray throw JSONException.
                JSONArray values = json.getJSONArray(f.getName());
                for (int i = 0; i < values.length(); i++) {
                    b.addRepeatedField(f, value(b, f, values.get(i)));
                }
            } else {
                b.setField(f, value(b, f, json.get(f.getName())));
            }
        }
    }

    /**
     * JSON numbers can arrive as Integer, Long, Double or BigDecimal, so they are converted
     * through Number to the field's Java type. Message fields are built recursively from their
     * JSON object, booleans pass through as they are, and the default turns the value into a
     * String for string fields.
     */
    private static Object value(Message.Builder b, FieldDescriptor f, Object v) throws JSONException {
        switch (f.getJavaType()) {
            case MESSAGE:
                Message.Builder sub = b.newBuilderForField(f);
                fill(sub, (JSONObject) v);
                return sub.build();
            case DOUBLE:
                return ((Number) v).doubleValue();
            case LONG:
                return ((Number) v).longValue();
            case INT:
                return ((Number) v).intValue();
            case BOOLEAN:
                return v;
            default:
                return v.toString();
        }
    }

    /** The fields of a query that the app reads (PredefinedQuery). */
    private static JSONObject clientQuery(JSONObject query) throws JSONException {
        // optString with a null default together with putOpt leaves missing keys out instead of
        // writing empty strings.
        return new JSONObject().put("id", query.getString("id")).putOpt("type", query.optString("type", null))
                .putOpt("audience", query.optString("audience", null));
    }

    /**
     * queries.json is reread on each call, once per predefined id in sequence; the result is null
     * when no id matches.
     */
    private static JSONObject findQuery(String id) throws IOException, JSONException {
        for (JSONObject query : objects(new JSONArray(read("queries.json")))) {
            if (query.getString("id").equals(id)) {
                return query;
            }
        }
        return null;
    }

    private static boolean audienceMatches(JSONObject entry, String audience) {
        // An entry without an audience matches any request. Otherwise the asked audience is split
        // on single blanks: "kids adults" matches an entry with audience "kids", and a missing
        // audience becomes [""], which matches only an entry whose audience is "".
        return !entry.has("audience") || Arrays.asList(nvl(audience).split(" ")).contains(entry.optString("audience"));
    }

    private static File experienceFile(String experience) {
        // Each character other than a letter, digit, underscore or '-' becomes '_', e.g. "city
        // tour/1" gives experiences/city_tour_1.json, so the name stays inside the experiences
        // folder; a missing experience gives ".json".
        return new File(DIR, "experiences/" + nvl(experience).replaceAll("[^\\w-]", "_") + ".json");
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> ret = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ret.add(array.getJSONObject(i));
        }
        return ret;
    }

    private static String join(JSONArray array) throws JSONException {
        StringBuilder ret = new StringBuilder();
        // A missing array joins to the empty string.
        for (int i = 0; array != null && i < array.length(); i++) {
            ret.append(i > 0 ? " " : "").append(array.getString(i));
        }
        return ret.toString();
    }

    private static String nvl(String s) {
        return s == null ? "" : s;
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DIR, name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Being static synchronized, this locks MetaHost.class, so concurrent requests append whole
     * lines; this lock is separate from ImageHost's lock on its own log.
     */
    private static synchronized void log(String line) throws IOException {
        LOG.getParentFile().mkdirs();
        Files.write(LOG.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
