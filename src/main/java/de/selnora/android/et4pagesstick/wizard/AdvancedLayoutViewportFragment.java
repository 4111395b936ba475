/*
 * Edits one viewport's settings in the advanced layout wizard. load copies a ViewportSettings into
 * two spinners (mode and source), an activation code field and a sync checkbox, and saveAsync
 * writes them back into that same object. updateUI recomputes which controls are shown on each
 * spinner change, on resume, after load and after a pick. The choose-file button starts a picker
 * that matches the mode and source, and onActivityResult stores the picked location as a URI
 * string in the shared settings object. load must run before the fragment resumes, because
 * updateUI reads viewportSettings.
 */
package de.selnora.android.et4pagesstick.wizard;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.provider.DocumentFile;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.settings.ViewportSettings;
import de.selnora.android.et4pagesstick.util.ActivationCodeToUrl;
import de.selnora.android.et4pagesstick.util.SimpleSpinnerItem;
import de.selnora.android.et4pagesstick.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

import org.apache.commons.io.FilenameUtils;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.impl.DeferredObject;

public class AdvancedLayoutViewportFragment extends Fragment {

    /**
     * Shown in the label and used in the name of the offline web copy directory.
     */
    public String viewportId;

    CheckBox chkSyncDetails;
    TextView labelView;
    Spinner modeSpinner;
    Spinner sourceSpinner;
    TextInputLayout codeTextInput;
    Button chooseFileButton;

    /**
     * Set by load and changed in place by save, the URL resolution and the pickers, so the
     * caller's reference sees every change.
     */
    private ViewportSettings viewportSettings;
    /**
     * Set by any edit of the code field and cleared only after the code resolved to a URL, so a
     * failed resolution is retried on the next save.
     */
    private boolean activationCodeChanged;
    private boolean activationCodeResolving;

