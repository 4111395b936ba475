/*
 * Stateless static helpers grouped by topic: debug logging, device state (network, installer, lock
 * task, rotation), URL rules for internal links and the safe-browsing white list, blocking on a
 * jdeferred promise, text formatting for tours and times, and network addresses. getMacAddresses
 * builds a list ordered ethernet, wifi, rest, and getMACAddress reads from that list, so its first
 * match follows the same order. The remaining helpers cover file tree copying, drawables, marquee
 * padding and null-tolerant access to a TextInputLayout's EditText.
 */
package de.selnora.android.et4pagesstick.util;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.DrawableRes;
import android.support.design.widget.TextInputLayout;
import android.support.v4.provider.DocumentFile;
import android.support.v7.content.res.AppCompatResources;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import de.selnora.android.et4pagesstick.AppContext;
import de.selnora.android.et4pagesstick.settings.InternalSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.IOUtils;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;

/**
 * Static helpers used all over the app.
 */
public class Utils {

    private static final String LOG_TAG = "Utils";

    /**
     * Compared with the installer package name that PackageManager reports for this app.
     */
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    /** Hosts of the own pages portal (and their subdomains). */
    private static final String[] PAGES_HOSTS = {"pages.example", "detailpages.example"};

    /** The app's own scheme for links from portal pages (handled in WebViewFragment). */
    private static final String OWN_SCHEME = "stage";

    /**
     * Thrown by await both when the waiting thread is interrupted and when the promise is
     * rejected.
     */
    public static class AwaitingException extends Exception {
        public AwaitingException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * One network interface with its hardware address. The fields are what the monitoring ping
     * serialises.
     */
    public static class MacAddressInfo {
        private String name;
        /**
         * Set once in the constructor as upper-case hex pairs joined by colons, as macToString
         * builds them.
         */
        private String mac;

        MacAddressInfo(String name, byte[] hardwareAddress) {
            this.name = name;
            this.mac = macToString(hardwareAddress);
        }

        /** e.g. "0a1b2c3d4e5f" */
        public String getMacHexSimple() {
            // For example, "0A:1B:2C:3D:4E:5F" becomes "0a1b2c3d4e5f".
            return mac.replace(":", "").toLowerCase(Locale.US);
        }
    }

    public static void printDebugMessage(String tag, String msg) {
        // With DEBUG_LOG off, the message is dropped without being logged.
        if (AppContext.DEBUG_LOG) {
            Log.d(tag, msg);
        }
    }

    public static void printDebugMessage(String tag, String msg, Throwable e) {
        if (AppContext.DEBUG_LOG) {
            Log.d(tag, msg, e);
        }
    }

    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isInstalledFromPlayStore(Context ctx) {
        try {
            // A sideloaded app has no installer name (null), which compares unequal; an unknown
            // package name raises the IllegalArgumentException caught below.
            return PLAY_STORE_PACKAGE.equals(ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName()));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static boolean isInLockTaskMode(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 on, both pinned and fully locked states count as lock task mode.
            return am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            return am.isInLockTaskMode();
        }
        // Lock task mode only exists from API 21, so older versions always report false.
        return false;
    }

    /**
     * Locks the system rotation to the given Surface.ROTATION_* value, or turns auto rotation on
     * for -1. Needs the permission to write system settings.
     */
    public static void setScreenOrientation(int surfaceRotation, Context ctx) {
        ContentResolver cr = ctx.getContentResolver();
        try {
            if (surfaceRotation < 0) {
                // Value 1 turns auto rotation on; USER_ROTATION is left as it was.
                Settings.System.putInt(cr, Settings.System.ACCELEROMETER_ROTATION, 1);
            } else {
                // Auto rotation must be off, otherwise the sensor would override USER_ROTATION.
                Settings.System.putInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0);
                Settings.System.putInt(cr, Settings.System.USER_ROTATION, surfaceRotation);
            }
        } catch (SecurityException e) {
            // Without the permission, the write fails and is only logged; the caller is not told.
            printDebugMessage(LOG_TAG, "setScreenOrientation not allowed", e);
        }
    }

