/*
 * Checks that a USB stick mounted with an "autoplay" folder replaces the web page with a screen
 * fragment for the "autoplay" viewport, and that removing the stick brings the web page back. The
 * activity is started with launch and polled with waitFor from GoSleepBroadCastReceiverTest. Media
 * broadcasts go through MediaMountReceiverTest.deliver, which hands each intent to the manifest
 * receivers that match it. tearDown calls release after the test.
 */
package de.selnora.android.et4pagesstick.broadcast;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.webkit.MimeTypeMap;

import de.selnora.android.et4pagesstick.HostActivity;
import de.selnora.android.et4pagesstick.fragment.ScreenViewFragment;
import de.selnora.android.et4pagesstick.fragment.WebViewFragment;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static de.selnora.android.et4pagesstick.broadcast.GoSleepBroadCastReceiverTest.launch;
import static de.selnora.android.et4pagesstick.broadcast.GoSleepBroadCastReceiverTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaMountReceiverAutoplayTest {

    @After
    public void tearDown() {
        GoSleepBroadCastReceiverTest.release();
    }

    /**
     * Polls until a fragment with the tag is attached, then returns it. The result of waitFor is
     * ignored, so if the fragment never appears this returns null and the caller's instanceof
     * assertion fails.
     */
    private static Fragment shown(HostActivity host, String tag) throws Exception {
        waitFor(() -> host.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return host.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void aStickWithAnAutoplayFolderStartsAutoplayAndItsRemovalBringsTheViewportsBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Gives the "jpg" extension the MIME type image/jpeg in Robolectric's map, so the file
        // written into the folder resolves to an image type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        File stick = new File(Environment.getExternalStorageDirectory(), "usb");
        File folder = new File(stick, "autoplay");
        // Removes any stick left from an earlier run, so the folder is absent at launch and the
        // web fragment is shown first.
        FileUtils.deleteQuietly(stick);
        // The settings text starts with a comma because launch appends it to its own settings. It
        // adds viewport "autoplay" with source "local-dir", pointing at the folder's file URI.
        HostActivity host = launch(", \"viewports\": {\"autoplay\": {\"source\": \"local-dir\", \"file\": \"" + Uri.fromFile(folder) + "\"}}");
        assertTrue(shown(host, "tag_web_frag") instanceof WebViewFragment);

        // A tiny file with a .jpg name, so the folder holds something to show by the time the
        // mount arrives.
        FileUtils.writeByteArrayToFile(new File(folder, "a.jpg"), new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        MediaMountReceiverTest.deliver(app, new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(stick)));
        Fragment autoplay = shown(host, "tag_screen_frag");
        assertTrue(autoplay instanceof ScreenViewFragment);
        assertEquals("autoplay", autoplay.getArguments().getString("viewport"));

        // The folder is deleted before the removal broadcast, so the receiver no longer finds it
        // on disk.
        FileUtils.deleteQuietly(stick);
        MediaMountReceiverTest.deliver(app, new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(stick)));
        assertTrue(shown(host, "tag_web_frag") instanceof WebViewFragment);
        // Also waits until the screen fragment is gone; the web fragment being present does not
        // prove this.
        assertTrue(waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("tag_screen_frag") == null));
    }
}
