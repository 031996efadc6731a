/*
 * Tests the browser gateway end to end. One WebGateway on a free loopback port is started once for
 * the class, and each test opens Tabs that send JSON messages typed by "t" and wait for the events
 * pushed back. Groups are made through create, which remembers the owner so the @After step can
 * make it leave before the next test. The tests cover start-up output, replay after a reconnect,
 * joining by list or by address, wrong codes, push-to-talk audio, status, roll call, rally points,
 * files, leaving and LAN beacons.
 */
package com.torlarel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The web jobs, each through a gateway and tabs that speak its WebSocket. */
public class WebGatewayTest {
    /** The first gateway of the test run, so it holds the beacon port. */
    static WebGateway gateway;
    /**
     * Web port of the shared gateway, used by every Tab that does not need a gateway of its own.
     */
    static int port;

    /**
     * The last tab that created a group; create sets it and leave() makes it leave.
     */
    private Tab owner;

    @BeforeClass public static void start() throws Exception {
        // Lang.en is static, so English is on for every message text compared below.
        Lang.en = true;
        port = HubTest.freePort();
        gateway = new WebGateway();
        assertTrue(gateway.start(InetAddress.getLoopbackAddress(), port));
    }

    /** The group's owner leaves, so the next test can create a group on Hub.PORT. */
    @After public void leave() throws Exception {
        if (owner != null) {
            owner.send("{\"t\":\"leave\"}");
            // Waiting for left before the pause means the owner's group is gone by the time the
            // next test creates one.
            owner.await("left", e -> true);
        }
        Thread.sleep(200);
    }

    /** A tab that creates a group under this name and reads its code. */
    private String create(Tab t, String name) {
        t.send("{\"t\":\"create\",\"name\":\"" + name + "\"}");
        owner = t;
        // Waits for a joined state that also carries the code; callers strip the spaces the code
        // may be shown with.
        return Json.str(t.await("state", e -> "joined".equals(e.get("phase")) && e.get("code") != null), "code");
    }

    private Tab member(String name, String code) throws Exception {
        Tab b = new Tab(port, null);
        // Joins by host address and code rather than by group name, then waits for the joined
        // phase.
        b.send("{\"t\":\"join\",\"name\":\"" + name + "\",\"host\":\"127.0.0.1\",\"code\":\"" + code + "\"}");
        b.awaitPhase("joined");
        return b;
    }

    @Test public void startServesThePageAndKnowsAPortInUse() throws Exception {
        int webPort = HubTest.freePort();
        String[] start = {"--port", "" + webPort, "--no-browser", "--en"};
        // The same command line runs twice on one port. The first run prints the local URL and
        // keeps serving, as the GET below shows, and the second finds the port taken.
        String out = BridgeTest.printedBy(start, start);
        assertTrue(out, out.contains("http://localhost:" + webPort));
        assertTrue(out, out.contains("may already be running"));
        HttpResponse<byte[]> page = new Tab(webPort, null).get("/");
        assertEquals(200, page.statusCode());
        assertEquals("text/html; charset=utf-8", page.headers().firstValue("Content-Type").get());
        assertTrue(new String(page.body(), "UTF-8").contains("new WebSocket("));
    }

    @Test public void aReloadedTabReplaysItsLogAndASecondTabReplacesIt() throws Exception {
        Tab a = new Tab(port, null);
        String sid = a.sid();
        // A fresh tab gets hello, then state, replay and groups. An empty name is answered with a
        // notice, which goes into the session's log.
        for (String t : new String[]{"state", "replay", "groups"}) a.await(t, e -> true);
        a.send("{\"t\":\"join\",\"name\":\"\"}");
        a.await("notice", e -> true);
        a.close();
        Thread.sleep(200);

        // Reconnecting with the old sid keeps the same session, and its replay starts with that
        // notice. A third tab on the same sid makes the second one receive "replaced".
        Tab again = new Tab(port, sid);
        assertEquals(sid, again.sid());
        List<?> items = (List<?>) again.await("replay", e -> true).get("items");
        assertEquals("Enter your name first.", ((Map<?, ?>) items.get(0)).get("text"));

        Tab third = new Tab(port, sid);
        again.await("replaced", e -> true);
        assertEquals(sid, third.sid());
    }

