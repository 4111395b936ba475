/*
 * Bundles the internal settings, the screensaver settings and a list of Wi-Fi networks into one
 * object that Jackson turns into JSON and back. fromCurrent captures the live settings objects.
 * saveToCurrent pushes an imported bundle back: it copies into the live objects, persists each
 * one, then adds or updates every listed network through WifiManager and enables it. Separately, a
 * per-installation id lives in its own SharedPreferences file; it is created lazily as a random
 * UUID and can be replaced through overrideInstallationId.
 */
package de.selnora.android.et4pagesstick.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.selnora.android.et4pagesstick.util.Utils;

import java.util.List;
import java.util.UUID;

/**
 * class to dump and load all relevant settings to and from json
 *
 */
public class AllSettings
{
    private InternalSettings internalSettings;
    private ScreenSaverSettings screenSaverSettings;
    /**
     * Only filled by JSON import; fromCurrent leaves it null, and importWifis treats null or empty
     * as nothing to do.
     */
    private List<WifiNetworkSettings> wifis;


    public InternalSettings getInternalSettings()
    {
        return internalSettings;
    }

    public void setInternalSettings(InternalSettings internalSettings)
    {
        this.internalSettings = internalSettings;
    }

    public ScreenSaverSettings getScreenSaverSettings()
    {
        return screenSaverSettings;
    }

    public void setScreenSaverSettings(ScreenSaverSettings screenSaverSettings)
    {
        this.screenSaverSettings = screenSaverSettings;
    }

    public void setWifis(List<WifiNetworkSettings> wifis)
    {
        this.wifis = wifis;
    }


    public List<WifiNetworkSettings> getWifis()
    {
        return wifis;
    }

    public String toJson()
    {
        return JacksonJsonParser.serialize(this);
    }


    public static AllSettings fromJson(String json)
    {
        return JacksonJsonParser.deserialize(json, AllSettings.class);
    }



    /**
     * Stores the live process-wide instances themselves, not copies, so changing parts of the
     * returned bundle changes the current settings; the Wi-Fi list stays null.
     */
    public static AllSettings fromCurrent(Context ctx)
    {
        AllSettings ret = new AllSettings();

        ret.setInternalSettings(InternalSettings.get(ctx));
        ret.setScreenSaverSettings(ScreenSaverSettings.get(ctx));

        return ret;
    }

    /**
     * Expects both nested settings to be non-null; JSON without internalSettings makes
     * copySettingsFrom throw NullPointerException. Copying runs before saving because
     * InternalSettings.saveSettings writes only after the copy has marked the instance changed.
     * Import mode true changes how the password is taken over, see copySettingsFrom.
     */
    public void saveToCurrent(Context ctx)
    {
        InternalSettings.get(ctx).copySettingsFrom(getInternalSettings(), true);
        InternalSettings.get(ctx).saveSettings(ctx);

        ScreenSaverSettings.get(ctx).copySettingsFrom(getScreenSaverSettings());
        ScreenSaverSettings.get(ctx).saveSettings();

        importWifis(ctx);
    }

    private void importWifis(Context ctx)
    {
        if(getWifis() != null && !getWifis().isEmpty())
        {
            WifiManager wifi = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);

            for(WifiNetworkSettings net : getWifis())
            {
                WifiConfiguration wc = new WifiConfiguration();
                // WifiConfiguration expects a plain-text SSID and key wrapped in double quotes, so
                // an SSID of Lobby is stored as "Lobby" with the quotes included.
                wc.SSID = String.format("\"%s\"", net.getSsid());

                // A null or empty password configures an open network with no key management; any
                // other value configures a WPA pre-shared key.
                if(!TextUtils.isEmpty(net.getPassword()))
                {
                    wc.preSharedKey = String.format("\"%s\"", net.getPassword());
                    wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                }
                else
                {
                    wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                }

                // These cipher and protocol bits are set for open and protected networks alike.
                wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

                // see if it's present already, if yes try update
                int netWorkId = wifi.addNetwork(wc);

                // addNetwork signals failure with -1; the code then looks for an existing entry
                // with the same quoted SSID and updates that one instead.
                if(netWorkId == -1)
                {
                    List<WifiConfiguration> list = wifi.getConfiguredNetworks();
                    if(list != null)
                    {
                        for(WifiConfiguration i : list)
                        {
                            // Configured networks report their SSID in quoted form, so the
                            // comparison uses the same quoting as the new configuration.
                            if(i.SSID != null && i.SSID.equals(String.format("\"%s\"", net.getSsid())))
                            {
                                wc.networkId = i.networkId;
                                netWorkId = wifi.updateNetwork(wc);

                                // If the update also fails, the existing entry's id is kept so the
                                // known network is still enabled.
                                if(netWorkId == -1)
                                {
                                    // still fail...
                                    netWorkId = i.networkId;
                                }

                                break;
                            }
                        }
                    }
                }

                // If no matching entry was found, netWorkId is still -1 and enabling fails, which
                // is only logged. Passing true to enableNetwork also disables the other configured
                // networks.
                if(wifi.enableNetwork(netWorkId, true))
                {
                    Utils.printDebugMessage(getClass().getSimpleName(), "importWifis enable ok for " + netWorkId);
                }
                else
                {
                    Utils.printDebugMessage(getClass().getSimpleName(), "importWifis enable fail for " + netWorkId);
                }
            }
        }
    }

    /**
     * returns an id that is ready to be used as install id,
     * generating and storing a new one if none is set yet.
     */
    @JsonIgnore
    public static String getInstallationId(Context ctx)
    {
        // Uses a private preferences file of its own. The sentinel NOT_SET marks an absent id, so
        // a stored value equal to it is replaced as well. commit writes synchronously, so the new
        // id is persisted before it is returned and later calls return the same value.
        SharedPreferences prefs = ctx.getSharedPreferences("et4_pages_instid", Context.MODE_PRIVATE);
        final String notset = "NOT_SET";
        String ret = prefs.getString("id", notset);

        if(ret.equals(notset))
        {
            // ok not set.
            ret = generateId();
            prefs.edit().putString("id", ret).commit();
        }

        return ret;
    }

    private static String generateId()
    {
        return UUID.randomUUID().toString();
    }


    public static void overrideInstallationId(Context ctx, String customId)
    {
        SharedPreferences prefs = ctx.getSharedPreferences("et4_pages_instid", Context.MODE_PRIVATE);
        // apply persists asynchronously, but the in-memory preferences change at once, so an
        // immediately following getInstallationId already sees customId. Passing null removes the
        // key, so the next getInstallationId generates a fresh UUID.
        prefs.edit().putString("id", customId).apply();
    }
}
