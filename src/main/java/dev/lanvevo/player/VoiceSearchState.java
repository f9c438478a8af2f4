/*
 * Hands out request codes 24,576 to 28,671, one at a time and never reused, and cleans recognizer
 * text. begin yields -1 while a request is active or after all 4,096 codes are spent; clear frees
 * the slot and returns the old code.
 */
package dev.lanvevo.player;

import java.util.List;

/** Small state machine for voice search request codes and recognizer results. */
final class VoiceSearchState {
    static final int FIRST_CODE = 24_576;
    static final int LAST_CODE = 28_671;
    static final int MAX_TEXT = 512;
    private int next = FIRST_CODE;
    private int active = -1;

    static boolean validId(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{8,96}");
    }

    int begin() {
        if (active != -1 || next > LAST_CODE) return -1;
        active = next;
        next++;
        return active;
    }

    boolean busy() { return active != -1; }
    /**
     * The lower bound keeps the idle value -1 from ever being accepted.
     */
    boolean accepts(int code) { return active == code && code >= FIRST_CODE; }
    int clear() {
        int result = active;
        active = -1;
        return result;
    }

    static String firstHypothesis(List<String> values) {
        if (values == null) return null;
        // At most the first ten hypotheses are checked; the first non-blank one after cleaning
        // wins.
        for (int i = 0, limit = Math.min(values.size(), 10); i < limit; i++) {
            String value = values.get(i);
            if (value == null) continue;
            String clean = value.replaceAll("[\\p{Cc}\\p{Cf}]", " ").trim();
            if (!clean.isEmpty()) {
                int length = Math.min(clean.length(), MAX_TEXT);
                // Cutting at 512 must not split a surrogate pair, so a trailing high surrogate is
                // dropped.
                if (length < clean.length() && Character.isHighSurrogate(clean.charAt(length - 1))) length--;
                return clean.substring(0, length);
            }
        }
        return null;
    }
}
