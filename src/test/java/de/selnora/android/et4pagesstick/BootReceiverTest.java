/*
 * Sends the boot-completed broadcast through the app and checks that it leads to MainPageActivity
 * being started in a new task.
 */
package de.selnora.android.et4pagesstick;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Test
    public void bootCompletedStartsTheMainPageInANewTask() {
        Application app = RuntimeEnvironment.getApplication();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so its queue must run before any started
        // activity can be seen.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainPageActivity.class.getName(), started.getComponent().getClassName());
        // The new-task flag is required when an activity is started from a context that is not an
        // activity, such as a receiver.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
