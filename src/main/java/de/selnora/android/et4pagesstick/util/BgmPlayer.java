/*
 * Plays one looping background-music stream through a single shared MediaPlayer and keeps retrying
 * it until stopped. play records the URL in _lastUrl, which doubles as the flag that music is
 * wanted, and hands reset, setDataSource and prepareAsync to StartPlayingTask; the prepared
 * listener then starts playback. Preparation failures, completions and player errors go through
 * delayedRetryPlaying, which replays _lastUrl after a minute, while a 120-second watchdog timer
 * also retries whenever the player is idle. stop clears _lastUrl and resets the player; timers
 * share _retryLock, and tasks and stop share the lock on _mp.
 */
package de.selnora.android.et4pagesstick.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import de.selnora.android.et4pagesstick.settings.ScreenSaverSettings;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class BgmPlayer {

    private static final BgmPlayer _instance = new BgmPlayer();

    public static BgmPlayer getInstance() {
        return _instance;
    }

    private MediaPlayer _mp;
    private AudioManager _audioManager;
    private Context _appctx;
    private String _lastUrl;
    private Timer _retryTimer;
    private Timer _retryAllDayLongTimer;
    private final Object _retryLock = new Object();
    /**
     * Only adjusts volume while playing, so a focus change during preparation is ignored: gain
     * restores 1.0, permanent or transient loss drops to 0.01 instead of pausing, and ducking
     * lowers to 0.2.
     */
    private final AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Utils.printDebugMessage("BGM", "onAudioFocusChange -> " + focusChange);
            if(_mp != null && _mp.isPlaying())  {
                switch(focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        _mp.setVolume(1f,1f);
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        _mp.setVolume(0.01f,0.01f);
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        _mp.setVolume(0.01f,0.01f);
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        _mp.setVolume(0.2f,0.2f);
                        break;
                }
            }
        }
    };

    public BgmPlayer() {
        _mp = new MediaPlayer();
        _mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        _mp.setLooping(true);
        _mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Utils.printDebugMessage("BGM", "prepared, now starting");
                _mp.start();
            }
        });
        _mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Utils.printDebugMessage("BGM", "completed");
                delayedRetryPlaying();
            }
        });
        _mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Utils.printDebugMessage("BGM", "mediaplayer error " + what + ", " + extra);
                // Returning false makes MediaPlayer call the completion listener, so each error
                // also schedules the one-minute retry.
                return false;
            }
        });
    }

    public void setAppCtx(Context ctx) {
        this._appctx = ctx;
    }

    /**
     * With stopIt true an existing watchdog is cancelled; otherwise one is created if none exists,
     * first firing after 120000 ms and then every 120000 ms, retrying only when nothing plays and
     * a URL is still wanted.
     */
    private void ensureRetryAllDayLongTimer(boolean stopIt) {
        synchronized(_retryLock) {
            if(stopIt && _retryAllDayLongTimer != null) {
                _retryAllDayLongTimer.cancel();
                _retryAllDayLongTimer = null;
            } else if(_retryAllDayLongTimer == null) {
                _retryAllDayLongTimer = new Timer();
                _retryAllDayLongTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        if(!_mp.isPlaying() && _lastUrl != null) {
                            delayedRetryPlaying();
                        }
                    }
                }, 1000 * 120, 1000 * 120);
            }
        }
    }

    private void delayedRetryPlaying() { // retries the last url after one minute
        // Cancelling the previous timer keeps at most one retry pending, so repeated failures push
        // the retry back instead of stacking calls. If stop ran meanwhile, play receives null and
        // does nothing.
        synchronized(_retryLock) {
            if (_retryTimer != null) {
                _retryTimer.cancel();
            }
            _retryTimer = new Timer();
            _retryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    play(_lastUrl);
                }
            }, 60000);
        }
    }

    public void play(final ScreenSaverSettings screensaverConfig) {
        if(screensaverConfig.useBgm() && screensaverConfig.getBgmUrl() != null && screensaverConfig.getBgmUrl().length() > 0) {
            play(screensaverConfig.getBgmUrl());
        } else {
            stop();
        }
    }

    /** url der bgm-datei, komplett oder relativ zum bgm-host, oder null */
    public void play(String url) {
        Utils.printDebugMessage("BGM", "play " + url);

        if(url != null) {

            // Any value starting with http, including https, is used as is; anything else, such as
            // a bare file name, is appended to the fixed stream host.
            if(!url.startsWith("http")) {
                url = "https://stream.example/" + url;
            }

            // Focus is requested once, on the first play after setAppCtx; a play before any
            // context is set skips it until a later call.
            if(_audioManager == null && _appctx != null) {
                _audioManager = ((AudioManager)_appctx.getSystemService(Context.AUDIO_SERVICE));
                _audioManager.requestAudioFocus(onAudioFocusChangeListener,AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }

            // Set before the task starts, because the task returns early when _lastUrl is null.
            _lastUrl = url;
            ensureRetryAllDayLongTimer(false);
            new StartPlayingTask().executeOnExecutor(CustomAsyncTaskPool.THREAD_POOL_EXECUTOR, url);
        }
    }

    public void stop() {
        Utils.printDebugMessage("BGM", "stop");

        _lastUrl = null;
        ensureRetryAllDayLongTimer(true);

        // Reset also while a source is still preparing, so its prepared listener never starts it.
        synchronized(_mp) {
            this._mp.reset();
        }
    }

    /**
     * Runs reset, setDataSource and prepareAsync off the main thread, one task or stop at a time,
     * and not after stop. Any failure schedules a retry of the last URL.
     */
    class StartPlayingTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                synchronized(_mp) {
                    // A stop that took the lock first wins, so a task queued before that stop does
                    // not restart the player.
                    if(_lastUrl == null) {
                        return null;
                    }
                    // setDataSource is only allowed on an idle player, so reset comes first; this
                    // also drops any stream already playing.
                    _mp.reset();
                    _mp.setDataSource(params[0]);
                    _mp.prepareAsync();
                }
            } catch (IOException io) {
                Utils.printDebugMessage("BGM", "starting -> ioexception");
                io.printStackTrace();
                delayedRetryPlaying();
            } catch (Throwable throwable) {
                Utils.printDebugMessage("BGM", "starting -> another throwable");
                throwable.printStackTrace();
                delayedRetryPlaying();
            }
            return null;
        }
    }

}
