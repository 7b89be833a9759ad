/*
 * Drives AiBridge, the page's RohNative interface, and checks each answer by reading the script
 * the Java side then evaluated in the activity's WebView, parsed by Host. Chat runs against a
 * local ChatServer, the voice pack against a JDK HttpServer, and speech against Robolectric's
 * SpeechRecognizer and TextToSpeech shadows. Microphone prompts are answered through Host.answer
 * with request code 201, the prompt MainActivity raises at start.
 */
package com.zenviria.sovereign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import chatserver.ChatServer;

import com.sun.net.httpserver.HttpServer;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class AiBridgeTest {
    private MainActivity activity;
    private AiBridge ai;

    @Before
    public void start() {
        activity = Host.start();
        ai = Host.bridge(activity, "RohNative");
    }

    /** The user dismisses the microphone prompt that the app raises at start. */
    private void dismissStartPrompt() {
        // Answering the start prompt as refused leaves RECORD_AUDIO ungranted, so a later
        // startVoice has to prompt again.
        Host.answer(activity, 201, Manifest.permission.RECORD_AUDIO, false);
    }

    /**
     * Sends one chat request with model m1 and callback id c1, then waits for the page's done call
     * and returns its second argument, the result object.
     */
    private JSONObject chat(String url, String message, String key) throws Exception {
        ai.chat(new JSONObject().put("url", url).put("model", "m1").put("message", message)
                .put("apiKey", key).toString(), "c1");
        // awaitJs first overwrites the last script, so only the done call produced by this request
        // can match.
        String js = Host.awaitJs(activity, "window.__rohAiDone(");
        assertEquals("c1", Host.args(js).getString(0));
        return new JSONObject(Host.args(js).getString(1));
    }

    @Test
    public void chatGetsTheServersReply() throws Exception {
        // Port 0 lets the server pick a free port; the second argument is the key, here matching
        // the empty apiKey sent.
        ChatServer server = new ChatServer(0, "");
        server.start();
        try {
            JSONObject result = chat("http://127.0.0.1:" + server.port() + "/v1/chat/completions", "hello there", "");
            assertTrue(result.getBoolean("ok"));
            // The reply names the model and counts the words: "hello there" splits into 2, giving
            // the asserted text.
            assertEquals("m1 received 2 words: hello there", result.getString("text"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void chatReportsEachError() throws Exception {
        // An ftp URL is rejected with an error that quotes the URL.
        assertTrue(chat("ftp://host", "hi", "").getString("error").contains("ftp://host"));
        // A message of only a space gets the fixed no-text error, not the refused-connection
        // message checked below.
        assertEquals("لا يوجد نص لإرساله إلى الذكاء الاصطناعي.", chat("http://127.0.0.1:1/", " ", "").getString("error"));
        int closed;
        // Binding port 0 on loopback and closing at once leaves a port with nothing listening, so
        // connecting is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        JSONObject refused = chat("http://127.0.0.1:" + closed + "/", "hi", "");
        assertFalse(refused.getBoolean("ok"));
        // The refused error starts with a fixed prefix followed by the URL's scheme, host and
        // port.
        assertTrue(refused.getString("error").startsWith("لا يوجد مخدم يستجيب على http://127.0.0.1:" + closed));

        ChatServer server = new ChatServer(0, "right");
        server.start();
        try {
            // The server holds key right and the request sends wrong, so the HTTP status reaches
            // the error text.
            JSONObject denied = chat("http://127.0.0.1:" + server.port() + "/", "hi", "wrong");
            assertFalse(denied.getBoolean("ok"));
            assertTrue(denied.getString("error").startsWith("HTTP 401"));
        } finally {
            server.stop();
        }
    }

    /**
     * Starts the download, waits for the first progress script, then polls every 20 ms until done
     * or error.
     */
    private JSONObject packProgress(String url) throws Exception {
        ai.downloadVoicePack(url, "ar");
        String js = Host.awaitJs(activity, "window.__rohVoicePackProgress");
        JSONObject progress = new JSONObject(Host.args(js).getString(0));
        while (!progress.getString("state").equals("done") && !progress.getString("state").equals("error")) {
            Thread.sleep(20);
            progress = new JSONObject(Host.args(Host.lastJs(activity)).getString(0));
        }
        return progress;
    }

    @Test
    public void voicePackDownloadsThenShowsInStatusAndDeletes() throws Exception {
        // 5000 zero bytes: only the length is checked, against the saved file and the reported
        // packBytes.
        byte[] pack = new byte[5000];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/pack.bin", exchange -> {
            exchange.sendResponseHeaders(200, pack.length);
            exchange.getResponseBody().write(pack);
            exchange.close();
        });
        server.start();
        try {
            JSONObject done = packProgress("http://127.0.0.1:" + server.getAddress().getPort() + "/pack.bin");
            assertEquals("done", done.getString("state"));
            File file = new File(done.getString("path"));
            assertEquals(5000, file.length());
            JSONObject status = new JSONObject(ai.getVoicePackStatus());
            assertTrue(status.getBoolean("packImported"));
            assertEquals(5000, status.getLong("packBytes"));
            assertTrue(ai.deleteImportedVoicePack());
            assertFalse(file.exists());
            assertFalse(new JSONObject(ai.getVoicePackStatus()).getBoolean("packImported"));
        } finally {
            server.stop(0);
        }
        assertEquals("error", packProgress("file:///etc/passwd").getString("state"));
    }

    @Test
    public void anOfflineModelIsRequestedFromTheRecognizerElseFromTheLanguageSettings() throws Exception {
        // With on-device recognition available, the bridge reports method onDeviceTrigger and
        // passes the language tag to the recognizer's model download request.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        assertEquals("onDeviceTrigger", new JSONObject(ai.requestOfflineVoiceModel("ar-EG")).getString("method"));
        Host.lastJs(activity);
        assertEquals("ar-EG", shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
                .getLatestModelDownloadIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        // No voice app and no input settings: the candidates fall through to the system language screen.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        // From here an intent no installed activity resolves fails to start, so only the installed
        // locale screen can answer.
        shadowOf(activity.getApplication()).checkActivities(true);
        Host.install(activity, new ComponentName("com.android.settings", "com.android.settings.LocalePicker"),
                new IntentFilter(android.provider.Settings.ACTION_LOCALE_SETTINGS));
        shadowOf(activity).clearNextStartedActivities();
        // An empty language tag is passed here; the result is systemSettings, opened through
        // ACTION_LOCALE_SETTINGS.
        assertEquals("systemSettings", new JSONObject(ai.requestOfflineVoiceModel("")).getString("method"));
        assertEquals(android.provider.Settings.ACTION_LOCALE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Reads the last script without waiting and returns the voice-done result for the given
     * callback.
     */
    private JSONObject voiceResult(String callback) throws Exception {
        String js = Host.lastJs(activity);
        assertTrue(js, js.startsWith("window.__rohVoiceDone("));
        assertEquals(callback, Host.args(js).getString(0));
        return new JSONObject(Host.args(js).getString(1));
    }

    private void answerMicrophonePrompt(boolean granted) {
        Host.answer(activity, 201, Manifest.permission.RECORD_AUDIO, granted);
    }

    private static Bundle heard(String text) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return results;
    }

    @Test
    public void voiceInputAsksForTheMicrophoneThenHearsInTheVoiceLocale() throws Exception {
        // With a recognition service registered, speech goes through a SpeechRecognizer; the test
        // without one sees the system dialog instead.
        ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        // The voice locale set here must reach the recognizer intent as EXTRA_LANGUAGE.
        ai.setVoiceLocale("en-US");
        dismissStartPrompt();

        ai.startVoice("v1");
        // Without the permission, startVoice answers v1 with needsPermission and raises the prompt
        // with code 201.
        assertTrue(voiceResult("v1").getBoolean("needsPermission"));
        assertEquals(201, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granting it starts listening for the same v1 callback, whose transcript is delivered
        // after the results fire.
        answerMicrophonePrompt(true);
        Host.lastJs(activity);
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("en-US", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognizer.triggerOnResults(heard("hello"));
        JSONObject result = voiceResult("v1");
        assertTrue(result.getBoolean("ok"));
        assertEquals("hello", result.getString("transcript"));

        // The permission is now held, so v2 listens at once; ERROR_NO_MATCH maps to the fixed
        // message asserted.
        ai.startVoice("v2");
        Host.lastJs(activity);
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("لم يتم اكتشاف أي صوت.", voiceResult("v2").getString("error"));
    }

    @Test
    public void aRefusedMicrophoneIsReported() throws Exception {
        // The start prompt is refused, so startVoice prompts again; refusing that too ends v1 with
        // ok false.
        dismissStartPrompt();
        ai.startVoice("v1");
        Host.lastJs(activity);
        answerMicrophonePrompt(false);
        JSONObject result = voiceResult("v1");
        assertFalse(result.getBoolean("ok"));
        assertEquals("تم رفض صلاحية الميكروفون.", result.getString("error"));
    }

    @Test
    public void withNoRecognizerTheSystemDialogAnswers() throws Exception {
        // Permission is granted up front and no recognition service is registered, so startVoice
        // starts ACTION_RECOGNIZE_SPEECH for a result.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ai.startVoice("d1");
        Host.lastJs(activity);
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, dialog.getAction());
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("spoken"))));
        assertEquals("spoken", voiceResult("d1").getString("transcript"));

        ai.startVoice("d2");
        Host.lastJs(activity);
        // A cancelled dialog ends d2 with silent true and an empty error rather than a message.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        JSONObject cancelled = voiceResult("d2");
        assertTrue(cancelled.getBoolean("silent"));
        assertEquals("", cancelled.getString("error"));
    }

    @Test
    public void readsAloudInTheReadingLocaleAndTellsWhenDone() throws Exception {
        ai.setReadingLocale("en-US");
        ai.speak("good morning");
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("good morning", tts.getLastSpokenText());
        assertEquals(Locale.forLanguageTag("en-US"), tts.getCurrentLanguage());
        // Finishing the utterance id roh-tts makes the bridge call the page's speak-done hook.
        tts.getUtteranceProgressListener().onDone("roh-tts");
        assertEquals("window.__rohSpeakDone&&window.__rohSpeakDone();", Host.lastJs(activity));

        // Overwriting the last script means the done call seen next comes from stopSpeaking
        // itself.
        Host.webView(activity).evaluateJavascript("", null);
        ai.stopSpeaking();
        assertTrue(tts.isStopped());
        assertEquals("window.__rohSpeakDone&&window.__rohSpeakDone();", Host.lastJs(activity));
    }
}
