/*
 * Robolectric tests of the two hidden ways NotConfiguredActivity opens WizardPager: three fingers
 * held still for 5 s, and six up-down pairs of key presses. A moved or lifted finger, a pause of
 * 1.1 s, or presses that do not alternate count for nothing. Each test drives the activity with
 * raw touch and key events, advances the main looper's clock by hand, and reads the activity
 * started next, a read that consumes it.
 */
package de.selnora.android.et4pagesstick;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import de.selnora.android.et4pagesstick.wizard.WizardPager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotConfiguredActivityTest {

    private Application mApp;
    private NotConfiguredActivity mActivity;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // as MainPageActivity starts it
        mActivity = Robolectric.buildActivity(NotConfiguredActivity.class, new Intent(mApp, NotConfiguredActivity.class)).setup().get();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String nextStarted() {
        Intent next = shadowOf(mApp).getNextStartedActivity();
        // Null when nothing was started since the last read.
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Sends one touch event with the given fingers; the first finger is at (100 + dx, 100). */
    private void touch(int action, int fingers, float dx) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Fingers stand 100 px apart and only the first is shifted by dx; a MOVE with dx 50
            // takes it from x 100 to 150 while the others stay. Callers put the pointer index into
            // the action themselves.
            coords[i].x = 100 + i * 100 + (i == 0 ? dx : 0);
            coords[i].y = 100;
        }
        long now = SystemClock.uptimeMillis();
        mActivity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void threeFingersDown() {
        touch(MotionEvent.ACTION_DOWN, 1, 0);
        // The pointer index in the action names the finger that just went down: index 1 for the
        // second, index 2 for the third.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 0);
        touch(MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 3, 0);
    }

    /**
     * No looper time passes around a press here; tests add it with idle where they need it.
     */
    private void press(int keyCode) {
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void threeFingersHeldFiveSecondsOpenTheWizard() {
        threeFingersDown();
        // 4.9 s after the third finger nothing has started; 0.2 s more takes the hold past 5 s.
        idle(4900);
        assertNull(nextStarted());
        idle(200);
        assertEquals(WizardPager.class.getName(), nextStarted());
    }

    @Test
    public void aMovedFingerOrALiftedFingerCancelsTheHold() {
        threeFingersDown();
        touch(MotionEvent.ACTION_MOVE, 3, 50);
        idle(6000);
        assertNull(nextStarted());

        // The first finger is lifted to end the gesture before the second attempt, in which the
        // third finger is lifted (pointer index 2) and the hold must not complete.
        touch(MotionEvent.ACTION_UP, 1, 0);
        threeFingersDown();
        touch(MotionEvent.ACTION_POINTER_UP | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 3, 0);
        idle(6000);
        assertNull(nextStarted());
    }

    @Test
    public void alternatingUpAndDownPressesOpenTheWizard() {
        // Pair i mixes key families: volume up then DPAD down for even i, DPAD up then volume down
        // for odd i, 500 ms apart. Nothing starts before the twelfth press, and that press opens
        // the wizard without any further idle.
        for (int i = 0; i < 6; i++) {
            press(i % 2 == 0 ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_DPAD_UP);
            idle(500);
            assertNull(nextStarted());
            press(i % 2 == 0 ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_VOLUME_DOWN);
            if (i < 5) {
                idle(500);
                assertNull(nextStarted());
            }
        }
        assertEquals(WizardPager.class.getName(), nextStarted());
    }

    @Test
    public void aPauseOrPressesThatDoNotAlternateCountNothing() {
        for (int i = 0; i < 12; i++) {
            press(i % 2 == 0 ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN);
            // Twelve alternating volume presses, but the 1.1 s pause after the sixth splits them
            // into two runs of six, neither of which is enough.
            idle(i == 5 ? 1100 : 500);
        }
        assertNull(nextStarted());

        for (int i = 0; i < 12; i++) {
            // Each key comes twice in a row and the key changes every two iterations, up four
            // times then down four times, so the presses never alternate.
            press(i % 4 < 2 ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN);
            press(i % 4 < 2 ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN);
        }
        assertNull(nextStarted());
    }
}
