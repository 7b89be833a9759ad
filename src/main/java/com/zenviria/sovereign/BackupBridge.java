package com.zenviria.sovereign;

import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * JS bridge that reads the backup the user picked (held by MainActivity)
 * so the WebView can restore it. Read-only; never writes.
 */
public class BackupBridge {
    private final MainActivity activity;

    public BackupBridge(MainActivity activity) { this.activity = activity; }

    /** True if a picked backup is waiting to be consumed. */
    @JavascriptInterface
    public boolean hasPending() {
        return activity.getPendingBackupUri() != null;
    }

    /** Consume the pending backup and return its content as UTF-8 text.
     *  Null when nothing is pending or on any read failure. */
    @JavascriptInterface
    public String consume() {
        Uri uri = activity.consumePendingBackupUri();
        if (uri == null) return null;
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) sb.append(line).append('\n');
            return sb.toString();
        } catch (Exception e) {
            Log.w("ZenviRia", "backup read failed", e);
            return null;
        }
    }

    /** Display name (last path segment) for UI. */
    @JavascriptInterface
    public String name() {
        Uri uri = activity.getPendingBackupUri();
        if (uri == null) return null;
        return uri.getLastPathSegment();
    }
}
