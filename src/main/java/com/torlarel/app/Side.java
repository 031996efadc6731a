/*
 * Converts a side to one kind byte followed by the group name as a DataOutputStream UTF string
 * with a two-byte length prefix, and back again. decode returns null instead of throwing when any
 * check fails. equals and hashCode compare kind and group, so a valid side that is encoded and
 * then decoded compares equal to the original.
 */
package com.torlarel.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The side a member takes (across or bridge) within a group, with a compact
 * binary form.
 */
final class Side {
    /**
     * These are the only kind codes that decode accepts.
     */
    static final int ACROSS = 1;
    static final int BRIDGE = 2;
    static final int MAX_BYTES = 123;

    final int kind;
    final String group;

    Side(int kind, String group) {
        this.kind = kind;
        this.group = group;
    }

    byte[] encode() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(kind);
            out.writeUTF(group);
            return buffer.toByteArray();
        } catch (IOException brokenMemoryStream) {
            // writeUTF throws UTFDataFormatException when the encoded group exceeds 65535 bytes,
            // and that error also ends up here.
            throw new IllegalStateException(brokenMemoryStream);
        }
    }

    /** Strict, untrusted decode: any malformed side is rejected, not partially half-read. */
    static Side decode(byte[] value) {
        // kind byte + UTF length prefix = 3 bytes minimum; longest = 1 + 2 + 40 chars × 3 bytes.
        if (value == null || value.length < 3 || value.length > MAX_BYTES) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(value));
            int kind = in.readUnsignedByte();
            String group = in.readUTF();
            // The length limit counts chars, not bytes, and available() != 0 rejects trailing
            // bytes, such as a valid side followed by one extra byte.
            if ((kind != ACROSS && kind != BRIDGE) || group.isEmpty() || group.length() > 40
                    || in.available() != 0) {
                return null;
            }
            return new Side(kind, group);
        } catch (IOException malformed) {
            // readUTF throws EOFException when the length prefix claims more bytes than remain, or
            // UTFDataFormatException when the encoding is bad.
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Side && ((Side) o).kind == kind && ((Side) o).group.equals(group);
    }

    @Override
    public int hashCode() {
        return kind * 31 + group.hashCode();
    }
}
