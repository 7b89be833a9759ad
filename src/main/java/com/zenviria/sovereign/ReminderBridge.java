/*
 * Exposes reminder actions to the page's JavaScript and hands each one to Reminders, which owns
 * the stored list, the alarms and the notifications. A permission request either opens the system
 * prompt or reports the current state straight back to MainActivity.
 */
package com.zenviria.sovereign;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

/** JavaScript bridge for local reminder notifications. */
public class ReminderBridge {
    /**
     * Request code that identifies this notification permission request in the activity's
     * permission result.
     */
    static final int PERMISSION_REQUEST = 202;
    private final Activity activity;

    public ReminderBridge(Activity activity) { this.activity = activity; }

    @JavascriptInterface public boolean isAllowed() { return Reminders.allowed(activity); }

    /** Opens the system permission prompt when needed; otherwise reports the current state right away. */
    @JavascriptInterface public void requestPermission() {
        // The runtime notification permission only exists from API 33, so older versions, or a
        // granted permission, never show a prompt.
        if (Build.VERSION.SDK_INT >= 33 && !Reminders.allowed(activity)) {
            activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, PERMISSION_REQUEST);
            return;
        }
        ((MainActivity) activity).deliverNotificationResult(Reminders.allowed(activity));
    }

    @JavascriptInterface public void openSettings() {
        Intent settings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        activity.startActivity(settings);
    }

    @JavascriptInterface public void sync(String itemsJson) { Reminders.replaceAll(activity, itemsJson); }

    @JavascriptInterface public void test(String title, String body) { Reminders.show(activity, title, body); }
}
