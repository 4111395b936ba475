/*
 * A settings wizard step for choosing a screen layout, up to three viewports, a screensaver
 * activation code and an autoplay directory, all kept in InternalSettings. onCreateView binds the
 * widgets, and onViewCreated finds the three child viewport fragments, fills the layout spinner
 * and wires the directory buttons. onStart loads the stored settings into the UI once, and
 * onResume attaches the spinner and save listeners. Saving runs five promises together, checks the
 * viewports the chosen layout needs, writes everything back and finishes the hosting activity.
 */
package de.selnora.android.et4pagesstick.wizard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ixriria.materialstepper.AbstractStep;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.settings.ViewportSettings;
import de.selnora.android.et4pagesstick.util.ActivationCodeToUrl;
import de.selnora.android.et4pagesstick.util.SimpleSpinnerItem;
import de.selnora.android.et4pagesstick.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

public class StepAdvancedLayout extends AbstractStep {


    /**
     * Tags the directory picker request so that onActivityResult can tell its result from others.
     */
    private static final int REQUEST_CODE_AUTOPLAY_DIR = 46;

    Spinner layoutSpinner;
    TextInputLayout layoutRatioTextInput;
    Button saveButton;
    TextView txtChecking;
    /**
     * The child viewport fragments get the keys "1", "2" and "3", the same keys load and save pass
     * to getViewport and setViewport; which of them are visible depends on the selected layout.
     */
    AdvancedLayoutViewportFragment vpfrag1, vpfrag2, vpfrag3;
    TextInputLayout screensaverCodeTextInput;
    Button btnAutoplayChooseDir;
    Button btnAutoplayClearDir;
    /**
     * A document tree URI string from the picker; null or empty means no autoplay directory. It is
     * set by load, by the picker result and by the clear button.
     */
    String autoplayDirectory;

    /**
     * Makes load run only once per fragment instance, so a later onStart, such as after returning
     * from the directory picker, does not overwrite unsaved edits with stored settings.
     */
    boolean didLoad = false;

