/*
 * Stand-in for the web geocoder at maps.googleapis.com (the fallback of GeoCoderLocator):
 * /maps/api/geocode/json?address=A looks the address up in stubs/data/geocoder/places.tsv and answers in
 * the JSON of that API: {"results": [{formatted_address, geometry: {location: {lat, lng}}, types}],
 * "status": "OK"}, "ZERO_RESULTS" when no place matches, "INVALID_REQUEST" without an address.
 * A place matches when each word of the address is found in its names or in its formatted address.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

class GeoCoderHost implements StandInServer.Host {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/maps/api/geocode/json")) {
            StandInServer.respond(ex, 404, "text/plain", "not found");
            return;
        }
        String address = StandInServer.query(ex).get("address");
        JSONArray results = new JSONArray();
        JSONObject ret = new JSONObject();
        try {
            if (address == null || address.trim().isEmpty()) {
                ret.put("error_message", "Invalid request. Missing the 'address' parameter.");
                ret.put("status", "INVALID_REQUEST");
            } else {
                String[] words = normalize(address).split(" ");
                for (String line : Files.readAllLines(new File(StandInServer.DATA, "geocoder/places.tsv").toPath(), StandardCharsets.UTF_8)) {
                    String[] cols = line.split("\t");
                    if (line.startsWith("#") || cols.length != 5 || !matches(words, normalize(cols[0] + " " + cols[1]))) {
                        continue;
                    }
                    results.put(new JSONObject()
                            .put("formatted_address", cols[1])
                            .put("geometry", new JSONObject().put("location", new JSONObject()
                                    .put("lat", Double.parseDouble(cols[2]))
                                    .put("lng", Double.parseDouble(cols[3]))))
                            .put("types", new JSONArray().put(cols[4]).put("political")));
                }
                ret.put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS");
            }
            ret.put("results", results);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        StandInServer.respond(ex, 200, "application/json; charset=UTF-8", ret.toString());
    }

    private static boolean matches(String[] words, String place) {
        String padded = " " + place + " ";
        for (String word : words) {
            if (!padded.contains(" " + word)) {
                return false;
            }
        }
        return true;
    }

    /** Lower case, punctuation as blanks, single blanks. */
    private static String normalize(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }
}
