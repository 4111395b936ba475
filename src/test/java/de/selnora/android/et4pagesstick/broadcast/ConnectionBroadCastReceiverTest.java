/*
 * Tests the connectivity receiver. Only a change of connection state is passed on to the broadcast
 * observers. Going online reloads the host's start page in the web viewport and pings monitoring
 * with cause "connected". Going offline brings up the screensaver fragment. connectivity sets
 * Robolectric's active network and hands CONNECTIVITY_ACTION only to the manifest entry for
 * ConnectionBroadCastReceiver, so other receivers of that action do not run.
 */
package de.selnora.android.et4pagesstick.broadcast;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import de.selnora.android.et4pagesstick.HostActivity;
import de.selnora.android.et4pagesstick.fragment.ScreenViewFragment;
import de.selnora.android.et4pagesstick.settings.AllSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import static de.selnora.android.et4pagesstick.broadcast.AppReplacedReceiverTest.pinged;
import static de.selnora.android.et4pagesstick.broadcast.GoSleepBroadCastReceiverTest.launch;
import static de.selnora.android.et4pagesstick.broadcast.GoSleepBroadCastReceiverTest.waitFor;
import static de.selnora.android.et4pagesstick.broadcast.GoSleepBroadCastReceiverTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectionBroadCastReceiverTest {

    /**
     * Every intent the observer gets, in order of arrival. Its size tells how many broadcasts were
     * passed on.
     */
    private final List<Intent> mSeen = new ArrayList<>();
    private final BroadCastObserver.IBroadCastObserver mObserver = intent -> mSeen.add(intent);

    @After
    public void tearDown() {
        // BroadCastObserver.get() is shared beyond this test, so the observer must come off or
        // later tests' broadcasts would be appended here.
        BroadCastObserver.get().removeObserver(mObserver);
        GoSleepBroadCastReceiverTest.release();
    }

    /** Sets the network state and sends its broadcast to the manifest's ConnectionBroadCastReceiver. */
    private static void connectivity(Application app, boolean connected) throws Exception {
        // The active network is set before the broadcast so that the state ConnectivityManager
        // reports agrees with EXTRA_NO_CONNECTIVITY.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected);
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            // Only ConnectionBroadCastReceiver is run, even if the manifest lists other receivers
            // for the same action.
            if (info.activityInfo.name.equals(ConnectionBroadCastReceiver.class.getName())) {
                ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(app, intent);
            }
        }
    }

    @Test
    public void onlyChangesReachTheHostOfflineShowsTheScreensaverOnlineReloadsAndPings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The field is static. Starting from "no connection" makes the first connected broadcast
        // below a change.
        ConnectionBroadCastReceiver.mHadConnection = false;
        // useScreenSaver is on so that going offline has a screensaver to show.
        HostActivity host = launch(", \"experience\": \"alpenregion\"", "\"terminal\": \"lobby\", \"useScreenSaver\": true");
        // The observer is added after launch, so broadcasts from startup are not counted.
        BroadCastObserver.get().addObserver(mObserver);
        WebView web = webView(host);
        String startPage = shadowOf(web).getLastLoadedUrl();
        // Loading a blank page first means a reload of the start page shows up as the last loaded
        // URL going back to startPage.
        web.loadUrl("about:blank");

        long start = System.currentTimeMillis();
        connectivity(app, true);
        connectivity(app, true);
        // Two identical connected broadcasts yield one notification, because the second is no
        // change.
        assertEquals(1, mSeen.size());
        assertEquals(startPage, shadowOf(web).getLastLoadedUrl());
        assertTrue(waitFor(() -> pinged("connected", start)));

        connectivity(app, false);
        connectivity(app, false);
        // The repeated offline broadcast adds nothing, which gives 1 connected + 1 offline = 2.
        assertEquals(2, mSeen.size());
        // The screensaver fragment is added through the main looper, so the test polls instead of
        // checking at once.
        assertTrue(waitFor(() -> {
            Fragment screen = host.getSupportFragmentManager().findFragmentByTag("tag_screen_frag");
            return screen instanceof ScreenViewFragment && screen.isAdded();
        }));
    }
}
