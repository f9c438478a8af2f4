/*
 * Checks downloaded media before offline use. validMp4Header is a quick MP4 signature test, and
 * hasUnsupportedHlsFeature is a filter for HLS tags the offline path rejects. selectHlsVariant
 * chooses the master-playlist variant to fetch, keeping only stream entries without separate
 * audio, subtitle or video renditions and picking the tallest resolution up to 1080.
 */
package dev.lanvevo.player;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OfflineMediaPolicy {
    /**
     * Captures width and height from a RESOLUTION attribute. The pattern is anchored at the list
     * start or a comma, so an attribute whose name merely ends in RESOLUTION does not match.
     */
    private static final Pattern RESOLUTION = Pattern.compile(
        "(?:^|,)\\s*RESOLUTION=([0-9]+)x([0-9]+)(?:,|$)"
    );
    private static final Pattern AUDIO = Pattern.compile(
        "(?:^|,)\\s*AUDIO=\"[^\"]+\""
    );

    private OfflineMediaPolicy() {}

    /**
     * Requires a 12-byte prefix with the ASCII box type ftyp at offsets 4 to 7, where the first
     * box of an MP4 file names its type.
     */
    static boolean validMp4Header(byte[] bytes, int count) {
        return bytes != null
            && count >= 12
            && bytes.length >= 12
            && "ftyp".equals(new String(bytes, 4, 4, StandardCharsets.US_ASCII));
    }

    /**
     * A null playlist counts as unsupported, so callers treat missing text the same as a rejected
     * feature.
     */
    static boolean hasUnsupportedHlsFeature(String playlist) {
        return playlist == null
            || playlist.contains("#EXT-X-KEY")
            || playlist.contains("#EXT-X-SESSION-KEY")
            || playlist.contains("#EXT-X-BYTERANGE")
            || playlist.contains("#EXT-X-I-FRAME-STREAM-INF");
    }

    static String selectHlsVariant(List<String> lines) throws IOException {
        int bestHeight = -1;
        String bestVariant = null;
        for (int index = 0; index < lines.size(); index++) {
            String line = lines.get(index);
            if (!line.startsWith("#EXT-X-STREAM-INF:")
                || AUDIO.matcher(line.substring("#EXT-X-STREAM-INF:".length())).find()
                || line.contains("SUBTITLES=")
                || line.contains("VIDEO=")) continue;
            // An accepted stream entry must be followed by a URI line; a missing line, or another
            // tag there, aborts the whole selection.
            if (index + 1 >= lines.size() || lines.get(index + 1).startsWith("#")) throw new IOException("playlist");
            Matcher matcher = RESOLUTION.matcher(line.substring("#EXT-X-STREAM-INF:".length()));
            if (!matcher.find()) continue;
            try {
                int height = Integer.parseInt(matcher.group(2));
                int width = Integer.parseInt(matcher.group(1));
                // Heights above 1080 are skipped. With variants of 720, 1080 and 2160, the URI of
                // the 1080 entry is returned, and the strict greater-than keeps the first of
                // equally tall variants.
                if (width <= 0 || height <= 0 || height > 1080) continue;
                if (height > bestHeight) {
                    bestHeight = height;
                    bestVariant = lines.get(index + 1);
                }
            } catch (NumberFormatException ignored) {}
        }
        if (bestHeight >= 0) return bestVariant;
        // If stream entries exist but none qualified, quality is thrown; a playlist with no stream
        // entries at all returns null.
        if (lines.stream().anyMatch(line -> line.startsWith("#EXT-X-STREAM-INF:"))) {
            throw new IOException("quality");
        }
        return null;
    }
}
