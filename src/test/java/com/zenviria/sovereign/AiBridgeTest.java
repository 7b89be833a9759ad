package com.zenviria.sovereign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import chatserver.ChatServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AiBridgeTest {
    private MainActivity activity;
    private AiBridge ai;

    @Before
    public void start() {
        activity = Host.start();
        ai = Host.bridge(activity, "RohNative");
    }

    private JSONObject chat(String url, String message, String key) throws Exception {
        ai.chat(new JSONObject().put("url", url).put("model", "m1").put("message", message)
                .put("apiKey", key).toString(), "c1");
        String js = Host.awaitJs(activity, "window.__rohAiDone(");
        assertEquals("c1", Host.args(js).getString(0));
        return new JSONObject(Host.args(js).getString(1));
    }

    @Test
    public void chatGetsTheServersReply() throws Exception {
        ChatServer server = new ChatServer(0, "");
        server.start();
        try {
            JSONObject result = chat("http://127.0.0.1:" + server.port() + "/v1/chat/completions", "hello there", "");
            assertTrue(result.getBoolean("ok"));
            assertEquals("m1 received 2 words: hello there", result.getString("text"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void chatReportsEachError() throws Exception {
        assertTrue(chat("ftp://host", "hi", "").getString("error").contains("ftp://host"));
        assertEquals("لا يوجد نص لإرساله إلى الذكاء الاصطناعي.", chat("http://127.0.0.1:1/", " ", "").getString("error"));
        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        JSONObject refused = chat("http://127.0.0.1:" + closed + "/", "hi", "");
        assertFalse(refused.getBoolean("ok"));
        assertTrue(refused.getString("error").startsWith("لا يوجد مخدم يستجيب على http://127.0.0.1:" + closed));

        ChatServer server = new ChatServer(0, "right");
        server.start();
        try {
            JSONObject denied = chat("http://127.0.0.1:" + server.port() + "/", "hi", "wrong");
            assertFalse(denied.getBoolean("ok"));
            assertTrue(denied.getString("error").startsWith("HTTP 401"));
        } finally {
            server.stop();
        }
    }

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
}
