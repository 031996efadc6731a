/*
 * Cuts a clip into chunks of up to 32 KB, each headed by a 4-byte id, a 2-byte index and a 2-byte
 * total, then rebuilds it per sender and id. The Assembler opens a pending clip only from a valid
 * chunk 0, files later chunks by index in any order, and joins them once every slot is filled.
 * Pending clips are capped at four overall and one per sender, and those untouched for a minute
 * are dropped before a new one opens.
 */
package com.torlarel.app;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Splits a clip into numbered chunks and puts it back together.
 *
 * A chunk is 8 bytes of header plus up to 32 KB of the clip; a clip is at most
 * 4 MB, so at most 128 chunks, and the index fits in two bytes.
 *
 *   [id : 4][index : 2][total : 2][data]
 */
final class Clips {
    static final int CHUNK = 32 * 1024;
    static final int MAX_BYTES = 4 * 1024 * 1024;
    static final int MAX_CHUNKS = 128;
    static final int HEADER = 8;

    private static final int MAX_PENDING = 4;
    private static final int MAX_PENDING_PER_SENDER = 1;
    private static final long STALE_MS = 60_000;

    private Clips() {}

    static List<byte[]> split(int id, byte[] clip) {
        return split(id, clip, MAX_BYTES);
    }

    static List<byte[]> split(int id, byte[] clip, int maxBytes) {
        if (clip.length == 0 || clip.length > maxBytes) throw new IllegalArgumentException("clip size");
        // Rounds up, so a 70,000-byte clip gives 3 chunks of 32,768, 32,768 and 4,464 bytes; at 4
        // MB the total is exactly 128.
        int total = (clip.length + CHUNK - 1) / CHUNK;
        List<byte[]> out = new ArrayList<>(total);
        for (int i = 0; i < total; i++) {
            int off = i * CHUNK;
            int len = Math.min(CHUNK, clip.length - off);
            ByteBuffer b = ByteBuffer.allocate(HEADER + len);
            b.putInt(id).putShort((short) i).putShort((short) total).put(clip, off, len);
            out.add(b.array());
        }
        return out;
    }

    static int index(byte[] chunk) {
        if (chunk.length < HEADER) return -1;
        // The short is read signed, so an index above 32,767 comes back negative.
        return ByteBuffer.wrap(chunk).getShort(4);
    }

    private static boolean valid(byte[] chunk, int maxChunks) {
        // A chunk must carry at least one data byte and no more than one full CHUNK.
        if (chunk.length <= HEADER || chunk.length > HEADER + CHUNK) return false;
        ByteBuffer b = ByteBuffer.wrap(chunk);
        int index = b.getShort(4);
        int total = b.getShort(6);
        // Every chunk but the last must be exactly full; signed totals or indexes above 32,767
        // read negative and fail here.
        return total > 0 && total <= maxChunks && index >= 0 && index < total
                && (index == total - 1 || chunk.length == HEADER + CHUNK);
    }

    /** Reassembles a clip that starts with chunk 0; the rest may arrive in any order. */
    static final class Assembler {
        private static final class Pending {
            final byte[][] parts;
            int received;
            long started;
            long touched;

            Pending(int total) { parts = new byte[total][]; }
        }

        private final Map<String, Pending> pending = new HashMap<>();
        private final int maxChunks;

        Assembler() {
            this(MAX_CHUNKS);
        }

        Assembler(int maxChunks) {
            this.maxChunks = maxChunks;
        }

        /** Creates downloader state for chunk 0 only. Never allocates from a continuation. */
        synchronized boolean start(String sender, byte[] chunk, long now) {
            if (!valid(chunk, maxChunks) || index(chunk) != 0) return false;
            ByteBuffer b = ByteBuffer.wrap(chunk);
            String key = key(sender, b.getInt(0));
            // Stops a repeated chunk 0 from resetting a clip already being collected.
            if (pending.containsKey(key)) return false;
            // Stale entries go before the limits are checked, so an abandoned clip does not block
            // a new one.
            dropStale(now);
            if (pending.size() >= MAX_PENDING || pendingFrom(sender) >= MAX_PENDING_PER_SENDER) return false;
            // The slot count comes from chunk 0's total; add later rejects chunks that disagree
            // with it.
            Pending p = new Pending(b.getShort(6));
            p.touched = now;
            p.started = now;
            pending.put(key, p);
            return true;
        }

        synchronized long age(String sender, int id, long now) {
            Pending p = pending.get(key(sender, id));
            // Returns -1 when no clip with this sender and id is pending, otherwise milliseconds
            // since its chunk 0 opened it.
            return p == null ? -1 : now - p.started;
        }

        /** Returns the whole clip only when the last missing chunk shows up. */
        synchronized byte[] add(String sender, byte[] chunk, long now) {
            if (!valid(chunk, maxChunks)) return null;
            ByteBuffer b = ByteBuffer.wrap(chunk);
            int id = b.getInt();
            int index = b.getShort();
            int total = b.getShort();
            String key = key(sender, id);
            // A continuation with no pending clip fails here, because start accepts only index 0.
            if (!pending.containsKey(key) && !start(sender, chunk, now)) return null;
            Pending p = pending.get(key);
            // Drops chunks whose total disagrees with chunk 0 and duplicates of an index already
            // stored.
            if (p.parts.length != total || p.parts[index] != null) return null;
            p.parts[index] = Arrays.copyOfRange(chunk, HEADER, chunk.length);
            p.received++;
            p.touched = now;
            // Each slot is counted once, so reaching total means every part is non-null for the
            // join below.
            if (p.received < total) return null;
            pending.remove(key);
            int len = 0;
            for (byte[] part : p.parts) len += part.length;
            byte[] clip = new byte[len];
            int off = 0;
            for (byte[] part : p.parts) {
                System.arraycopy(part, 0, clip, off, part.length);
                off += part.length;
            }
            return clip;
        }

        /** Forgets every unfinished clip from this sender. */
        synchronized void drop(String sender) {
            // Keys are sender, a NUL character, then the id, so the prefix matches only this
            // sender's clips.
            for (Iterator<String> it = pending.keySet().iterator(); it.hasNext(); )
                if (it.next().startsWith(sender + "\0")) it.remove();
        }

        /** Number of unfinished clips from this sender. */
        private int pendingFrom(String sender) {
            int n = 0;
            for (String key : pending.keySet()) if (key.startsWith(sender + "\0")) n++;
            return n;
        }

        private void dropStale(long now) {
            // Staleness is measured from the last chunk added, not from when the clip started.
            for (Iterator<Pending> it = pending.values().iterator(); it.hasNext(); )
                if (now - it.next().touched > STALE_MS) it.remove();
        }

        private static String key(String sender, int id) {
            return sender + "\0" + id;
        }
    }
}
