/*
 * Stand-in for check.example: the connection-test files that util/InternetConnectionCheck compares,
 * served from stubs/data/check/ (the https file over HTTPS, the http one over HTTP).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

class CheckHost implements StandInServer.Host {
    @Override
    public void handle(HttpExchange ex) throws IOException {
        String name = new File(ex.getRequestURI().getPath()).getName();
        boolean secure = ex instanceof HttpsExchange;
        File file = new File(StandInServer.DATA, "check/" + name);
        if (!file.isFile() || name.endsWith("-https.txt") != secure) {
            StandInServer.respond(ex, 404, "text/plain", "not found");
            return;
        }
        StandInServer.respond(ex, 200, "text/plain", Files.readAllBytes(file.toPath()));
    }
}
