/*
 * Robolectric tests for what HostActivity lays over its viewports: the blank screen-off window,
 * the touch-me invitation, and the gestures that ask for the setup wizard. Each test starts the
 * activity through HostScreen.start with settings given as JSON fragments. It then advances the
 * main looper's clock with idle, so delayed tasks run at exact times. Shown fragments are found by
 * tag, and wizard requests are read from Robolectric's queue of started activities, which each
 * read consumes.
 */
package de.selnora.android.et4pagesstick;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;

import de.selnora.android.et4pagesstick.fragment.BlankFragment;
import de.selnora.android.et4pagesstick.fragment.TouchMeFragment;
import de.selnora.android.et4pagesstick.fragment.WebViewFragment;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.wizard.WizardPager;

import static de.selnora.android.et4pagesstick.HostScreen.fragment;
import static de.selnora.android.et4pagesstick.HostScreen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostActivityOverlayTest {

    /**
     * True only for an added, visible TouchMeFragment under that tag; a missing fragment is null
     * and fails the instanceof check, so it counts as not shown.
     */
    private static boolean touchMeShown(HostActivity host) {
        Fragment touchMe = fragment(host, "tag_touchme_frag");
        return touchMe instanceof TouchMeFragment && touchMe.isAdded() && !touchMe.isHidden();
    }

    @Test
    public void screenTimeBlanksTheViewportsUntilItsEnd() throws Exception {
        // The off hour is one hour back and the on hour two ahead, so the current time lies inside
        // the screen-off window; adding 23 instead of subtracting 1 keeps the hour in 0..23, e.g.
        // hour 0 gives off 23 and on 2.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        HostActivity host = HostScreen.start(String.format(", \"useScreenTime\": true, \"timeScreenOffHour\": %d, \"timeScreenOnHour\": %d,"
                + " \"useTouchMe2\": true, \"touchMe2Timeout\": 30", (hour + 23) % 24, (hour + 2) % 24), "").get();
        assertTrue(fragment(host, "tag_blank_frag") instanceof BlankFragment);
        assertNull(fragment(host, "tag_web_frag"));

        View sleeping = host.findViewById(R.id.txt_sleeping);
        // Tapping around the sleeping text shows that text for a while but does not bring the web
        // fragment back; 5 s later the text is hidden again.
        HostScreen.tap(host, (View) sleeping.getParent());
        assertEquals(View.VISIBLE, sleeping.getVisibility());
        assertNull(fragment(host, "tag_web_frag"));
        idle(5_000);
        assertEquals(View.INVISIBLE, sleeping.getVisibility());
        // Even after the full touch-me idle time of 30 s, no invitation appears while the
        // viewports are blanked.
        idle(30_000);
        assertFalse(touchMeShown(host));

        // the window is over: the next check, at most a minute later, brings the viewports back
        InternalSettings.get(host).setTimeScreenOff((hour + 22) % 24, 0);
        // The window now runs from two hours back to one hour back, so the current hour falls
        // outside it; with hour 10 that is 08:00 to 09:00.
        InternalSettings.get(host).setTimeScreenOn((hour + 23) % 24, 0);
        idle(60_000);
        assertNull(fragment(host, "tag_blank_frag"));
        assertTrue(fragment(host, "tag_web_frag") instanceof WebViewFragment);
    }

    @Test
    public void touchMeInvitesAfterTheIdleTimeAndComesAgainAfterTheRepeatTime() throws Exception {
        HostActivity host = HostScreen.start(", \"useTouchMe2\": true, \"touchMe2Timeout\": 30, \"touchMe2Repeat\": 10", "").get();
        idle(29_000);
        // A tap at 29 s restarts the idle count: 29 s after it nothing is shown, and one more
        // second, 30 s after the tap, shows the invitation.
        HostScreen.tap(host, host.findViewById(R.id.host_frag_holder));
        idle(29_000);
        assertFalse(touchMeShown(host));
        idle(1_000);
        assertTrue(touchMeShown(host));
        // The invitation hides by itself within 5 s and returns after the 10 s repeat time; a tap
        // on its own view hides it at once.
        idle(5_000);
        assertFalse(touchMeShown(host));
        idle(10_000);
        assertTrue(touchMeShown(host));
        HostScreen.tap(host, fragment(host, "tag_touchme_frag").getView());
        assertFalse(touchMeShown(host));
    }

    /**
     * Builds one touch event with count fingers, ids 0..count-1, 20 px apart at y 200. The pointer
     * index put into the action is count-1, so the last finger is the one going down or up; with
     * count 3 a POINTER_DOWN names index 2, and with count 1 the shift adds nothing to DOWN or UP.
     */
    private static void fingers(HostActivity host, int action, int count) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 20 * i;
            coords[i].y = 200;
        }
        long now = SystemClock.uptimeMillis();
        host.dispatchTouchEvent(MotionEvent.obtain(now, now, action | ((count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                count, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /**
     * Each press is a down and an up followed by 300 ms of looper time, so ten presses advance the
     * clock by 3 s.
     */
    private static void press(HostActivity host, int keyCode) {
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(300);
    }

    /**
     * Consumes the next started activity and is true only for a WizardPager start with
     * KEY_ASK_FOR_ACTIVATION set to true.
     */
    private static boolean wizardAsked(Application app) {
        Intent started = shadowOf(app).getNextStartedActivity();
        return started != null && WizardPager.class.getName().equals(started.getComponent().getClassName())
                && started.getBooleanExtra("KEY_ASK_FOR_ACTIVATION", false);
    }

    @Test
    public void threeFingersHeldOrSixUpDownPressesOpenTheWizard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostActivity host = HostScreen.start("", "").get();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // only what the gestures start counts
        }
        // lifting a finger early cancels the hold
        fingers(host, MotionEvent.ACTION_DOWN, 1);
        fingers(host, MotionEvent.ACTION_POINTER_DOWN, 2);
        fingers(host, MotionEvent.ACTION_POINTER_DOWN, 3);
        idle(3_000);
        fingers(host, MotionEvent.ACTION_POINTER_UP, 3);
        idle(5_000);
        assertFalse(wizardAsked(app));
        // The third finger goes down again while two stay down; the hold counts from here, so 4.9
        // s are not enough and 5 s are.
        fingers(host, MotionEvent.ACTION_POINTER_DOWN, 3);
        idle(4_900);
        assertFalse(wizardAsked(app));
        idle(100);
        assertTrue(wizardAsked(app));
        // All fingers are lifted in reverse order, so the key checks below begin with no finger
        // down.
        fingers(host, MotionEvent.ACTION_POINTER_UP, 3);
        fingers(host, MotionEvent.ACTION_POINTER_UP, 2);
        fingers(host, MotionEvent.ACTION_UP, 1);

        // a pause of over a second starts the counting anew
        for (int i = 0; i < 5; i++) {
            press(host, KeyEvent.KEYCODE_VOLUME_UP);
            press(host, KeyEvent.KEYCODE_VOLUME_DOWN);
        }
        // Ten alternating volume presses, then a pause of 1.1 s; the two presses after it begin a
        // new count, so no request yet.
        idle(1_100);
        press(host, KeyEvent.KEYCODE_VOLUME_UP);
        press(host, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertFalse(wizardAsked(app));
        // Ten DPAD presses extend those two to twelve alternating presses 300 ms apart, which asks
        // for the wizard, so DPAD and volume keys count alike.
        for (int i = 0; i < 5; i++) {
            press(host, KeyEvent.KEYCODE_DPAD_UP);
            press(host, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        assertTrue(wizardAsked(app));
    }
}
