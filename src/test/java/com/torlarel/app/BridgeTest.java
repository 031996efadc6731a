/*
 * Drives a Repeater between two loopback groups. ownerA hosts group A without a code and answers
 * each bridge request through its onBridgeAsk callback, and the Repeater's own messages are
 * collected in said for awaitSaid to poll. The granted case checks that members on both sides see
 * each other join and exchange texts. The refused case checks that the owner is asked once and the
 * bridge stays unlinked.
 */
package com.torlarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** The bridge through Repeater, between an owner of group A in the test and members of both groups. */
public class BridgeTest {
    /**
     * Repeater.Out lines land here; the copy-on-write list lets awaitSaid iterate while lines are
     * still being added.
     */
    private final List<String> said = new CopyOnWriteArrayList<>();
    private final InetAddress here = InetAddress.getLoopbackAddress();

    private Repeater bridge(int portA, int portB) {
        // Lang.en is static, so English is switched on before building; the English phrases that
        // awaitSaid looks for depend on it.
        Lang.en = true;
        // Both addresses are loopback, and "123456" is the same code member Budi uses to join
        // group B in the granted test.
        return new Repeater("Jembatan", here, here, "123456", new Repeater.Out() {
            public void say(String line) { said.add(line); }
        }).ports(portA, portB);
    }

    private void awaitSaid(String part) throws InterruptedException {
        // Polls every 50 ms for up to 20 s and matches any substring of any line said so far, so a
        // line said before the call also counts.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            for (String s : said) if (s.contains(part)) return;
            Thread.sleep(50);
        }
        throw new AssertionError("never said " + part + ": " + said);
    }

    /** An owner of group A with no code, as a phone's Wi-Fi Direct door, that grants or denies. */
    private Hub ownerA(int port, final boolean grant, final List<String> asks) {
        // A one-element array gives the anonymous listener a handle on the hub it is passed to,
        // since the listener exists before the Hub constructor returns.
        final Hub[] h = new Hub[1];
        h[0] = new Hub("Pemilik", null, new Repeater.Quiet() {
            @Override public void onBridgeAsk(String who) {
                asks.add(who);
                if (grant) h[0].grantBridge(who);
                else h[0].denyBridge(who);
            }
        }).port(port);
        // The join info is the owner's name, address and port, one per line.
        h[0].setJoinInfo(("Pemilik\n127.0.0.1\n" + port).getBytes(Hub.UTF8));
        h[0].startServer(here);
        return h[0];
    }

    @Test public void aGrantedBridgeLinksPeopleAndTextsBothWays() throws Exception {
        int portA = HubTest.freePort(), portB = HubTest.freePort();
        List<String> asks = new CopyOnWriteArrayList<>();
        Hub owner = ownerA(portA, true, asks);
        HubTest.Heard a = new HubTest.Heard(), b = new HubTest.Heard();
        Hub inA = new Hub("Citra", null, a).port(portA);
        Hub inB = new Hub("Budi", null, b).port(portB);
        Repeater r = bridge(portA, portB);
        try {
            inA.startClient(here);
            r.start();
            inB.startClient(here, null, "123456");
            // Order matters here: inA is already in group A when the repeater starts, and b first
            // sees the repeater itself join group B as "Jembatan" while linked() is still false.
            b.expect("joined:Jembatan");
            assertTrue(!r.linked());
            awaitSaid("Bridge connected");
            assertTrue(r.linked());
            assertEquals(1, asks.size());
            b.expect("joined:Citra");
            a.expect("joined:Budi");
            inB.sendText("Dari grup B");
            a.expect("text:Budi:Dari grup B");
            inA.sendText("Dari grup A");
            b.expect("text:Citra:Dari grup A");
        } finally {
            r.stop();
            for (Hub h : new Hub[]{owner, inA, inB}) h.stop();
        }
    }

    @Test public void aRefusedBridgeSaysSoAndDoesNotAskAgain() throws Exception {
        int portA = HubTest.freePort(), portB = HubTest.freePort();
        List<String> asks = new CopyOnWriteArrayList<>();
        Hub owner = ownerA(portA, false, asks);
        Repeater r = bridge(portA, portB);
        try {
            r.start();
            awaitSaid("did not allow the bridge");
            // The 3 s pause gives the repeater time to ask again; asks staying at 1 shows that it
            // does not.
            Thread.sleep(3000);
            assertEquals(1, asks.size());
            assertTrue(!r.linked());
        } finally {
            r.stop();
            owner.stop();
        }
    }

    @Test public void aBridgeCodeMustBeSixDigits() throws Exception {
        assertEquals("The code must be 6 digits.", printedBy(new String[]{"--jembatan", "--kode", "12ab", "--en"}).trim());
    }

    /** What WebMain prints for each of these command lines, run one after the other. */
    static String printedBy(String[]... commandLines) throws Exception {
        // System.out is swapped for an auto-flushing UTF-8 stream and restored in the finally
        // block even if a run throws, so later tests print normally.
        PrintStream was = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            for (String[] args : commandLines) WebMain.main(args);
        } finally {
            System.setOut(was);
        }
        return printed.toString("UTF-8");
    }
}
