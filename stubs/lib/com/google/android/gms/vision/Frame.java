// Stand-in for the Play Services vision Frame (no registry serves play-services-vision here). The
// stand-in face detector does not look at the image, so the frame keeps none of it.
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {
    private Frame() {
    }

    public static class Builder {
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            return this;
        }

        public Builder setRotation(int rotation) {
            return this;
        }

        public Frame build() {
            return new Frame();
        }
    }
}
