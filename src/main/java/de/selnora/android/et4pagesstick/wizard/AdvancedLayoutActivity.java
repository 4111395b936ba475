/*
 * Hosts the advanced layout wizard step in a full window. It keeps the screen on, asks to dismiss
 * the keyguard and ignores touches outside the window. On a first creation only, it slides the
 * step fragment into the fragment holder, which it then pads by 10 dp on every side.
 */
package de.selnora.android.et4pagesstick.wizard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.WindowManager;

import de.selnora.android.et4pagesstick.R;

public class AdvancedLayoutActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        setContentView(R.layout.activity_host);
        setFinishOnTouchOutside(false);

        // commitAllowingStateLoss lets the replace go through even after state was saved. On a
        // recreation the fragment manager restores the fragment with what the user entered.
        if (savedInstanceState == null) {
            Fragment frag = new StepAdvancedLayout();
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_up_from_botton, R.anim.slide_up_out_of_screen)
                    .replace(R.id.host_frag_holder, frag, "tag_advanced_layout_frag").commitAllowingStateLoss();
        }

        // add padding in pixels
        float padding = 10.0f;
        // applyDimension scales dp by the display density and the cast truncates, so 10 dp at
        // density 1.3125 gives 13.125 and ends as 13 px.
        int paddingPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, getResources().getDisplayMetrics());
        findViewById(R.id.host_frag_holder).setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
