/*
 * Serves three JavaScript-callable methods for the owner build: a constant owner flag, a text key
 * read from a bundled asset, and a 32-byte storage key. The storage key is kept in private
 * SharedPreferences only as AES-GCM ciphertext plus its IV, encrypted by a KeyStore key that needs
 * a recent user authentication. storageKey creates both the key and its stored form on first call
 * and decrypts them on later calls. Callers must arrange that authentication before calling; they
 * should treat "" as unavailable for now and "lost" as permanent.
 */
package com.zenviria.sovereign;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Owner-only capabilities, registered as `window.RohOwner` on the owner build
 * alone (see `MainActivity`):
 *
 *  - `isOwner()` - confirmation the PWA unlocks its owner surface with.
 *  - `signingKey()` - the signing key read from the `owner/signing.key` asset.
 *  - `storageKey()` - a random 32-byte storage key generated on the device and
 *    kept wrapped by an AndroidKeyStore key.
 */
public class OwnerBridge {
    /**
     * Preference file that holds the base64 wrapped key under "key" and its GCM IV under "iv".
     */
    private static final String PREFS = "owner_storage";
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String WRAP_ALIAS = "zenviria.owner.storage";
    private static final String TRANSFORM = "AES/GCM/NoPadding";
    /**
     * Number of seconds a successful authentication keeps the wrap key usable.
     */
    private static final int AUTH_SECONDS = 60;
    /**
     * A 32-byte key encodes to 44 base64 characters, so this four-character sentinel cannot be
     * mistaken for a key.
     */
    private static final String KEY_LOST = "lost";

    private final Context context;

    public OwnerBridge(Context context) {
        this.context = context;
    }

    /** Only registered on the owner build, so it always answers true. */
    @JavascriptInterface
    public boolean isOwner() {
        return true;
    }

    /** The signing key from the owner asset, trimmed. Empty when the asset cannot be read. */
    @JavascriptInterface
    public String signingKey() {
        // Reads in 256-byte blocks until end of stream; ASCII decoding followed by trim strips
        // surrounding whitespace and line breaks. Any IOException, including a missing asset,
        // yields "".
        try (InputStream stream = context.getAssets().open("owner/signing.key")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] block = new byte[256];
            int read;
            while ((read = stream.read(block)) > 0) buffer.write(block, 0, read);
            return new String(buffer.toByteArray(), StandardCharsets.US_ASCII).trim();
        } catch (IOException missing) {
            return "";
        }
    }

    /**
     * The storage key (32 bytes, base64). The bytes come from `SecureRandom`
     * and are stored in the preferences only wrapped (AES-GCM) by a
     * user-authenticated AndroidKeyStore key.
     *
     * Returns "lost" when a wrapped key exists but the wrap key is gone or was
     * permanently invalidated, and "" when the key is unavailable.
     */
    @JavascriptInterface
    public String storageKey() {
        byte[] material = null;
        try {
            KeyStore ks = KeyStore.getInstance(KEYSTORE);
            // load(null) opens the AndroidKeyStore provider, which takes no file or password.
            ks.load(null);
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String storedKey = prefs.getString("key", null);
            String storedIv = prefs.getString("iv", null);
            // A stored wrapped key without its wrap key can never be unwrapped again.
            if (storedKey != null && !ks.containsAlias(WRAP_ALIAS)) return KEY_LOST;
            // With no stored key and no alias, a new wrap key is generated. An alias without a
            // stored key is reused to encrypt fresh material.
            SecretKey wrapKey = ks.containsAlias(WRAP_ALIAS)
                    ? (SecretKey) ks.getKey(WRAP_ALIAS, null)
                    : createWrapKey();
            Cipher gcm = Cipher.getInstance(TRANSFORM);
            if (storedKey != null && storedIv != null) {
                // Existing key: unwrap it.
                gcm.init(Cipher.DECRYPT_MODE, wrapKey,
                        new GCMParameterSpec(128,
                                Base64.decode(storedIv, Base64.NO_WRAP)));
                // GCM uses a 128-bit tag here. A wrong key, IV or altered ciphertext makes doFinal
                // throw, which ends in the generic catch and returns "".
                material = gcm.doFinal(Base64.decode(storedKey, Base64.NO_WRAP));
            } else {
                // First use: generate the key and store it wrapped. If it cannot
                // be persisted, it is not handed out.
                material = new byte[32];
                new SecureRandom().nextBytes(material);
                // The KeyStore cipher picks the IV during init; getIV reads it back for storage.
                gcm.init(Cipher.ENCRYPT_MODE, wrapKey);
                byte[] wrapped = gcm.doFinal(material);
                // commit is synchronous, so a false result means nothing was stored and the
                // generated key is discarded.
                if (!prefs.edit()
                        .putString("key", Base64.encodeToString(wrapped, Base64.NO_WRAP))
                        .putString("iv", Base64.encodeToString(gcm.getIV(), Base64.NO_WRAP))
                        .commit()) return "";
            }
            return Base64.encodeToString(material, Base64.NO_WRAP);
        } catch (KeyPermanentlyInvalidatedException lost) {
            return KEY_LOST;
        } catch (UserNotAuthenticatedException ignored) {
            // No recent user authentication: the key is unavailable for now.
            return "";
        } catch (Exception storeBroken) {
            Log.w("ZenviRia", "storage key unavailable", storeBroken);
            return "";
        } finally {
            // finally runs after the return value has been encoded, so the returned string is
            // unaffected while the raw bytes are zeroed.
            if (material != null) Arrays.fill(material, (byte) 0);
        }
    }

    /**
     * Creates the AES-256-GCM wrap key in the AndroidKeyStore. It can only be
     * used within AUTH_SECONDS after the user authenticated with a strong
     * biometric or the device credential.
     */
    private SecretKey createWrapKey() throws Exception {
        // AES-256 for encrypt and decrypt, in GCM with no padding to match TRANSFORM, usable only
        // after the user authenticates.
        KeyGenParameterSpec.Builder builder =
                new KeyGenParameterSpec.Builder(WRAP_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT
                                | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .setUserAuthenticationRequired(true);
        // Enrolling another fingerprint must not invalidate the wrap key.
        builder.setInvalidatedByBiometricEnrollment(false);
        // setUserAuthenticationParameters needs API 30 and names the allowed authenticators; older
        // releases set only the time window.
        if (Build.VERSION.SDK_INT >= 30) {
            builder.setUserAuthenticationParameters(AUTH_SECONDS,
                    KeyProperties.AUTH_BIOMETRIC_STRONG
                            | KeyProperties.AUTH_DEVICE_CREDENTIAL);
        } else {
            builder.setUserAuthenticationValidityDurationSeconds(AUTH_SECONDS);
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        keyGenerator.init(builder.build());
        return keyGenerator.generateKey();
    }
}
