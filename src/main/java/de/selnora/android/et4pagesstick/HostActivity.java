/*
 * Runs a full-screen kiosk activity that swaps fragments in one or more viewport holders between a
 * web view, a slideshow or video screensaver, a local autoplay sequence and a blank screen, with a
 * camera view and a touch-me layer laid on top. Every key and touch counts as user interaction and
 * restarts the screensaver and touch-me timers, which are all posted on one Handler. The
 * screensaver path fills ScreenSaverCache through ImageProvider and then runs ImagePreparer; the
 * mShowScreenView flag makes their callbacks call showScreenFrag again once data is ready.
 * Broadcasts from BroadCastObserver drive image updates, connectivity, sleep and wake, kiosk mode
 * and app updates, and only the most recently created instance acts on them. showWebFrag and
 * showScreenFrag both check the blank schedule first, so a due blank period takes precedence over
 * other content.
 */
package de.selnora.android.et4pagesstick;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.selnora.android.et4pagesstick.broadcast.AutoRebootBroadCastReceiver;
import de.selnora.android.et4pagesstick.broadcast.BroadCastObserver;
import de.selnora.android.et4pagesstick.broadcast.ImageProviderBroadCastReceiver;
import de.selnora.android.et4pagesstick.broadcast.ScreenReceiver;
import de.selnora.android.et4pagesstick.broadcast.UpdateCheckerReceiver;
import de.selnora.android.et4pagesstick.camera.CameraFragment;
import de.selnora.android.et4pagesstick.et4.ImagePreparer;
import de.selnora.android.et4pagesstick.et4.ImageProvider;
import de.selnora.android.et4pagesstick.et4.LocalSequenceItemSource;
import de.selnora.android.et4pagesstick.et4.SequenceItem;
import de.selnora.android.et4pagesstick.fragment.BlankFragment;
import de.selnora.android.et4pagesstick.fragment.ScreenViewFragment;
import de.selnora.android.et4pagesstick.fragment.TouchMeFragment;
import de.selnora.android.et4pagesstick.fragment.TutorialFragment;
import de.selnora.android.et4pagesstick.fragment.VideoViewFragment;
import de.selnora.android.et4pagesstick.fragment.WebViewFragment;
import de.selnora.android.et4pagesstick.monitoring.Countermetry;
import de.selnora.android.et4pagesstick.monitoring.HealthMQClient;
import de.selnora.android.et4pagesstick.monitoring.Monitoring;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.settings.ScreenSaverCache;
import de.selnora.android.et4pagesstick.settings.ScreenSaverSettings;
import de.selnora.android.et4pagesstick.settings.SettingsHelper;
import de.selnora.android.et4pagesstick.settings.ViewportSettings;
import de.selnora.android.et4pagesstick.util.BgmPlayer;
import de.selnora.android.et4pagesstick.util.CertHelper;
import de.selnora.android.et4pagesstick.util.PanicHelper;
import de.selnora.android.et4pagesstick.util.RemoteControlService;
import de.selnora.android.et4pagesstick.util.Utils;
import de.selnora.android.et4pagesstick.wizard.WizardPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the observer and the two fragment callback interfaces, so broadcasts, web view events
 * and screen view events all lead back into the same fragment-switching methods below.
 */
public class HostActivity extends AppCompatActivity implements BroadCastObserver.IBroadCastObserver, WebViewFragment.IWebViewFragment, ScreenViewFragment.IScreenViewFragment {

    private static final String LOG_TAG = "HostActivity";

    /**
     * TAG_WEB_FRAG marks whichever viewport fragment holds the WebViewFragment; TAG_FRAG_1 to
     * TAG_FRAG_3 mark the other viewport fragments so each holder can be replaced by tag.
     */
    private static final String TAG_WEB_FRAG = "tag_web_frag";
    private static final String TAG_FRAG_1 = "tag_frag_1";
    private static final String TAG_FRAG_2 = "tag_frag_2";
    private static final String TAG_FRAG_3 = "tag_frag_3";
    /**
     * Holds the same string as TAG_SCREEN_FRAG, so a lookup by either tag finds the autoplay
     * fragment as well as the screensaver fragment.
     */
    private static final String TAG_AUTOPLAY_FRAG = "tag_screen_frag";
    private static final String TAG_BLANK_FRAG = "tag_blank_frag";
    private static final String TAG_TOUCHME_FRAG = "tag_touchme_frag";
    private static final String TAG_CAMERA_FRAG = "tag_camera_frag";
    private static final String TAG_SCREEN_FRAG = "tag_screen_frag";

    /**
     * Three fingers held for 5000 ms, with the pointer at index 0 moving no more than 40 px in x
     * or y, start the wizard; see dispatchTouchEvent.
     */
    private static final int POINTER_COUNT = 3;
    private static final int POINTER_LONG_PRESS = 5000; // ms
    private static final int POINTER_TOLERANCE = 40; // px
    /**
     * Static, so every instance reuses the one generated id for the camera wrapper;
     * initCameraViewIfConfigured searches the content view for this id to avoid adding a second
     * wrapper.
     */
    static int _cameraViewId= View.NO_ID;
    /**
     * Delay in ms before fullscreen is entered again after the system bars appear; a return to
     * fullscreen within that time cancels the pending call.
     */
    private static final int ENTER_FULL_SCR_DELAY = 300; // ms
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP; the move check measures the distance from this
     * point.
     */
    private PointF mPointDown = null;
    private Handler mHandler = new Handler();
    /**
     * Counters for the up/down key sequence that opens the wizard; processKeyEvent raises them,
     * and mResetKeyCounts sets both to zero after one second without a key down.
     */
    private int mCountUp = 0, mCountDown = 0;
    /**
     * True while showScreenFrag is waiting for images to be fetched or prepared; the image
     * callbacks and onStartPageLoadFinished call showScreenFrag again only while it is set.
     */
    private boolean mShowScreenView = false;
    /**
     * Characters typed since the last reset; Enter turns them into an activation key (leading |)
     * or a short URL (leading ~).
     */
    private String mCustomUrl = "";
    /**
     * Static reference to the instance created last; onUpdateFromBroadCast compares itself against
     * it.
     */
    private static HostActivity newestSelf;

    /**
     * Runs after an ImageProvider update. It resets ImagePreparer and resumes a pending
     * screensaver only when the update recorded no exception type and the screensaver cache holds
     * items.
     */
    private ImageProvider.IImageProvider mImageProviderCallback = new ImageProvider.IImageProvider() {
        @Override
        public void onImageUpdated() {
            // Callbacks can arrive after the activity is gone, so a destroyed instance drops them.
            if (!HostActivity.this.isDestroyed()) {
                boolean hadException = ScreenSaverCache.getExceptionType(HostActivity.this.getApplicationContext()) != null;
                Utils.printDebugMessage(LOG_TAG, "onImageUpdated " + (hadException ? "Error" : ""));
                ImagePreparer.reset();

                if (mShowScreenView && !hadException && ScreenSaverCache.hasSequenceItems(getApplicationContext(), "screensaver")) {
                    showScreenFrag();
                } else {
                    // A failed update or an empty cache drops the pending screensaver request
                    // instead of leaving the flag set.
                    mShowScreenView = false;
                }
            }
        }
    };

