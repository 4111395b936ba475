package de.selnora.android.et4pagesstick.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Random;

/**
 * ImageView that slowly pans and zooms over its picture ("Ken Burns" effect). It always fills the
 * view; with the animation disabled it shows the picture center-cropped.
 */
public class MyKenBurnsView extends ImageView {
    /** duration of one pan/zoom move in ms */
    private static final long TRANSITION_DURATION = 10000;
    /** the smallest part of the fully fitting picture section a move zooms in to */
    private static final float MIN_SECTION = 0.75f;
    /** longest time step taken between two frames, so hidden or paused time is not jumped over */
    private static final long MAX_FRAME_STEP = 100;

    private final Random mRandom = new Random();
    private final Matrix mMatrix = new Matrix();
    private final RectF mViewRect = new RectF();
    private final RectF mCurrent = new RectF();

    private boolean mAnimationEnabled = true;
    private boolean mPaused;
    private RectF mFrom;
    private RectF mTo;
    private long mElapsed;
    private long mLastFrameTime;

    public MyKenBurnsView(Context context) {
        this(context, null);
    }

    public MyKenBurnsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyKenBurnsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setScaleType(ScaleType.MATRIX);
    }

    public void enableAnimation() {
        mAnimationEnabled = true;
        invalidate();
    }

    public void disableAnimation() {
        mAnimationEnabled = false;
        invalidate();
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
        mLastFrameTime = SystemClock.uptimeMillis();
        invalidate();
    }

    public boolean isPaused() {
        return mPaused;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // a new picture starts with a new move
        mFrom = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mFrom = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable d = getDrawable();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
            float dw = d.getIntrinsicWidth();
            float dh = d.getIntrinsicHeight();
            long now = SystemClock.uptimeMillis();
            boolean running = mAnimationEnabled && !mPaused;
            if (mFrom == null) {
                mFrom = section(dw, dh, true);
                mTo = section(dw, dh, true);
                mElapsed = 0;
            } else if (running) {
                mElapsed += Math.min(now - mLastFrameTime, MAX_FRAME_STEP);
                if (mElapsed >= TRANSITION_DURATION) {
                    mFrom = mTo;
                    mTo = section(dw, dh, true);
                    mElapsed = 0;
                }
            }
            mLastFrameTime = now;

            if (mAnimationEnabled) {
                // accelerate at the start and slow down at the end of each move
                float t = (float) (1 - Math.cos(Math.PI * mElapsed / TRANSITION_DURATION)) / 2;
                mCurrent.set(mFrom.left + (mTo.left - mFrom.left) * t,
                        mFrom.top + (mTo.top - mFrom.top) * t,
                        mFrom.right + (mTo.right - mFrom.right) * t,
                        mFrom.bottom + (mTo.bottom - mFrom.bottom) * t);
            } else {
                mCurrent.set(section(dw, dh, false));
            }
            mViewRect.set(0, 0, getWidth(), getHeight());
            mMatrix.setRectToRect(mCurrent, mViewRect, Matrix.ScaleToFit.FILL);
            setImageMatrix(mMatrix);
            if (running) {
                postInvalidateOnAnimation();
            }
        }
        super.onDraw(canvas);
    }

    /**
     * A section of the picture with the view's aspect ratio: a random zoom and position, or the
     * largest centered one.
     */
    private RectF section(float dw, float dh, boolean random) {
        float viewRatio = (float) getWidth() / getHeight();
        float w = Math.min(dw, dh * viewRatio);
        float h = w / viewRatio;
        if (!random) {
            return new RectF((dw - w) / 2, (dh - h) / 2, (dw + w) / 2, (dh + h) / 2);
        }
        float scale = MIN_SECTION + mRandom.nextFloat() * (1 - MIN_SECTION);
        w *= scale;
        h *= scale;
        float left = mRandom.nextFloat() * (dw - w);
        float top = mRandom.nextFloat() * (dh - h);
        return new RectF(left, top, left + w, top + h);
    }
}
