/*
 * Robolectric tests for the video fragment, both in an autoplay screen fed from a folder and in a
 * mediaplayer viewport with one file. The media files are copied into a temporary folder for each
 * test. setUp resets shared slideshow state and registers the mp4 and png types with the shadow
 * MimeTypeMap, so that the files' extensions resolve to types. tearDown lets pending slideshow
 * work settle. Helpers end a clip the way a player would and read the name of the file that is
 * playing. With them, each test follows which clip plays after an end, a stall, an error, keys, a
 * network change or a pause.
 */
package de.selnora.android.et4pagesstick.fragment;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.webkit.MimeTypeMap;
import android.widget.VideoView;

import de.selnora.android.et4pagesstick.HostActivity;
import de.selnora.android.et4pagesstick.HostScreen;
import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.Slideshows;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import static de.selnora.android.et4pagesstick.Slideshows.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoViewFragmentTest {

    /**
     * A new folder for each test, so the copied names of one test never clash with another's.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        Slideshows.reset();
        // the types that the device knows for the files' extensions
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
    }

    @After
    public void tearDown() throws InterruptedException {
        Slideshows.settle();
    }

    /** Copies stand-in media into the folder under the given names. */
    private File media(String source, String... names) throws Exception {
        for (String name : names) {
            Files.copy(new File("stubs/data/images", source).toPath(), new File(folder.getRoot(), name).toPath());
        }
        return folder.getRoot();
    }

    /**
     * Builds a layout with web viewport 1 plus the given JSON under the given id, which may be a
     * key such as autoplay as well as a number.
     */
    private static String viewport(String id, String json) {
        return ", \"layout\": \"h_1_1\", \"viewports\": {\"1\": {\"mode\": \"web\", \"source\": \"code\", \"activationCode\": \"demo\","
                + " \"url\": \"https://pages.example/de/alpenregion/tv/start\"}, \"" + id + "\": " + json + "}";
    }

    /**
     * Asserts the fragment's type first, so a wrong fragment fails here and not later with a null
     * view.
     */
    private static VideoView videoView(HostActivity host, String tag) {
        Fragment frag = HostScreen.fragment(host, tag);
        assertTrue(frag instanceof VideoViewFragment);
        return frag.getView().findViewById(R.id.video);
    }

    /** What the player does at the clip's end: it stops and tells the view. */
    private static void end(VideoView view) {
        view.stopPlayback();
        shadowOf(view).getOnCompletionListener().onCompletion(new MediaPlayer());
        // Idling 100 ms lets the fragment's reaction to the completion run before the caller
        // checks what plays next.
        HostScreen.idle(100);
    }

    private static String playing(VideoView view) {
        // Returns the file name of the video URI only while the shadow's state equals 1, otherwise
        // null; the folder part is dropped, so a.mp4 reads the same in any folder.
        return shadowOf(view).getCurrentVideoState() == 1 ? new File(Uri.parse(shadowOf(view).getVideoURIString()).getPath()).getName() : null;
    }

    @Test
    public void autoplayLoopsTheFoldersVideosInNameOrderAndTheWatchdogRestartsAStalledOne() throws Exception {
        // Copied as b then a, yet played a, b, a: the folder is ordered by name, not by copy
        // order, and loops back to its first clip.
        File dir = media("clip.mp4", "b.mp4", "a.mp4");
        HostActivity host = Slideshows.start(viewport("autoplay", "{\"source\": \"local-dir\", \"file\": \"" + Uri.fromFile(dir) + "\"}"), "");
        VideoView view = videoView(host, "tag_screen_frag");
        assertEquals("a.mp4", playing(view));
        end(view);
        assertEquals("b.mp4", playing(view));
        end(view);
        assertEquals("a.mp4", playing(view));

        // stuck at one position: restarted on the fourth look of the watchdog
        view.seekTo(3000);
        // With the position held, 60 000 ms are not enough for the watchdog, while 20 000 ms more
        // are; the stalled clip is then replaced by the next one, b.
        HostScreen.idle(60_000);
        assertEquals("a.mp4", playing(view));
        HostScreen.idle(20_000);
        assertEquals("b.mp4", playing(view));
        // a failed clip: the watchdog starts the next
        view.stopPlayback();
        // onError returns true as handled; the watchdog, not the error itself, brings the next
        // clip after 20 000 ms, which wraps around to a.
        assertTrue(shadowOf(view).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        HostScreen.idle(20_000);
        assertEquals("a.mp4", playing(view));

        // the remote's keys and a network change leave the video autoplay running
        for (int key : new int[]{KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER}) {
            Slideshows.key(host, key);
        }
        Slideshows.deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        Slideshows.deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        HostScreen.idle(0);
        // The same view instance afterwards shows that neither the keys nor the connectivity
        // toggle rebuilt the fragment's view.
        assertEquals(view, videoView(host, "tag_screen_frag"));
    }

    @Test
    public void autoplayShowsTheFoldersPicturesAsASlideshow() throws Exception {
        // Two different pictures end up in one folder because media is called twice with distinct
        // names; each must become the shown item in turn.
        File dir = media("see.png", "1.png");
        media("wald.png", "2.png");
        HostActivity host = Slideshows.start(viewport("autoplay", "{\"source\": \"local-dir\", \"file\": \"" + Uri.fromFile(dir) + "\"}"), ", \"timeoutImageChange\": 5");
        assertNotNull(shown(host, Uri.fromFile(new File(dir, "1.png")).toString()));
        assertNotNull(shown(host, Uri.fromFile(new File(dir, "2.png")).toString()));
    }

    @Test
    public void aMediaplayerViewportLoopsItsOnlyVideo() throws Exception {
        File file = new File(media("clip.mp4", "film.mp4"), "film.mp4");
        HostActivity host = Slideshows.start(viewport("2", "{\"mode\": \"mediaplayer\", \"source\": \"local\", \"file\": \"" + Uri.fromFile(file) + "\"}"), "");
        VideoView view = videoView(host, "tag_frag_2");
        assertEquals("film.mp4", playing(view));
        // A fresh MediaPlayer handed to the prepared listener shows that the fragment sets looping
        // on whatever player it is given.
        MediaPlayer player = new MediaPlayer();
        shadowOf(view).getOnPreparedListener().onPrepared(player);
        assertTrue(player.isLooping());
    }

    @Test
    public void aPausedMediaplayerViewportStartsNoVideoUntilItResumes() throws Exception {
        File file = new File(media("clip.mp4", "film.mp4"), "film.mp4");
        ActivityController<HostActivity> host = HostScreen.start(viewport("2", "{\"mode\": \"mediaplayer\", \"source\": \"local\", \"file\": \"" + Uri.fromFile(file) + "\"}"), "");
        VideoView view = videoView(host.get(), "tag_frag_2");
        // Paused before the clip ends: neither the completion nor 60 000 ms of idling may start
        // playback, and resume alone restarts film.mp4.
        host.pause();
        end(view);
        HostScreen.idle(60_000);
        assertNull(playing(view));
        host.resume();
        assertEquals("film.mp4", playing(view));
    }
}
