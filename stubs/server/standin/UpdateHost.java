/*
 * Stand-in for the update service (R.string.update_service_url): /<dir>/versions.json lists the APK files
 * of the folder <dir> under -Dstandin.update.dir (stubs/data/update by default) as a JSON array of
 * {versionCode, link, packageName}, sorted by packageName, then versionCode; /<dir>/<file>.apk serves the
 * file. The APKs are placeholders named <packageName>_<versionCode>.apk, the name that gives both values.
 * A versions.json file of the folder is served as it is, for a list that the file names cannot give.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class UpdateHost implements StandInServer.Host {
    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        File file = new File(System.getProperty("standin.update.dir", new File(StandInServer.DATA, "update").getPath()), path);
        File dir = file.getParentFile();
        if (path.contains("..")) {
            StandInServer.respond(ex, 404, "text/plain", "not found");
        } else if (file.getName().equals("versions.json") && file.isFile()) {
            StandInServer.respond(ex, 200, "application/json", Files.readAllBytes(file.toPath()));
        } else if (file.getName().equals("versions.json") && dir.isDirectory()) {
            List<JSONObject> list = new ArrayList<>();
            File[] apks = dir.listFiles((d, name) -> name.matches(".+_\\d+\\.apk"));
            try {
                for (File apk : apks) {
                    String name = apk.getName();
                    int cut = name.lastIndexOf('_');
                    list.add(new JSONObject()
                            .put("versionCode", Integer.parseInt(name.substring(cut + 1, name.length() - 4)))
                            .put("link", "https://" + ex.getRequestHeaders().getFirst("Host") + path.replaceFirst("[^/]*$", name))
                            .put("packageName", name.substring(0, cut)));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            list.sort(Comparator.comparing((JSONObject o) -> o.optString("packageName")).thenComparingInt(o -> o.optInt("versionCode")));
            StandInServer.respond(ex, 200, "application/json", new JSONArray(list).toString());
        } else if (file.getName().endsWith(".apk") && file.isFile()) {
            StandInServer.respond(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
        } else {
            StandInServer.respond(ex, 404, "text/plain", "not found " + path);
        }
    }
}
