// Stand-in for the BlurView library (eightbitlab.com.blurview), which no registry serves here.
// A FrameLayout that draws a blurred copy of the root view it was set up with behind its
// children: a down-scaled snapshot of the root, blurred by the BlurAlgorithm, scaled back up.
// setupWith() returns the view itself, whose setters chain.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {
    private static final int SCALE = 8;

    private ViewGroup mRoot;
    private Drawable mFrameClearDrawable;
    private BlurAlgorithm mBlurAlgorithm;
    private float mBlurRadius = 16f;
    private boolean mFixedTransformationMatrix;
    private int[] mOffset;
    private boolean mCapturing;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurView setupWith(ViewGroup rootView) {
        mRoot = rootView;
        setWillNotDraw(false);
        invalidate();
        return this;
    }

    public BlurView setFrameClearDrawable(Drawable drawable) {
        mFrameClearDrawable = drawable;
        return this;
    }

    public BlurView setBlurAlgorithm(BlurAlgorithm algorithm) {
        mBlurAlgorithm = algorithm;
        return this;
    }

    public BlurView setBlurRadius(float radius) {
        mBlurRadius = radius;
        return this;
    }

    /** When true, this view's place within the root is taken once and kept. */
    public BlurView setHasFixedTransformationMatrix(boolean fixed) {
        mFixedTransformationMatrix = fixed;
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mCapturing) {
            return; // the root's snapshot leaves this view out
        }
        int w = getWidth(), h = getHeight();
        if (mRoot != null && mBlurAlgorithm != null && w > 0 && h > 0) {
            if (mOffset == null || !mFixedTransformationMatrix) {
                int[] mine = new int[2], root = new int[2];
                getLocationInWindow(mine);
                mRoot.getLocationInWindow(root);
                mOffset = new int[] { mine[0] - root[0], mine[1] - root[1] };
            }
            Bitmap snapshot = Bitmap.createBitmap(Math.max(1, w / SCALE), Math.max(1, h / SCALE),
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(snapshot);
            c.scale(1f / SCALE, 1f / SCALE);
            c.translate(-mOffset[0], -mOffset[1]);
            if (mFrameClearDrawable != null) {
                mFrameClearDrawable.setBounds(0, 0, mRoot.getWidth(), mRoot.getHeight());
                mFrameClearDrawable.draw(c);
            }
            mCapturing = true;
            try {
                mRoot.draw(c);
            } finally {
                mCapturing = false;
            }
            Bitmap blurred = mBlurAlgorithm.blur(snapshot, mBlurRadius);
            canvas.drawBitmap(blurred, null, new Rect(0, 0, w, h), mPaint);
        }
        super.draw(canvas);
    }
}
