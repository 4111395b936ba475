// Stand-in for the Fotoapparat camera library's CameraView (1.x API, no registry serves it): shows the
// image of the stand-in camera's frames, stretched over the view.
package io.fotoapparat.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class CameraView extends View {
    private final Rect mBounds = new Rect();
    private Bitmap mPreview;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** called on the main thread by the camera when the frame image changes */
    public void setPreview(Bitmap preview) {
        mPreview = preview;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPreview != null) {
            mBounds.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(mPreview, null, mBounds, null);
        }
    }
}
