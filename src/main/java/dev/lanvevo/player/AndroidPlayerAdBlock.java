/*
 * Keeps an in-memory set of blocked hostnames, loaded once from an asset, and answers WebView
 * requests for those hosts with an empty 204 response. init reads the asset under a byte cap and
 * hands the text to install. install validates every line, drops hosts under the allowed suffixes
 * and publishes the result by swapping a volatile reference. blocked parses a URL and returns
 * false for non-HTTP(S) URLs, allowed hosts or any parse failure. Otherwise it walks the host's
 * dot-separated suffixes against the current set.
 */
package dev.lanvevo.player;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/** Host-suffix guard for known tracking and ad hosts; playback hosts stay allowed.
 * The host list is UTF-8 text with one lowercase ASCII hostname per line. */
public final class AndroidPlayerAdBlock {
    /**
     * Starts empty, so nothing is blocked until an install succeeds; the set is replaced whole and
     * never mutated, so a reader sees either the old set or the new one.
     */
    private static volatile Set<String> hosts = Collections.emptySet();
    /**
     * Set only after a successful install, so a failed load lets a later init call try again.
     */
    private static boolean initialized;
    private static final int MAX_HOSTS = 20000, MAX_BYTES = 2_000_000;
    /**
     * One DNS label: 1 to 63 lowercase letters, digits or hyphens, not starting or ending with a
     * hyphen.
     */
    private static final Pattern LABEL = Pattern.compile("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?");
    // Playback, provider, CDN and CAPTCHA hosts must never become blockable by accident.
    private static final String[] ALLOWED = {
        "localhost", "appassets.androidplatform.net", "lanvevo-player.example", "cloudflare.com", "cloudflare.net",
        "hcaptcha.com", "recaptcha.net", "google.com", "gstatic.com", "aniworld.to", "aniwatch.co.at",
        "voe.sx", "vidmoly.to", "vidmoly.net", "filemoon.sx", "doodstream.com", "dood.to", "dood.wf",
        "mixdrop.co"
    };

    private AndroidPlayerAdBlock() {}

    public static synchronized void init(Context context) {
        if (initialized) return;
        // Any failure, including a missing asset, an oversized file or an invalid list, is
        // swallowed and leaves the previous set in place.
        try (InputStream input = context.getAssets().open("adblock-hosts.txt")) {
            ByteArrayOutputStream array = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192]; int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked before writing, so the buffer never grows past MAX_BYTES.
                if (array.size() + read > MAX_BYTES) throw new IOException("Host list bound");
                array.write(buffer, 0, read);
            }
            install(new String(array.toByteArray(), StandardCharsets.UTF_8));
            initialized = true;
        } catch (Exception ignored) {}
    }

    static synchronized void install(String text) {
        // This cap counts characters of the decoded text, not bytes.
        if (text.length() > MAX_BYTES) throw new IllegalArgumentException("Host list bound");
        HashSet<String> copy = new HashSet<>();
        for (String line : text.split("\\r?\\n")) {
            String host = line.trim();
            if (host.isEmpty() || host.startsWith("#")) continue;
            // One invalid line rejects the whole list, and the set installed before stays active.
            if (!validHost(host)) throw new IllegalArgumentException("Invalid host list");
            // Allowed hosts are dropped silently rather than rejected, and the MAX_HOSTS cap
            // counts only the hosts kept.
            if (!allowed(host)) copy.add(host);
            if (copy.size() > MAX_HOSTS) throw new IllegalArgumentException("Host list bound");
        }
        // A list that holds only comments or allowed hosts is rejected as well.
        if (copy.isEmpty()) throw new IllegalArgumentException("Empty host list");
        hosts = Collections.unmodifiableSet(copy);
    }

    private static boolean validHost(String host) {
        if (host.length() > 253 || !host.equals(host.toLowerCase(Locale.ROOT)) ||
            host.indexOf('.') < 0) return false;
        // The -1 limit keeps empty labels, so "a..b" or a trailing dot fails the LABEL match.
        for (String label : host.split("\\.", -1)) if (!LABEL.matcher(label).matches()) return false;
        return true;
    }

    private static boolean boundary(String host, String allowedHost) {
        // The dot prefix means "cdn.cloudflare.com" matches "cloudflare.com" but "xcloudflare.com"
        // does not.
        return host.equals(allowedHost) || host.endsWith("." + allowedHost);
    }

    private static boolean allowed(String host) {
        // Loopback literals can never pass validHost; this check covers them when blocked asks.
        if (host.equals("127.0.0.1") || host.equals("::1") || host.equals("[::1]")) return true;
        for (String allowedHost : ALLOWED) if (boundary(host, allowedHost)) return true;
        return false;
    }

    /** Returns true only for an HTTP(S) host covered by a known ad/tracker domain. */
    public static boolean blocked(String rawUrl) {
        // Null, oversized URLs and URLs with spaces or control characters are passed through
        // unblocked.
        if (rawUrl == null || rawUrl.length() > 16384 || rawUrl.chars().anyMatch(c -> c <= 32 || c == 127)) return false;
        try {
            URI uri = new URI(rawUrl);
            String scheme = uri.getScheme(), rawHost = uri.getHost();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme) || rawHost == null) return false;
            String host = rawHost.toLowerCase(Locale.ROOT);
            // A trailing root dot is removed, so "ads.example." matches a list entry
            // "ads.example".
            if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
            if (allowed(host)) return false;
            // The volatile is read once, so a concurrent install cannot switch sets partway
            // through the walk.
            Set<String> current = hosts; String candidate = host;
            // For "a.ads.example" this checks "a.ads.example", then "ads.example", then "example",
            // and stops once no dot remains.
            while (true) {
                if (current.contains(candidate)) return true;
                int dot = candidate.indexOf('.');
                if (dot < 0) return false;
                candidate = candidate.substring(dot + 1);
            }
        } catch (Exception ignored) { return false; }
    }

    /** Deliberately empty: the denylist is applied natively, not by a WebView script. */
    public static String scriptConfig() {
        return "window.__LANVEVO_AD_HOSTS__=[];";
    }

    /** Returns an immediate empty response for a blocked request. */
    public static WebResourceResponse responseIfBlocked(WebResourceRequest request) {
        // Returning null lets the WebView load the request normally.
        if (request == null || !blocked(request.getUrl().toString())) return null;
        return new WebResourceResponse("text/plain", "UTF-8", 204, "No Content",
            Collections.singletonMap("Cache-Control", "no-store"),
            new ByteArrayInputStream(new byte[0]));
    }
}
