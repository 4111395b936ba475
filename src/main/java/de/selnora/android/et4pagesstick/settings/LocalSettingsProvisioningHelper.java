package de.selnora.android.et4pagesstick.settings;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import de.selnora.android.et4pagesstick.AppContext;
import de.selnora.android.et4pagesstick.util.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Hilfsklasse um Einstellungen über ein lokales Netzwerk kommen zu lassen.
 * */
public class LocalSettingsProvisioningHelper {

    private static final String LOG_TAG = "LocalSettingsProv";

    /**
     * Versucht mittels DNS-Lookup an eine stage.json zu kommen, und
     * übernimmt diese dann.
     * Ist die Config-Seite nicht erreichbar, tut es nicht weiter.
     * @return true wenn konfiguriert
     * */
    public static boolean tryAutoConfig(Context ctx) {
        Log.d(LOG_TAG, "tryAutoConfig");

        String host = "localstageconfig.example";

        InetAddress add;
        try {
            add = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            Log.d(LOG_TAG, "no config server (ex)");
            return false;
        }

        if (add == null) {
            Log.d(LOG_TAG, "no config server (null)");
            return false;
        }

        // wir holen uns die mac, denn die können wir als id nutzen
        List<Utils.MacAddressInfo> addrList = Utils.getMacAddresses();
        if (addrList.size() < 1) {
            Log.d(LOG_TAG, "no macs");
            return false;
        }
        Utils.MacAddressInfo mainMac = addrList.get(0);

        // wir holen die stage.json
        String url = "https://" + host + "/stage-config/" + mainMac.getMacHexSimple() + ".stage.json";
        Log.d(LOG_TAG, "will try get config from " + url);
        SimpleResponse resp;
        try {
            resp = getResponseStringFromUrl(url);
            if (resp.code >= 400) {
                Log.d(LOG_TAG, "status code " + resp.code + " from server, will try default.stage.json");
                resp = getResponseStringFromUrl("https://" + host + "/stage-config/default.stage.json");
                if (resp.code >= 400) {
                    Log.d(LOG_TAG, "status code " + resp.code + " from server trying to get default.stage.json");
                    return false;
                }
            }
        } catch (IOException e) {
            Log.d(LOG_TAG, "error getting config: " + e.getMessage());
            return false;
        }
        // nun haben wir den JSON String und Serverseitig Ok.
        // es bleibt nun noch, diesen JSON String zum Settings String zu machen
        AllSettings allSettings = AllSettings.fromJson(resp.body);
        if (allSettings == null) {

            Log.d(LOG_TAG, "no valid json settings from server");
            return false;
        }

        // Wir speichern die Einstellungen
        allSettings.saveToCurrent(ctx);
        AllSettings.overrideInstallationId(ctx, mainMac.getMacHexSimple()+"-autoconf");

        Log.d(LOG_TAG, "did apply autoconf");
        return true;
    }

    private static class SimpleResponse {
        public String body;
        public int code;
    }

    private static SimpleResponse getResponseStringFromUrl(String url) throws IOException {

        Request httpRequest = new Request.Builder()
                .url(url)
                .get()
                .build();

        Response resp = AppContext.sharedHttpClient.newCall(httpRequest).execute();
        String s = resp.body().string();
        resp.body().close();

        SimpleResponse ret = new SimpleResponse();
        ret.body = s;
        ret.code = resp.code();
        return ret;
    }

    public static boolean shouldShowNotConfiguredInsteadOfWizard() {
        return "Philips".equals(Build.BRAND);
    }
}
