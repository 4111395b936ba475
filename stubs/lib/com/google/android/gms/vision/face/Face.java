// Stand-in for the Play Services vision Face (no registry serves play-services-vision here).
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Face {
    private final int mId;
    private final PointF mPosition;
    private final float mWidth;
    private final float mHeight;

    Face(int id, PointF position, float width, float height) {
        mId = id;
        mPosition = position;
        mWidth = width;
        mHeight = height;
    }

    public int getId() {
        return mId;
    }

    /** top left corner, in pixels of the frame */
    public PointF getPosition() {
        return mPosition;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }
}
