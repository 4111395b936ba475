package de.selnora.android.et4pagesstick.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.selnora.android.et4pagesstick.HostActivity;
import de.selnora.android.et4pagesstick.HostScreen;
import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.et4.ImageProvider;
import de.selnora.android.et4pagesstick.fragment.WebViewFragment;
import standin.StandInServer;

import static de.selnora.android.et4pagesstick.HostScreen.fragment;
import static de.selnora.android.et4pagesstick.HostScreen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraFragmentTest {

    /**
     * Held so tearDown can pause, stop and destroy the activity. The properties and the static
     * lastAudience are also cleared there, since they would carry into the next test.
     */
    private ActivityController<HostActivity> mHost;

    @After
    public void tearDown() {
        System.clearProperty("vision.faces");
        System.clearProperty("fotoapparat.frame.image");
        CameraFragment.lastAudience = null;
        if (mHost != null) {
            mHost.pause().stop().destroy();
        }
    }

    /** Starts the host screen with the camera on and the given settings, and returns the camera overlay once it is added. */
    private CameraFragment start(String internalSettings, String screenSaverSettings) throws Exception {
        // The settings text starts with a comma because HostScreen appends it to its own settings.
        mHost = HostScreen.start(", \"useCamera\": true" + internalSettings, screenSaverSettings);
        // The overlay is added only after the clock has run a while; the first test shows it is
        // absent before idle.
        idle(5_000);
        return (CameraFragment) fragment(mHost.get(), "tag_camera_frag");
    }

    /** Lets the stand-in camera deliver frames while the clock runs on, until the condition holds (at most 15 s). */
    private static boolean frames(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle(200);
        }
        return condition.getAsBoolean();
    }

    private static String debugText(CameraFragment camera) {
        return ((TextView) camera.getView().findViewById(R.id.debugText)).getText().toString();
    }

    @Test
    public void overlayShowsThePreviewWithFaceBoxesMovesOnTapAndRestartsAStaleCamera() throws Exception {
        // Two ratios fix the frame size: 64 px at 0.1 of the width gives 640, and 240 px at 0.5 of
        // the height gives 480. So this box spans x 64..192 (0.1..0.3) and y 240..336 (0.5..0.7).
        System.setProperty("vision.faces", "64,240,128,96");
        mHost = HostScreen.start(", \"useCamera\": true, \"useCameraPreview\": true", "");
        assertNull(fragment(mHost.get(), "tag_camera_frag"));
        idle(5_000);
        CameraFragment camera = (CameraFragment) fragment(mHost.get(), "tag_camera_frag");
        View wrap = (View) camera.getView().getParent();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) wrap.getLayoutParams();
        float density = mHost.get().getResources().getDisplayMetrics().density;
        // The overlay is 240 x 160 dp, converted to pixels with the screen density, at the top.
        assertEquals((int) (240 * density), lp.width);
        assertEquals((int) (160 * density), lp.height);
        assertEquals(0, lp.topMargin);
        // "faces:0" means one face, index 0, was detected.
        assertTrue(frames(() -> debugText(camera).startsWith("faces:0, t:")));

        // the box (0.1, 0.5)-(0.3, 0.7) of the frame, drawn over the preview
        View view = camera.getView();
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        // The points (0.1, 0.6) on the box's left edge and (0.2, 0.7) on its bottom edge are
        // green. The centre (0.2, 0.6) keeps the preview's gray, so only the outline is drawn.
        assertEquals(Color.GREEN, shot.getPixel((int) (0.1 * view.getWidth()), (int) (0.6 * view.getHeight())));
        assertEquals(Color.GREEN, shot.getPixel((int) (0.2 * view.getWidth()), (int) (0.7 * view.getHeight())));
        assertEquals(Color.GRAY, shot.getPixel((int) (0.2 * view.getWidth()), (int) (0.6 * view.getHeight())));

        Point display = new Point();
        mHost.get().getWindowManager().getDefaultDisplay().getRealSize(display);
        // Each tap moves the overlay to the next corner. The first goes to top right (leftMargin =
        // display width minus overlay width), the second to bottom left.
        view.performClick();
        assertEquals(display.x - lp.width, lp.leftMargin);
        assertEquals(0, lp.topMargin);
        view.performClick();
        assertEquals(0, lp.leftMargin);
        assertEquals(display.y - lp.height, lp.topMargin);

        // the camera stops delivering frames: the next watchdog check after 5 s starts it again
        camera._fap.stop();
        // The real sleep lets more than 5 s pass since the last frame. The timestamp is read
        // before the restart, so a newer one proves frames flow again.
        Thread.sleep(5_100);
        long before = camera.faceProcGV.lastFrameTimestamp;
        mHost.get().restartCameraIfStale();
        assertTrue(frames(() -> camera.faceProcGV.lastFrameTimestamp > before));
    }

    @Test
    public void cameraViewportShowsThePreviewWithTheFaces() throws Exception {
        // Two faces; the camera runs in viewport 2 of an "h_1_1" layout, so it is found by its
        // container id rather than by tag.
        System.setProperty("vision.faces", "10,10,100,100;300,200,100,100");
        mHost = HostScreen.start(", \"layout\": \"h_1_1\", \"viewports\": {\"1\": {\"mode\": \"web\", \"source\": \"code\","
                + " \"activationCode\": \"demo\"}, \"2\": {\"mode\": \"camera\"}}", "");
        CameraFragment camera = (CameraFragment) mHost.get().getSupportFragmentManager().findFragmentById(R.id.host_frag_holder_2);
        assertTrue(frames(() -> debugText(camera).startsWith("faces:0,1, t:")));
    }

    @Test
    public void facesEndTheScreensaverWhenSetAndHiddenOverlayKeepsWatching() throws Exception {
        // an update cut off by the end of an earlier test leaves the flag set in this class loader
        ImageProvider.IS_WORKING = false;
        // With the screensaver timeout at 1, a minute of clock brings the screensaver up. The
        // camera must keep watching even though its overlay is hidden.
        CameraFragment camera = start(", \"homeUrl\": \"https://pages.example/de/alpenregion/tv/start\", \"useCameraToStopScreensaver\": true",
                ", \"useScreenSaver\": true, \"timeout\": 1");
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ((View) camera.getView().getParent()).getLayoutParams();
        // A top margin of minus the overlay's height places the hidden overlay just above the
        // screen.
        assertEquals(-lp.height, lp.topMargin);
        idle(60_000);
        assertTrue(frames(() -> fragment(mHost.get(), "tag_screen_frag") != null));

        // A face appearing ends the screensaver and brings the web fragment back.
        System.setProperty("vision.faces", "200,100,120,140");
        assertTrue(frames(() -> fragment(mHost.get(), "tag_screen_frag") == null));
        assertTrue(fragment(mHost.get(), "tag_web_frag") instanceof WebViewFragment);
    }

    @Test
    public void facesBeepAtMostOnceInFiveMinutes() throws Exception {
        // Registers the beep resource as 60 s of media, so the shadow media player can prepare and
        // play it.
        String beep = "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.camera_beep;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(beep), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        List<MediaPlayer> played = new ArrayList<>();
        // Records every MediaPlayer created, so the beeps can be counted.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(player));
        CameraFragment camera = start(", \"useCameraBeep\": true", "");
        assertTrue(frames(() -> debugText(camera).startsWith("faces: t:")));
        assertTrue(played.isEmpty());

        System.setProperty("vision.faces", "200,100,120,140");
        // The first face starts exactly one player, playing the beep resource.
        assertTrue(frames(() -> played.size() == 1 && played.get(0).isPlaying()));
        assertEquals(R.raw.camera_beep, shadowOf(played.get(0)).getSourceResId());
        // A second face, then 2 s more of clock, still leaves one player, so new faces within that
        // time do not beep again.
        System.setProperty("vision.faces", "200,100,120,140;20,20,100,100");
        assertTrue(frames(() -> debugText(camera).startsWith("faces:0,1, t:")));
        idle(2_000);
        assertEquals(1, played.size());
    }

    @Test
    public void facesOnlyInTheLowerHalfTurnOnTheKidsPadding() throws Exception {
        CameraFragment camera = start(", \"kidsMode\": true, \"useCameraAutoKids\": true", "");
        View web = fragment(mHost.get(), "tag_web_frag").getView();
        // In the 480-high frame the face at y 300 is in the lower half and the one at y 100 is
        // not, so no padding is set. Moving the second face to y 250 puts both faces in the lower
        // half, and the web view's top padding becomes half its height.
        System.setProperty("vision.faces", "100,300,100,100;400,100,100,100");
        assertTrue(frames(() -> debugText(camera).startsWith("faces:0,1, t:")));
        idle(3_000);
        assertEquals(0, web.getPaddingTop());

        System.setProperty("vision.faces", "100,300,100,100;400,250,100,100");
        assertTrue(frames(() -> web.getPaddingTop() == web.getHeight() / 2));
    }

    @Test
    public void audienceOfTheFaceApiGoesToTheContentServiceAndThePageUntilItExpires() throws Exception {
        File requests = new File(StandInServer.STATE, "faceapi/requests.tsv");
        File metaLog = new File(StandInServer.STATE, "meta.log");
        requests.delete();
        metaLog.delete();
        System.setProperty("fotoapparat.frame.image", new File(StandInServer.DATA, "faceapi/family.png").getPath());
        CameraFragment camera = start(", \"homeUrl\": \"https://pages.example/de/alpenregion/tv/start\", \"useCameraAudience\": true", "");
        // the three faces of the picture enter the frame after the first second
        assertTrue(frames(() -> debugText(camera).startsWith("faces: t:")));
        Thread.sleep(1_000);
        System.setProperty("vision.faces", "80,100,120,144;400,80,128,152;260,280,88,104");
        String audience = "person:f:34 makeup person:m:41 person:f:7 family";
        assertTrue(frames(() -> audience.equals(CameraFragment.lastAudience)));
        // The face API got one request: the image name and the face count 3, tab-separated.
        assertEquals("family.png\t3\n", new String(Files.readAllBytes(requests.toPath()), StandardCharsets.UTF_8));
        // The meta log is URL-decoded by read before the audience text is searched for.
        assertTrue(HostScreen.await(() -> metaLog.isFile() && read(metaLog).contains("audience=" + audience)));
        // The page's JavaScript interface returns the same audience.
        Object api = shadowOf(HostScreen.webView(mHost.get())).getJavascriptInterface("eT4StageAppApi");
        assertEquals(audience, ReflectionHelpers.callInstanceMethod(api, "getAudience"));

        // Two minutes of clock let the audience expire: the static field becomes null and the
        // second debug line is empty.
        idle(120_000);
        assertNull(CameraFragment.lastAudience);
        assertEquals("", ((TextView) camera.getView().findViewById(R.id.debugText2)).getText().toString());
    }

    /**
     * URL-decodes the whole file. An IOException is rethrown unchecked so the method can be called
     * inside a lambda.
     */
    private static String read(File file) {
        try {
            return URLDecoder.decode(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
