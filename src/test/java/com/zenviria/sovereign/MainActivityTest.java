package com.zenviria.sovereign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PAGE = "file:///android_asset/www/index.html";

    @Test
    public void startsThePageWithEveryBridgeAndAsksForTheMicrophone() throws Exception {
        MainActivity activity = Host.start();
        assertEquals(PAGE, shadowOf(Host.webView(activity)).getLastLoadedUrl());
        assertTrue(Arrays.asList(activity.getAssets().list("www")).contains("index.html"));
        for (String name : new String[] {"RohNative", "RohReminders", "RohContacts", "RohPrint", "RohAuth",
                "RohDevice", "RohPairNative", "RohBackup", "RohBilling"}) {
            assertNotNull(name, Host.bridge(activity, name));
        }
        assertNull(Host.bridge(activity, "RohOwner"));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(201, asked.requestCode);
        assertEquals("android.permission.RECORD_AUDIO", asked.requestedPermissions[0]);

        // The root, not the WebView, takes the bars; the keyboard wins at the bottom while it is taller.
        View root = (View) Host.webView(activity).getParent();
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build());
        assertEquals(24, root.getPaddingTop());
        assertEquals(300, root.getPaddingBottom());
        assertEquals(0, Host.webView(activity).getPaddingBottom());
    }

    @Test
    public void aDueIdOpensThePageOnItAndAnUnsafeOneIsDropped() {
        MainActivity activity = Host.start(new Intent().putExtra("dueId", "abc_1"));
        assertEquals(PAGE + "?open=due:abc_1", shadowOf(Host.webView(activity)).getLastLoadedUrl());
        MainActivity unsafe = Host.start(new Intent().putExtra("dueId", "a'b"));
        assertEquals(PAGE, shadowOf(Host.webView(unsafe)).getLastLoadedUrl());

        activity.onNewIntent(new Intent().putExtra("dueId", "x9"));
        assertEquals("window.__rohOpenDue && window.__rohOpenDue('x9')", Host.lastJs(activity));
    }
}
