package com.torlarel.app;

import java.util.Locale;

/**
 * The two-language rule: every user-facing string is written in Indonesian
 * FIRST, then English, and resolved through t() at point of use. The
 * default follows the phone; init() applies a saved choice.
 */
final class Lang {
    /** True when the app should show English instead of Indonesian. */
    static boolean en = !isIndonesian(Locale.getDefault());

    private Lang() {}

    /**
     * The Indonesian text comes first, matching the two-language rule.
     */
    static String t(String id, String en) { return Lang.en ? en : id; }

    /** Resolve from the saved preference ("id"/"en"); null = follow system. */
    static void init(String saved) {
        // Any saved value other than "en", including "id", selects Indonesian.
        en = saved != null ? saved.equals("en")
                           : !isIndonesian(Locale.getDefault());
    }

    static boolean isIndonesian(Locale l) {
        // Java reports Indonesian as the legacy code "in" on many runtimes, so both codes are
        // checked.
        return "in".equals(l.getLanguage()) || "id".equals(l.getLanguage());
    }
}
