/*
 * Plays a browser tab in the gateway tests. It opens the JDK WebSocket client on /ws, optionally
 * resuming a session by sid. Every complete text message is parsed as a JSON object into events,
 * and binary messages are kept in binary. Tests wait on events with await or check them at once
 * with saw, and use the same port for plain HTTP downloads and uploads.
 */
package com.torlarel.app;

import static org.junit.Assert.fail;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** A browser tab in the tests: the JDK's WebSocket client on the gateway's /ws. */
final class Tab implements WebSocket.Listener {
    static final HttpClient HTTP = HttpClient.newHttpClient();

    final int port;
    final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
    final List<byte[]> binary = new CopyOnWriteArrayList<>();
    /**
     * This is java.net.http.WebSocket: within this file, the single-type import shadows the
     * package's own WebSocket class.
     */
    final WebSocket ws;
    private final StringBuilder text = new StringBuilder();

    Tab(int port, String sid) throws Exception {
        this.port = port;
        ws = HTTP.newWebSocketBuilder().buildAsync(
                URI.create("ws://127.0.0.1:" + port + "/ws" + (sid == null ? "" : "?sid=" + sid)), this)
                .get(5, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    @Override public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
        // A message can arrive in parts, so text is collected until last is true and only then
        // parsed.
        text.append(data);
        if (last) {
            events.add((Map<String, Object>) Json.parse(text.toString()));
            text.setLength(0);
        }
        // The JDK client delivers no further messages until request is called again.
        w.request(1);
        return null;
    }

    @Override public CompletionStage<?> onBinary(WebSocket w, ByteBuffer data, boolean last) {
        byte[] b = new byte[data.remaining()];
        data.get(b);
        // Each delivered part is stored as its own entry; last is not consulted.
        binary.add(b);
        w.request(1);
        return null;
    }

    void send(String json) {
        // join blocks until the frame is sent, so messages leave in the order of the calls.
        ws.sendText(json, true).join();
    }

    String sid() {
        return Json.str(await("hello", e -> true), "sid");
    }

    /** The first event of type t that matches, waiting up to 20 s. */
    Map<String, Object> await(String t, Predicate<Map<String, Object>> match) {
        // Every pass rescans all events from the start, so an event that arrived before the call,
        // or one already returned by an earlier await, matches again.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            for (Map<String, Object> e : events)
                if (t.equals(e.get("t")) && match.test(e)) return e;
            try { Thread.sleep(50); } catch (InterruptedException ie) { break; }
        }
        // fail throws, so the return below is never reached.
        fail("no " + t + " event; got " + events);
        return null;
    }

    Map<String, Object> awaitPhase(String phase) {
        return await("state", e -> phase.equals(e.get("phase")));
    }

    boolean saw(String t, Predicate<Map<String, Object>> match) {
        for (Map<String, Object> e : events) if (t.equals(e.get("t")) && match.test(e)) return true;
        return false;
    }

    HttpResponse<byte[]> get(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    HttpResponse<String> upload(String kind, String name, byte[] body) throws Exception {
        // sid() first waits for the hello event; kind and name go into the query unencoded.
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/u/" + sid()
                + "?kind=" + kind + "&name=" + name)).POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    void close() {
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }
}
