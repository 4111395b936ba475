/*
 * Shows a blurred overlay with an animated hand that invites a touch, and hides itself through the
 * host activity after a touch or after 5 seconds. start begins the hand animation and arms the
 * timeout; stop ends the animation and disarms the timeout. onAnyKey, reached from both the touch
 * listener and the timeout, cancels any pending timeout and asks HostActivity to hide the view.
 * The blur is attached to the activity's content view on the first onStart.
 */
package de.selnora.android.et4pagesstick.fragment;

import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.selnora.android.et4pagesstick.HostActivity;
import de.selnora.android.et4pagesstick.R;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

public class TouchMeFragment extends Fragment {


    //region Fields

    private final Handler _handlerToDisappear = new Handler();
    /**
     * Keeps setupBlur to a single run per fragment instance, although onStart runs again each time
     * the fragment becomes visible.
     */
    private boolean _didInit;
    private BlurView _blurView;
    private ImageView _imgHand;

    /**
     * A touch anywhere on the root view is consumed and dismisses the overlay, just as the timeout
     * does.
     */
    View.OnTouchListener onTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            TouchMeFragment.this.onAnyKey();
            return true;
        }
    };
    //endregion

    //region onCreate
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_touchme, container, false);
        _blurView = (BlurView) view.findViewById(R.id.blurView);
        _imgHand = (ImageView) view.findViewById(R.id.imgScreenSaverTouchMe);

        view.setOnTouchListener(onTouch);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // the blur is set up only once
        if(!_didInit) {
            _didInit = true;
            setupBlur();
        }
    }

    public void start() {
        animateTouchMe(true);
        // Calling start twice without stop posts two timeouts; the first one to fire calls
        // onAnyKey, which removes the other.
        _handlerToDisappear.postDelayed(new Runnable() {
            @Override
            public void run() {
                onAnyKey();
            }
        }, 5000);
    }

    public void stop() {
        animateTouchMe(false);
        // A later start gets its own full 5000 ms.
        _handlerToDisappear.removeCallbacksAndMessages(null);
    }

    /**
     * Blurs the activity's content view behind the BlurView with radius 2, clearing each frame
     * with the window background. It needs an attached activity, which onStart guarantees.
     */
    public void setupBlur() {
        final float blurRadius = 2f;
        final View decorView = getActivity().getWindow().getDecorView();
        final ViewGroup rootView = (ViewGroup) decorView.findViewById(android.R.id.content);
        final Drawable windowBackground = decorView.getBackground();


        _blurView
                .setupWith(rootView)
                .setFrameClearDrawable(windowBackground)
                .setBlurAlgorithm(new RenderScriptBlur(getActivity()))
                .setBlurRadius(blurRadius)
                .setHasFixedTransformationMatrix(true);
    }


    /**
     * Ignored while the fragment is not added, detached or being removed, so a timeout firing
     * after removal does nothing. Only a HostActivity is asked to hide the view.
     */
    private void onAnyKey() {
        if (isAdded() && !isDetached() && !isRemoving()) {
            _handlerToDisappear.removeCallbacksAndMessages(null);
            if (getActivity() instanceof HostActivity) {
                ((HostActivity)getActivity()).showTouchMeViewNow(false);
            }
        }
    }

    private void animateTouchMe(boolean anim) {
        // The hand animation runs only on Lollipop and later, where AnimatedVectorDrawable exists,
        // and only while the fragment is attached. The cast requires the hand image's drawable to
        // be an AnimatedVectorDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isAdded() && !isRemoving() && !isDetached()) {
            if (anim) {
                ((AnimatedVectorDrawable) _imgHand.getDrawable()).start();
            } else {
                ((AnimatedVectorDrawable) _imgHand.getDrawable()).stop();
            }
        }
    }
    //endregion

}
