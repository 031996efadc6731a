/*
 * Holds a named map point with a timestamp, turns it into bytes and back, and picks which of two
 * copies wins. An empty name marks a cleared point. Decoding accepts only names already in
 * cleanName form and, for points that are not cleared, coordinates that are not NaN and lie within
 * ±90 latitude and ±180 longitude.
 */
package com.torlarel.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class Rally {
    static final int MAX_NAME = 40;
    static final float ARRIVED_M = 30f;

    final String name;
    final double lat;
    final double lon;
    final long time;

    Rally(String name, double lat, double lon, long time) {
        this.name = name;
        this.lat = lat;
        this.lon = lon;
        this.time = time;
    }

    static Rally cleared(long time) {
        return new Rally("", 0, 0, time);
    }

    boolean isCleared() {
        return name.length() == 0;
    }

    /**
     * Collapses each whitespace run to one space and trims, then cuts to MAX_NAME chars and trims
     * again, so "  a \t b " becomes "a b"; null gives "".
     */
    static String cleanName(String value) {
        String s = value == null ? "" : value.replaceAll("\\s+", " ").trim();
        if (s.length() > MAX_NAME) s = s.substring(0, MAX_NAME).trim();
        return s;
    }

    /**
     * Layout: writeUTF name (a two-byte length, then modified UTF-8), then lat, lon and time at
     * eight bytes each.
     */
    byte[] encode() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeUTF(name);
            data.writeDouble(lat);
            data.writeDouble(lon);
            data.writeLong(time);
            data.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Rally decode(byte[] value) {
        if (value == null) return null;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(value));
            String name = in.readUTF();
            double lat = in.readDouble();
            double lon = in.readDouble();
            long time = in.readLong();
            // Rejects any name that cleanName would change, such as one with doubled spaces or
            // more than 40 chars.
            if (!name.equals(cleanName(name))) return null;
            if (name.length() > 0 && (Double.isNaN(lat) || Double.isNaN(lon)
                    || Math.abs(lat) > 90 || Math.abs(lon) > 180)) return null;
            return new Rally(name, lat, lon, time);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Example: both times 5, names "A" and "B": candidate "B" wins; identical content returns
     * false, so a copy never counts as newer than itself.
     */
    static boolean newer(Rally candidate, Rally current) {
        if (current == null || candidate.time != current.time) {
            return current == null || candidate.time > current.time;
        }
        // Same timestamp: break the tie deterministically on content
        int order = candidate.name.compareTo(current.name);
        if (order == 0) order = Double.compare(candidate.lat, current.lat);
        if (order == 0) order = Double.compare(candidate.lon, current.lon);
        return order > 0;
    }
}