    @Override
    public String name() {
        // Reads the step title from the fragment arguments and falls back to an empty string if
        // "key_name" is absent.
        return getArguments().getString("key_name", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View child = inflater.inflate(R.layout.wizard_step_holder_advanced_layout, container, false);

        layoutSpinner = (Spinner) child.findViewById(R.id.spinner_layout);
        layoutRatioTextInput = (TextInputLayout) child.findViewById(R.id.layout_ratio);
        saveButton = (Button) child.findViewById(R.id.btn_save);
        txtChecking = (TextView) child.findViewById(R.id.txt_checking);
        screensaverCodeTextInput = (TextInputLayout) child.findViewById(R.id.screensaver_code);
        btnAutoplayChooseDir = (Button) child.findViewById(R.id.autoplay_choose_dir);
        btnAutoplayClearDir = (Button) child.findViewById(R.id.autoplay_clear_dir);

        return child;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These fragments are declared inside the inflated layout, so the child fragment manager
        // can only return them once the view exists.
        vpfrag1 = (AdvancedLayoutViewportFragment) getChildFragmentManager().findFragmentById(R.id.vp1_fragment);
        vpfrag2 = (AdvancedLayoutViewportFragment) getChildFragmentManager().findFragmentById(R.id.vp2_fragment);
        vpfrag3 = (AdvancedLayoutViewportFragment) getChildFragmentManager().findFragmentById(R.id.vp3_fragment);

        vpfrag1.viewportId = "1";
        vpfrag2.viewportId = "2";
        vpfrag3.viewportId = "3";

        //
        //   setup spinner for layouts
        //

        List<SimpleSpinnerItem> layouts = new ArrayList<>();
        // The first argument is the value stored as the layout setting; "default" comes first
        // because load falls back to position 0 for an unknown stored layout.
        layouts.add(new SimpleSpinnerItem("default", getString(R.string.wizard_adv_layout_default)));
        layouts.add(new SimpleSpinnerItem("single", getString(R.string.wizard_adv_layout_single))
                .setIconId(R.drawable.ic_layout_single)
        );
        layouts.add(new SimpleSpinnerItem("v_169_x", getString(R.string.wizard_adv_layout_v_169_x))
                .setIconId(R.drawable.ic_layout_v_169_x)
        );
        layouts.add(new SimpleSpinnerItem("v_1_1", getString(R.string.wizard_adv_layout_v))
                .setIconId(R.drawable.ic_layout_v)
        );
        layouts.add(new SimpleSpinnerItem("v_x_169", getString(R.string.wizard_adv_layout_v_x_169))
                .setIconId(R.drawable.ic_layout_v_x_169)
        );
        layouts.add(new SimpleSpinnerItem("h_916_x", getString(R.string.wizard_adv_layout_h_916_x))
                .setIconId(R.drawable.ic_layout_h_916_x)
        );
        layouts.add(new SimpleSpinnerItem("h_1_1", getString(R.string.wizard_adv_layout_h))
                .setIconId(R.drawable.ic_layout_h)
        );
        layouts.add(new SimpleSpinnerItem("h_x_916", getString(R.string.wizard_adv_layout_h_x_916))
                .setIconId(R.drawable.ic_layout_h_x_916)
        );
        layouts.add(new SimpleSpinnerItem("triple_framed_169", getString(R.string.wizard_adv_layout_triple_framed_169))
                .setIconId(R.drawable.ic_layout_triple_framed_169)
        );

        // The custom adapter lets the normal ArrayAdapter draw each row and then adds the item's
        // icon.
        ArrayAdapter<SimpleSpinnerItem> layoutsAdapter = new SimpleSpinnerItemWithIconAdapter(getContext(), R.layout.spinner_dropdown_item_icon, android.R.id.text1, layouts);
        layoutSpinner.setAdapter(layoutsAdapter);


        btnAutoplayChooseDir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system picker for a whole directory tree; the chosen URI comes back in
                // onActivityResult under REQUEST_CODE_AUTOPLAY_DIR.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, REQUEST_CODE_AUTOPLAY_DIR);
            }
        });
        btnAutoplayClearDir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After clearing, save stores an autoplay entry with no file and no source.
                autoplayDirectory = null;
                updateUI();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!didLoad) {
            load();
            didLoad = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listeners are attached here, after onStart has run load and made the first
        // selection.
        layoutSpinner.setOnItemSelectedListener(onSpinnerItemSelected);
        saveButton.setOnClickListener(onSaveClick);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private final AdapterView.OnItemSelectedListener onSpinnerItemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            updateUI();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            updateUI();
        }
    };

    /**
     * Visibility follows the selected layout value. "default" hides all viewports, "single" shows
     * only viewport 1, and "triple_framed_169" shows all three plus the ratio field. Every other
     * layout, such as "v_1_1", shows viewports 1 and 2. The checking text is visible while any
     * viewport fragment reports busy.
     */
    public void updateUI() {
        SimpleSpinnerItem selectedLayout = (SimpleSpinnerItem) layoutSpinner.getSelectedItem();

        boolean isDefault = selectedLayout.getValue().equals("default");
        boolean single = selectedLayout.getValue().equals("single");
        boolean threeOrMore = selectedLayout.getValue().equals("triple_framed_169");

        // getView is non-null here because updateUI runs only after onViewCreated, from load, the
        // listeners or the buttons.
        vpfrag1.getView().setVisibility(isDefault ? View.GONE : View.VISIBLE);
        vpfrag2.getView().setVisibility(single || isDefault ? View.GONE : View.VISIBLE);
        vpfrag3.getView().setVisibility(threeOrMore ? View.VISIBLE : View.GONE);

        layoutRatioTextInput.setVisibility(selectedLayout.getValue().equals("triple_framed_169") ? View.VISIBLE : View.GONE);

        txtChecking.setVisibility(
                (vpfrag1.isBusy() || vpfrag2.isBusy() || vpfrag3.isBusy()) ? View.VISIBLE : View.GONE
        );

        String chooseFileText = getResources().getString(R.string.wizard_adv_choose_directory);


        // Adds only the last path segment of the directory. For example, a URI ending in
        // "primary%3AMovies%2FClips" becomes ".../primary%3AMovies/Clips" after the %2F
        // replacement, so the button shows "Clips".
        if (!TextUtils.isEmpty(autoplayDirectory)) {
            chooseFileText += " (" + FilenameUtils.getName(autoplayDirectory.replace("%2F", "/")) + ")";
        }

        btnAutoplayChooseDir.setText(chooseFileText);
    }


    /**
     * Copies stored settings into the widgets and child fragments, then refreshes visibility
     * through updateUI.
     */
    private void load() {
        InternalSettings iset = InternalSettings.get(getContext());

        // A stored layout that matches no spinner value falls back to position 0, which is
        // "default".
        if (!setSelectedSimpleSpinnerItemByValue(layoutSpinner, iset.getLayout())) {
            layoutSpinner.setSelection(0);
        }

        // The ratio is stored as a fraction and shown as a whole percent, and the cast truncates
        // it. For example, 0.75 shows "75", and 0.333 shows "33", which saves back as 0.33.
        Utils.setTextInInputLayout(String.valueOf((int) (iset.getLayoutRatio() * 100)), layoutRatioTextInput);

        vpfrag1.load(iset.getViewport("1"));
        vpfrag2.load(iset.getViewport("2"));
        vpfrag3.load(iset.getViewport("3"));

        // Only the activation code is shown for the screensaver; its URL is looked up again when
        // saving.
        ViewportSettings vsetss = iset.getViewport("screensaver");
        Utils.setTextInInputLayout(vsetss.getActivationCode(), screensaverCodeTextInput);

        ViewportSettings vsetautoplay = iset.getViewport("autoplay");
        autoplayDirectory = vsetautoplay.getFile();

        updateUI();
    }

    private final View.OnClickListener onSaveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            save();
        }
    };

    /**
     * The needs are nested: viewport 2 is required only if viewport 1 is, and viewport 3 only if
     * viewport 2 is. For example, "h_1_1" needs 1 and 2, and "triple_framed_169" needs all three.
     */
    private void save() {
        final String selectedLayout = getSelectedSimpleSpinnerItemValue(layoutSpinner);

        final boolean needVP1 = !selectedLayout.equals("default");
        final boolean needVP2 = needVP1 && !selectedLayout.equals("single");
        final boolean needVP3 = needVP2 && selectedLayout.equals("triple_framed_169");

        // Shows the checking text for the whole asynchronous save; the always callback hides it
        // again.
        txtChecking.setVisibility(View.VISIBLE);

        DeferredManager dm = new DefaultDeferredManager();
        // All five promises run at once. The combined promise resolves when every one resolves and
        // fails with a OneReject on the first rejection. Results come back in argument order:
        // indexes 0 to 2 are the viewports, 3 is the screensaver and 4 is autoplay. All three
        // viewports are saved, even those the layout does not need.
        dm.when(
                vpfrag1.saveAsync(),
                vpfrag2.saveAsync(),
                vpfrag3.saveAsync(),
                saveScreensaverAsync(),
                saveAutoplayAsync()
        )
                .then(new DoneCallback<MultipleResults>() {
                    @Override
                    public void onDone(MultipleResults result) {
                        ViewportSettings vset1 = (ViewportSettings) result.get(0).getResult();
                        ViewportSettings vset2 = (ViewportSettings) result.get(1).getResult();
                        ViewportSettings vset3 = (ViewportSettings) result.get(2).getResult();
                        ViewportSettings vsetss = (ViewportSettings) result.get(3).getResult();
                        ViewportSettings vsetap = (ViewportSettings) result.get(4).getResult();


                        // Only the viewports the layout needs must be valid. If one is not, a
                        // toast appears, nothing is written and the activity stays open.
                        if ((needVP1 && !vset1.isValid()) || (needVP2 && !vset2.isValid()) || (needVP3 && !vset3.isValid())) {
                            Toast.makeText(getContext(), R.string.wizard_adv_error_incomplete_config, Toast.LENGTH_SHORT).show();
                            return;
                        }


                        // Settings are written only after every promise has resolved and
                        // validation has passed, so a failed save leaves stored settings
                        // unchanged.
                        InternalSettings iset = InternalSettings.get(getContext());

                        iset.setLayout(selectedLayout);

                        // The field holds a percentage that is divided by 100; an empty field
                        // keeps the previously stored ratio.
                        String tmpRatio = Utils.getTextFromInputLayout(layoutRatioTextInput);
                        if (!TextUtils.isEmpty(tmpRatio)) {
                            iset.setLayoutRatio(Double.valueOf(tmpRatio) / 100);
                        }

                        // save viewport settings
                        iset.setViewport("1", vset1);
                        iset.setViewport("2", vset2);
                        // Unneeded viewport results are stored as well, so they keep whatever the
                        // fragments returned.
                        iset.setViewport("3", vset3);

                        // and the screensaver settings
                        iset.setViewport("screensaver", vsetss);

                        // and autoplay too
                        iset.setViewport("autoplay", vsetap);

                        // and save it all
                        iset.saveSettings(StepAdvancedLayout.this.getContext());

                        // then close this activity.
                        getActivity().finish();
                    }
                })
                .fail(new FailCallback<OneReject>() {
                    @Override
                    public void onFail(OneReject result) {
                        // The rejection value is cast to Exception, and its message from the first
                        // failing save is shown to the user.
                        Exception ex = (Exception) result.getReject();
                        Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                })
                .always(new AlwaysCallback<MultipleResults, OneReject>() {
                    @Override
                    public void onAlways(Promise.State state, MultipleResults resolved, OneReject rejected) {
                        // Runs after either the done or the fail callback, so the checking text is
                        // hidden on success, on failure and on an incomplete configuration alike.
                        txtChecking.setVisibility(View.GONE);
                    }
                });
    }


    /**
     * An empty code resolves at once with a blank ViewportSettings, which clears the screensaver
     * entry on save. Otherwise the code is resolved through ActivationCodeToUrl and piped into
     * slideshow settings. A failed lookup rejects this promise and so fails the whole save.
     */
    public Promise<ViewportSettings, Exception, Void> saveScreensaverAsync() {
        final String newActCode = Utils.getTextFromInputLayout(screensaverCodeTextInput);


        if (TextUtils.isEmpty(newActCode)) {
            return new DeferredObject<ViewportSettings, Exception, Void>()
                    .resolve(new ViewportSettings());
        } else {
            return ActivationCodeToUrl.deferred(getContext(), newActCode).promise()
                    .then(new DonePipe<ActivationCodeToUrl.Result, ViewportSettings, Exception, Void>() {
                        @Override
                        public Promise<ViewportSettings, Exception, Void> pipeDone(ActivationCodeToUrl.Result result) {
                            ViewportSettings vset = new ViewportSettings();
                            // The result code and its resolved long URL are stored together, so
                            // the URL need not be looked up again from the code later.
                            vset.setMode("slideshow");
                            vset.setSource("code");
                            vset.setActivationCode(result.code);
                            vset.setUrl(result.longUrl.toString());
                            return new DeferredObject<ViewportSettings, Exception, Void>().resolve(vset);
                        }
                    });
        }
    }

    /**
     * Resolves immediately with a file and a "local-dir" source if a directory is chosen, and
     * otherwise with a blank ViewportSettings.
     */
    private Promise<ViewportSettings, Exception, Void> saveAutoplayAsync() {
        ViewportSettings vps = new ViewportSettings();
        if (!TextUtils.isEmpty(autoplayDirectory)) {
            vps.setFile(autoplayDirectory);
            vps.setSource("local-dir");
        }
        return new DeferredObject<ViewportSettings, Exception, Void>().resolve(vps);
    }


    /**
     * Searches linearly and selects the first item whose value equals the given value, treating
     * two nulls as equal. It returns false and leaves the selection unchanged if nothing matches.
     */
    public static boolean setSelectedSimpleSpinnerItemByValue(Spinner spinner, String value) {
        for (int i = 0; i < spinner.getCount(); i++) {
            SimpleSpinnerItem item = (SimpleSpinnerItem) spinner.getItemAtPosition(i);

            if ((item.getValue() == null && value == null) ||
                    (item.getValue() != null && item.getValue().equals(value))) {

                spinner.setSelection(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Expects a selection; with nine fixed items and load always selecting one, the selected item
     * exists when save calls this.
     */
    public static String getSelectedSimpleSpinnerItemValue(Spinner spinner) {
        SimpleSpinnerItem item = (SimpleSpinnerItem) spinner.getSelectedItem();
        return item.getValue();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Cancelled picks, other request codes and missing result data are ignored, so the
        // previous directory stays.
        if (requestCode == REQUEST_CODE_AUTOPLAY_DIR
                && resultCode == Activity.RESULT_OK
                && resultData != null) {

            Uri uri = resultData.getData();
            try {
                // A persistable read grant keeps the URI readable after the app restarts. If
                // granting throws, the toast and debug log report it and autoplayDirectory is not
                // changed.
                getActivity().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                autoplayDirectory = uri.toString();
                updateUI();
            } catch (Exception ex) {
                Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                Utils.printDebugMessage("StepAdvancedLayout", "set autoplay dir fail", ex);
            }
        }
    }

    /**
     * ArrayAdapter builds each row's text, and postProcess then sets the icon for both the closed
     * spinner and its dropdown.
     */
    public static class SimpleSpinnerItemWithIconAdapter extends ArrayAdapter<SimpleSpinnerItem> {

        public SimpleSpinnerItemWithIconAdapter(@NonNull Context context, @LayoutRes int resource, @IdRes int textViewResourceId, @NonNull List<SimpleSpinnerItem> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return postProcess(super.getDropDownView(position, convertView, parent), position);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return postProcess(super.getView(position, convertView, parent), position);
        }

        private View postProcess(View view, int position) {
            SimpleSpinnerItem item = getItem(position);

            // Rows without an android.R.id.icon view are returned unchanged. An icon id that is
            // not positive clears the image, so a recycled row does not keep a previous item's
            // icon.
            ImageView imageView = (ImageView) view.findViewById(android.R.id.icon);
            if (imageView != null) {
                if (item.getIconId() > 0) {
                    imageView.setImageResource(item.getIconId());
                } else {
                    imageView.setImageDrawable(null);
                }
            }
            return view;
        }
    }
}
