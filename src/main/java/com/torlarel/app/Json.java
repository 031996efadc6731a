package com.torlarel.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The little JSON the page and the gateway speak: built in key order, parsed into maps and lists. */
final class Json {
    private Json() {}

    /** An object whose first key is "t", the event the page tells events apart by. */
    static Obj obj(String t) {
        return new Obj().put("t", t);
    }

    static final class Obj {
        private final StringBuilder b = new StringBuilder("{");

        private Obj key(String key) {
            if (b.length() > 1) b.append(',');
            quote(b, key);
            b.append(':');
            return this;
        }

        Obj put(String key, String value) {
            key(key);
            if (value == null) b.append("null");
            else quote(b, value);
            return this;
        }

        Obj put(String key, long value) { key(key).b.append(value); return this; }

        /** A number JSON cannot hold (NaN, infinity) is written as null. */
        Obj put(String key, double value) {
            key(key).b.append(Double.isNaN(value) || Double.isInfinite(value) ? "null" : Double.toString(value));
            return this;
        }

        Obj put(String key, boolean value) { key(key).b.append(value); return this; }

        /** A value that is already JSON. */
        Obj raw(String key, String json) { key(key).b.append(json); return this; }

        @Override public String toString() { return b + "}"; }
    }

    /** A JSON array of items that are already JSON. */
    static String list(List<String> items) {
        StringBuilder b = new StringBuilder("[");
        for (String item : items) {
            if (b.length() > 1) b.append(',');
            b.append(item);
        }
        return b.append(']').toString();
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    // Other control characters, and the two line separators JavaScript once refused.
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        b.append('"');
    }

    static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof String ? (String) v : null;
    }

    static boolean bool(Map<String, Object> m, String key) {
        return Boolean.TRUE.equals(m.get(key));
    }

    static double num(Map<String, Object> m, String key, double otherwise) {
        Object v = m.get(key);
        return v instanceof Double ? (Double) v : otherwise;
    }

    /** Objects as insertion-ordered maps, arrays as lists, numbers as Double; malformed text throws. */
    static Object parse(String text) {
        Parser p = new Parser(text);
        Object v = p.value();
        p.space();
        if (p.at < text.length()) throw p.bad();
        return v;
    }

    private static final class Parser {
        private final String s;
        private int at;

        Parser(String s) { this.s = s; }

        IllegalArgumentException bad() {
            return new IllegalArgumentException("bad JSON at " + at);
        }

        void space() {
            while (at < s.length() && Character.isWhitespace(s.charAt(at))) at++;
        }

        char next() {
            if (at >= s.length()) throw bad();
            return s.charAt(at++);
        }

        void expect(char c) {
            space();
            if (next() != c) throw bad();
        }

        Object value() {
            space();
            if (at >= s.length()) throw bad();
            char c = s.charAt(at);
            if (c == '{') return object();
            if (c == '[') return array();
            if (c == '"') return string();
            if (s.startsWith("true", at)) { at += 4; return Boolean.TRUE; }
            if (s.startsWith("false", at)) { at += 5; return Boolean.FALSE; }
            if (s.startsWith("null", at)) { at += 4; return null; }
            return number();
        }

        /** Steps over a comma, if one comes next. */
        boolean comma() {
            space();
            if (at >= s.length() || s.charAt(at) != ',') return false;
            at++;
            return true;
        }

        Map<String, Object> object() {
            Map<String, Object> m = new LinkedHashMap<>();
            at++;
            space();
            if (at < s.length() && s.charAt(at) == '}') { at++; return m; }
            do {
                space();
                if (at >= s.length() || s.charAt(at) != '"') throw bad();
                String key = string();
                expect(':');
                m.put(key, value());
            } while (comma());
            expect('}');
            return m;
        }

        List<Object> array() {
            List<Object> l = new ArrayList<>();
            at++;
            space();
            if (at < s.length() && s.charAt(at) == ']') { at++; return l; }
            do {
                l.add(value());
            } while (comma());
            expect(']');
            return l;
        }

        String string() {
            at++;
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') return b.toString();
                if (c < 0x20) throw bad();
                if (c != '\\') { b.append(c); continue; }
                c = next();
                switch (c) {
                    case '"': case '\\': case '/': b.append(c); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u':
                        if (at + 4 > s.length()) throw bad();
                        try {
                            b.append((char) Integer.parseInt(s.substring(at, at + 4), 16));
                        } catch (NumberFormatException e) {
                            throw bad();
                        }
                        at += 4;
                        break;
                    default: throw bad();
                }
            }
        }

        Double number() {
            int start = at;
            while (at < s.length() && "+-0123456789.eE".indexOf(s.charAt(at)) >= 0) at++;
            try {
                return Double.valueOf(s.substring(start, at));
            } catch (NumberFormatException e) {
                throw bad();
            }
        }
    }
}
