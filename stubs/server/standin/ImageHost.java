/*
 * Stand-in for the image resizer images.example (R.string.service_url_image / service_url_image_smart),
 * which also serves the pictures and videos of the stand-in content from stubs/data/images/ under /media/.
 * /resize.ashx and /smartcrop.ashx?width=W&height=H&url=U[&focuspoint=x,y] load the picture at U (from
 * /media/ directly, else over HTTP(S)), scale it to cover W x H, crop it around the focus point (the centre
 * by default) and answer it as PNG. Each resize is logged as "<width>x<height> <url>" to
 * target/standin/images.log.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import javax.imageio.ImageIO;

public class ImageHost implements StandInServer.Host {

    /**
     * Appends to this log are guarded by synchronizing on this File object, so concurrent resize
     * requests each add one whole line.
     */
    public static final File LOG = new File(StandInServer.STATE, "images.log");
    private static final File DIR = new File(StandInServer.DATA, "images");

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/media/")) {
            // Only the last element of the path is used, so any nested path maps onto a file of
            // the flat images folder; a path ending in ".." names a directory, fails isFile and
            // gets 404.
            File file = new File(DIR, new File(path).getName());
            if (!file.isFile()) {
                StandInServer.respond(ex, 404, "text/plain", "not found");
                return;
            }
            // Every file not ending in .mp4 is answered as image/png, whatever its real format.
            StandInServer.respond(ex, 200, file.getName().endsWith(".mp4") ? "video/mp4" : "image/png", Files.readAllBytes(file.toPath()));
        } else if (path.equals("/resize.ashx") || path.equals("/smartcrop.ashx")) {
            Map<String, String> q = StandInServer.query(ex);
            // A missing or non-numeric width or height makes parseInt throw NumberFormatException
            // out of handle.
            int width = Integer.parseInt(q.get("width"));
            int height = Integer.parseInt(q.get("height"));
            String[] focus = q.getOrDefault("focuspoint", "0.5,0.5").split(",");
            BufferedImage src = load(q.get("url"));
            // The check comes before the log write, so only resizes that will produce a picture
            // are logged.
            if (src == null || width <= 0 || height <= 0) {
                StandInServer.respond(ex, 404, "text/plain", "no picture at " + q.get("url"));
                return;
            }
            synchronized (LOG) {
                LOG.getParentFile().mkdirs();
                Files.write(LOG.toPath(), (width + "x" + height + " " + q.get("url") + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            // The larger of the two ratios makes the scaled picture cover the target in both
            // directions, e.g. 800x600 to 200x200: ratios 0.25 and 0.333, so 0.333 and a 267x200
            // picture (266.67 rounded up).
            double scale = Math.max((double) width / src.getWidth(), (double) height / src.getHeight());
            int scaledW = (int) Math.ceil(src.getWidth() * scale);
            int scaledH = (int) Math.ceil(src.getHeight() * scale);
            // The crop window is centred on the focus point and clamped to the scaled picture:
            // with width 200 and scaledW 267, focus 0.5 gives 33, 0.0 gives -100 clamped to 0, 1.0
            // gives 167 clamped to 67.
            int x = (int) Math.max(0, Math.min(scaledW - width, Double.parseDouble(focus[0]) * scaledW - width / 2.0));
            int y = (int) Math.max(0, Math.min(scaledH - height, Double.parseDouble(focus[1]) * scaledH - height / 2.0));
            // TYPE_INT_RGB has no alpha, so transparent parts of the source come out over the
            // black starting pixels.
            BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // Drawing the whole scaled picture at the negative offset leaves only the crop window
            // inside out.
            g.drawImage(src, -x, -y, scaledW, scaledH, null);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(out, "png", png);
            StandInServer.respond(ex, 200, "image/png", png.toByteArray());
        } else {
            StandInServer.respond(ex, 404, "text/plain", "not found");
        }
    }

    private static BufferedImage load(String url) throws IOException {
        URI uri = URI.create(url);
        // Pictures of this host's /media/ are read straight from the images folder instead of
        // fetched over HTTP from itself.
        if ("images.example".equals(uri.getHost()) && uri.getPath().startsWith("/media/")) {
            File file = new File(DIR, new File(uri.getPath()).getName());
            return file.isFile() ? ImageIO.read(file) : null;
        }
        // Other URLs are fetched with URL.openStream; any IOException gives null, and ImageIO.read
        // also gives null for undecodable data, so the caller answers 404.
        try (InputStream in = uri.toURL().openStream()) {
            return ImageIO.read(in);
        } catch (IOException e) {
            return null;
        }
    }
}
