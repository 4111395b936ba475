/*
 * Stand-in for a plain file host: static.example (tutorial pictures, stubs/data/static/) and stream.example
 * (background music, stubs/data/stream/) answer GET /<path> with the file of that path in their folder.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;

class FilesHost implements StandInServer.Host {
    private final File mDir;

    FilesHost(String folder) {
        mDir = new File(StandInServer.DATA, folder);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        File file = new File(mDir, path);
        if (path.contains("..") || !file.isFile()) {
            StandInServer.respond(ex, 404, "text/plain", "not found");
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        StandInServer.respond(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
    }
}
