package dev.lanvevo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import dev.lanvevo.stubs.StubServer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs MainActivity with StubServer as the http and https proxy, trusted through a key store that
 * keytool makes once per run; the page's calls go to the bridge and its answers are read back
 * from the scripts the activity evaluated. Its shadows are set for every test in
 * robolectric.properties, since the sandbox is shared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final char[] PASSWORD = "stub-secret".toCharArray();
    private static File keyStore;
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    protected File root;
    protected StubServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private int counter;

    /** Records every script, where Robolectric keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new CopyOnWriteArrayList<>();
        @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Stands in for the device's APK parser: answers for archives registered by their SHA-256. */
    @Implements(className = "android.app.ApplicationPackageManager")
    public static class ArchiveParser extends ShadowApplicationPackageManager {
        static final Map<String, PackageInfo> archives = new ConcurrentHashMap<>();
        @Implementation @Override protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            try { return archives.get(sha256(Files.readAllBytes(new File(path).toPath()))); }
            catch (Exception unreadable) { return null; }
        }
    }

    /**
     * Stands in for the device's file calls where Robolectric fakes them: lstat reports the real
     * owner and mode, chmod and open apply the mode they are given, and a directory opens.
     */
    @Implements(className = "libcore.io.Linux")
    public static class RealFiles extends ShadowLinux {
        @Implementation @Override protected StructStat lstat(String path) throws ErrnoException {
            try {
                Map<String, Object> value = Files.readAttributes(Paths.get(path), "unix:dev,ino,mode,nlink,uid,gid,size", LinkOption.NOFOLLOW_LINKS);
                return new StructStat((Long) value.get("dev"), (Long) value.get("ino"), (Integer) value.get("mode"),
                    (Integer) value.get("nlink"), (Integer) value.get("uid"), (Integer) value.get("gid"), 0, (Long) value.get("size"), 0, 0, 0, 0, 0);
            } catch (IOException missing) { throw new ErrnoException("lstat", OsConstants.ENOENT); }
        }
        @Implementation protected void chmod(String path, int mode) throws ErrnoException {
            try {
                Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
                PosixFilePermission[] bits = PosixFilePermission.values();
                for (int bit = 0; bit < 9; bit++) if ((mode & (0400 >> bit)) != 0) permissions.add(bits[bit]);
                Files.setPosixFilePermissions(Paths.get(path), permissions);
            } catch (IOException failed) { throw new ErrnoException("chmod", OsConstants.EACCES); }
        }
        @Implementation @Override protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
            // A directory is opened only to be synced, which Robolectric does not do anyway.
            if (new File(path).isDirectory()) return new FileDescriptor();
            if ((flags & OsConstants.O_EXCL) != 0 && new File(path).exists()) throw new ErrnoException("open", OsConstants.EEXIST);
            FileDescriptor descriptor = super.open(path, flags, mode);
            if ((flags & OsConstants.O_CREAT) != 0) chmod(path, mode);
            return descriptor;
        }
    }

    static String sha256(byte[] bytes) throws Exception {
        return UpdateInstaller.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static synchronized File keyStore() throws Exception {
        if (keyStore != null) return keyStore;
        File file = File.createTempFile("stub-", ".p12");
        file.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", file.getPath(), "-storepass", new String(PASSWORD), "-dname", "CN=stub",
            "-ext", "SAN=dns:updates.example,dns:v3-cinemeta.strem.io,dns:images.metahub.space")
            .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        assertTrue("keytool", keytool.waitFor() == 0);
        file.deleteOnExit();
        return keyStore = file;
    }

    @Before public void startApp() throws Exception {
        RecordingWebView.scripts.clear();
        ArchiveParser.archives.clear();
        root = folder.newFolder("served");
        // On a device the app's uid owns its files; here the user running the tests does.
        ShadowProcess.setUid((Integer) Files.getAttribute(root.toPath(), "unix:uid"));
        server = new StubServer(root, keyStore(), PASSWORD);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keyStore())) { trusted.load(input, PASSWORD); }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        proxy(server.port());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Points every http and https request, except to 127.0.0.1, at port. */
    protected static void proxy(int port) {
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(port));
        }
    }

    @After public void stopApp() throws Exception {
        controller.pause().stop().destroy();
        for (String key : new String[] {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) System.clearProperty(key);
        server.close();
    }

    /** Gives the stand-in server a file for host and path. */
    protected File serve(String host, String path, byte[] body) throws Exception {
        File file = new File(new File(root, host), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        return file;
    }

    protected WebView web() {
        return (WebView) ((FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** Opens the native player as the page does. */
    protected NativePlayerLayout play(String spec) throws Exception {
        String request = id();
        bridge().play(request, spec);
        assertEquals(true, value(request));
        FrameLayout root = (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (NativePlayerLayout) root.getChildAt(1);
    }

    protected static VideoView video(NativePlayerLayout player) { return (VideoView) player.getVideoContainer().getChildAt(0); }

    /** As the video reports itself prepared with that duration. */
    protected static void prepared(NativePlayerLayout player, int durationMs) {
        ShadowVideoView video = shadowOf(video(player));
        video.setDuration(durationMs);
        video.getOnPreparedListener().onPrepared(null);
    }

    /** The shown view with that content description, such as a player control. */
    protected View control(String description) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    protected MainActivity.Bridge bridge() { return activity.new Bridge(); }

    protected String id() { return "request-" + (++counter); }

    /** The arguments of the first script that calls function with first argument key and holds text. */
    protected JSONArray await(String function, String key, String text) throws Exception {
        String prefix = "window." + function + "&&" + function + ".apply(null,[" + JSONObject.quote(key) + ",";
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            for (String script : RecordingWebView.scripts)
                if (script.startsWith(prefix) && script.contains(text)) return new JSONArray(script.substring(script.indexOf('['), script.length() - 1));
            Thread.sleep(10);
        }
        fail("no " + function + " for " + key + " with " + text);
        return null;
    }

    /** The value of the answer to id; fails on an error. */
    protected Object value(String id) throws Exception {
        JSONArray reply = await("lanvevoReply", id, "");
        if (!reply.isNull(2)) fail(reply.getJSONObject(2).toString());
        return reply.get(1);
    }

    /** The error of the answer to id; fails on a value. */
    protected JSONObject error(String id) throws Exception {
        JSONArray reply = await("lanvevoReply", id, "");
        if (reply.isNull(2)) fail("value " + reply.get(1));
        return reply.getJSONObject(2);
    }

    /** Data of the first event of that name whose data holds text, waiting for it. */
    protected JSONObject event(String name, String text) throws Exception {
        return await("lanvevoEvent", name, text).getJSONObject(1);
    }

    /** The address the web view loaded last. */
    protected String lastPage() { return shadowOf(web()).getLastLoadedUrl(); }
}
