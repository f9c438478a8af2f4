/*
 * Serves one offline media job to a local player over HTTP on the loopback interface. start()
 * binds a listener, and the accept loop hands each connection to a pool of four daemon threads.
 * Each worker parses one GET or HEAD request, checks the random token and job id path prefix, and
 * consults record.json. It then returns the generated player page, the bundled hls.min.js, or a
 * whitelisted file from the job folder, optionally limited to a single byte range. Every response
 * closes the connection, and close() tears down the listener, the open sockets and the pool.
 */
package dev.lanvevo.player;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class OfflineMediaServer implements AutoCloseable {
    private static final Pattern JOB_ID = Pattern.compile("[a-f0-9]{32}");
    private static final Pattern TOKEN = Pattern.compile("[a-f0-9]{64}");
    /**
     * Only five-digit segment or map names pass, e.g. segment-00042.bin; any other name in an hls
     * job gets 404.
     */
    private static final Pattern SEGMENT = Pattern.compile("(?:segment-[0-9]{5}\\.bin|map-[0-9]{5}\\.bin)");
    /**
     * One range only, and either side may be empty: bytes=-300 is a suffix and bytes=500- is
     * open-ended. bytes=- also matches, but parsing its empty start fails and yields 416.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=([0-9]*)-([0-9]*)");
    /**
     * Upper bound in bytes for the bundled hls.min.js read into memory.
     */
    private static final long MAX_ASSET = 2_000_000L;
    /**
     * Shared by all instances and loaded on first use. Concurrent first requests may each read the
     * asset, and the last write wins.
     */
    private static volatile byte[] cachedHlsAsset;
    private final Context context;
    private final File jobFolder;
    private final String jobId;
    private final String kind;
    private final String title;
    private final String token;
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Open client sockets are tracked so close() can break workers out of blocking reads.
     */
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    /**
     * With four threads, further connections wait in the executor queue. execute only rejects
     * after shutdown.
     */
    private final ExecutorService clients = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "lanvevo-offline-http"); thread.setDaemon(true); return thread; });
    /**
     * Written in the synchronized start(). The accept thread reads listener safely because it is
     * started after the assignment.
     */
    private ServerSocket listener; private Thread acceptThread; private int port;
    /**
     * Cache of the last record.json check. The -1 values force a read on the first request.
     */
    private volatile long lastRecordStamp = -1L;
    private volatile long lastRecordLength = -1L;
    private volatile boolean lastRecordReady;

    /**
     * jobId must be 32 lowercase hex characters and kind must be mp4 or hls, otherwise
     * construction fails with IOException.
     */
    OfflineMediaServer(Context context, File jobFolder, String jobId, String kind, String title) throws Exception {
        this.context = context.getApplicationContext(); this.jobFolder = jobFolder; this.jobId = jobId; this.kind = kind; this.title = title;
        if (!JOB_ID.matcher(jobId).matches() || (!kind.equals("mp4") && !kind.equals("hls"))) throw new IOException("Invalid offline media server target.");
        // Random per-server path token so only the holder of the URL can reach the media.
        byte[] random = new byte[32]; new SecureRandom().nextBytes(random);
        // Each byte is masked to 0..255 and written as two hex digits, e.g. -1 becomes "ff",
        // giving 64 characters for 32 bytes.
        StringBuilder hex = new StringBuilder(64); for (byte value : random) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff)); this.token = hex.toString();
    }

    synchronized String start() throws IOException {
        if (listener != null) throw new IOException("Offline server already started.");
        listener = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1")); listener.setSoTimeout(1000);
        port = listener.getLocalPort(); acceptThread = new Thread(this::acceptLoop, "lanvevo-offline-accept"); acceptThread.setDaemon(true); acceptThread.start();
        return "http://127.0.0.1:" + port + "/" + token + "/" + jobId + "/player.html";
    }

    /**
     * False before start() or after close(); otherwise an exact match against the URL start()
     * returned.
     */
    synchronized boolean isActiveUrl(String url) {
        return listener != null && !closed.get() && url != null && url.equals("http://127.0.0.1:" + port + "/" + token + "/" + jobId + "/player.html");
    }

    /**
     * Accept timeouts just loop again. Any other IOException, such as the one raised when close()
     * shuts the listener, ends the thread.
     */
    private void acceptLoop() {
        while (!closed.get()) {
            try {
                Socket socket = listener.accept(); socket.setSoTimeout(10_000); sockets.add(socket);
                // The socket is closed after handle returns or throws, and errors are swallowed so
                // one bad client cannot stop the pool.
                try { clients.execute(() -> { try (socket) { handle(socket); } catch (Exception ignored) { } finally { sockets.remove(socket); } }); }
                catch (RuntimeException rejected) { sockets.remove(socket); socket.close(); }
            } catch (SocketTimeoutException ignored) { } catch (IOException ignored) { return; }
        }
    }

    private void handle(Socket socket) throws Exception {
        BufferedInputStream input = new BufferedInputStream(socket.getInputStream());
        // Split with limit 3, so "GET /a HTTP/1.1" yields exactly method, target and version.
        String request = readLine(input, 4096); if (request == null) return; String[] parts = request.split(" ", 3);
        if (parts.length != 3 || (!parts[0].equals("GET") && !parts[0].equals("HEAD")) || !parts[2].startsWith("HTTP/1.")) { sendError(socket, 405); return; }
        // Counts the request line plus header characters without line endings; past 16384 the
        // request gets 431.
        String line, range = null; int length = request.length();
        while ((line = readLine(input, 4096)) != null) {
            length += line.length(); if (length > 16_384) { sendError(socket, 431); return; }
            if (line.isEmpty()) break; int colon = line.indexOf(':'); if (colon <= 0) { sendError(socket, 400); return; }
            // Only Range is kept, and a later Range header replaces an earlier one.
            if (line.substring(0, colon).trim().equalsIgnoreCase("Range")) range = line.substring(colon + 1).trim();
        }
        // Connection closed before the end of the headers.
        if (line == null) return;
        URI uri; try { uri = new URI(parts[1]); } catch (Exception ignored) { sendError(socket, 400); return; }
        // Query or fragment parts are refused outright rather than ignored.
        if (uri.getRawQuery() != null || uri.getRawFragment() != null || uri.getRawPath() == null) { sendError(socket, 404); return; }
        String prefix = "/" + token + "/" + jobId + "/", path = uri.getRawPath();
        // The raw path is used undecoded, so percent-encoded names never match the whitelist
        // below.
        if (!path.startsWith(prefix)) { sendError(socket, 404); return; } String name = path.substring(prefix.length());
        // Checked before every name, including player.html, so nothing is served until the job is
        // ready.
        RecordGate gate = recordGate(); if (!gate.ready) { sendError(socket, 404); return; }
        if (name.equals("player.html")) { respond(socket, parts[0], playerPage().getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8", null); return; }
        // respond() never serves ranges, so a Range request for the script gets 416.
        if (name.equals("hls.min.js") && "hls".equals(kind)) { respond(socket, parts[0], asset(), "application/javascript; charset=utf-8", range); return; }
        if (!(("mp4".equals(kind) && name.equals("video.mp4")) || ("hls".equals(kind) && name.equals("stream.m3u8"))
                || ("hls".equals(kind) && SEGMENT.matcher(name).matches()))) { sendError(socket, 404); return; }
        File file = new File(jobFolder, name);
        // The file must be a regular file, not a symlink, and its canonical parent must be the job
        // folder itself.
        if (!file.isFile() || NativeCompat.isSymbolicLink(file) || !file.getCanonicalFile().getParentFile().equals(jobFolder.getCanonicalFile())) { sendError(socket, 404); return; }
        String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : name.endsWith(".js") ? "application/javascript" : "application/octet-stream";
        respondFile(socket, parts[0], file, type, range);
    }

    /**
     * For in-memory bodies, any Range header is answered with 416 carrying the full length.
     */
    private void respond(Socket socket, String method, byte[] bytes, String type, String range) throws IOException {
        if (range != null) { rangeError(socket, bytes.length); return; }
        OutputStream raw = new BufferedOutputStream(socket.getOutputStream()); headers(raw, 200, type, bytes.length, 0, -1, false, bytes.length);
        if (!method.equals("HEAD")) { raw.write(bytes); raw.flush(); }
    }

    private void respondFile(Socket socket, String method, File file, String type, String range) throws IOException {
        // Defaults to the whole file with 200. An empty file gives end -1 and length 0.
        long total = file.length(), start = 0, end = total - 1; int code = 200; boolean partial = false;
        if (range != null) { Matcher match = RANGE.matcher(range); if (!match.matches() || range.contains(",") || total <= 0) { rangeError(socket, total); return; }
            // With total 1000: bytes=-300 gives start 700, end 999. bytes=500- gives 500..999. A
            // suffix above 1000 clamps start to 0.
            try { if (match.group(1).isEmpty()) { long suffix = Long.parseLong(match.group(2)); if (suffix <= 0) { rangeError(socket, total); return; } start = Math.max(0, total - suffix); } else { start = Long.parseLong(match.group(1)); if (!match.group(2).isEmpty()) end = Long.parseLong(match.group(2)); } }
            catch (NumberFormatException ignored) { rangeError(socket, total); return; }
            // With total 1000: bytes=1000- fails with 416. bytes=900-2000 clamps end to 999,
            // sending 100 bytes with 206.
            if (start < 0 || start >= total || end < start) { rangeError(socket, total); return; } end = Math.min(end, total - 1); code = 206; partial = true; }
        long length = end - start + 1; OutputStream raw = new BufferedOutputStream(socket.getOutputStream()); headers(raw, code, type, length, start, end, partial, total);
        if (method.equals("HEAD")) return;
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            // skip may return 0 before end of file, so one byte is read to tell a stall from EOF;
            // EOF before start throws.
            long skipped = 0; while (skipped < start) { long value = input.skip(start - skipped); if (value <= 0) { if (input.read() < 0) throw new IOException("file ended"); value = 1; } skipped += value; }
            // If the file shrank after total was read, copying stops early and fewer bytes than
            // Content-Length are sent.
            byte[] buffer = new byte[65_536]; while (length > 0) { int read = input.read(buffer, 0, (int) Math.min(buffer.length, length)); if (read < 0) break; raw.write(buffer, 0, read); length -= read; }
            raw.flush();
        }
    }

    /**
     * Only called with 200 or 206, so the reason phrase is either OK or Partial Content.
     */
    private void headers(OutputStream raw, int code, String type, long length, long start, long end, boolean partial, long total) throws IOException {
        StringBuilder header = new StringBuilder().append("HTTP/1.1 ").append(code).append(' ').append(code == 206 ? "Partial Content" : "OK")
                .append("\r\nContent-Type: ").append(type).append("\r\nContent-Length: ").append(length)
                .append("\r\nConnection: close\r\nAccept-Ranges: bytes\r\nCache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\n");
        // The generated page needs inline script for its startup code and same-origin script for
        // hls.min.js. Media may come from the server or blob URLs.
        if (type.startsWith("text/html")) header.append("Content-Security-Policy: default-src 'none'; media-src 'self' blob:; script-src 'self' 'unsafe-inline'; style-src 'unsafe-inline'; connect-src 'self'; base-uri 'none'; object-src 'none'\r\nReferrer-Policy: no-referrer\r\n");
        if (partial) header.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(total).append("\r\n");
        raw.write(header.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII)); raw.flush();
    }

    private void rangeError(Socket socket, long total) throws IOException { OutputStream raw = new BufferedOutputStream(socket.getOutputStream()); raw.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + total + "\r\nContent-Length: 0\r\nConnection: close\r\nX-Content-Type-Options: nosniff\r\n\r\n").getBytes(StandardCharsets.US_ASCII)); raw.flush(); }

    private void sendError(Socket socket, int code) throws IOException {
        // Any code without its own phrase, including 400, is reported as Bad Request.
        String reason = code == 404 ? "Not Found" : code == 405 ? "Method Not Allowed" : code == 431 ? "Request Header Fields Too Large" : code == 416 ? "Range Not Satisfiable" : "Bad Request";
        OutputStream raw = new BufferedOutputStream(socket.getOutputStream()); raw.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Length: 0\r\nConnection: close\r\nX-Content-Type-Options: nosniff\r\n\r\n").getBytes(StandardCharsets.US_ASCII)); raw.flush();
    }

    /**
     * The size check runs before each write, so the buffer never grows past MAX_ASSET.
     */
    private byte[] asset() throws IOException {
        byte[] value = cachedHlsAsset; if (value != null) return value;
        try (InputStream input = context.getAssets().open("hls.min.js"); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16_384]; int read; while ((read = input.read(buffer)) != -1) { if (output.size() + read > MAX_ASSET) throw new IOException("Bundled HLS asset exceeds limit."); output.write(buffer, 0, read); }
            value = output.toByteArray(); cachedHlsAsset = value; return value;
        }
    }

    /**
     * mp4 sets the video source directly. For hls, the page uses native playback when hls.js is
     * absent or unsupported, and hls.js with its worker disabled otherwise. Rejected play()
     * promises are ignored.
     */
    private String playerPage() {
        String mediaFile = "mp4".equals(kind) ? "video.mp4" : "stream.m3u8";
        String startup = "mp4".equals(kind)
                ? "v.src='" + mediaFile + "';v.play().catch(()=>{});"
                : "if(!window.Hls){v.src='" + mediaFile + "';v.play().catch(()=>{});}"
                + "else if(Hls.isSupported()){const h=new Hls({enableWorker:false});h.loadSource('" + mediaFile + "');h.attachMedia(v);"
                + "h.on(Hls.Events.MANIFEST_PARSED,()=>v.play().catch(()=>{}));}else{v.src='" + mediaFile + "';v.play().catch(()=>{});} ";
        // Only the title comes from outside and goes through escape(); mediaFile is one of two
        // fixed names.
        return "<!doctype html><html lang=\"de\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1\">"
                + "<meta name=\"referrer\" content=\"no-referrer\"><title>" + escape(title) + "</title><style>"
                + "html,body{margin:0;width:100%;height:100%;background:#000;color:#fff;font:16px sans-serif}body{display:flex;align-items:center;justify-content:center}"
                + "video{width:100%;height:100%;object-fit:contain;background:#000}</style>"
                + ("hls".equals(kind) ? "<script src=\"hls.min.js\"></script>" : "")
                + "</head><body><video id=\"v\" controls playsinline autoplay preload=\"auto\"></video><script>const v=document.getElementById('v');" + startup + "</script></body></html>";
    }

    // Serves media only while record.json reports a ready job of this kind; the result is cached by mtime and size.
    private RecordGate recordGate() {
        // A missing, symlinked or oversized record means not ready. A rewrite that keeps both
        // lastModified and length reuses the cached answer.
        try {
            File file = new File(jobFolder, "record.json"); if (!file.isFile() || NativeCompat.isSymbolicLink(file)) return new RecordGate(false);
            long stamp = file.lastModified(), length = file.length(); if (length > 128_000) return new RecordGate(false);
            synchronized (this) { if (stamp == lastRecordStamp && length == lastRecordLength) return new RecordGate(lastRecordReady); }
            // The size is checked again while reading, since the file can grow after length() was
            // taken.
            byte[] bytes; try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[8192]; int read; while ((read = input.read(buffer)) != -1) { if (output.size() + read > 128_000) return new RecordGate(false); output.write(buffer, 0, read); } bytes = output.toByteArray(); }
            JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // optString returns an empty string for a missing key, so an absent status or
            // mediaKind reads as not ready.
            boolean ready = "ready".equals(json.optString("status")) && kind.equals(json.optString("mediaKind"));
            // The cache is only updated after a successful parse; parse errors return false and
            // leave it as it was.
            synchronized (this) { lastRecordStamp = stamp; lastRecordLength = length; lastRecordReady = ready; } return new RecordGate(ready);
        } catch (Exception ignored) { return new RecordGate(false); }
    }

    /**
     * Reads up to LF and drops every CR. Null is returned only for EOF with nothing read, and a
     * partial line before EOF is still returned.
     */
    private static String readLine(InputStream input, int max) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); int value; while ((value = input.read()) != -1 && value != '\n') { if (value == '\r') continue; if (output.size() >= max) throw new IOException("Header line too long."); output.write(value); }
        // ISO-8859-1 maps each byte to one character, so any byte sequence decodes without error.
        if (value == -1 && output.size() == 0) return null; return new String(output.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /**
     * A null title falls back to "Lanvevo". Ampersands are replaced first so later entities are not
     * escaped twice, and the result is cut to 2500 characters.
     */
    private static String escape(String value) { if (value == null) return "Lanvevo"; String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;"); return escaped.substring(0, Math.min(escaped.length(), 2500)); }

    /**
     * Runs once. Closing the listener ends the accept loop, closing sockets unblocks workers, and
     * shutdownNow interrupts them.
     */
    @Override public synchronized void close() {
        if (!closed.compareAndSet(false, true)) return; try { if (listener != null) listener.close(); } catch (IOException ignored) { }
        for (Socket socket : sockets) try { socket.close(); } catch (IOException ignored) { }
        clients.shutdownNow(); if (acceptThread != null) acceptThread.interrupt();
    }

    /**
     * Holds the ready result of a record.json check.
     */
    private static final class RecordGate { final boolean ready; RecordGate(boolean ready) { this.ready = ready; } }
}
