/*
 * Robolectric tests of BgmPlayer. The host screen is started with background music on, and the
 * MediaPlayer kept in BgmPlayer's _mp field is inspected through Robolectric's ShadowMediaPlayer.
 * The first test supplies media info by downloading the stream and measuring the WAV. The second
 * registers fixed info with a preparation delay, so the music can be turned off while the player
 * is still preparing.
 */
package de.selnora.android.et4pagesstick.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.selnora.android.et4pagesstick.HostActivity;
import de.selnora.android.et4pagesstick.HostScreen;
import de.selnora.android.et4pagesstick.settings.ScreenSaverSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BgmPlayerTest {

    @Test
    public void musicOfTheStreamHostLoopsAtTheConfiguredVolume() throws Exception {
        final List<String> fetched = new ArrayList<>();
        // the device's media framework: fetches the stream and reads its length
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Robolectric's DataSource keeps the URL in its dataSource field, read here by
            // reflection.
            String url = ReflectionHelpers.getField(source, "dataSource");
            fetched.add(url);
            try (InputStream in = new URL(url).openStream()) {
                ByteBuffer wav = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
                // Offset 12 skips the RIFF header; each chunk is a 4-byte id and a 4-byte
                // little-endian size followed by its body, so the next id lies 8 + size bytes
                // further on.
                int at = 12;
                while (wav.getInt(at) != 0x61746164) { // RIFF chunks up to "data"
                    at += 8 + wav.getInt(at + 4);
                }
                // The duration in ms is the data size times 1000 over the byte rate at offset 28
                // of the fmt chunk, computed in long so the product can't overflow: 44 100 data
                // bytes at 88 200 bytes per second give 500.
                return new ShadowMediaPlayer.MediaInfo((int) (1000L * wav.getInt(at + 4) / wav.getInt(28)), 0);
            } catch (Exception e) {
                return null;
            }
        });
        ActivityController<HostActivity> host = HostScreen.start(", \"volume\": 7", ", \"useBgm\": true, \"bgmUrl\": \"lobby.wav\"");
        MediaPlayer player = ReflectionHelpers.getField(BgmPlayer.getInstance(), "_mp");
        assertTrue(HostScreen.await(player::isPlaying));
        // The relative bgmUrl is fetched exactly once, resolved against the stream host.
        assertEquals(Collections.singletonList("https://stream.example/lobby.wav"), fetched);
        assertEquals(500, shadowOf(player).getMediaInfo().duration);
        assertTrue(player.isLooping());
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        ScreenSaverSettings.get(host.get()).setUseBgm(false);
        // The pause and resume cycle must stop the music once useBgm is off.
        host.pause().resume();
        assertFalse(player.isPlaying());
    }

    @Test
    public void musicTurnedOffWhileItsStreamIsStillPreparingStaysOff() throws Exception {
        // Preparation takes 1000 ms of simulated time, which leaves a window to turn the music off
        // while the player is still preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://stream.example/lobby.wav"), new ShadowMediaPlayer.MediaInfo(500, 1000));
        ActivityController<HostActivity> host = HostScreen.start("", ", \"useBgm\": true, \"bgmUrl\": \"lobby.wav\"");
        MediaPlayer player = ReflectionHelpers.getField(BgmPlayer.getInstance(), "_mp");
        for (int i = 0; i < 100 && shadowOf(player).getState() != ShadowMediaPlayer.State.PREPARING; i++) {
            Thread.sleep(50);
        }
        ScreenSaverSettings.get(host.get()).setUseBgm(false);
        host.pause().resume();
        // 2 000 ms passes the preparation delay, so a completed prepare that restarted playback
        // would show here.
        HostScreen.idle(2_000);
        assertFalse(player.isPlaying());
    }
}
