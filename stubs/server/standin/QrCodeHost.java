/*
 * Stand-in for the QR code images of qrcodes.example (et4/SequenceItem.getQrCodeImageUrl):
 * /qr.ashx?e=<experience>&size=<px>&data=<text> answers a PNG of size x size pixels with the QR code of
 * the text, encoded by zxing.
 */
package standin;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

class QrCodeHost implements StandInServer.Host {
    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = StandInServer.query(ex);
        if (!ex.getRequestURI().getPath().equals("/qr.ashx") || q.get("data") == null || q.get("data").isEmpty()) {
            StandInServer.respond(ex, 404, "text/plain", "not found");
            return;
        }
        int size = Integer.parseInt(q.getOrDefault("size", "200"));
        try {
            BitMatrix matrix = new QRCodeWriter().encode(q.get("data"), BarcodeFormat.QR_CODE, size, size);
            BufferedImage img = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    img.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            StandInServer.respond(ex, 200, "image/png", png.toByteArray());
        } catch (WriterException e) {
            throw new IOException(e);
        }
    }
}
