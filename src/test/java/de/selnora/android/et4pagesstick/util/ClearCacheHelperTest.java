/*
 * A Robolectric test of the cache-clearing button on the wizard's finish step and of what follows
 * on the host screen. It seeds a cached screensaver sequence item, a video file in external
 * storage and an image file in the app's cache, then presses the button in a bare
 * AppCompatActivity. It then starts the host through GoSleepBroadCastReceiverTest's helpers to
 * check that loading the start page clears the WebView cache once.
 */
package de.selnora.android.et4pagesstick.util;

import android.app.Application;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import de.selnora.android.et4pagesstick.HostActivity;
import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.broadcast.GoSleepBroadCastReceiverTest;
import de.selnora.android.et4pagesstick.et4.SequenceItem;
import de.selnora.android.et4pagesstick.fragment.WebViewFragment;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.settings.ScreenSaverCache;
import de.selnora.android.et4pagesstick.wizard.StepFinish;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClearCacheHelperTest {

    @After
    public void tearDown() {
        GoSleepBroadCastReceiverTest.release();
    }

    @Test
    public void finishStepsButtonDropsCachedItemsImagesAndVideosAndTheNextStartPageClearsTheWebCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GoSleepBroadCastReceiverTest.configure("", "");
        ScreenSaverCache.setSequenceItems(app, "screensaver", Collections.singletonList(SequenceItem.newImage("https://images.example/a.jpg")));
        File video = new File(Environment.getExternalStorageDirectory(), "et4pages-sequence-video-cache/v.mp4");
        File image = new File(app.getCacheDir(), "image_manager_disk_cache/i.0");
        FileUtils.write(video, "video", StandardCharsets.UTF_8);
        FileUtils.write(image, "image", StandardCharsets.UTF_8);

        ActivityController<AppCompatActivity> wizard = Robolectric.buildActivity(AppCompatActivity.class);
        // The app theme is set before setup so that the step's views inflate with it.
        wizard.get().setTheme(R.style.AppTheme);
        wizard.setup();
        StepFinish step = new StepFinish();
        step.setArguments(new Bundle());
        // commitNow adds the step synchronously, so its button exists for the click on the next
        // line.
        wizard.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, step).commitNow();
        wizard.get().findViewById(R.id.btn_wizard_finish_delete_cache).performClick();

        assertEquals("Cache wurde geleert.", ShadowToast.getTextOfLatestToast());
        assertTrue(ScreenSaverCache.getSequenceItems(app, "screensaver").isEmpty());
        // The video is gone as soon as the click returns, while the image file is deleted in the
        // background and has to be waited for.
        assertFalse(video.exists());
        assertTrue(GoSleepBroadCastReceiverTest.waitFor(() -> !image.exists()));

        HostActivity host = GoSleepBroadCastReceiverTest.start();
        WebView web = GoSleepBroadCastReceiverTest.webView(host);
        // Starting the host alone doesn't clear the web cache; the clearing waits for the start
        // page load.
        assertFalse(shadowOf(web).wasClearCacheCalled());
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        ((WebViewFragment) host.getSupportFragmentManager().findFragmentByTag("tag_web_frag")).loadStartPage(false);
        shadowOf(Looper.getMainLooper()).idle();
        // clearCache must have been called with disk files included, and the clearCache setting is
        // then reset so that the next start page keeps the cache.
        assertTrue(shadowOf(web).wasClearCacheCalled() && shadowOf(web).didClearCacheIncludeDiskFiles());
        assertFalse(InternalSettings.get(app).clearCache());
    }
}
