// Stand-in for the Fotoapparat camera library's Photo (1.x API, no registry serves it).
package io.fotoapparat.photo;

public class Photo {
    /** JPEG bytes */
    public final byte[] encodedImage;

    public Photo(byte[] encodedImage) {
        this.encodedImage = encodedImage;
    }
}
