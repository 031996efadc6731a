package com.torlarel.app;

import java.io.ByteArrayOutputStream;

/**
 * The Meshtastic over-the-air layer around the app's short payloads: builds the {@code ToRadio}
 * messages that ask a node for its config and that broadcast a {@code PRIVATE_APP} packet, and
 * parses the {@code FromRadio} messages that come back.
 *
 * <p>Hand-rolled protobuf wire format (varints + tagged fields) so the app needs no protobuf library
 * and no protoc code generation — only the few fields used here.
 */
final class Mesh {
    /** BLE service / characteristics the Meshtastic protocol runs over. */
    static final String SERVICE = "6ba1b218-15a8-461f-9fa8-5dcae273eafd";
    static final String TO_RADIO = "f75c76d2-129e-4dad-a1dd-7866124401e7";   // write
    static final String FROM_RADIO = "2c55e69e-4993-11ed-b878-0242ac120002";  // read
    static final String FROM_NUM = "ed9da18b-2f3a-4a8c-a1a2-c76a5e5d9b8f";    // read

    /** Broadcast node id. */
    static final int BROADCAST = 0xFFFFFFFF;
    /** Portnum for app-defined binary payloads. */
    static final int PORT_PRIVATE = 256;
    /** Largest payload that fits one LoRa packet. */
    static final int MAX_PAYLOAD = 233;
    static final int HOP_LIMIT = 3;

    private Mesh() {}

