/*
 * Stand-in for localstageconfig.example: serves /stage-config/<MAC>.stage.json and
 * /stage-config/default.stage.json from the folder that -Dstandin.stage.dir names (stubs/data/stage-config
 * by default); -Dstage names a stage file that is served as default.stage.json (the start command takes it).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

class StageConfigHost implements StandInServer.Host {
    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        File file = new File(System.getProperty("standin.stage.dir", new File(StandInServer.DATA, "stage-config").getPath()), name);
        String given = System.getProperty("stage");
        if (name.equals("default.stage.json") && given != null) {
            file = new File(given);
        }
        if (!path.startsWith("/stage-config/") || !name.endsWith(".stage.json") || !file.isFile()) {
            StandInServer.respond(ex, 404, "text/plain", "no stage config " + name);
            return;
        }
        StandInServer.respond(ex, 200, "application/json", Files.readAllBytes(file.toPath()));
    }
}
