/*
 * Turns one embedded PEM certificate into trust for HTTPS clients and for the system.
 * getBuiltInCert parses the PEM, getKeyStoreWithBuiltInCert puts the result into a fresh in-memory
 * key store, and getTrustManagerWithKeyStore turns any key store into an X509TrustManager.
 * CompositeX509TrustManager accepts a chain when any one of several such managers accepts it.
 * Separately, tryInstallCertificates copies the same PEM through a root shell into the system CA
 * directory, guarded by the Android version, the file's presence and the cached root state.
 * checkIfCertError only logs, and reports whether that system file is present.
 */
package de.selnora.android.et4pagesstick.util;

import android.content.Context;
import android.os.Build;

import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

import de.selnora.android.et4pagesstick.settings.SystemSettingsHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;

/**
 * Trust for the Let's Encrypt root (ISRG Root X1) on Android versions whose CA store lacks it
 * (before 7.1.1): for OkHttp through a key store, for the WebView by installing it into the
 * system store with root.
 */
public class CertHelper {

    /**
     * Tag for the debug log written through Utils.printDebugMessage.
     */
    private static final String LOG_TAG = "CertHelper";

    /** File name of the certificate in the system store: its OpenSSL subject_hash_old. */
    private static final String SYSTEM_CERT_NAME = "6187b673.0";
    /**
     * Both the existence checks and the root copy join SYSTEM_CERT_NAME onto this directory, so
     * the two always refer to the same file.
     */
    private static final String SYSTEM_CERT_DIR = "/system/etc/security/cacerts";

    /** ISRG Root X1, from the machine's CA store. */
    private static final String ISRG_ROOT_X1_PEM =
            "-----BEGIN CERTIFICATE-----\n" +
            "MIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAw\n" +
            "TzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2Vh\n" +
            "cmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMTUwNjA0MTEwNDM4\n" +
            "WhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJu\n" +
            "ZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBY\n" +
            "MTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygc\n" +
            "h77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miGbESTtrFj/RQSa78f0uoxmyF+\n" +
            "0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3mX6U\n" +
            "A5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sW\n" +
            "T8KOEUt+zwvo/7V3LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyH\n" +
            "B5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tukmi8mxdAQ4Q7e2RCOFvu396j3x+UC\n" +
            "B5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf1b0SHzUv\n" +
            "KBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWn\n" +
            "OlFuhjuefXKnEgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTn\n" +
            "jh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9YIqioymCzLq9gwQbooMDQaHWBfEbwrbw\n" +
            "qHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQJ13hef4Y53CI\n" +
            "rU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNV\n" +
            "HRMBAf8EBTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkq\n" +
            "hkiG9w0BAQsFAAOCAgEAVR9YqbyyqFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZL\n" +
            "ubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJFe+GnY+EgPbk6ZGQ\n" +
            "3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KK\n" +
            "NFtY2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5\n" +
            "ORAzI4JMPJ+GslWYHb4phowim57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7Ur\n" +
            "TkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7u+Nxe5AW0wdeRlN8NwdC\n" +
            "jNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVc\n" +
            "oyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq\n" +
            "4RgqsahDYVvTH9w7jXbyLeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPA\n" +
            "mRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR4Xq37Z0j4r7g1SgEEzwxA57d\n" +
            "emyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItreGCc=\n" +
            "-----END CERTIFICATE-----\n";

    /**
     * Trusts any certificate that one of the delegates trusts.
     */
    public static class CompositeX509TrustManager implements X509TrustManager {
        /**
         * Delegates in the order given; that order decides which failure is rethrown when all of
         * them reject.
         */
        private final List<X509TrustManager> mTrustManagers;

