/*
 * Decides whether an http URI may be used for a metadata request. It never allows one in
 * development mode, and otherwise allows only two fixed IP hosts written without port or user
 * info, with no fragment. The query may hold at most one q and one term parameter, and the path
 * must fit the pattern for that host.
 */
package dev.lanvevo.player;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;

public final class NativeSourcePolicy {
    private NativeSourcePolicy() {}

    public static boolean httpMetadataAllowed(URI target, boolean development) {
        if (development
            || !"http".equals(target.getScheme())
            || target.getUserInfo() != null
            || target.getPort() != -1
            || target.getFragment() != null) return false;
        String host = target.getHost();
        if (!"45.10.243.23".equals(host) && !"186.2.175.5".equals(host)) return false;
        // Requiring the raw authority to equal the host rejects any port or user-info text,
        // including an empty port such as "host:", which getPort reports as -1.
        if (!host.equals(target.getRawAuthority())) return false;
        String query = target.getRawQuery();
        if (query != null && !query.isEmpty()) {
            if (query.length() > 2048) return false;
            Set<String> keys = new HashSet<>();
            // The -1 limit keeps empty tokens, so a query such as q=a& yields an empty name and is
            // rejected.
            for (String token : query.split("&", -1)) {
                String[] part = token.split("=", 2);
                try {
                    String name = URLDecoder.decode(part[0], "UTF-8");
                    String value = part.length == 2 ? URLDecoder.decode(part[1], "UTF-8") : "";
                    if (!("q".equals(name) || "term".equals(name)) || !keys.add(name)
                        || value.codePointCount(0, value.length()) > 512
                        || value.codePoints().anyMatch(Character::isISOControl)) return false;
                } catch (Exception error) {
                    return false;
                }
            }
        }
        String path = target.getRawPath();
        // Each host has its own path grammar: /search or /movies/some-title for the first host,
        // and /serie/name/staffel-2/episode-3 for the second. A bare / matches both.
        return path.matches("45.10.243.23".equals(host)
            ? "/(?:search|movies/[a-z0-9]+(?:-[a-z0-9]+)*)?"
            : "/(?:suche|serie/[a-z0-9]+(?:-[a-z0-9]+)*(?:/staffel-[1-9][0-9]*(?:/episode-[1-9][0-9]*)?)?)?");
    }
}
