/*
 * Placeholder screen for an unconfigured device that hides two ways of opening WizardPager. One is
 * holding three fingers down for five seconds without moving the first one more than 40 pixels.
 * The other is alternating up and down keys until each count reaches six, with under a second
 * between presses. Both paths share one Handler, which holds the delayed wizard start and the
 * delayed counter reset.
 */
package de.selnora.android.et4pagesstick;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import de.selnora.android.et4pagesstick.wizard.WizardPager;

public class NotConfiguredActivity extends AppCompatActivity {
    private PointF mPointDown = null;
    private static final int POINTER_TOLERANCE = 40;
    private static final int POINTER_COUNT = 3;
    private static final int POINTER_LONG_PRESS = 5000;
    private Handler mHandler = new Handler();
    private int mCountUp = 0;
    private int mCountDown = 0;

    private Runnable mStartWizard = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(getApplicationContext(), WizardPager.class);
            startActivity(intent);
        }
    };

    private Runnable mResetKeyCounts = new Runnable() {
        @Override
        public void run() {
            mCountUp = 0;
            mCountDown = 0;
        }
    };


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_not_configured);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Touches are dispatched to the views first; gesture tracking only observes events and
        // never consumes them.
        boolean handled = super.dispatchTouchEvent(event);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mPointDown = new PointF(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                mPointDown = null;
                break;
            case MotionEvent.ACTION_MOVE:
                // Movement is measured for the first pointer against its down point; e.g. down at
                // (100,100) and a move to (145,100) exceeds 40 and cancels the pending wizard
                // start.
                if (Math.abs(mPointDown.x - event.getX()) > POINTER_TOLERANCE ||
                        Math.abs(mPointDown.y - event.getY()) > POINTER_TOLERANCE) {
                    mHandler.removeCallbacks(mStartWizard);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if(event.getPointerCount() == POINTER_COUNT) {
                    // delay by some seconds to get user input.
                    mHandler.postDelayed(mStartWizard, POINTER_LONG_PRESS);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The count still includes the lifting finger. With three fingers down, any lift
                // reports 3 and cancels; lifting one of four reports 4 and keeps the timer.
                if(event.getPointerCount() <= POINTER_COUNT) { //  cover />= corner case here (maybe a finger ups and a new downs at the same time really confusing!)
                    mHandler.removeCallbacks(mStartWizard);
                }
                break;
        }

        return handled;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        processKeyEvent(event.getKeyCode(), event);
        return super.dispatchKeyEvent(event);
    }

    private void processKeyEvent(int keyCode, KeyEvent event) {
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            // Computed before counting, so pressing a key more than once ahead of the other resets
            // its own count. For example, up, up, up gives 1, 2, then 0, so only alternating
            // presses reach six each.
            boolean hasResetWasTriggered = Math.abs(mCountDown - mCountUp) > 1;
            if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // reset when up and down presses drift apart
                mCountDown =  hasResetWasTriggered
                    ? 0
                    : mCountDown + 1;
            } else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // reset when up and down presses drift apart
                mCountUp =  hasResetWasTriggered
                    ? 0
                    : mCountUp + 1;
            }

            if(mCountUp >= 6 && mCountDown >= 6) {
                mStartWizard.run();
            }

            // Each key press restarts the one-second reset, so any pause longer than that zeros
            // both counts.
            mHandler.removeCallbacks(mResetKeyCounts);
            mHandler.postDelayed(mResetKeyCounts, 1000);
        }
    }

}
