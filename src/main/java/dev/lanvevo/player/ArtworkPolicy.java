/*
 * Checks metadata addresses against fixed patterns: image accepts small posters and medium
 * backgrounds, backdrop only medium backgrounds, and source only movie or series JSON addresses.
 * Each check rejects null, caps the length and must match the whole string.
 */
package dev.lanvevo.player;

import java.util.regex.Pattern;

/** Allowlist for metadata artwork and metadata source addresses. */
final class ArtworkPolicy {
    /**
     * Identifiers are "tt" plus 7 to 10 digits; because matches() covers the whole string, no
     * query or extra path segment passes.
     */
    private static final Pattern IMAGE = Pattern.compile(
        "https://images\\.metahub\\.space/(?:poster/small|background/medium)/" +
            "tt[0-9]{7,10}/img");
    private static final Pattern BACKDROP = Pattern.compile(
        "https://images\\.metahub\\.space/background/medium/" +
            "tt[0-9]{7,10}/img");
    private static final Pattern SOURCE = Pattern.compile(
        "https://v3-cinemeta\\.strem\\.io/meta/(?:movie|series)/" +
            "tt[0-9]{7,10}\\.json");

    private ArtworkPolicy() {}

    static boolean image(String value) {
        return value != null && value.length() <= 512 && IMAGE.matcher(value).matches();
    }

    static boolean backdrop(String value) {
        return value != null && value.length() <= 512 &&
            BACKDROP.matcher(value).matches();
    }

    static boolean source(String value) {
        return value != null && value.length() <= 256 &&
            SOURCE.matcher(value).matches();
    }
}
