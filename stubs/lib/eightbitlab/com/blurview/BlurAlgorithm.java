// Stand-in for the BlurView library (eightbitlab.com.blurview), which no registry serves here:
// the blur step that BlurView hands its down-scaled snapshot to.
package eightbitlab.com.blurview;

import android.graphics.Bitmap;

public interface BlurAlgorithm {
    /** Blurs the bitmap with the given radius (in pixels of that bitmap) and returns the result. */
    Bitmap blur(Bitmap bitmap, float blurRadius);
}
