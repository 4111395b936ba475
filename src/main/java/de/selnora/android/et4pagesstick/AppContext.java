/*
 * Application subclass that sets up process-wide state: it initializes shared settings and the
 * license, chains a crash reporter in front of the previous default uncaught-exception handler,
 * and installs MultiDex when the base context is attached. Static helpers give other components
 * the update-APK folder, a web cache folder, the configured music volume and an OkHttp client. The
 * shared client is built once, at class initialization, through createHttpClientBuilder. On
 * devices flagged by CertHelper, that builder adds a trust manager combining the system trust
 * store with a key store holding a built-in certificate.
 */
package de.selnora.android.et4pagesstick;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;
import android.support.multidex.MultiDex;

import de.selnora.android.et4pagesstick.et4.MetaLicense;
import de.selnora.android.et4pagesstick.monitoring.Monitoring;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.settings.SharedSettings;
import de.selnora.android.et4pagesstick.util.CertHelper;
import de.selnora.android.et4pagesstick.util.Utils;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class AppContext extends Application {
    public static final String ACTION_AUTO_REBOOT = "de.selnora.android.et4pagesstick.MainActivity.ACTION_AUTO_REBOOT";
    public static final String ACTION_UPDATE_IMAGES = "de.selnora.android.et4pagesstick.MainActivity.ACTION_UPDATE_IMAGES";
    public static final String ACTION_UPDATE_APP = "de.selnora.android.et4pagesstick.MainActivity.ACTION_UPDATE_APP";
    public static final String ACTION_SLEEP = "de.selnora.android.et4pagesstick.MainActivity.ACTION_SLEEP";
    public static final String ACTION_WAKE_UP = "de.selnora.android.et4pagesstick.MainActivity.ACTION_WAKE_UP";
    public static final String ACTION_SWITCH_KIOSK = "de.selnora.android.et4pagesstick.MainActivity.ACTION_SWITCH_KIOSK";
    public static final String KEY_KIOSK_MODE = "key_kiosk_mode";
    /**
     * Built once when the class is initialized, so the TLS setup chosen by createHttpClientBuilder
     * applies to every request through this client for the life of the process.
     */
    public static final OkHttpClient sharedHttpClient = createHttpClientBuilder().build();
    public static final boolean DEBUG_MODE = false;
    public static final boolean DEBUG_LOG = true;


    @Override
    public void onCreate() {
        super.onCreate();

        SharedSettings.getInstance(this).initSettings();
        MetaLicense.init(this);

        // The previous handler is captured before it is replaced, so a crash is both reported and
        // still handled the default way.
        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(
                new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable throwable) {
                        // report the crash
                        Monitoring.getInstance().pingCrash(AppContext.this.getApplicationContext(), thread, throwable);

                        // delegate to original handler or exit here
                        if (oldHandler != null) {
                            oldHandler.uncaughtException(thread, throwable);
                        } else {
                            // With no previous handler, the process exits with status 2 after the
                            // crash is reported.
                            System.exit(2);
                        }
                    }
                }
        );
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so that secondary dex files are loaded before onCreate
        // runs.
        MultiDex.install(this);
    }

    public static File getApkFolder(Context ctx) {
        File folder = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "updateApk");
        // On failure only a debug message is logged; the folder object is returned anyway, so
        // callers may get a path that does not exist.
        if (!folder.exists() && !folder.mkdirs()) {
            Utils.printDebugMessage("AppContext", "Error creating Folder: " + folder.toString());
        }
        return folder;
    }

    public static File getAppCacheDir(Context ctx) {
        File cacheFile = new File(ctx.getCacheDir().getAbsolutePath() + File.separator + "webcache");
        // The mkdirs result is not checked, so the returned directory can be missing if creation
        // fails.
        if (!cacheFile.exists()) cacheFile.mkdirs();
        return cacheFile;
    }

    public static void setVolumeAsConfigured(Context ctx) {
        InternalSettings iset = InternalSettings.get(ctx);
        // A stored volume of -1 leaves the music stream untouched. Any other value is passed
        // directly as the stream index with no flags, so no volume UI is shown.
        if(iset.getVolume() != -1) {
            AudioManager aud = (AudioManager) ctx.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            aud.setStreamVolume(AudioManager.STREAM_MUSIC, iset.getVolume(), 0);
        }
    }

    public static OkHttpClient.Builder createHttpClientBuilder() {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        if (CertHelper.isOldAndroidNeedToDisableSslValidation()) {
            try {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                // Anything but a single X509 trust manager throws IllegalStateException. The catch
                // below does not cover it, so it propagates out of this method and out of the
                // static field initializer.
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
                }
                final X509TrustManager trustManagerOriginal = (X509TrustManager) trustManagers[0];

                final X509TrustManager trustManagerLetsEncrypt = CertHelper.getTrustManagerWithKeyStore(
                        TrustManagerFactory.getDefaultAlgorithm(), CertHelper.getKeyStoreWithBuiltInCert());

                // The composite wraps the system trust manager and one built from the key store
                // holding the built-in certificate. The same instance is handed to both the SSL
                // context and OkHttp.
                final X509TrustManager x509TrustManager = new CertHelper.CompositeX509TrustManager(Arrays.asList(trustManagerOriginal, trustManagerLetsEncrypt));

                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{x509TrustManager}, null);
                final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

                builder.sslSocketFactory(sslSocketFactory, x509TrustManager);

            } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException certEx) {
                // fall back to the default SSL setup
            }
        }

        return builder;
    }
}
