package com.torlarel.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One application message carried over the radio.
 *
 *   S J <ver> <type> <msgid:4> <body...>
 *
 * msgid is a hash of the type and body, so the same message heard on
 * several relays is recognised as one and shown once. The sender name rides
 * inside the body.
 */
final class LoraMsg {

    static final byte TEXT = 1;
    static final byte ANNOUNCE = 2;
    static final byte STATUS = 3;
    /** A survivor calling in a rescue team at a fixed place. */
    static final byte RALLY = 4;
    /** A message sealed to one person. A relay carries these it cannot read. */
    static final byte DM = 5;
    /** Someone publishing the key that opens messages to them. */
    static final byte KEY = 6;
    /** "I am here" — trapped, marking the spot for rescuers. */
    static final byte HERE = 7;

    private static final byte VERSION = 1;

    final byte kind;
    final String sender;
    final String text;
    final int status;
    final int battery;
    final boolean hasLocation;
    final double lat, lon;
    /** The sealed body of a DM, or the published key of a KEY message. */
    final byte[] sealed;
    /** Minute of the day the message refers to. */
    final int minute;

    final String id;

    private LoraMsg(byte kind, String sender, String text, int status, int battery,
                    boolean hasLocation, double lat, double lon, int minute, String id) {
        this(kind, sender, text, status, battery, hasLocation, lat, lon, minute, id, null);
    }

    private LoraMsg(byte kind, String sender, String text, int status, int battery,
                    boolean hasLocation, double lat, double lon, int minute, String id, byte[] sealed) {
        this.kind = kind;
        this.sender = sender;
        this.text = text;
        this.status = status;
        this.battery = battery;
        this.hasLocation = hasLocation;
        this.lat = lat;
        this.lon = lon;
        this.minute = minute;
        this.id = id;
        this.sealed = sealed;
    }

    static byte[] text(String sender, String text) {
        return encode(TEXT, sender, text, 0, -1, false, 0, 0, 0);
    }

    static byte[] announce(String sender, String note) {
        return encode(ANNOUNCE, sender, note, 0, -1, false, 0, 0, 0);
    }

    static byte[] status(String sender, Presence p, int minute) {
        return encode(STATUS, sender, "", p.status, p.battery, p.hasLocation, p.lat, p.lon, minute);
    }

    /** A message bound for one person, already sealed to their key. */
    static byte[] dm(String sender, byte[] sealed) {
        return encode(DM, sender, "", 0, -1, false, 0, 0, 0, sealed);
    }

    /** "This is my key" — public, lets the radio carry it. */
    static byte[] key(String sender, byte[] key) {
        return encode(KEY, sender, "", 0, -1, false, 0, 0, 0, key);
    }

    /** "I am here" flips on when the person has marked it, off when they unmark. */
    static byte[] here(String sender, boolean here, int minute) {
        return encode(HERE, sender, "", here ? 1 : 0, -1, false, 0, 0, minute);
    }

    /**
     * A survivor telling the network where somebody trapped can reach them.
     */
    static byte[] rally(String sender, Rally r) {
        return encode(RALLY, sender, r.name, 0, -1, true, r.lat, r.lon, 0);
    }

    private static byte[] encode(byte kind, String sender, String text, int status,
                                 int battery, boolean hasLocation, double lat, double lon, int minute) {
        return encode(kind, sender, text, status, battery, hasLocation, lat, lon, minute, null);
    }