    /** ToRadio{ want_config_id } — asks the node to dump its config back, ending with config_complete_id. */
    static byte[] wantConfig(int configId) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Masking makes the id unsigned, so a negative int encodes as a 5-byte varint instead of a
        // 10-byte one.
        varintField(b, 3, configId & 0xFFFFFFFFL);   // want_config_id, uint32
        return b.toByteArray();
    }

    /** ToRadio{ MeshPacket } — broadcasts a packet on {@code portnum} carrying {@code data}. */
    static byte[] broadcast(int from, int portnum, byte[] data) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();   // the Data submessage
        varintField(payload, 1, portnum);
        bytesField(payload, 2, data);

        ByteArrayOutputStream pkt = new ByteArrayOutputStream();       // the MeshPacket
        // This is a fixed32 field, so the all-ones broadcast id costs 4 bytes instead of a 5-byte
        // varint.
        fixed32Field(pkt, 2, BROADCAST);                               // to
        bytesField(pkt, 4, payload.toByteArray());                     // decoded Data
        fixed32Field(pkt, 1, from);                                    // from
        // The hop limit caps how many times the mesh may rebroadcast the packet.
        varintField(pkt, 9, HOP_LIMIT);

        ByteArrayOutputStream tr = new ByteArrayOutputStream();        // ToRadio
        bytesField(tr, 1, pkt.toByteArray());
        return tr.toByteArray();
    }

    /** An app packet carried by a FromRadio envelope. */
    static final class Packet {
        final int from;
        final int port;
        final byte[] payload;

        Packet(int from, int port, byte[] payload) {
            this.from = from;
            this.port = port;
            this.payload = payload;
        }
    }

    /** Decodes a FromRadio envelope into an app packet, or null for any other field or malformed input. */
    static Packet packet(byte[] bytes) {
        try {
            // Field 2 of FromRadio is the MeshPacket, and field 4 inside it is the decoded Data.
            // Any other FromRadio yields null here.
            byte[] pkt = field(bytes, 2);
            if (pkt == null) return null;
            byte[] data = field(pkt, 4);
            if (data == null) return null;
            int from = 0;
            Reader r = new Reader(pkt);
            while (r.more()) {
                int tag = (int) r.varint();
                // The sender is taken from field 1 only when it arrives with wire type 5
                // (fixed32). Every other field is skipped.
                if (tag >>> 3 == 1 && (tag & 7) == 5) from = r.fixed32();
                else r.skip(tag & 7);
            }
            int port = 0;
            byte[] payload = null;
            Reader d = new Reader(data);
            while (d.more()) {
                int tag = (int) d.varint();
                if (tag >>> 3 == 1 && (tag & 7) == 0) port = (int) d.varint();
                else if (tag >>> 3 == 2 && (tag & 7) == 2) payload = d.bytes();
                else d.skip(tag & 7);
            }
            // A Data message with no payload field is not an app packet.
            return payload == null ? null : new Packet(from, port, payload);
        } catch (RuntimeException e) {
            // The Reader signals truncated or unknown input with IllegalArgumentException, so
            // malformed bytes come out as null.
            return null;
        }
    }

    /** The config id from a FromRadio when it carries config_complete_id (field 7), else -1. */
    static long configComplete(byte[] bytes) {
        try {
            Reader r = new Reader(bytes);
            while (r.more()) {
                int tag = (int) r.varint();
                // config_complete_id arrives as a varint, which is always non-negative, so -1
                // cannot collide with a real id.
                if (tag >>> 3 == 7 && (tag & 7) == 0) return r.varint();
                r.skip(tag & 7);
            }
        } catch (RuntimeException ignored) {
        }
        return -1;
    }

    // ---- minimal proto3 wire-format helpers ----

    private static byte[] field(byte[] message, int wanted) {
        Reader r = new Reader(message);
        while (r.more()) {
            int tag = (int) r.varint();
            // Only a length-delimited occurrence counts. Other wire types under the same number
            // are skipped.
            if (tag >>> 3 == wanted && (tag & 7) == 2) return r.bytes();
            r.skip(tag & 7);
        }
        return null;
    }

    private static void varint(ByteArrayOutputStream out, long v) {
        // Seven bits go in each byte, with the high bit meaning "more follows". For example, 300
        // encodes as 0xAC 0x02.
        while ((v & ~0x7FL) != 0) {
            out.write((int) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        out.write((int) v);
    }

    private static void varintField(ByteArrayOutputStream out, int n, long v) {
        // A tag is the field number shifted left by 3, OR'd with the wire type, which is 0 for a
        // varint.
        varint(out, ((long) n) << 3);
        varint(out, v);
    }

    private static void fixed32Field(ByteArrayOutputStream out, int n, int v) {
        varint(out, ((long) n) << 3 | 5);
        // fixed32 is little-endian, lowest byte first.
        for (int i = 0; i < 4; i++) out.write((v >>> (8 * i)) & 0xFF);
    }

    private static void bytesField(ByteArrayOutputStream out, int n, byte[] v) {
        varint(out, ((long) n) << 3 | 2);
        varint(out, v.length);
        out.write(v, 0, v.length);
    }

    static final class Reader {
        private final byte[] b;
        private int pos;

        Reader(byte[] bytes) {
            b = bytes;
        }

        boolean more() {
            return pos < b.length;
        }

        long varint() {
            long out = 0;
            // This stops after 10 bytes (70 bits), so a run of continuation bytes cannot loop
            // forever.
            for (int shift = 0; shift < 64; shift += 7) {
                if (pos >= b.length) throw new IllegalArgumentException("truncated");
                int by = b[pos++] & 0xFF;
                out |= (long) (by & 0x7F) << shift;
                if ((by & 0x80) == 0) return out;
            }
            throw new IllegalArgumentException("varint too long");
        }

        int fixed32() {
            if (pos + 4 > b.length) throw new IllegalArgumentException("truncated");
            int out = (b[pos] & 0xFF) | (b[pos + 1] & 0xFF) << 8
                    | (b[pos + 2] & 0xFF) << 16 | (b[pos + 3] & 0xFF) << 24;
            pos += 4;
            return out;
        }

        byte[] bytes() {
            long length = varint();
            // Checking the declared length before allocating keeps a bogus length from reading
            // past the buffer.
            if (length < 0 || pos + length > b.length) throw new IllegalArgumentException("truncated");
            byte[] out = new byte[(int) length];
            System.arraycopy(b, pos, out, 0, out.length);
            pos += out.length;
            return out;
        }

        /**
         * Wire type 0 is a varint, 1 is fixed64, 2 is length-delimited and 5 is fixed32. Group
         * types are unsupported and throw.
         */
        void skip(int wireType) {
            switch (wireType) {
                case 0: varint(); break;
                case 2: bytes(); break;
                case 5:
                    pos += 4;
                    if (pos > b.length) throw new IllegalArgumentException("truncated");
                    break;
                case 1:
                    pos += 8;
                    if (pos > b.length) throw new IllegalArgumentException("truncated");
                    break;
                default:
                    throw new IllegalArgumentException("wire type " + wireType);
            }
        }
    }
}
