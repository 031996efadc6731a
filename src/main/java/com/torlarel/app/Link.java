package com.torlarel.app;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One encrypted connection to another member's phone.
 * Handshake: both sides exchange public keys in plaintext, then every
 * frame is sealed.
 *
 * Each link has one reader thread and one writer thread, so neither
 * direction blocks the other. Pinged every 3 s while idle; the socket
 * carries a 10 s read timeout, so a silent peer closes the link.
 */
final class Link {

    interface Listener {
        void onFrame(Link from, Frame f);
        void onClosed(Link from);
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final Listener listener;
    /**
     * Both sides must pass opposite values to Seal.agree, or the keys will not match.
     */
    private final boolean initiator;   // decides which side is "A" in the seal
    /** Optional code mixed into the key agreement; null when none. */
    private final byte[] code;
    private Seal seal;                 // installed once the exchange completes
    volatile String peerName;
    volatile byte[] peerPhoto;
    /** Names of members known to be BEHIND this direct link. */
    final Set<String> behind =
        Collections.newSetFromMap(new ConcurrentHashMap<>());
    // Peer capability flags.
    volatile boolean relay;
    volatile boolean caps;
    volatile boolean voice;
    volatile boolean roll;
    volatile boolean search;
    volatile boolean sides;
    volatile boolean files;
    volatile boolean opened;           // set once a frame opens under the seal
    /** Shown when the peer does not answer with the key exchange. */
    static String peerOutdated() {
        return Lang.t(
            "HP tujuan masih memakai Saling Jaga versi lama. Minta pemiliknya memperbarui aplikasi, lalu sambung lagi.",
            "The other phone has an old version of Saling Jaga. Ask its owner to update the app, then connect again.");
    }

    /** Sent to a peer whose first frame is not the key exchange, before we close. */
    private static String selfOutdated() {
        return Lang.t(
            "Saling Jaga di HP ini perlu diperbarui agar bisa bergabung ke grup ini. Unduh versi terbaru dari joinlink.example",
            "Saling Jaga on this phone needs an update to join this group. Get the latest version at joinlink.example");
    }
    private final LinkedBlockingQueue<Frame> queue = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Frame> bulk = new LinkedBlockingQueue<>();
    /**
     * A marker object, compared by identity in writeLoop and never sent.
     */
    private static final Frame WAKE = new Frame((byte) 7, "", null);
    private volatile boolean closed;
    private Thread writer;

    /** Cap on queued audio frames per link; beyond it new audio is dropped. */
    private static final int MAX_QUEUED_AUDIO = 25;

    Link(Socket s, Listener l, boolean amInitiator) throws IOException {
        this(s, l, amInitiator, null);
    }
    Link(Socket s, Listener l, boolean amInitiator, byte[] code) throws IOException {
        this.code = code;
        socket = s;
        listener = l;
        initiator = amInitiator;
        s.setTcpNoDelay(true);
        // The timeout also bounds the handshake, since readPlain blocks under it.
        s.setSoTimeout(10_000); // several silent pings = dead
        in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
    }

    void start() {
        // The writer is started only after the handshake; frames sent
        // meanwhile wait in the queue.
        writer = new Thread(new Runnable() { public void run() { writeLoop(); } }, "link-writer");
        // The reader thread handshakes (under the socket timeout) and then reads.
        new Thread(new Runnable() { public void run() {
            // The writer must not start before seal is set, or it would seal with null.
            if (!handshake()) return;
            writer.start();
            readLoop();
        }}, "link-reader").start();
    }

    /** Returns false (and closes) if the peer never gets us to a sealed link. */
    private boolean handshake() {
        try {
            Seal s = new Seal();
            // Only the initiator speaks first. The other side waits to read the peer's key.
            if (initiator) writePlain(new Frame((byte) 16, "", s.publicKey()));
            Frame hs = readPlain();
            if (hs.type != 16) {
                // A first frame other than the key exchange means the peer
                // speaks an older protocol: the initiator reports it locally,
                // the other side tells the peer before closing.
                if (initiator) {
                    listener.onFrame(this, new Frame((byte) 10, "",
                        peerOutdated().getBytes(UTF8)));
                } else {
                    writePlain(new Frame((byte) 10, "",
                        selfOutdated().getBytes(UTF8)));
                }
                close();
                return false;
            }
            // This replies only after a valid key exchange, so a peer on the old protocol gets the
            // outdated message instead.
            if (!initiator) writePlain(new Frame((byte) 16, "", s.publicKey()));
            // Setting seal after agree() means readLoop never opens a frame with a half-built
            // seal.
            s.agree(hs.payload, initiator, code); // install before ANY of their frames
            seal = s;
            return true;
        } catch (IOException | GeneralSecurityException e) {
            close();
            return false;
        }
    }

