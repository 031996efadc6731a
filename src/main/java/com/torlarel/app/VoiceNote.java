/*
 * Packs audio behind a five-byte header, a version byte and then the duration as a big-endian int,
 * and unpacks it again, returning null when the version, size or duration checks fail. clock
 * formats milliseconds as minutes and zero-padded seconds.
 */
package com.torlarel.app;

import java.nio.ByteBuffer;

/**
 * Recorded hint audio. The container is deliberately trivial: one version
 * byte, the duration in milliseconds, then the raw audio bytes.
 */
final class VoiceNote {
    static final int VERSION = 1;
    static final int MAX_SECONDS = 60;
    static final int MIN_MS = 700;
    static final int SAMPLE_RATE = 16_000;
    static final int BIT_RATE = 24_000;
    static final int MAX_BYTES = 262144;

    /**
     * One version byte plus four bytes for the int duration.
     */
    static final int HEADER = 5;

    final int durationMs;
    final byte[] audio;

    VoiceNote(int durationMs, byte[] audio) {
        this.durationMs = durationMs;
        this.audio = audio;
    }

    byte[] encode() {
        return ByteBuffer.allocate(HEADER + audio.length)
                .put((byte) VERSION)
                .putInt(durationMs)
                .put(audio)
                .array();
    }

    static VoiceNote decode(byte[] value) {
        // Requiring more than HEADER bytes rejects notes that carry no audio.
        if (value == null || value.length <= HEADER || value.length > HEADER + MAX_BYTES
                || value[0] != VERSION) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(value);
        buffer.get();
        int duration = buffer.getInt();
        // Allows up to two seconds over the nominal cap.
        if (duration <= 0 || duration > (MAX_SECONDS + 2) * 1000) {
            return null;
        }
        byte[] audio = new byte[value.length - HEADER];
        buffer.get(audio);
        return new VoiceNote(duration, audio);
    }

    static String clock(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        // For example, 65432 ms gives 65 s, shown as "1:05", and any negative input shows "0:00".
        return seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
    }
}
