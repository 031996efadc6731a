package com.torlarel.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** What a survivor tells the network about themselves. */
final class Presence {

    static final int UNSET = 0;
    static final int SAFE = 1;
    static final int NEED_HELP = 2;
    static final int INJURED = 3;
    static final int SOS = 4;

    int status = UNSET;
    /** 0..100, or -1 when it was not sampled. */
    int battery = -1;
    boolean charging;

    boolean hasLocation;
    double lat, lon;
    float accuracy;

    /** Self-entered medical notes. Optional and user-controlled. */
    String medical;

    /** This household: how many, who is vulnerable, what they need. */
    int people;
    int vulnerable;
    int needs;

    /** Most people one household card reports. */
    static final int MAX_PEOPLE = 99;

    /**
     * Each flag must be a distinct power of two in label order, because join maps bit positions to
     * array indexes.
     */
    static final int ELDERLY = 1, CHILD = 2, PREGNANT = 4, DISABLED = 8;
    static final int WATER = 1, FOOD = 2, MEDICINE = 4, SHELTER = 8, TRANSPORT = 16;
    static final int VULNERABLE_ALL = ELDERLY | CHILD | PREGNANT | DISABLED;
    static final int NEEDS_ALL = WATER | FOOD | MEDICINE | SHELTER | TRANSPORT;

    static String label(int status) {
        switch (status) {
            case SAFE: return Lang.t("Aman", "Safe");
            case NEED_HELP: return Lang.t("Butuh bantuan", "Need help");
            case INJURED: return Lang.t("Terluka", "Injured");
            case SOS: return "SOS";
            default: return Lang.t("Belum diatur", "Not set");
        }
    }

    /**
     * A length no medical note can have, so it marks the start of the
     * household card.
     */
    private static final int PARTY_MARK = 0xFFFF;
    /** Version of the household card layout. */
    private static final int PARTY_VERSION = 1;
    /** Mark, version, then people, vulnerable and needs. */
    private static final int PARTY_BYTES = 6;

    /**
     * Longest medical note carried, in encoded bytes: 25 fixed bytes, the note's 2-byte length, the
     * note and the 6-byte household card fill one 233-byte LoRa payload.
     */
    static final int MEDICAL_BYTES = 200;

    byte[] encode() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bytes);
            d.writeByte(1); // version
            d.writeByte(status);
            // writeByte keeps only the low eight bits, which is why -1 travels as 0xFF.
            d.writeByte(battery);
            d.writeBoolean(charging);
            d.writeBoolean(hasLocation);
            d.writeDouble(lat);
            d.writeDouble(lon);
            d.writeFloat(accuracy);
            // Medical may be absent.
            if (medical != null && !medical.isEmpty()) {
                d.writeUTF(Utf.fit(medical, MEDICAL_BYTES));
            }
            // The household card follows behind its own mark.
            if (hasParty()) {
                d.writeShort(PARTY_MARK);
                d.writeByte(PARTY_VERSION);
                // Bounded here, not just where it was set.
                d.writeByte(Math.max(0, Math.min(MAX_PEOPLE, people)));
                d.writeByte(vulnerable & VULNERABLE_ALL);
                d.writeByte(needs & NEEDS_ALL);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether any household detail is set. */
    boolean hasParty() {
        // The masks keep stray bits alone from producing a card.
        return people > 0 || (vulnerable & VULNERABLE_ALL) != 0 || (needs & NEEDS_ALL) != 0;
    }

    /**
     * Whether the next bytes are the household card rather than a medical note.
     */
    private static boolean partyNext(ByteArrayInputStream src, DataInputStream d)
            throws IOException {
        // Peeking works only because DataInputStream keeps no buffer of its own, so resetting src
        // also rewinds d. ByteArrayInputStream ignores the read limit passed to mark.
        src.mark(2);
        int mark = d.readUnsignedShort();
        src.reset();
        return mark == PARTY_MARK;
    }

    /** "3 orang · lansia, ibu hamil", for badges and lists. Empty when nothing is known. */
    static String partyText(Presence p) {
        StringBuilder s = new StringBuilder();
        if (p.people > 0) s.append(p.people)
                .append(Lang.t(" orang", p.people == 1 ? " person" : " people"));
        String v = join(p.vulnerable, vulnerableLabels());
        if (!v.isEmpty()) s.append(s.length() > 0 ? " · " : "").append(v);
        return s.toString();
    }

    /** What this household still needs, for the list a rescuer reads. */
    static String needsText(Presence p) {
        return join(p.needs, needsLabels());
    }

    static String[] vulnerableLabels() {
        return new String[]{
                Lang.t("lansia", "elderly"), Lang.t("anak/balita", "child"),
                Lang.t("ibu hamil", "pregnant"), Lang.t("disabilitas", "disability")};
    }

    static String[] needsLabels() {
        return new String[]{
                Lang.t("air", "water"), Lang.t("makanan", "food"),
                Lang.t("obat", "medicine"), Lang.t("tempat berteduh/selimut", "shelter/blankets"),
                Lang.t("evakuasi/kendaraan", "evacuation/transport")};
    }

    private static String join(int mask, String[] labels) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < labels.length; i++) {
            // Bit i selects labels[i], so the label arrays must follow the flag order. For
            // example, vulnerable 5 (ELDERLY | PREGNANT) gives "elderly, pregnant".
            if ((mask & (1 << i)) != 0) {
                if (s.length() > 0) s.append(", ");
                s.append(labels[i]);
            }
        }
        return s.toString();
    }

    static Presence decode(byte[] bytes) {
        Presence p = new Presence();
        try {
            ByteArrayInputStream src = new ByteArrayInputStream(bytes);
            DataInputStream d = new DataInputStream(src);
            // The version byte is skipped, not checked.
            d.readByte();
            p.status = d.readByte();
            // The status is also signed here, so a stray 200 arrives as -56 and falls back to
            // UNSET.
            if (p.status < 0 || p.status > SOS) p.status = UNSET;
            // This is read as a signed byte, so the 0xFF written for an unsampled battery comes
            // back as -1. Values 0..100 round-trip unchanged.
            p.battery = d.readByte();
            p.charging = d.readBoolean();
            p.hasLocation = d.readBoolean();
            p.lat = d.readDouble();
            p.lon = d.readDouble();
            p.accuracy = d.readFloat();
            // An empty note writes nothing, so the next two bytes may already be the household
            // mark. Peeking first stops the mark from being read as a note length.
            if (d.available() >= 2 && !partyNext(src, d)) p.medical = d.readUTF();
            // Only a recognised layout is read; another version's bytes stay unread.
            if (d.available() >= 2 && partyNext(src, d)) {
                d.readUnsignedShort();
                int version = d.readUnsignedByte();
                if (version >= 1) {
                    // An unsigned byte can reach 255. Capping it keeps, for example, 200 down to
                    // 99, matching what encode sends.
                    p.people = Math.min(MAX_PEOPLE, d.readUnsignedByte());
                    p.vulnerable = d.readUnsignedByte() & VULNERABLE_ALL;
                    p.needs = d.readUnsignedByte() & NEEDS_ALL;
                }
            }
        } catch (IOException ignored) {
            // Truncated input keeps whatever was read before it ran out.
        }
        // On truncated input, fields that were never reached keep their defaults.
        return p;
    }
}
