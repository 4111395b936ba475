// Stand-in for the Play Services vision FaceDetector (no registry serves play-services-vision here,
// and no served package detects faces). It reports the face boxes that -Dvision.faces lists as
// "x,y,w,h;x,y,w,h" in pixels of the frame, none when unset. With tracking enabled, a box keeps the
// id of the box of the previous detection that it overlaps most.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {
    /** the face boxes to report: "x,y,w,h;x,y,w,h" in pixels of the frame */
    public static final String PROPERTY_FACES = "vision.faces";

    private final boolean mTracking;
    private List<Face> mPrevious = new ArrayList<>();
    private int mNextId;

    private FaceDetector(boolean tracking) {
        mTracking = tracking;
    }

    public boolean isOperational() {
        return true;
    }

    public synchronized SparseArray<Face> detect(Frame frame) {
        List<Face> previous = mPrevious;
        mPrevious = new ArrayList<>();
        SparseArray<Face> faces = new SparseArray<>();
        for (String box : System.getProperty(PROPERTY_FACES, "").split(";")) {
            if (box.trim().isEmpty())
                continue;
            String[] v = box.split(",");
            float x = Float.parseFloat(v[0]), y = Float.parseFloat(v[1]);
            float w = Float.parseFloat(v[2]), h = Float.parseFloat(v[3]);
            Face tracked = mTracking ? takeMostOverlapping(previous, x, y, w, h) : null;
            Face face = new Face(tracked != null ? tracked.getId() : mNextId++, new PointF(x, y), w, h);
            mPrevious.add(face);
            faces.put(face.getId(), face);
        }
        return faces;
    }

    /** removes and returns the face that overlaps the box most, null when none overlaps it */
    private static Face takeMostOverlapping(List<Face> faces, float x, float y, float w, float h) {
        Face best = null;
        float bestArea = 0;
        for (Face f : faces) {
            PointF p = f.getPosition();
            float ow = Math.min(x + w, p.x + f.getWidth()) - Math.max(x, p.x);
            float oh = Math.min(y + h, p.y + f.getHeight()) - Math.max(y, p.y);
            if (ow > 0 && oh > 0 && ow * oh > bestArea) {
                best = f;
                bestArea = ow * oh;
            }
        }
        faces.remove(best);
        return best;
    }

    public synchronized void release() {
        mPrevious.clear();
    }

    public static class Builder {
        private boolean mTracking = true;

        public Builder(Context context) {
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            mTracking = trackingEnabled;
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector(mTracking);
        }
    }
}
