/*
 * Stand-in for the news ticker api.ticker-service.example (et4/TickerProvider):
 * /api/newsticker/<language>/<experience>/<terminal> answers, as a JSON string, the text of the first line
 * of stubs/data/ticker.tsv (experience TAB terminal TAB text, terminal * for any) that matches, else "".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

class TickerHost implements StandInServer.Host {
    @Override
    public void handle(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/", -1);
        if (parts.length != 6 || !parts[1].equals("api") || !parts[2].equals("newsticker")) {
            StandInServer.respond(ex, 404, "text/plain", "not found");
            return;
        }
        String text = "";
        for (String line : Files.readAllLines(new File(StandInServer.DATA, "ticker.tsv").toPath(), StandardCharsets.UTF_8)) {
            String[] cols = line.split("\t");
            if (cols.length == 3 && cols[0].equals(parts[4]) && (cols[1].equals("*") || cols[1].equals(parts[5]))) {
                text = cols[2];
                break;
            }
        }
        StandInServer.respond(ex, 200, "application/json", "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
    }
}
