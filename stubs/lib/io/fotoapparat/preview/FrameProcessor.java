// Stand-in for the Fotoapparat camera library's FrameProcessor (1.x API, no registry serves it).
package io.fotoapparat.preview;

public interface FrameProcessor {
    /** called on a background thread for each preview frame */
    void processFrame(Frame frame);
}
