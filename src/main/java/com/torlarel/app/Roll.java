/*
 * Encodes and decodes a fixed 11-byte control message: a version byte, a kind byte (call, answer
 * or end), an eight-byte id and a status byte that only answers use.
 */
package com.torlarel.app;

import java.nio.ByteBuffer;

final class Roll {
    static final int VERSION = 1;
    static final int CALL = 1;
    static final int ANSWER = 2;
    static final int END = 3;
    /**
     * One version byte, one kind byte, eight id bytes and one status byte.
     */
    static final int BYTES = 11;

    final int kind;
    final long id;
    final int status;

    Roll(int kind, long id, int status) {
        this.kind = kind;
        this.id = id;
        this.status = status;
    }

    static Roll call(long id) {
        return new Roll(CALL, id, 0);
    }

    static Roll answer(long id, int status) {
        return new Roll(ANSWER, id, status);
    }

    static Roll end(long id) {
        return new Roll(END, id, 0);
    }

    byte[] encode() {
        return ByteBuffer.allocate(BYTES)
                .put((byte) VERSION)
                .put((byte) kind)
                .putLong(id)
                .put((byte) status)
                .array();
    }

    static Roll decode(byte[] payload) {
        if (payload == null || payload.length != BYTES || payload[0] != VERSION) return null;
        // Reading starts after the version byte, which is already checked above.
        ByteBuffer in = ByteBuffer.wrap(payload, 1, BYTES - 1);
        // get() returns a signed byte, so a status byte above 127 reads as negative and fails the
        // range checks.
        int kind = in.get();
        long id = in.getLong();
        int status = in.get();
        if (kind < CALL || kind > END || id <= 0) return null;
        // Only answers carry a status, in the range 1..4
        if (kind == ANSWER && (status < 1 || status > 4)) return null;
        if (kind != ANSWER && status != 0) return null;
        return new Roll(kind, id, status);
    }
}