    private static final String LOG_TAG = "AdvancedLayoutViewportFragment";
    /**
     * Each picker route has its own request code, so onActivityResult can tell which kind of
     * location came back.
     */
    private static final int REQUEST_CODE_DIR = 42;
    private static final int REQUEST_CODE_VIDEO = 43;
    private static final int REQUEST_CODE_VIDEO_DIR = 44;
    private static final int REQUEST_CODE_VIDEO_DIR_RDREI = 45;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_advanced_layout_viewport, container, false);

        labelView = (TextView)v.findViewById(R.id.vp_label);
        modeSpinner = (Spinner)v.findViewById(R.id.vp_mode);
        sourceSpinner = (Spinner)v.findViewById(R.id.vp_source);
        chooseFileButton = (Button)v.findViewById(R.id.vp_choose_file);
        codeTextInput = (TextInputLayout)v.findViewById(R.id.vp_code);
        chkSyncDetails = (CheckBox)v.findViewById(R.id.chk_sync_details);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each item pairs the stored value with a localized label, and these values are the
        // strings compared in updateUI, startFilePicker and load.
        List<SimpleSpinnerItem> modes = new ArrayList<>();
        modes.add(new SimpleSpinnerItem("web", getString(R.string.wizard_adv_mode_web)));
        modes.add(new SimpleSpinnerItem("slideshow", getString(R.string.wizard_adv_mode_slideshow)));
        modes.add(new SimpleSpinnerItem("mediaplayer", getString(R.string.wizard_adv_mode_mediaplayer)));
        modes.add(new SimpleSpinnerItem("camera", getString(R.string.wizard_adv_mode_camera)));
        ArrayAdapter<SimpleSpinnerItem> modesAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, modes);
        modeSpinner.setAdapter(modesAdapter);

        List<SimpleSpinnerItem> sources = new ArrayList<>();
        sources.add(new SimpleSpinnerItem("code", getString(R.string.wizard_adv_source_code)));
        sources.add(new SimpleSpinnerItem("local", getString(R.string.wizard_adv_source_local)));
        sources.add(new SimpleSpinnerItem("local-dir", getString(R.string.wizard_adv_source_local_dir)));
        ArrayAdapter<SimpleSpinnerItem> sourcesAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, sources);
        sourceSpinner.setAdapter(sourcesAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        modeSpinner.setOnItemSelectedListener(onSpinnerItemSelected);
        sourceSpinner.setOnItemSelectedListener(onSpinnerItemSelected);
        // The watcher is attached here and removed in onPause, so text set while the fragment is
        // not resumed does not flag the code as changed.
        codeTextInput.getEditText().addTextChangedListener(codeTextWatcher);
        chooseFileButton.setOnClickListener(onChooseFileClicked);
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        codeTextInput.getEditText().removeTextChangedListener(codeTextWatcher);
    }

    /**
     * One listener serves both spinners, because any selection change only needs the visibility
     * rules recomputed.
     */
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

    private final TextWatcher codeTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            // Any edit counts, even typing back the original code, so the next save resolves it
            // again.
            activationCodeChanged = true;
        }
    };

    private final View.OnClickListener onChooseFileClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startFilePicker();
        }
    };

    /**
     * Example: mode slideshow with source local switches the source to local-dir, shows the choose
     * button and the sync checkbox and hides the code field. In camera mode the source spinner is
     * hidden, but the button and the code field still follow the selected source.
     */
    private void updateUI() {
        String selectedMode = StepAdvancedLayout.getSelectedSimpleSpinnerItemValue(modeSpinner);
        String selectedSource = StepAdvancedLayout.getSelectedSimpleSpinnerItemValue(sourceSpinner);
        boolean canChangeSource = true;

        // slideshow mode only works with directories, so switch a single local file source to a directory source
        if ("slideshow".equals(selectedMode) && "local".equals(selectedSource)) {
            selectedSource = "local-dir";
            // Changing the selection may fire the spinner listener and run updateUI again; that
            // pass sees local-dir, so it does not switch again.
            StepAdvancedLayout.setSelectedSimpleSpinnerItemByValue(sourceSpinner, selectedSource);
        }

        // only camera mode doesn't have to define a file source
        if ("camera".equals(selectedMode))
            canChangeSource = false;

        sourceSpinner.setVisibility(canChangeSource ? View.VISIBLE : View.GONE);
        chooseFileButton.setVisibility(selectedSource.equals("local") || selectedSource.equals("local-dir") ? View.VISIBLE : View.GONE);
        codeTextInput.setVisibility(selectedSource.equals("code") ? View.VISIBLE : View.GONE);
        chkSyncDetails.setVisibility(selectedMode.equals("slideshow") ? View.VISIBLE : View.GONE);

        labelView.setText(getString(R.string.wizard_adv_viewport_n, viewportId));

        // set button text with filename
        String chooseFileText = getResources().getString(R.string.wizard_adv_choose_file);
        if (!TextUtils.isEmpty(viewportSettings.getFile()))
            chooseFileText += " (" + FilenameUtils.getName(viewportSettings.getFile().replace("%2F", "/")) + ")";
        chooseFileButton.setText(chooseFileText);
    }

    /**
     * Spinners are matched by stored value, not position; updateUI then applies the mode and
     * source rules to what was loaded.
     */
    public void load(ViewportSettings vset) {
        Utils.printDebugMessage(LOG_TAG, "load " + vset.getMode() + "/" + vset.getSource());
        viewportSettings = vset;

        // populate controls
        StepAdvancedLayout.setSelectedSimpleSpinnerItemByValue(modeSpinner, vset.getMode());
        StepAdvancedLayout.setSelectedSimpleSpinnerItemByValue(sourceSpinner, vset.getSource());
        Utils.setTextInInputLayout(vset.getActivationCode(), codeTextInput);
        chkSyncDetails.setChecked(vset.isSyncDetails());

        updateUI();
    }

    /**
     * The first two paths return a deferred that is already resolved. The resolving path settles
     * later from the lookup callbacks, so callers must wait for done or fail. On failure the URL
     * stays null and the code stays marked as changed.
     */
    public Deferred<ViewportSettings, Exception, Void> saveAsync() {
        Deferred result;

        if (!activationCodeChanged) {
            // resolve directly if no changes were made to activation code
            result = new DeferredObject<ViewportSettings, Exception, Void>().resolve(save());
        } else {
            // The URL is cleared first so that a URL for a previous code never stays next to a new
            // or empty code.
            viewportSettings.setUrl(null); // clear old cached value
            final String newActCode = Utils.getTextFromInputLayout(codeTextInput);

            if (newActCode.equals("")) {
                // resolve directly on empty activation codes
                result = new DeferredObject<ViewportSettings, Exception, Void>().resolve(save());
            }

            else {
                // resolve the activation code to its url before saving
                final DeferredObject<ViewportSettings, Exception, Void> def = new DeferredObject<>();
                result = def;

                ActivationCodeToUrl.deferred(getContext(), newActCode).done(new DoneCallback<ActivationCodeToUrl.Result>() {
                    @Override
                    public void onDone(ActivationCodeToUrl.Result result) {
                        // Only the resolved long URL is kept, not the code itself, which save
                        // stores from the field.
                        viewportSettings.setUrl(result.longUrl.toString());
                        activationCodeChanged = false;
                        // save reads the controls when the lookup finishes, not when saveAsync was
                        // called, so edits made in between are included.
                        def.resolve(save());
                    }
                }).fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception result) {
                        def.reject(result);
                    }
                });
            }
        }

        return result;
    }

    /**
     * Only the four controls are written here; the file comes from the pickers and the URL from
     * saveAsync.
     */
    private ViewportSettings save() {
        // write values from UI back to viewportSettings
        viewportSettings.setMode(StepAdvancedLayout.getSelectedSimpleSpinnerItemValue(modeSpinner));
        viewportSettings.setSource(StepAdvancedLayout.getSelectedSimpleSpinnerItemValue(sourceSpinner));
        viewportSettings.setActivationCode(Utils.getTextFromInputLayout(codeTextInput));
        viewportSettings.setSyncDetails(chkSyncDetails.isChecked());
        return viewportSettings;
    }

    public boolean isBusy() {
        return activationCodeResolving;
    }

    private StepAdvancedLayout parent() {
        return (StepAdvancedLayout)this.getParentFragment();
    }

    /**
     * Routing: mediaplayer with local picks one video document, mediaplayer or slideshow with
     * local-dir picks a directory, and web picks a document tree whatever the source. Any other
     * combination, such as camera, starts nothing. Errors such as no app handling the intent are
     * shown as a toast.
     */
    private void startFilePicker() {

        try {
            String selectedMode = StepAdvancedLayout.getSelectedSimpleSpinnerItemValue(modeSpinner);
            String selectedSource = StepAdvancedLayout.getSelectedSimpleSpinnerItemValue(sourceSpinner);
            boolean modeWeb = "web".equals(selectedMode);
            boolean modeMedia = "mediaplayer".equals(selectedMode);
            boolean modeSlideshow = "slideshow".equals(selectedMode);
            boolean fromLocal = "local".equals(selectedSource);
            boolean fromLocalDir = "local-dir".equals(selectedSource);

            if (modeMedia && fromLocal) {
                // choose single video file
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("video/*");
                startActivityForResult(intent, REQUEST_CODE_VIDEO);
            }

            else if ((modeMedia || modeSlideshow) && fromLocalDir) {
                // choose directory of media files
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // use rdrei's dir chooser activity on < android 6 devices to
                    // get dir as a file:/// path
                    Intent chooserIntent = new Intent(getContext(), DirectoryChooserActivity.class);
                    // The chooser starts at the filesystem root and also lists read-only
                    // directories, since media only has to be read.
                    final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                            .allowReadOnlyDirectory(true)
                            .newDirectoryName("newDirectory")
                            .initialDirectory("/")
                            .build();
                    chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, config);
                    startActivityForResult(chooserIntent, REQUEST_CODE_VIDEO_DIR_RDREI);
                } else {
                    // use the document tree picker on android 6 and up
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, REQUEST_CODE_VIDEO_DIR);
                }
            }

            else if (modeWeb) {
                // select offline web dir
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, REQUEST_CODE_DIR);
            }

        } catch(Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            Utils.printDebugMessage("startFilePicker", "fail", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        if (requestCode == REQUEST_CODE_VIDEO_DIR_RDREI && resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
            String dir = resultData.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR);
            String url = Uri.fromFile(new java.io.File(dir)).toString();
            Utils.printDebugMessage(LOG_TAG, "rdir did pick " + url);
            viewportSettings.setFile(url);
            updateUI();
        }

        else if ((requestCode == REQUEST_CODE_DIR || requestCode == REQUEST_CODE_VIDEO || requestCode == REQUEST_CODE_VIDEO_DIR) && resultCode == Activity.RESULT_OK) {
            // ACTION_OPEN_DOCUMENT/ACTION_OPEN_DOCUMENT_TREE is used for web dirs, video file and video dir
            if (resultData != null) {
                Uri uri = resultData.getData();

                try {
                    // The persistable read grant keeps access to the picked URI after a restart.
                    // If the grant throws, the catch leaves the stored file unchanged.
                    getActivity().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    if (requestCode == REQUEST_CODE_DIR) {
                        // user picked a tree uri for offline web

                        // destination directory for the offline web source
                        File offlineWebDir = new File(Environment.getExternalStorageDirectory(), "et4pages-web-vp" + viewportId);

                        // open the directory given by uri
                        DocumentFile selectedDir = DocumentFile.fromTreeUri(getContext(), uri);

                        // check if index.html exists in selected dir
                        if (selectedDir.findFile("index.html") == null)
                            throw new Exception(getString(R.string.wizard_adv_error_index_html_not_found));

                        // copy all files in the uri to offline storage
                        Utils.copyFileTree(getContext(), selectedDir, offlineWebDir, true);

                        File indexHtml = new File(offlineWebDir, "index.html");
                        // File.toURI yields a "file:/..." URI for the copied index.html, so the
                        // web viewport loads the local copy, not the picked tree.
                        viewportSettings.setFile(indexHtml.toURI().toString());
                    } else {
                        // video file or video dir
                        viewportSettings.setFile(uri.toString());
                    }

                    Utils.printDebugMessage(LOG_TAG, "setting file to " + viewportSettings.getFile());
                    updateUI();

                } catch (Exception ex) {
                    // A missing index.html, a failed copy or a refused grant all end here with the
                    // message as a toast, and updateUI is skipped.
                    Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                    Utils.printDebugMessage("importSettings", "fail", ex);
                }
            }
        }

    }
}
