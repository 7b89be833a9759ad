/*
 * Lets the WebView's JavaScript check for a secure device lock and ask the owner to authenticate.
 * authenticate returns at once and does its work on the UI thread. On API 29 and later it shows a
 * system prompt whose callbacks report to activity.deliverAuthResult; below 29 it starts the
 * device-lock screen for a result under CONFIRM_REQUEST. Setup failures are reported as false
 * straight away.
 */
package com.zenviria.sovereign;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * Owner-gate bridge for the admin Access PIN.
 *
 *   - API 29+  → BiometricPrompt (biometrics or device credential)
 *   - below 29 → KeyguardManager device lock (PIN/pattern/password)
 *
 * Entirely on-device: calls OS-backed authentication and returns a
 * boolean. The device-lock result arrives through the activity result
 * (request CONFIRM_REQUEST) and is handed back via
 * MainActivity.deliverAuthResult.
 */
public class AuthBridge {

    /**
     * Request code the activity matches in its result handling; it must stay distinct from other
     * codes such as ContactBridge.PICK_REQUEST (302).
     */
    static final int CONFIRM_REQUEST = 303;

    private final MainActivity activity;

    public AuthBridge(MainActivity activity) {
        this.activity = activity;
    }

    private KeyguardManager keyguard() {
        return (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
    }

    @JavascriptInterface
    public boolean available() {
        KeyguardManager km = keyguard();
        // A missing keyguard service yields false rather than an exception; isDeviceSecure is true
        // only when a PIN, pattern or password is set.
        return km != null && km.isDeviceSecure();
    }

    @JavascriptInterface
    public void authenticate(final String reason) {
        // JavaScript bridge calls arrive on a WebView background thread, so the UI work moves to
        // the UI thread and the call returns before any result exists.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT >= 29) {
                        showPrompt(reason);
                    } else {
                        Intent i = keyguard().createConfirmDeviceCredentialIntent(
                                "موني كود", reason);
                        // A null intent means no secure lock is set, so failure is reported
                        // immediately instead of launching nothing.
                        if (i == null) {
                            activity.deliverAuthResult(false);
                        } else {
                            activity.startActivityForResult(i, CONFIRM_REQUEST);
                        }
                    }
                } catch (RuntimeException e) {
                    // Any runtime error while building or launching the prompt becomes a false
                    // result, so the page is not left waiting.
                    Log.w("ZenviRia", "lock check failed", e);
                    activity.deliverAuthResult(false);
                }
            }
        });
    }

    @android.annotation.TargetApi(29)
    private void showPrompt(String reason) {
        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity)
                .setTitle("موني كود")
                .setSubtitle(reason);
        if (Build.VERSION.SDK_INT >= 30) {
            // Device credential is always allowed. The owner build accepts
            // only strong biometrics; other builds also accept weak ones.
            String pkg = activity.getPackageName();
            // For example, a package named com.zenviria.sovereign.owner gets BIOMETRIC_STRONG,
            // while com.zenviria.sovereign gets BIOMETRIC_WEAK.
            int auth = pkg.endsWith(".owner")
                    ? BiometricManager.Authenticators.BIOMETRIC_STRONG
                    : BiometricManager.Authenticators.BIOMETRIC_WEAK;
            builder.setAllowedAuthenticators(auth | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        } else {
            builder.setDeviceCredentialAllowed(true);
        }
        BiometricPrompt prompt = builder.build();

        CancellationSignal cancel = new CancellationSignal();
        prompt.authenticate(cancel, activity.getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        activity.deliverAuthResult(true);
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // Errors include user cancellation and lockout; a single unrecognised
                        // biometric goes to onAuthenticationFailed, which is not overridden, so
                        // the prompt stays open for another try.
                        activity.deliverAuthResult(false);
                    }
                });
    }
}
