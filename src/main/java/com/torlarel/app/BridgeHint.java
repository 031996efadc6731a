package com.torlarel.app;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Suggests someone heard nearby who is not in the group.
 * - A person is forgotten HEARD_MS after last heard.
 * - A snoozed person is not suggested again for SNOOZE_MS.
 */
final class BridgeHint {
    static final long EVERY_MS = 60_000L;
    static final long HEARD_MS = 3 * 60_000L;
    static final long SNOOZE_MS = 30 * 60_000L;
    static final int MAX_HEARD = 50;

    private static final class Heard {
        long at;
        boolean inGroup;
    }

    private final Map<String, Heard> heard = new HashMap<>();
    private final Map<String, Long> snoozed = new HashMap<>();

    /**
     * Blank names are ignored. A new name is added only if fewer than MAX_HEARD remain after
     * expired entries are forgotten. Names already tracked always refresh.
     */
    void heard(String name, boolean inGroup, long now) {
        if (name == null || name.trim().isEmpty()) return;
        Heard h = heard.get(name);
        if (h == null) {
            forget(now);
            if (heard.size() >= MAX_HEARD) return;
            h = new Heard();
            heard.put(name, h);
        }
        h.at = now;
        h.inGroup = inGroup;
    }

    /** The most recently heard candidate outside the group, or null. */
    String suggest(String me, Collection<String> importing, long now) {
        forget(now);
        String pick = null;
        long best = Long.MIN_VALUE;
        for (Map.Entry<String, Heard> e : heard.entrySet()) {
            String name = e.getKey();
            Heard h = e.getValue();
            // importing must not be null; me may be.
            if (h.inGroup || name.equals(me) || importing.contains(name)) continue;
            Long until = snoozed.get(name);
            if (until != null && now < until) continue;
            // The comparison is strictly greater, so on equal times whichever entry the HashMap
            // yields first wins.
            if (h.at > best) {
                best = h.at;
                pick = name;
            }
        }
        return pick;
    }

    /** Hides this person from suggestions for SNOOZE_MS. */
    void snooze(String name, long now) {
        // A later snooze replaces the earlier end time.
        snoozed.put(name, now + SNOOZE_MS);
    }

    /** Forgets everyone heard; snoozes stay. */
    void clear() { heard.clear(); }

    private void forget(long now) {
        for (Iterator<Heard> it = heard.values().iterator(); it.hasNext(); )
            if (now - it.next().at > HEARD_MS) it.remove();
        // A snooze ends at exactly its end time, matching the now < until test in suggest.
        for (Iterator<Long> it = snoozed.values().iterator(); it.hasNext(); )
            if (now >= it.next()) it.remove();
    }
}
