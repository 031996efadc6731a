/*
 * Announces and discovers same-Wi-Fi groups over UDP on BEACON_PORT, and makes and checks the
 * six-digit join codes. A Shouter thread sends the text built by beacon() to each target every two
 * seconds. A Listener thread turns each received datagram into a Group through parse() and keeps
 * the live set keyed by sender address and port. It drops entries unheard for over FORGET_MS and
 * hands Heard a fresh copy of the set whenever it changes. close() on either ends its thread by
 * closing the socket.
 */
package com.torlarel.app;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Same-WiFi groups.
 *
 *   Beacon   — UDP datagram every 2 s: "I run a group called X, door at
 *              port P, N members". Shouters send it to every given target;
 *              listeners key by address and port and forget after 7 s.
 *   Code     — six random digits for joining a group.
 *
 * Beacons are tiny and bounds-checked, and anything that speaks a
 * different magic is ignored.
 */
final class Lan {

    static final int BEACON_PORT = 8987;
    static final int CODE_DIGITS = 6;
    static final long BEACON_EVERY_MS = 2000;
    static final long FORGET_MS = 7000;

    private static final String MAGIC = "SJLAN1";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private Lan() {}

    /** Fresh join code. */
    static String newCode() {
        SecureRandom r = new SecureRandom();
        StringBuilder b = new StringBuilder();
        // Each digit is drawn separately from 0-9, and the result is kept as text, so leading
        // zeros survive, as in "048213".
        for (int i = 0; i < CODE_DIGITS; i++) b.append((char)('0' + r.nextInt(10)));
        return b.toString();
    }

    /** Members type whatever space they like; we only ever compare digits. */
    static String cleanCode(String raw) {
        if (raw == null) return "";
        StringBuilder b = new StringBuilder();
        // Null or digit-free input gives "", and "123 456" gives "123456".
        for (char c : raw.toCharArray()) if (c >= '0' && c <= '9') b.append(c);
        return b.toString();
    }

    static boolean validCode(String c) {
        // Any non-digit makes the cleaned copy shorter and fails the equals check: "12a456" has
        // six characters but cleans to "12456".
        return c != null && c.length() == CODE_DIGITS && cleanCode(c).equals(c);
    }

    /** "123 456" — the form we print and read aloud. */
    static String spaced(String code) {
        // Codes of any other length come back unchanged.
        return code.length() == CODE_DIGITS
            ? code.substring(0, 3) + " " + code.substring(3) : code;
    }

    static byte[] beacon(String name, int port, int members) {
        // Replacing newlines keeps the datagram at exactly four lines; listeners still drop it if
        // the name is empty or longer than JoinQr.MAX_NAME.
        return (MAGIC + "\n" + name.replace('\n', ' ') + "\n" + port + "\n" + members)
            .getBytes(UTF8);
    }

    static final class Group {
        final String owner;
        final InetAddress host;
        final int port;
        final int members;
        /**
         * Stamped by the Listener on each receipt and used only for expiry.
         */
        long heardAt;
        Group(String owner, InetAddress host, int port, int members) {
            this.owner = owner; this.host = host; this.port = port; this.members = members;
        }
    }

    /** Parse a beacon; null for anything that isn't one of ours. */
    static Group parse(byte[] data, int len, InetAddress from) {
        // The -1 limit keeps trailing empty fields, so "SJLAN1\nHome\n5000\n3\n" yields five parts
        // and is rejected.
        String[] parts = new String(data, 0, len, UTF8).split("\n", -1);
        if (parts.length != 4 || !MAGIC.equals(parts[0])) return null;
        if (parts[1].length() == 0 || parts[1].length() > JoinQr.MAX_NAME) return null;
        try {
            int port = Integer.parseInt(parts[2]);
            int members = Integer.parseInt(parts[3]);
            if (port <= 0 || port > 65535 || members < 0 || members > 64) return null;
            return new Group(parts[1], from, port, members);
        } catch (NumberFormatException e) { return null; }
    }

    /** Shouts one group's beacon until closed. */
    static final class Shouter implements Runnable {
        private final DatagramSocket sock;
        private final InetAddress[] targets;
        /**
         * Read once per send into a local, so each packet carries one whole beacon even if
         * update() runs meanwhile.
         */
        private volatile byte[] beacon;    // replaced by update()
        private volatile boolean closed;
        Shouter(DatagramSocket sock, InetAddress[] targets, byte[] beacon)
                throws SocketException {
            this.sock = sock; this.targets = targets; this.beacon = beacon;
            // Needed so that broadcast addresses among the targets can be sent to.
            sock.setBroadcast(true);
            new Thread(this, "lan-shout").start();
        }
        void update(byte[] b) { beacon = b; }
        public void run() {
            while (!closed) {
                for (InetAddress t : targets) {
                    try {
                        byte[] b = beacon;
                        sock.send(new DatagramPacket(b, b.length,
                            new InetSocketAddress(t, BEACON_PORT)));
                    } catch (IOException ignored) {}
                }
                try { Thread.sleep(BEACON_EVERY_MS); }
                catch (InterruptedException e) { return; }
            }
        }
        /**
         * The loop sees closed only after its current sleep, so the thread can outlive close() by
         * up to BEACON_EVERY_MS.
         */
        void close() { closed = true; sock.close(); }
    }

    /** Collects beacons and reports the current live set. */
    static final class Listener implements Runnable {
        private final DatagramSocket sock;
        private final Heard heard;
        private final Map<String, Group> live = new LinkedHashMap<>();
        private volatile boolean closed;
        Listener(DatagramSocket sock, Heard heard) throws SocketException {
            this.sock = sock; this.heard = heard;
            // Receive then gives up every 2 s even in silence, so the expiry pass below still
            // runs; the timeout arrives as an IOException.
            sock.setSoTimeout(2000);
            new Thread(this, "lan-listen").start();
        }
        public void run() {
            // Datagrams longer than 512 bytes are cut to that length before parsing.
            byte[] buf = new byte[512];
            while (!closed) {
                boolean changed = false;
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    sock.receive(p);
                    Group g = parse(p.getData(), p.getLength(), p.getAddress());
                    if (g != null) {
                        g.heardAt = System.currentTimeMillis();
                        // Two groups on one phone with different ports stay separate, and a repeat
                        // beacon replaces the old record, refreshing heardAt.
                        String key = g.host.getHostAddress() + ":" + g.port;
                        Group old = live.put(key, g);
                        // A refresh with the same owner and member count changes nothing, so it
                        // does not notify.
                        changed = old == null || old.members != g.members
                            || !old.owner.equals(g.owner);
                    }
                } catch (IOException e) {
                    // A timeout falls through to expiry; only a closed link ends the thread.
                    if (closed) return;
                }
                long now = System.currentTimeMillis();
                Iterator<Group> it = live.values().iterator();
                while (it.hasNext()) {
                    // A group last heard at t=0 is still kept at t=7000 and removed at t=7001.
                    if (now - it.next().heardAt > FORGET_MS) { it.remove(); changed = true; }
                }
                // live is touched only by this thread; the callback also runs here and gets its
                // own list.
                if (changed) heard.onGroups(new ArrayList<>(live.values()));
            }
        }
        void close() { closed = true; sock.close(); }
    }

    interface Heard { void onGroups(List<Group> live); }
}
