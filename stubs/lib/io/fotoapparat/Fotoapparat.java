// Stand-in for the Fotoapparat camera library (1.x API, no registry serves it) and for the camera
// device itself. While started, it hands an NV21 frame to the frame processor five times a second on
// a background thread. The frame is made from the image file that -Dfotoapparat.frame.image names,
// scaled to the chosen preview size, or is plain grey without one. -Dfotoapparat.lenses lists the lens
// positions of the stand-in device (e.g. "front,back"; default "back").
package io.fotoapparat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import io.fotoapparat.log.Logger;
import io.fotoapparat.parameter.LensPosition;
import io.fotoapparat.parameter.Size;
import io.fotoapparat.parameter.selector.SelectorFunction;
import io.fotoapparat.photo.Photo;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.result.PendingResult;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.view.CameraView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class Fotoapparat {
    /** path of the image file that the frames show; plain grey when unset or not decodable */
    public static final String PROPERTY_FRAME_IMAGE = "fotoapparat.frame.image";
    /** comma-separated lens positions of the device: front, back, external */
    public static final String PROPERTY_LENSES = "fotoapparat.lenses";

    private static final String LOG_TAG = "Fotoapparat";
    private static final long FRAME_INTERVAL_MS = 200;
    /**
     * The selector always picks from these four fixed sizes, while the library offers the sizes
     * the camera reports.
     */
    private static final List<Size> PREVIEW_SIZES = Arrays.asList(
            new Size(320, 240), new Size(640, 480), new Size(800, 600), new Size(1280, 720));

    private final CameraView mView;
    private final FrameProcessor mFrameProcessor;
    private final SelectorFunction<Collection<LensPosition>, LensPosition> mLensPosition;
    private final Logger mLogger;
    private final Size mSize;

    private ScheduledExecutorService mFrames;
    private boolean mStarted;

    private String mImagePath;
    private Bitmap mImage;
    private byte[] mNv21;

    Fotoapparat(CameraView view, SelectorFunction<Collection<Size>, Size> previewSize, FrameProcessor frameProcessor,
                SelectorFunction<Collection<LensPosition>, LensPosition> lensPosition, Logger logger) {
        mView = view;
        mFrameProcessor = frameProcessor;
        mLensPosition = lensPosition;
        mLogger = logger;
        Size size = previewSize == null ? null : previewSize.select(PREVIEW_SIZES);
        mSize = size == null ? PREVIEW_SIZES.get(0) : size;
    }

    /**
     * The context is ignored in this stub, while the library's builder keeps it.
     */
    public static FotoapparatBuilder with(Context context) {
        return new FotoapparatBuilder();
    }

    public synchronized void start() {
        if (mStarted)
            throw new IllegalStateException("Camera has already started");
        mStarted = true;

        List<LensPosition> lenses = new ArrayList<>();
        for (String name : System.getProperty(PROPERTY_LENSES, "back").split(","))
            lenses.add(LensPosition.valueOf(name.trim().toUpperCase(Locale.ROOT)));
        LensPosition lens = mLensPosition == null ? lenses.get(0) : mLensPosition.select(lenses);
        if (lens == null) {
            log("no camera with the selected lens position among " + lenses);
            return;
        }
        log("start: lens " + lens + ", preview size " + mSize.width + "x" + mSize.height);

        mFrames = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "fotoapparat-frames");
                t.setDaemon(true);
                return t;
            }
        });
        // With a fixed delay, each 200 ms pause starts only after the processor returns, so a slow
        // processor drops the rate below five frames a second; the library hands over preview
        // frames at the camera's own pace.
        mFrames.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mFrameProcessor != null)
                        mFrameProcessor.processFrame(currentFrame());
                } catch (RuntimeException e) {
                    Log.e(LOG_TAG, "frame processor failed", e);
                }
            }
        }, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (!mStarted)
            throw new IllegalStateException("Camera is not started");
        mStarted = false;
        if (mFrames != null)
            mFrames.shutdownNow();
        mFrames = null;
        log("stop");
    }

    /** encodes the current frame as JPEG */
    public PhotoResult takePicture() {
        return new PhotoResult(new PendingResult<>(new Callable<Photo>() {
            @Override
            public Photo call() {
                Bitmap image;
                synchronized (Fotoapparat.this) {
                    currentFrame();
                    image = mImage;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.JPEG, 90, out);
                return new Photo(out.toByteArray());
            }
        }));
    }

    /** a new frame of the current image, loading the image again when the property has changed */
    private synchronized Frame currentFrame() {
        String path = System.getProperty(PROPERTY_FRAME_IMAGE);
        if (mNv21 == null || !Objects.equals(path, mImagePath))
            loadImage(path);
        // Rotation is always 0 here, whatever the device orientation, while the library reports
        // each frame's real rotation.
        return new Frame(mSize, mNv21.clone(), 0);
    }

    private void loadImage(String path) {
        int w = mSize.width, h = mSize.height;
        int[] argb = new int[w * h];
        Arrays.fill(argb, Color.GRAY);
        try {
            byte[] file = path == null ? null : Files.readAllBytes(Paths.get(path));
            Bitmap decoded = file == null ? null : BitmapFactory.decodeByteArray(file, 0, file.length);
            if (decoded != null)
                Bitmap.createScaledBitmap(decoded, w, h, true).getPixels(argb, 0, w, 0, 0, w, h);
            else if (path != null)
                log("cannot decode " + path + ", showing grey");
        } catch (IOException | RuntimeException e) {
            log("cannot decode " + path + ", showing grey: " + e);
        }
        mImagePath = path;
        mNv21 = argbToNv21(argb, w, h);
        final Bitmap image = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        mImage = image;
        if (mView != null) {
            mView.post(new Runnable() {
                @Override
                public void run() {
                    mView.setPreview(image);
                }
            });
        }
    }

    /** BT.601 RGB to NV21: the Y plane, then V and U interleaved for each 2x2 block */
    private static byte[] argbToNv21(int[] argb, int w, int h) {
        byte[] nv21 = new byte[w * h * 3 / 2];
        int uv = w * h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                nv21[y * w + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    nv21[uv++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uv++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private void log(String message) {
        if (mLogger != null)
            mLogger.log(message);
    }
}
