/*
 * Checks what ScreenReceiver does when the screen turns off or on. Both broadcasts clear
 * TutorialFragment.didShowTutorialInSession. Only the screen-on broadcast reloads the URL that the
 * web view first loaded at launch.
 */
package de.selnora.android.et4pagesstick.broadcast;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import de.selnora.android.et4pagesstick.fragment.TutorialFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static de.selnora.android.et4pagesstick.broadcast.GoSleepBroadCastReceiverTest.launch;
import static de.selnora.android.et4pagesstick.broadcast.GoSleepBroadCastReceiverTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenReceiverTest {

    @After
    public void tearDown() {
        GoSleepBroadCastReceiverTest.release();
    }

    @Test
    public void screenOffAndOnShowTheTutorialAgainAndScreenOnReloadsTheStartPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the registration lives as long as the process; each test has a new application
        ReflectionHelpers.setStaticField(ScreenReceiver.class, "instance", null);
        WebView web = webView(launch(""));
        // The first URL loaded after launch is kept as the start page to compare against later.
        String startPage = shadowOf(web).getLastLoadedUrl();
        // Loading a blank page first makes a later reload of the start page visible as a change of
        // the last loaded URL.
        web.loadUrl("about:blank");

        TutorialFragment.didShowTutorialInSession = true;
        // sendBroadcast is dispatched through the main looper, so the looper must be idled before
        // the flags and the URL are checked.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TutorialFragment.didShowTutorialInSession);
        // Screen off keeps the blank page, so it does not reload.
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());

        TutorialFragment.didShowTutorialInSession = true;
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TutorialFragment.didShowTutorialInSession);
        assertEquals(startPage, shadowOf(web).getLastLoadedUrl());
    }
}
