// Stand-in for the Fotoapparat camera library's preview Frame (1.x API, no registry serves it).
package io.fotoapparat.preview;

import io.fotoapparat.parameter.Size;

public class Frame {
    /** size of the image, before rotation */
    public final Size size;
    /** NV21 image */
    public final byte[] image;
    /** clockwise degrees */
    public final int rotation;

    public Frame(Size size, byte[] image, int rotation) {
        this.size = size;
        this.image = image;
        this.rotation = rotation;
    }
}