    /**
     * True for http(s) URLs of the own pages portal, whose paths read /language/experience/template/...
     */
    public static boolean isInternalLink(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // URLs without a host, such as relative links or mailto:, and any scheme other than http
        // or https are rejected.
        if (host == null || !("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        for (String pagesHost : PAGES_HOSTS) {
            // Matches the host itself or a subdomain. "a.pages.example" passes, but
            // "xpages.example" does not, because the suffix must start with a dot.
            if (host.equals(pagesHost) || host.endsWith("." + pagesHost)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Portal pages bring their own navigation, so the browser controls stay hidden there.
     */
    public static boolean isLinkWithHiddenNavigation(String url) {
        // Gives the same result as isInternalLink for every URL.
        return isInternalLink(url);
    }

    /**
     * Allowed are the own pages, asset pages, the app's own scheme and every host of the white
     * list including its subdomains.
     */
    public static boolean isAllowedWhileSafeBrowsing(InternalSettings set, String url) {
        // An empty URL, any page under the app's assets, and internal portal links are always
        // allowed.
        if (TextUtils.isEmpty(url) || url.startsWith("file:///android_asset/") || isInternalLink(url)) {
            return true;
        }
        Uri uri = Uri.parse(url);
        // The scheme comparison ignores case.
        if (OWN_SCHEME.equalsIgnoreCase(uri.getScheme())) {
            return true;
        }
        String host = uri.getHost();
        List<String> whiteList = set.getSafeBrowsingHostWhiteList();
        // Without a host or without a white list, nothing further is allowed.
        if (host == null || whiteList == null) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        for (String entry : whiteList) {
            String allowed = entry == null ? "" : entry.trim().toLowerCase(Locale.US);
            if (allowed.startsWith("*.")) {
                allowed = allowed.substring(2);
            }
            if (!allowed.isEmpty() && (host.equals(allowed) || host.endsWith("." + allowed))) {
                return true;
            }
        }
        return false;
    }

    public static boolean canHandleIntent(Intent intent, Context ctx) {
        // True when at least one activity resolves the intent.
        return !ctx.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * Blocks the calling (background) thread until the promise is resolved or rejected.
     */
    public static <D, F, P> D await(Promise<D, F, P> promise) throws AwaitingException {
        // A count of one is released by the single always callback. The wait has no timeout, so
        // the promise must be settled by another thread than the caller's.
        final CountDownLatch latch = new CountDownLatch(1);
        // Holds the resolved value at index 0 and the rejection value at index 1, since the
        // anonymous callback can only write into a final holder.
        final Object[] result = new Object[2];
        promise.always(new AlwaysCallback<D, F>() {
            @Override
            public void onAlways(Promise.State state, D resolved, F rejected) {
                result[0] = resolved;
                result[1] = rejected;
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up still sees the interruption.
            Thread.currentThread().interrupt();
            throw new AwaitingException("interrupted while waiting", e);
        }
        if (promise.isRejected()) {
            // The rejection value becomes the exception's cause only if it is a Throwable;
            // otherwise it appears only in the message.
            throw new AwaitingException("promise rejected: " + result[1],
                    result[1] instanceof Throwable ? (Throwable) result[1] : null);
        }
        // The array is untyped, but slot 0 only ever receives the callback's D value.
        @SuppressWarnings("unchecked")
        D value = (D) result[0];
        return value;
    }

    public static <T> void shuffle(List<T> list) {
        // Shuffles in place with the library's default random source.
        Collections.shuffle(list);
    }

    /** Tour length in metres, e.g. "850 m" or "12,3 km". */
    public static String formatDistance(double meters) {
        if (meters < 1000) {
            // The unrounded value decides the unit, so 999.6 gives "1000 m". Math.round returns a
            // long, which fits %d.
            return String.format(Locale.GERMANY, "%d m", Math.round(meters));
        }
        // Locale.GERMANY gives a decimal comma: 12345 gives "12,3 km".
        return String.format(Locale.GERMANY, "%.1f km", meters / 1000);
    }

    /** Tour duration in minutes, e.g. "45 min", "2 h" or "2 h 30 min". */
    public static String formatDuration(int minutes) {
        // For example, 150 minutes gives 2 and 30, shown as "2 h 30 min"; 120 gives "2 h".
        int hours = minutes / 60;
        int rest = minutes % 60;
        if (hours == 0) {
            return rest + " min";
        }
        return rest == 0 ? hours + " h" : hours + " h " + rest + " min";
    }

    /** "HH:mm" */
    public static String formatTime(int hour, int minute) {
        // For example, 9 and 5 give "09:05"; Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    /**
     * The first non-loopback address of the wanted family, "" if there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    // Skips loopback addresses and addresses of the other family; the first
                    // remaining address in enumeration order is returned.
                    if (addr.isLoopbackAddress() || (addr instanceof Inet4Address) != useIPv4) {
                        continue;
                    }
                    String s = addr.getHostAddress();
                    // A scope suffix is cut off: "fe80::1%wlan0" gives "fe80::1".
                    int zone = s.indexOf('%');
                    return zone < 0 ? s : s.substring(0, zone);
                }
            }
        } catch (Exception e) {
            // Any exception while enumerating is logged, and "" is returned as if no address were
            // found.
            printDebugMessage(LOG_TAG, "getIPAddress", e);
        }
        return "";
    }

    /**
     * MAC of the named interface (any interface for null) as "AA:BB:CC:DD:EE:FF", "" if not found.
     */
    public static String getMACAddress(String interfaceName) {
        for (MacAddressInfo info : getMacAddresses()) {
            // Because the list is sorted, a null name returns the top-ranked interface. Names are
            // compared ignoring case.
            if (interfaceName == null || interfaceName.equalsIgnoreCase(info.name)) {
                return info.mac;
            }
        }
        return "";
    }

    /**
     * All non-loopback interfaces with a hardware address: ethernet first, then wifi, then the
     * others, each by name. So the first entry is a stable id of the device.
     */
    public static List<MacAddressInfo> getMacAddresses() {
        List<MacAddressInfo> ret = new ArrayList<>();
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] hw = intf.getHardwareAddress();
                // Interfaces without a hardware address, such as many tunnels, are left out.
                if (!intf.isLoopback() && hw != null && hw.length > 0) {
                    ret.add(new MacAddressInfo(intf.getName(), hw));
                }
            }
        } catch (Exception e) {
            // After an exception the entries collected so far are still sorted and returned.
            printDebugMessage(LOG_TAG, "getMacAddresses", e);
        }
        Collections.sort(ret, new Comparator<MacAddressInfo>() {
            @Override
            public int compare(MacAddressInfo a, MacAddressInfo b) {
                int rank = interfaceRank(a.name) - interfaceRank(b.name);
                // Ties in rank are broken by name: wlan0, eth0 and p2p0 come out as eth0, wlan0,
                // p2p0.
                return rank != 0 ? rank : a.name.compareTo(b.name);
            }
        });
        return ret;
    }

    private static int interfaceRank(String name) {
        return name.startsWith("eth") ? 0 : name.startsWith("wlan") ? 1 : 2;
    }

    private static String macToString(byte[] mac) {
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            // For a Byte, %02X formats the eight-bit value, so (byte) -1 gives "FF"; {0x0A, 0x1B}
            // gives "0A:1B".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /** Lower-case hex. */
    public static String bytesToHex(byte[] bytes) {
        // The capacity is two characters per byte; {0x01, (byte) 0xAB} gives "01ab".
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Copies the document tree recursively into destDir. Existing files are replaced only when
     * overwrite is set.
     */
    public static void copyFileTree(Context ctx, DocumentFile srcTree, File destDir, boolean overwrite) throws IOException {
        // An existing directory is used as it is; if it is missing and cannot be created, the copy
        // fails before any file is written.
        if (!destDir.isDirectory() && !destDir.mkdirs()) {
            throw new IOException("cannot create " + destDir);
        }
        for (DocumentFile child : srcTree.listFiles()) {
            File dest = new File(destDir, child.getName());
            if (child.isDirectory()) {
                // Subdirectories are copied with the same overwrite rule.
                copyFileTree(ctx, child, dest, overwrite);
            } else if (overwrite || !dest.exists()) {
                // Streams are closed quietly in the finally block, so a failing close does not
                // hide an exception thrown by the copy.
                InputStream in = ctx.getContentResolver().openInputStream(child.getUri());
                OutputStream out = new FileOutputStream(dest);
                try {
                    IOUtils.copy(in, out);
                } finally {
                    IOUtils.closeQuietly(in);
                    IOUtils.closeQuietly(out);
                }
            }
        }
    }

    /**
     * Sets vector drawables (0 = none) as compound drawables, also on pre-Lollipop.
     */
    public static void setCompoundVectorDrawables(Context ctx, TextView view, @DrawableRes int left, @DrawableRes int top, @DrawableRes int right, @DrawableRes int bottom) {
        view.setCompoundDrawablesWithIntrinsicBounds(vectorDrawable(ctx, left), vectorDrawable(ctx, top),
                vectorDrawable(ctx, right), vectorDrawable(ctx, bottom));
    }

    private static Drawable vectorDrawable(Context ctx, @DrawableRes int resId) {
        // Going through AppCompatResources lets vector drawables inflate below Lollipop; 0 gives
        // no drawable on that side.
        return resId == 0 ? null : AppCompatResources.getDrawable(ctx, resId);
    }

    /**
     * A marquee only runs when the text is wider than the view, so a shorter text is padded with
     * spaces up to the given width.
     */
    public static void setTextToExceedMarquee(TextView view, String text, int widthPx) {
        StringBuilder sb = new StringBuilder(text);
        // At least 1 px, so a font whose space measures 0 cannot cause a division by zero.
        float spaceWidth = Math.max(1f, view.getPaint().measureText(" "));
        float missing = widthPx - view.getPaint().measureText(text);
        // Adds floor(missing / space) + 1 spaces. For example, a width of 300, a text of 200 and
        // spaces of 10 give 11 spaces, about 310 px. A text already wider than the view gets no
        // spaces.
        for (int i = 0; i <= missing / spaceWidth; i++) {
            sb.append(' ');
        }
        view.setText(sb.toString());
    }

    /** Text of a number field that Integer.valueOf reads: one to nine digits. */
    public static final String INT_FIELD = "\\d{1,9}";

    public static String getTextFromInputLayout(TextInputLayout layout) {
        EditText edit = layout.getEditText();
        // No EditText or no text both give "", never null.
        return edit == null || edit.getText() == null ? "" : edit.getText().toString();
    }

    public static void setTextInInputLayout(String text, TextInputLayout layout) {
        EditText edit = layout.getEditText();
        if (edit != null) {
            edit.setText(text == null ? "" : text);
        }
    }

    public static void cursorEndTextInPutLayout(TextInputLayout layout) {
        EditText edit = layout.getEditText();
        if (edit != null) {
            // Places the cursor after the last character.
            edit.setSelection(edit.getText().length());
        }
    }

    public static void setTextInputLayoutEnabled(TextInputLayout layout, boolean enabled) {
        // Both the layout and its EditText are switched, so hint, error styling and input follow
        // the same state.
        layout.setEnabled(enabled);
        if (layout.getEditText() != null) {
            layout.getEditText().setEnabled(enabled);
        }
    }

    public static void addTextWatcherInInputLayout(TextWatcher watcher, TextInputLayout layout) {
        if (layout.getEditText() != null) {
            layout.getEditText().addTextChangedListener(watcher);
        }
    }

    public static void removeTextWatcherInInputLayout(TextWatcher watcher, TextInputLayout layout) {
        if (layout.getEditText() != null) {
            // Only the same watcher instance that was added can be removed; without an EditText
            // this does nothing.
            layout.getEditText().removeTextChangedListener(watcher);
        }
    }
}
