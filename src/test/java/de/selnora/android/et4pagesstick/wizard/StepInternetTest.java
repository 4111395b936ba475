/*
 * Tests the internet step by playing the device's network through Robolectric's connectivity and
 * wifi shadows and sending the broadcasts the system would send. connectWifi() sets a connected
 * wifi network and its SSID. internetStep() opens the wizard and moves to this step. Online, the
 * step shows status, addresses and SSID and lets the user on. Offline, scan results fill a list, a
 * chosen network is added and enabled, and a later connectivity broadcast moves the step on. A
 * continue-without box appears after a failed continue.
 */
package de.selnora.android.et4pagesstick.wizard;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.util.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the internet step. The test plays the device's network, which reports its changes by broadcast. */
@RunWith(RobolectricTestRunner.class)
public class StepInternetTest {

    /**
     * All three fields are set in setUp after the restart, so each test uses the current
     * application and its services.
     */
    private Application mApp;
    private ConnectivityManager mConnectivity;
    private WifiManager mWifi;

    @Before
    public void setUp() throws Exception {
        Wizard.restartApp();
        mApp = RuntimeEnvironment.getApplication();
        mConnectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
    }

    private void connectWifi(String ssid) {
        // An active wifi network, available and connected, which the step treats as online.
        shadowOf(mConnectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The SSID is set in quotes, as the platform reports it.
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(mWifi).setConnectionInfo(info);
    }

    private WizardPager internetStep() throws Exception {
        WizardPager w = Wizard.startWithPassword();
        Wizard.next(w);
        // The first next after the start must land on the internet step.
        assertEquals("StepInternet", Wizard.stepName(w));
        return w;
    }

    private static String text(WizardPager w, int id) {
        return ((TextView) Wizard.view(w, id)).getText().toString();
    }

    @Test
    public void onlineTheStepShowsTheConnectionAndLetsTheUserOn() throws Exception {
        // A quoted SSID. The field below must show it without the quotes.
        connectWifi("\"Lobby\"");
        WizardPager w = internetStep();
        assertEquals(w.getString(R.string.wizard_internet_status_connected, mConnectivity.getActiveNetworkInfo().getTypeName()),
                text(w, R.id.txt_wizard_internet_status));
        // The step shows the same address and MAC values that Utils returns.
        assertEquals(Utils.getIPAddress(true), text(w, R.id.txt_wizard_internet_ip_address));
        assertEquals(Utils.getMACAddress(null), text(w, R.id.txt_wizard_internet_mac_address));
        assertEquals("Lobby", Wizard.text(w, R.id.edit_wizard_internet_ssid));
        Wizard.next(w);
        assertEquals("StepSuperUser", Wizard.stepName(w));
    }

    @Test
    public void offlineTheUserConnectsToAScannedNetworkAndTheStepGoesOnOnceOnline() throws Exception {
        // No active network, so the step starts offline.
        shadowOf(mConnectivity).setActiveNetworkInfo(null);
        WizardPager w = internetStep();
        assertEquals(w.getString(R.string.wizard_internet_status_disconnected), text(w, R.id.txt_wizard_internet_status));

        // Duplicate and empty SSIDs are dropped: four results give two rows, Lobby and Gast.
        shadowOf(mWifi).setScanResults(Arrays.asList(scan("Lobby"), scan("Lobby"), scan(""), scan("Gast")));
        // The scan results reach the step only through this broadcast.
        mApp.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        Wizard.idle(0);
        LinearLayout names = Wizard.view(w, R.id.holder_wizard_internet_wifi_names);
        assertEquals(2, names.getChildCount());
        assertEquals("Gast", ((TextView) names.getChildAt(1)).getText().toString());

        // Continue with no SSID sets an error on the SSID field.
        Wizard.next(w);
        assertEquals(w.getString(R.string.wizard_internet_error_field_empty), Wizard.error(w, R.id.edit_wizard_internet_ssid));
        // Clicking the Gast row fills the SSID field.
        names.getChildAt(1).performClick();
        Wizard.type(w, R.id.edit_wizard_internet_password, "geheim123");
        Wizard.next(w);
        // The step stays put and shows that it is checking the new network.
        assertEquals("StepInternet", Wizard.stepName(w));
        assertEquals(w.getString(R.string.wizard_internet_txt_checking), text(w, R.id.txt_wizard_internet_status));
        // The network is added with a quoted SSID and key, and the enabled network carries the
        // added network's id.
        WifiConfiguration added = mWifi.getConfiguredNetworks().get(0);
        assertEquals("\"Gast\"", added.SSID);
        assertEquals("\"geheim123\"", added.preSharedKey);
        assertEquals(added.networkId, (int) shadowOf(mWifi).getLastEnabledNetwork().first);

        // the device connects to it
        connectWifi("\"Gast\"");
        // Reports the connection the way the system would. After the idle the step has moved on.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        Wizard.idle(300);
        assertEquals("StepSuperUser", Wizard.stepName(w));
    }

    @Test
    public void continueWithoutLetsTheUserOnOffline() throws Exception {
        shadowOf(mConnectivity).setActiveNetworkInfo(null);
        WizardPager w = internetStep();
        CheckBox without = Wizard.view(w, R.id.check_wizard_internet_continue_without);
        // The continue-without box stays hidden until a continue fails while offline.
        assertEquals(View.GONE, without.getVisibility());
        Wizard.next(w);
        assertEquals(View.VISIBLE, without.getVisibility());
        without.setChecked(true);
        Wizard.next(w);
        assertEquals("StepSuperUser", Wizard.stepName(w));
    }

    /**
     * Only the SSID differs between scan results. The other values are fixed.
     */
    private static ScanResult scan(String ssid) {
        return ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", "[WPA2-PSK-CCMP]", -50, 2412);
    }
}
