/*
 * Adds app-specific settings on top of the shared configuration: demo credentials from string
 * resources, a permission bit test, and password storage encrypted with AES-GCM. encryptPassword
 * and getPassword both use the Keystore key from passwordKey, which creates it on first use.
 */
package cz.solledor.mobile.itinerary.util;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import cz.solledor.mobile.itinerary.R;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import nil.util.AppConfiguration;

public abstract class Configuration extends AppConfiguration {

    public static String getDemoNick(Context context) {
        return context.getString(R.string.setting_demo_nick);
    }

    public static String getDemoPass(Context context) {
        return context.getString(R.string.setting_demo_pass);
    }

    public static boolean hasPermission(int permissionId) {
        int p = nil.util.Configuration.getInt("permission", 0);
        // Tests bits of the stored mask: with a stored 5, id 4 gives 5 & 4 = 4 and true, while id
        // 2 gives 0 and false.
        return (p & permissionId) > 0;
    }

    /** The password as it is stored: encrypted by a key that the Android Keystore keeps. */
    public static String encryptPassword(String password) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, passwordKey());
            // Stored form is base64(IV):base64(ciphertext with tag); the cipher picks a fresh IV
            // at init, so the same password encrypts differently each time.
            return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stored password, decrypted; empty when none is stored or it cannot be read. */
    public static String getPassword() {
        String stored = getString("login.password", "");
        try {
            int split = stored.indexOf(':');
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Splits at the first colon and uses a 128-bit tag. A missing colon, a wrong key or
            // damaged text throws and ends in the empty string.
            cipher.init(Cipher.DECRYPT_MODE, passwordKey(),
                    new GCMParameterSpec(128, Base64.decode(stored.substring(0, split), Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(stored.substring(split + 1), Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Looks up the AES key under the alias login.password and generates it inside the Keystore the
     * first time; the key is limited to GCM with no padding.
     */
    private static SecretKey passwordKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias("login.password")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("login.password",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        return (SecretKey) keyStore.getKey("login.password", null);
    }

}
