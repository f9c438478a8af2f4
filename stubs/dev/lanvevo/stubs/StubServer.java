/*
 * Stand-in for the servers the app reaches: the update host, the metadata and cover hosts and an
 * episode download source. It serves the files it is given from root/<host>/<path> over HTTP,
 * either directly or as the proxy that Java's http.proxyHost/https.proxyHost settings point at;
 * CONNECT tunnels are answered with TLS from a key store made at test time. It honours single
 * open-ended ranges with If-Range against its ETag. failNext and cutNext let a test make the next
 * answer for a path fail with a status or break off after some bytes, as a flaky network does.
 */
package dev.lanvevo.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class StubServer implements AutoCloseable {
    /**
     * Only a single open-ended range such as bytes=100- is honoured. A closed range like
     * bytes=0-99, or several ranges, gets the whole file with 200, where an HTTP server that
     * supports ranges answers 206 with just those bytes.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=([0-9]+)-");
    private final File root;
    private final SSLContext tls;
    private final ServerSocket listener;
    private final ExecutorService clients = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "stub-server"); thread.setDaemon(true); return thread; });
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private final Map<String, Long> cuts = new ConcurrentHashMap<>();
    /** One line per answered request: method, host, path and the Range header, if any. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** keyStore may be null when no HTTPS host is served. */
    public StubServer(File root, File keyStore, char[] password) throws Exception {
        this.root = root;
        if (keyStore != null) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream input = new FileInputStream(keyStore)) { store.load(input, password); }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
        } else tls = null;
        listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::acceptLoop, "stub-accept"); accept.setDaemon(true); accept.start();
    }

    public int port() { return listener.getLocalPort(); }

    public void failNext(String path, int status) { failures.put(path, status); }

    public void cutNext(String path, long bytes) { cuts.put(path, bytes); }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                clients.execute(() -> { try (Socket client = socket) { handle(client, null); } catch (Exception ignored) { } });
            } catch (IOException closed) { return; }
        }
    }

    private void handle(Socket socket, String tunnelHost) throws Exception {
        InputStream input = new BufferedInputStream(socket.getInputStream());
        String request = line(input); if (request == null) return;
        String[] parts = request.split(" ");
        Map<String, String> headers = new ConcurrentHashMap<>();
        for (String header; (header = line(input)) != null && !header.isEmpty();) {
            int colon = header.indexOf(':');
            if (colon > 0) headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
        }
        OutputStream output = socket.getOutputStream();
        if (parts[0].equals("CONNECT") && tls != null && tunnelHost == null) {
            output.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII)); output.flush();
            SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), false);
            secure.setUseClientMode(false);
            try (secure) { handle(secure, parts[1].split(":")[0]); }
            return;
        }
        URI target = new URI(parts[1]);
        String host = tunnelHost != null ? tunnelHost : target.getHost() != null ? target.getHost()
            : headers.getOrDefault("host", "").replaceAll(":[0-9]+$", "");
        String path = target.getPath(), range = headers.get("range");
        requests.add(parts[0] + " " + host + " " + path + (range == null ? "" : " " + range));
        Integer failure = failures.remove(path);
        File file = new File(new File(root, host), path);
        if (failure != null || path.contains("..") || !file.isFile()) { status(output, failure != null ? failure : 404); return; }
        long length = file.length(), start = 0;
        String tag = "\"" + length + "-" + file.lastModified() + "\"", ifRange = headers.get("if-range");
        Matcher match = range == null ? null : RANGE.matcher(range);
        boolean partial = match != null && match.matches() && (ifRange == null || ifRange.equals(tag));
        if (partial) start = Long.parseLong(match.group(1));
        if (start >= length && partial) { status(output, 416); return; }
        byte[] body = Files.readAllBytes(file.toPath());
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(partial ? "206 Partial Content" : "200 OK")
            .append("\r\nContent-Type: ").append(type(file.getName(), body)).append("\r\nContent-Length: ").append(length - start)
            .append("\r\nETag: ").append(tag).append("\r\nAccept-Ranges: bytes\r\nConnection: close\r\n");
        if (partial) head.append("Content-Range: bytes ").append(start).append('-').append(length - 1).append('/').append(length).append("\r\n");
        output.write(head.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
        if (!parts[0].equals("HEAD")) {
            Long cut = cuts.remove(path);
            // After cutNext the body stops early, although Content-Length announced the full
            // remaining length, and the connection then closes.
            output.write(body, (int) start, (int) (cut == null ? length - start : Math.min(cut, length - start)));
        }
        output.flush();
    }

    private static void status(OutputStream output, int code) throws IOException {
        output.write(("HTTP/1.1 " + code + " Stub\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        output.flush();
    }

    /** By file extension, else by the leading bytes of an image. */
    private static String type(String name, byte[] body) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "json": return "application/json";
            case "m3u8": return "application/vnd.apple.mpegurl";
            case "mp4": return "video/mp4";
            case "apk": return "application/vnd.android.package-archive";
            case "html": return "text/html; charset=utf-8";
            default: break;
        }
        String head = new String(body, 0, Math.min(12, body.length), StandardCharsets.ISO_8859_1);
        if (head.startsWith("\u0089PNG")) return "image/png";
        if (head.startsWith("\u00ff\u00d8\u00ff")) return "image/jpeg";
        if (head.startsWith("RIFF") && head.startsWith("WEBP", 8)) return "image/webp";
        return "application/octet-stream";
    }

    private static String line(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(); int value;
        while ((value = input.read()) != -1 && value != '\n') if (value != '\r') bytes.write(value);
        return value == -1 && bytes.size() == 0 ? null : bytes.toString("ISO-8859-1");
    }

    @Override public void close() throws IOException {
        listener.close();
        clients.shutdownNow();
    }
}
