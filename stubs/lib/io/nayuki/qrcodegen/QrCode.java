// Stand-in for io.nayuki.qrcodegen.QrCode in the Android variant the code calls (toImage returns a
// Bitmap), which no registry serves here. The encoding is done by zxing's Encoder.
package io.nayuki.qrcodegen;

import android.graphics.Bitmap;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.Collections;

public final class QrCode {

    public enum Ecc {
        MEDIUM(ErrorCorrectionLevel.M);

        final ErrorCorrectionLevel level;

        Ecc(ErrorCorrectionLevel level) {
            this.level = level;
        }
    }

    private final ByteMatrix modules;

    private QrCode(ByteMatrix modules) {
        this.modules = modules;
    }

    /** Encodes the text as UTF-8 in the smallest version that holds it at the given level. */
    public static QrCode encodeText(String text, Ecc ecl) {
        try {
            return new QrCode(Encoder.encode(text, ecl.level,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8")).getMatrix());
        } catch (WriterException e) {
            throw new IllegalArgumentException("Data too long", e);
        }
    }

    /** Draws each module as a scale x scale square, with border light modules around the code. */
    public Bitmap toImage(int scale, int border, int lightColor, int darkColor) {
        int size = modules.getWidth();
        int side = (size + border * 2) * scale;
        int[] pixels = new int[side * side];
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                int mx = x / scale - border, my = y / scale - border;
                boolean dark = mx >= 0 && my >= 0 && mx < size && my < size && modules.get(mx, my) == 1;
                pixels[y * side + x] = dark ? darkColor : lightColor;
            }
        }
        return Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888);
    }
}
