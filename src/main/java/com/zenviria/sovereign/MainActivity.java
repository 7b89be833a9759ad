/*
 * Builds one full-screen WebView that loads the bundled page from the app's assets, registers the
 * JavaScript bridge objects on it, and sends Android callbacks back into that page by evaluating
 * guarded `window.__roh...` functions. The activity holds state between a request and its answer:
 * the pending file-chooser callback, a pending camera PermissionRequest and a pending backup Uri.
 * Each is set when a request starts and cleared when its result arrives or is consumed. Results
 * from other activities and from permission prompts return through onActivityResult and
 * onRequestPermissionsResult, keyed by request code, so every code must stay distinct across the
 * bridges that start them. Edge-to-edge drawing depends on the insets listener padding the root
 * layout, not the WebView.
 */
package com.zenviria.sovereign;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the WebView that runs the bundled PWA (assets/www/index.html) and exposes
 * the native capabilities it uses when running inside the wrapper:
 *
 *  - window.RohNative: on-device AI and voice input.
 *  - RohReminders / RohContacts / RohOwner / RohPrint / RohAuth / RohDevice / RohPairNative / RohBackup / RohBilling: additional system bridges.
 *  - WebView system-UI support (camera permission, file picker, file association).
 */
public class MainActivity extends Activity {
    /**
     * Created in onCreate and set to null in onDestroy. The deliver methods dereference it without
     * a check, so they are only meant to run between those two calls.
     */
    private WebView webView;

    /**
     * Request code for the page's file chooser. onActivityResult reaches this branch only after
     * handling 302, 303 and 204, so it must differ from all three.
     */
    private static final int FILE_REQUEST = 301;
    /**
     * Request code for the runtime CAMERA prompt raised from onPermissionRequest. It is distinct
     * from 201 (microphone) and 202 (notifications), which onRequestPermissionsResult also
     * handles.
     */
    private static final int CAMERA_REQUEST = 203;

