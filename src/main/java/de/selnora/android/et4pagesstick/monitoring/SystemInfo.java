/*
 * Builds a snapshot of device facts as four string-keyed maps: build constants, Android version, a
 * misc map of network, display, storage, package and device-policy details, and a sensors map.
 * create fills them in one pass. It adds time, memory and disk figures only when transient data is
 * requested, and finishes by calling collectSensors. collectSensors reads temperature files under
 * /sys, probes attached USB devices under a shared static lock, and lists audio devices. Many
 * lookups sit in their own try block, so a failure there drops only those keys.
 * amendSystemInfoInBackground is a separate later step that adds two cached identifiers to a
 * snapshot create already built.
 */
package de.selnora.android.et4pagesstick.monitoring;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import de.selnora.android.et4pagesstick.AdminReceiver;
import de.selnora.android.et4pagesstick.update.WebViewCompatMini;
import de.selnora.android.et4pagesstick.util.MarvelOmcHelper;
import de.selnora.android.et4pagesstick.util.TeamViewerHelper;
import de.selnora.android.et4pagesstick.util.UsbStorageHelper;
import de.selnora.android.et4pagesstick.util.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class SystemInfo {
    /**
     * Each map is built by create and handed out by reference through the getters, and each setter
     * replaces a whole map. Values have mixed types (strings, numbers, booleans, lists, arrays),
     * so readers must cast.
     */
    private HashMap<String, Object> build, version, misc, sensors;
    /**
     * Static, so every caller of collectSensors in the process shares one lock and only one thread
     * at a time enumerates, opens and claims USB devices.
     */
    private static final Object usbLock = new Object();

    public HashMap<String, Object> getBuild() {
        return build;
    }

    public void setBuild(HashMap<String, Object> build) {
        this.build = build;
    }

    public HashMap<String, Object> getVersion() {
        return version;
    }

    public void setVersion(HashMap<String, Object> version) {
        this.version = version;
    }

    public HashMap<String, Object> getMisc() {
        return misc;
    }

    public void setMisc(HashMap<String, Object> misc) {
        this.misc = misc;
    }

    public HashMap<String, Object> getSensors() {
        return sensors;
    }

    public void setSensors(HashMap<String, Object> sensors) {
        this.sensors = sensors;
    }

    /**
     * Returns a new snapshot, and includeTransient adds values that change from call to call. All
     * work runs synchronously on the calling thread, including USB sensor reads that can each wait
     * on transfer timeouts.
     */
    public static SystemInfo create(Context ctx, boolean includeTransient) {

        SystemInfo ret = new SystemInfo();

        //
        // Invariant
        //

        // static build info of the device
        // these fields never change over a lifetime span of a device
        ret.build = new HashMap<>();
        ret.build.put("board", Build.BOARD);
        ret.build.put("bootloader", Build.BOOTLOADER);
        ret.build.put("brand", Build.BRAND);
        ret.build.put("device", Build.DEVICE);
        ret.build.put("display", Build.DISPLAY);
        ret.build.put("fingerprint", Build.FINGERPRINT);
        ret.build.put("hardware", Build.HARDWARE);
        ret.build.put("host", Build.HOST);
        ret.build.put("", Build.ID);
        ret.build.put("manufacturer", Build.MANUFACTURER);
        ret.build.put("model", Build.MODEL);
        ret.build.put("product", Build.PRODUCT);
        ret.build.put("radio", Build.getRadioVersion());
        ret.build.put("serial", Build.SERIAL);           // from API >= 26 Build.getSerial
        // On older devices the key is simply absent, and where present the stored value is a
        // String array rather than a list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            ret.build.put("supported_abis", Build.SUPPORTED_ABIS);  // since lollipop = 21
        ret.build.put("tags", Build.TAGS);
        ret.build.put("time", Build.TIME);
        ret.build.put("type", Build.TYPE);
        ret.build.put("user", Build.USER);

        // the android version
        ret.version = new HashMap<>();
        ret.version.put("codename", Build.VERSION.CODENAME);
        ret.version.put("incremental", Build.VERSION.INCREMENTAL);
        ret.version.put("release", Build.VERSION.RELEASE);
        ret.version.put("sdk_int", Build.VERSION.SDK_INT);

        // various other useful information
        ret.misc = new HashMap<>();
        ret.misc.put("os_version", System.getProperty("os.version"));

        // network addresses
        ConnectivityManager conn = (ConnectivityManager) ctx.getSystemService (Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo returns null when the device lacks that network type, hence the null
        // checks. A type counts only when it is both available and connected, so Wi-Fi that is
        // present but disconnected yields false.
        NetworkInfo wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo eth = conn.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        ret.misc.put("network_wifi", wifi != null && wifi.isAvailable() && wifi.isConnected());
        ret.misc.put("network_ethernet", eth != null && eth.isAvailable() && eth.isConnected());
        ret.misc.put("network_ip", Utils.getIPAddress(true));
        ret.misc.put("network_interfaces", Utils.getMacAddresses());

        // some useful display characteristics
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // getSize reports the area usable by apps, while getRealSize below reports the full panel.
        // Because the same Point is reused, the first pair must be stored before it is
        // overwritten.
        display.getSize(size);
        ret.misc.put("display_width", size.x);
        ret.misc.put("display_height", size.y);
        display.getRealSize(size);
        ret.misc.put("display_real_width", size.x);
        ret.misc.put("display_real_height", size.y);
        ret.misc.put("display_rotation", display.getRotation());
        // Resource metrics are read separately from the Display sizes above. density is the scale
        // factor relative to 160 dpi, e.g. densityDpi 240 gives 1.5.
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        ret.misc.put("display_metrics_width", dm.widthPixels);
        ret.misc.put("display_metrics_height", dm.heightPixels);
        ret.misc.put("display_metrics_density", dm.density);
        ret.misc.put("display_metrics_densityDpi", dm.densityDpi);
        ret.misc.put("display_metrics_scaledDensity", dm.scaledDensity);
        ret.misc.put("display_metrics_xdpi", dm.xdpi);
        ret.misc.put("display_metrics_ydpi", dm.ydpi);

        // find disk mount
        ret.misc.put("usbmount", UsbStorageHelper.findUsbMountPoint());

        // Guarded so that a failure leaves only this key absent.
        try {
            ret.misc.put("external_storage_directory", Environment.getExternalStorageDirectory());
        } catch (Throwable t){}

        try {
            // get the current default HOME launcher
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // If resolveActivity returns null, the chained field access throws and the catch turns
            // this into a missing key.
            String currentDefaultLauncherPackage = ctx.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
            ret.misc.put("android_home_default_package", currentDefaultLauncherPackage);
        } catch (Throwable t){}

        try{
            // get all applications capable of handling HOME
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            List<String> launcherPackages = new ArrayList<>();
            // Flag 0 lists every activity matching the HOME intent, so a package appears once per
            // matching activity and can repeat in the list.
            List<ResolveInfo> lst = ctx.getPackageManager().queryIntentActivities(intent, 0);
            for (ResolveInfo li : lst)
            {
                launcherPackages.add(li.activityInfo.packageName);
            }
            ret.misc.put("android_home_packages", launcherPackages);
        } catch (Throwable t){}

        try {
            // get dpm permissions
            ComponentName deviceAdmin = new ComponentName(ctx, AdminReceiver.class);
            DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Both checks use this app's own AdminReceiver component and package name, so they
            // describe this app's standing only.
            ret.misc.put("dpm_is_admin_active", dpm.isAdminActive(deviceAdmin));
            ret.misc.put("dpm_is_device_owner_app", dpm.isDeviceOwnerApp(ctx.getPackageName()));
        } catch (Throwable t){}

        try {
            // get webview version
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo("", 0);
            ret.misc.put("", pi.versionName);
            ret.misc.put("webview_version_code", pi.versionCode);
        } catch (Throwable t){}

        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo("", 0);
            ret.misc.put("webview_google_version", pi.versionName);
            ret.misc.put("webview_google_version_code", pi.versionCode);
        } catch (Throwable t){}

        // get google playstore version
        try {
            PackageManager pm = ctx.getPackageManager();
            // getPackageInfo throws NameNotFoundException when the package is not installed. The
            // catch then leaves both keys absent, so a missing key means the package is not
            // installed or could not be read.
            PackageInfo pi = pm.getPackageInfo("com.android.vending", 0);
            ret.misc.put("google_store_version", pi.versionName);
            ret.misc.put("google_store_version_code", pi.versionCode);
        } catch (Throwable t){}

        // get teamviewer version
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo("com.teamviewer.host.market", 0);
            ret.misc.put("teamviewer_version", pi.versionName);
            ret.misc.put("teamviewer_version_code", pi.versionCode);
        } catch (Throwable t){}

        try {
            // info about currently active webview
            PackageInfo pi = WebViewCompatMini.getCurrentWebViewPackage(ctx);
            // A null result is stored as the name "none" without version keys, unlike a lookup
            // that threw, which leaves every webview_current key absent.
            if(pi != null){
                ret.misc.put("webview_current_name", pi.packageName);
                ret.misc.put("webview_current_version", pi.versionName);
                ret.misc.put("webview_current_version_code", pi.versionCode);
            } else {
                ret.misc.put("webview_current_name", "none");
            }
        } catch (Throwable t){}

        // user defined device name, falling back to the bluetooth name
        try {String userDeviceName = Settings.Global.getString(ctx.getContentResolver(), Settings.Global.DEVICE_NAME);
            if (userDeviceName == null) {
                userDeviceName = Settings.Secure.getString(ctx.getContentResolver(), "bluetooth_name");
            }
            if (userDeviceName != null) {
                ret.misc.put("device_name", userDeviceName);
            }
        } catch (Throwable t){}

        // Counters are merged last among the invariant keys, so a counter key equal to an earlier
        // key overwrites that value.
        ret.misc.putAll(Countermetry.getCounters(ctx));

        //
        // Transient
        //
        if(includeTransient){

            // uptime
            ret.misc.put("uptime", SystemClock.elapsedRealtime() / 1000);

            // pure uptime without deep sleep (cpu which is not required to run code)
            ret.misc.put("uptime_awake", SystemClock.uptimeMillis() / 1000);

            // epoch time
            ret.misc.put("current_time", System.currentTimeMillis() / 1000);

            // vm memory
            Runtime runtime = Runtime.getRuntime();
            long usedMemInMB=(runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
            long maxHeapSizeInMB=runtime.maxMemory() / 1048576L;
            // Heap figures are stored in bytes, not in the megabyte units computed above.
            ret.misc.put("runtime_memory_total", runtime.totalMemory());
            ret.misc.put("runtime_memory_max", runtime.maxMemory());
            ret.misc.put("runtime_memory_free", runtime.freeMemory());
            // Available heap is the maximum minus what is in use, e.g. max 256 MB, total 64 MB and
            // free 16 MB give 256 - 48 = 208 MB.
            ret.misc.put("runtime_memory_available", runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory()));

            // system mem
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            // getMemoryInfo fills the passed object in place, so mi must exist before the call.
            activityManager.getMemoryInfo(mi);
            ret.misc.put("meminfo_total", mi.totalMem);
            ret.misc.put("meminfo_available", mi.availMem);

            // internal disk
            File dir = ctx.getFilesDir();
            ret.misc.put("disk_internal_size", dir.getTotalSpace());
            // getUsableSpace counts only space this app can write, which can be less than the raw
            // free space.
            ret.misc.put("disk_internal_free", dir.getUsableSpace());

            // external disk
            dir = Environment.getExternalStorageDirectory();
            ret.misc.put("disk_external_size", dir.getTotalSpace());
            ret.misc.put("disk_external_free", dir.getUsableSpace());
        }

        // various sensors are reported via the same sensors map as well
        ret.sensors = collectSensors(ctx);

        return ret;
    }

    /**
     * Public, so sensors can be refreshed without rebuilding the other maps. Each collector writes
     * into the shared map and records its own failure as an _exception key instead of throwing.
     * Only the USB step is locked, because it opens and claims devices.
     */
    public static HashMap<String, Object> collectSensors(Context ctx){
        HashMap<String, Object> ret = new HashMap<>();
        collectSensors_RK3288(ret);
        collectSensors_ThermalZone(ret);
        synchronized (usbLock) {
            collectSensors_USB(ctx, ret);
        }
        collectSensors_AudioDevices(ctx, ret);
        return ret;
    }

    // rk_tsadc -> for rk3188 and rk3288
    private static void collectSensors_RK3288(HashMap<String, Object> ret){
        try {
            File dir = new File("/sys/devices/ff280000.tsadc");
            if (dir.exists()) {
                File[] tempLabels = dir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.startsWith("temp") && name.endsWith("_label");
                    }
                });
                // listFiles returns null when the directory cannot be listed. The loop then
                // throws, and the catch reports the failure as tsadc_exception.
                for (File tempLabelFile : tempLabels) {
                    // Each tempN_label file is paired with its input file by name replacement,
                    // e.g. temp1_label becomes temp1_input. The label's contents form the key, so
                    // a label "cpu" yields cpu_temp with the raw input string as value. A missing
                    // input file ends the whole loop through the catch.
                    File tempInputFile = new File(tempLabelFile.getParentFile(), tempLabelFile.getName().replace("_label", "_input"));
                    String label = FileUtils.readFileToString(tempLabelFile).trim();
                    String inp = FileUtils.readFileToString(tempInputFile).trim();
                    ret.put(label + "_temp", inp);
                }
            }
        } catch(Exception e) {
            ret.put("tsadc_exception", e.getMessage());
        }
    }

    private static void collectSensors_ThermalZone(HashMap<String, Object> ret){
        try {
            File tempFile = new File("/sys/devices/virtual/thermal/thermal_zone0/temp");
            if (tempFile.exists()) {
                String inp = FileUtils.readFileToString(tempFile).trim();
                // The file holds millidegrees as an integer, e.g. "45000" becomes 45.0, and
                // dividing by 1000.0 keeps the fraction. Non-numeric content throws and is
                // reported as thermal_zone_exception.
                double val = Integer.parseInt(inp) / 1000.0;
                ret.put("thermal_zone0_temp", val);
            }
        } catch(Exception e) {
            ret.put("thermal_zone_exception", e.getMessage());
        }
    }

    /**
     * Walks every attached device: on API 21 and up it records a descriptive entry for each, reads
     * matching temperature sticks and tags a matching scanner. A stick without permission gets an
     * asynchronous permission request and is skipped this round, so its reading can appear only in
     * a later call.
     */
    @TargetApi(21)
    private static void collectSensors_USB(Context ctx, HashMap<String, Object> ret){
        String debugMsg = "";
        try {
            UsbManager manager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
            // With no USB service the method writes nothing at all, not even usb_debug, since this
            // return skips the final step.
            if(manager == null) return;
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            for (UsbDevice dev : deviceList.values()) {
                // for debugging: usb mice have deviceclass 3 with deviceSubclass 1
                // which conform to USB_CLASS_HID / USB_INTERFACE_SUBCLASS_BOOT / USB_INTERFACE_PROTOCOL_MOUSE
                if(Build.VERSION.SDK_INT >= 21) {
                    ret.put(dev.getDeviceName() + "", String.format(Locale.ENGLISH, "", dev.getVendorId(), dev.getProductId(), dev.getDeviceClass(), dev.getDeviceSubclass(), dev.getManufacturerName(), dev.getProductName()));
                }

                // usbhid devices
                if( (dev.getVendorId() == 3141     && dev.getProductId() == 29697) ||
                        (dev.getVendorId() == 16701 && dev.getProductId() == 8455  ) ) {

                    // request permission
                    if(!manager.hasPermission(dev)){
                        // The user's answer arrives later as a broadcast with this action, so
                        // continue skips reading the device now.
                        PendingIntent permissionIntent = PendingIntent.getBroadcast(ctx, 0, new Intent("de.selnora.android.et4pagesstick.USB_PERMISSION_TEMP_SENSOR"), 0);
                        manager.requestPermission(dev, permissionIntent);
                        // Notes accumulate once per skipped device and are stored together as
                        // usb_debug after the loop.
                        debugMsg += "ignoring sensor without permission; ";
                        continue;
                    }

                    collectSensors_USB_TEMPer14(ret, manager, dev);
                }

                // wmpos barcode scanner
                if(dev.getVendorId() == 10205     && dev.getProductId() == 260){
                    ret.put(dev.getDeviceName() + "_type", "barcode scanner");
                }
            }
        }  catch(Exception e) {
            ret.put("usb_exception", e.getMessage());
        }
        // Placed outside the try, so notes about skipped devices survive even when a later device
        // throws.
        if(debugMsg.length() > 0) ret.put("usb_debug", debugMsg);
    }

    /**
     * Reads one sensor. It checks for the expected two-interface layout and endpoint, then opens
     * the device and claims interface 1 with force set. It then queries the model name and an
     * 8-byte reading through UsbTemper. Every failure becomes a <device>_exception entry, and the
     * finally block releases and closes any opened connection.
     */
    private static void collectSensors_USB_TEMPer14(HashMap<String, Object> ret, UsbManager manager, UsbDevice dev) {
        String name = dev.getDeviceName();
        UsbDeviceConnection connection = null;
        UsbInterface intf = null;
        try {

            // get interfaces
            if (dev.getInterfaceCount() != 2) throw new Exception("wrong interface count: " + dev.getInterfaceCount());
            intf = dev.getInterface(1);
            // Checked before opening, so an unexpected layout fails without touching the device.
            if (intf.getEndpoint(0).getAddress() != 130) throw new Exception("unexpected endpoint address");

            // connect, claim and submit
            connection = manager.openDevice(dev);
            if (connection == null) throw new Exception("could not open connection");
            if (!connection.claimInterface(intf, true)) throw new Exception("could not claim interface");

            Log.d("SystemInfo", "usb queryName ...");
            // UsbTemper needs both fields set before any query; it neither opens nor closes the
            // connection itself.
            UsbTemper temper = new UsbTemper();
            temper.connection = connection;
            temper.intf = intf;
            // The name query runs first, and its reply is stored as the model before the
            // temperature query is sent.
            String devName = temper.queryName();
            ret.put(name + "_model", devName);
            Log.d("SystemInfo", "usb queryName response: " + devName);

            byte[] readData = temper.queryTemp();
            Log.d("SystemInfo", "usb response: " + Utils.bytesToHex(readData));

            // real division required
            ByteBuffer dataBB = ByteBuffer.wrap(readData);
            // ByteBuffer is big-endian by default, so bytes 2 and 3 form a signed 16-bit value.
            // For example, 0x19 0x40 gives 6464, read as 6464/256.0 = 25.25, or for product 8455
            // as 6464/100.0 = 64.64. A negative raw value gives a negative temperature.
            double temp = dataBB.getShort(2) / 256.0;
            if(dev.getProductId() == 8455) temp = dataBB.getShort(2)/100.0;   // TEMPER1F_V14
            ret.put(name + "_temp", temp);

            connection.releaseInterface(intf);
        } catch(Exception ex) {
            ret.put(name + "_exception", ex.getMessage());
        } finally {
            // Release and close each swallow their own errors, so a failed release still lets
            // close run.
            if(connection != null) {
                try {
                    connection.releaseInterface(intf);
                } catch (Exception e) {}
                try {
                    connection.close();
                } catch (Exception e) {}
            }
        }
    }
    @TargetApi(23)
    private static void collectSensors_AudioDevices(Context ctx, HashMap<String, Object> ret){
        try {
            AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if(audioManager != null && Build.VERSION.SDK_INT >= 23){
                AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
                ArrayList<String> devs = new ArrayList<>();
                for(AudioDeviceInfo device : devices){
                    devs.add(String.format(Locale.ENGLISH, "%d: %s type:%d sink:%s source:%s", device.getId(), device.getProductName(), device.getType(), device.isSink(), device.isSource()));
                }
                if(devs.size() > 0) ret.put("audio_devices", devs);
            }
        }  catch(Exception e) {
            ret.put("audio_devices_exception", e.getMessage());
        }
    }

    /**
     * Needs ret from create, because misc is used directly. A null from either helper leaves only
     * that key absent, so the two ids are added independently.
     */
    public static void amendSystemInfoInBackground(Context ctx, boolean includeTransient, SystemInfo ret){
        // teamviewer id
        String teamViewerId = TeamViewerHelper.getTeamViewerIdCached(ctx);
        if(teamViewerId != null) {
            ret.misc.put("teamviewer_id", teamViewerId);
        }

        // marvel omc terminal id
        String omcTerminalId = MarvelOmcHelper.getOmcTerminalIdCached(ctx);
        if(omcTerminalId != null) {
            ret.misc.put("marvelomc_terminalid", omcTerminalId);
        }
    }

}