    @Test public void createListJoinAndChatBothWays() throws Exception {
        Tab a = new Tab(port, null);
        String code = create(a, "Ana").replace(" ", "");
        a.send("{\"t\":\"announce\",\"text\":\"Kumpul di masjid\"}");
        a.await("announce", e -> true);

        Tab b = new Tab(port, null);
        Map<String, Object> groups = b.await("groups", e -> e.toString().contains("Ana"));
        // The group list names the group but must not reveal its code.
        assertFalse(groups.toString(), groups.toString().contains(code));
        b.send("{\"t\":\"join\",\"name\":\"Budi\",\"group\":\"Ana\",\"code\":\"" + code + "\"}");
        b.awaitPhase("joined");
        // The announcement made before Budi joined reaches him marked as a replay.
        b.await("announce", e -> Boolean.TRUE.equals(e.get("replay")) && "Kumpul di masjid".equals(e.get("text")));
        // JSON numbers are parsed as doubles, so the member count shows as 2.0 in the map's text.
        a.await("groups", e -> e.toString().contains("members=2.0"));

        b.send("{\"t\":\"text\",\"text\":\"Halo\"}");
        // The sender sees its own text with mine set and an id, which the later delivered event
        // from Ana carries too.
        String id = Json.str(b.await("text", e -> Boolean.TRUE.equals(e.get("mine"))), "id");
        a.await("text", e -> "Budi".equals(e.get("from")) && "Halo".equals(e.get("text")));
        b.await("delivered", e -> id.equals(e.get("id")) && "Ana".equals(e.get("by")));
        a.send("{\"t\":\"text\",\"text\":\"Hai Budi\"}");
        b.await("text", e -> "Ana".equals(e.get("from")) && "Hai Budi".equals(e.get("text")));
    }

    @Test public void fiveWrongCodesShutThePageOutEvenWithTheRightCode() throws Exception {
        // A gateway of its own, so the shut-out does not reach the other tests.
        WebGateway other = new WebGateway();
        int otherPort = HubTest.freePort();
        assertTrue(other.start(InetAddress.getLoopbackAddress(), otherPort));
        Tab a = new Tab(otherPort, null);
        String code = create(a, "Citra").replace(" ", "");
        // Any code other than the real one serves as a wrong code, so this picks one that differs
        // from it.
        String wrong = code.equals("000000") ? "111111" : "000000";
        Tab b = new Tab(otherPort, null);
        b.await("groups", e -> e.toString().contains("Citra"));
        // Five wrong codes followed by the right one must all get "Wrong group code", and no
        // joining state may ever appear.
        for (String c : new String[]{wrong, wrong, wrong, wrong, wrong, code})
            b.send("{\"t\":\"join\",\"name\":\"Dedi\",\"group\":\"Citra\",\"code\":\"" + c + "\"}");
        // The tab's messages are handled in order, so this notice comes after the six answers.
        b.send("{\"t\":\"join\",\"name\":\"\"}");
        b.await("notice", e -> "Enter your name first.".equals(e.get("text")));
        assertEquals(6, b.events.stream().filter(e -> String.valueOf(e.get("text")).startsWith("Wrong group code")).count());
        assertFalse(b.saw("state", e -> "joining".equals(e.get("phase"))));
    }

    @Test public void joinByAddressRefusesAWrongCodeAndATakenName() throws Exception {
        Tab a = new Tab(port, null);
        String code = create(a, "Eka").replace(" ", "");
        String wrong = code.equals("000000") ? "111111" : "000000";
        Tab b = new Tab(port, null);
        b.send("{\"t\":\"join\",\"name\":\"Fajar\",\"host\":\"127.0.0.1\",\"code\":\"" + wrong + "\"}");
        // A wrong code given by address is rejected and sends the tab back to idle. The next case
        // reuses the owner's own name with the right code.
        b.await("rejected", e -> e.get("text").toString().contains("Check the group code"));
        b.awaitPhase("idle");

        Tab c = new Tab(port, null);
        c.send("{\"t\":\"join\",\"name\":\"Eka\",\"host\":\"127.0.0.1\",\"code\":\"" + code + "\"}");
        c.await("rejected", e -> e.get("text").toString().contains("already used"));
        c.awaitPhase("idle");
    }

