package com.torlarel.app;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The join QR: an HTTPS link that carries the group's details after the '#'.
 *
 * Fields (v=1 and n=NAME always):
 *   p=MAC   the group phone's Wi-Fi Direct radio MAC
 *   d=NAME  the group phone's Wi-Fi Direct device name
 *   h=IP&o=PORT&c=CODE   the group's LAN door
 *
 * Parsing treats its input as hostile. So parse() whitelists everything:
 * exact params, no duplicates, strict shapes, sane lengths, and at least
 * one way to reach the group.
 */
final class JoinQr {

    /**
     * Both encode() and parse() use this exact prefix. parse() matches it case-insensitively, so
     * it must stay lowercase.
     */
    static final String PREFIX = "https://joinlink.example/j#";

    /**
     * Whole-link cap, checked before any splitting or decoding, so oversized input costs almost
     * nothing.
     */
    static final int MAX_TEXT = 300;

    /**
     * Shared with Lan.parse, so a name that fits a join link also fits a beacon.
     */
    static final int MAX_NAME = 40;

    final String name;     // group nickname — shown, never trusted as an address
    final String device;   // Wi-Fi Direct device name (or null)
    final String p2p;      // radio MAC lowercased (or null)
    final InetAddress host; // validated IPv4 (or null)
    final int port;        // LAN door port (0 when host == null)
    final String code;     // 6 digits (null when host == null)

    JoinQr(String name, String device, String p2p,
           InetAddress host, int port, String code) {
        this.name = name; this.device = device;
        this.p2p = p2p; this.host = host; this.port = port; this.code = code;
    }

    /**
     * host, port and code are set together or not at all, so host alone tells.
     */
    boolean hasLan() { return host != null; }
    /**
     * Either one is enough for match() to try.
     */
    boolean hasP2p() { return p2p != null || device != null; }

    /**
     * Locate this group in our scan results: the radio MAC when one is
     * known, else the UNIQUE device name. -1 when not visible — or
     * ambiguous, where picking one would be a guess.
     */
    int match(List<String> nodeNames, List<String> nodeP2ps) {
        // The MAC is checked first because it is unique per radio, while device names can collide.
        if (p2p != null) {
            for (int i = 0; i < nodeP2ps.size(); i++)
                if (p2p.equalsIgnoreCase(nodeP2ps.get(i))) return i;
        }
        // With a MAC that is not in the scan and no name, there is nothing left to match on.
        if (device == null) return -1;
        int found = -1;
        for (int i = 0; i < nodeNames.size(); i++) {
            if (device.equals(nodeNames.get(i))) {
                if (found >= 0) return -1; // two devices share the name
                found = i;
            }
        }
        return found;
    }

    /** Same subnet as us (prefix ≥ 8 keeps it out of 0.0.0.0/0 territory). */
    boolean sameNetwork(InetAddress ours, int prefix) {
        // A prefix below 8 would call almost any address local, and one above 32 has no meaning
        // for IPv4.
        if (host == null || ours == null || prefix < 8 || prefix > 32) return false;
        byte[] a = ours.getAddress(); byte[] b = host.getAddress();
        // The loop reads up to 4 bytes of both arrays. host is always IPv4, so ours must be too.
        if (a.length != 4) return false;
        for (int i = 0; i < prefix; i++) {
            // Example: prefix 24 compares bits 0..23. At i=9 it tests byte 1 with mask 0x40.
            int bit = 0x80 >>> (i % 8);
            if ((a[i / 8] & bit) != (b[i / 8] & bit)) return false;
        }
        return true;
    }

    /** The randomized/filtered MAC Android reports — useless as an address. */
    static boolean hidden(String mac) {
        // A null MAC counts as hidden too, so callers need no separate null check.
        return mac == null || mac.equalsIgnoreCase("02:00:00:00:00:00");
    }

    // ————————————————————————— encode —————————————————————————

    String encode() {
        // v and n always come first. The order of the other fields does not matter to parse().
        StringBuilder b = new StringBuilder(PREFIX).append("v=1&n=").append(enc(name));
        if (device != null) b.append("&d=").append(enc(device));
        // p2p is already lowercase hex and colons, so it needs no escaping.
        if (p2p != null) b.append("&p=").append(p2p);
        if (host != null)
            b.append("&h=").append(host.getHostAddress())
             .append("&o=").append(port).append("&c=").append(code);
        return b.toString();
    }

    // ————————————————————————— decode —————————————————————————

    /** Accept a query-form join link (payload in q=), else a fragment-form one. */
    static JoinQr fromUri(String raw) {
        if (raw == null) return null;
        raw = raw.trim();
        String appPrefix = "https://joinlink.example/j?q=";
        // A query-form link must carry its payload as one escaped token.
        if (raw.length() <= 900 && raw.toLowerCase(Locale.ROOT).startsWith(appPrefix)
                && raw.indexOf('#') < 0 && raw.indexOf('&') < 0) {
            // The payload is decoded once here. Its own fields are decoded again inside parse().
            String payload = dec(raw.substring(appPrefix.length()));
            return payload == null ? null : parse(PREFIX + payload);
        }
        return parse(raw);
    }

