package de.selnora.android.et4pagesstick.settings;

import android.util.Base64;

import de.selnora.android.et4pagesstick.util.Utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * Hashes strings with SHA-256 and encrypts strings with an RSA public key built from a Base64
 * modulus and exponent held in constants. createDefaultPublicKey builds that key, which is then
 * passed to encrypt. encrypt returns the ciphertext as single-line Base64. Key and cipher failures
 * are wrapped in PasswordCryptoException, while a missing SHA-256 provider raises an Error.
 */
public class PasswordCryptography {

    private static final String PK_MODULUS = "w31s4mGh+usYx/8txN6FKwD2kT1VZVbntAF75fGWwOluGiFWUfgTem7NacmmR9uTeK3VLoL7q3znhNFHfOCtnD2SwDqFayVxARoesIPq968WUJyjjFz/izpdIjB63SGgR8gQz7Vg6Mc8q1XcZqFBrbHYjHyAryO9kIJWfn6TwUslgWutf8q8HvLHwCj99gCZfZ81UFZzBA/93N7U2zoDhVUoyrFEdKAcB8k1kQnKwVg5cTY2FEMoPKRTIrskiQ5hI3g538mfC1TSpjuBFejb8XLv4y+e+LKGWNejgngweT+ASl0ZsNz1W4AU/HbBuDcNhausbjRR6VgbgioVjMIfjw==";
    private static final String PK_EXPONENT = "AQAB";

    /**
     * Hashes the UTF-8 bytes and renders them as hex through Utils.bytesToHex, so equal inputs
     * give equal strings and stored hashes can be compared with equals.
     */
    public static String SHA256(String value) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // The method declares no checked exception, so the missing digest is raised as an
            // unchecked Error.
            throw new Error("no SHA-256 :(");
        }
        final byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));

        return Utils.bytesToHex(hash);
    }

    public static PublicKey createDefaultPublicKey() throws PasswordCryptoException {
         return createPublicKey(PK_MODULUS, PK_EXPONENT);
    }

    private static PublicKey createPublicKey(String modulusBase64, String exponentBase64) throws PasswordCryptoException {
        try {
            final byte[] modulusBytes = Base64.decode(modulusBase64, Base64.DEFAULT);
            final byte[] exponentBytes = Base64.decode(exponentBase64, Base64.DEFAULT);
            // Signum 1 reads the big-endian bytes as a positive number even when the first byte
            // has its top bit set.
            final BigInteger modulus = new BigInteger(1, modulusBytes);
            final BigInteger exponent = new BigInteger(1, exponentBytes);
            final RSAPublicKeySpec rsaPubKey = new RSAPublicKeySpec(modulus, exponent);
            final KeyFactory fact = KeyFactory.getInstance("RSA");
            return fact.generatePublic(rsaPubKey);
        } catch (Exception e) {
            throw new PasswordCryptoException("encryption failed", e);
        }
    }

    public static String encrypt(String value, PublicKey pubKey) throws PasswordCryptoException {
        try {
            // OAEP padding is randomized, so encrypting the same password twice gives different
            // ciphertexts. RSA encrypts a single block, so input too long for the key makes
            // doFinal fail, and that ends in PasswordCryptoException.
            Cipher cipher = Cipher.getInstance("RSA/None/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);

            final byte[] plainBytes = value.getBytes(StandardCharsets.UTF_8);
            final byte[] encryptedBytes = cipher.doFinal(plainBytes);

            // NO_WRAP keeps the Base64 output on one line with no newline characters.
            final String encryptedString = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);

            return encryptedString;
        } catch (Exception e) {
            throw new PasswordCryptoException("encryption failed", e);
        }
    }

    /**
     * Extends GeneralSecurityException so callers can catch it together with other security
     * failures. The package-private constructor means only this package creates it.
     */
    public final static class PasswordCryptoException extends GeneralSecurityException {
        PasswordCryptoException(String message, Throwable cause) {
            super (message, cause);
        }
    }
}
