/*
 * Decides whether this device may get WebView or Chrome updates, and reads the package of the
 * active WebView provider. UpdateChecker uses both results to choose a WebView download.
 */
package de.selnora.android.et4pagesstick.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import de.selnora.android.et4pagesstick.settings.SystemSettingsHelper;

import org.apache.commons.lang3.ArrayUtils;

public class WebViewUpdateHelper {
    /**
     * Package names compared against the installed provider.
     */
    static final String GOOGLE_WEBVIEW = "com.google.android.webview";
    static final String GOOGLE_CHROME = "com.android.chrome";

    /**
     * returns true on rooted armeabi-v7a devices (API 21+) running one of the listed builds
     */
    public static boolean isEligible() {
        boolean result = false;
        // All three checks must hold before the display build string is matched by prefix against
        // the listed builds.
        if((SystemSettingsHelper.hasRootCached()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ArrayUtils.contains(Build.SUPPORTED_ABIS, "armeabi-v7a")) {
            if (Build.DISPLAY.startsWith("eT4 Box 2018")) {
                result = true;
            } else if (Build.DISPLAY.startsWith("rk3288-userdebug")) {
                result = true;
            } else if (Build.DISPLAY.startsWith("rk3288-eng")) {
                result = true;
            }
        }
        return result;
    }

    public static PackageInfo getInstalledWebViewInfo(final Context ctx) {
        PackageInfo info = null;
        try {
            // Any Throwable, including errors, is swallowed here, so callers get null both on
            // failure and when no provider is found.
            info = WebViewCompatMini.getCurrentWebViewPackage(ctx);
        } catch (Throwable t) {
            //ignored
        }
        return info;
    }

}
