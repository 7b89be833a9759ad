/*
 * Starts MainActivity through Host and checks how it wires its WebView: the asset page it loads,
 * the named bridges it registers, the microphone prompt it raises at start, the padding it takes
 * from window insets, and the due ids it turns into page URLs or scripts. Other tests answer
 * system callbacks for contact picking, device authentication, page media and file requests, and
 * back presses, and read the script or answer that reaches the page.
 */
package com.zenviria.sovereign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Insets;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page loaded from the app's www assets; a due id is appended to it as a query.
     */
    private static final String PAGE = "file:///android_asset/www/index.html";

    @Test
    public void startsThePageWithEveryBridgeAndAsksForTheMicrophone() throws Exception {
        MainActivity activity = Host.start();
        assertEquals(PAGE, shadowOf(Host.webView(activity)).getLastLoadedUrl());
        assertTrue(Arrays.asList(activity.getAssets().list("www")).contains("index.html"));
        // Nine bridges must be registered under these names.
        for (String name : new String[] {"RohNative", "RohReminders", "RohContacts", "RohPrint", "RohAuth",
                "RohDevice", "RohPairNative", "RohBackup", "RohBilling"}) {
            assertNotNull(name, Host.bridge(activity, name));
        }
        assertNull(Host.bridge(activity, "RohOwner"));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Request code 201 is the microphone prompt raised at start; other tests answer it through
        // Host.answer.
        assertEquals(201, asked.requestCode);
        assertEquals("android.permission.RECORD_AUDIO", asked.requestedPermissions[0]);

        // The root, not the WebView, takes the bars; the keyboard wins at the bottom while it is taller.
        View root = (View) Host.webView(activity).getParent();
        // Bars give top 24 and bottom 48, the keyboard bottom 300: the root takes top 24 and
        // bottom 300, the larger of the two bottoms and not their sum of 348.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build());
        assertEquals(24, root.getPaddingTop());
        assertEquals(300, root.getPaddingBottom());
        // The WebView itself gets no padding, so the inset is not applied twice.
        assertEquals(0, Host.webView(activity).getPaddingBottom());
    }

    @Test
    public void aDueIdOpensThePageOnItAndAnUnsafeOneIsDropped() {
        // A safe id is put in the start URL as ?open=due:abc_1.
        MainActivity activity = Host.start(new Intent().putExtra("dueId", "abc_1"));
        assertEquals(PAGE + "?open=due:abc_1", shadowOf(Host.webView(activity)).getLastLoadedUrl());
        // An id with a quote is dropped and the bare page loads; the id otherwise ends up inside a
        // single-quoted script string, as the new-intent case shows.
        MainActivity unsafe = Host.start(new Intent().putExtra("dueId", "a'b"));
        assertEquals(PAGE, shadowOf(Host.webView(unsafe)).getLastLoadedUrl());

        // For a running activity a new due id is passed to the page as a script call.
        activity.onNewIntent(new Intent().putExtra("dueId", "x9"));
        assertEquals("window.__rohOpenDue && window.__rohOpenDue('x9')", Host.lastJs(activity));
    }

    /** Stands in for the contacts provider: the row for data/5, nothing for any other contact. */
    public static class Contacts extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
        /**
         * Returns the row only when the URI's last segment is 5; the two values fill the requested
         * projection in order, so the query must ask for exactly two columns.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if ("5".equals(uri.getLastPathSegment())) cursor.addRow(new Object[] {"Salma", "+96650000"});
            return cursor;
        }
    }

    @Test
    public void aPickedContactReachesThePage() throws Exception {
        // Registered under the contacts authority before the activity starts, so the picked URI's
        // query reaches this provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        MainActivity activity = Host.start();
        ContactBridge contacts = Host.bridge(activity, "RohContacts");
        // Id 5 has a row and yields its phone; id 6 has none and yields failed true with an empty
        // phone.
        for (String id : new String[] {"5", "6"}) {
            contacts.pick();
            Host.lastJs(activity);
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            // The picker is started for a result with request code 302, ACTION_PICK, on the phone
            // content URI.
            assertEquals(302, picker.requestCode);
            assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
            assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, picker.intent.getData());
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(
                    Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, id)));
            JSONObject result = new JSONObject(Host.args(Host.lastJs(activity)).getString(0));
            assertEquals(id.equals("6"), result.getBoolean("failed"));
            assertEquals(id.equals("5") ? "+96650000" : "", result.getString("phone"));
        }
    }

    @Test
    public void deviceAuthenticationAnswersThePage() {
        MainActivity activity = Host.start();
        AuthBridge auth = Host.bridge(activity, "RohAuth");
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        assertTrue(auth.available());
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        assertEquals(false, auth.available());

        auth.authenticate("unlock");
        // Flushes posted work so the biometric prompt is showing before its session is resolved.
        Host.lastJs(activity);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("window.__rohAuthResult && window.__rohAuthResult(true)", Host.lastJs(activity));
        auth.authenticate("unlock");
        Host.lastJs(activity);
        // An authentication error answers the page with false.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "locked out");
        assertEquals("window.__rohAuthResult && window.__rohAuthResult(false)", Host.lastJs(activity));
        // A result for request code 303 with RESULT_OK and no data also answers true.
        activity.onActivityResult(303, Activity.RESULT_OK, null);
        assertEquals("window.__rohAuthResult && window.__rohAuthResult(true)", Host.lastJs(activity));
    }

    /** A page's request for media, recording how it was answered. */
    private static class PageRequest extends PermissionRequest {
        /**
         * answer stays null until grant or deny is called, letting the test see whether a request
         * is still pending.
         */
        final String resource;
        String answer;
        PageRequest(String resource) { this.resource = resource; }
        @Override public Uri getOrigin() { return Uri.parse("file:///android_asset/"); }
        @Override public String[] getResources() { return new String[] {resource}; }
        @Override public void grant(String[] resources) { answer = "granted"; }
        @Override public void deny() { answer = "denied"; }
    }

    @Test
    public void pageCameraAndFileInputsGetAnswers() {
        MainActivity activity = Host.start();
        // The start prompt is refused, yet an audio capture request from the page is granted at
        // once.
        Host.answer(activity, 201, "android.permission.RECORD_AUDIO", false);
        WebChromeClient chrome = shadowOf(Host.webView(activity)).getWebChromeClient();
        PageRequest audio = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(audio);
        assertEquals("granted", audio.answer);
        for (boolean allow : new boolean[] {false, true}) {
            PageRequest camera = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
            chrome.onPermissionRequest(camera);
            // A camera request first raises a permission prompt with code 203 and is left
            // unanswered until that prompt is.
            assertEquals(203, shadowOf(activity).getLastRequestedPermission().requestCode);
            assertNull(camera.answer);
            Host.answer(activity, 203, "android.permission.CAMERA", allow);
            assertEquals(allow ? "granted" : "denied", camera.answer);
        }

        List<Uri[]> chosen = new ArrayList<>();
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        // Returning true takes charge of the callback; the chooser intent is started for a result
        // with code 301.
        assertTrue(chrome.onShowFileChooser(Host.webView(activity), chosen::add,
                new WebChromeClient.FileChooserParams() {
                    @Override public Intent createIntent() { return chooser; }
                    @Override public int getMode() { return MODE_OPEN; }
                    @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
                    @Override public boolean isCaptureEnabled() { return false; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                }));
        assertEquals(301, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        Uri file = Uri.parse("content://files/report.json");
        // The result's data URI reaches the callback once, as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, chosen.size());
        assertEquals(file, chosen.get(0)[0]);
    }

    @Test
    public void backAsksThePageFirst() {
        MainActivity activity = Host.start();
        activity.onBackPressed();
        // Back is first offered to the page's __rohBack hook, whose reply decides the outcome.
        assertEquals("window.__rohBack ? window.__rohBack() : false", Host.lastJs(activity));
        // A reply of true means the page handled back, so the activity stays.
        shadowOf(Host.webView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(false, activity.isFinishing());
        activity.onBackPressed();
        shadowOf(Host.webView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }
}
