package com.torlarel.app;

/** Modified UTF-8 byte budgeting, counted the way DataOutputStream.writeUTF encodes. */
final class Utf {
    private Utf() {
    }

    /** Truncates to a byte budget, ending in an ellipsis, without splitting surrogate pairs. */
    static String fit(String value, int maxBytes) {
        if (length(value) <= maxBytes) {
            return value;
        }
        int end = value.length();
        // Each pass re-measures the prefix plus the three-byte ellipsis; when even one char cannot
        // fit, end reaches 0 and only the ellipsis remains.
        while (end > 0 && length(value.substring(0, end)) + length("\u2026") > maxBytes) {
            end--;
            if (end > 0 && Character.isLowSurrogate(value.charAt(end))) {
                end--;
            }
        }
        return value.substring(0, end) + "\u2026";
    }

    static int length(String value) {
        int bytes = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            bytes += c >= 0x01 && c <= 0x7f ? 1 : c <= 0x7ff ? 2 : 3;
        }
        return bytes;
    }
}
