/*
 * Answers the WebView's billing calls from locally stored preferences and hands each asynchronous
 * answer to the page through deliverResult. getEntitlements builds a JSON snapshot from the
 * private preference file, plus whether the com.android.vending package is installed; restore
 * pushes that same snapshot to the page callback. purchase runs on the UI thread and opens the
 * store listing for this package with the SKU attached when that package is present. It then
 * reports a status object or an error.
 */
package com.zenviria.sovereign;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * JS bridge for purchases inside the WebView.
 *
 * - Entitlements are read from local preferences.
 * - A purchase opens the Google Play store listing when the Play Store is
 *   installed; results are passed back to window.__rohBillingDone.
 */
public class BillingBridge {

    private static final String PREFS_NAME = "rohapp_billing_prefs";

    private final Activity activity;
    private final WebView webView;

    public BillingBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private boolean isPlayStoreInstalled() {
        try {
            // Flags 0 is enough because only presence matters; an absent package throws
            // NameNotFoundException, which maps to false.
            activity.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @JavascriptInterface
    public String getEntitlements() {
        try {
            SharedPreferences p = prefs();
            JSONObject r = new JSONObject();
            r.put("ok", true);
            r.put("playAvailable", isPlayStoreInstalled());
            // With empty preferences the snapshot carries planId "free" and empty expiresAt and
            // sku strings.
            r.put("planId", p.getString("planId", "free"));
            r.put("expiresAt", p.getString("expiresAt", ""));
            r.put("sku", p.getString("sku", ""));
            return r.toString();
        } catch (Exception e) {
            return "{\"ok\":false}";
        }
    }

    @JavascriptInterface
    public void restore() {
        String e = getEntitlements();
        // Re-reads local preferences only; no store query happens, so the callback receives
        // exactly what getEntitlements returns.
        deliverResult(e);
    }

    @JavascriptInterface
    public void purchase(final String sku) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (isPlayStoreInstalled()) {
                        Intent i = new Intent(Intent.ACTION_VIEW,
                            android.net.Uri.parse("market://details?id=" + activity.getPackageName()
                                + "&sku=" + android.net.Uri.encode(sku == null ? "" : sku)));
                        i.setPackage("com.android.vending");
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(i);
                    }
                    JSONObject r = new JSONObject();
                    r.put("ok", true);
                    r.put("status", "store_opened");
                    r.put("sku", sku == null ? "" : sku);
                    deliverResult(r.toString());
                } catch (Exception e) {
                    // A failed launch, such as no activity handling the market intent, is reported
                    // as ok:false with a user-facing message.
                    try {
                        JSONObject r = new JSONObject();
                        r.put("ok", false);
                        r.put("error", "متجر التطبيقات غير متاح حالياً. يمكنك التفعيل المباشر عبر رمز التفعيل.");
                        deliverResult(r.toString());
                    } catch (Exception ignored) {}
                }
            }
        });
    }

    private void deliverResult(String json) {
        if (webView == null) return;
        // JSONObject.quote wraps the JSON as a JavaScript string literal, so the callback receives
        // a string to parse; the leading check skips the call when the page has not defined the
        // callback.
        final String js = "window.__rohBillingDone && window.__rohBillingDone(" + JSONObject.quote(json) + ");";
        // Posting keeps evaluateJavascript on the WebView's thread even when restore is called
        // from the bridge thread.
        webView.post(new Runnable() {
            public void run() {
                try { webView.evaluateJavascript(js, null); } catch (Exception ignored) {}
            }
        });
    }
}
