/*
 * Holds a password as a prefixed SHA-256 hash and as an RSA-encrypted Base64 copy, with plain
 * accessors for both strings. setPassword fills both fields, and passwordMatches checks input only
 * against the hash.
 */
package de.selnora.android.et4pagesstick.settings;

public class PasswordSettings {

    public static final String HASH_SELNORA = "5e3d603e022d83d76966adcc0bd8cfdc15506ac44cf46e64334795ecb445b99b";

    /**
     * Ein Hash welcher zur Verifizierung des eingegebenen Passworts dient.
     * */
    private String hash;

    /**
     * Das Passwort als vom Verwaltungsinterface encrypted, und als base64-String
     * */
    private String encrypted;

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getEncrypted() {
        return encrypted;
    }

    public void setEncrypted(String encrypted) {
        this.encrypted = encrypted;
    }

    public void setPassword(String newPassword) throws Exception {
        // Accepts 5 to 100 characters inclusive, so "abcd" is rejected.
        if (newPassword.length() < 5) {
            throw new Exception("Neues Passwort ist zu kurz.");
        } else if (newPassword.length() > 100) {
            throw new Exception("Neues Passwort ist zu lang.");
        }

        // The fixed "eT4STAGE:" prefix is hashed together with the password, and passwordMatches
        // must use the same prefix or no password will match.
        String hash = PasswordCryptography.SHA256("eT4STAGE:" + newPassword);
        String encrypted = PasswordCryptography.encrypt(newPassword, PasswordCryptography.createDefaultPublicKey());

        // Both fields are assigned only after hashing and encryption have both succeeded, so a
        // thrown exception leaves the old values.
        this.setHash(hash);
        this.setEncrypted(encrypted);
    }

    public boolean passwordMatches(String password) {
        String hash = PasswordCryptography.SHA256("eT4STAGE:" + password);
        // While hash is null, no input matches.
        return hash.equals(this.hash);
    }
}
