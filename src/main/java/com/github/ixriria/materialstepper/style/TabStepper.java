package com.github.ixriria.materialstepper.style;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ixriria.materialstepper.AbstractStep;

import de.selnora.android.et4pagesstick.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity showing its steps one page at a time, with the step titles as tabs above and a
 * continue button below. Only the continue button (or {@link #onClick(View)}) moves forward, and
 * only when the current step lets it; Back returns to the previous step.
 */
public class TabStepper extends AppCompatActivity implements View.OnClickListener {
    private static final int COLOR_BAR = 0xFF263238;
    private static final int COLOR_TAB = 0x99FFFFFF;
    private static final int COLOR_TAB_CURRENT = Color.WHITE;

    private final List<AbstractStep> mSteps = new ArrayList<>();
    private StepAdapter mAdapter;
    private ViewPager mPager;
    private HorizontalScrollView mTabScroll;
    private LinearLayout mTabs;
    private Button mBackButton;
    /** position whose onStepVisible ran last, -1 before the first one */
    private int mVisibleStep = -1;
    /** true from a page change until its onStepInVisible/onStepVisible calls have run */
    private boolean mSwitching;

    private final Runnable mDispatchStepChange = new Runnable() {
        @Override
        public void run() {
            int pos = mPager.getCurrentItem();
            if (pos >= mSteps.size() || pos == mVisibleStep || isFinishing()) {
                mSwitching = false;
                return;
            }
            AbstractStep entered = mSteps.get(pos);
            if (entered.getView() == null) {
                // the pager has not created the page yet
                mPager.postDelayed(this, 100);
                return;
            }
            if (mVisibleStep >= 0) {
                mSteps.get(mVisibleStep).onStepInVisible();
            }
            mVisibleStep = pos;
            mSwitching = false;
            entered.onStepVisible();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        mTabScroll = new HorizontalScrollView(this);
        mTabScroll.setBackgroundColor(COLOR_BAR);
        mTabScroll.setHorizontalScrollBarEnabled(false);
        mTabs = new LinearLayout(this);
        mTabScroll.addView(mTabs);
        root.addView(mTabScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mPager = new LockedViewPager(this);
        mPager.setId(R.id.stepper_pager);
        root.addView(mPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(8);
        bar.setPadding(pad, pad, pad, pad);
        mBackButton = new Button(this);
        mBackButton.setText(R.string.stepper_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        bar.addView(mBackButton);
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1f));
        Button continueButton = new Button(this);
        continueButton.setId(R.id.continueButton);
        continueButton.setText(R.string.stepper_continue);
        continueButton.setOnClickListener(this);
        bar.addView(continueButton);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);

        mAdapter = new StepAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabs();
            }
        });
        // the first step becomes visible once the pager has laid out its page
        mSwitching = true;
        mPager.post(mDispatchStepChange);
    }

    /**
     * Appends a step; its arguments must already be set, since its tab shows {@link AbstractStep#name()}.
     */
    protected void addStep(AbstractStep step) {
        mSteps.add(step);
        TextView tab = new TextView(this);
        tab.setText(step.name());
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tab.setPadding(dp(16), dp(14), dp(16), dp(14));
        mTabs.addView(tab);
        mAdapter.notifyDataSetChanged();
        updateTabs();
    }

    /**
     * Continue: stays while the step blocks the UI, moves on when the step's nextIf() passes and
     * otherwise shows its error, if any. After the last step {@link #onComplete()} runs.
     *
     * @param v the continue button, or null when a step triggers it
     */
    @Override
    public void onClick(View v) {
        if (mSwitching || mSteps.isEmpty()) {
            return;
        }
        int pos = mPager.getCurrentItem();
        AbstractStep step = mSteps.get(pos);
        if (step.isUIBlocked()) {
            return;
        }
        if (step.nextIf()) {
            if (pos + 1 < mSteps.size()) {
                switchTo(pos + 1);
            } else {
                onComplete();
            }
        } else {
            String error = step.error();
            if (error != null) {
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (mSwitching) {
            return;
        }
        int pos = mPager.getCurrentItem();
        if (pos > 0) {
            switchTo(pos - 1);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Runs when the last step lets the user continue. Finishes the stepper.
     */
    protected void onComplete() {
        finish();
    }

    private void switchTo(int pos) {
        mSwitching = true;
        mPager.setCurrentItem(pos);
        // posted, so a step calling onClick(null) from a callback is not re-entered by the page change
        mPager.post(mDispatchStepChange);
    }

    private void updateTabs() {
        int pos = mPager.getCurrentItem();
        for (int i = 0; i < mTabs.getChildCount(); i++) {
            TextView tab = (TextView) mTabs.getChildAt(i);
            tab.setTextColor(i == pos ? COLOR_TAB_CURRENT : COLOR_TAB);
            tab.setTypeface(null, i == pos ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (pos < mTabs.getChildCount()) {
            final View current = mTabs.getChildAt(pos);
            mTabScroll.post(new Runnable() {
                @Override
                public void run() {
                    mTabScroll.smoothScrollTo(current.getLeft(), 0);
                }
            });
        }
        mBackButton.setVisibility(pos > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    private int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private class StepAdapter extends FragmentPagerAdapter {
        StepAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mSteps.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // after a re-creation the fragment manager hands back the restored step instead
            AbstractStep step = (AbstractStep) super.instantiateItem(container, position);
            mSteps.set(position, step);
            return step;
        }

        @Override
        public int getCount() {
            return mSteps.size();
        }
    }

    /**
     * Pager that neither swipes nor pages on arrow keys, so steps change only through the stepper.
     */
    private static class LockedViewPager extends ViewPager {
        LockedViewPager(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return false;
        }

        @Override
        public boolean executeKeyEvent(KeyEvent event) {
            return false;
        }
    }
}
