/*
 * Downloads a cover image and returns it as a base64 data URL under "dataUrl". fetch first runs
 * allowed, then sends a GET without following redirects. It requires status 200, caps the body at
 * MAX bytes and the read time at 20 seconds. raster must then confirm that the declared type and
 * the leading bytes agree. Any failed check throws IOException with a German message.
 */
package dev.lanvevo.player;

import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

/** Fetches allowlisted raster covers without redirects, bounded in size and time. */
final class CoverFetcher {
    static final int MAX = 2_000_000;

    static boolean allowed(String value) {
        try {
            // A null value throws inside the try and is caught, giving false.
            if (value.length() > 512 || value.chars().anyMatch(c -> Character.isWhitespace(c) || Character.isISOControl(c))) return false;
            // Metadata image URLs are accepted early; every other URL must be plain http with no
            // port, user info or fragment.
            if (ArtworkPolicy.image(value)) return true;
            URI uri = new URI(value); String host = uri.getHost(); String query = uri.getRawQuery();
            if (!"http".equals(uri.getScheme()) || uri.getUserInfo() != null || uri.getPort() != -1 ||
                uri.getFragment() != null || !Objects.equals(host, uri.getRawAuthority())) return false;
            // The query may be absent or exactly one format parameter naming webp, jpg or png.
            if (query != null && !query.matches("format=(webp|jpg|png)")) return false;
            String path = uri.getRawPath();
            // Each of the two fixed hosts has its own path pattern; the last segment must be 1 to
            // 160 letters, digits, underscores or hyphens.
            if ("203.0.113.10".equals(host))
                return path.matches("/img/(?:logo/logo-(?:md|sm)|poster/tile|hero/hero-sx2160|backdrop/(?:tile|hero-sx(?:720|1080|1440|2160)))/[A-Za-z0-9_-]{1,160}");
            return "203.0.113.20".equals(host) &&
                path.matches("/media/images/(?:channel/(?:desktop|thumb)|backdrop/(?:hero-mobile|tile-md))/[A-Za-z0-9_-]{1,160}");
        } catch (Exception ignored) { return false; }
    }

    static String raster(String type, byte[] body) {
        // Parameters such as a charset are cut off; a null type becomes "", which matches no image
        // type.
        String mime = type == null ? "" : type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        // A JPEG body must start with the bytes FF D8 FF.
        if ("image/jpeg".equals(mime) && body.length >= 3 &&
            (body[0] & 255) == 0xff && (body[1] & 255) == 0xd8 && (body[2] & 255) == 0xff) return mime;
        // A PNG body must start with the standard 8-byte PNG signature.
        if ("image/png".equals(mime) && body.length >= 8 &&
            Arrays.equals(Arrays.copyOf(body, 8), new byte[] {
                (byte) 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a }))
            return mime;
        // A WebP body needs "RIFF" at offset 0 and "WEBP" at offset 8; the size field in bytes 4
        // to 7 is not checked.
        if ("image/webp".equals(mime) && body.length >= 12 &&
            new String(body, 0, 4, StandardCharsets.US_ASCII).equals("RIFF") &&
            new String(body, 8, 4, StandardCharsets.US_ASCII).equals("WEBP")) return mime;
        return null;
    }

    static JSONObject fetch(String value) throws Exception {
        if (!allowed(value)) throw new IOException("Cover-Adresse nicht freigegeben.");
        HttpURLConnection conn = (HttpURLConnection) new URL(value).openConnection();
        conn.setInstanceFollowRedirects(false); conn.setConnectTimeout(10_000); conn.setReadTimeout(15_000);
        conn.setRequestProperty("Accept", "image/webp,image/png,image/jpeg");
        conn.setRequestProperty("User-Agent", "Lanvevo-Covers/0.3.1");
        try {
            // An unknown length of -1 passes here; the streaming cap below still limits the body.
            if (conn.getResponseCode() != 200 || conn.getContentLengthLong() > MAX) throw new IOException("Cover-Antwort nicht freigegeben.");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The deadline is checked only between reads; a single stalled read is bounded by the
            // 15-second read timeout.
            long deadline = SystemClock.elapsedRealtime() + 20_000L;
            try (InputStream input = conn.getInputStream()) {
                byte[] buffer = new byte[16384]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before writing, so the buffer never exceeds MAX.
                    if (output.size() + read > MAX || SystemClock.elapsedRealtime() > deadline) throw new IOException("Cover zu groß oder zu langsam.");
                    output.write(buffer, 0, read);
                }
            }
            byte[] body = output.toByteArray();
            String mime = raster(conn.getContentType(), body);
            if (mime == null) throw new IOException("Cover ist kein freigegebenes Rasterbild.");
            return new JSONObject().put("dataUrl", "data:" + mime + ";base64," + Base64.encodeToString(body, Base64.NO_WRAP));
        } finally { conn.disconnect(); }
    }
}
