/*
 * Stand-in for the print host static.stage-portal.example that WebViewFragment hands to PdfPrinter:
 * /FoP/FoPMeta.ashx?id=X (or FopMeta.ashx) answers the PDF stubs/data/print/X.pdf.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

class PrintHost implements StandInServer.Host {
    @Override
    public void handle(HttpExchange ex) throws IOException {
        String id = String.valueOf(StandInServer.query(ex).get("id"));
        File file = new File(StandInServer.DATA, "print/" + id + ".pdf");
        if (!ex.getRequestURI().getPath().matches("/FoP/Fo[Pp]Meta\\.ashx") || id.contains("/") || !file.isFile()) {
            StandInServer.respond(ex, 404, "text/plain", "no document " + id);
            return;
        }
        StandInServer.respond(ex, 200, "application/pdf", Files.readAllBytes(file.toPath()));
    }
}
