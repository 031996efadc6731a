package com.torlarel.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A file sent to the group: its name and MIME type as writeUTF writes them, then its bytes,
 * cut into type-33 frames of one flag byte (1 = private) and one {@link Clips} piece.
 */
final class Files {
    /** Pieces the files assembler in {@link Hub} takes: an 8 MB file plus its header fits. */
    static final int MAX_CHUNKS = 257;

    private static final byte[] PDF = {'%', 'P', 'D', 'F', '-'};
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8};
    private static final byte[] ZIP = {'P', 'K', 3, 4};

    private Files() {}

    static final class Received {
        final String name, mime;
        final byte[] data;

        Received(String name, String mime, byte[] data) {
            this.name = name; this.mime = mime; this.data = data;
        }
    }

    static byte[] pack(String name, String mime, byte[] data) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length + 128);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(name);
            out.writeUTF(mime);
            out.write(data);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Untrusted: null unless the name is already safe and the type is what kind() gives. */
    static Received unpack(byte[] packed) {
        if (packed == null) return null;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(packed));
            String name = in.readUTF();
            String mime = in.readUTF();
            byte[] data = new byte[in.available()];
            in.readFully(data);
            if (!name.equals(safeName(name)) || !mime.equals(kind(name, data))) return null;
            return new Received(name, mime, data);
        } catch (IOException e) {
            return null;
        }
    }

    /** The last part of a path, without control characters, trimmed and cut to 100 chars. */
    static String safeName(String name) {
        String s = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) if (!Character.isISOControl(c)) b.append(c);
        s = b.toString().trim();
        // Trimmed again after the cut, so a safe name stays the same when cleaned twice.
        if (s.length() > 100) s = s.substring(0, 100).trim();
        return s.isEmpty() ? "file" : s;
    }

    /** The MIME type of a kind a browser can take safely, or null for every other kind. */
    static String kind(String safeName, byte[] data) {
        String ext = safeName.substring(safeName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "pdf": return starts(data, PDF) ? "application/pdf" : null;
            case "txt": return "text/plain";
            case "jpg": case "jpeg": return starts(data, JPEG) ? "image/jpeg" : null;
            case "png": return starts(data, PNG) ? "image/png" : null;
            case "mp3": return "audio/mpeg";
            case "m4a": return "audio/mp4";
            case "mp4": return "video/mp4";
            case "docx": return starts(data, ZIP)
                    ? "application/vnd.openxmlformats-officedocument.wordprocessingml.document" : null;
            case "xlsx": return starts(data, ZIP)
                    ? "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" : null;
            case "zip": return starts(data, ZIP) ? "application/zip" : null;
            default: return null;
        }
    }

    private static boolean starts(byte[] data, byte[] signature) {
        return data.length >= signature.length
                && Arrays.equals(Arrays.copyOf(data, signature.length), signature);
    }

    /** The payloads of the type-33 frames that carry one packed file. */
    static List<byte[]> frames(int fileId, boolean priv, byte[] packed) {
        List<byte[]> out = new ArrayList<>();
        for (byte[] piece : Clips.split(fileId, packed, MAX_CHUNKS * Clips.CHUNK)) {
            byte[] p = new byte[piece.length + 1];
            p[0] = (byte) (priv ? 1 : 0);
            System.arraycopy(piece, 0, p, 1, piece.length);
            out.add(p);
        }
        return out;
    }

    static boolean isPrivate(byte[] payload) {
        return payload.length > 0 && payload[0] == 1;
    }

    /** The piece after the flag byte; empty for an empty payload. */
    static byte[] chunk(byte[] payload) {
        return payload.length == 0 ? payload : Arrays.copyOfRange(payload, 1, payload.length);
    }

    /** The piece's file id, as Clips writes it; 0 for a piece too short to hold one. */
    static int id(byte[] chunk) {
        return chunk.length < 4 ? 0 : ByteBuffer.wrap(chunk).getInt(0);
    }
}
