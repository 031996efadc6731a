package com.torlarel.app;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * BLE framing.
 *
 * Frame: [version][hops][LoraMsg]. Frames longer than one write are sent as
 * chunks of [tag][index][count][data], never smaller than MIN_WRITE bytes.
 */
final class Ble {
    private Ble() {}

    static final int VERSION = 1;
    static final int HOPS = 7;
    static final int CHAT_HOPS = 3;
    static final int MIN_WRITE = 20;
    static final int HEADER = 3;
    /**
     * 257 is the largest frame wrap builds: 255 message bytes plus the version and hops bytes.
     */
    static final int MAX_MESSAGE = 257;
    static final long STALE_MS = 15_000L;
    static final int OLD_HOPS = 3;
    static final String SERVICE = "5a4c4a00-7e1a-4b8f-9d6a-53414c494e47";
    static final String INBOX = "5a4c4a01-7e1a-4b8f-9d6a-53414c494e47";

    /**
     * The message must be 1 to 255 bytes. Hops is clamped into 0..HOPS, so 10 becomes 7 and -2
     * becomes 0.
     */
    static byte[] wrap(byte[] message, int hops) {
        if (message == null || message.length == 0 || message.length > 255) throw new IllegalArgumentException();
        byte[] frame = new byte[message.length + 2];
        frame[0] = VERSION;
        frame[1] = (byte) Math.max(0, Math.min(HOPS, hops));
        System.arraycopy(message, 0, frame, 2, message.length);
        return frame;
    }

    /** How many hops a message may travel, judged by its kind byte:
     *  7 -> 0, 3 to 6 -> HOPS, anything else -> CHAT_HOPS. */
    static int limit(byte[] frame) {
        // The kind byte is index 3 of what is passed in. Anything of 3 bytes or fewer counts as
        // kind 0 and gets CHAT_HOPS.
        byte code = frame != null && frame.length > 3 ? frame[3] : 0;
        if (code == LoraMsg.HERE) return 0;
        if (code == LoraMsg.STATUS || code == LoraMsg.RALLY
                || code == LoraMsg.DM || code == LoraMsg.KEY) return HOPS;
        return CHAT_HOPS;
    }

    /** A copy capped at OLD_HOPS for peers on the old version; only kinds 3 and 4
     *  with more than OLD_HOPS hops left get one. */
    static byte[] forOld(byte[] frame) {
        // Index 5 is the same kind byte that limit reads at index 3 of the message, two header
        // bytes further on.
        if (frame.length < 6 || hops(frame) <= OLD_HOPS) return null;
        byte code = frame[5];
        if (code != LoraMsg.STATUS && code != LoraMsg.RALLY) return null;
        // This is a clone, so the caller's frame keeps its own hop count.
        byte[] old = frame.clone();
        old[1] = OLD_HOPS;
        return old;
    }

    /**
     * The byte is read unsigned, so 0xff gives 255 rather than -1.
     */
    static int hops(byte[] frame) { return frame[1] & 0xff; }

    /** Returns the original LoraMsg packet part. If it's not correct, assume it's not ours and ignore it. */
    static byte[] inner(byte[] frame) {
        // At least one message byte must follow version and hops. A hops count above HOPS cannot
        // come from wrap, so such a frame is refused.
        if (frame == null || frame.length < HEADER || frame[0] != VERSION || hops(frame) > HOPS) return null;
        return Arrays.copyOfRange(frame, 2, frame.length);
    }

    static byte[] onward(byte[] frame) {
        // HEADER - 1 is 2, so this is the message after version and hops, the same slice inner
        // returns.
        byte[] inner = Arrays.copyOfRange(frame, HEADER - 1, frame.length);
        // Remaining hops are capped by the kind's limit. A chat frame arriving with 5 goes out
        // with 2, and kind 7 is never forwarded.
        int hops = Math.min(hops(frame), limit(inner));
        if (hops <= 0) return null;
        // Only the hops byte changes; the frame passed in is left as it was.
        byte[] out = frame.clone();
        out[1] = (byte) (hops - 1);
        return out;
    }

    /** Splits data into write-sized chunks of [tag][index][count][data], never below MIN_WRITE bytes. */
    static byte[][] chunks(byte[] data, int tag, int mtu) {
        // An MTU below MIN_WRITE is raised to it, so each chunk carries at least 17 data bytes.
        int safe = Math.max(MIN_WRITE, mtu);
        int payload = Math.max(1, safe - HEADER);
        // Rounds up: a 257-byte frame at the minimum size needs 16 chunks of 17 bytes. Empty data
        // yields no chunks.
        int count = (data.length + payload - 1) / payload;
        // Index and count each travel in a single byte.
        if (count > 255) throw new IllegalArgumentException("too long");
        byte[][] out = new byte[count][];
        for (int i = 0; i < count; i++) {
            int off = i * payload;
            int len = Math.min(payload, data.length - off);
            byte[] c = new byte[HEADER + len];
            c[0] = (byte) tag;
            c[1] = (byte) i;
            c[2] = (byte) count;
            System.arraycopy(data, off, c, HEADER, len);
            out[i] = c;
        }
        return out;
    }

