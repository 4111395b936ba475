/*
 * Plays one video item of a slideshow inside a fragment whose parent decides when items switch.
 * onCreateView picks a TextureVideoView or a platform VideoView from the internal video view mode
 * setting and puts it behind VideoViewWrapper, so the rest of the class is the same for both.
 * updateItem swaps in a cached local file when one exists and prepares the source through
 * startVideo; the parent's switching callbacks then start playback on entry, and stop and hide the
 * view on exit. The error listener, the prepared listener and startVideo share
 * hadErrorSincePrepare with onSwitchedToView, which skips a failed item and otherwise cancels the
 * parent's auto switch so that the completion listener advances instead.
 */
package de.selnora.android.et4pagesstick.fragment;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.sprylab.android.widget.TextureVideoView;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.et4.SequenceItem;
import de.selnora.android.et4pagesstick.et4.VideoCache;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.util.Utils;

import java.io.File;

public class SlideshowVideoFragment extends SlideshowAbstractFragment {

    //region Fields
    private static final String LOG_TAG = "SlideshowVideoFragment";

    /**
     * The wrapper chosen in onCreateView; every playback call goes through it, so it must exist
     * before updateItem or any switching callback runs.
     */
    private VideoViewWrapper videoView;
    /**
     * Player of the most recently prepared source, taken from the onPrepared callback.
     */
    private MediaPlayer mediaPlayer;
    /**
     * True once the current source has reported an error. It is cleared when a new source is set
     * and again when a source prepares, and onSwitchedToView reads it.
     */
    private boolean hadErrorSincePrepare = false;

    /**
     * Only one of these two views is set, depending on the chosen mode; the other stays null.
     */
    private VideoView videoViewSurface;
    private TextureVideoView videoViewTexture;
    //endregion

    //region onCreate


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        String videoViewMode = InternalSettings.get(getContext()).getVideoViewMode();
        // Any other value, null included, falls back to surface, since the equals calls are made
        // on the literals and so are false for null.
        if (!"texture".equals(videoViewMode) && !"surface".equals(videoViewMode)) {
            videoViewMode = "surface";
        }

        log("init with videoViewMode " +videoViewMode);

