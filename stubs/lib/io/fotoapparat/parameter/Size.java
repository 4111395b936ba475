// Stand-in for the Fotoapparat camera library's Size (1.x API, no registry serves it).
package io.fotoapparat.parameter;

public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
