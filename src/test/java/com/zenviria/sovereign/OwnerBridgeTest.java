package com.zenviria.sovereign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.security.KeyStore;
import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in the owner build's own surefire execution, on the owner resources apk. */
@RunWith(RobolectricTestRunner.class)
public class OwnerBridgeTest {
    private MainActivity activity;
    private OwnerBridge owner;

    @Before
    public void start() {
        // The device's key store: the stand-in from stubs/ in place of the one Robolectric lacks.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        activity = Host.start();
        owner = Host.bridge(activity, "RohOwner");
    }

    @Test
    public void theOwnerAppStartsWithRohOwner() {
        assertEquals("com.zenviria.sovereign.owner", activity.getPackageName());
        assertNotNull(owner);
        assertTrue(owner.isOwner());
        assertEquals("", owner.signingKey());
        // Shared reports go through the owner's own ReportFiles authority.
        assertNotNull(activity.getPackageManager().resolveContentProvider(
                ReportFiles.uriFor(activity, new java.io.File("r.json")).getAuthority(), 0));
    }

    @Test
    public void storageKeyIsMadeOnceAndKeptWrapped() {
        String key = owner.storageKey();
        assertEquals(32, Base64.decode(key, Base64.NO_WRAP).length);
        assertEquals(key, owner.storageKey());
    }

    @Test
    public void storageKeyIsLostWithItsWrapKey() throws Exception {
        owner.storageKey();
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        store.deleteEntry("zenviria.owner.storage");
        assertEquals("lost", owner.storageKey());
    }
}
