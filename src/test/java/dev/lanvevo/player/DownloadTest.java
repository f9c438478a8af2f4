package dev.lanvevo.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;

/** Episode downloads from the stand-in source and their offline playback through OfflineMediaServer. */
public class DownloadTest extends AppTest {
    /**
     * The path must begin with "/" because it is appended directly after the port.
     */
    private String source(String path) { return "http://127.0.0.1:" + server.port() + path; }

    /**
     * The seed 7 makes the bytes the same on every run, so a downloaded copy can be compared byte
     * for byte. The first 12 bytes are then overwritten with an ftyp box header, so the body
     * starts like an MP4; ISO_8859_1 maps each char to exactly one byte. A size below 12 makes
     * arraycopy throw.
     */
    private static byte[] mp4(int size) {
        byte[] body = new byte[size];
        new Random(7).nextBytes(body);
        System.arraycopy("\0\0\0\u0018ftypisom".getBytes(StandardCharsets.ISO_8859_1), 0, body, 0, 12);
        return body;
    }

    /**
     * The status is asserted before reading, so a refused offline file fails right here instead of
     * returning an error body.
     */
    private static byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream input = connection.getInputStream()) { return input.readAllBytes(); }
    }

    /**
     * The JSON is built by string concatenation, so the path must not contain quotes or
     * backslashes.
     */
    private JSONObject download(String path) throws Exception {
        String request = id();
        bridge().download(request, "{\"url\":\"" + source(path) + "\",\"title\":\"Folge 1\"}");
        return (JSONObject) value(request);
    }

    /**
     * Besides returning the address, this checks that the activity loaded it and that pageAllowed
     * accepts it; anMp4IsDownloadedAndPlaysOffline shows the permission is withdrawn again after
     * back.
     */
    private String playOffline(String jobId) throws Exception {
        String request = id();
        bridge().playOffline(request, jobId);
        String url = (String) value(request);
        assertEquals(url, lastPage());
        assertTrue(activity.pageAllowed(url));
        return url;
    }

    private File downloads() { return new File(activity.getFilesDir(), "downloads"); }

    /**
     * player.html points at video.mp4 by a relative src, so swapping the file name in the page
     * address yields the video address. After back, the home page is loaded and the offline page
     * is refused again.
     */
    @Test public void anMp4IsDownloadedAndPlaysOffline() throws Exception {
        byte[] video = mp4(300_000);
        serve("127.0.0.1", "media/folge-1.mp4", video);
        JSONObject job = download("/media/folge-1.mp4");
        assertEquals("mp4", job.getString("mediaKind"));
        String jobId = job.getString("jobId");
        assertEquals(100, event("download", "\"ready\"").getInt("percent"));
        // record.json sits in a folder named after the jobId and must already say ready once the
        // ready event has arrived.
        JSONObject record = new JSONObject(new String(java.nio.file.Files.readAllBytes(
            new File(new File(downloads(), jobId), "record.json").toPath()), StandardCharsets.UTF_8));
        assertEquals("ready", record.getString("status"));

        String page = playOffline(jobId);
        assertTrue(new String(get(page), StandardCharsets.UTF_8).contains("v.src='video.mp4'"));
        assertArrayEquals(video, get(page.replace("player.html", "video.mp4")));
        activity.onBackPressed();
        assertEquals(MainActivity.HOME, lastPage());
        assertFalse(activity.pageAllowed(page));
    }

    /**
     * The master playlist offers a 720p and a 2160p variant. Because no request contains "uhd",
     * only the lower variant is fetched. This download starts from the player's own control, not
     * from the bridge.
     */
    @Test public void anHlsStreamFromThePlayerIsDownloadedAndPlaysOffline() throws Exception {
        serve("127.0.0.1", "hls/master.m3u8", ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=900000,RESOLUTION=1280x720\nlow/index.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=9000000,RESOLUTION=3840x2160\nuhd/index.m3u8\n").getBytes(StandardCharsets.UTF_8));
        serve("127.0.0.1", "hls/low/index.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-MAP:URI=\"init.mp4\"\n"
            + "#EXTINF:6.0,\na.m4s\n#EXTINF:6.0,\nb.m4s\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        serve("127.0.0.1", "hls/low/init.mp4", mp4(100));
        serve("127.0.0.1", "hls/low/a.m4s", new byte[] {1, 2, 3});
        serve("127.0.0.1", "hls/low/b.m4s", new byte[] {4, 5});
        prepared(play("{\"url\":\"" + source("/hls/master.m3u8") + "\",\"title\":\"Folge 2\"}"), 1_440_000);
        control("Folge herunterladen").performClick();
        String jobId = event("download", "\"ready\"").getString("jobId");
        assertFalse(server.requests.toString().contains("uhd"));

        String page = playOffline(jobId);
        assertTrue(new String(get(page), StandardCharsets.UTF_8).contains("hls.min.js"));
        // The offline playlist keeps the tags but renames the init map to map-00000.bin and the
        // segments to numbered files in playlist order, so b.m4s becomes segment-00001.bin and
        // still holds {4, 5}.
        assertEquals("#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-MAP:URI=\"map-00000.bin\"\n#EXTINF:6.0,\nsegment-00000.bin\n"
            + "#EXTINF:6.0,\nsegment-00001.bin\n#EXT-X-ENDLIST\n", new String(get(page.replace("player.html", "stream.m3u8")), StandardCharsets.UTF_8));
        assertArrayEquals(new byte[] {4, 5}, get(page.replace("player.html", "segment-00001.bin")));
        // The script is only served for HLS jobs; the MP4 job in
        // theOfflineServerServesOnlyItsReadyJobAndValidRanges gets 404 for it.
        assertTrue(get(page.replace("player.html", "hls.min.js")).length > 100_000);
    }

    /**
     * Three requests are expected: one answered with 503, one cut off after 50 000 bytes, and one
     * that resumes with Range bytes=50000-. The saved file must still equal all 200 000 source
     * bytes.
     */
    @Test public void failuresAreRetriedAndABrokenTransferResumes() throws Exception {
        byte[] video = mp4(200_000);
        serve("127.0.0.1", "media/folge-1.mp4", video);
        server.failNext("/media/folge-1.mp4", 503);
        server.cutNext("/media/folge-1.mp4", 50_000);
        String jobId = download("/media/folge-1.mp4").getString("jobId");
        assertEquals(3, server.requests.size());
        assertTrue(server.requests.get(2).endsWith("bytes=50000-"));
        assertArrayEquals(video, java.nio.file.Files.readAllBytes(new File(new File(downloads(), jobId), "video.mp4").toPath()));
    }

    /**
     * Causes of refusal: an AES-128 key tag, an HTML body, only a 2160p variant (message
     * "quality") and a 404. Four requests for four cases show that none of these is retried,
     * unlike the 503 above, and the empty downloads folder shows that no job folder is left
     * behind.
     */
    @Test public void unusableSourcesAreRefusedAndLeaveNoJob() throws Exception {
        serve("127.0.0.1", "hls/secret.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k\"\n#EXTINF:6,\na.ts\n".getBytes(StandardCharsets.UTF_8));
        serve("127.0.0.1", "page.html", "<html>".getBytes(StandardCharsets.UTF_8));
        serve("127.0.0.1", "hls/sharp.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:RESOLUTION=3840x2160\nuhd.m3u8\n".getBytes(StandardCharsets.UTF_8));
        String[][] cases = {
            {"/hls/secret.m3u8", "HLS-Funktion offline nicht unterstützt."},
            {"/page.html", "Weder MP4 noch HLS-Playlist."},
            {"/hls/sharp.m3u8", "quality"},
            {"/missing.mp4", "Download fehlgeschlagen: HTTP 404"}};
        for (String[] refused : cases) {
            String request = id();
            bridge().download(request, "{\"url\":\"" + source(refused[0]) + "\"}");
            assertEquals(refused[1], error(request).getString("message"));
        }
        assertEquals(0, downloads().list().length);
        assertEquals(4, server.requests.size());
    }

    /**
     * The connection is only opened here; getResponseCode sends the request.
     */
    private static HttpURLConnection request(String url, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) connection.setRequestProperty("Range", range);
        return connection;
    }

    /**
     * The job is built by hand with a 32-character id. Range cases: bytes=-100 asks for the last
     * 100 of 1000 bytes, which gives 900-999; a start at 1000 equals the length and a two-part
     * range is refused with 416. A different id, record.json and the HLS script give 404.
     */
    @Test public void theOfflineServerServesOnlyItsReadyJobAndValidRanges() throws Exception {
        String jobId = "0123456789abcdef0123456789abcdef";
        File job = folder.newFolder(jobId);
        java.nio.file.Files.write(new File(job, "video.mp4").toPath(), mp4(1000));
        File record = new File(job, "record.json");
        java.nio.file.Files.write(record.toPath(), "{\"status\":\"ready\",\"mediaKind\":\"mp4\"}".getBytes(StandardCharsets.UTF_8));
        try (OfflineMediaServer offline = new OfflineMediaServer(activity, job, jobId, "mp4", "<Folge>")) {
            String page = offline.start(), video = page.replace("player.html", "video.mp4");
            // The title is HTML-escaped into the page.
            assertTrue(new String(get(page), StandardCharsets.UTF_8).contains("<title>&lt;Folge&gt;</title>"));
            HttpURLConnection suffix = request(video, "bytes=-100");
            assertEquals(206, suffix.getResponseCode());
            assertEquals("bytes 900-999/1000", suffix.getHeaderField("Content-Range"));
            assertEquals(416, request(video, "bytes=1000-").getResponseCode());
            assertEquals(416, request(video, "bytes=0-1,5-6").getResponseCode());
            assertEquals(404, request(video.replace(jobId, "f" + jobId.substring(1)), null).getResponseCode());
            assertEquals(404, request(page.replace("player.html", "record.json"), null).getResponseCode());
            assertEquals(404, request(page.replace("player.html", "hls.min.js"), null).getResponseCode());
            // Once the record says loading, the video is refused, so the record is checked on each
            // request and not only at start.
            java.nio.file.Files.write(record.toPath(), "{\"status\":\"loading\",\"mediaKind\":\"mp4\"}".getBytes(StandardCharsets.UTF_8));
            assertEquals(404, request(video, null).getResponseCode());
        }
        // The constructor rejects an id containing "../" and a media kind other than the supported
        // ones by throwing IOException.
        assertThrows(IOException.class, () -> new OfflineMediaServer(activity, job, "../" + jobId, "mp4", "x"));
        assertThrows(IOException.class, () -> new OfflineMediaServer(activity, job, jobId, "mkv", "x"));
    }
}
