/*
 * Gets the device online over Wi-Fi as one wizard step. It shows the connection status, IP, MAC
 * and installation id, lists scanned network names as buttons that fill the SSID field, and tries
 * to join the entered network. While the step is visible, broadcasts from BroadCastObserver drive
 * it: connectivity changes redraw the UI and may advance the stepper, Wi-Fi enable events start a
 * scan or a pending connect, and scan results rebuild the name list. The flags mSSIDChanged,
 * mCheckedOnce, mBlockUI and mNextWait are shared by updateUI, nextIf, error and the connect flow.
 * updateUI(true) starts a check, and later calls to updateUI(false) end it.
 */
package de.selnora.android.et4pagesstick.wizard;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.ixriria.materialstepper.AbstractStep;
import com.github.ixriria.materialstepper.style.TabStepper;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.broadcast.BroadCastObserver;
import de.selnora.android.et4pagesstick.settings.AllSettings;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class StepInternet  extends AbstractStep {

    /**
     * Milliseconds (20 s) that startConnectToWifi waits after enableNetwork succeeds before
     * mConnectionTestTimeOut redraws the UI unblocked.
     */
    static final int CONNECTION_TEST_TIME_OUT = 20000;
    /**
     * Becomes true when the SSID text changes while the watcher is attached. While true, being
     * online does not count as done, so nextIf and startCheckConnection force a new connect. Only
     * a successful enableNetwork resets it.
     */
    boolean mSSIDChanged;
    /**
     * Set by startCheckConnection. Once set, the continue-without checkbox is shown and the
     * password field is enabled whenever the device is offline.
     */
    boolean mCheckedOnce;
    /**
     * Set when nextIf starts a check, so that the next error() call returns no message for that
     * same click.
     */
    boolean mNextWait;
    /**
     * A connect was requested while Wi-Fi was off. The WIFI_STATE_CHANGED handler clears it and
     * connects once Wi-Fi reports enabled.
     */
    boolean mBtnCheckConnectionClicked;
    TextView mTxtInstallationId;
    TextView mTxtMac;
    TextView mTxtIp;
    TextInputLayout mEditSSID;
    TextInputLayout mEditPassword;
    TextView mTxtStatus;
    CheckBox mCheckContinueWithout;
    LinearLayout mHolderWifiNames;
    ScrollView mScrollView;
    List<ScanResult> mScanResults;
    /**
     * True while a connection attempt runs. Fields, the checkbox and the name buttons are
     * disabled, and the status shows checking.
     */
    boolean mBlockUI;
    /**
     * Result of the last startScan. It lets the Wi-Fi-enabled handler skip a second scan.
     */
    boolean mWifiScanStarted;
    /**
     * Rescan task, posted 15 s after each updated scan result. If Wi-Fi is off, isWifiOn requests
     * enabling instead, and the enable broadcast starts the next scan.
     */
    private Runnable mUpdateWifiNames = new Runnable() {
        @Override
        public void run() {
            final WifiManager wifi = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
            if(isWifiOn()) {
                mWifiScanStarted = wifi.startScan();
            }
        }
    };

    private View.OnClickListener mBtnWifiNameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button tag holds the SSID. The redraw passes mBlockUI so that a click during a
            // check does not unblock the UI.
            Utils.setTextInInputLayout((String) v.getTag(), mEditSSID);
            updateUI(mBlockUI);
        }
    };

    private TextWatcher mTxtSSIDWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only the first change needs a redraw, because later keystrokes leave the flag and
            // the UI state unchanged.
            if(!mSSIDChanged) {
                mSSIDChanged = true;
                updateUI(mBlockUI);
            }
        }
    };

    BroadCastObserver.IBroadCastObserver mBroadCastObserver = new BroadCastObserver.IBroadCastObserver() {
        @Override
        public void onUpdateFromBroadCast(Intent intent) {
            // only react on changes if isAdded (attached to activity)
            if(isAdded()) {
                // A connectivity change redraws unblocked, since it ends any running check. If the
                // device is now online and the SSID was not edited, a TabStepper gets onClick with
                // a null view.
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    Utils.printDebugMessage(StepInternet.class.getSimpleName(), "update, " + "connection_change");
                    updateUI(false);
                    if(Utils.isOnline(getContext())) {
                        if(mStepper instanceof TabStepper && !mSSIDChanged) {
                            mStepper.onClick(null);
                        }
                    }
                } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    Utils.printDebugMessage(StepInternet.class.getSimpleName(), "update, " + "wifi_state_change");
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                    // On enable, a scan starts unless one is already running, and a connect that
                    // was deferred by startCheckConnection runs with the field values as they are
                    // now.
                    if(wifiState == WifiManager.WIFI_STATE_ENABLED) {
                        // start scanning now if no scan was started yet
                        final WifiManager wifi = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
                        if(!mWifiScanStarted) {
                            mWifiScanStarted = wifi.startScan();
                        }
                        // btn was pressed before: start connecting to wifi now since the wifi was turned on
                        if(mBtnCheckConnectionClicked) {
                            mBtnCheckConnectionClicked = false;
                            startConnectToWifi(Utils.getTextFromInputLayout(mEditSSID), Utils.getTextFromInputLayout(mEditPassword));
                        }
                    }
                }
                else if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                    Utils.printDebugMessage(StepInternet.class.getSimpleName(), "update, " + "supplicant_state_changed");
                    int supplErr = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
                    // An authentication error ends the check at once, so the status shows
                    // disconnected without waiting for the timeout.
                    if(supplErr == WifiManager.ERROR_AUTHENTICATING) {
                        // wrong password (wephex), oder ssid nicht in reichweite
                        updateUI(false);
                    }

                }
                else if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    // fill list of wlan names below editText
                    final WifiManager wifi = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
                    // The results are kept in mScanResults and turned into buttons by updateUI.
                    mScanResults = wifi.getScanResults();
                    updateUI(mBlockUI);
                    boolean resultsUpdated = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                    // The rescan is scheduled only when the results were updated, so a failed scan
                    // stops the cycle until the next onStepVisible or Wi-Fi enable event.
                    if(resultsUpdated) {
                        // start again in 15 sec
                        mHolderWifiNames.postDelayed(mUpdateWifiNames, 15 * 1000);
                    }
                }
            }
        }
    };

    /**
     * Redraws unblocked. If no connection came up within the timeout, the status turns red; if one
     * did, the redraw just shows connected.
     */
    Runnable mConnectionTestTimeOut = new Runnable() {
        @Override
        public void run() {
            // update UI so that connection failure is shown
            updateUI(false);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The step's own content is inflated separately and placed into holder_content of the
        // shared wizard_step frame.
        View rootView = inflater.inflate(R.layout.wizard_step, container, false);

        View step = inflater.inflate(R.layout.wizard_step_holder_internet, container, false);
        FrameLayout holder = (FrameLayout) rootView.findViewById(R.id.holder_content);
        holder.addView(step);

        mTxtStatus = (TextView) step.findViewById(R.id.txt_wizard_internet_status);
        mTxtIp = (TextView) step.findViewById(R.id.txt_wizard_internet_ip_address);
        mTxtMac = (TextView) step.findViewById(R.id.txt_wizard_internet_mac_address);
        mTxtInstallationId = (TextView) step.findViewById(R.id.txt_wizard_internet_installation_id);
        mEditSSID = (TextInputLayout) step.findViewById(R.id.edit_wizard_internet_ssid);
        mEditPassword = (TextInputLayout) step.findViewById(R.id.edit_wizard_internet_password);
        mCheckContinueWithout = (CheckBox) step.findViewById(R.id.check_wizard_internet_continue_without);
        mHolderWifiNames = (LinearLayout) step.findViewById(R.id.holder_wizard_internet_wifi_names);
        mScrollView = (ScrollView) step.findViewById(R.id.scroll_wizard_internet);

        // link to url
        step.findViewById(R.id.btn_wizard_internet_browser).setOnClickListener(mBtnOpenBrowserClickListener);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public String name() {
        // The step title comes from the fragment argument key_name, and is empty if that argument
        // is absent.
        return getArguments().getString("key_name", "");
    }

    @Override
    public void onStepVisible() {
        // The observer is registered only while the step is visible. onStepInVisible removes it,
        // so a hidden step ignores broadcasts.
        BroadCastObserver.get().addObserver(mBroadCastObserver);
        updateUI(false);

        // focus text field
        if(!Utils.isOnline(getContext())) {
            // When offline, the SSID field takes focus so the user can type a network name.
            if(mEditSSID != null)
                if(mEditSSID.getEditText() != null)
                    mEditSSID.getEditText().requestFocus();
        }

        WifiManager wifi = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        // If Wi-Fi is off, isWifiOn requests enabling and returns false. The scan then starts from
        // the WIFI_STATE_CHANGED handler.
        if (isWifiOn()) {
            mWifiScanStarted = wifi.startScan();
        }

        // if ssid manually entered
        Utils.addTextWatcherInInputLayout(mTxtSSIDWatcher, mEditSSID);
    }

    @Override
    public void onStepInVisible() {
        // Undoes the registrations from onStepVisible and cancels a pending rescan.
        BroadCastObserver.get().removeObserver(mBroadCastObserver);
        mHolderWifiNames.removeCallbacks(mUpdateWifiNames);
        Utils.removeTextWatcherInInputLayout(mTxtSSIDWatcher, mEditSSID);
    }

    /**
     * The step advances when the device is online with an unedited SSID, or when continue-without
     * is checked (&& binds before ||). Otherwise it starts a check, marks mNextWait and scrolls to
     * the top so the status is visible. While a check is running it always returns false.
     */
    @Override
    public boolean nextIf() {
        // returns true if next step should be displayed
        if(!mBlockUI) {
            // only check if not yet checking
            if (Utils.isOnline(getContext()) && !mSSIDChanged || mCheckContinueWithout.isChecked()) {
                return true;
            } else {
                startCheckConnection();
                mNextWait = true;
                mScrollView.smoothScrollTo(0, 0);
            }
        }
        return false;
    }

    @Override
    public String error() {
        // return error message to step if field is not valid!
        if(isAdded()) {
            if(!mNextWait) {
                // While blocked the message says checking, otherwise it reports failure. If
                // mNextWait is set, it is cleared and null is returned, so the click that started
                // the check shows no error. Null is also returned when the fragment is not
                // attached.
                return mBlockUI ? getString(R.string.wizard_internet_error_checking) : getString(R.string.wizard_internet_error_failure);
            } else {
                mNextWait = false;
                // dont show error for just one next click
            }
        }
        return null;
    }

    /**
     * Redraws everything from the flags and the active network, and stores blockUI in mBlockUI so
     * that later redraws can pass mBlockUI to keep the state.
     */
    void updateUI(boolean blockUI) {
        if(isAdded()) {
            mBlockUI = blockUI;

            mTxtInstallationId.setText(AllSettings.getInstallationId(getContext()));

            // check connection status
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // The status reads checking while blocked. Otherwise it reads connected with the
            // network type name, or disconnected when there is no connected network.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // actions based on connection status
            mTxtStatus.setText(mBlockUI ? getString(R.string.wizard_internet_txt_checking) : (activeNetwork != null && activeNetwork.isConnected() ? getString(R.string.wizard_internet_status_connected, activeNetwork.getTypeName()) : getString(R.string.wizard_internet_status_disconnected)));
            mTxtIp.setText(Utils.getIPAddress(true));
            // The MAC is read from wlan0 for a Wi-Fi network and from usbnet0 otherwise, which
            // includes having no network. An empty result falls back to getMACAddress(null).
            mTxtMac.setText(Utils.getMACAddress(activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ? "wlan0" : "usbnet0"));
            // fallback wenn das nicht klappt
            if(TextUtils.isEmpty(mTxtMac.getText().toString())) {
                mTxtMac.setText(Utils.getMACAddress(null));
            }
            // grün, rot oder weiß status bild für das textfeld
            int imgResId;
            if(mBlockUI) {
                imgResId = R.drawable.ic_information_24dp_white;
            } else {
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    imgResId = R.drawable.ic_check_24dp_green;
                } else {
                    imgResId = R.drawable.ic_alert_circle_24dp_red;
                }
            }
            // The icon is white while checking, green when connected and red otherwise.
            Utils.setCompoundVectorDrawables(getContext(), mTxtStatus, imgResId, 0, 0, 0);

            // check box zum nicht verbinden sehen!
            // only visible after a connection check while not connected
            mCheckContinueWithout.setVisibility(mCheckedOnce && (activeNetwork == null || !activeNetwork.isConnected()) ? View.VISIBLE : View.GONE);

            // nur. wenn nicht am ladescreen ist anzeigen
            Utils.setTextInputLayoutEnabled(mEditSSID, !blockUI);
            // The password field is editable only when not blocked and either the SSID was edited
            // or a check has run while offline. For example, an online device with an untouched
            // SSID keeps it disabled.
            Utils.setTextInputLayoutEnabled(mEditPassword, !blockUI && (mSSIDChanged || (mCheckedOnce && (activeNetwork == null || !activeNetwork.isConnected()))));

            mCheckContinueWithout.setEnabled(!blockUI);

            // ssids removes duplicates, so several access points with one name give one button,
            // and hidden networks with an empty name are skipped. Old buttons are removed only
            // when the new results are non-empty, so an empty scan keeps the previous list.
            List<String> ssids = new ArrayList<>();
            if (mScanResults != null) {
                if(mScanResults.size() > 0) {
                    mHolderWifiNames.removeAllViews();
                    for (ScanResult r : mScanResults) {
                        if (!ssids.contains(r.SSID) && !TextUtils.isEmpty(r.SSID)) {
                            final Button btnWifiName = new Button(getContext());
                            btnWifiName.setText(r.SSID);
                            btnWifiName.setTag(r.SSID);
                            // A null transformation shows the SSID with its own case instead of
                            // the button's text transformation.
                            btnWifiName.setTransformationMethod(null);
                            btnWifiName.setOnClickListener(mBtnWifiNameClickListener);
                            btnWifiName.setEnabled(!mBlockUI);
                            mHolderWifiNames.addView(btnWifiName);
                            ssids.add(r.SSID);
                        }
                    }
                }
            }

            // prüfen ob wlan verbundenr ist und dann prefill ssid
            if(activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                // On Wi-Fi, an empty SSID field is prefilled with the connected SSID, with the
                // surrounding quotes that getSSID adds removed.
                final WifiManager wifi = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
                if(TextUtils.isEmpty(Utils.getTextFromInputLayout(mEditSSID))) {
                    // prefill with current value if empty
                    Utils.setTextInInputLayout(wifi.getConnectionInfo().getSSID().replaceAll("\"", ""), mEditSSID);
                }
                // set cursor to end if connected
                Utils.cursorEndTextInPutLayout(mEditSSID);
            }
        }
    }

    /**
     * Records that a check ran. An empty SSID only shows a field error. Being online with an
     * unedited SSID needs no connect. Any other case blocks the UI and connects now, or defers the
     * connect until Wi-Fi is enabled.
     */
    void startCheckConnection() {
        mCheckedOnce = true;
        if(TextUtils.isEmpty(Utils.getTextFromInputLayout(mEditSSID))) {
            mEditSSID.setError(getString(R.string.wizard_internet_error_field_empty));
            updateUI(false);
        } else {
            mEditSSID.setError(null);
            mEditPassword.setError(null);

            if(Utils.isOnline(getContext()) && !mSSIDChanged) {
                updateUI(false);
            } else {
                updateUI(true);
                if(isWifiOn()) {
                    startConnectToWifi(Utils.getTextFromInputLayout(mEditSSID), Utils.getTextFromInputLayout(mEditPassword));
                } else {
                    // set variable so that when wifi turned on wifi is then autoconnected
                    mBtnCheckConnectionClicked = true;
                }
            }
        }
    }
    
    /**
     * Has side effects. When Wi-Fi is disabled, it requests enabling and returns false. When
     * enabled, it starts a scan and returns true. It also returns false when the fragment is not
     * attached.
     */
    boolean isWifiOn() {
        boolean res = false;
        if(isAdded()) {
            final WifiManager wifi = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
            if (!wifi.isWifiEnabled()) {
                wifi.setWifiEnabled(true);
            } else {
                wifi.startScan();
                res = true;
            }
        }
        return res;
    }

    /**
     * Builds a configuration with the SSID in quotes. A non-empty password selects WPA-PSK with
     * the quoted key, and an empty one selects an open network. TKIP and CCMP ciphers with RSN are
     * allowed.
     */
    void startConnectToWifi(String ssid, String password) {
        try {
            final WifiManager wifi = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);

            WifiConfiguration wc = new WifiConfiguration();
            wc.SSID = String.format("\"%s\"", ssid);
            if(!TextUtils.isEmpty(password)) {
                wc.preSharedKey  = String.format("\"%s\"", password);
                wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            } else {
                wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }

            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

            int netId = wifi.addNetwork(wc);
            // If addNetwork fails, a saved configuration with the same quoted SSID is updated. If
            // that update also fails, the old network id is reused unchanged. If no match exists,
            // netId stays -1 and is passed to enableNetwork.
            if (netId == -1) {
                // network exists with other configuration
                List<WifiConfiguration> listOfConfigurations = wifi.getConfiguredNetworks();
                for (WifiConfiguration i : listOfConfigurations) {
                    if (i.SSID != null && i.SSID.equals(String.format("\"%s\"", ssid))) {
                        wc.networkId = i.networkId;
                        netId = wifi.updateNetwork(wc);
                        if(netId == -1) {
                            netId = i.networkId;
                        }
                        break;
                    }
                }
            }
            // Success here only means the request was accepted. The outcome arrives through
            // broadcasts or the timeout.
            final boolean enabled = wifi.enableNetwork(netId, true);
            if (!enabled) {
                Utils.printDebugMessage(getClass().getSimpleName(), "startConnectToWifi, enableNetwork returned false for networkId " + netId);
                // finish this flow with a failure
                updateUI(false);
            } else {
                // after the timeout, refresh the UI so that a failure is shown if not connected yet
                if(getView() != null) {
                    // Removing the callback before posting keeps only one pending timeout across
                    // repeated attempts.
                    getView().removeCallbacks(mConnectionTestTimeOut);
                    getView().postDelayed(mConnectionTestTimeOut, CONNECTION_TEST_TIME_OUT);
                }
                // Clearing the flag lets an online state count as success in nextIf and in the
                // connectivity handler.
                mSSIDChanged = false;
            }
        } catch (Exception e) {
            // Any exception, including a null configured-network list in the loop above, ends the
            // attempt as a failure.
            Utils.printDebugMessage(getClass().getSimpleName(), "Error", e);
            // finish this flow with a failure
            updateUI(false);
        }
    }

    // apply method for ssid and password
    void saveWifi() {
        // Connects only when no saved configuration matches the quoted SSID, and only if
        // setWifiEnabled(true) returns true. An empty SSID does nothing.
        String netSSID = Utils.getTextFromInputLayout(mEditSSID);
        if(!TextUtils.isEmpty(netSSID)) {
            WifiManager wifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            int netId = -1;
            if (list != null) {
                for (WifiConfiguration i : list) {
                    if (String.format("\"%s\"", netSSID).equals(i.SSID)) {
                        netId = i.networkId;
                        break;
                    }
                }
            }
            if (netId == -1) {
                if (wifiManager.setWifiEnabled(true)) {
                    startConnectToWifi(netSSID, Utils.getTextFromInputLayout(mEditPassword));
                }
            }
        }
    }

    View.OnClickListener mBtnOpenBrowserClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Opens a browser at the shortener_url string formatted with the stored activation
            // key.
            intent.setData(Uri.parse(getString(R.string.shortener_url, InternalSettings.get(getContext()).getActivationKey())));
            startActivity(intent);
        }
    };

}