    @Test public void pushToTalkReachesTheOthers() throws Exception {
        Tab a = new Tab(port, null);
        String code = create(a, "Gita").replace(" ", "");
        Tab b = member("Hadi", code);
        a.await("member", e -> "Hadi".equals(e.get("name")));
        b.send("{\"t\":\"talk\",\"on\":true}");
        // 1283 bytes of counting PCM go up as one binary message. The owner gets three binary
        // messages: the first holds a 5-byte header and FRAME_BYTES of audio, and the third holds
        // the same header and 2 bytes.
        byte[] pcm = new byte[1283];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) i;
        b.ws.sendBinary(java.nio.ByteBuffer.wrap(pcm), true).join();
        a.await("talk", e -> "Hadi".equals(e.get("from")) && Boolean.TRUE.equals(e.get("on")));
        long end = System.currentTimeMillis() + 5000;
        while (a.binary.size() < 3 && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals(3, a.binary.size());
        byte[] first = a.binary.get(0);
        // Byte 0 is 4, matching the four UTF-8 bytes of "Hadi" in bytes 1 to 4, and the audio
        // starts at byte 5.
        assertEquals(4, first[0]);
        assertEquals("Hadi", new String(first, 1, 4, "UTF-8"));
        assertEquals(4 + 1 + WebSession.FRAME_BYTES, first.length);
        assertEquals(pcm[0], first[5]);
        assertEquals(1 + 4 + 2, a.binary.get(2).length);
    }

    @Test public void statusRollCallAndRallyPointGoBothWays() throws Exception {
        Tab a = new Tab(port, null);
        String code = create(a, "Indah").replace(" ", "");
        Tab b = member("Joko", code);
        b.send("{\"t\":\"status\",\"status\":4,\"battery\":42,\"charging\":true,\"lat\":-6.2,\"lon\":106.8,\"acc\":12}");
        // Two status messages with the same status each give a presence event, but only one sos
        // event follows.
        b.send("{\"t\":\"status\",\"status\":4}");
        Map<String, Object> p = a.await("presence", e -> "Joko".equals(e.get("name")) && Json.num(e, "status", 0) == 4);
        assertEquals(42.0, p.get("battery"));
        assertEquals(-6.2, p.get("lat"));
        // e != p makes the wait look for a second presence event rather than the one already
        // found.
        a.await("presence", e -> e != p && "Joko".equals(e.get("name")) && Json.num(e, "status", 0) == 4);
        assertEquals(1, a.events.stream().filter(e -> "sos".equals(e.get("t"))).count());

        a.send("{\"t\":\"rollStart\"}");
        // The member receives the roll call as kind 1 with an id, and its answer reaches the owner
        // as kind 2 carrying the status.
        long id = (long) Json.num(b.await("roll", e -> Json.num(e, "kind", 0) == 1), "id", 0);
        b.send("{\"t\":\"roll\",\"id\":" + id + ",\"status\":1}");
        a.await("roll", e -> Json.num(e, "kind", 0) == 2 && Json.num(e, "status", 0) == 1 && "Joko".equals(e.get("from")));
        b.send("{\"t\":\"rollEnd\",\"id\":" + id + "}");
        a.send("{\"t\":\"rollEnd\",\"id\":" + id + "}");
        b.await("roll", e -> Json.num(e, "kind", 0) == 3);
        // The member sees a kind 3 end, while the owner never sees one from Joko.
        assertFalse(a.saw("roll", e -> Json.num(e, "kind", 0) == 3 && "Joko".equals(e.get("from"))));

        b.send("{\"t\":\"rally\",\"name\":\"Lapangan  desa\",\"lat\":-6.21,\"lon\":106.81}");
        // The double space in the rally name comes back as one, and lat is compared as a Double
        // because JSON numbers parse that way.
        a.await("rally", e -> "Lapangan desa".equals(e.get("name")) && Double.valueOf(-6.21).equals(e.get("lat")));
        a.send("{\"t\":\"rally\",\"clear\":true}");
        // Clearing the rally gives the member an empty name with no coordinates.
        b.await("rally", e -> "".equals(e.get("name")) && !e.containsKey("lat"));
    }

