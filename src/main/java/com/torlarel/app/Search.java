/*
 * Models a search post that is either looking or found, with an id, a name, a note, the poster
 * and, once found, the finder. looking and found build instances through cut, which bounds each
 * text. encode writes a version byte, the kind, the id and four UTF strings. decode re-checks
 * every bound, the kind, and that a finder is present exactly for FOUND posts. newerThan lets a
 * found post replace a looking one.
 */
package com.torlarel.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class Search {
    static final int VERSION = 1;
    static final int LOOKING = 1;
    static final int FOUND = 2;
    static final int NAME_MAX = 60;
    static final int NOTE_MAX = 300;
    static final int WHO_MAX = 40;
    /**
     * Largest possible encoding: 1 version byte, 1 kind byte, 8 id bytes and four two-byte UTF
     * lengths, plus up to three bytes per char for 60 + 300 + 40 + 40 chars, giving 18 + 1320 =
     * 1338.
     */
    static final int MAX_BYTES = 1338;

    final int kind;
    final long id;
    final String name;
    final String note;
    final String by;
    final String finder;

    Search(int kind, long id, String name, String note, String by, String finder) {
        this.kind = kind;
        this.id = id;
        this.name = name;
        this.note = note;
        this.by = by;
        this.finder = finder;
    }

    static Search looking(long id, String name, String note, String by) {
        return new Search(LOOKING, id, cut(name, NAME_MAX), cut(note, NOTE_MAX),
                cut(by, WHO_MAX), "");
    }

    Search found(String finder) {
        return new Search(FOUND, id, name, note, by, cut(finder, WHO_MAX));
    }

    /**
     * Returns false for two posts of the same kind, including two found posts with different
     * finders.
     */
    boolean newerThan(Search current) {
        return current == null || (kind == FOUND && current.kind == LOOKING);
    }

    private static String cut(String value, int max) {
        String text = value == null ? "" : value.trim();
        if (text.length() <= max) return text;
        int end = max;
        // Don't split a surrogate pair
        if (Character.isHighSurrogate(text.charAt(end - 1))) end--;
        return text.substring(0, end);
    }

    byte[] encode() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeByte(VERSION);
            data.writeByte(kind);
            data.writeLong(id);
            data.writeUTF(name);
            data.writeUTF(note);
            data.writeUTF(by);
            data.writeUTF(finder);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Search decode(byte[] payload) {
        if (payload == null || payload.length < 10 || payload.length > MAX_BYTES
                || payload[0] != VERSION) return null;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
            in.readByte();
            int kind = in.readByte();
            long id = in.readLong();
            String name = in.readUTF();
            String note = in.readUTF();
            String by = in.readUTF();
            String finder = in.readUTF();
            // Any bytes left after the four strings make the payload invalid.
            if (in.available() != 0) return null;
            if (kind != LOOKING && kind != FOUND) return null;
            if (id <= 0 || name.trim().isEmpty() || name.length() > NAME_MAX
                    || note.length() > NOTE_MAX) return null;
            if (by.length() > WHO_MAX || finder.length() > WHO_MAX) return null;
            // A finder is present exactly when the search is marked found
            if ((kind == FOUND) == finder.isEmpty()) return null;
            return new Search(kind, id, name, note, by, finder);
        } catch (IOException e) {
            return null;
        }
    }
}
