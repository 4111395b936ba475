// Stand-in for the Fotoapparat camera library's PhotoResult (1.x API, no registry serves it).
package io.fotoapparat.result;

import io.fotoapparat.photo.Photo;

public class PhotoResult {
    private final PendingResult<Photo> mPendingResult;

    public PhotoResult(PendingResult<Photo> pendingResult) {
        mPendingResult = pendingResult;
    }

    public PendingResult<Photo> toPendingResult() {
        return mPendingResult;
    }
}
