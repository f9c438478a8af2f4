/*
 * The app's only activity. It shows the bundled page in a WebView, served from the assets at
 * appassets.androidplatform.net, and joins the page to the native parts through one JavaScript
 * interface, lanvevoNative. Calls that answer later carry a request id and are answered through
 * window.lanvevoReply(id, value, error), with error {code, message}; events go to
 * window.lanvevoEvent(name, data). Blocking work runs on a background pool. Every request passes
 * the ad-block, and only the own pages, the active offline page and allowed AniList pages load.
 * A play call lays NativePlayerLayout with a VideoView over the page, starts PlaybackService and
 * keeps picture-in-picture parameters current until the player closes.
 */
package dev.lanvevo.player;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Loaded at start, and again when back leaves an offline page.
     */
    static final String HOME = "https://appassets.androidplatform.net/assets/index.html";
    /** Upper bound in bytes for one metadata answer. */
    private static final int METADATA_MAX = 4_000_000;
    /**
     * Takes the bridge's blocking calls; shutdownNow in onDestroy interrupts any still running.
     */
    private final ExecutorService work = Executors.newCachedThreadPool();
    /**
     * Holds the running metadata requests by request id, so metadataCancel can find one.
     */
    private final SourceRequestRegistry sources = new SourceRequestRegistry(8);
    /**
     * A new guard comes with each player, fed by the prepared listener and asked by onBackPressed.
     */
    private PlayerNavigationGuard guard;
    /**
     * Posts tick on the main thread, where the video and layout may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One instance serves both the page and the player's download button.
     */
    private final Bridge bridge = new Bridge();
    private FrameLayout root;
    private WebView web;
    private AndroidVoiceSearch voice;
    private AndroidPictureInPicture pip;
    private UpdateInstaller updates;
    private EpisodeDownloader downloads;
    private OfflineMediaServer offline;
    private NativePlayerLayout player;
    private VideoView video;
    /**
     * Kept from the play spec for the download button and the service intent.
     */
    private String playerUrl, playerTitle;
    /**
     * Both in seconds; introEnd is the target of skip intro, and resume is the start position
     * applied once the video is prepared.
     */
    private double introEnd, resume;
    private final Runnable tick = new Runnable() {
        // Stops by itself once player is null, besides being removed in closePlayer.
        @Override public void run() { if (player == null) return; report(); handler.postDelayed(this, 1000); }
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Set up before the WebView exists, so the first intercepted request can be checked.
        AndroidPlayerAdBlock.init(this);
        voice = new AndroidVoiceSearch(this);
        pip = new AndroidPictureInPicture(this);
        updates = new UpdateInstaller(this, percent -> event("updateProgress", json("percent", percent)));
        // Job folders lie under the app's private files directory.
        downloads = new EpisodeDownloader(new File(getFilesDir(), "downloads"));
        WebViewAssetLoader assets = new WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this)).build();
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // Lets the page start media without a tap.
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        web.addJavascriptInterface(bridge, "lanvevoNative");
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse blocked = AndroidPlayerAdBlock.responseIfBlocked(request);
                return blocked != null ? blocked : assets.shouldInterceptRequest(request.getUrl());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation, so a page that is not allowed never
                // opens.
                return !pageAllowed(request.getUrl().toString());
            }
            @Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap icon) {
                // Runs at the start of every page load, so each new page gets the ad-block
                // settings.
                view.evaluateJavascript(AndroidPlayerAdBlock.scriptConfig(), null);
            }
        });
        root = new FrameLayout(this);
        root.addView(web, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        web.loadUrl(HOME);
    }

    /** The own pages, the offline page being served and the AniList pages of its policy. */
    boolean pageAllowed(String url) {
        // && binds tighter than ||, so the offline check is made only while a server exists.
        return url.startsWith("https://appassets.androidplatform.net/assets/")
            || offline != null && offline.isActiveUrl(url) || AniListPagePolicy.allowed(url);
    }

    /** An object of the given key and value pairs. */
    private static JSONObject json(Object... pairs) {
        try {
            JSONObject object = new JSONObject();
            // Keys and values alternate; for example, json("percent", 5) gives {"percent":5}. A
            // missing last value throws, and that failure is wrapped as unchecked below.
            for (int index = 0; index < pairs.length; index += 2) object.put((String) pairs[index], pairs[index + 1]);
            return object;
        } catch (Exception impossible) { throw new IllegalStateException(impossible); }
    }

    /**
     * evaluateJavascript is used only on the UI thread; once the activity is destroyed the script
     * is dropped.
     */
    private void script(String text) { runOnUiThread(() -> { if (!isDestroyed()) web.evaluateJavascript(text, null); }); }

    void reply(String id, Object value, JSONObject error) {
        // The JSONArray text is a JavaScript array literal, so the arguments reach the page with
        // their JSON types; the leading check skips the call while the page has no lanvevoReply.
        script("window.lanvevoReply&&lanvevoReply.apply(null," + new JSONArray().put(id).put(value).put(error) + ")");
    }

    void event(String name, JSONObject data) {
        script("window.lanvevoEvent&&lanvevoEvent.apply(null," + new JSONArray().put(name).put(data) + ")");
    }

    /** Answers job's value, or its failure as an error. */
    private void respond(String id, Callable<Object> job) {
        // A null result is sent as JSON null; a failure without a message is sent with the text
        // "null".
        try { Object value = job.call(); reply(id, value == null ? JSONObject.NULL : value, null); }
        catch (Exception failure) { reply(id, JSONObject.NULL, AndroidVoiceSearch.error("failed", String.valueOf(failure.getMessage()))); }
    }

    /** Runs job off the main thread and answers it. */
    private void answer(String id, Callable<Object> job) { if (VoiceSearchState.validId(id)) work.execute(() -> respond(id, job)); }

    /** Runs job on the main thread, where views are touched, and answers it. */
    private void onMain(String id, Callable<Object> job) { if (VoiceSearchState.validId(id)) runOnUiThread(() -> respond(id, job)); }

    /** GET of an allowed metadata address; the token lets metadataCancel break it off. */
    private String metadata(String address, SourceRequestRegistry.Token token) throws Exception {
        // Debuggable builds tell the metadata policy to allow development addresses.
        boolean development = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!ArtworkPolicy.source(address) && !NativeSourcePolicy.httpMetadataAllowed(new URI(address), development))
            throw new IOException("Metadaten-Adresse nicht freigegeben.");
        // Checked before connecting, so a request cancelled while queued never opens a connection.
        token.check();
        HttpURLConnection connection = (HttpURLConnection) new URI(address).toURL().openConnection();
        // With redirects off, a 3xx answer fails below rather than leading to an address the
        // policy did not check.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
        // Attached for the time of the transfer, so a cancel can break the open connection;
        // finally detaches it on every path.
        token.attach(connection);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Metadaten-Antwort: HTTP " + connection.getResponseCode());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[16384]; int read;
                while ((read = input.read(buffer)) != -1) {
                    token.check();
                    // Checked before each write; for example, 3,990,000 bytes held plus a
                    // 16,384-byte read exceeds the bound and fails.
                    if (body.size() + read > METADATA_MAX) throw new IOException("Metadaten zu groß.");
                    body.write(buffer, 0, read);
                }
            }
            token.check();
            return body.toString("UTF-8");
        } finally { token.detach(connection); connection.disconnect(); }
    }

    /** The page's calls. Each answering call takes the request id first. */
    final class Bridge {
        @JavascriptInterface public void profileRead(String id, String profile) {
            answer(id, () -> NativeProfileStore.read(MainActivity.this, profile));
        }
        @JavascriptInterface public void profileWrite(String id, String profile, String state) {
            answer(id, () -> { NativeProfileStore.write(MainActivity.this, profile, new JSONObject(state)); return true; });
        }
        @JavascriptInterface public void cover(String id, String url) { answer(id, () -> CoverFetcher.fetch(url)); }
        @JavascriptInterface public void metadata(String id, String url) {
            if (!VoiceSearchState.validId(id)) return;
            try {
                // The registry can refuse a request at once, which is answered with the code
                // "refused" rather than "failed".
                sources.submit(id, work, token -> respond(id, () -> MainActivity.this.metadata(url, token)));
            } catch (IOException refused) { reply(id, JSONObject.NULL, AndroidVoiceSearch.error("refused", refused.getMessage())); }
        }
        @JavascriptInterface public void metadataCancel(String id) { sources.cancel(id); }
        @JavascriptInterface public void voiceSearch(String id) {
            // The recognizer starts on the UI thread, and its callback replies with the value or
            // the error it is given.
            if (VoiceSearchState.validId(id)) runOnUiThread(() -> voice.start((value, error) -> reply(id, value, error)));
        }
        /** spec: {url, title, intro: {start, end}, next: NextPreview, party: PartyStatus, resume, accent}. */
        @JavascriptInterface public void play(String id, String spec) { onMain(id, () -> { openPlayer(new JSONObject(spec)); return true; }); }
        /** An event from the page for the open player, by its type. */
        @JavascriptInterface public void playerEvent(String id, String data) { onMain(id, () -> { MainActivity.this.playerEvent(new JSONObject(data)); return true; }); }
        /** spec: {url, title}; answers {jobId, mediaKind} and sends "download" events. */
        @JavascriptInterface public void download(String id, String spec) {
            answer(id, () -> {
                JSONObject value = new JSONObject(spec);
                // Every progress step becomes a "download" event, with state "loading" below 100
                // and "ready" at 100.
                return downloads.download(value.getString("url"), value.optString("title", "Lanvevo"),
                    (jobId, percent) -> event("download", json("jobId", jobId, "state", percent < 100 ? "loading" : "ready", "percent", percent)));
            });
        }
        @JavascriptInterface public void playOffline(String id, String jobId) { onMain(id, () -> MainActivity.this.playOffline(jobId)); }
        @JavascriptInterface public void updateInfo(String id) { answer(id, updates::info); }
        @JavascriptInterface public void updateCheck(String id) { answer(id, updates::check); }
        @JavascriptInterface public void updateDownload(String id) { answer(id, () -> { updates.download(); return true; }); }
        @JavascriptInterface public void updateInstall(String id) { answer(id, () -> { updates.install(); return true; }); }
    }

    /** Serves a finished download through OfflineMediaServer and shows its player page. */
    private String playOffline(String jobId) throws Exception {
        // Only one offline server runs at a time; the previous one is closed first.
        closeOffline();
        File folder = downloads.folder(jobId);
        JSONObject record = new JSONObject(new String(Files.readAllBytes(new File(folder, "record.json").toPath()), StandardCharsets.UTF_8));
        offline = new OfflineMediaServer(this, folder, jobId, record.optString("mediaKind"), record.optString("title"));
        String url = offline.start();
        web.loadUrl(url);
        return url;
    }

    private void closeOffline() { if (offline != null) { offline.close(); offline = null; } }

    private final NativePlayerLayout.Listener controls = new NativePlayerLayout.Listener() {
        @Override public void onBack() { onBackPressed(); }
        @Override public void onChangeSource() { event("player", json("action", "changeSource")); }
        // XOR flips only the fullscreen bit, because the mask passed is that same bit.
        @Override public void onFullscreen() { getWindow().setFlags(getWindow().getAttributes().flags ^ WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); }
        // introEnd is in seconds and seekTo takes milliseconds.
        @Override public void onSkipIntro() { video.seekTo((int) (introEnd * 1000)); report(); }
        @Override public void onNext() { event("player", json("action", "next")); }
        @Override public void onDownload() {
            // Goes through the same bridge call as the page, so progress arrives as "download"
            // events.
            bridge.download("player-" + SystemClock.elapsedRealtime(), json("url", playerUrl, "title", playerTitle).toString());
        }
        @Override public void onSleepTimer(int minutes) {
            PlaybackService.sleepTimer().configure(minutes, SystemClock.elapsedRealtime(), 60_000);
            PlaybackService.syncSleepTimer();
            // Shows the remaining time just after the service has been synced.
            player.setSleepTimer(minutes, PlaybackService.sleepTimer().remaining(SystemClock.elapsedRealtime()));
        }
        // Without permission, the system settings for picture-in-picture are opened instead.
        @Override public void onMiniplayer() { if (pip.permitted()) enterPictureInPicture(); else pip.settings(); }
        @Override public void onTogglePlay() { if (video.isPlaying()) video.pause(); else video.start(); report(); }
        @Override public void onSeek(double seconds) { video.seekTo((int) (seconds * 1000)); report(); }
    };

    private final PlaybackService.Listener service = new PlaybackService.Listener() {
        @Override public void onAction(String action, long value) {
            // Actions that arrive after the player closed are ignored.
            if (player == null) return;
            switch (action) {
                case "play": video.start(); break;
                case "pause": case "sleep": video.pause(); break;
                case "seek": video.seekTo((int) value); break;
                // Goes back ten seconds, not below zero; for example, 4000 ms becomes 0.
                case "rewind": video.seekTo(Math.max(0, video.getCurrentPosition() - 10_000)); break;
                case "next": controls.onNext(); return;
                // Returns without report, since closing has set video to null.
                case "close": closePlayer(); return;
                default: return;
            }
            report();
        }
        @Override public void onSleepTimer(int minutes, long remainingSeconds) {
            if (player != null) player.setSleepTimer(minutes, remainingSeconds);
        }
    };

    private void openPlayer(JSONObject spec) throws Exception {
        // Any open player is closed first, so at most one VideoView and tick exist.
        closePlayer();
        guard = new PlayerNavigationGuard();
        playerUrl = spec.getString("url");
        playerTitle = spec.optString("title", "Lanvevo");
        resume = spec.optDouble("resume", 0);
        boolean tv = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
        player = new NativePlayerLayout(this, playerTitle, controls, spec.optString("accent"), tv);
        video = new VideoView(this);
        player.getVideoContainer().addView(video, new FrameLayout.LayoutParams(-1, -1, android.view.Gravity.CENTER));
        // A tap may last twice the system tap timeout.
        VideoTapGesture gesture = new VideoTapGesture(ViewConfiguration.get(this).getScaledTouchSlop(), ViewConfiguration.getTapTimeout() * 2L);
        video.setOnTouchListener((view, motion) -> {
            // The last argument turns gestures off while in picture-in-picture.
            int result = gesture.onTouch(motion.getActionMasked(), motion.getPointerCount(), motion.getX(), motion.getY(), motion.getEventTime(), !player.isPictureInPicture());
            if (result == VideoTapGesture.TAP) player.toggleControls();
            // Consumes every touch that the gesture does not pass on.
            return result != VideoTapGesture.PASS;
        });
        video.setOnPreparedListener(media -> {
            // The duration is converted to seconds, the same unit as resume.
            guard.decoded(resume, video.getDuration() / 1000.0);
            if (resume > 0) video.seekTo((int) (resume * 1000));
            player.setLoading(false);
            report();
        });
        video.setOnCompletionListener(media -> {
            // A sleep timer that ends here tells the page not to go on to the next episode.
            boolean sleep = PlaybackService.sleepTimer().consumeEnd(SystemClock.elapsedRealtime());
            report();
            event("player", json("action", "ended", "sleep", sleep));
        });
        video.setOnErrorListener((media, what, extra) -> {
            player.setLoading(false);
            player.setStatus("Video konnte nicht abgespielt werden.");
            event("player", json("action", "error"));
            // Returning true marks the error as handled, so the completion listener does not also
            // run.
            return true;
        });
        // Added after the WebView, so it lies over the page.
        root.addView(player, new FrameLayout.LayoutParams(-1, -1));
        player.setMiniplayerAvailable(pip.supported(false));
        player.setLoading(true);
        JSONObject intro = spec.optJSONObject("intro");
        if (intro != null) { introEnd = intro.getDouble("end"); player.setIntro(intro.getDouble("start"), introEnd); }
        // The preview is routed through playerEvent with type "next", the same path the page's
        // later updates take.
        if (spec.has("next")) playerEvent(spec.getJSONObject("next").put("type", "next"));
        if (spec.has("party")) playerEvent(spec.getJSONObject("party"));
        // The listener is set before playback starts, so early service actions reach this player.
        PlaybackService.listener = service;
        video.setVideoURI(Uri.parse(playerUrl));
        video.start();
        // The first report runs at once, and then about every second.
        handler.post(tick);
    }

    /** type "next" carries a NextPreview, "partyStatus" a PartyStatus; intro, status and loading set those parts. */
    private void playerEvent(JSONObject data) throws Exception {
        // Without a player the call fails, and the page gets an error answer.
        if (player == null) throw new IOException("Kein Video geöffnet.");
        switch (data.optString("type")) {
            case "next":
                NextPreview next = NextPreview.parse(data);
                player.setNextPreview(next.title, next.seconds, next.ready, next.automatic, next.visible);
                break;
            case "partyStatus": player.setPartyStatus(PartyStatus.parse(data)); break;
            // Also updates the target that skip intro seeks to.
            case "intro": introEnd = data.getDouble("end"); player.setIntro(data.getDouble("start"), introEnd); break;
            case "status": player.setStatus(data.optString("message")); break;
            case "loading": player.setLoading(data.getBoolean("value")); break;
            default: throw new IOException("Unbekanntes Player-Ereignis.");
        }
    }

    /** Pushes the video's state to the layout, the service and the picture-in-picture parameters. */
    private void report() {
        // Before preparation VideoView reports a negative duration, which is clamped to 0.
        long position = video.getCurrentPosition(), duration = Math.max(0, video.getDuration());
        boolean playing = video.isPlaying();
        player.update(position / 1000.0, duration / 1000.0, playing);
        // Sent on every tick and after each control action, so the service keeps the current
        // title, state and position.
        NativeCompat.startPlaybackService(this, new Intent(this, PlaybackService.class).putExtra("title", playerTitle)
            .putExtra("playing", playing).putExtra("position", position).putExtra("duration", duration));
        pip.update(true, bounds());
    }

    private Rect bounds() {
        Rect rect = new Rect();
        // Without a video the rectangle stays empty.
        if (video != null) video.getGlobalVisibleRect(rect);
        return rect;
    }

    /**
     * Does nothing without an open player or without picture-in-picture support.
     */
    private void enterPictureInPicture() { if (player != null && pip.supported(false)) pip.enter(bounds()); }

    void closePlayer() {
        if (player == null) return;
        // The tick is removed first, so it cannot run on a half-closed player.
        handler.removeCallbacks(tick);
        // Read before stopPlayback, for the "closed" event below.
        long position = video.getCurrentPosition();
        video.stopPlayback();
        root.removeView(player);
        // With these null, the tick, the service listener and playerEvent see no player.
        player = null; video = null;
        PlaybackService.listener = null;
        stopService(new Intent(this, PlaybackService.class));
        pip.update(false, null);
        // The position is sent in seconds, like the other player values.
        event("player", json("action", "closed", "position", position / 1000.0));
    }

    @Override public void onBackPressed() {
        if (player != null) {
            // While the guard locks navigation, back only hides the controls.
            if (guard.blocks(player.hasVisibleControls())) player.fadeOutControls();
            else closePlayer();
        } else if (offline != null) { closeOffline(); web.loadUrl(HOME); }
        else if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is kept from the player layout, so it always reaches onBackPressed and its guard.
        if (player != null && event.getKeyCode() != KeyEvent.KEYCODE_BACK && player.dispatchKeyEvent(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    /**
     * Leaving the app while a video is open switches to picture-in-picture where supported.
     */
    @Override protected void onUserLeaveHint() { super.onUserLeaveHint(); enterPictureInPicture(); }

    @Override public void onPictureInPictureModeChanged(boolean active, Configuration configuration) {
        super.onPictureInPictureModeChanged(active, configuration);
        if (player != null) player.setPictureInPicture(active);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // Results the voice search does not claim go to the default handling.
        if (!voice.result(request, result, data)) super.onActivityResult(request, result, data);
    }

    @Override protected void onDestroy() {
        // The player closes first, so its service is stopped and its "closed" event is sent before
        // the WebView is destroyed.
        closePlayer();
        closeOffline();
        voice.close();
        sources.close();
        updates.close();
        work.shutdownNow();
        web.destroy();
        super.onDestroy();
    }
}