    /**
     * Recent frames kept to hand to newcomers. A frame with the same id, or a newer status
     * from the same sender, replaces the older one. When full, the oldest non-urgent frame goes first.
     */
    static final class Store {
        static final long KEEP_MS = 6 * 60 * 60 * 1000;
        static final int MAX_KEPT = 60;

        private static final class Kept {
            final String id;
            final byte[] message;
            final long at;
            final boolean urgent;

            Kept(String id, byte[] message, long at, boolean urgent) {
                this.id = id;
                this.message = message;
                this.at = at;
                this.urgent = urgent;
            }
        }

        private final ArrayList<Kept> kept = new ArrayList<>();

        /**
         * Drops any kept frame with this id. When sender is given, it also drops that sender's
         * kept status (kind 3), whatever the new frame's kind. The new entry goes last, so the
         * list stays oldest first.
         */
        synchronized void keep(String id, String sender, byte[] inner, boolean urgent, long now) {
            for (Iterator<Kept> it = kept.iterator(); it.hasNext(); ) {
                Kept k = it.next();
                if (k.id.equals(id) || (sender != null && sender.equals(statusKey(k)))) it.remove();
            }
            kept.add(new Kept(id, inner, now, urgent));
            prune(now);
        }

        private static String statusKey(Kept k) {
            // Kept messages are the inner LoraMsg packets keep was given. One that does not parse
            // has no status key and is matched only by id.
            LoraMsg msg = LoraMsg.decode(k.message);
            return msg != null && msg.kind == LoraMsg.STATUS ? msg.sender : null;
        }

        private void prune(long now) {
            // Age is checked before count, so expired frames never push out live ones.
            for (Iterator<Kept> it = kept.iterator(); it.hasNext(); )
                if (now - it.next().at > KEEP_MS) it.remove();
            // Over MAX_KEPT, the first non-urgent entry goes. When all entries are urgent, index
            // 0, the oldest, goes instead.
            while (kept.size() > MAX_KEPT) {
                int drop = 0;
                for (int i = 0; i < kept.size(); i++) {
                    if (!kept.get(i).urgent) {
                        drop = i;
                        break;
                    }
                }
                kept.remove(drop);
            }
        }

        /** Everything still kept, oldest first. */
        synchronized List<byte[]> forNewcomer(long now) {
            prune(now);
            List<byte[]> out = new ArrayList<>();
            // The kept arrays themselves are handed out, not copies.
            for (Kept k : kept) out.add(k.message);
            return out;
        }

        synchronized int size() { return kept.size(); }
    }

    /** Rebuilds a message from its chunks, one open message per sender.
     *  A chunk out of order drops what was collected so far. */
    static final class Assembler {
        private static final class Partial {
            final int tag;
            final int count;
            int next;
            final ByteArrayOutputStream data = new ByteArrayOutputStream();
            long at;

            Partial(int tag, int count) {
                this.tag = tag;
                this.count = count;
            }
        }

        private final Map<String, Partial> open = new LinkedHashMap<>();

        /** Returns the message once its last chunk arrives, otherwise null. */
        synchronized byte[] add(String from, byte[] frame, long now) {
            // Stale partials are swept on every call, even one carrying a bad frame.
            for (Iterator<Partial> it = open.values().iterator(); it.hasNext(); ) {
                if (now - it.next().at > STALE_MS) it.remove();
            }
            // A chunk must carry at least one data byte after its three header bytes.
            if (frame == null || frame.length <= HEADER) return null;
            int tag = frame[0] & 0xff;
            int index = frame[1] & 0xff;
            int count = frame[2] & 0xff;
            if (count == 0 || index >= count) return null;

            Partial p = open.get(from);
            // Chunk 0 always starts over, discarding whatever this sender had open.
            if (index == 0) {
                p = new Partial(tag, count);
                open.put(from, p);
                // The map keeps insertion order, so past 32 senders the one first opened longest
                // ago goes. Reopening a sender keeps its old place.
                if (open.size() > 32) open.remove(open.keySet().iterator().next());
            } else if (p == null || p.tag != tag || p.count != count || p.next != index) {
                open.remove(from);
                return null;
            }
            p.data.write(frame, HEADER, frame.length - HEADER);
            p.next++;
            p.at = now;
            // Data past MAX_MESSAGE cannot be a frame built by wrap, so it is dropped.
            if (p.data.size() > MAX_MESSAGE) {
                open.remove(from);
                return null;
            }
            if (p.next < p.count) return null;
            open.remove(from);
            return p.data.toByteArray();
        }
    }
}