    /** Strictly parse the payload; null means "not one of ours — ignore it". */
    static JoinQr parse(String s) {
        if (s == null) return null;
        s = s.trim();
        // The limit applies to the raw text, before the name escapes are expanded.
        if (s.length() > MAX_TEXT) return null;
        String body;
        String lower = s.toLowerCase(Locale.ROOT);
        if (lower.startsWith(PREFIX)) {
            body = s.substring(PREFIX.length());
        } else if (lower.startsWith("joinlink.example/j#")) {
            // The scheme-less form is accepted too.
            body = s.substring("joinlink.example/j#".length());
        } else {
            return null;
        }

        Map<String, String> f = new HashMap<>();
        // The -1 keeps empty tokens, so a trailing or doubled '&' becomes "" and is rejected
        // below.
        for (String tok : body.split("&", -1)) {
            int eq = tok.indexOf('=');
            if (eq <= 0) return null;                        // bare fragment etc.
            // A repeated key would let one value hide another, so the whole link is dropped.
            if (f.put(tok.substring(0, eq), tok.substring(eq + 1)) != null)
                return null;                                 // duplicate key
        }
        String vv = f.get("v"), nn = f.get("n"), dd = f.get("d"), pp = f.get("p"),
               hh = f.get("h"), oo = f.get("o"), cc = f.get("c");
        // Unknown keys stay unread in f. The checks only require v=1 and a name.
        if (!"1".equals(vv) || nn == null) return null;      // version + name are mandatory

        String name = cleanName(dec(nn));
        if (name == null) return null;
        String device = null;
        if (dd != null) {
            device = cleanName(dec(dd));
            if (device == null) return null;
        }
        String p2p = null;
        if (pp != null) {
            // Lowercased first so validMac's a-f check and hidden() both see one form.
            p2p = pp.toLowerCase(Locale.ROOT);
            if (!validMac(p2p) || hidden(p2p)) return null;
        }
        InetAddress host = null; int port = 0; String code = null;
        if (hh != null || oo != null || cc != null) {
            // A LAN door needs all three parts. A partial set is malformed, not just "no LAN".
            if (hh == null || oo == null || cc == null) return null;
            host = ipv4(hh);
            if (host == null || !Lan.validCode(cc)) return null;
            try {
                // More than 5 digits is always past 65535, and the check also keeps parseInt off
                // long input.
                if (oo.length() > 5) return null;
                port = Integer.parseInt(oo);
            } catch (NumberFormatException e) { return null; }
            // Ports below 1024 are refused as a group door.
            if (port < 1024 || port > 65535) return null;
            code = cc;
        }
        // At least one way to reach the group is required.
        if (p2p == null && device == null && host == null) return null;
        return new JoinQr(name, device, p2p, host, port, code);
    }

    private static String cleanName(String s) {
        // U+FFFD is what decoding leaves in place of bad UTF-8, so the text was not clean UTF-8.
        if (s == null || s.indexOf(0xFFFD) >= 0) return null;
        // Control characters such as newline become spaces. Lan.beacon splits on '\n', so none can
        // reach it.
        s = s.replaceAll("\\p{Cntrl}", " ").trim();
        // Length is checked after trimming, so a name of only spaces or controls is refused.
        if (s.length() == 0 || s.length() > MAX_NAME) return null;
        return s;
    }

    static boolean validMac(String m) {
        // Format is six lowercase hex pairs with colons, for example "aa:bb:cc:dd:ee:ff".
        // Uppercase fails, so callers lowercase first.
        if (m == null || m.length() != 17 || m.equals("00:00:00:00:00:00"))
            return false;
        for (int i = 0; i < 17; i++) {
            char c = m.charAt(i);
            // Positions 2, 5, 8, 11 and 14 must hold ':'.
            if (i % 3 == 2) { if (c != ':') return false; }
            else if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')))
                return false;
        }
        return true;
    }

    /** Strict dotted-quad that must be an address a peer group could sit on. */
    static InetAddress ipv4(String s) {
        // The -1 keeps empty parts, so "1.2.3." gives a fourth part of "" and is rejected.
        String[] parts = s.split("\\.", -1);
        if (parts.length != 4) return null;
        byte[] raw = new byte[4];
        for (int i = 0; i < 4; i++) {
            String p = parts[i];
            // No "+5", no " 5" — one to three digits only.
            if (p.length() == 0 || p.length() > 3) return null;
            for (char c : p.toCharArray()) if (c < '0' || c > '9') return null;
            // At most 3 digits, so this cannot overflow. "010" reads as 10, not octal.
            int v = Integer.parseInt(p);
            if (v > 255) return null;
            raw[i] = (byte) v;
        }
        int a = raw[0] & 0xFF;
        // Unspecified, loopback, multicast and 240/4 (class E) are never a
        // door to someone's phone.
        if (a == 0 || a == 127 || a >= 224) return null;
        // With a 4-byte array this does no lookup, so the catch does not fire in practice.
        try { return InetAddress.getByAddress(raw); }
        catch (UnknownHostException e) { return null; }
    }

    private static String enc(String s) {
        try {
            // URLEncoder speaks form-encoding (space -> '+'); %20 is exact
            // everywhere.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) { throw new AssertionError(e); }
    }

    private static String dec(String s) {
        try {
            // A literal '+' stays a plus, never a space.
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return null; // e.g. a split %2 escape
        }
    }
}
