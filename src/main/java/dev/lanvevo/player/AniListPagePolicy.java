/*
 * Decides whether a URL may be opened as an AniList page. Two fixed pages are accepted as-is.
 * Otherwise the URL must be an OAuth authorize URL whose query has exactly four distinct
 * parameters with the expected values; malformed input or any parse exception gives false.
 */
package dev.lanvevo.player;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;

/** Navigation allowlist for AniList pages. */
final class AniListPagePolicy {
    static boolean allowed(String value) {
        if ("https://anilist.co/settings/developer".equals(value) ||
            "https://docs.anilist.co/guide/auth/".equals(value)) return true;
        // The prefix check fixes the scheme, host and path start before any parsing happens.
        if (value == null || value.length() > 2048 ||
            value.chars().anyMatch(c -> Character.isWhitespace(c) || Character.isISOControl(c)) ||
            !value.startsWith("https://anilist.co/api/v2/oauth/authorize?")) return false;
        try {
            URI uri = new URI(value);
            if (uri.getFragment() != null || !"/api/v2/oauth/authorize".equals(uri.getRawPath())) return false;
            HashMap<String, String> parameters = new HashMap<>();
            String query = uri.getRawQuery(), pairs[] = query.split("&", -1);
            // Splitting with -1 keeps empty pieces, so a doubled or trailing "&" changes the count
            // and fails.
            if (pairs.length != 4) return false;
            for (String pair : pairs) {
                String[] parts = pair.split("=", 2);
                // put returns the earlier value, so a parameter name that repeats after decoding
                // rejects the URL.
                if (parts.length != 2 || parameters.put(
                    URLDecoder.decode(parts[0], "UTF-8"),
                    URLDecoder.decode(parts[1], "UTF-8")) != null) return false;
            }
            // client_id must be 1 to 20 digits, and state 16 to 512 letters, digits, underscores
            // or hyphens.
            return parameters.size() == 4 &&
                parameters.getOrDefault("client_id", "").matches("[0-9]{1,20}") &&
                "code".equals(parameters.get("response_type")) &&
                "https://lanvevo-player.example/integrations/anilist/callback".equals(parameters.get("redirect_uri")) &&
                parameters.getOrDefault("state", "").matches("[A-Za-z0-9_-]{16,512}");
        } catch (Exception ignored) {
            return false;
        }
    }
}
