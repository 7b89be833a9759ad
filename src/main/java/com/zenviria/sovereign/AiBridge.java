/*
 * Connects a WebView page to native chat, speech and voice-pack services. JavaScript calls the
 * @JavascriptInterface methods, and most answers come back later: a window.__roh* function is
 * evaluated on the UI thread with a callback id and a JSON string. Chat requests run on a
 * background thread, POST one user message to an HTTP chat endpoint and reduce the reply to text
 * or an error object. Speech input runs an inline SpeechRecognizer with a bounded chain of
 * retries, and falls back to the system recognition dialog, whose result returns through
 * onActivityResult. Text-to-speech creates one engine lazily, and further methods report, request,
 * download and delete an offline voice pack kept under the app's files directory.
 */
package com.zenviria.sovereign;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AiBridge {

  private static final String LOG_TAG = "RohVoice";

  private static final int CONNECT_TIMEOUT_MS = 8000;
  /**
   * Used when a chat request gives no positive timeoutMs; the 8 s connect timeout above is fixed.
   */
  private static final int DEFAULT_READ_TIMEOUT_MS = 180000; // 3 min

  /**
   * Supplies the Context and Activity and runs every JavaScript callback; delivery methods do
   * nothing when it is null.
   */
  private final WebView webView;
  private TextToSpeech tts;
  // The engine speaks once it has initialised; until then the latest text waits in ttsText.
  private volatile boolean ttsReady;
  private volatile String ttsText;
  /**
   * Request code for the system recognition dialog; onActivityResult ignores results that carry
   * any other code.
   */
  public static final int VOICE_REQUEST = 204;
  /**
   * Written by startVoice when it must ask for the microphone permission, so that the callback id
   * outlives the request; this class does not read it back.
   */
  public String pendingVoiceCallback = null;

  // Pending callback for the fallback voice-entry dialog.
  private volatile String dialogVoiceCallback = null;

  // Locales used for speech recognition and text-to-speech.
  private volatile String voiceLocale = "ar-SA";
  private volatile String readingLocale = "ar-SA";

  public AiBridge(WebView webView) {
    this.webView = webView;
  }

  /**
   * Returns at once. Each call starts its own thread because the HTTP request blocks, and Android
   * forbids network I/O on the main thread. The result arrives later through window.__rohAiDone
   * with the same callbackId.
   */
  @JavascriptInterface
  public void chat(final String requestJson, final String callbackId) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        handleChat(requestJson, callbackId);
      }
    }, "roh-ai").start();
  }

  /**
   * Each call delivers exactly one result through deliverChat: a success object with text, model
   * and base, or an {"ok":false} error. Validation failures return early, and exceptions are
   * mapped to messages in the catch blocks.
   */
  private void handleChat(String requestJson, String callbackId) {
    // Declared outside the try so the connection-refused message can name the URL; it stays "" if
    // the request JSON fails to parse.
    String base = "";
    try {
      JSONObject body = new JSONObject(requestJson);
      base = body.optString("url", "").trim();
      String model = body.optString("model", "local").trim();
      String prompt = body.optString("message", "").trim();
      String key = body.optString("apiKey", "").trim();
      int timeoutMs = body.optInt("timeoutMs", DEFAULT_READ_TIMEOUT_MS);

      // Only absolute http or https URLs pass. For example, "localhost:8080/v1" has no scheme and
      // is rejected before any connection is opened.
      if (!base.startsWith("http://") && !base.startsWith("https://")) {
        deliverChat(callbackId, error("عنوان المخدم غير صالح: " + base));
        return;
      }
      if (prompt.isEmpty()) {
        deliverChat(callbackId,
            error("لا يوجد نص لإرساله إلى الذكاء الاصطناعي."));
        return;
      }

      JSONObject payload = new JSONObject();
      // A blank model string falls back to "local", the same as a missing key.
      payload.put("model", model.isEmpty() ? "local" : model);
      JSONArray messages = new JSONArray();
      // Only the current message is sent, with no earlier turns. Setting stream to false asks for
      // one complete JSON document, which post parses whole.
      messages.put(new JSONObject().put("role", "user").put("content",
          prompt));
      payload.put("messages", messages);
      payload.put("stream", false);

      // post throws on any non-2xx status, so an HTTP error reaches the generic catch with its
      // status and body excerpt as the message.
      JSONObject resp = post(base, key, payload, timeoutMs);
      String text = replyText(resp);
      if (text.isEmpty()) {
        deliverChat(callbackId,
            error("وصل رد فارغ من المخدم."));
        return;
      }
      JSONObject ok = new JSONObject();
      ok.put("ok", true);
      ok.put("text", text);
      // Prefers the model name the server reports and falls back to the one requested.
      ok.put("model", resp.optString("model", model));
      ok.put("base", base);
      deliverChat(callbackId, ok);
    } catch (ConnectException ce) {
      deliverChat(callbackId, error(
          "لا يوجد مخدم يستجيب على " + base
              + ". شغّل المخدم أو عدّل عنوانه من الإعدادات."));
    } catch (SocketTimeoutException te) {
      deliverChat(callbackId,
          error("انتهت مهلة الاتصال بالمخدم."));
    } catch (Exception e) {
      String msg = e.getMessage();
      deliverChat(callbackId,
          error(msg == null || msg.isEmpty() ? "فشل الاتصال بالمخدم." : msg));
    }
  }

  /**
   * Sends payload as a UTF-8 JSON POST and returns the parsed response object. It throws on
   * non-2xx status, timeouts, connection failures and non-object bodies, and the connection is
   * always disconnected.
   */
  private static JSONObject post(String urlStr, String apiKey, JSONObject payload,
                                 int timeoutMs) throws Exception {
    HttpURLConnection conn =
        (HttpURLConnection) new URL(urlStr).openConnection();
    try {
      conn.setRequestMethod("POST");
      conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
      // For example, a timeoutMs of 0 or -5 becomes 180000 ms.
      conn.setReadTimeout(timeoutMs > 0 ? timeoutMs : DEFAULT_READ_TIMEOUT_MS);
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type",
          "application/json; charset=utf-8");
      conn.setRequestProperty("Accept", "application/json");
      // The Authorization header is added only when a key is given, so servers without
      // authentication get no header.
      if (!apiKey.isEmpty())
        conn.setRequestProperty("Authorization", "Bearer " + apiKey);
      byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
      // Declares the exact Content-Length so the body is streamed without buffering or chunking;
      // it must match the bytes written below.
      conn.setFixedLengthStreamingMode(bytes.length);
      OutputStream os = conn.getOutputStream();
      try {
        os.write(bytes);
      } finally {
        os.close();
      }
      // getResponseCode completes the request. Error bodies come from getErrorStream, which can be
      // null, and readAll turns that into "".
      int code = conn.getResponseCode();
      String text = readAll(code >= 200 && code < 300 ? conn.getInputStream()
          : conn.getErrorStream());
      if (code < 200 || code >= 300) {
        // Whitespace runs collapse to single spaces and the excerpt is capped. A 250-character
        // body gives "HTTP 500 — " followed by its first 180 characters.
        String detail = text.replaceAll("\\s+", " ").trim();
        throw new IllegalStateException("HTTP " + code + " — "
            + (detail.length() > 180 ? detail.substring(0, 180) : detail));
      }
      // A 2xx body that is not a JSON object throws here, and handleChat reports that exception's
      // message.
      return new JSONObject(text);
    } finally {
      conn.disconnect();
    }
  }

  /**
   * Accepts three reply shapes in order: choices[0].message.content, then a top-level "response",
   * then a top-level "content". For example, {"choices":[{"message":{"content":" hi "}}]} gives
   * "hi". A first choice without a message falls through to the later keys, and "" means no text
   * was found.
   */
  private static String replyText(JSONObject resp) {
    JSONArray choices = resp.optJSONArray("choices");
    if (choices != null && choices.length() > 0) {
      JSONObject c = choices.optJSONObject(0);
      JSONObject msg = c != null ? c.optJSONObject("message") : null;
      if (msg != null) return msg.optString("content", "").trim();
    }
    if (resp.has("response")) return resp.optString("response", "").trim();
    return resp.optString("content", "").trim();
  }

  /**
   * Reads to end of stream and closes it, then decodes all the bytes at once. Decoding at the end
   * keeps a multi-byte UTF-8 character that is split across two 4096-byte chunks intact.
   */
  private static String readAll(InputStream in) throws Exception {
    if (in == null) return "";
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try {
      byte[] chunk = new byte[4096];
      int n;
      while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
    } finally {
      in.close();
    }
    return new String(buf.toByteArray(), StandardCharsets.UTF_8);
  }

  /**
   * Builds the failure shape {"ok":false,"error":message} that every chat error path delivers.
   */
  private static JSONObject error(String message) {
    JSONObject o = new JSONObject();
    try {
      o.put("ok", false);
      o.put("error", message);
    } catch (Exception ignored) {
    }
    return o;
  }

  private void deliverChat(String callbackId, JSONObject result) {
    if (webView == null) return;
    // Both arguments are quoted as JavaScript string literals, so the page receives the result as
    // a JSON string that it must parse. For example, id c1 gives
    // window.__rohAiDone("c1","{\"ok\":true,...}").
    final String js =
        "window.__rohAiDone(" + JSONObject.quote(callbackId) + ","
            + JSONObject.quote(result.toString()) + ");";
    // evaluateJavascript must run on the UI thread, and this method is called from the roh-ai
    // worker thread.
    webView.post(new Runnable() {
      @Override
      public void run() {
        try {
          webView.evaluateJavascript(js, null);
        } catch (Exception ignored) {
        }
      }
    });
  }

  // ─── Voice recognition (speech → text) ────────────────────────────
  // Primary path: an *inline* SpeechRecognizer that returns the transcript
  // straight to JavaScript. Fallback: the system RecognizerIntent dialog.
  @JavascriptInterface
  public void startVoice(final String callbackId) {
    // An Activity is needed both to request the permission and to launch the fallback dialog.
    Activity host = (webView.getContext() instanceof Activity)
        ? (Activity) webView.getContext() : null;
    if (host == null) {
      deliverVoice(callbackId, false, "",
          "لا يمكن الوصول إلى السياق.");
      return;
    }
    Log.i(LOG_TAG, "startVoice requested");
    // Without the microphone permission, it sends an interim result flagged needsPermission, asks
    // for the permission and stops. Nothing in this class resumes listening after a grant, so
    // recognition starts only on a later startVoice call.
    if (host.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      pendingVoiceCallback = callbackId;
      deliverVoice(callbackId, false, "",
          "جارٍ طلب صلاحية الميكروفون…", true, false);
      host.requestPermissions(
          new String[] { Manifest.permission.RECORD_AUDIO }, 201);
      return;
    }
    // SpeechRecognizer must be created and driven on the main thread, and JavaScript interface
    // calls arrive on a different thread.
    host.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (SpeechRecognizer.isRecognitionAvailable(webView.getContext())) {
          startInlineRecognizer(callbackId, host, voiceLocale, false);
        } else {
          Log.i(LOG_TAG, "recognizer not visible; falling back to dialog");
          startVoiceDialog(callbackId, host);
        }
      }
    });
  }

  // Starts the recognizer, preferring offline recognition first.
  private void startInlineRecognizer(final String callbackId,
                                     final Activity activity,
                                     final String locale,
                                     final boolean retried) {
    // Every session started from startVoice begins with the offline preference; the retries in the
    // five-argument form pass false explicitly.
    startInlineRecognizer(callbackId, activity, locale, retried, true);
  }

  /**
   * Runs one recognition session and retries at most twice, each time with a new recognizer.
   * Trace: an offline session fails with ERROR_LANGUAGE_UNAVAILABLE, so a model download is
   * requested and the same locale is tried online. If that fails the same way, the default
   * language is tried with retried set. A third failure delivers the language-pack message. An
   * online ERROR_CLIENT, BUSY or SERVER on a non-retried session opens the system dialog instead.
   */
  private void startInlineRecognizer(final String callbackId,
                                     final Activity activity,
                                     final String locale,
                                     final boolean retried,
                                     final boolean preferOffline) {
    final Context context = webView.getContext();
    // Use the on-device recognizer (API 31+) when offline is preferred and
    // the device offers one; otherwise the default recognizer.
    final boolean useOnDevice = preferOffline
        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        && SpeechRecognizer.isOnDeviceRecognitionAvailable(context);
    // A new recognizer is created for each attempt, and every result, error or start failure path
    // destroys it.
    final SpeechRecognizer recognizer = useOnDevice
        ? SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
        : SpeechRecognizer.createSpeechRecognizer(context);
    final Intent intent =
        new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    // The null locale passed by the language fallback leaves EXTRA_LANGUAGE unset, so the
    // recognizer uses its own default language.
    if (locale != null && !locale.isEmpty()) {
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale);
    }
    intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, preferOffline);
    // Only the final onResults callback is used, so partial results are switched off and the
    // partial callback is empty.
    intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "تحدث الآن…");
    Log.i(LOG_TAG, "inline listening, locale=" + locale + " retried=" + retried
        + " onDevice=" + useOnDevice);
    recognizer.setRecognitionListener(new RecognitionListener() {
      @Override public void onReadyForSpeech(Bundle params) {}
      @Override public void onBeginningOfSpeech() {}
      @Override public void onRmsChanged(float rmsdB) {}
      @Override public void onBufferReceived(byte[] buffer) {}
      @Override public void onEndOfSpeech() {}
      @Override public void onPartialResults(Bundle partial) {}
      @Override public void onEvent(int eventType, Bundle params) {}

      @Override
      public void onResults(Bundle results) {
        ArrayList<String> matches = results.getStringArrayList(
            SpeechRecognizer.RESULTS_RECOGNITION);
        // Takes the first candidate. When there are no matches, this inline path still delivers
        // ok=true with an empty transcript, while the dialog path reports an error for the same
        // case.
        String spoken = (matches != null && !matches.isEmpty())
            ? matches.get(0) : "";
        try { recognizer.destroy(); } catch (Exception ignored) {}
        deliverVoice(callbackId, true, spoken, "");
      }

      @Override
      public void onError(int error) {
        // Language pack missing on an offline session: ask the on-device
        // service to download it (API 33+). Best-effort.
        if (preferOffline && Build.VERSION.SDK_INT >= 33
            && (error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE)) {
          // Called before destroy because the download request goes through this recognizer
          // instance.
          try { recognizer.triggerModelDownload(intent); }
          catch (Exception ignored) {}
        }
        // Destroyed before any retry, so at most one recognizer from this chain is alive at a
        // time.
        try { recognizer.destroy(); } catch (Exception ignored) {}
        Log.i(LOG_TAG, "inline onError " + error);
        // Offline session failed → retry without the offline preference.
        if (preferOffline && (error == SpeechRecognizer.ERROR_NETWORK
            || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
            || error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
            || error == SpeechRecognizer.ERROR_CLIENT)) {
          // The retry keeps the locale and the retried flag but drops the offline preference, so
          // this branch can fire only once per chain.
          startInlineRecognizer(callbackId, activity, locale, retried, false);
          return;
        }
        // Unsupported locale → retry with the device's *default* recognizer
        // language rather than failing outright.
        if (!retried
            && (error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
                || error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED)) {
          // Retries with the recognizer's default language; retried=true stops this branch and the
          // dialog branch from firing again.
          startInlineRecognizer(callbackId, activity, null, true, false);
        } else if (!retried && (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY
            || error == SpeechRecognizer.ERROR_CLIENT
            || error == SpeechRecognizer.ERROR_SERVER)) {
          // Busy, client or server errors on a first online attempt hand over to the system
          // dialog, which delivers through onActivityResult.
          startVoiceDialog(callbackId, activity);
        } else {
          String msg;
          if (error == SpeechRecognizer.ERROR_AUDIO) msg = "خطأ في الصوت.";
          else if (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
              || error == SpeechRecognizer.ERROR_NO_MATCH)
            msg = "لم يتم اكتشاف أي صوت.";
          else if (error == SpeechRecognizer.ERROR_NETWORK
              || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT)
            msg = "لتشغيل الإملاء الصوتي بدون إنترنت، حمّل «حزمة اللغة العربية "
                    + "دون اتصال» من إعدادات الصوت في هاتفك.";
          else if (error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
              || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE)
            msg = "حزمة اللغة العربية غير مثبتة. اضغط على الزر أدناه لفتح إعدادات الصوت وتنزيلها.";
          else if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
            msg = "صلاحية الميكروفون مرفوضة.";
          else msg = "تعذر التعرف على الصوت.";
          // Final failure: each error code maps to a user message, and any other code gets a
          // generic one.
          deliverVoice(callbackId, false, "", msg);
        }
      }
    });
    try {
      // startListening can throw synchronously. A first attempt then moves to the dialog, and a
      // retried attempt reports the exception message.
      recognizer.startListening(intent);
    } catch (Exception e) {
      Log.i(LOG_TAG, "startListening failed: " + e);
      try { recognizer.destroy(); } catch (Exception ignored) {}
      if (!retried) startVoiceDialog(callbackId, activity);
      else deliverVoice(callbackId, false, "",
          "تعذر تشغيل الميكروفون: " + e.getMessage());
    }
  }

  /** System voice-entry dialog — fallback path. */
  private void startVoiceDialog(String callbackId, Activity activity) {
    // Stored before launching because the result arrives asynchronously. There is a single slot,
    // so a newer dialog replaces an older pending id.
    dialogVoiceCallback = callbackId;
    try {
      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
          RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      // The dialog always uses the selected voiceLocale and asks for offline recognition, even
      // when it follows the default-language fallback.
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, voiceLocale);
      intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
      intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "تحدث الآن…");
      activity.startActivityForResult(intent, VOICE_REQUEST);
    } catch (Exception e) {
      // Cleared when no activity can handle the intent, so a later unrelated result is not
      // delivered to this callback.
      dialogVoiceCallback = null;
      deliverVoice(callbackId, false, "",
          "التعرف على الصوت غير متوفر على هذا الجهاز.");
    }
  }

  /** Handles the result of the voice dialog. */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != VOICE_REQUEST) return;
    String callbackId = dialogVoiceCallback;
    dialogVoiceCallback = null;
    // The slot is null when no dialog is pending or its result has already been consumed, so a
    // repeated result is dropped.
    if (callbackId == null) return;
    if (resultCode == Activity.RESULT_OK && data != null) {
      ArrayList<String> matches = data.getStringArrayListExtra(
          RecognizerIntent.EXTRA_RESULTS);
      String spoken = (matches != null && !matches.isEmpty())
          ? matches.get(0) : "";
      // A successful dialog with a blank transcript is reported as "no speech detected" rather
      // than as an empty success.
      if (spoken == null || spoken.trim().isEmpty()) {
        deliverVoice(callbackId, false, "", "لم يتم اكتشاف أي صوت.");
        return;
      }
      deliverVoice(callbackId, true, spoken, "");
    } else {
      // Cancelled — a silent abort, not a user error.
      deliverVoice(callbackId, false, "", "", false, true);
    }
  }

  /**
   * Shorthand for a final result, with needsPermission and silent both false.
   */
  public void deliverVoice(String callbackId, boolean ok,
                           String transcript, String error) {
    deliverVoice(callbackId, ok, transcript, error, false, false);
  }

  /** Delivers a recognition result to the JS callback. `needsPermission`
   *  flags a pending microphone permission request. */
  public void deliverVoice(String callbackId, boolean ok,
                           String transcript, String error,
                           boolean needsPermission, boolean silent) {
    // The page receives {ok, transcript, error, needsPermission, silent} as a quoted JSON string.
    // Null transcript and error become "", and any failure while building or posting it is
    // swallowed.
    if (webView == null) return;
    try {
      // Logs only the transcript length, not its text.
      Log.i(LOG_TAG, "deliver ok=" + ok
          + " len=" + (transcript == null ? 0 : transcript.length())
          + " needsPermission=" + needsPermission
          + " silent=" + silent
          + " err=" + (error == null || error.isEmpty() ? "-" : error));
      JSONObject o = new JSONObject();
      o.put("ok", ok);
      o.put("transcript", transcript == null ? "" : transcript);
      o.put("error", error == null ? "" : error);
      o.put("needsPermission", needsPermission);
      o.put("silent", silent);
      final String js =
          "window.__rohVoiceDone(" + JSONObject.quote(callbackId) + ","
              + JSONObject.quote(o.toString()) + ");";
      webView.post(new Runnable() {
        @Override
        public void run() {
          try { webView.evaluateJavascript(js, null); } catch (Exception ex) {}
        }
      });
    } catch (Exception ignored) {}
  }

  /** Sets the language used for speech recognition ("ar-SA", "en-US", ...). */
  @JavascriptInterface
  public void setVoiceLocale(String tag) {
    // A null or empty tag keeps the previous locale. The new value is read by the next startVoice
    // or dialog launch.
    if (tag != null && !tag.isEmpty()) voiceLocale = tag;
  }

  /** Sets the language used by the reader (text-to-speech). */
  @JavascriptInterface
  public void setReadingLocale(String tag) {
    // A null or empty tag is ignored. The value is applied on the next speak call, not to speech
    // already playing.
    if (tag != null && !tag.isEmpty()) readingLocale = tag;
  }

  // ─── Reading aloud (text → speech) ──────────────────────────────────
  @JavascriptInterface
  public void speak(final String text) {
    // Blank text returns without touching the engine, so it does not stop current speech.
    if (text == null || text.trim().isEmpty()) return;
    ttsText = text;
    if (tts == null) {
      // Engine initialisation is asynchronous, and onInit speaks ttsText as it stands then. If
      // speak is called again before init finishes, only the latest text is spoken. If init fails,
      // ttsReady stays false and later calls only store text until shutdown.
      tts = new TextToSpeech(webView.getContext(), new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
          if (status == TextToSpeech.SUCCESS) {
            ttsReady = true;
            try { tts.setOnUtteranceProgressListener(progressListener()); } catch (Exception ignored) {}
            try { tts.setLanguage(Locale.forLanguageTag(readingLocale)); } catch (Exception ignored) {}
            tts.speak(ttsText, TextToSpeech.QUEUE_FLUSH, null, "roh-tts");
          }
        }
      });
    } else if (ttsReady) {
      try { tts.setOnUtteranceProgressListener(progressListener()); } catch (Exception ignored) {}
      try { tts.setLanguage(Locale.forLanguageTag(readingLocale)); } catch (Exception ignored) {}
      // QUEUE_FLUSH drops whatever is playing. The listener and language are applied again on each
      // call, so a changed readingLocale takes effect here.
      tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "roh-tts");
    }
  }

  /** Releases the speech engine when the activity is destroyed; speak starts a new one. */
  void shutdown() {
    // Clearing tts and ttsReady makes the next speak call create and initialise a fresh engine.
    if (tts != null) {
      tts.shutdown();
      tts = null;
      ttsReady = false;
    }
  }

  /** Notifies the WebView when speech finishes or fails. */
  private UtteranceProgressListener progressListener() {
    // Completion and failure send the same notification. The id is ignored because every utterance
    // uses "roh-tts".
    return new UtteranceProgressListener() {
      @Override public void onStart(String id) {}
      @Override public void onDone(String id) { notifySpeakDone(); }
      @Override public void onError(String id) { notifySpeakDone(); }
    };
  }

  private void notifySpeakDone() {
    if (webView == null) return;
    webView.post(new Runnable() {
      @Override
      public void run() {
        try {
          // The && guard turns the call into a no-op when the page has not defined __rohSpeakDone.
          webView.evaluateJavascript(
              "window.__rohSpeakDone&&window.__rohSpeakDone();", null);
        } catch (Exception ignored) {
        }
      }
    });
  }

  @JavascriptInterface
  public void stopSpeaking() {
    if (tts != null) {
      try {
        tts.stop();
      } catch (Exception ignored) {
      }
    }
    // The page is notified even when no engine exists, so its speaking state is reset either way.
    notifySpeakDone();
  }

  // ─── Offline Arabic voice pack: open the system voice-data settings ────────
  /**
   * Opens the system voice-data / voice-input settings, trying each
   * candidate in turn until one opens.
   */
  @JavascriptInterface
  public void openLanguageSettings() {
    if (webView == null) return;
    Activity activity = (webView.getContext() instanceof Activity)
        ? (Activity) webView.getContext() : null;
    if (activity == null) return;
    // Ordered from most specific to most general: two package-targeted preference screens, then
    // input-method, locale and general settings.
    String[][] candidates = {
        // {action, package} — package null means implicit
        {Intent.ACTION_APPLICATION_PREFERENCES, "com.google.android.tts"},
        {Intent.ACTION_APPLICATION_PREFERENCES,
            "com.google.android.googlequicksearchbox"},
        {Settings.ACTION_INPUT_METHOD_SETTINGS, null},
        {Settings.ACTION_LOCALE_SETTINGS, null},
        {Settings.ACTION_SETTINGS, null},
    };
    for (String[] c : candidates) {
      try {
        // Implicit intents throw when no activity handles them; the outer catch then moves on to
        // the next candidate.
        if (c[1] == null) {
          activity.startActivity(new Intent(c[0]));
        } else {
          Intent i = new Intent(c[0]);
          i.setPackage(c[1]);
          try {
            // If the package has no preferences screen, its launcher activity is tried; when it
            // has none either, the loop continues without returning.
            activity.startActivity(i);
          } catch (Exception pe) {
            // fall back to the package's own launcher
            Intent launch = activity.getPackageManager()
                .getLaunchIntentForPackage(c[1]);
            if (launch != null) activity.startActivity(launch);
            else continue;
          }
        }
        // Stops at the first candidate whose start did not throw.
        return;
      } catch (Exception ignored) {
        // try the next candidate
      }
    }
    // Nothing opened — fail silently.
  }

  // ─── Voice-pack readiness / download / status ───────────────────────────────

  /**
   * JSON string describing the recognizer state and the imported pack.
   * Never throws — failures are reported as {"ok":false,"error":...}.
   *
   * Fields:
   *   locale        – current selected locale (e.g. "ar-SA")
   *   recognizerAvailable – isRecognitionAvailable(ctx)
   *   onDeviceSupported   – isOnDeviceRecognitionAvailable(ctx), API 31+
   *   modelDownloadSupported – API 33+ with on-device support
   *   packImported  – does a non-empty file live at <filesDir>/voice-packs/arabic-offline-pack.bin?
   *   packBytes     – file size, or 0
   *   packPath      – file path, or ""
   *   sdk           – Build.VERSION.SDK_INT
   */
  @JavascriptInterface
  public String getVoicePackStatus() {
    JSONObject out = new JSONObject();
    try {
      // A null WebView leaves ctx null, so every capability and pack field reports false or 0
      // instead of throwing.
      Context ctx = webView != null ? webView.getContext() : null;
      int sdk = Build.VERSION.SDK_INT;
      boolean available = ctx != null && SpeechRecognizer.isRecognitionAvailable(ctx);
      boolean onDevice = ctx != null && Build.VERSION.SDK_INT >= 31
          && SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx);
      File packDir = ctx != null ? new File(ctx.getFilesDir(), "voice-packs") : null;
      File packFile = packDir != null ? new File(packDir, "arabic-offline-pack.bin") : null;
      // An empty file counts as not imported, so packBytes stays 0 and packPath is "".
      boolean packImported = packFile != null && packFile.exists() && packFile.length() > 0L;
      long packBytes = packImported ? packFile.length() : 0L;

      out.put("ok", true);
      out.put("sdk", sdk);
      out.put("locale", voiceLocale);
      out.put("recognizerAvailable", available);
      out.put("onDeviceSupported", onDevice);
      // triggerModelDownload needs API 33.
      out.put("modelDownloadSupported", sdk >= 33 && onDevice);
      out.put("packImported", packImported);
      out.put("packBytes", packBytes);
      out.put("packPath", packImported ? packFile.getAbsolutePath() : "");
    } catch (Exception e) {
      try {
        out.put("ok", false);
        out.put("error", e.getMessage());
      } catch (Exception ignored) {}
    }
    return out.toString();
  }

  /**
   * Try, in order:
   *   1. SpeechRecognizer.triggerModelDownload(intent) on API 33+ when an
   *      on-device recognizer is present.
   *   2. The system language settings.
   *
   * The locale parameter is used on API 33+ only; on the settings path the
   * user picks their language inside the system UI.
   */
  @JavascriptInterface
  public String requestOfflineVoiceModel(final String locale) {
    // Blank input falls back to the current voiceLocale; for example, " en-US " becomes "en-US"
    // and null becomes voiceLocale.
    final String target = (locale == null || locale.trim().isEmpty())
        ? voiceLocale : locale.trim();
    JSONObject out = new JSONObject();
    // These early returns are fixed strings and carry no error text or method.
    if (webView == null) return "{\"ok\":false}";
    final Activity activity = (webView.getContext() instanceof Activity)
        ? (Activity) webView.getContext() : null;
    if (activity == null) return "{\"ok\":false}";
    try {
      Context ctx = webView.getContext();
      boolean canTrigger = Build.VERSION.SDK_INT >= 33
          && SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx);
      // The literal 33 matches the API level that adds triggerModelDownload; below it, or without
      // an on-device recognizer, the settings path is used.
      if (canTrigger) {
        // Create, trigger and destroy the recognizer on the UI thread.
        activity.runOnUiThread(new Runnable() {
          @Override public void run() {
            SpeechRecognizer recognizer = null;
            try {
              recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx);
              Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
              intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, target);
              intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
              recognizer.triggerModelDownload(intent);
            } catch (Exception e) {
              // Trigger failed; fall back to settings.
              openLanguageSettings();
            } finally {
              if (recognizer != null) {
                try { recognizer.destroy(); } catch (Exception ignored) {}
              }
            }
          }
        });
        // Built as soon as the runnable is posted and before it runs, so "ok" means the request
        // was queued. If the trigger throws later, the runnable opens settings and this result is
        // not changed.
        out.put("ok", true);
        out.put("method", "onDeviceTrigger");
        out.put("locale", target);
        out.put("message", "تم إرسال طلب تنزيل الحزمة الصوتية العربية المحلية ("
            + target + ") إلى محرك النظام.");
      } else {
        // No on-device trigger: open the system language settings so the
        // user can install the pack by hand.
        openLanguageSettings();
        out.put("ok", true);
        out.put("method", "systemSettings");
        out.put("locale", target);
        out.put("message", "تم فتح إعدادات حزم الصوت لتنزيل حزمة اللغة العربية دون اتصال.");
      }
    } catch (Exception e) {
      try {
        out.put("ok", false);
        out.put("error", e.getMessage());
      } catch (Exception ignored) {}
    }
    return out.toString();
  }

  /**
   * Delete the app's own imported pack file only. System voice models
   * are left untouched.
   */
  @JavascriptInterface
  public boolean deleteImportedVoicePack() {
    // Returns true when the file is already absent, false when there is no context or deletion
    // throws, otherwise the result of delete. Only the final file name is targeted.
    try {
      Context ctx = webView != null ? webView.getContext() : null;
      if (ctx == null) return false;
      File packFile = new File(new File(ctx.getFilesDir(), "voice-packs"),
          "arabic-offline-pack.bin");
      if (!packFile.exists()) return true;
      return packFile.delete();
    } catch (Exception e) {
      return false;
    }
  }

  // ─── Download the offline Arabic voice pack ─────────
  // We download it to a `.part` temp file then rename it to the final path.
  // Progress events flow back through window.__rohVoicePackProgress with
  // {state, downloadedBytes, totalBytes, percent, error, path}.
  @JavascriptInterface
  public void downloadVoicePack(final String url, final String packName) {
    if (webView == null) return;
    final String downloadUrl = url == null ? "" : url.trim();
    // The URL is checked on the calling thread, so an invalid link yields one error event and no
    // download thread.
    if (!downloadUrl.startsWith("http://") && !downloadUrl.startsWith("https://")) {
      deliverVoicePackProgress("error", 0, 0, 0, "رابط التنزيل غير صالح", "");
      return;
    }
    new Thread(new Runnable() {
      @Override
      public void run() {
        Context ctx = webView.getContext();
        HttpURLConnection conn = null;
        FileOutputStream out = null;
        InputStream in = null;
        try {
          File packDir = new File(ctx.getFilesDir(), "voice-packs");
          // If the directory cannot be created, opening the .part file throws and the catch sends
          // an error event.
          if (!packDir.exists()) packDir.mkdirs();
          File partFile = new File(packDir, "arabic-offline-pack.bin.part");
          File finalFile = new File(packDir, "arabic-offline-pack.bin");

          // Sent before connecting so the page can show activity while the server is slow to
          // answer.
          deliverVoicePackProgress("connecting", 0, 0, 0, "", "");
          conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
          conn.setConnectTimeout(15000);
          conn.setReadTimeout(60000);
          conn.setInstanceFollowRedirects(true);
          conn.setRequestProperty("User-Agent", "ZenviRia-Sovereign/1.2.3");
          int code = conn.getResponseCode();
          if (code < 200 || code >= 300) {
            deliverVoicePackProgress("error", 0, 0, 0,
                "HTTP " + code + " — تعذر الوصول لخادم الحزمة", "");
            return;
          }

          // This is -1 when the server sends no length, and the percent below then stays -1.
          long total = conn.getContentLengthLong();
          in = conn.getInputStream();
          out = new FileOutputStream(partFile);
          byte[] buf = new byte[16384];
          long downloaded = 0;
          // Starting at 0 makes the first chunk emit an event at once.
          long lastEmitMs = 0;
          int n;
          while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            downloaded += n;
            long now = System.currentTimeMillis();
            // Throttle progress events to one every 200 ms.
            if (now - lastEmitMs >= 200) {
              // Percent is capped at 99 until the done event. For example, 5000000 of 10000000
              // bytes gives 100*5000000/10000000 = 50.
              int pct = total > 0 ? (int) Math.min(99, (100 * downloaded) / total) : -1;
              deliverVoicePackProgress("downloading", downloaded, total, pct, "", "");
              lastEmitMs = now;
            }
          }
          out.flush();
          // Set to null after closing so the finally block does not close it a second time.
          out.close(); out = null;

          // Promote: rename .part → final.
          if (finalFile.exists()) finalFile.delete();
          partFile.renameTo(finalFile);
          // Reports 100 percent. When the length was unknown, total is reported as the number of
          // bytes downloaded.
          deliverVoicePackProgress("done", downloaded, total > 0 ? total : downloaded, 100,
              "", finalFile.getAbsolutePath());
        } catch (Exception e) {
          String msg = e.getMessage();
          // Errors report zero byte counts and an empty path, whatever had been downloaded before
          // the failure.
          deliverVoicePackProgress("error", 0, 0, 0,
              msg == null || msg.isEmpty() ? "فشل تنزيل الحزمة الصوتية" : msg, "");
        } finally {
          // Each resource is closed in its own try, so a failure closing one does not stop the
          // others.
          try { if (out != null) out.close(); } catch (Exception ignored) {}
          try { if (in != null) in.close(); } catch (Exception ignored) {}
          try { if (conn != null) conn.disconnect(); } catch (Exception ignored) {}
        }
      }
    }, "roh-voice-pack-dl").start();
  }

  /** Push a JSON-stringified progress payload back to the JS widget. */
  private void deliverVoicePackProgress(String state, long downloaded, long total,
                                         int percent, String error, String path) {
    if (webView == null) return;
    try {
      JSONObject o = new JSONObject();
      o.put("state", state);
      o.put("downloadedBytes", downloaded);
      o.put("totalBytes", total);
      o.put("percent", percent);
      o.put("error", error == null ? "" : error);
      o.put("path", path == null ? "" : path);
      // The whole payload is passed as one quoted JSON string, and the && guard skips the call
      // when the page has no __rohVoicePackProgress function.
      final String js = "window.__rohVoicePackProgress && window.__rohVoicePackProgress("
          + JSONObject.quote(o.toString()) + ");";
      webView.post(new Runnable() {
        public void run() {
          try { webView.evaluateJavascript(js, null); } catch (Exception ignored) {}
        }
      });
    } catch (Exception ignored) {}
  }
}
