/*
 * Guards the wizard behind a password. Each time the step becomes visible it shows the
 * installation id, clears the input and arms a 20-second inactivity timer that closes the
 * activity. Every edit of the activation field restarts that timer through the text watcher, and
 * leaving the step removes both the watcher and the pending timer. When the stepper calls nextIf,
 * an empty entry closes the activity. A non-empty entry is checked against the stored password
 * settings, or against the stored activation key if no password settings exist, and the third
 * failed attempt since the step became visible also closes the activity.
 */
package de.selnora.android.et4pagesstick.wizard;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.ixriria.materialstepper.AbstractStep;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.monitoring.Monitoring;
import de.selnora.android.et4pagesstick.settings.AllSettings;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.util.Utils;

import io.nayuki.qrcodegen.QrCode;

/**
 * Wizard-Step on which the user can enter activation-password
 */
public class StepSecure extends AbstractStep {
    /**
     * Inactivity delay in milliseconds, shared by the first post in onStepVisible and each repost
     * from the text watcher.
     */
    static int FINISH_AFTER_NO_ACTION   =   20000; // 20sec

    TextInputLayout mEditActivation;
    ImageView imgInstallationIdQrCode;
    TextView mTxtInstallationId;
    /**
     * Counts checked non-empty entries since the step last became visible; onStepVisible resets it
     * to 0.
     */
    int mTimesTryed;

    /**
     * The inactivity Runnable is posted and removed through this one Handler instance, so
     * removeCallbacks can find the pending post.
     */
    Handler mHandler = new Handler();

    private Runnable mFinishNoAction = new Runnable() {
        @Override
        public void run() {
            // The timer can fire after the step is no longer shown; this check keeps it from
            // closing the activity in that case.
            if (isVisible()) {
                getActivity().finish();
            }
        }
    };

    private TextWatcher mEditActivationTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Removing before reposting keeps a single pending timeout. For example, with the step
            // shown at 0s, typing at 5s moves the deadline to 25s, and typing again at 12s moves
            // it to 32s.
            mHandler.removeCallbacks(mFinishNoAction);
            mHandler.postDelayed(mFinishNoAction, FINISH_AFTER_NO_ACTION);
        }
    };

    @Override
    public String name() {
        // The step title comes from the fragment arguments; a missing key gives an empty title.
        return getArguments().getString("key_name", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for container fragment
        View v = inflater.inflate(R.layout.wizard_step, container, false);
        // Inflate the layout holding the content
        View child = inflater.inflate(R.layout.wizard_step_holder_secure, container, false);
        @SuppressWarnings("ConstantConditions")
        FrameLayout holder = (FrameLayout) v.findViewById(R.id.holder_content);
        // The step-specific content goes into the shared step frame, so the outer layout stays the
        // same as in the other wizard steps.
        holder.addView(child);

        mEditActivation = (TextInputLayout)child.findViewById(R.id.edit_wizard_secure_activation);
        mTxtInstallationId = (TextView)child.findViewById(R.id.txt_wizard_internet_installation_id);
        imgInstallationIdQrCode = (ImageView)child.findViewById(R.id.edit_wizard_secure_qrcode);

        // Tapping the installation id renders it, appended to a fixed prefix, as a QR bitmap, and
        // only then makes the image view visible.
        mTxtInstallationId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String instId = AllSettings.getInstallationId(getContext());
                QrCode qr = QrCode.encodeText("https://qr.example/s/" + instId, QrCode.Ecc.MEDIUM);
                Bitmap img = qr.toImage(4, 1, 0xffffffff, 0x00000000);
                imgInstallationIdQrCode.setImageBitmap(img);
                imgInstallationIdQrCode.setVisibility(View.VISIBLE);
            }
        });

        // Both the activity and the continue button are checked for null before focus is
        // requested.
        if (getActivity() != null) {
            View w = getActivity().findViewById(R.id.continueButton);
            if (w != null) {
                w.requestFocus();
            }
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStepVisible() {
        // The timeout starts before any typing, so a step left untouched also closes after 20
        // seconds.
        mHandler.postDelayed(mFinishNoAction, FINISH_AFTER_NO_ACTION);

        mTxtInstallationId.setText(AllSettings.getInstallationId(getContext()));
        // Each showing of the step grants three fresh attempts.
        mTimesTryed = 0;

        // The field is cleared before the watcher is attached, so this reset does not count as
        // user activity and does not restart the timer.
        Utils.setTextInInputLayout("", mEditActivation);
        Utils.addTextWatcherInInputLayout(mEditActivationTextWatcher, mEditActivation);

        if (getActivity() != null) {
            View w = getActivity().findViewById(R.id.continueButton);
            if (w != null) {
                w.requestFocus();
            }
        }
        Monitoring.getInstance().pingAll(getContext(), "wizard");
    }

    @Override
    public void onStepInVisible() {
        // This removal pairs with the add in onStepVisible, so the watcher is not registered twice
        // on the next showing.
        Utils.removeTextWatcherInInputLayout(mEditActivationTextWatcher, mEditActivation);
        mHandler.removeCallbacks(mFinishNoAction);
    }

    @Override
    public boolean nextIf() {
        // Returning true lets the stepper advance; false keeps the user on this step with the
        // field's error text set.
        boolean ret = false;
        String passwd = Utils.getTextFromInputLayout(mEditActivation);
        // An empty entry closes the activity and is not counted as an attempt.
        if (TextUtils.isEmpty(passwd)) {
            getActivity().finish();
        }
        else {
            mTimesTryed++;
            ret = checkPassword(passwd);
            // A correct entry clears any earlier error text.
            mEditActivation.setError(ret ? null : getString(R.string.wizard_secure_edit_error));
            // Example: three wrong entries give mTimesTryed 1, 2 and 3, and the activity closes on
            // the third. A correct entry on the third try advances instead.
            if (mTimesTryed == 3 && ! ret) {
                // finish after three errors
                getActivity().finish();
            }
        }
        return ret;
    }

    @Override
    public String error() {
        return null;
    }

    /**
     * Stored password settings take precedence and do the matching. Only when none exist must the
     * entry equal the activation key exactly, using case-sensitive String.equals.
     */
    private boolean checkPassword(String passwd) {
        boolean ret;
        InternalSettings iset = InternalSettings.get(getContext());
        if (iset.getPassword() != null) {
            ret = iset.getPassword().passwordMatches(passwd);
        }
        else {
            ret = passwd.equals(iset.getActivationKey());
        }
        return ret;
    }

}
