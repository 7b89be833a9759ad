package com.zenviria.sovereign;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;

/** Starts MainActivity the way Android does and reads what its Java side sent to the page. */
final class Host {
    private Host() {}

    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static MainActivity start() { return start(null); }

    /** The activity's own WebView: the first child of the root that MainActivity sets as content. */
    static WebView webView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
    }

    @SuppressWarnings("unchecked")
    static <T> T bridge(MainActivity activity, String name) {
        return (T) shadowOf(webView(activity)).getJavascriptInterface(name);
    }

    /** Runs what is posted to the main thread and returns the last script sent to the page. */
    static String lastJs(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    /**
     * Waits for a script that starts with the given text, sent after the call under test: what was
     * sent before it is overwritten first, so an earlier answer cannot pass for this one.
     */
    static String awaitJs(MainActivity activity, String prefix) throws InterruptedException {
        webView(activity).evaluateJavascript("", null);
        for (int i = 0; i < 500; i++) {
            String js = lastJs(activity);
            if (js != null && js.startsWith(prefix)) return js;
            Thread.sleep(20);
        }
        throw new AssertionError("the page never got " + prefix + "; last: " + lastJs(activity));
    }

    /** The arguments of the last window function call in a script, read as a JSON array. */
    static JSONArray args(String js) throws JSONException {
        int open = js.indexOf('(', js.lastIndexOf("window."));
        return new JSONArray("[" + js.substring(open + 1, js.lastIndexOf(')')) + "]");
    }

    /** Answers a permission prompt the way the system does, through the activity's result dispatch. */
    static void answer(MainActivity activity, int requestCode, String permission, boolean granted) {
        if (granted) shadowOf(activity.getApplication()).grantPermissions(permission);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {granted ? 0 : -1});
        shadowOf(activity).internalCallDispatchActivityResult(
                "@android:requestPermissions:", requestCode, Activity.RESULT_OK, answer);
    }

    /** Installs an activity that takes the filter's intents (with the default category). */
    static void install(MainActivity activity, ComponentName name, IntentFilter filter) {
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(name);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(name, filter);
    }
}
