/*
 * Downloads one episode into its own job folder, named by a random 32-hex job id under the app's
 * private downloads folder, for OfflineMediaServer to serve. The first answer decides the kind: a
 * body whose header passes OfflineMediaPolicy.validMp4Header becomes video.mp4; an HLS playlist is
 * narrowed to one variant, refused when it uses a feature the offline path lacks, and stored as
 * stream.m3u8 with its segments and init maps under the names the server accepts. Every file is
 * fetched with the retries, delays and resume checks of DownloadRetry. record.json is written
 * last, so a job is served only once it is complete; a failed job folder is removed.
 */
package dev.lanvevo.player;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class EpisodeDownloader {
    /** percent runs from 0 to 100; 100 is sent once, when record.json is written. */
    interface Progress { void changed(String jobId, int percent); }
    /**
     * The three groups split an init-map line around its quoted URI, so the URI can be swapped and
     * the rest kept; for example, #EXT-X-MAP:URI="init.mp4",BYTERANGE="800@0" is stored as
     * #EXT-X-MAP:URI="map-00000.bin",BYTERANGE="800@0".
     */
    private static final Pattern MAP = Pattern.compile("(#EXT-X-MAP:.*URI=\")([^\"]+)(\".*)");
    /**
     * Parent of all job folders; each download makes one new folder directly under it.
     */
    private final File root;

    EpisodeDownloader(File root) { this.root = root; }

    File folder(String jobId) { return new File(root, jobId); }

    JSONObject download(String address, String title, Progress progress) throws Exception {
        // Sixteen random bytes give the 32 hex characters of the job id, so two jobs never share a
        // folder in practice, and mkdirs fails rather than reuse one.
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        String jobId = UpdateInstaller.hex(random);
        File folder = folder(jobId);
        if (!folder.mkdirs()) throw new IOException("Download-Ordner konnte nicht angelegt werden.");
        try {
            URL url = new URL(address);
            File first = new File(folder, "source.part");
            // The first answer is capped at 99 so that 100 is sent only once record.json exists.
            fetch(url, first, percent -> progress.changed(jobId, Math.min(99, percent)));
            byte[] head = new byte[12];
            int count;
            // readNBytes may return fewer than 12 bytes for a short body, so the real count is
            // passed on with the header.
            try (InputStream input = new FileInputStream(first)) { count = input.readNBytes(head, 0, head.length); }
            String kind = OfflineMediaPolicy.validMp4Header(head, count) ? "mp4" : "hls";
            if (kind.equals("mp4")) NativeCompat.atomicMove(first, new File(folder, "video.mp4"));
            else hls(url, text(first), folder, jobId, progress);
            // After the MP4 move nothing is left to delete; in the HLS case this removes the
            // stored playlist text.
            first.delete();
            JSONObject record = new JSONObject().put("jobId", jobId).put("status", "ready").put("mediaKind", kind)
                .put("title", title).put("source", address);
            // Written only after every media file is on disk, so a job that fails before this
            // point never gets a record.
            Files.write(new File(folder, "record.json").toPath(), record.toString().getBytes(StandardCharsets.UTF_8));
            progress.changed(jobId, 100);
            return new JSONObject().put("jobId", jobId).put("mediaKind", kind);
        } catch (Exception failure) {
            // Only files are removed, which is enough because every file of a job lies directly in
            // its folder; the folder itself can then be deleted as empty.
            File[] files = folder.listFiles();
            if (files != null) for (File file : files) file.delete();
            folder.delete();
            // The original failure is rethrown, so the caller sees the real cause and not the
            // cleanup.
            throw failure;
        }
    }

    private static String text(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static List<String> lines(String playlist) throws IOException {
        // Checked on the raw text before splitting, so a body that is neither an MP4 nor a
        // playlist fails here. This also runs again on a chosen variant.
        if (!playlist.startsWith("#EXTM3U")) throw new IOException("Weder MP4 noch HLS-Playlist.");
        if (OfflineMediaPolicy.hasUnsupportedHlsFeature(playlist)) throw new IOException("HLS-Funktion offline nicht unterstützt.");
        List<String> result = new ArrayList<>();
        // Lines are trimmed, so a tag or URI with surrounding spaces still matches the checks
        // below.
        for (String line : playlist.split("\\r?\\n")) result.add(line.trim());
        return result;
    }

    /** Stores the media playlist with local names, after its init maps and segments. */
    private static void hls(URL base, String playlist, File folder, String jobId, Progress progress) throws Exception {
        List<String> lines = lines(playlist);
        // A null result means the text is already a media playlist and is used as it is.
        String variant = OfflineMediaPolicy.selectHlsVariant(lines);
        if (variant != null) {
            // The variant is resolved against the first address, and base then moves to it, so
            // segment paths in the variant resolve against the variant's own location.
            base = new URL(base, variant);
            File part = new File(folder, "variant.part");
            fetch(base, part, percent -> {});
            // Going through lines again applies the same header and feature checks to the variant.
            lines = lines(text(part));
            part.delete();
        }
        int total = 0, done = 0, segments = 0, maps = 0;
        // Counts init maps and segment lines by the same rule the loop uses, so done reaches total
        // with the last file; for example, with one map and three segments, progress runs 24, 49,
        // 74 and 99.
        for (String line : lines) if (MAP.matcher(line).matches() || !line.isEmpty() && !line.startsWith("#")) total++;
        StringBuilder local = new StringBuilder();
        for (String line : lines) {
            Matcher map = MAP.matcher(line);
            boolean segment = !map.matches() && !line.isEmpty() && !line.startsWith("#");
            if (segment || map.matches()) {
                // Segments and maps keep separate counters with five-digit padding; for example,
                // the third segment is stored as segment-00002.bin and the first map as
                // map-00000.bin.
                String name = String.format(Locale.ROOT, segment ? "segment-%05d.bin" : "map-%05d.bin", segment ? segments++ : maps++);
                // Relative URIs in the playlist are resolved against base, the variant address
                // when one was chosen.
                fetch(new URL(base, segment ? line : map.group(2)), new File(folder, name), percent -> {});
                line = segment ? name : map.group(1) + name + map.group(3);
                // total is at least 1 here, since this line runs only for a line that was counted.
                progress.changed(jobId, ++done * 99 / total);
            }
            local.append(line).append('\n');
        }
        // A playlist with maps or tags but no media line fails here, and the caller then removes
        // the job folder.
        if (segments == 0) throw new IOException("HLS-Playlist ohne Segmente.");
        Files.write(new File(folder, "stream.m3u8").toPath(), local.toString().getBytes(StandardCharsets.UTF_8));
    }

    interface FileProgress { void changed(int percent); }

    /** GET into target; transient failures wait and retry, resuming where the validator allows. */
    private static void fetch(URL url, File target, FileProgress progress) throws Exception {
        // offset counts the bytes on disk for this target; total stays -1 while the length is
        // unknown.
        long offset = 0, total = -1;
        String validator = null;
        // The loop ends only by return after a complete body or by a rethrown failure.
        for (int attempt = 0; ; attempt++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(20_000);
                // Asking for the unencoded body keeps Content-Length and the Range offsets in the
                // same bytes as the file on disk.
                connection.setRequestProperty("Accept-Encoding", "identity");
                // A resume is asked for only when bytes were written and the server gave a
                // validator; otherwise the next attempt starts again from the first byte.
                boolean resume = offset > 0 && validator != null;
                if (resume) {
                    connection.setRequestProperty("Range", "bytes=" + offset + "-");
                    // If-Range makes the server send the whole body with 200 when the file has
                    // changed since the validator was taken.
                    connection.setRequestProperty("If-Range", validator);
                }
                int status = connection.getResponseCode();
                // Thrown inside the try so that the catch below can decide whether to wait and
                // retry.
                if (DownloadRetry.retryStatus(status)) throw new IOException("http-transient");
                // A 206 counts only when a range was asked for; without one it falls into the
                // failure below.
                boolean partial = resume && status == 206;
                if (status != 200 && !partial) throw new IOException("Download fehlgeschlagen: HTTP " + status);
                if (partial) total = DownloadRetry.resumedTotal(connection.getHeaderField("Content-Range"), offset, total, connection.getContentLengthLong());
                else {
                    // A full body starts over: offset is reset and the file is opened to overwrite
                    // rather than to append.
                    offset = 0;
                    total = connection.getContentLengthLong();
                    validator = DownloadRetry.validator(connection.getHeaderField("ETag"), connection.getHeaderField("Last-Modified"));
                }
                // The append flag follows partial, so a 206 continues the file and a 200 replaces
                // it.
                try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(target, partial)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                        offset += read;
                        // Progress is sent only with a known length; for example, 32768 of 65536
                        // bytes gives 50.
                        if (total > 0) progress.changed((int) (offset * 100 / total));
                    }
                } catch (IOException broken) { throw new DownloadRetry.NetworkFailure(broken); }
                // A body shorter or longer than the announced length is a failure; offset keeps
                // the bytes written, so a retry can resume from there.
                if (total >= 0 && offset != total) throw new IOException("length");
                return;
            } catch (Exception failure) {
                // The wait depends on the attempt number; a negative wait means no more attempts,
                // and the failure is rethrown.
                long wait = DownloadRetry.delay(attempt);
                if (!DownloadRetry.transientFailure(failure) || wait < 0) throw failure;
                Thread.sleep(wait);
            } finally { connection.disconnect(); }
        }
    }
}
