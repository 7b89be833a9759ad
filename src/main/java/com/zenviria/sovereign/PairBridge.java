/*
 * Reads a text message from another phone over NFC ISO-DEP and lets the page stage a message for
 * the local card-emulation service to send. readOnce turns on reader mode on the UI thread. Each
 * discovered tag is read chunk by chunk, and the first complete read turns reader mode off and is
 * pushed into the page through a window callback. Sender state is a single static field on
 * PairHceService, shared by offer, stopOffer and that service, so only one outgoing message exists
 * at a time.
 */
package com.zenviria.sovereign;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * `RohPairNative`: the pairing channel between two phones over NFC.
 *
 * The protocol:
 *
 *   AID ........ F0 4D 43 50 41 49 52      (0xF0 M C P A I R)
 *   SELECT ..... 00 A4 04 00 07 <AID> 00   -> 9000
 *   GET CHUNK .. 80 CA <idx> 00 00         -> first byte flag (1 = more),
 *                                             then payload, then SW 9000
 *
 * This class is the reader half, exposed to the PWA because the WebView
 * cannot use android.nfc. The sending half is `PairHceService`, which serves
 * the staged `outgoing` payload to the reading phone.
 */
public class PairBridge {
    /**
     * A complete SELECT-by-AID APDU: the header, length 7, the seven AID bytes, then Le 00.
     */
    private static final byte[] SELECT_AID =
            {0x00, (byte) 0xA4, 0x04, 0x00, 0x07,
                    (byte) 0xF0, 'M', 'C', 'P', 'A', 'I', 'R', 0x00};
    private static final byte GET_CHUNK = (byte) 0xCA;
    private static final byte GET_CHUNK_CLA = (byte) 0x80;
    private static final int MAX_CHUNKS = 256;           // every page P1 names; defence vs a buggy peer
    /**
     * The limit counts UTF-16 chars as checked by offer. The staged UTF-8 bytes can be larger:
     * 8000 chars may take up to 24000 bytes.
     */
    private static final int MAX_TEXT = 8000;

    private final Activity activity;
    private final WebView webView;

    public PairBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /** The PWA gates its NFC path with this. */
    @JavascriptInterface
    public String capabilities() {
        JSONObject caps = new JSONObject();
        try {
            PackageManager pm = activity.getPackageManager();
            // An adapter is looked up only when the NFC feature exists. The result is a JSON
            // object such as {"nfc":true,"nfcOn":false,"hce":true,"bluetooth":true}.
            NfcAdapter nfc = pm.hasSystemFeature(PackageManager.FEATURE_NFC)
                    ? NfcAdapter.getDefaultAdapter(activity) : null;
            caps.put("nfc", nfc != null);
            caps.put("nfcOn", nfc != null && nfc.isEnabled());
            caps.put("hce", pm.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION));
            caps.put("bluetooth", pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH));
        } catch (Exception ignored) {
            // A failure must degrade to "unavailable", not crash the bridge.
            return "{\"nfc\":false,\"nfcOn\":false,\"hce\":false,\"bluetooth\":false}";
        }
        return caps.toString();
    }

    // ── sender: stage the payload the HCE service will serve ──
    @JavascriptInterface
    public String offer(String message) {
        // Returns "size" for null or over-long text; otherwise it replaces any previously staged
        // payload.
        if (message == null || message.length() > MAX_TEXT) return "size";
        PairHceService.outgoing = message.getBytes(StandardCharsets.UTF_8);
        return "ok";
    }

    @JavascriptInterface
    public String stopOffer() {
        // Clears the staged payload shared with PairHceService.
        PairHceService.outgoing = null;
        return "ok";
    }

    // ── receiver: reader mode; the payload is handed over once ──
    @JavascriptInterface
    public String readOnce() {
        // Answers "none" without an NFC adapter and "off" when NFC is disabled. "ok" only means
        // reader mode was scheduled; the message arrives later through deliver.
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
        if (nfc == null) return "none";
        if (!nfc.isEnabled()) return "off";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reader mode is bound to the activity and polls NFC-A only, skipping the NDEF
                // check because the peer answers raw APDUs.
                nfc.enableReaderMode(
                        activity,
                        new NfcAdapter.ReaderCallback() {
                            @Override
                            public void onTagDiscovered(Tag tag) {
                                String message = readFromTag(tag);
                                if (message == null) return; // nothing read: keep waiting
                                // Reader mode is switched off once a complete message is in hand,
                                // and the message is then passed to the page.
                                stopReading();
                                deliver(message);
                            }
                        },
                        NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                        null);
            }
        });
        return "ok";
    }

    @JavascriptInterface
    public String stopReading() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.disableReaderMode(activity);
                }
            });
        }
        return "ok";
    }

    private void deliver(final String message) {
        // Called from the reader callback thread: re-enter the WebView's own
        // thread before touching its JavaScript engine.
        webView.post(new Runnable() {
            @Override
            public void run() {
                // The text is passed as a quoted JavaScript string literal produced by
                // JSONObject.quote.
                webView.evaluateJavascript(
                        "window.__rohPairReceived && window.__rohPairReceived("
                                + JSONObject.quote(message) + ")", null);
            }
        });
    }

    /** Select the AID, pull chunks until the flag says done, decode UTF-8. */
    private static String readFromTag(Tag tag) {
        IsoDep iso = IsoDep.get(tag);
        if (iso == null) return null;
        try {
            iso.connect();
            // Each transceive may wait up to 3000 ms; an IOException then ends the read with null.
            iso.setTimeout(3000);
            if (!endsOk(iso.transceive(SELECT_AID))) return null;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Example: a payload served as chunks flagged 1, 1, 0 is fetched with indices 0, 1 and
            // 2. Each response is a flag byte, the payload, then 90 00, so the payload length is
            // the response length minus 3.
            for (int index = 0; index < MAX_CHUNKS; index++) {
                byte[] response = iso.transceive(
                        new byte[]{GET_CHUNK_CLA, GET_CHUNK, (byte) index, 0, 0});
                // A response shorter than 3 bytes cannot hold both the flag and the status word.
                if (!endsOk(response) || response.length < 3) return null;
                buffer.write(response, 1, response.length - 3);
                // Any flag other than 1 marks the last chunk.
                if (response[0] != 1) {
                    return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
                }
            }
            return null; // the peer never stopped: not a well-formed payload
        } catch (IOException broken) {
            return null;
        } finally {
            // Closing is attempted even after a failed connect, and its own IOException is
            // ignored.
            try {
                iso.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static boolean endsOk(byte[] response) {
        // True only when the last two bytes are the success status word 90 00.
        return response != null && response.length >= 2
                && response[response.length - 2] == (byte) 0x90
                && response[response.length - 1] == 0x00;
    }
}
