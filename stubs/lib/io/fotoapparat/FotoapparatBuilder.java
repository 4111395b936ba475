// Stand-in for the Fotoapparat camera library's builder (1.x API, no registry serves it).
package io.fotoapparat;

import io.fotoapparat.log.Logger;
import io.fotoapparat.parameter.LensPosition;
import io.fotoapparat.parameter.Size;
import io.fotoapparat.parameter.selector.SelectorFunction;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.view.CameraView;

import java.util.Collection;

public class FotoapparatBuilder {
    private CameraView mView;
    private SelectorFunction<Collection<Size>, Size> mPreviewSize;
    private FrameProcessor mFrameProcessor;
    private SelectorFunction<Collection<LensPosition>, LensPosition> mLensPosition;
    private Logger mLogger;

    FotoapparatBuilder() {
    }

    public FotoapparatBuilder into(CameraView view) {
        mView = view;
        return this;
    }

    public FotoapparatBuilder previewSize(SelectorFunction<Collection<Size>, Size> selector) {
        mPreviewSize = selector;
        return this;
    }

    public FotoapparatBuilder frameProcessor(FrameProcessor frameProcessor) {
        mFrameProcessor = frameProcessor;
        return this;
    }

    public FotoapparatBuilder lensPosition(SelectorFunction<Collection<LensPosition>, LensPosition> selector) {
        mLensPosition = selector;
        return this;
    }

    public FotoapparatBuilder logger(Logger logger) {
        mLogger = logger;
        return this;
    }

    public Fotoapparat build() {
        return new Fotoapparat(mView, mPreviewSize, mFrameProcessor, mLensPosition, mLogger);
    }
}