    /** Handshake frames go unencrypted. */
    private void writePlain(Frame f) throws IOException {
        out.writeByte(f.type);
        out.writeUTF(f.sender);
        out.writeInt(f.payload.length);
        out.write(f.payload);
        out.flush();
    }

    private Frame readPlain() throws IOException {
        int type = in.readByte();
        String sender = in.readUTF();
        int len = in.readInt();
        // Checked before allocating, so a forged length cannot force a huge array.
        if (len < 0 || len > Frame.maxPayload((byte) type) || sender.length() > 40)
            throw new IOException("bad frame");
        byte[] payload = new byte[len];
        in.readFully(payload);
        return new Frame((byte) type, sender, payload);
    }

    /** Safe to call concurrently; drops the frame if the link is gone.
     *  Bulk types yield to frames in the main queue — see bulk/WAKE;
     *  order WITHIN a queue stands. */
    void send(Frame f) {
        if (closed) return;
        // Audio over the cap is dropped rather than queued.
        if (f.type == 3 && queue.size() > MAX_QUEUED_AUDIO) return;
        // Types 11, 12 and 33 go to bulk so they never delay live frames.
        if (f.type == 11 || f.type == 12 || f.type == 33) {
            bulk.offer(f);
            // Without WAKE, an idle writer blocked in poll(3 s) would leave bulk frames waiting up
            // to 3 s.
            if (queue.isEmpty()) queue.offer(WAKE); // an idle writer learns now, not at the next keepalive
        } else {
            queue.offer(f);
        }
    }

    boolean isClosed() { return closed; }

    /** True when this link was keyed with a code. */
    boolean usesCode() { return code != null; }

    InetAddress remote() { return socket.getInetAddress(); }

    private void writeLoop() {
        try {
            while (!closed) {
                Frame f = queue.poll();                        // live frames first
                if (f == null) f = bulk.poll();               // then bulk
                // Waits only on the main queue. Bulk arrivals reach it through WAKE.
                if (f == null) f = queue.poll(3, TimeUnit.SECONDS);
                if (f == WAKE) continue;                       // wake-up only: re-poll, never seal
                if (f == null) f = new Frame((byte) 7, "", null); // ping = keepalive
                ByteArrayOutputStream body = new ByteArrayOutputStream(f.payload.length + 48);
                DataOutputStream bo = new DataOutputStream(body);
                bo.writeByte(f.type);
                bo.writeUTF(f.sender);
                bo.write(f.payload);
                // Each frame is sealed separately, and its length prefix goes out in the clear.
                byte[] sealed = seal.seal(body.toByteArray());
                out.writeInt(sealed.length);
                out.write(sealed);
                // Flushing only when the queue is empty batches back-to-back frames into fewer
                // writes.
                if (queue.isEmpty()) out.flush();              // coalesce while backlogged
            }
        } catch (InterruptedException e) {
            // close() interrupts us — not an error, just stop
        } catch (IOException | GeneralSecurityException e) {
            close();
        }
    }

    private void readLoop() {
        try {
            // Largest sealed size any legal frame can produce.
            int maxLegible = 123 + Frame.maxAnyPayload() + Seal.TAG_BYTES;
            while (!closed) {
                int len = in.readInt();
                // Lengths below 19 cannot hold a sealed frame and are refused before reading.
                if (len < 19 || len > maxLegible) throw new IOException("bad frame");
                byte[] sealed = new byte[len];
                in.readFully(sealed);
                byte[] body = seal.open(sealed);
                // This is set only after a successful open, so it confirms both sides derived the
                // same keys.
                opened = true; // a matching seal is proven only after open succeeds
                DataInputStream bi = new DataInputStream(new ByteArrayInputStream(body));
                int type = bi.readByte();
                String sender = bi.readUTF();
                // Whatever follows the sender is the payload.
                byte[] payload = new byte[bi.available()];
                bi.readFully(payload);
                // Same ceilings as the plain frames; a sealed key exchange is refused.
                int limit = Frame.maxPayload((byte) type);
                if (payload.length > limit || sender.length() > 40
                        || type == 16) throw new IOException("bad frame");
                // A ping still resets the read timeout by arriving, which is all it is for.
                if (type == 7) continue; // ping: keepalive only
                listener.onFrame(this, new Frame((byte) type, sender, payload));
            }
        } catch (IOException | GeneralSecurityException e) {
            close();
        }
    }

    void close() {
        // Only the first call acts; later ones return at once.
        synchronized (this) {
            // The flag is checked and set under the lock so two racing callers cannot both notify
            // the listener.
            if (closed) return;
            closed = true;
        }
        try { socket.close(); } catch (IOException ignored) {}
        // The interrupt wakes a writer blocked in poll. Closing the socket unblocks the reader.
        if (writer != null) writer.interrupt();
        listener.onClosed(this);
    }
}