    /**
     * At most one chooser callback is outstanding, and it must get exactly one onReceiveValue call
     * before it is dropped, with null meaning cancelled.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * A page camera request waiting on the runtime CAMERA prompt; it is cleared as soon as that
     * prompt is answered.
     */
    private PermissionRequest pendingCameraRequest;
    /**
     * Kept so that the 204 activity result and the 201 microphone result reach the same instance
     * that is registered as RohNative.
     */
    private AiBridge aiBridge;
    // Backup `Uri` delivered when the wrapper is opened through an ACTION_VIEW
    // intent; handed to the PWA on request and cleared once consumed.
    private Uri pendingBackupUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // The Activity background shows behind the transparent system bars, so it
        // uses the same colour as the page.
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor(BACKGROUND)));
        // System bars are fully transparent; the app paints to the edges and
        // reserves space through the insets (see applyWindowInsets below).
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // The contrast-enforcement setters exist from API 29, hence the version gate.
        if (Build.VERSION.SDK_INT >= 29) {
            // Quell the contrast scrim Android 10+ draws behind transparent bars.
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
        // On API 30+ edge-to-edge uses setDecorFitsSystemWindows and the insets controller; older
        // releases take the deprecated layout flags in the else branch.
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController insets = window.getDecorView().getWindowInsetsController();
            // getWindowInsetsController may return null, so the appearance change is skipped in
            // that case.
            if (insets != null) {
                // Clear the light-bar appearance so the bar icons stay light on the dark background.
                insets.setSystemBarsAppearance(
                        0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                );
            }
        } else {
            // The pre-30 equivalent: lay out behind the status and navigation bars while keeping
            // stable inset values.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
        // Render the whole document, not only the visible part.
        WebView.enableSlowWholeDocumentDraw();

        webView = new WebView(this);
        webView.setBackgroundColor(Color.parseColor(BACKGROUND));
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The app handles all inset padding itself on the root layout.
        webView.setFitsSystemWindows(false);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setTextZoom(100);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Bridges are added before loadUrl below so they exist on the first page load. Each name
        // is the global the page calls, for example window.RohContacts.
        aiBridge = new AiBridge(webView);
        webView.addJavascriptInterface(aiBridge, "RohNative");
        webView.addJavascriptInterface(new ReminderBridge(this), "RohReminders");
        webView.addJavascriptInterface(new ContactBridge(this), "RohContacts");
        // Owner capabilities are registered only on the owner build (package
        // name ending in ".owner"); other builds never expose the bridge.
        if (getPackageName().endsWith(".owner")) {
            webView.addJavascriptInterface(new OwnerBridge(this), "RohOwner");
        }
        webView.addJavascriptInterface(new PrintBridge(this), "RohPrint");
        webView.addJavascriptInterface(new AuthBridge(this), "RohAuth");
        webView.addJavascriptInterface(new DeviceBridge(this), "RohDevice");
        // PairBridge and BillingBridge also receive the WebView so they can push results into the
        // page themselves.
        webView.addJavascriptInterface(new PairBridge(this, webView), "RohPairNative");
        webView.addJavascriptInterface(new BackupBridge(this), "RohBackup");
        webView.addJavascriptInterface(new BillingBridge(this, webView), "RohBilling");

        // Remote debugging of the page is switched on only for debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The microphone prompt uses code 201. At startup no voice callback is pending, so that
        // result only records the grant.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 201);
        }
        // A plain WebViewClient keeps navigation inside this WebView instead of handing it to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Only video capture needs the Android CAMERA permission. Requests for other
                // resources, or for the camera once it is already permitted, are granted at once
                // with every resource requested.
                boolean camera = false;
                for (String resource : request.getResources()) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                        camera = true;
                    }
                }
                if (camera && checkSelfPermission(Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    // A second camera request that arrives while the prompt is open replaces the
                    // first, which is denied so the page is not left waiting.
                    if (pendingCameraRequest != null) {
                        pendingCameraRequest.deny();
                    }
                    pendingCameraRequest = request;
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
                } else {
                    request.grant(request.getResources());
                }
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView,
                    ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams
            ) {
                // A leftover callback is answered with null (cancelled) before it is replaced,
                // because WebView holds back later file inputs while a callback is unanswered.
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = filePathCallback;
                try {
                    // If no app can handle the chooser intent, the callback is answered with null
                    // at once. Returning true in either case tells WebView that this code owns the
                    // callback.
                    startActivityForResult(fileChooserParams.createIntent(), FILE_REQUEST);
                } catch (ActivityNotFoundException exception) {
                    fileCallback.onReceiveValue(null);
                    fileCallback = null;
                }
                return true;
            }
        });

        // A due tapped in an OS notification carries its id into the PWA, which
        // opens straight onto it. Only letters, digits and underscores are
        // accepted before the value reaches the page. The command rides the
        // query parameter.
        String openDue = dueFrom(getIntent());
        // A VIEW intent with data is kept as the pending backup for BackupBridge to fetch; any
        // other launch leaves the field null.
        Intent launchIntent = getIntent();
        if (launchIntent != null
                && Intent.ACTION_VIEW.equals(launchIntent.getAction())
                && launchIntent.getData() != null) {
            pendingBackupUri = launchIntent.getData();
        }
        // Example: the extra dueId "abc_1" loads index.html?open=due:abc_1, while a missing or
        // rejected id loads index.html with no query.
        webView.loadUrl("file:///android_asset/www/index.html"
                + (openDue != null ? ("?open=due:" + openDue) : ""));

        // Root layer painted in the app colour, so any area not covered by the
        // WebView (such as the inset padding) shows the theme colour.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor(BACKGROUND));
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The listener is installed before setContentView, and requestApplyInsets forces a first
        // dispatch so the padding is set before any inset change occurs.
        applyWindowInsets(root);
        setContentView(root);
        root.requestApplyInsets();
    }

    private static final String BACKGROUND = "#064E3B";

    /**
     * Applies the system-bar insets as padding on the wrapper root so the WebView
     * viewport excludes the status and navigation bars. On Android 11+ the bottom
     * padding is the larger of the navigation bar and the keyboard, so content
     * anchored to the bottom stays above an open keyboard.
     */
    private static void applyWindowInsets(View root) {
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int left, top, right, bottom;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars =
                        insets.getInsets(WindowInsets.Type.systemBars());
                Insets ime =
                        insets.getInsets(WindowInsets.Type.ime());
                left = bars.left;
                top = bars.top;
                right = bars.right;
                // Reserve room for the navigation bar, and for the keyboard while
                // it is open, whichever is taller.
                bottom = Math.max(bars.bottom, ime.bottom);
            } else {
                // Before API 30 the keyboard is not read separately; the system-window bottom
                // inset is used as reported.
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
            // Padding is reset only when a side has changed, which avoids a new layout pass for
            // repeated identical insets. Example: a bar bottom of 48 with a keyboard of 300 gives
            // bottom padding 300; when the keyboard closes it returns to 48.
            if (v.getPaddingLeft() != left || v.getPaddingTop() != top
                    || v.getPaddingRight() != right || v.getPaddingBottom() != bottom) {
                v.setPadding(left, top, right, bottom);
            }
            // The insets are returned as received rather than consumed.
            return insets;
        });
    }

    /**
     * Lets the PWA handle Back first: it closes whatever is open and answers
     * true; any other answer falls back to the default Back behaviour.
     */
    @Override public void onBackPressed() {
        if (webView == null) {
            super.onBackPressed();
            return;
        }
        // The result comes back asynchronously as a JSON-encoded string, so only the literal
        // "true" counts as handled. A missing handler yields false, and the default Back then
        // finishes the activity.
        webView.evaluateJavascript(
                "window.__rohBack ? window.__rohBack() : false",
                new ValueCallback<String>() {
                    @Override public void onReceiveValue(String handled) {
                        if (!"true".equals(handled)) MainActivity.super.onBackPressed();
                    }
                });
    }

    /**
     * Routes activity results: the contact picker (302), device authentication
     * (303), the AI bridge (204) and the file chooser.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 302, 303 and 204 belong to activities started for contacts, authentication and the
        // AI bridge. Each returns early, so only FILE_REQUEST reaches the chooser branch.
        if (requestCode == ContactBridge.PICK_REQUEST) {
            readPickedContact(resultCode, data);
            return;
        }
        if (requestCode == AuthBridge.CONFIRM_REQUEST) {
            deliverAuthResult(resultCode == RESULT_OK);
            return;
        }
        if (requestCode == AiBridge.VOICE_REQUEST) {
            if (aiBridge != null) aiBridge.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // A result with no waiting callback is ignored. parseResult turns a cancelled result into
        // null.
        if (requestCode != FILE_REQUEST || fileCallback == null) return;
        fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        // Cleared so that the next chooser does not answer a callback that is already complete.
        fileCallback = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 202 re-checks the notification setting through Reminders rather than reading
        // grantResults.
        if (requestCode == ReminderBridge.PERMISSION_REQUEST) {
            deliverNotificationResult(Reminders.allowed(this));
        }
        if (requestCode == CAMERA_REQUEST) {
            // Only the first result is checked because only CAMERA was requested. A cancelled
            // prompt gives an empty array, which denies the page request.
            PermissionRequest request = pendingCameraRequest;
            if (request != null) {
                pendingCameraRequest = null;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        }
        if (requestCode == 201) {
            // The callback name is taken and cleared before use, so a repeated result cannot
            // answer it twice. On a grant, voice input starts with that callback; otherwise the
            // fixed refusal message is delivered with success false.
            if (aiBridge != null && aiBridge.pendingVoiceCallback != null) {
                String callback = aiBridge.pendingVoiceCallback;
                aiBridge.pendingVoiceCallback = null;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    aiBridge.startVoice(callback);
                    return;
                }
                try {
                    aiBridge.deliverVoice(callback, false, "",
                            "\u062a\u0645 \u0631\u0641\u0636 \u0635\u0644\u0627\u062d\u064a\u0629 \u0627\u0644\u0645\u064a\u0643\u0631\u0648\u0641\u0648\u0646.");
                } catch (Exception ignored) {
                    // The voice callback is best-effort.
                }
            }
        }
    }

    /**
     * Reads the display name and number of the picked contact and hands them to
     * the PWA; an empty result or a failing query reports `failed=true`.
     */
    private void readPickedContact(int resultCode, Intent data) {
        // A cancelled picker or a missing URI returns without notifying the page.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        final String[] projection = {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER };
        // Column 0 is the display name and column 1 the number, matching the projection order;
        // only the first row is read.
        try (Cursor cursor = getContentResolver().query(
                data.getData(), projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                deliverContact(cursor.getString(0), cursor.getString(1), false);
            } else {
                deliverContact(null, null, true);
            }
        } catch (RuntimeException ignored) {
            // The picker can hand back a URI the provider then refuses to query;
            // close the flow instead of leaving the PWA waiting forever.
            deliverContact(null, null, true);
        }
    }

    void deliverContact(String name, String number, boolean failed) {
        // A null name or number becomes an empty string, so the page always sees all three keys.
        // The object is serialised and then quoted, so the page receives a single string argument
        // that it must parse as JSON.
        final JSONObject result = new JSONObject();
        try {
            result.put("name", name == null ? "" : name);
            result.put("phone", number == null ? "" : number);
            result.put("failed", failed);
        } catch (JSONException ignored) {
            // These values cannot fail; the checked exception must still be caught.
        }
        // This may be called off the main thread, so the evaluation is posted to the UI thread,
        // which WebView requires.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                webView.evaluateJavascript(
                        "window.__rohContactResult && window.__rohContactResult("
                                + JSONObject.quote(result.toString()) + ")", null);
            }
        });
    }

    /** Hands the device-auth outcome back to the PWA closure that is waiting on it. */
    void deliverAuthResult(boolean ok) {
        // ok is concatenated as the literal true or false, for example
        // window.__rohAuthResult(false).
        runOnUiThread(new Runnable() {
            @Override public void run() {
                webView.evaluateJavascript(
                        "window.__rohAuthResult && window.__rohAuthResult(" + ok + ")", null);
            }
        });
    }

    /** Tells the PWA that the requested PDF/print could not be produced. */
    void deliverPdfFailed() {
        // Unlike the other deliver methods, this one does not switch threads, so its caller must
        // already be on the UI thread.
        webView.evaluateJavascript(
                "window.__rohPdfFailed && window.__rohPdfFailed()", null);
    }

    /** Reports to the PWA whether notifications are allowed. */
    void deliverNotificationResult(boolean allowed) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                webView.evaluateJavascript(
                        "window.__rohNotifResult && window.__rohNotifResult(" + allowed + ")", null);
            }
        });
    }

    /**
     * Exposes the pending backup `Uri` from an ACTION_VIEW intent to the
     * `BackupBridge`.
     */
    public Uri getPendingBackupUri() {
        // Reads without clearing; consumePendingBackupUri is the clearing counterpart.
        return pendingBackupUri;
    }

    /**
     * Hands out the pending Uri at most once; later calls get null until another VIEW intent
     * arrives.
     */
    public Uri consumePendingBackupUri() {
        Uri value = pendingBackupUri;
        pendingBackupUri = null;
        return value;
    }

    /** Validates a due id from any launch source before it reaches the PWA. */
    private static String dueFrom(Intent intent) {
        String due = intent == null ? null : intent.getStringExtra(Reminders.EXTRA_DUE);
        // The whole string must be one or more letters, digits or underscores. A null, empty or
        // "a'b" value yields null, which keeps quote characters out of the id before onNewIntent
        // embeds it between single quotes.
        return (due != null && due.matches("[A-Za-z0-9_]+")) ? due : null;
    }

    /**
     * A due notification tapped while the app is already running reaches
     * `onNewIntent`, not `onCreate`. `setIntent` keeps `getIntent()` current.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        final String due = dueFrom(intent);
        // A file opened while the app is running also arrives here; keep it as
        // the pending backup.
        Uri viewUri = intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
                ? intent.getData() : null;
        if (viewUri != null) pendingBackupUri = viewUri;
        // The backup Uri is stored even when the WebView is gone, so a later read can still find
        // it; notifying the page needs a live WebView.
        if (webView == null) return;
        if (due != null) {
            // Posted to the WebView so the script runs on the UI thread after this intent has been
            // handled.
            webView.post(new Runnable() { @Override public void run() {
                webView.evaluateJavascript(
                        "window.__rohOpenDue && window.__rohOpenDue('" + due + "')", null);
            } });
        }
        if (viewUri != null) {
            // The page is only told that a backup is pending; it fetches the Uri itself through
            // the backup bridge.
            webView.post(new Runnable() { @Override public void run() {
                webView.evaluateJavascript(
                    "window.__rohPendingBackup && window.__rohPendingBackup()", null);
            } });
        }
    }

    @Override protected void onDestroy() {
        if (aiBridge != null) aiBridge.shutdown();
        // Release the Activity-scoped WebView on destroy.
        if (webView != null) {
            // Loading about:blank first stops the page and its scripts before destroy. The field
            // is then nulled so that later Back presses and new intents take their null branch.
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