    @Test public void photosAndFilesAreSentAndServedBack() throws Exception {
        Tab a = new Tab(port, null);
        String code = create(a, "Kiki").replace(" ", "");
        Tab b = member("Lina", code);

        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3};
        // Uploads are POSTed to /u/<sid>. The owner then gets an event whose url serves the stored
        // bytes with their content type.
        assertEquals(200, b.upload("image", "x.jpg", jpeg).statusCode());
        HttpResponse<byte[]> photo = a.get(Json.str(a.await("image", e -> "Lina".equals(e.get("from"))), "url"));
        assertEquals("image/jpeg", photo.headers().firstValue("Content-Type").get());
        assertArrayEquals(jpeg, photo.body());

        byte[] text = "Daftar pengungsi\n".getBytes("UTF-8");
        assertEquals(200, b.upload("file", "daftar.txt", text).statusCode());
        Map<String, Object> got = a.await("file", e -> "Lina".equals(e.get("from")));
        assertEquals("daftar.txt", got.get("name"));
        HttpResponse<byte[]> file = a.get(Json.str(got, "url"));
        assertArrayEquals(text, file.body());
        assertEquals("text/plain", file.headers().firstValue("Content-Type").get());
        // A file is served as an attachment under its own name.
        assertEquals("attachment; filename=\"daftar.txt\"", file.headers().firstValue("Content-Disposition").get());

        HttpResponse<String> refused = b.upload("file", "setup.exe", new byte[]{'M', 'Z'});
        // An executable is refused with 400 and a readable reason, and an unknown item number
        // under /m/ gives 404.
        assertEquals(400, refused.statusCode());
        assertTrue(refused.body(), refused.body().startsWith("This kind of file may not be sent"));
        assertEquals(404, a.get("/m/" + a.sid() + "/999").statusCode());
    }

    @Test public void aMemberLeavesAndAMemberThatLostItsGroupTriesOnceThenGoesIdle() throws Exception {
        Tab a = new Tab(port, null);
        String code = create(a, "Maya").replace(" ", "");
        Tab b = member("Nina", code);
        Tab c = member("Oki", code);
        b.send("{\"t\":\"leave\"}");
        b.await("left", e -> true);
        a.await("member", e -> "Nina".equals(e.get("name")) && Boolean.FALSE.equals(e.get("joined")));

        // The owner goes and comes back with a new code: the member rejoins once and is refused.
        a.send("{\"t\":\"leave\"}");
        a.await("left", e -> true);
        // c reaches lost once the owner is gone, before the group is created again.
        c.awaitPhase("lost");
        create(a, "Maya");
        c.await("rejected", e -> e.get("text").toString().contains("Check the group code"));
        // The wait ends only on an idle state once a rejected event has also been seen.
        c.await("state", e -> "idle".equals(e.get("phase")) && c.saw("rejected", r -> true));
    }

    @Test public void aBeaconHeardOnTheWifiIsListedThenForgotten() throws Exception {
        Tab a = new Tab(port, null);
        a.await("groups", e -> true);
        byte[] beacon = Lan.beacon("Posko Utara", 8988, 3);
        try (DatagramSocket s = new DatagramSocket()) {
            // The beacon goes by UDP to Lan.BEACON_PORT on loopback, where the shared gateway
            // listens.
            s.send(new DatagramPacket(beacon, beacon.length, InetAddress.getLoopbackAddress(), Lan.BEACON_PORT));
        }
        Map<String, Object> heard = a.await("groups", e -> e.toString().contains("Posko Utara"));
        // A heard group is listed with its member count and open=false.
        assertTrue(heard.toString(), heard.toString().contains("members=3.0, open=false"));
        assertNotNull(gateway.group("Posko Utara"));
        // After FORGET_MS plus 3 s, the newest event must be a group list with no items, showing
        // that the beacon has been dropped.
        Thread.sleep(Lan.FORGET_MS + 3000);
        List<?> items = (List<?>) a.events.get(a.events.size() - 1).get("items");
        assertTrue(a.events.toString(), items != null && items.isEmpty());
    }
}
