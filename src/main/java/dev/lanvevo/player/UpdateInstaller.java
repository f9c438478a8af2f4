/*
 * Checks a fixed HTTPS update host for a newer Android build, downloads its APK into a cache
 * subfolder, verifies it and hands it to the system installer. Calls must go check, then download,
 * then install: check stores the manifest's android entry in release, download needs release and
 * sets ready, and install needs ready. cleanup resets files and ready at construction, at each
 * check and on a failed download. The three steps are synchronized, while close only sets a
 * volatile flag that the read loops poll, so a running transfer stops at its next chunk.
 */
package dev.lanvevo.player;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

public final class UpdateInstaller implements AutoCloseable {
    private static final String BASE = "https://updates.example/updates/";
    private static final String PACKAGE = "dev.lanvevo.player";
    /**
     * MAX caps the APK at 512 MiB; DEADLINE gives one whole download 300,000 ms, five minutes,
     * counted from the response.
     */
    private static final long MAX = 512L * 1024 * 1024, DEADLINE = 300_000;
    public interface Progress { void changed(int percent); }
    private final Activity activity; private final Progress progress; private final File directory;
    /**
     * closed is volatile because close is not synchronized, yet a loop already holding the lock
     * must see it.
     */
    private JSONObject release; private File ready; private volatile boolean closed;

    public UpdateInstaller(Activity activity, Progress progress) {
        this.activity = activity; this.progress = progress;
        directory = new File(activity.getCacheDir(), "updates"); directory.mkdirs(); cleanup();
    }

    /**
     * Only regular files are deleted, not subdirectories; clearing ready makes install refuse
     * until a new download succeeds.
     */
    private void cleanup() { File[] files = directory.listFiles(); if (files != null) for (File f : files) if (f.isFile()) f.delete(); ready = null; }
    /**
     * The flag follows the SDK level so signers finds signingInfo on API 28 and later, and
     * signatures before it.
     */
    private PackageInfo installed() throws Exception { return activity.getPackageManager().getPackageInfo(PACKAGE, Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES); }
    private static long code(PackageInfo info) { return NativeCompat.packageVersionCode(info); }

    public JSONObject info() throws Exception {
        PackageInfo current = installed();
        return new JSONObject().put("version", current.versionName).put("versionCode", code(current)).put("platform", "android").put("supported", true);
    }

    private static HttpURLConnection connection(String address, int read) throws Exception {
        URI uri = new URI(address); int port = uri.getPort();
        // A request must be https to the one update host on the default port, with no user info,
        // query or fragment, or it fails before a connection object exists.
        if (!"https".equals(uri.getScheme()) || !"updates.example".equals(uri.getHost()) || uri.getUserInfo() != null || port != -1 && port != 443 || uri.getQuery() != null || uri.getFragment() != null) throw new IOException("Update-Adresse nicht freigegeben.");
        // Redirects are off, so a 3xx fails the 200 check instead of leading elsewhere; identity
        // encoding keeps the received bytes equal to the size the manifest promises.
        HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection(); c.setConnectTimeout(15000); c.setReadTimeout(read); c.setInstanceFollowRedirects(false); c.setRequestProperty("Accept-Encoding", "identity"); c.setRequestProperty("User-Agent", "Lanvevo-Updater"); return c;
    }

    public synchronized JSONObject check() throws Exception {
        if (closed) throw new IOException("Updater geschlossen.");
        release = null; cleanup(); HttpURLConnection c = connection(BASE + "latest.json", 15000);
        try {
            if (c.getResponseCode() != 200) throw new IOException("Update-Prüfung fehlgeschlagen: HTTP " + c.getResponseCode());
            ByteArrayOutputStream data = new ByteArrayOutputStream(); long end = System.currentTimeMillis() + 20_000;
            // The manifest is capped at 256 KiB and 20 seconds of reading; a close during the read
            // aborts it too.
            try (InputStream in = c.getInputStream()) { byte[] chunk = new byte[8192]; int n; while ((n = in.read(chunk)) != -1) { if (data.size() + n > 256 * 1024 || System.currentTimeMillis() > end || closed) throw new IOException("Update-Manifest überschreitet Grenze."); data.write(chunk, 0, n); } }
            JSONObject root = new JSONObject(data.toString("UTF-8")), platform = root.getJSONObject("platforms").getJSONObject("android");
            String artifact = platform.getString("url"); validateArtifact(artifact); long size = platform.getLong("size"), codeValue = platform.getLong("versionCode");
            // The hash must be 64 lowercase hex digits, the form hex produces, so verify compares
            // plain strings.
            if (size <= 0 || size > MAX || !platform.getString("sha256").matches("[a-f0-9]{64}")) throw new IOException("Ungültige Update-Integritätsdaten.");
            // With no higher versionCode the result is null and release stays null, so download
            // then refuses.
            if (codeValue <= code(installed())) return null;
            // optString turns a missing notes or pub_date into an empty string.
            release = new JSONObject(platform.toString()).put("version", root.getString("version")).put("notes", root.optString("notes")).put("publishedAt", root.optString("pub_date"));
            return new JSONObject().put("version", release.getString("version")).put("notes", release.getString("notes")).put("publishedAt", release.getString("publishedAt")).put("downloadUrl", artifact).put("platform", "android");
        } finally { c.disconnect(); }
    }