    private static byte[] encode(byte kind, String sender, String text, int status,
                                 int battery, boolean hasLocation, double lat, double lon, int minute,
                                 byte[] sealed) {
        try {
            sender = fit(sender, 72);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(body);
            d.writeUTF(sender);
            switch (kind) {
                case KEY:
                case DM:
                    d.writeShort(sealed.length);
                    d.write(sealed);
                    break;
                case HERE:
                    d.writeBoolean(status == 1);
                    d.writeShort(minute);
                    break;
                case STATUS:
                    d.writeByte(status);
                    d.writeByte(battery < 0 ? 255 : Math.min(battery, 100));
                    d.writeShort(minute);
                    location(d, hasLocation, lat, lon);
                    break;
                case RALLY:
                    location(d, true, lat, lon);
                    d.writeUTF(fit(text, 120));
                    break;
                default:
                    d.writeUTF(fit(text, 225 - body.size() - 2));
            }
            d.flush();

            byte[] b = body.toByteArray();
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write('S');
            frame.write('J');
            frame.write(VERSION);
            frame.write(kind);
            frame.write(idBytes(kind, b));
            frame.write(b);
            return frame.toByteArray();
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static void location(DataOutputStream d, boolean has, double lat, double lon)
            throws IOException {
        d.writeBoolean(has);
        if (!has) return;
        // Degrees times 1e5 is metre-level, and fits in four bytes twice.
        d.writeInt((int) Math.round(lat * 1e5));
        d.writeInt((int) Math.round(lon * 1e5));
    }

    /** Most names a message will carry. */
    static final int MAX_NAME = 24;

    /**
     * Returns null for anything that is not one of these, so ordinary traffic on
     * the same channel passes through untouched.
     */
    static LoraMsg decode(byte[] frame) {
        if (frame == null || frame.length < 10
                || frame[0] != 'S' || frame[1] != 'J' || frame[2] != VERSION) return null;
        byte kind = frame[3];
        try {
            byte[] body = new byte[frame.length - 8];
            System.arraycopy(frame, 8, body, 0, body.length);
            // A frame whose id does not match its body was garbled on the way.
            byte[] want = idBytes(kind, body);
            for (int i = 0; i < 4; i++) if (want[i] != frame[4 + i]) return null;
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(body));
            String sender = d.readUTF();
            if (sender.trim().isEmpty()) return null;
            String id = Frame.hex(want, 4);
            switch (kind) {
                case TEXT:
                case ANNOUNCE:
                    return new LoraMsg(kind, sender, d.readUTF(), 0, -1, false, 0, 0, 0, id);
                case KEY:
                case DM: {
                    int n = d.readUnsignedShort();
                    if (n == 0 || n > d.available()) return null;
                    byte[] sealed = new byte[n];
                    d.readFully(sealed);
                    return new LoraMsg(kind, sender, "", 0, -1, false, 0, 0, 0, id, sealed);
                }
                case HERE: {
                    boolean here = d.readBoolean();
                    int minute = d.readShort();
                    return new LoraMsg(kind, sender, "", here ? 1 : 0, -1, false, 0, 0, minute, id);
                }
                case STATUS: {
                    int status = d.readByte();
                    int battery = d.readUnsignedByte();
                    int minute = d.readShort();
                    boolean has = d.readBoolean();
                    double lat = has ? d.readInt() / 1e5 : 0, lon = has ? d.readInt() / 1e5 : 0;
                    if (has && (Math.abs(lat) > 90.0 || Math.abs(lon) > 180.0)) return null;
                    return new LoraMsg(kind, sender, "", status,
                            battery == 255 ? -1 : battery, has, lat, lon, minute, id);
                }
                case RALLY: {
                    // RALLY exists to move somebody to a place, so it cannot
                    // survive without one.
                    if (!d.readBoolean()) return null;
                    double rlat = d.readInt() / 1e5, rlon = d.readInt() / 1e5;
                    String note = d.readUTF();
                    if (Math.abs(rlat) > 90.0 || Math.abs(rlon) > 180.0 || note.length() == 0) return null;
                    return new LoraMsg(kind, sender, note, 0, -1, true, rlat, rlon, 0, id);
                }
                default:
                    return null;
            }
        } catch (IOException ignored) {
            return null;
        }
    }

    /** Four bytes is plenty to tell the handful on one channel apart. */
    private static byte[] idBytes(byte kind, byte[] body) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(kind);
            md.update(body);
            byte[] h = md.digest();
            return new byte[]{h[0], h[1], h[2], h[3]};
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    static String fit(String s, int max) {
        if (utfLength(s) <= max) return s;
        int n = s.length();
        while (n > 0 && utfLength(s.substring(0, n)) > max - 3) {
            n--;
            // Do not cut a surrogate pair in half.
            if (n > 0 && Character.isLowSurrogate(s.charAt(n))) n--;
        }
        // Ellipsis in three bytes.
        return s.substring(0, n) + "…";
    }

    /** Whether minute a comes less than half a day before minute b, wrapping at midnight. */
    static boolean before(int a, int b) {
        int d = (b - a) % 1440;
        if (d < 0) d += 1440;
        return d > 0 && d < 720;
    }

    static int utfLength(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            n += (c >= '\u0001' && c <= '\u007F') ? 1 : (c <= '\u07FF' ? 2 : 3);
        }
        return n;
    }

    /** Remembers recent message ids so a relayed message is not repeated. */
    static final class Seen {
        private final Map<String, Boolean> ids =
                new LinkedHashMap<String, Boolean>(64, 0.75f, true) {
                    @Override protected boolean removeEldestEntry(Map.Entry<String, Boolean> e) {
                        return size() > 256;
                    }
                };

        /** Returns true the first time an id is seen. */
        synchronized boolean first(String id) {
            return ids.put(id, Boolean.TRUE) == null;
        }
    }
}
