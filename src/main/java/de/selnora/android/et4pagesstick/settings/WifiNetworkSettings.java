package de.selnora.android.et4pagesstick.settings;

/**
 * One Wi-Fi network of the imported settings ("wifis"); an empty password means an open network.
 */
public class WifiNetworkSettings {

    private String ssid;
    private String password;

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }
}
