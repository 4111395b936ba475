package de.selnora.android.et4pagesstick.util;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * The mounted USB stick and the settings file on it, used for export and import on devices
 * without a document picker.
 */
public class UsbStorageHelper {

    private static final String LOG_TAG = "UsbStorageHelper";

    /** Same name as the export through the document picker. */
    public static final String EXPORT_FILE_NAME = "et4-pages-app-settings.json";

    /** Removable volumes appear as /storage/XXXX-XXXX (file system id). */
    private static final Pattern VOLUME_ID = Pattern.compile("^/storage/[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}$");

    /**
     * The first mount point from /proc/mounts that is a USB or removable volume under /mnt or
     * /storage and can be written, or null.
     */
    public static String findUsbMountPoint() {
        try {
            List<String> mounts = FileUtils.readLines(new File("/proc/mounts"), "UTF-8");
            for (String line : mounts) {
                String[] parts = line.split(" ");
                if (parts.length < 2) {
                    continue;
                }
                String mountPoint = parts[1];
                boolean usb = (mountPoint.startsWith("/mnt/") || mountPoint.startsWith("/storage/"))
                        && mountPoint.toLowerCase(Locale.US).contains("usb");
                if ((usb || VOLUME_ID.matcher(mountPoint).matches()) && new File(mountPoint).canWrite()) {
                    return mountPoint;
                }
            }
        } catch (IOException e) {
            Utils.printDebugMessage(LOG_TAG, "findUsbMountPoint", e);
        }
        return null;
    }

    /**
     * @return the settings file on the USB stick (which may not exist yet), null without a stick
     */
    public static File getUsbExportFile() {
        String mountPoint = findUsbMountPoint();
        return mountPoint == null ? null : new File(mountPoint, EXPORT_FILE_NAME);
    }

    public static boolean usbExportFileExists() {
        File file = getUsbExportFile();
        return file != null && file.isFile();
    }
}