        public CompositeX509TrustManager(List<X509TrustManager> trustManagers) {
            // The list is copied, so later changes to the caller's list do not change which
            // managers are asked.
            mTrustManagers = new ArrayList<>(trustManagers);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Starting value: with an empty delegate list the loop does nothing and this exception
            // is thrown, so nothing is trusted.
            CertificateException last = new CertificateException("no trust manager");
            for (X509TrustManager tm : mTrustManagers) {
                try {
                    tm.checkClientTrusted(chain, authType);
                    // The first delegate that returns without an exception decides; the remaining
                    // ones are not asked.
                    return;
                } catch (CertificateException e) {
                    last = e;
                }
            }
            // All delegates rejected the chain: only the last delegate's exception reaches the
            // caller, and the earlier ones are dropped.
            throw last;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Same scheme as for client chains: trusted as soon as one delegate accepts, otherwise
            // the last failure is thrown, or "no trust manager" when there are no delegates.
            CertificateException last = new CertificateException("no trust manager");
            for (X509TrustManager tm : mTrustManagers) {
                try {
                    tm.checkServerTrusted(chain, authType);
                    return;
                } catch (CertificateException e) {
                    last = e;
                }
            }
            throw last;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Issuers of all delegates are put together in delegate order; a certificate known to
            // two delegates appears twice.
            List<X509Certificate> issuers = new ArrayList<>();
            for (X509TrustManager tm : mTrustManagers) {
                Collections.addAll(issuers, tm.getAcceptedIssuers());
            }
            return issuers.toArray(new X509Certificate[0]);
        }
    }

    public static boolean isOldAndroidNeedToDisableSslValidation() {
        // N_MR1 is API 25, so this is true on API 24 and below and false from API 25 on.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1;
    }

    private static Certificate getBuiltInCert() throws CertificateException {
        // The PEM text is plain ASCII and is read by the standard X.509 factory; text that does
        // not parse ends in a CertificateException.
        return CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(ISRG_ROOT_X1_PEM.getBytes(StandardCharsets.US_ASCII)));
    }

    public static KeyStore getKeyStoreWithBuiltInCert() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) creates an empty store; setting an entry on a store that was never
        // loaded throws KeyStoreException.
        keyStore.load(null, null);
        // The store then holds exactly this one trusted certificate under the alias "isrgrootx1".
        keyStore.setCertificateEntry("isrgrootx1", getBuiltInCert());
        return keyStore;
    }

    public static X509TrustManager getTrustManagerWithKeyStore(String algorithm, KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
        // The key store given here is the only source of trust anchors for the managers this
        // factory creates.
        tmf.init(keyStore);
        // A factory may return several managers; the first X509TrustManager among them is
        // returned.
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        // Reached only when the factory for this algorithm returns no X509TrustManager.
        throw new KeyStoreException("no X509TrustManager for " + algorithm);
    }

    /**
     * On old Android with root, copies the built-in certificate into the system CA store unless it
     * is there already. The store is read at boot, so the WebView trusts it after a restart.
     */
    public static void tryInstallCertificates(Context ctx) {
        // Any one of three conditions ends the call at once: API 25 or newer, the file already in
        // the system directory, or no root. So once an install has succeeded, later calls do
        // nothing.
        if (!isOldAndroidNeedToDisableSslValidation() || new File(SYSTEM_CERT_DIR, SYSTEM_CERT_NAME).exists()
                || !SystemSettingsHelper.hasRootCached()) {
            return;
        }
        try {
            // The PEM is first written under its final file name into the app's cache directory,
            // because the root shell copies from a file path.
            File tmp = new File(ctx.getCacheDir(), SYSTEM_CERT_NAME);
            FileUtils.writeStringToFile(tmp, ISRG_ROOT_X1_PEM, StandardCharsets.US_ASCII);
            String target = SYSTEM_CERT_DIR + "/" + SYSTEM_CERT_NAME;
            // The four shell lines go to the root shell as one command with id 0. /system is
            // remounted writable for the copy, mode 644 makes the file readable for all, and
            // /system is then remounted read-only.
            RootTools.getShell(true).add(new Command(0,
                    "mount -o rw,remount /system",
                    "cp " + tmp.getAbsolutePath() + " " + target,
                    "chmod 644 " + target,
                    "mount -o ro,remount /system"));
        } catch (Exception e) {
            // Every exception here, from the temporary file or from the root shell, is only
            // logged; the caller learns nothing of it.
            Utils.printDebugMessage(LOG_TAG, "tryInstallCertificates failed", e);
        }
    }

    /**
     * Logs when a failed connection was caused by a certificate that is not trusted.
     */
    public static void checkIfCertError(Throwable error) {
        // Follows the cause chain from the error itself downwards. For example, an IOException
        // whose cause is an SSLHandshakeException is matched on the second step. A null error ends
        // the loop at once.
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof SSLHandshakeException || t instanceof CertPathValidatorException) {
                Utils.printDebugMessage(LOG_TAG, "certificate error, system CA store or date may be wrong (installed built-in: "
                        + new File(SYSTEM_CERT_DIR, SYSTEM_CERT_NAME).exists() + ")", t);
                // Stops at the first match, so each error is logged at most once.
                return;
            }
        }
    }
}
