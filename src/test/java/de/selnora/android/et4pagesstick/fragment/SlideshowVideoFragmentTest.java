/*
 * Robolectric test that runs the second viewport of a two-viewport layout as a slideshow of a web
 * item, a video and a picture. Slideshows.reset runs before each test and Slideshows.settle after
 * it, so shared slideshow state starts fresh and pending work ends before the next test. The
 * single test walks the sequence with Slideshows.shown. It checks the web item's loaded page and
 * the synced details, then that the video plays from its cached copy and moves on only when it
 * completes. On the second round, an error callback skips the video.
 */
package de.selnora.android.et4pagesstick.fragment;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import de.selnora.android.et4pagesstick.HostActivity;
import de.selnora.android.et4pagesstick.HostScreen;
import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.Slideshows;
import de.selnora.android.et4pagesstick.et4.SequenceItem;
import de.selnora.android.et4pagesstick.et4.VideoCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static de.selnora.android.et4pagesstick.Slideshows.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideshowVideoFragmentTest {

    /** Web in viewport 1, the talbahn sequence (web, video, picture) as a slideshow with sync details in viewport 2. */
    private static final String LAYOUT = ", \"layout\": \"h_1_1\", \"viewports\": {"
            + "\"1\": {\"mode\": \"web\", \"source\": \"code\", \"activationCode\": \"demo\", \"url\": \"https://pages.example/de/talbahn/tv/start\"},"
            + "\"2\": {\"mode\": \"slideshow\", \"source\": \"code\", \"activationCode\": \"demo\", \"url\": \"https://pages.example/de/talbahn/tv/start\", \"syncDetails\": true}}";
    /**
     * Expected URL of the sequence's web item, compared with the WebView's last loaded URL.
     */
    private static final String WEB = "https://pages.example/de/talbahn/tv/fahrplan";
    /**
     * URL of the video item; its cached copy must equal the clip under stubs/data/images byte for
     * byte.
     */
    private static final String VIDEO = "https://images.example/media/clip.mp4";

    @Before
    public void setUp() {
        Slideshows.reset();
    }

    @After
    public void tearDown() throws InterruptedException {
        Slideshows.settle();
    }

    /**
     * Finds the VideoView on the slideshow's current page, trying the video id first and then
     * videoTex; a page with neither id would hand null to shadowOf.
     */
    private static ShadowVideoView video(HostActivity host) {
        View page = Slideshows.slideshow(host, "tag_frag_2").getCurrentFragment().getView();
        VideoView view = page.findViewById(R.id.video) != null ? page.findViewById(R.id.video) : page.findViewById(R.id.videoTex);
        return shadowOf(view);
    }

    @Test
    public void theSlideshowViewportPlaysWebVideoAndPictureItemsAndSyncsTheDetails() throws Exception {
        // The second settings string sets an image change timeout of 5 for the slideshow.
        HostActivity host = Slideshows.start(LAYOUT, ", \"timeoutImageChange\": 5");

        assertNotNull(shown(host, "tag_frag_2", WEB));
        View web = Slideshows.slideshow(host, "tag_frag_2").getCurrentFragment().getView();
        assertEquals(WEB, shadowOf((android.webkit.WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        // the web viewport shows the item's page without gallery
        assertEquals("https://detailpages.example/de/talbahn/tv_nogallery/detail/Page/fahrplan/s", Slideshows.detailsShown(host));

        // the video plays from the cache, and only its end moves on
        SequenceItem item = shown(host, "tag_frag_2", VIDEO);
        assertNotNull(item);
        File cached = VideoCache.getCachedPath(item);
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/images/clip.mp4").toPath()), Files.readAllBytes(cached.toPath()));
        // Only the paths are compared, so the check holds whatever URI form the view was given, as
        // long as it points at the cached file.
        assertEquals(Uri.fromFile(cached).getPath(), Uri.parse(video(host).getVideoURIString()).getPath());
        // START means the view was told to play, not only given a URI.
        assertEquals(ShadowVideoView.START, video(host).getCurrentVideoState());
        // The video is still current after 20 000 ms of idling, so time alone does not advance a
        // video item.
        HostScreen.idle(20_000);
        assertEquals(VIDEO, Slideshows.slideshow(host, "tag_frag_2").getCurrentFragment().getCurrentInfo().url);
        // Firing the completion listener by hand ends the clip; the next item matched is the one
        // found by Talbahn.
        video(host).getOnCompletionListener().onCompletion(new MediaPlayer());
        assertNotNull(shown(host, "tag_frag_2", "Talbahn"));

        // next round: a video that fails is skipped
        assertNotNull(shown(host, "tag_frag_2", VIDEO));
        // onError returns true, which reports the error as handled, and the slideshow goes on to
        // the next item.
        assertTrue(video(host).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertNotNull(shown(host, "tag_frag_2", "Talbahn"));
    }
}
