/*
 * Stand-in for the face API of westeurope.api.cognitive.microsoft.com (camera/MSCognitiveServices): POST
 * /face/v1.0/detect with a picture as body answers, in that API's JSON, the faces that
 * stubs/data/faceapi/faces.json lists for the picture file of that folder which the received picture shows
 * (compared on a small grey thumbnail), none for any other picture. No served package detects faces or
 * estimates age, so the faces come from the data file; their rectangles are scaled to the received picture,
 * faceAttributes keeps the attributes that returnFaceAttributes asks for. Each request is logged to
 * target/standin/faceapi/requests.tsv (picture matched, faces answered), the last picture kept as last.jpg.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

class FaceApiHost implements StandInServer.Host {

    private static final File DIR = new File(StandInServer.DATA, "faceapi");
    private static final File RECEIVED = new File(StandInServer.STATE, "faceapi");
    private static final int THUMB_W = 16, THUMB_H = 12;
    /** mean grey difference (0..255) below which two pictures count as the same */
    private static final double SAME = 12;

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/face/v1.0/detect") || !"POST".equals(ex.getRequestMethod())) {
            StandInServer.respond(ex, 404, "application/json", "{\"error\":{\"code\":\"NotFound\",\"message\":\"Resource not found\"}}");
            return;
        }
        if (ex.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key") == null) {
            StandInServer.respond(ex, 401, "application/json", "{\"error\":{\"code\":\"401\",\"message\":\"Access denied due to missing subscription key.\"}}");
            return;
        }
        byte[] body = StandInServer.body(ex);
        RECEIVED.mkdirs();
        Files.write(new File(RECEIVED, "last.jpg").toPath(), body);
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(body));
        if (picture == null) {
            StandInServer.respond(ex, 400, "application/json", "{\"error\":{\"code\":\"InvalidImage\",\"message\":\"Decoding error, image format unsupported.\"}}");
            return;
        }
        Map<String, String> query = StandInServer.query(ex);
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(DIR, "faces.json").toPath()), StandardCharsets.UTF_8));
            String match = "-";
            double best = SAME;
            double[] thumb = thumbnail(picture);
            for (Iterator<String> names = data.keys(); names.hasNext(); ) {
                String name = names.next();
                BufferedImage known = ImageIO.read(new File(DIR, name));
                double diff = known == null ? SAME : difference(thumb, thumbnail(known));
                if (diff < best) {
                    best = diff;
                    match = name;
                }
            }
            JSONArray faces = new JSONArray();
            if (!match.equals("-")) {
                BufferedImage known = ImageIO.read(new File(DIR, match));
                JSONArray listed = data.getJSONArray(match);
                for (int i = 0; i < listed.length(); i++) {
                    faces.put(face(listed.getJSONObject(i), query, (double) picture.getWidth() / known.getWidth(),
                            (double) picture.getHeight() / known.getHeight()));
                }
            }
            Files.write(new File(RECEIVED, "requests.tsv").toPath(),
                    (match + "\t" + faces.length() + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            StandInServer.respond(ex, 200, "application/json", faces.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** one face of the answer: the rectangle scaled to the received picture, the asked attributes */
    private static JSONObject face(JSONObject listed, Map<String, String> query, double sx, double sy) throws JSONException {
        JSONObject face = new JSONObject();
        if ("true".equals(query.get("returnFaceId"))) {
            face.put("faceId", UUID.randomUUID().toString());
        }
        JSONObject rect = listed.getJSONObject("faceRectangle");
        face.put("faceRectangle", new JSONObject()
                .put("top", (int) Math.round(rect.getInt("top") * sy))
                .put("left", (int) Math.round(rect.getInt("left") * sx))
                .put("width", (int) Math.round(rect.getInt("width") * sx))
                .put("height", (int) Math.round(rect.getInt("height") * sy)));
        String asked = query.get("returnFaceAttributes");
        if (asked != null && !asked.isEmpty()) {
            List<String> names = Arrays.asList(asked.split(","));
            JSONObject all = listed.getJSONObject("faceAttributes");
            JSONObject attributes = new JSONObject();
            for (Iterator<String> keys = all.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (names.contains(key)) {
                    attributes.put(key, all.get(key));
                }
            }
            face.put("faceAttributes", attributes);
        }
        return face;
    }

    /** mean grey value of each cell of a THUMB_W x THUMB_H grid over the picture */
    private static double[] thumbnail(BufferedImage image) {
        double[] sum = new double[THUMB_W * THUMB_H];
        int[] count = new int[sum.length];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                int cell = (y * THUMB_H / image.getHeight()) * THUMB_W + x * THUMB_W / image.getWidth();
                sum[cell] += 0.299 * ((rgb >> 16) & 0xff) + 0.587 * ((rgb >> 8) & 0xff) + 0.114 * (rgb & 0xff);
                count[cell]++;
            }
        }
        for (int i = 0; i < sum.length; i++) {
            sum[i] /= Math.max(1, count[i]);
        }
        return sum;
    }

    private static double difference(double[] a, double[] b) {
        double diff = 0;
        for (int i = 0; i < a.length; i++) {
            diff += Math.abs(a[i] - b[i]);
        }
        return diff / a.length;
    }
}
