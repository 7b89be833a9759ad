/*
 * Exercises the page's print, pairing, backup, billing and device bridges on a started
 * MainActivity, checking what each starts or sends back. Sharing is read from the chooser intent
 * and from the report file behind its content URI; print and PDF work needs the main looper run
 * before results appear. Pairing joins the bridge's NFC reader to a PairHceService through
 * HceLink.peer, with NFC hardware switched on through Robolectric's shadows. Activities started
 * during setup are cleared so each test reads only its own.
 */
package com.zenviria.sovereign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import nfc.HceLink;
import print.PrintSpooler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class SystemBridgesTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Host.start();
        shadowOf(activity).clearNextStartedActivities();
    }

    /**
     * Flushes posted work, checks the next started activity is a chooser and returns the intent it
     * wraps.
     */
    private Intent nextShared() {
        Host.lastJs(activity);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    /** The report file shared last, read through its content URI: its text, after checking the share. */
    private String sharedFile(String type, String uri) throws Exception {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // well short of the PDF job's 8 s timeout
        Intent send = nextShared();
        assertEquals(type, send.getType());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString());
        // The share must grant read permission on the URI to the receiving app.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver proves the file is served at that URI.
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(uri))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void printHandsTheNamedJobToThePrintManagerOnceLoaded() {
        PrintBridge print = Host.bridge(activity, "RohPrint");
        print.printHtml("<p>report</p>", "March");
        print.printHtml("<p>report</p>", "");
        // Nothing is queued until the main looper runs, since a job is handed over only once the
        // page has loaded.
        assertEquals(0, PrintSpooler.QUEUE.size());
        Host.lastJs(activity);
        assertEquals(2, PrintSpooler.QUEUE.size());
        assertEquals("March", PrintSpooler.QUEUE.get(0).name);
        // An empty job name falls back to the default asserted here.
        assertEquals("ZenviRia", PrintSpooler.QUEUE.get(1).name);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, PrintSpooler.QUEUE.get(0).attributes.getMediaSize());
    }

    @Test
    public void textGoesToWhatsAppWhenInstalledElseToTheChooser() throws Exception {
        PrintBridge print = Host.bridge(activity, "RohPrint");
        // Before activities are checked any intent starts, so this text still arrives through the
        // chooser.
        print.sendText("total 5");
        assertEquals("total 5", nextShared().getStringExtra(Intent.EXTRA_TEXT));

        // From here an intent that no installed activity takes fails, as on a device; the system has a chooser.
        shadowOf(activity.getApplication()).checkActivities(true);
        Host.install(activity, new ComponentName("android", "com.android.internal.app.ChooserActivity"),
                new IntentFilter(Intent.ACTION_CHOOSER));
        // With the chooser installed but no app of the package below, sendWhatsApp falls back to
        // the chooser.
        print.sendWhatsApp("hi");
        assertEquals("hi", nextShared().getStringExtra(Intent.EXTRA_TEXT));
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        // Once that package has an activity taking text/plain sends, the intent goes straight to
        // that package.
        Host.install(activity, new ComponentName("com.whatsapp.w4b", "com.whatsapp.w4b.Share"), send);
        print.sendWhatsApp("hi");
        Host.lastJs(activity);
        assertEquals("com.whatsapp.w4b", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void aReportFileIsSharedReadOnlyThroughReportFiles() throws Exception {
        PrintBridge print = Host.bridge(activity, "RohPrint");
        // The name a/b:c.json is stored as a-b-c.json: slashes and colons become hyphens.
        assertTrue(print.sendFile("{\"a\":1}", "a/b:c.json"));
        Uri uri = Uri.parse("content://com.zenviria.sovereign.reports/a-b-c.json");
        assertEquals("{\"a\":1}", sharedFile("application/json", uri.toString()));
        ContentResolver resolver = activity.getContentResolver();
        try (Cursor row = resolver.query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("a-b-c.json", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // SIZE is 7, the byte length of {"a":1}.
            assertEquals(7, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("application/json", resolver.getType(uri));
        // A null name is refused with false.
        assertFalse(print.sendFile("x", null));
    }

    @Test
    public void aReportBecomesASharedPdfWithAPagePerSection() throws Exception {
        PrintBridge print = Host.bridge(activity, "RohPrint");
        // Three sections give three pages, counted by the page-object markers in the PDF text; the
        // name a/b becomes a-b.pdf.
        print.sendPdf("<h1>t</h1><section>1</section><section>2</section><section>3</section>", "a/b");
        String pdf = sharedFile("application/pdf", "content://com.zenviria.sovereign.reports/a-b.pdf");
        assertTrue(pdf.startsWith("%PDF"));
        assertEquals(3, pdf.split("/Type /Page /").length - 1);
        // Whatever view rendered the PDF is gone afterwards, leaving the content view with one
        // child.
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void aReportWithNoSectionFailsAndTheNextOneIsStillSent() throws Exception {
        PrintBridge print = Host.bridge(activity, "RohPrint");
        print.sendPdf("<p>no sections</p>", "Report");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Markup without a section ends in the page's failure hook instead of a share.
        assertEquals("window.__rohPdfFailed && window.__rohPdfFailed()", Host.lastJs(activity));
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        // The failed job leaves nothing behind that blocks the next one, which yields two pages.
        print.sendPdf("<section>1</section><section>2</section>", "Report");
        assertEquals(2, sharedFile("application/pdf", "content://com.zenviria.sovereign.reports/Report.pdf")
                .split("/Type /Page /").length - 1);
    }

    @Test
    public void pairingCarriesAMessageOfSeveralChunksFromOnePhoneToTheOther() throws Exception {
        PairBridge pair = Host.bridge(activity, "RohPairNative");
        PackageManager pm = activity.getPackageManager();
        // NFC and host card emulation are both reported, with NFC hardware present and enabled.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
        shadowOf(nfc).setEnabled(true);
        JSONObject caps = new JSONObject(pair.capabilities());
        assertTrue(caps.getBoolean("nfcOn") && caps.getBoolean("hce"));
        assertFalse(caps.getBoolean("bluetooth"));

        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 40; i++) text.append("سلام ").append(i).append(' ');
        // 8001 characters is refused with size, while the 8000-character message below is
        // accepted.
        assertEquals("size", pair.offer(new String(new char[8001])));
        // Forty numbered words, a message long enough to need several chunks.
        assertEquals("ok", pair.offer(text.toString()));
        // The sending side: a PairHceService answering command APDUs with the offered message.
        PairHceService sender = Robolectric.buildService(PairHceService.class).create().get();
        assertArrayEquals(new byte[] {(byte) 0x90, 0}, sender.processCommandApdu(
                new byte[] {0, (byte) 0xA4, 4, 0, 7, (byte) 0xF0, 'M', 'C', 'P', 'A', 'I', 'R', 0}, null));
        byte[] first = sender.processCommandApdu(new byte[] {(byte) 0x80, (byte) 0xCA, 0, 0, 0}, null);
        assertEquals(1, first[0]);
        assertEquals(203, first.length);

        // readOnce reports ok and, once posted work runs, puts the adapter in reader mode.
        assertEquals("ok", pair.readOnce());
        Host.lastJs(activity);
        assertTrue(shadowOf(nfc).isInReaderMode());
        // Points HceLink.peer at the sender so the exchange with the discovered tag reaches it.
        HceLink.peer = sender;
        Tag peer = Tag.createMockTag(new byte[] {1},
                new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 0);
        // The whole text arrives as the first argument of the page call, and reader mode is
        // switched off.
        shadowOf(nfc).dispatchTagDiscovered(peer);
        String js = Host.lastJs(activity);
        assertEquals(text.toString(), Host.args(js).getString(0));
        assertFalse(shadowOf(nfc).isInReaderMode());

        String longest = "ع".repeat(8000); // 16000 UTF-8 bytes: 80 chunks
        assertEquals("ok", pair.offer(longest));
        pair.readOnce();
        Host.lastJs(activity);
        shadowOf(nfc).dispatchTagDiscovered(peer);
        assertEquals(longest, Host.args(Host.lastJs(activity)).getString(0));

        // With NFC disabled readOnce answers off; with no NFC hardware it answers none.
        shadowOf(nfc).setEnabled(false);
        assertEquals("off", pair.readOnce());
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertEquals("none", pair.readOnce());
    }

    @Test
    public void aBackupOpenedWithTheAppIsReadOnce() throws Exception {
        // A backup file written to the cache directory, then opened into a new activity by
        // ACTION_VIEW on its file URI.
        File file = new File(activity.getCacheDir(), "backup-1.json");
        try (FileWriter out = new FileWriter(file, StandardCharsets.UTF_8)) {
            out.write("{\"entries\":[]}");
        }
        MainActivity opened = Host.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        BackupBridge backup = Host.bridge(opened, "RohBackup");
        assertTrue(backup.hasPending());
        assertEquals("backup-1.json", backup.name());
        // consume returns the text with a newline appended and clears the pending backup, so a
        // second consume gives null.
        assertEquals("{\"entries\":[]}\n", backup.consume());
        assertFalse(backup.hasPending());
        assertNull(backup.consume());

        // For a running activity a new view intent notifies the page through __rohPendingBackup
        // and sets a pending backup again.
        opened.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        assertEquals("window.__rohPendingBackup && window.__rohPendingBackup()", Host.lastJs(opened));
        assertTrue(backup.hasPending());
    }

    @Test
    public void billingIsFreeAndPurchaseOpensTheStoreListing() throws Exception {
        BillingBridge billing = Host.bridge(activity, "RohBilling");
        assertEquals("free", new JSONObject(billing.getEntitlements()).getString("planId"));
        billing.purchase("pro_year");
        // With no store app installed the page still gets store_opened, but no activity is
        // started.
        JSONObject result = new JSONObject(Host.args(Host.lastJs(activity)).getString(0));
        assertEquals("store_opened", result.getString("status"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).installPackage(store);
        billing.purchase("pro_year");
        Host.lastJs(activity);
        // With the store package installed, the listing opens in it with the app id and the
        // requested sku in a market URL.
        Intent listing = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.vending", listing.getPackage());
        assertEquals("market://details?id=com.zenviria.sovereign&sku=pro_year", listing.getDataString());
    }

    @Test
    public void anUnsignedReleaseBuildIsNotGenuine() {
        DeviceBridge device = Host.bridge(activity, "RohDevice");
        // This build is not genuine, and its device id reads TAMPERED.
        assertFalse(device.genuine());
        assertEquals("TAMPERED", device.id());
    }
}
