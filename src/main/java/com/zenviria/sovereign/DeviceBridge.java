/*
 * Checks whether the installed package is signed by the expected certificate and exposes that
 * result and the device's ANDROID_ID to JavaScript. verifyApkSignature fetches the signing
 * certificates, hashes each with SHA-256 into uppercase hex and compares it with the stored
 * fingerprint. id runs the same check before reading the ID.
 */
package com.zenviria.sovereign;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import java.security.MessageDigest;

/**
 * Device-identity JS bridge.
 *
 * Reports whether the APK is signed with the release certificate and
 * returns the device's Settings.Secure ANDROID_ID ("TAMPERED" when the
 * signature check fails).
 */
public class DeviceBridge {
    private final Context context;

    // Release signing certificate SHA-256 fingerprint.
    private static final String RELEASE_CERT_SHA256 =
            "77D33C08A3639DA7398376369D1B44AF2B4C04447B4738ED1DDEE7D134B82F39";

    public DeviceBridge(Context context) {
        // Keeping the application context avoids holding a reference to the activity passed in.
        this.context = context.getApplicationContext();
    }

    private static String sha256Hex(byte[] data) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] digest = md.digest(data);
        StringBuilder sb = new StringBuilder(digest.length * 2);
        // Formatter adds 256 to negative bytes, so each byte becomes exactly two hex digits, e.g.
        // -1 gives FF; a 32-byte digest yields 64 characters.
        for (byte b : digest) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    private boolean verifyApkSignature() {
        try {
            String pkg = context.getPackageName();
            // Only the release package performs the certificate check;
            // other package names pass.
            if (!"com.zenviria.sovereign".equals(pkg)) return true;
            PackageManager pm = context.getPackageManager();
            Signature[] sigs;
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo si = pi.signingInfo;
                if (si == null) return false;
                // With several signers every current signer is checked; with one, the rotation
                // history is checked, so a match with any earlier certificate in that lineage also
                // passes.
                sigs = si.hasMultipleSigners()
                        ? si.getApkContentsSigners()
                        : si.getSigningCertificateHistory();
            } else {
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                sigs = pi.signatures;
            }
            if (sigs == null || sigs.length == 0) return false;
            for (Signature s : sigs) {
                if (s == null) continue;
                String fp = sha256Hex(s.toByteArray());
                if (RELEASE_CERT_SHA256.equalsIgnoreCase(fp)) return true;
            }
            return false;
        } catch (Exception e) {
            // Any failure, including a missing package or digest algorithm, counts as not genuine.
            return false;
        }
    }

    @JavascriptInterface
    public boolean genuine() {
        return verifyApkSignature();
    }

    @JavascriptInterface
    public String id() {
        String androidId;
        try {
            // Returns the "TAMPERED" marker when the check fails, and an empty string on
            // exceptions or a null ID.
            if (!verifyApkSignature()) return "TAMPERED";
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return "";
        }
        return androidId == null ? "" : androidId;
    }
}
