/*
 * Exercises Hub over loopback: one hub runs the server and the others join as clients, each
 * reporting through a Heard that turns callbacks into "kind:who:what" lines. Heard.expect consumes
 * its queue in order, so a test's expects must follow the order in which the events arrive. The
 * last test drives two Links over a raw socket pair to check the per-type payload limits.
 */
package com.torlarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The group protocol on loopback: an owner, its members, and the frame limits of a link. */
public class HubTest {

    /** Records what a hub hears, as "kind:who:what" lines. */
    static final class Heard extends Repeater.Quiet {
        /**
         * Filled by hub callbacks and drained by expect; a line removed by one expect is no longer
         * there for the next.
         */
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

        @Override public void onMemberJoined(String who, byte[] photo) { lines.add("joined:" + who); }
        @Override public void onText(String who, String text) { lines.add("text:" + who + ":" + text); }
        /**
         * Written as by then id, which is the order of the tests' "delivered:Ana:<id>" prefixes.
         */
        @Override public void onDelivered(String id, String by) { lines.add("delivered:" + by + ":" + id); }
        @Override public void onRejected(String reason) { lines.add("rejected:" + reason); }
        @Override public void onAnnouncementReplay(String who, String text) { lines.add("replay:" + who + ":" + text); }

        void expect(String line) throws InterruptedException {
            // Waits up to 20 s, with each poll bounded by the time left. Lines that do not start
            // with the prefix are thrown away, and a timeout throws AssertionError.
            long end = System.currentTimeMillis() + 20_000;
            for (String l; System.currentTimeMillis() < end; )
                if ((l = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null && l.startsWith(line)) return;
            throw new AssertionError("never heard " + line);
        }
    }

    /**
     * Binding port 0 lets the system pick a free port; the socket is then closed and the number
     * returned, so the port is only known to be free at that moment.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    @Test public void aTextReachesTheGroupAndComesBackDelivered() throws Exception {
        Lang.en = true;
        int port = freePort();
        InetAddress here = InetAddress.getLoopbackAddress();
        Heard o = new Heard(), m1 = new Heard(), m2 = new Heard(), wrong = new Heard();
        Hub owner = new Hub("Ana", null, o).port(port);
        Hub one = new Hub("Budi", null, m1).port(port);
        Hub two = new Hub("Citra", null, m2).port(port);
        Hub guess = new Hub("Dedi", null, wrong).port(port);
        try {
            owner.startServer(here, "123456");
            one.startClient(here, null, "123456");
            two.startClient(here, null, "123456");
            m1.expect("joined:Citra");
            m2.expect("joined:Budi");

            String id = one.sendText("Halo");
            o.expect("text:Budi:Halo");
            m2.expect("text:Budi:Halo");
            // Because expect discards whatever it skips, the delivery by Ana has to arrive before
            // the one by Citra for both expects to pass.
            m1.expect("delivered:Ana:" + id);
            m1.expect("delivered:Citra:" + id);

            // The same owner refuses a member whose code is not 123456.
            guess.startClient(here, null, "654321");
            wrong.expect("rejected:Could not join. Check the group code");
        } finally {
            for (Hub h : new Hub[]{owner, one, two, guess}) h.stop();
        }
    }

    @Test public void aReplayOfAnAnnouncementAlreadyHeldIsNotStoredAgain() throws Exception {
        int port = freePort();
        InetAddress here = InetAddress.getLoopbackAddress();
        Heard o = new Heard(), m = new Heard();
        List<Frame> held = new CopyOnWriteArrayList<>();
        // The member starts out holding Ana's "Satu" frame. After Satu and Dua are announced and
        // replayed, a size of 2 shows that only Dua was added.
        held.add(new Frame((byte) 9, "Ana", "Satu".getBytes(Hub.UTF8)));
        Hub owner = new Hub("Ana", null, o).port(port);
        Hub member = new Hub("Budi", null, m).port(port).useBacklog(held);
        try {
            // Both announcements are made before the server starts, so the member can only get
            // them as a replay when it joins.
            owner.sendAnnouncement("Satu");
            owner.sendAnnouncement("Dua");
            owner.startServer(here);
            member.startClient(here);
            m.expect("replay:Ana:Dua");
            assertEquals(2, held.size());
        } finally {
            owner.stop();
            member.stop();
        }
    }

    @Test public void aFrameOverItsTypesLimitClosesTheLink() throws Exception {
        // A backlog of 1 is enough, since the one connection is accepted right after the client
        // socket is made.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            final CountDownLatch closed = new CountDownLatch(1);
            final BlockingQueue<Frame> got = new LinkedBlockingQueue<>();
            Link.Listener reader = new Link.Listener() {
                public void onFrame(Link from, Frame f) { got.add(f); }
                public void onClosed(Link from) { closed.countDown(); }
            };
            Link.Listener quiet = new Link.Listener() {
                public void onFrame(Link from, Frame f) {}
                public void onClosed(Link from) {}
            };
            Link sender = new Link(new Socket(server.getInetAddress(), server.getLocalPort()), quiet, true);
            Link receiver = new Link(server.accept(), reader, false);
            sender.start();
            receiver.start();
            // A type-2 frame at exactly its limit gets through, and the assert below pins that
            // limit at 8 KiB. A type-18 frame one byte over its own limit then makes the receiver
            // close the link, which shows up as onClosed.
            sender.send(new Frame((byte) 2, "Ana", new byte[Frame.maxPayload((byte) 2)]));
            // poll returns null after 10 s, which would fail here with a NullPointerException.
            assertEquals(8 * 1024, got.poll(10, TimeUnit.SECONDS).payload.length);
            sender.send(new Frame((byte) 18, "Ana", new byte[Frame.maxPayload((byte) 18) + 1]));
            assertTrue(closed.await(10, TimeUnit.SECONDS));
            sender.close();
        }
    }
}
