/*
 * Shows a layout whose "sleeping" text appears on any touch of the root view and disappears five
 * seconds after the latest touch. At most one hide is pending at a time, because each touch clears
 * the handler's queue before posting a new one.
 */
package de.selnora.android.et4pagesstick.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.selnora.android.et4pagesstick.R;

public class BlankFragment extends Fragment {

    private TextView _txtSleeping;
    /**
     * Created together with the fragment instance, so it posts to the looper of the thread that
     * constructed the fragment.
     */
    private final Handler _handler = new Handler();

    public BlankFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_blank, container, false);
        _txtSleeping = (TextView)v.findViewById(R.id.txt_sleeping);

        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                _txtSleeping.setVisibility(View.VISIBLE);
                // Each touch queues its own hide and removes an earlier queued one.
                _handler.removeCallbacksAndMessages(null);
                _handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _txtSleeping.setVisibility(View.INVISIBLE);
                    }
                }, 5000);
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs after the timer has been reset.
                return false;
            }
        });
        return v;
    }
}
