/*
 * Plays the video items of one viewport's local sequence as a playlist in a VideoView, kept alive
 * by a watchdog. startVideo rebuilds the playlist from LocalSequenceItemSource on every call and
 * plays the next entry. ensurePlayingRun runs on retryHandler every 20 s while the fragment is
 * resumed and calls startVideo when the view is not playing or its position has stopped moving.
 * The error and completion listeners only reschedule that watchdog, so every start goes through
 * onResume or the watchdog, and onPause cancels it.
 */
package de.selnora.android.et4pagesstick.fragment;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.et4.LocalSequenceItemSource;
import de.selnora.android.et4pagesstick.et4.SequenceItem;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.settings.ViewportSettings;
import de.selnora.android.et4pagesstick.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoViewFragment extends Fragment {

    private static final String LOG_TAG = "VideoViewFragment";
    VideoView videoView;
    MediaPlayer mediaPlayer;
    MediaController mediaController;
    /**
     * Stays "unset" until onViewCreated. If the arguments exist but have no "viewport" key,
     * getString returns null and replaces it.
     */
    private String viewportId = "unset";
    private final Handler retryHandler = new Handler();
    /**
     * Stall detection state for the watchdog; startVideo resets both fields, so each new source
     * gets a fresh count.
     */
    private int prevPosition;
    private int prevPositionSameCount;
    private List<Uri> playlist;
    /**
     * Index of the next entry to play. It survives playlist rebuilds and wraps to 0 in startVideo
     * once it is past the end.
     */
    private int playlistPos;

    /**
     * Watchdog period in milliseconds.
     */
    private static final int CHECK_INTERVAL = 20000;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_view, container, false);
        videoView = (VideoView) view.findViewById(R.id.video);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            viewportId = args.getString("viewport");
        }
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Utils.printDebugMessage(LOG_TAG, "onPrepared");
                mediaPlayer = mp;
                // A single-entry playlist loops inside the player, so completion does not fire for
                // it. With more entries, completion leads the watchdog to the next one. playlist
                // is always set in startVideo before a source is given to the view.
                if (playlist.size() == 1) {
                    mp.setLooping(true);
                }
                debugTracks(mp.getTrackInfo());
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Utils.printDebugMessage(LOG_TAG, "error " + what + "," +extra);
                // Retry on the next watchdog tick, 20 s later, unless paused: onResume starts again.
                // Returning true suppresses the error dialog and the completion call.
                if (isResumed()) {
                    scheduleEnsurePlaying();
                }
                return true;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Utils.printDebugMessage(LOG_TAG, "completed");
                // About 20 ms later the view is no longer playing, so the watchdog starts the next
                // playlist item. Paused, onResume starts it.
                if (isResumed()) {
                    scheduleEnsurePlayingNow();
                }
            }
        });
    }

    private void debugTracks(MediaPlayer.TrackInfo[] tracks) {
        for (MediaPlayer.TrackInfo track : tracks) {
            Utils.printDebugMessage(LOG_TAG, "track type=" + track.getTrackType() + " format=" + track.getFormat());
        }
    }

    /**
     * Returns true if any track is a video track, otherwise if any is a metadata track, and false
     * for an empty array or for audio-only media.
     */
    private boolean hasVideoTrack(MediaPlayer.TrackInfo[] tracks) {
        // check for a normal track first
        for (MediaPlayer.TrackInfo track : tracks) {
            if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                return true;
            }
        }
        // also return true just for a metadata track
        for (MediaPlayer.TrackInfo track: tracks) {
            if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_METADATA) {
                return true;
            }
        }

        return false;
    }

    private void startVideo() {
        Utils.printDebugMessage(LOG_TAG, "startVideo");
        prevPosition = 0;
        prevPositionSameCount = 0;
        ViewportSettings vset = InternalSettings.getViewPort(getContext(), viewportId);
        try {
            playlist = getPlaylist(vset);

            if (playlist.size() == 0) {
                Utils.printDebugMessage(LOG_TAG, "startVideo nothing to play");
            } else {
                // Wraps both a finished pass and a shrunken playlist: with 3 entries and
                // playlistPos 3, index 0 plays and playlistPos becomes 1; with the playlist cut
                // from 5 entries to 2 and playlistPos 4, it also restarts at 0.
                if (playlistPos >= playlist.size()) {
                    playlistPos = 0;
                }

                Uri uri = playlist.get(playlistPos);
                // The position advances on every start, so each resume, stall restart or error
                // retry moves on to the next entry rather than repeating the current one.
                playlistPos++;

                Utils.printDebugMessage(LOG_TAG, "startVideo starting " + uri.toString());
                // The previous source is stopped before the new URI is set on the same view.
                videoView.stopPlayback();

                videoView.setVideoURI(uri);
                videoView.requestFocus();
                // Called before preparing finishes; the view begins playback once the source is
                // prepared.
                videoView.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Utils.printDebugMessage(LOG_TAG, "startVideo error " +ex.getMessage());
        }
    }

    @NonNull
    private List<Uri> getPlaylist(@NonNull ViewportSettings vset) throws IOException {
        List<Uri> ret = new ArrayList<>();

        for (SequenceItem item : LocalSequenceItemSource.getItems(getContext(), vset)) {
            if (SequenceItem.TYPE_VIDEO.equals(item.type)) {
                ret.add(Uri.parse(item.url));
            }
        }

        return ret;
    }

    /**
     * Stops playback and leaves the restart to the watchdog, which sees the stopped view on its
     * next tick, 20 s later, and calls startVideo.
     */
    private Runnable stopAndRestartPlayingRun = new Runnable() {
        @Override
        public void run() {
            Utils.printDebugMessage(LOG_TAG, "stopAndRestartPlaying");
            videoView.stopPlayback();
            scheduleEnsurePlaying();
        }
    };

    private Runnable ensurePlayingRun = new Runnable() {
        @Override
        public void run() {
            try {
                Utils.printDebugMessage(LOG_TAG, "ensurePlaying playing=" + videoView.isPlaying() + " @=" + videoView.getCurrentPosition());

                // a duration of -1 means a stream, which must not loop
                if (mediaPlayer != null && videoView.isPlaying() && mediaPlayer.getDuration() == -1 && mediaPlayer.isLooping()) {
                    Utils.printDebugMessage(LOG_TAG, "ensurePlaying seems to be a a stream, unlooping");
                    mediaPlayer.setLooping(false);
                }

                // Covers a view that was never started, stopped after an error, or finished
                // playing; startVideo then plays the next entry.
                if (!videoView.isPlaying()) {
                    startVideo();
                } else {
                    int curPos = videoView.getCurrentPosition();
                    // Position 0 is never counted as a stall. Trace with prevPosition 0: readings
                    // 5000, 5000, 5000, 5000 set the count to 0, 1, 2 and 3, and the fourth tick
                    // restarts, about 60 s after the first frozen reading.
                    if (curPos > 0) {
                        if (prevPosition == curPos) {
                            prevPositionSameCount++;
                        } else {
                            prevPositionSameCount = 0;
                        }

                        prevPosition = curPos;
                        if (prevPositionSameCount >= 3) {
                            Utils.printDebugMessage(LOG_TAG, "ensurePlaying stuck in time, restarting");
                            startVideo();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Utils.printDebugMessage(LOG_TAG, "ensurePlaying exception " + ex.toString());
                // Stopping after any failure leaves the view not playing, so the next tick tries
                // startVideo again.
                try {
                    videoView.stopPlayback();
                } catch (Exception exx) {
                    exx.printStackTrace();
                    Utils.printDebugMessage(LOG_TAG, "ensurePlaying exception2 " + exx.toString());
                }
            }

            // Always reschedules, even after an exception, so the watchdog keeps going until
            // onPause removes it.
            scheduleEnsurePlaying();
        }
    };


    private void scheduleEnsurePlaying() {
        // Removing first keeps at most one check pending; an error listener that reschedules
        // during a tick, followed by the reschedule at the end of that tick, still leaves a single
        // check.
        retryHandler.removeCallbacks(ensurePlayingRun);
        retryHandler.postDelayed(ensurePlayingRun, CHECK_INTERVAL);
    }

    private void scheduleEnsurePlayingNow() {
        retryHandler.removeCallbacks(ensurePlayingRun);
        // Runs the watchdog almost at once, 20 ms from now, instead of waiting the full interval.
        retryHandler.postDelayed(ensurePlayingRun, 20);
    }

    @Override
    public void onResume() {
        Utils.printDebugMessage(LOG_TAG, "onResume");
        super.onResume();

        // Starts at once and arms the first watchdog check 20 s later; because startVideo advances
        // playlistPos, every resume plays the next entry.
        startVideo();
        scheduleEnsurePlaying();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only the watchdog is cancelled here; playback itself is not stopped.
        retryHandler.removeCallbacks(ensurePlayingRun);
    }
}
