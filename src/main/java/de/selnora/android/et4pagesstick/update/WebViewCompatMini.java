package de.selnora.android.et4pagesstick.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

/**
 * Which package provides the WebView, without the support library's WebView compat classes.
 */
public class WebViewCompatMini {

    /**
     * @return the active WebView package, or null before Lollipop or when none is loaded
     */
    public static PackageInfo getCurrentWebViewPackage(Context ctx) throws ReflectiveOperationException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WebView.getCurrentWebViewPackage();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // hidden API, the same that WebView uses itself up to Nougat
            return (PackageInfo) Class.forName("android.webkit.WebViewFactory")
                    .getMethod("getLoadedPackageInfo").invoke(null);
        }
        return null;
    }
}