    /**
     * Runs when ImagePreparer finishes. A null item means preparation failed, which cancels the
     * pending screensaver; otherwise showScreenFrag is retried while a request is still pending.
     */
    private ImagePreparer.IImagePreparer mImagePrepareCallback = new ImagePreparer.IImagePreparer() {

        @Override
        public void onImagePrepared(SequenceItem info) {
            if (!HostActivity.this.isDestroyed()) {
                Utils.printDebugMessage(LOG_TAG, "onImagePrepared " + (info == null ? "Error" : ""));
                if (mShowScreenView && info != null) {
                    showScreenFrag();
                } else {
                    mShowScreenView = false;
                }
            }
        }
    };

    /**
     * Keeps the window fullscreen. When the visibility loses SYSTEM_UI_FLAG_FULLSCREEN,
     * mEnterFullScreen is posted after ENTER_FULL_SCR_DELAY, and a return to fullscreen before
     * then removes that post so it does not run needlessly.
     */
    private View.OnSystemUiVisibilityChangeListener mFullScreenLeaveListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            if (((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)) {
                HostActivity.this.getWindow().getDecorView().postDelayed(mEnterFullScreen, ENTER_FULL_SCR_DELAY);
            } else {
                HostActivity.this.getWindow().getDecorView().removeCallbacks(mEnterFullScreen);
            }
        }
    };
    /**
     * Opens WizardPager with activation requested; it is reached by the three-finger long press or
     * by alternating up and down keys, six of each.
     */
    private Runnable mStartWizard = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(getApplicationContext(), WizardPager.class);
            intent.putExtra("KEY_ASK_FOR_ACTIVATION", true);
            startActivity(intent);
        }
    };
    /**
     * Fires after the screensaver timeout. It reschedules itself first, so a run that the
     * not-before date suppresses is followed by another attempt one timeout later; once the date
     * has passed, the date is cleared and the screensaver is shown.
     */
    private Runnable mStartScreenView = new Runnable() {
        @Override
        public void run() {
            scheduleScreenView();
            if (screensaverNotBeforeDate != null) {
                if (screensaverNotBeforeDate.getTime() >= (new Date()).getTime()) {
                    return; // dont show screensaver before screensaverNotBeforeDate
                } else {
                    screensaverNotBeforeDate = null;
                }
            }
            showScreenFrag();
        }
    };
    /**
     * Posted by scheduleTouchMeView to show the touch-me layer after the configured idle delay.
     */
    private Runnable mShowTouchMeNow = new Runnable() {
        @Override
        public void run() {
            showTouchMeViewNow(true);
        }
    };
    /**
     * Posted one second after each key down; with no further key down in that second, the wizard
     * counters and the typed text start over.
     */
    private Runnable mResetKeyCounts = new Runnable() {
        @Override
        public void run() {
            mCountDown = mCountUp = 0;
            mCustomUrl = "";
        }
    };
    /**
     * Hides the status and navigation bars in sticky immersive mode with a stable full-screen
     * layout, so an edge swipe shows the bars only temporarily.
     */
    private Runnable mEnterFullScreen = new Runnable() {
        @Override
        public void run() {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };
    /**
     * Result of showBlankFrag. DID_BLANK and BLANK_AND_STAY_BLANK stop callers from showing
     * anything else; the other results let them continue.
     */
    private enum ShowBlankState {UNKNOWN, DID_BLANK, BLANK_AND_STAY_BLANK, NOT_BLANK, DID_STOP_BLANK_NEED_TO_SHOW_SOMETHING_AGAIN}
    /**
     * Polls the screen-time schedule every minute. onStart starts the poll and onStop removes it.
     * It switches to the blank fragment when a blank period begins and back to the web view when
     * it ends. The finally block reposts even after the early returns, so only removeCallbacks
     * ends the loop.
     */
    private Runnable mBlankScreenCheck = new Runnable() {
        @Override
        public void run() {
            try {
                if (isDestroyed()) return;
                if (isFinishing()) return; // do not check blank after activity was closed
                boolean shouldBlank = shouldBlankScreen();
                boolean isBlank = isBlankScreen();
                if (shouldBlank && !isBlank) {
                    showBlankFrag();
                } else if (!shouldBlank && isBlank) {
                    showWebFrag();
                }
            } finally {
                mHandler.postDelayed(mBlankScreenCheck, 60 * 1000);
            }
        }
    };
    /**
     * Device admin component and policy manager that setKioskMode uses to check lock task
     * permission and device-owner state.
     */
    private ComponentName deviceAdmin;
    private DevicePolicyManager dpm;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        newestSelf = this; // track which instance is the newest, older instances will ignore events from broadcast

        Utils.printDebugMessage(LOG_TAG, "onCreate " + this.hashCode());
        super.onCreate(savedInstanceState);
        // The screen stays on while this window is shown, until ACTION_SLEEP clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD); // dismiss lockscreen

        if (savedInstanceState == null) {
            // set orientation only first time, when no saved state was provided
            // the second, third ... time our activity is restarted, this would set an orientation in the middle of user experiences
            Utils.setScreenOrientation(InternalSettings.get(getApplicationContext()).getSurfaceOrientation(), getApplicationContext());
        }

        // The layout resource is chosen from the layout name in settings; initLayoutSpecialParams
        // must run after setContentView because it looks up a view in that layout.
        setContentView(getActivityLayoutForLayout(InternalSettings.get(this).getLayout()));
        initLayoutSpecialParams();
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(mFullScreenLeaveListener);

        // Registers for broadcasts; onDestroy removes the registration.
        BroadCastObserver.get().addObserver(this);

        deviceAdmin = new ComponentName(this, AdminReceiver.class);
        dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Schedules the next image update, then treats creation as an interaction so the
        // screensaver and touch-me timers start counting.
        ImageProviderBroadCastReceiver.scheduleNextImageUpdate(getApplicationContext());
        onAnyUserInteraction();

        // Shows the first content, using an optional initialUrl extra from the launching intent; a
        // missing extra passes null, so no custom URL is placed in the viewport arguments.
        showWebFrag(getIntent().getStringExtra("initialUrl"));

        // The screensaver appears at once when the device is offline and has cached screensaver
        // items, or when the timeout is zero.
        List<SequenceItem> info = ScreenSaverCache.getSequenceItems(getApplicationContext(), "screensaver");
        if ((!Utils.isOnline(getApplicationContext()) && info != null && info.size() > 0)|| ScreenSaverSettings.get(getApplicationContext()).getTimeout() == 0) {
            showScreenFrag();
        }

        // App-wide helpers, receivers and monitoring are started with the application context.
        CertHelper.tryInstallCertificates(getApplicationContext());
        PanicHelper.tryConfigureAutoRebootOnPanic();
        Monitoring.getInstance().start(getApplicationContext());
        PanicHelper.trySendPanicPing(getApplicationContext());
        ScreenReceiver.register(getApplicationContext());
        HealthMQClient.getInstance().start(getApplicationContext());
        AutoRebootBroadCastReceiver.schedule(getApplicationContext());
        // Camera set-up is delayed by five seconds, while the touch-me holder is added right away
        // so showTouchMeViewNow has a container.
        initCameraViewIfConfiguredDelayed();
        initTouchMeViewIfConfigured();
    }

    /**
     * For the triple_framed_169 layout, moves the dummy guideline to the configured ratio, which
     * must lie in (0, 1]; for example, 0.75 sets guidePercent so the guideline sits at 75% of its
     * parent. Other layouts, an empty layout name or an out-of-range ratio keep the position from
     * the XML.
     */
    private void initLayoutSpecialParams()
    {
        InternalSettings iset = InternalSettings.get(this);
        if (TextUtils.isEmpty(iset.getLayout())) return;

        if ("triple_framed_169".equals(iset.getLayout()) &&
            iset.getLayoutRatio() > 0 && iset.getLayoutRatio() <= 1)
        {
            Guideline guide = findViewById(R.id.host_frag_dummy_guideline);
            if (guide != null)
            {
                ConstraintLayout.LayoutParams guideParams = (ConstraintLayout.LayoutParams) guide.getLayoutParams();
                guideParams.guidePercent = (float)iset.getLayoutRatio();
                guide.setLayoutParams(guideParams);
            }
        }
    }

    /**
     * Posts camera set-up five seconds later when the camera is enabled;
     * initCameraViewIfConfigured checks again because the activity may have closed, or the setting
     * may have changed, in the meantime.
     */
    private void initCameraViewIfConfiguredDelayed()
    {
        if (InternalSettings.get(this).useCamera())
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initCameraViewIfConfigured();
                }
            }, 5000);
    }
    /**
     * Adds a 240x160 dp LinearLayout on top of the content view and puts a CameraFragment into it.
     * With the preview off, a top margin equal to minus the height moves the wrapper above the
     * screen, so the fragment is added but not visible. At density 2.0 the wrapper measures
     * 480x320 px and, when hidden, has top margin -320.
     */
    private void initCameraViewIfConfigured()
    {
        Utils.printDebugMessage(LOG_TAG, "initCameraViewIfConfigured" + this.hashCode());

        if (isDestroyed() || isFinishing()) return; // activity was closed

        if (!InternalSettings.get(this).useCamera()) return;

        ViewGroup contentView = (ViewGroup)findViewById(android.R.id.content);

        // The id is generated once per process and kept in the static field, so later instances
        // search for the same id.
        if (_cameraViewId == View.NO_ID)
        {
            _cameraViewId = View.generateViewId();
        }

        // test if view was added already, dont re-add any further
        View testOld = contentView.findViewById(_cameraViewId);
        if (testOld != null) {
            Utils.printDebugMessage(LOG_TAG, "initCameraViewIfConfigured: view already added");
            return;
        }

        final LinearLayout wrap = new LinearLayout(this);

        wrap.setId(_cameraViewId);
        final int wpx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, this.getResources().getDisplayMetrics());
        final int hpx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, this.getResources().getDisplayMetrics());

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(wpx, hpx);
        if (!InternalSettings.get(this).useCameraPreview()) layoutParams.topMargin = -hpx; // to hide it
        contentView.addView(wrap, layoutParams);

        CameraFragment cfrag = new CameraFragment();
        // Each tap moves the preview to the next corner, in the order top-left, top-right,
        // bottom-left, bottom-right and back to top-left, judged from the current margins. On a
        // 1920x1080 display at density 2.0, top-right means leftMargin 1920 - 480 = 1440, and
        // bottom-left means topMargin 1080 - 320 = 760.
        cfrag.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // move the preview to the next screen corner
                Point displaySize = new Point();
                // getRealSize includes the areas that the hidden system bars would take, which
                // matches the fullscreen window.
                HostActivity.this.getWindowManager().getDefaultDisplay().getRealSize(displaySize);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)wrap.getLayoutParams();
                if (lp.leftMargin == 0 && lp.topMargin == 0) {
                    lp.leftMargin = displaySize.x - wpx;
                } else if (lp.topMargin != 0 && lp.leftMargin == 0) {
                    lp.leftMargin = displaySize.x - wpx;
                } else if (lp.topMargin == 0) {
                    lp.leftMargin = 0; lp.topMargin = displaySize.y - hpx;
                } else {
                    lp.leftMargin = 0; lp.topMargin = 0;
                }
                wrap.setLayoutParams(lp);
            }
        };
        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        tr.replace(wrap.getId(), cfrag, TAG_CAMERA_FRAG);
        // commitAllowingStateLoss lets this delayed call go through even after the state has been
        // saved, at the cost that this change may be missing from a later restored state.
        tr.commitAllowingStateLoss();
    }

    /**
     * Adds the full-size touchme_wrap holder on top of the content view regardless of the touch-me
     * settings; showTouchMeViewNow places its fragment there. A second call finds the existing
     * holder and returns.
     */
    private void initTouchMeViewIfConfigured()
    {
        Utils.printDebugMessage(LOG_TAG, "initTouchMeViewIfConfigured" + this.hashCode());

        if (isDestroyed() || isFinishing()) return; // activity was closed
        ViewGroup contentView = (ViewGroup)findViewById(android.R.id.content);

        // test if view was added already, dont re-add any further
        View testOld = contentView.findViewById(R.id.touchme_wrap);
        if (testOld != null) {
            Utils.printDebugMessage(LOG_TAG, "initTouchMeViewIfConfigured: view already added");
            return;
        }

        LinearLayout wrap = new LinearLayout(this);
        wrap.setId(R.id.touchme_wrap);
        // MATCH_PARENT on both sides, so the touch-me holder covers the whole content view on top
        // of the layout.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        contentView.addView(wrap, layoutParams);
    }

    /**
     * Forwards to the camera fragment only if one is attached; it is called when the start page
     * finishes loading and when the screensaver is added.
     */
    public void restartCameraIfStale()
    {
        CameraFragment frag = (CameraFragment)getSupportFragmentManager().findFragmentByTag(TAG_CAMERA_FRAG);
        if (frag != null) frag.restartCameraIfStale();
    }

    @Override
    protected void onStart() {
        Utils.printDebugMessage(LOG_TAG, "onStart " + this.hashCode());
        super.onStart();
        // Starts the blank-screen poll one second after the activity becomes visible.
        mHandler.postDelayed(mBlankScreenCheck, 1000);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Regaining window focus, for example after a dialog closes, enters fullscreen again.
            runOnUiThread(mEnterFullScreen);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On each resume, kiosk mode, volume and background music follow the current settings, and
        // the remote control and health clients are pointed at this instance.
        runOnUiThread(mEnterFullScreen);
        setKioskMode(InternalSettings.get(getApplicationContext()).isActivateKioskMode());
        AppContext.setVolumeAsConfigured(this);
        BgmPlayer.getInstance().setAppCtx(getApplicationContext());
        BgmPlayer.getInstance().play(ScreenSaverSettings.get(getApplicationContext()));
        RemoteControlService.i().init(getApplicationContext());
        RemoteControlService.i().setHostActivity(this);
        HealthMQClient.getInstance().setHostActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        Utils.printDebugMessage(LOG_TAG, "onStop " + this.hashCode());
        super.onStop();
        // Stops the blank poll while the activity is not visible; onStart starts it again.
        mHandler.removeCallbacks(mBlankScreenCheck);
    }

    @Override
    public void onDestroy() {
        Utils.printDebugMessage(LOG_TAG, "onDestroy " + this.hashCode());
        super.onDestroy();
        BroadCastObserver.get().removeObserver(this);
        // Removing the screensaver timer matters because mStartScreenView reschedules itself each
        // time it runs.
        mHandler.removeCallbacks(mStartScreenView);
    }

    @Override
    public void onBackPressed() {
        // Back goes to the web view first; the default back action runs only when a web fragment
        // exists and reports that it did not handle the press. With no web fragment, back does
        // nothing.
        WebViewFragment frag = getWebFrag();
        if (frag != null && !frag.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key downs are counted for telemetry before any remapping.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Countermetry.increaseCounter(getApplicationContext(), "keyevents");
        }

        if (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
            // handle escape as back
            event = new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_BACK, event.getRepeatCount(), event.getMetaState(), event.getDeviceId(), event.getScanCode(), event.getFlags(), event.getSource());
        }

        // processKeyEvent sees every event, including an Enter that is consumed below, and every
        // event counts as an interaction that restarts the idle timers.
        processKeyEvent(event.getKeyCode(), event);

        lastActivity = new Date();
        onAnyUserInteraction();

        // Printable key downs build up mCustomUrl. Typing ~ab then Enter shows shortener_url
        // formatted with ab; typing |ab then Enter sets the activation key ab and leaves the text
        // for mResetKeyCounts to clear. Enter after any other text shows the web view without a
        // custom URL and clears the text.
        int keyUnicode = event.getUnicodeChar(event.getMetaState());
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyUnicode > 0) {

            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (mCustomUrl.startsWith("|")) {
                    // | → set activation key manually
                    SettingsHelper.setActivationKeyAsync(this, mCustomUrl.substring(1));
                    return true;
                } else {
                    showWebFrag(
                        mCustomUrl.startsWith("~") ?
                        getString(R.string.shortener_url, mCustomUrl.substring(1)) : // ~ → show frag with potentially customized url
                        null
                    );
                    mCustomUrl = "";
                    return true;
                }
            }

            char character = (char)keyUnicode;
            mCustomUrl += String.valueOf(character);
        }

        // Consumed Enter presses have already returned true; everything else, including Escape
        // rewritten as Back, goes to normal dispatch.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Lets the views handle the touch first, then tracks the three-finger gesture and counts the
     * touch as an interaction. A first touch that no view consumes calls showWebFrag.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        boolean dispatched = super.dispatchTouchEvent(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                mPointDown = new PointF(event.getX(), event.getY());
                if (!dispatched) {
                    showWebFrag();
                }
                break;
            // Small movements of the pointer at index 0 keep the long press alive; a move of more
            // than 40 px on either axis cancels the pending wizard.
            case MotionEvent.ACTION_MOVE:
                // check for small moves
                if (Math.abs(mPointDown.x - event.getX()) > POINTER_TOLERANCE || Math.abs(mPointDown.y - event.getY()) > POINTER_TOLERANCE) {
                    mHandler.removeCallbacks(mStartWizard);
                }
                break;
            case MotionEvent.ACTION_UP:
                mPointDown = null;
                break;
            // The wizard timer starts when the third finger goes down. Lifting a finger while
            // three or fewer are down cancels it, since the count still includes the finger being
            // lifted; with four fingers down, lifting one does not cancel.
            case MotionEvent.ACTION_POINTER_DOWN:
                // enable long press
                if (event.getPointerCount() == POINTER_COUNT) {
                    mHandler.postDelayed(mStartWizard, POINTER_LONG_PRESS);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // disable long press
                if (event.getPointerCount() <= POINTER_COUNT) {
                    mHandler.removeCallbacks(mStartWizard);
                }
                break;
        }

        // Every touch event, moves included, updates lastActivity and restarts the idle timers.
        lastActivity = new Date();
        onAnyUserInteraction();

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Countermetry.increaseCounter(this.getApplicationContext(), "touches");
        }

        return dispatched;
    }

    /**
     * Time of the latest key or touch event; onShowDetailInfo uses it to skip sync navigation
     * during recent use.
     */
    private Date lastActivity;
    /**
     * Until this time, mStartScreenView does not show the screensaver; scheduleScreenViewNotBefore
     * sets it.
     */
    private Date screensaverNotBeforeDate;

    /**
     * Dispatches each broadcast by its action string; actions not listed here have no effect.
     */
    @Override
    public void onUpdateFromBroadCast(Intent intent) {

        if (this != newestSelf) {
            // only the newest HostActivity instance reacts to broadcast events
            return;
        }

        Utils.printDebugMessage(this.getClass().getSimpleName(), "onUpdateFromBroadCast - " + intent.getAction() + " - " + this.hashCode());
        switch (intent.getAction()) {
            case "de.selnora.android.et4pagesstick.MainActivity.ACTION_UPDATE_IMAGES":
                // Creates one ImageProvider per viewport that needs image preparation, each using
                // the audience extra, which may be null; all of them report to the same callback.
                for (String vpid : InternalSettings.getImagePreparationRelevantViewportIds(getApplicationContext())) {
                    ImageProvider provider = new ImageProvider(getApplicationContext(), vpid, intent.getStringExtra("audience"));
                    provider.update(mImageProviderCallback);
                }
                break;
            case ConnectivityManager.CONNECTIVITY_ACTION:
                // Losing the connection switches to the screensaver, which shows cached items;
                // with timeout 0, any connectivity change shows it.
                if (!Utils.isOnline(getApplicationContext())
                        || ScreenSaverSettings.get(getApplicationContext()).getTimeout() == 0) {
                    showScreenFrag();
                }
                ScreenViewFragment frag = getScreenFrag();
                if (frag != null) {
                    frag.onNetworkChange();
                }
                // Once online again, the web view reloads its start page and monitoring is pinged
                // with "connected".
                if (Utils.isOnline(getApplicationContext())) {
                    WebViewFragment wv = getWebFrag();
                    if (wv != null) wv.loadStartPage(false);
                    Monitoring.getInstance().pingAll(this.getApplicationContext(), "connected");
                }
                break;
            case "de.selnora.android.et4pagesstick.MainActivity.ACTION_SLEEP":
                // Clearing the keep-on flags lets the screen turn off under the normal system
                // timeout, and the tutorial flag is reset for the next session.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                TutorialFragment.didShowTutorialInSession = false;
                break;
            case "de.selnora.android.et4pagesstick.MainActivity.ACTION_WAKE_UP":
                // The screen-on flags are set while WakeLocker is held.
                WakeLocker.acquire(HostActivity.this);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                WakeLocker.release();
                TutorialFragment.didShowTutorialInSession = false; // reshow now
                break;
            case "de.selnora.android.et4pagesstick.MainActivity.ACTION_UPDATE_APP":
                // Lock task mode is stopped before finish, so the task is no longer pinned when
                // the activity closes.
                Toast.makeText(getApplicationContext(), R.string.update_toast_root_update_started, Toast.LENGTH_LONG).show();
                setKioskMode(false);
                finish();
                break;
            case "de.selnora.android.et4pagesstick.MainActivity.ACTION_SWITCH_KIOSK":
                // Only intents that carry key_kiosk_mode switch modes; the default value is the
                // current state, so an unusable extra would leave the mode unchanged.
                if (intent.hasExtra("key_kiosk_mode")) {
                    setKioskMode(intent.getBooleanExtra("key_kiosk_mode", Utils.isInLockTaskMode(getApplicationContext())));
                }
                break;
            case Intent.ACTION_VIEW:
                // Only intents flagged extra_prompt_install show the dialog. Confirming leaves
                // kiosk mode and starts the same intent; declining asks UpdateCheckerReceiver to
                // schedule the next check.
                if (intent.getBooleanExtra("extra_prompt_install", false)) {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.update_message_available)
                            .setCancelable(false)
                            .setPositiveButton(R.string.update_start, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    setKioskMode(false);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(R.string.update_later, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    UpdateCheckerReceiver.scheduleNextCheck(getApplicationContext(), 11, 4);
                                }
                            })
                            .show();
                }
                break;
            case Intent.ACTION_SCREEN_ON:
                // refresh after screen was turned off
                WebViewFragment wf = getWebFrag();
                if (wf != null) wf.loadStartPage(false);
                break;
            case "de.selnora.android.et4pagesstick.camera.CameraFragment.ACTION_FACES":
                // A missing count reads as -1 and is ignored. The screensaver stops only for at
                // least one face, a fragment under TAG_SCREEN_FRAG (which includes autoplay) and
                // the stop-by-camera setting turned on.
                int count = intent.getIntExtra("faces_count", -1);
                Fragment currentFrag = getSupportFragmentManager().findFragmentByTag(TAG_SCREEN_FRAG);
                boolean hasScreenFrag = currentFrag != null;
                if (count > 0 && hasScreenFrag && InternalSettings.get(this).useCameraToStopScreensaver())
                {
                    // stop screensaver
                    showWebFrag();
                }
                break;
            case "de.selnora.android.et4pagesstick.camera.CameraFragment.ACTION_FACES_DETAILED":
                // Detailed face data becomes an ACTION_UPDATE_IMAGES intent carrying the same
                // audience extra, sent through BroadCastObserver to the image update case above.
                Intent intentOut = new Intent("de.selnora.android.et4pagesstick.MainActivity.ACTION_UPDATE_IMAGES");
                intentOut.putExtra("audience", intent.getStringExtra("audience"));
                BroadCastObserver.get().notifyObserver(intentOut);
              break;
            // Storage changes run showWebFrag again, which checks the local autoplay directory
            // before it falls back to the web view.
            case Intent.ACTION_MEDIA_MOUNTED:
            case Intent.ACTION_MEDIA_UNMOUNTED:
            case Intent.ACTION_MEDIA_REMOVED:
                showWebFrag();
                break;
        }
    }

    /**
     * When the start page finishes loading, a pending screensaver request is retried. With timeout
     * 0 and no screensaver shown, scheduleScreenView shows the screensaver at once, since a zero
     * delay skips the timer.
     */
    @Override
    public void onStartPageLoadFinished() {
        if (mShowScreenView) {
            showScreenFrag();
        }

        boolean hasScreenFrag = getSupportFragmentManager().findFragmentByTag(TAG_SCREEN_FRAG) != null;
        ScreenSaverSettings settings = ScreenSaverSettings.get(this);
        if (!hasScreenFrag && settings.isUseScreenSaver() && settings.getTimeout() == 0) {
            // simulate user interaction
            scheduleScreenView();
        }

        restartCameraIfStale();
    }

    /**
     * Opens an item's detail URL in the web view; items without detailsUrl are ignored. In sync
     * mode the call is skipped if the last interaction lies within the timeout: with timeout 5 and
     * a touch 2 minutes ago, 120000 ms is below 300000 ms. Sync mode opens the no-gallery URL, and
     * other modes open detailsUrl.
     */
    @Override
    public void onShowDetailInfo(SequenceItem info, String mode) {

        if (info.detailsUrl != null) {
            if ("sync".equals(mode) && lastActivity != null) {
                // do nothing when there was a recent user interaction
                Date now = new Date();
                long timeoutMinutes = ScreenSaverSettings.get(HostActivity.this).getTimeout();
                long diff = now.getTime() - lastActivity.getTime();
                if (diff < timeoutMinutes * 60 * 1000) {
                    Utils.printDebugMessage(LOG_TAG, "onShowDetailInfo sync ignoring because of recent user interaction");
                    return;
                }
            }
            showWebFrag("sync".equals(mode) ? SequenceItem.getNoGalleryUrl(info) : info.detailsUrl);
        }
    }

    private ScreenViewFragment getScreenFrag() {
        // A video autoplay (VideoViewFragment) shares the tag, so only a ScreenViewFragment is returned.
        Fragment frag = getSupportFragmentManager().findFragmentByTag(TAG_SCREEN_FRAG);
        return frag instanceof ScreenViewFragment ? (ScreenViewFragment) frag : null;
    }

    /**
     * Returns null when the fragment under TAG_WEB_FRAG is not a web view, which happens when that
     * tag went to a non-web viewport.
     */
    private WebViewFragment getWebFrag() {
        Fragment frag = getSupportFragmentManager().findFragmentByTag(TAG_WEB_FRAG);
        return frag instanceof WebViewFragment ? (WebViewFragment) frag : null;
    }

    /**
     * Shows the default content without a custom URL.
     */
    @Override
    public void showWebFrag() {
        showWebFrag(null);
    }

    /**
     * Decides what the main area shows, in this order: the blank schedule, then local autoplay,
     * then the web view. An existing web view given a custom URL just loads it, and an existing
     * one without a URL is left alone. Otherwise the viewports are rebuilt, but only when no
     * screensaver fragment is present, or when the timeout is non-zero and the device is online;
     * with timeout 0, or offline, the screensaver stays.
     */
    public void showWebFrag(String customUrl) {

        if (isDestroyed()) return;

        // BLANK
        ShowBlankState blankState = showBlankFrag();
        // DID_STOP_BLANK_NEED_TO_SHOW_SOMETHING_AGAIN falls through, so the rebuild below replaces
        // the blank fragment.
        if (blankState == ShowBlankState.BLANK_AND_STAY_BLANK || blankState == ShowBlankState.DID_BLANK) {
            return;
        }

        // autoplay
        if (showAutoplayFrag()) {
            return;
        }

        Fragment frag = getSupportFragmentManager().findFragmentByTag(TAG_WEB_FRAG);
        if (frag != null && !TextUtils.isEmpty(customUrl)) {
            // existing webview
            if (frag instanceof WebViewFragment) {
                ((WebViewFragment) frag).loadPage(customUrl);
            }
        } else if (
                    !(frag != null && TextUtils.isEmpty(customUrl)) &&
                    (
                        getSupportFragmentManager().findFragmentByTag(TAG_SCREEN_FRAG) == null ||
                        ScreenSaverSettings.get(getApplicationContext()).getTimeout() != 0 &&
                        Utils.isOnline(getApplicationContext())
                    )
        ) {
            // webview does not exist or custom Url

            // get/determine fragment types for viewports
            String vpid1 = null;
            // An empty or "default" layout uses the viewport settings for a null id; any other
            // layout makes the first holder viewport "1".
            String layout = InternalSettings.get(this).getLayout();
            if (!TextUtils.isEmpty(layout) && !"default".equals(layout)) vpid1 = "1";
            ViewportSettings vset1 = InternalSettings.getViewPort(this, vpid1);
            // createFragmentForMode throws an Error for an unknown mode, and nothing here catches
            // it.
            Fragment frag1 = createFragmentForMode(vset1.getMode());
            Bundle frag1args = new Bundle();
            frag1.setArguments(frag1args);
            if (vpid1 != null) frag1args.putString("viewport", vpid1);

            Fragment frag2 = null;
            // Viewports 2 and 3 get fragments only when the inflated layout contains their
            // holders.
            if (findViewById(R.id.host_frag_holder_2) != null) {
                ViewportSettings vset2 = InternalSettings.getViewPort(this, "2");
                frag2 = createFragmentForMode(vset2.getMode());
                frag2.setArguments(new Bundle());
                frag2.getArguments().putString("viewport", "2");
            }
            Fragment frag3 = null;
            if (findViewById(R.id.host_frag_holder_3) != null) {
                ViewportSettings vset3 = InternalSettings.getViewPort(this, "3");
                frag3 = createFragmentForMode(vset3.getMode());
                frag3.setArguments(new Bundle());
                frag3.getArguments().putString("viewport", "3");
            }

            // A custom URL goes to viewport 1 if it is a web view, otherwise to viewport 2 if that
            // is one; viewport 3 never receives it.
            if (!TextUtils.isEmpty(customUrl)) {
                if (frag1 instanceof WebViewFragment) {
                    frag1.getArguments().putString("key_custom_url", customUrl);
                } else if (frag2 instanceof WebViewFragment) {
                    frag2.getArguments().putString("key_custom_url", customUrl);
                }
            }

            // the web frag tag goes to the viewport that holds the WebViewFragment
            String frag1tag = TAG_WEB_FRAG;
            String frag2tag = TAG_FRAG_2;
            // If neither viewport 1 nor viewport 2 is a web view, viewport 1 still gets
            // TAG_WEB_FRAG. getWebFrag then returns null, but the tag lookup above finds the
            // fragment, so later calls without a URL rebuild nothing.
            if (!(frag1 instanceof WebViewFragment) && frag2 instanceof WebViewFragment)
            {
                frag1tag = TAG_FRAG_1;
                frag2tag = TAG_WEB_FRAG;
            }

            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            // Slide-up animations apply to the entering content and the leaving content.
            tx.setCustomAnimations(R.anim.slide_up_from_botton, R.anim.slide_up_out_of_screen);
            // remove existing ScreenViewFragment
            Fragment oldScreenSaverFrag = getSupportFragmentManager().findFragmentByTag(TAG_SCREEN_FRAG);
            if (oldScreenSaverFrag != null) {
                tx.remove(oldScreenSaverFrag);
            }
            // remove existing BlankFragment
            frag = getSupportFragmentManager().findFragmentByTag(TAG_BLANK_FRAG);
            if (frag != null) {
                tx.remove(frag);
            }
            // remove existing ScreenViewFragment
            frag = getSupportFragmentManager().findFragmentByTag(TAG_SCREEN_FRAG);
            if (frag != null) {
                tx.remove(frag);
            }
            // add viewport frag
            tx.replace(findViewById(R.id.host_frag_holder_1) != null ? R.id.host_frag_holder_1 : R.id.host_frag_holder, frag1, frag1tag);
            if (frag2 != null) {
                tx.replace(R.id.host_frag_holder_2, frag2, frag2tag);
            }
            if (frag3 != null) {
                tx.replace(R.id.host_frag_holder_3, frag3, TAG_FRAG_3);
            }

            tx.commitAllowingStateLoss();
            AppContext.setVolumeAsConfigured(this);
        }
    }

    /**
     * Any Throwable from the autoplay check is logged and reported as false, so showWebFrag goes
     * on to the web view.
     */
    private boolean showAutoplayFrag() {
        try {
            return showAutoplayFragInternal();
        } catch (Throwable ex) {
            Log.e(LOG_TAG, "showAutoplayFrag failed", ex);
            return false;
        }
    }
    private boolean showAutoplayFragInternal() {

        Log.d(LOG_TAG, "showAutoplayFragInternal");

        // Autoplay runs only when the autoplay viewport names a file and the local source finds at
        // least one item; a missing source is set to local-dir before the lookup.
        ViewportSettings vpas = InternalSettings.get(this).getViewport("autoplay");
        if (vpas.getSource() == null) vpas.setSource("local-dir");
        if (!TextUtils.isEmpty(vpas.getFile())) {
            List<SequenceItem> items = LocalSequenceItemSource.getItems(this, vpas);
            Log.d(LOG_TAG, "showAutoplayFragInternal " + items.size() + " items");
            if (items.size() == 0) return false;

            Fragment frag;
            frag = getSupportFragmentManager().findFragmentByTag(TAG_AUTOPLAY_FRAG);
            // Because TAG_AUTOPLAY_FRAG has the same value as TAG_SCREEN_FRAG, a screensaver
            // already on screen also counts as autoplay running; the method then returns true
            // without replacing it.
            if (frag != null) {
                return true;
            } else {
                // Before a new autoplay starts, the cached autoplay items are emptied and the
                // autoplay preparer is reset.
                ScreenSaverCache.setSequenceItems(this, "autoplay", new ArrayList<>()); // reset local items
                ImagePreparer.resetOne("autoplay");
            }

            // The first item's type picks the fragment: a video gives VideoViewFragment, and
            // anything else gives ScreenViewFragment.
            Fragment newScreen = SequenceItem.TYPE_VIDEO.equals(items.get(0).type) ? new VideoViewFragment() : new ScreenViewFragment();
            Bundle args = new Bundle();
            args.putString("viewport", "autoplay");
            newScreen.setArguments(args);
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.setCustomAnimations(R.anim.slide_down_from_top, R.anim.slide_down_from_botton);
            // remove other open fragments # remove visible WebViewFragment
            if (getSupportFragmentManager().getFragments() != null) {
                // Every added fragment except the camera and touch-me overlays is removed, which
                // clears all viewports before autoplay fills host_frag_holder.
                for (Fragment oldfrag : getSupportFragmentManager().getFragments()) {
                    if (oldfrag != null && oldfrag.isAdded() && !(oldfrag instanceof CameraFragment) && !(oldfrag instanceof TouchMeFragment)) {
                        tx.remove(oldfrag);
                    }
                }
            }
            tx.replace(R.id.host_frag_holder, newScreen, TAG_SCREEN_FRAG);
            tx.commitAllowingStateLoss();

            return true;
        }

        return false;
    }

    /**
     * Adds the blank fragment when blanking is due and reports the resulting state. It never
     * removes the blank fragment itself; on DID_STOP_BLANK_NEED_TO_SHOW_SOMETHING_AGAIN the caller
     * must replace it.
     */
    private ShowBlankState showBlankFrag() {
        ShowBlankState state;
        if (shouldBlankScreen()) {
            if (isBlankScreen()) {
                Log.d(LOG_TAG, "showBlankFrag -> BLANK_AND_STAY_BLANK"); // blank and already blanked
                state = ShowBlankState.BLANK_AND_STAY_BLANK;
            } else {
                Fragment newScreen = new BlankFragment();
                FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
                tx.setCustomAnimations(R.anim.slide_down_from_top, R.anim.slide_down_from_botton);
                // remove other open fragments # remove visible WebViewFragment
                if (getSupportFragmentManager().getFragments() != null) {
                    for (Fragment oldfrag : getSupportFragmentManager().getFragments()) {
                        // do not remove CameraFragment
                        if (oldfrag != null && oldfrag.isAdded() && !(oldfrag instanceof CameraFragment) && !(oldfrag instanceof TouchMeFragment)) {
                            tx.remove(oldfrag);
                        }
                    }
                }
                tx.replace(R.id.host_frag_holder, newScreen, TAG_BLANK_FRAG);
                tx.commitAllowingStateLoss();
                Log.d(LOG_TAG, "showBlankFrag -> DID_BLANK"); // blank
                state = ShowBlankState.DID_BLANK;
            }
        } else {
            if (isBlankScreen()) {
                Log.d(LOG_TAG, "showBlankFrag -> DID_STOP_BLANK_NEED_TO_SHOW_SOMETHING_AGAIN"); // stop blank
                state = ShowBlankState.DID_STOP_BLANK_NEED_TO_SHOW_SOMETHING_AGAIN;
            } else {
                Log.d(LOG_TAG, "showBlankFrag -> NOT_BLANK"); // not blanked
                state = ShowBlankState.NOT_BLANK;
            }
        }
        return state;
    }

    /**
     * Compares minutes since midnight with the off and on times. When off comes before on, blank
     * lasts from off up to on: off 12:00 = 720 and on 13:00 = 780 blank minutes 720 to 779.
     * Otherwise the period wraps midnight: off 22:00 = 1320 and on 06:00 = 360 blank from 1320 on
     * or before 360. Equal times blank every minute of the day.
     */
    private boolean shouldBlankScreen() {
        boolean blank = false;
        InternalSettings iset = InternalSettings.get(getApplicationContext());
        if (iset.useScreenTime()) {
            // check off/on conditions
            Calendar nowCal = Calendar.getInstance();
            int now = nowCal.get(Calendar.HOUR_OF_DAY) * 60 + nowCal.get(Calendar.MINUTE);
            int offMin = iset.getTimeScreenOffHour() * 60 + iset.getTimeScreenOffMinute();
            int onMin = iset.getTimeScreenOnHour() * 60 + iset.getTimeScreenOnMinute();
            if (offMin < onMin) {
                blank = now >= offMin && now < onMin;
            } else {
                blank = now >= offMin || now < onMin;
            }
        }
        return blank;
    }

    /**
     * The presence of the blank fragment under its tag is the only record of the blanked state.
     */
    private boolean isBlankScreen() {
        return getSupportFragmentManager().findFragmentByTag(HostActivity.TAG_BLANK_FRAG) != null;
    }

    /**
     * Brings up the screensaver one step per call. Without cached items it starts an ImageProvider
     * fetch; with items but nothing to show it starts ImagePreparer; after that it adds a
     * ScreenViewFragment if none is shown. The first two steps set mShowScreenView so their
     * callbacks call this method again. Below Lollipop, or with the screensaver off, nothing
     * follows the blank check.
     */
    public void showScreenFrag() {
        if (isDestroyed()) return;

        // BLANK
        ShowBlankState blankState = showBlankFrag();
        if (blankState == ShowBlankState.BLANK_AND_STAY_BLANK || blankState == ShowBlankState.DID_BLANK) {
            return;
        }

        // Cleared first, so the flag stays set only when this call leaves work pending.
        mShowScreenView = false;

        // SCREENSAVER
        ScreenSaverSettings settings = ScreenSaverSettings.get(getApplicationContext());
        if (settings.isUseScreenSaver() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<SequenceItem> images = ScreenSaverCache.getSequenceItems(getApplicationContext(), "screensaver");
            if (images == null || images.size() == 0) {
                Utils.printDebugMessage(this.getClass().getSimpleName(), "showScreenFrag - update images");
                mShowScreenView = true;
                // A new fetch starts only if none is running; the flag is set in either case.
                if (!ImageProvider.IS_WORKING) {
                    new ImageProvider(getApplicationContext(), "screensaver", null).update(mImageProviderCallback);
                }
            } else if (!ImagePreparer.get("screensaver").hasSomethingToShow()) {
                Utils.printDebugMessage(this.getClass().getSimpleName(), "showScreenFrag - prepare images");
                mShowScreenView = true;
                if (!ImagePreparer.get("screensaver").isWorking()) {
                     ImagePreparer.get("screensaver").prepareInfo(mImagePrepareCallback, false, getApplicationContext(), null);
                }
            } else {
                Fragment frag = getSupportFragmentManager().findFragmentByTag(TAG_SCREEN_FRAG);
                if (frag == null) {
                    ScreenViewFragment newScreen = new ScreenViewFragment();
                    Bundle args = new Bundle();
                    args.putString("viewport", "screensaver");
                    newScreen.setArguments(args);
                    FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
                    tx.setCustomAnimations(R.anim.slide_down_from_top, R.anim.slide_down_from_botton);
                    // remove other open fragments # remove visible WebViewFragment
                    if (getSupportFragmentManager().getFragments() != null) {
                        for (Fragment oldfrag : getSupportFragmentManager().getFragments()) {
                            // do not remove CameraFragment
                            if (oldfrag != null && oldfrag.isAdded() && !(oldfrag instanceof CameraFragment) && !(oldfrag instanceof TouchMeFragment)) {
                                tx.remove(oldfrag);
                            }
                        }
                    }
                    tx.replace(R.id.host_frag_holder, newScreen, TAG_SCREEN_FRAG);
                    tx.commitAllowingStateLoss();

                    // Once the screensaver is committed, a stale camera is restarted.
                    restartCameraIfStale();
                }
            }
        }
    }

    /**
     * Handles key downs only. Volume or dpad up and down raise separate counters, but if the
     * counters already differ by more than one, the pressed one restarts at 0. For example, with
     * up=3 and down=1, the next down press sets down to 0, so only alternating presses reach the
     * wizard. Left, right and center/Enter step through or show info on the screensaver.
     */
    private void processKeyEvent(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            boolean countsTooDifferent = Math.abs(mCountDown - mCountUp) > 1;
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    mCountDown = countsTooDifferent ? 0 : mCountDown + 1;
                    showWebFrag();
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_DPAD_UP:
                    mCountUp = countsTooDifferent ? 0 : mCountUp + 1;
                    showWebFrag();
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    ScreenViewFragment frag = getScreenFrag();
                    if (frag != null) {
                        frag.showNext();
                    }
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    ScreenViewFragment frag = getScreenFrag();
                    if (frag != null) {
                        frag.showPrev();
                    }
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER: {
                    ScreenViewFragment frag = getScreenFrag();
                    if (frag != null) {
                        frag.showInfo();
                    }
                    break;
                }
            }

            // Both counters at 6 or more, meaning twelve alternating presses with each gap under a
            // second, run the wizard at once on this thread.
            if (mCountUp >= 3 * 2 && mCountDown >= 3 * 2) {
                mStartWizard.run();
            }

            // Restarts the one-second window after which the counters and the typed text reset.
            mHandler.removeCallbacks(mResetKeyCounts);
            mHandler.postDelayed(mResetKeyCounts, 1000);

            WebViewFragment wv = getWebFrag();
            if (wv != null) {
                wv.onAnyKey();
            }
        }
    }

    /**
     * Every key or touch restarts both idle timers; with screensaver timeout 0, this shows the
     * screensaver immediately because scheduleScreenView skips the delay.
     */
    private void onAnyUserInteraction() {
        scheduleScreenView();
        scheduleTouchMeView(false);
    }

    /**
     * The screensaver timeout is in minutes: 5 becomes 300 seconds.
     */
    private void scheduleScreenView() {
        ScreenSaverSettings settings = ScreenSaverSettings.get(this);
        scheduleScreenView(settings.getTimeout() * 60);
    }

    /**
     * Delays the screensaver by timeoutSeconds and blocks it until then, even if the timer fires
     * earlier: 30 sets a not-before date 30000 ms ahead. The web view schedules a start page
     * reload after the same delay.
     */
    public void scheduleScreenViewNotBefore(long timeoutSeconds) {
        scheduleScreenView(timeoutSeconds);
        screensaverNotBeforeDate = new Date();
        screensaverNotBeforeDate.setTime(screensaverNotBeforeDate.getTime() + 1000 * timeoutSeconds);
        WebViewFragment wf = getWebFrag();
        if (wf != null) wf.scheduleLoadStartPage(timeoutSeconds); // start delay for online check same as for screensaver
    }

    /**
     * Does nothing when the screensaver is off. A positive delay replaces any earlier post and
     * also clears mShowScreenView, so images that arrive during use do not bring up the
     * screensaver; zero or less shows it now.
     */
    private void scheduleScreenView(long timeoutSeconds) {
        ScreenSaverSettings settings = ScreenSaverSettings.get(this);
        if (settings.isUseScreenSaver()) {
            mHandler.removeCallbacks(mStartScreenView);
            if (timeoutSeconds > 0) {
                mShowScreenView = false;
                mHandler.postDelayed(mStartScreenView, 1000 * timeoutSeconds);
            } else {
                showScreenFrag();
            }
        }
    }

    /**
     * Restarts the touch-me timer. The first showing waits getTouchMe2Timeout seconds, and each
     * showing after a hide waits getTouchMe2Repeat seconds; a delay of 0 or less schedules
     * nothing.
     */
    private void scheduleTouchMeView(boolean isRepeat) {
        mHandler.removeCallbacks(mShowTouchMeNow);
        InternalSettings iset = InternalSettings.get(this);
        if (iset.useTouchMe2()) {
            int touchMe2Delay = isRepeat ? iset.getTouchMe2Repeat() : iset.getTouchMe2Timeout();
            if (touchMe2Delay > 0) {
                mHandler.postDelayed(mShowTouchMeNow, touchMe2Delay * 1000);
            }
        }
    }

    /**
     * Shows or hides the touch-me fragment in touchme_wrap, creating it on first use; while the
     * screen is blanked it always hides. Hiding also schedules the next showing with the repeat
     * delay.
     */
    public void showTouchMeViewNow(boolean show) {
        if (isDestroyed() || isFinishing()) return;
        Log.d(LOG_TAG, "showTouchMeViewNow " + show);
        if (isBlankScreen()) {
            show = false; // never show when blanked
        }

        // The transaction is begun before the lookup, so a newly created fragment is added and
        // then shown or hidden in the same commit.
        FragmentTransaction tr = getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in_fast, R.anim.fade_out_fast);

        TouchMeFragment existingFrag = (TouchMeFragment) getSupportFragmentManager().findFragmentByTag(TAG_TOUCHME_FRAG);
        if (existingFrag == null) {
            existingFrag = new TouchMeFragment();
            tr.replace(R.id.touchme_wrap, existingFrag, TAG_TOUCHME_FRAG);
        }

        if (show) {
            tr.show(existingFrag);
            existingFrag.start();
        } else {
            tr.hide(existingFrag);
            existingFrag.stop();
            scheduleTouchMeView(true);
        }

        tr.commitAllowingStateLoss();
    }

    /**
     * Switches lock task mode only when the current state differs and the package is permitted.
     * Entering it also makes this the home activity; leaving drops that role only when the app is
     * an active admin and the device owner. On an exception it calls itself with the configured
     * value, which returns at once when the state already matches that value.
     */
    private void setKioskMode(boolean on) {
        if (Utils.isInLockTaskMode(getApplicationContext()) != on) {
            if (dpm.isLockTaskPermitted(this.getPackageName())) {
                try {
                    if (on) {
                        startLockTask();
                        AdminReceiver.becomeHomeActivity(HostActivity.this);
                    } else {
                        stopLockTask();
                        if (dpm.isAdminActive(deviceAdmin) && dpm.isDeviceOwnerApp(getPackageName())) {
                            AdminReceiver.unbecomeHomeActivity(HostActivity.this);
                        }
                    }
                } catch (Exception e) {
                    // try to switch back
                    Utils.printDebugMessage(LOG_TAG, "setKioskMode Error", e);
                    setKioskMode(InternalSettings.get(getApplicationContext()).isActivateKioskMode());
                }
            } else {
                Utils.printDebugMessage(LOG_TAG, "setKioskMode isLockTaskPermitted=false");
            }
        }
    }

    /**
     * Maps the layout setting to a layout resource; null, "default" and unknown names fall back to
     * activity_host, since containsKey is false for them.
     */
    @LayoutRes
    private static int getActivityLayoutForLayout(String layout) {
        Map<String, Integer> map = new HashMap<>();
        map.put("v_1_1", R.layout.activity_host_dual_v);
        map.put("v_169_x", R.layout.activity_host_dual_v_169_x);
        map.put("v_x_169", R.layout.activity_host_dual_v_x_169);
        map.put("h_1_1", R.layout.activity_host_dual_h);
        map.put("h_916_x", R.layout.activity_host_dual_h_916_x);
        map.put("h_x_916", R.layout.activity_host_dual_h_x_916);
        map.put("triple_framed_169", R.layout.activity_host_triple_framed_169);
        return map.containsKey(layout) ? map.get(layout) : R.layout.activity_host;
    }

    /**
     * Maps a viewport mode to its fragment type; any other mode, null included, throws an Error
     * instead of returning a value.
     */
    private static Fragment createFragmentForMode(String mode) {
        Fragment fragment;
        if ("mediaplayer".equals(mode)) {
            fragment = new VideoViewFragment();
        } else if ("slideshow".equals(mode)) {
           fragment = new ScreenViewFragment();
        } else if ("web".equals(mode)) {
            fragment = new WebViewFragment();
        } else if ("camera".equals(mode)) {
            fragment = new CameraFragment();
        } else {
            throw new Error("createFragmentForMode not implemented for " + mode);
        }
        return fragment;
    }

    /**
     * Below Android M the base context is wrapped so that AUDIO_SERVICE lookups go through the
     * application context; M and later use the context unchanged.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // avoid AudioManager holding on to the activity context
            super.attachBaseContext(AudioServiceFixMemLeakContext.getContext(newBase));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    // hands out the audio service from the application context instead of the activity context
    private static class AudioServiceFixMemLeakContext extends ContextWrapper {

        public AudioServiceFixMemLeakContext(Context base) {
            super(base);
        }

        public static ContextWrapper getContext(Context base) {
            return new AudioServiceFixMemLeakContext(base);
        }

        /**
         * Only AUDIO_SERVICE is redirected; every other service name comes from the wrapped
         * context.
         */
        @Override
        public Object getSystemService(String name) {
            return Context.AUDIO_SERVICE.equals(name) ?
                    getApplicationContext().getSystemService(name) :
                    super.getSystemService(name);
        }
    }
}
