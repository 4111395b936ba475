/*
 * Checks that media mount broadcasts declared in the manifest reach observers registered with
 * BroadCastObserver. It also provides deliver, which the autoplay test uses to send media intents
 * the way the system would.
 */
package de.selnora.android.et4pagesstick.broadcast;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaMountReceiverTest {

    /** Delivers the intent to the manifest's receivers that match it, as the system does (data schemes included). */
    static void deliver(Application app, Intent intent) throws Exception {
        // queryBroadcastReceivers matches the intent against the manifest filters, including the
        // data scheme, so a "file" URI is needed. Each match is created by reflection through its
        // no-argument constructor, and onReceive runs synchronously on the calling thread.
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(app, intent);
        }
    }

    @Test
    public void mediaBroadcastsReachTheObserversThroughTheManifestReceiver() throws Exception {
        final List<String> seen = new ArrayList<>();
        BroadCastObserver.IBroadCastObserver observer = intent -> seen.add(intent.getAction());
        // The same observer is added twice. Seeing exactly one entry afterwards shows that a
        // duplicate registration does not double delivery.
        BroadCastObserver.get().addObserver(observer);
        BroadCastObserver.get().addObserver(observer);
        Application app = RuntimeEnvironment.getApplication();

        deliver(app, new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/usb")));
        // A single removeObserver is enough even after two adds, so the REMOVED intent delivered
        // next is not recorded.
        BroadCastObserver.get().removeObserver(observer);
        deliver(app, new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///mnt/usb")));

        assertEquals(1, seen.size());
        assertEquals(Intent.ACTION_MEDIA_MOUNTED, seen.get(0));
    }
}