    /**
     * /updates/downloads/Lanvevo-2.1.apk passes, while a nested folder fails because the character
     * class excludes '/'. The connection is dropped at once; building it only reapplies the host
     * and scheme rules.
     */
    private static void validateArtifact(String address) throws Exception { URI uri = new URI(address); if (!address.startsWith(BASE + "downloads/") || !uri.getPath().matches("/updates/downloads/Lanvevo-[A-Za-z0-9._-]+\\.apk")) throw new IOException("APK-Adresse nicht freigegeben."); connection(address, 15000).disconnect(); }
    /**
     * Each certificate becomes its SHA-256 in hex inside a set, so comparing sets ignores order
     * and duplicates.
     */
    private static Set<String> signers(PackageInfo info) throws Exception { Signature[] keys = Build.VERSION.SDK_INT >= 28 ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()) : info.signatures; if (keys == null || keys.length == 0) throw new IOException("APK ohne Signatur."); Set<String> result = new HashSet<>(); for (Signature key : keys) result.add(hex(MessageDigest.getInstance("SHA-256").digest(key.toByteArray()))); return result; }
    /**
     * Masking with 255 stops sign extension: byte -1 gives ff.
     */
    static String hex(byte[] value) { StringBuilder out = new StringBuilder(); for (byte b : value) out.append(String.format(Locale.ROOT, "%02x", b & 255)); return out.toString(); }

    private void verify(File file) throws Exception {
        if (release == null || file.length() != release.getLong("size")) throw new IOException("APK-Größe stimmt nicht.");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) { byte[] chunk = new byte[65536]; int read; while ((read = input.read(chunk)) != -1) digest.update(chunk, 0, read); }
        if (!hex(digest.digest()).equals(release.getString("sha256"))) throw new IOException("APK-Prüfsumme stimmt nicht.");
        PackageManager manager = activity.getPackageManager(); PackageInfo downloaded = manager.getPackageArchiveInfo(file.getAbsolutePath(), Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES), current = installed();
        // The archive must carry this package, exactly the manifest's versionCode and version
        // name, and a code above the installed one.
        if (downloaded == null || !PACKAGE.equals(downloaded.packageName) || code(downloaded) != release.getLong("versionCode") || code(downloaded) <= code(current) || !Objects.equals(downloaded.versionName, release.getString("version"))) throw new IOException("APK-Paket oder Version stimmt nicht.");
        // Sets must be equal, so an extra or different signing key is refused.
        if (!signers(current).equals(signers(downloaded))) throw new IOException("APK-Signatur passt nicht zur installierten App.");
    }

    public synchronized void download() throws Exception {
        if (closed || release == null) throw new IOException("Zuerst nach Updates suchen.");
        // cleanup first drops any earlier update.apk and clears ready.
        cleanup(); String address = release.getString("url"); validateArtifact(address); HttpURLConnection c = connection(address, 20000); File temp = File.createTempFile("update-", ".part", directory);
        try {
            if (c.getResponseCode() != 200) throw new IOException("APK-Download fehlgeschlagen: HTTP " + c.getResponseCode());
            long expected = release.getLong("size"), reported = c.getContentLengthLong(), deadline = System.currentTimeMillis() + DEADLINE;
            // A reported length of -1 means unknown; then only the per-chunk limits apply.
            if (reported > MAX || reported >= 0 && reported != expected) throw new IOException("APK-Größe überschreitet Grenze."); long total = 0; int last = -1;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] chunk = new byte[65536]; int read;
                // Progress fires only when the whole percent changes: with expected 1,000,000 and
                // total 65,536 it reports 6. Since total never passes expected, it stays at most
                // 100.
                while ((read = in.read(chunk)) != -1) { total += read; if (closed || total > expected || total > MAX || System.currentTimeMillis() > deadline) throw new IOException("APK-Download abgebrochen oder zu groß."); out.write(chunk, 0, read); int percent = (int) (total * 100 / expected); if (percent != last) { last = percent; progress.changed(percent); } }
            }
            // The final name is given only after verify passes; after a rename, temp.delete finds
            // nothing left.
            verify(temp); if (!temp.renameTo(ready = new File(directory, "update.apk"))) throw new IOException("APK konnte nicht gespeichert werden.");
        } catch (Exception error) { cleanup(); throw error; } finally { c.disconnect(); temp.delete(); }
    }

    public synchronized void install() throws Exception {
        // The stored file is verified again, since it may change between download and install.
        if (closed || ready == null) throw new IOException("Kein geprüftes Update vorhanden."); verify(ready);
        // Without install permission the settings screen for this package opens and the method
        // returns; install must be called again afterwards.
        if (!NativeCompat.canRequestPackageInstalls(activity)) { launchResolved(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + PACKAGE)), "Geräteeinstellung für unbekannte Quellen ist auf diesem Gerät nicht verfügbar."); return; }
        // The authority must match the FileProvider the app declares, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(activity, PACKAGE + ".updates", ready);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(ClipData.newRawUri("Lanvevo update", uri));
        launchResolved(intent, "Kein Paket-Installer auf diesem Gerät verfügbar.");
    }

    private void launchResolved(Intent intent, String unsupportedMessage) throws IOException {
        // Resolving first turns a missing handler into an IOException with the given message.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            throw new IOException(unsupportedMessage);
        }
        activity.startActivity(intent);
    }

    @Override public void close() { closed = true; }
}
