// Stand-in for the Fotoapparat camera library's logger (1.x API, no registry serves it).
package io.fotoapparat.log;

public interface Logger {
    void log(String message);
}