        View view;
        if ("texture".equals(videoViewMode)) {
            view = inflater.inflate(R.layout.fragment_slideshow_video_texture, container, false);
            videoViewTexture = (TextureVideoView) view.findViewById(R.id.videoTex);
            videoView = new TextureVideoViewWrapper(videoViewTexture);
        } else {
            view = inflater.inflate(R.layout.fragment_slideshow_video, container, false);
            videoViewSurface = (VideoView) view.findViewById(R.id.video);
            videoView = new SurfaceVideoViewWrapper(videoViewSurface);
        }


        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                log("onPrepared dur=" + mp.getDuration());
                mediaPlayer = mp;
                hadErrorSincePrepare = false;
            }
        });
        // Marks the failure. If this fragment is on screen it moves on at once; if it is still
        // being prepared off screen, onSwitchedToView sees the flag and skips later. Returning
        // true reports the error as handled, so the view shows no error dialog of its own.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                log("error " + what + "," + extra);
                hadErrorSincePrepare = true;

                if (_parent.getCurrentFragment() == SlideshowVideoFragment.this) {
                    _parent.switchToNextItem();
                }

                return true;
            }
        });
        // Completion always advances the slideshow, whichever fragment is current; this replaces
        // the parent's timed auto switch that onSwitchedToView cancels.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                log("completed");
                _parent.switchToNextItem();
            }
        });

        return view;
    }
    //endregion

    //region updateItem
    @Override
    public void updateItem(SequenceItem info) {
        super.updateItem(info);

        // The check runs after super.updateItem has already taken the item, so a wrong type still
        // reaches the superclass before the exception.
        if (!SequenceItem.TYPE_VIDEO.equals(info.type)) {
            throw new IllegalArgumentException("wrong item type, expected video");
        }

        Uri uri = Uri.parse(info.url);

        // A cached copy wins over the remote URL. Its file URI string starts with "file:", so the
        // view reads the local file instead of streaming.
        File fileInCache = VideoCache.getCachedPath(info);
        if (fileInCache != null) {
            uri = Uri.parse(fileInCache.toURI().toString());
        }

        // Only prepares the source; playback begins in onSwitchingToView.
        startVideo(uri);
    }

    /**
     * Exceptions are logged and swallowed, so updateItem still returns normally when setting the
     * source throws.
     */
    private void startVideo(Uri uri) {
        try {
            log("startVideo prepare " + uri.toString());

            // Stop the previous source before setting the next one on the same view. An error of
            // the previous source does not count for this one.
            videoView.stopPlayback();
            hadErrorSincePrepare = false;
            videoView.setVideoURI(uri);
            videoView.requestFocus();
        } catch (Exception ex) {
            ex.printStackTrace();
            log("startVideo error " + ex.getMessage());
        }
    }
    //endregion

    //region Pause/Resume
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    //endregion

    //region switching view
    @Override
    public void onSwitchingToView() {
        super.onSwitchingToView();
        // Playback starts during the transition in, so the video is already running when the
        // switch completes. If the source is still preparing, the view starts it once it is ready.
        videoView.setVisibility(View.VISIBLE);
        videoView.start();
        log("onSwitchingToView -> start playback");
    }

    @Override
    public void onSwitchedToView() {
        super.onSwitchedToView();

        // If preparing failed before this item became visible, there is nothing to show, so it is
        // skipped immediately.
        if (hadErrorSincePrepare) {
            // no video, just skip
            _parent.switchToNextItem();
        } else {
            // completion of the video switches to the next item
            _parent.cancelAutoSwitch();
        }
    }

    @Override
    public void onSwitchedFromView() {
        super.onSwitchedFromView();
        log("onSwitchedFromView -> stop");
        // Stopping here ends the current source; the next updateItem sets a fresh one, and GONE
        // keeps the view hidden until the next onSwitchingToView makes it visible again.
        videoView.stopPlayback();
        videoView.setVisibility(View.GONE);
    }
    //endregion

    //region log
    protected void log(String msg) {
        // Prefixes each message with the resource entry name of this fragment's root view id, or
        // "-" before the view exists, so logs from several video fragments can be told apart.
        Utils.printDebugMessage(LOG_TAG, "[" + (getView() == null ? "-" : getResources().getResourceEntryName(getView().getId())) + "] " + msg);
    }
    //endregion

    private interface VideoViewWrapper {
        View getView();
        void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);
        void setOnErrorListener(MediaPlayer.OnErrorListener listener);
        void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);
        void stopPlayback();
        void setVideoURI(Uri uri);
        boolean requestFocus();
        void start();
        void setVisibility(int visibility);
    }

    /**
     * Forwards each VideoViewWrapper call unchanged to a TextureVideoView. It lets the fragment
     * drive this view and the platform VideoView through one type, since the two share these
     * method names but no common interface.
     */
    private static class TextureVideoViewWrapper implements VideoViewWrapper {
        final TextureVideoView inner;
        TextureVideoViewWrapper(TextureVideoView inner) {
            this.inner = inner;
        }

        @Override
        public View getView() {
            return inner;
        }

        @Override
        public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
            inner.setOnPreparedListener(listener);
        }

        @Override
        public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
            inner.setOnErrorListener(listener);
        }

        @Override
        public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
            inner.setOnCompletionListener(listener);
        }

        @Override
        public void stopPlayback() {
            inner.stopPlayback();
        }

        @Override
        public void setVideoURI(Uri uri) {
            inner.setVideoURI(uri);
        }

        @Override
        public boolean requestFocus() {
            return inner.requestFocus();
        }

        @Override
        public void start() {
            inner.start();
        }

        @Override
        public void setVisibility(int visibility) {
            inner.setVisibility(visibility);
        }
    }

    /**
     * The same one-to-one forwarding for the platform VideoView, used in surface mode and as the
     * fallback for unknown modes.
     */
    private static class SurfaceVideoViewWrapper implements VideoViewWrapper {
        final VideoView inner;
        SurfaceVideoViewWrapper(VideoView inner) {
            this.inner = inner;
        }

        @Override
        public View getView() {
            return inner;
        }

        @Override
        public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
            inner.setOnPreparedListener(listener);
        }

        @Override
        public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
            inner.setOnErrorListener(listener);
        }

        @Override
        public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
            inner.setOnCompletionListener(listener);
        }

        @Override
        public void stopPlayback() {
            inner.stopPlayback();
        }

        @Override
        public void setVideoURI(Uri uri) {
            inner.setVideoURI(uri);
        }

        @Override
        public boolean requestFocus() {
            return inner.requestFocus();
        }

        @Override
        public void start() {
            inner.start();
        }

        @Override
        public void setVisibility(int visibility) {
            inner.setVisibility(visibility);
        }
    }
}
