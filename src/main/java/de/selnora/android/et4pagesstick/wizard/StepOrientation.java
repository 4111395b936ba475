/*
 * Sets screen orientation and, on rooted devices, display density as one wizard step. A checkbox
 * switches between automatic rotation, stored as -1, and a fixed rotation taken from the current
 * display. A rotate button turns the fixed rotation a quarter turn on from the system
 * USER_ROTATION, saving it to InternalSettings and applying it through Utils. The density controls
 * stay hidden until the show button, which is visible only when hasRootCached is true, loads the
 * current value; set and reset go through SystemSettingsHelper's promise-returning calls. The step
 * never blocks moving on.
 */
package de.selnora.android.et4pagesstick.wizard;

import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.github.ixriria.materialstepper.AbstractStep;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.settings.SystemSettingsHelper;
import de.selnora.android.et4pagesstick.util.Utils;

import org.jdeferred.DoneCallback;

public class StepOrientation extends AbstractStep {

    ImageButton mBtnOrientation;
    CheckBox mChkOrientationAuto;
    ViewGroup mGrpDpi;
    TextInputLayout mTxtDpi;
    Button mBtnDpiShow;

    @Override
    public String name() {
        return getArguments().getString("key_name", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wizard_step, container, false);

        View step = inflater.inflate(R.layout.wizard_step_holder_orientation, container, false);
        FrameLayout holder = (FrameLayout) rootView.findViewById(R.id.holder_content);
        holder.addView(step);

        mChkOrientationAuto = (CheckBox) step.findViewById(R.id.check_wizard_orientation_auto);
        mBtnOrientation = (ImageButton) step.findViewById(R.id.btn_wizard_orientation_rotate);
        mBtnDpiShow = (Button)step.findViewById(R.id.wizard_dpi_show);
        mGrpDpi = (ViewGroup)step.findViewById(R.id.wizard_dpi_group);
        mTxtDpi = (TextInputLayout) step.findViewById(R.id.edit_wizard_dpi);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mChkOrientationAuto.setOnCheckedChangeListener(mCheckChangedListener);
        mBtnOrientation.setOnClickListener(mClickListener);
        // The listener is attached first, so if the stored value is -1, checking the box fires it
        // and reapplies automatic orientation.
        mChkOrientationAuto.setChecked(InternalSettings.get(getContext()).getSurfaceOrientation() == -1);

        mBtnDpiShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The show button hides at once so the density is not fetched twice. The field and
                // group appear only when the asynchronous read completes.
                mBtnDpiShow.setVisibility(View.GONE);
                SystemSettingsHelper.getDisplayDensity().then(new DoneCallback<Integer>() {
                    @Override
                    public void onDone(Integer dpi) {
                        Utils.setTextInInputLayout(dpi.toString(), mTxtDpi);
                        mGrpDpi.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        view.findViewById(R.id.wizard_dpi_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strDpi = Utils.getTextFromInputLayout(mTxtDpi);
                int dpi;
                try {
                    // Input that is not a number is ignored without a message.
                    dpi = Integer.parseInt(strDpi);
                } catch (Exception ex) {
                    return;
                }
                // The valid range is 50 to 600 inclusive. For example, 640 is rejected with a
                // toast.
                if (dpi < 50 || dpi > 600) {
                    Toast.makeText(getActivity(), "DPI Wert muss zwischen 50 und 600 liegen", Toast.LENGTH_LONG).show();
                    return;
                }
                // The completion of the density change is not acted on.
                SystemSettingsHelper.setDisplayDensity(dpi).then(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void aVoid) {

                    }
                });
            }
        });

        view.findViewById(R.id.wizard_dpi_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SystemSettingsHelper.resetDisplayDensity().then(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void aVoid) {

                    }
                });
            }
        });
    }

    @Override
    public void onStepVisible() {
        super.onStepVisible();
        // Visibility follows the cached root check each time the step becomes visible.
        mBtnDpiShow.setVisibility(SystemSettingsHelper.hasRootCached() ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onResume() {
        super.onResume();

        // On resume the button is refreshed only while the step is shown to the user.
        if (getUserVisibleHint()) {
            mBtnDpiShow.setVisibility(SystemSettingsHelper.hasRootCached() ? View.VISIBLE : View.GONE);
        }
    }




    @Override
    public boolean nextIf() {
        return true;
    }

    private CompoundButton.OnCheckedChangeListener mCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // While automatic rotation is checked, the rotate button is disabled and -1 is stored
            // and applied. Unchecking it stores and locks the current display rotation.
            mBtnOrientation.setEnabled(!b);
            mBtnOrientation.setFocusable(!b);
            InternalSettings.get(getContext()).setSurfaceOrientation(b ? -1 : getActivity().getWindowManager().getDefaultDisplay().getRotation());
            Utils.setScreenOrientation(!b ? getActivity().getWindowManager().getDefaultDisplay().getRotation() : -1, getContext());
        }
    };

    /**
     * Maps USER_ROTATION 0→90°, 1→180°, 2→270° and 3→0°, storing the new rotation and applying it.
     * A missing setting (-1) or any other value does nothing.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // rotate a quarter turn further from the current system rotation
            switch (Settings.System.getInt(getContext().getContentResolver(), android.provider.Settings.System.USER_ROTATION, -1)) {
                case 0:
                    InternalSettings.get(getContext()).setSurfaceOrientation(Surface.ROTATION_90);
                    Utils.setScreenOrientation(Surface.ROTATION_90, getContext());
                    break;
                case 1:
                    InternalSettings.get(getContext()).setSurfaceOrientation(Surface.ROTATION_180);
                    Utils.setScreenOrientation(Surface.ROTATION_180, getContext());
                    break;
                case 2:
                    InternalSettings.get(getContext()).setSurfaceOrientation(Surface.ROTATION_270);
                    Utils.setScreenOrientation(Surface.ROTATION_270, getContext());
                    break;
                case 3:
                    InternalSettings.get(getContext()).setSurfaceOrientation(Surface.ROTATION_0);
                    Utils.setScreenOrientation(Surface.ROTATION_0, getContext());
                    break;
            }
        }
    };

}
