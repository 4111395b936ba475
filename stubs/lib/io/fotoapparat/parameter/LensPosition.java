// Stand-in for the Fotoapparat camera library's lens positions (1.x API, no registry serves it).
package io.fotoapparat.parameter;

public enum LensPosition {
    FRONT, BACK, EXTERNAL
}
