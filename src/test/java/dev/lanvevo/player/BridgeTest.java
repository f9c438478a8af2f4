package dev.lanvevo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The page's jobs through MainActivity's bridge: profile backup, cover, metadata, voice search, ad-block and allowlist. */
public class BridgeTest extends AppTest {
    private static final String STATE = "{\"profile_key\":\"guest\",\"device_id\":\"tv-1\",\"library\":[],"
        + "\"progress\":{},\"settings\":{\"audio\":\"de\"},\"events\":[],\"local_revision\":2}";

    @Test public void profileBackupIsWrittenReadBackAndGuarded() throws Exception {
        String empty = id(), write = id(), read = id(), older = id(), foreign = id();
        bridge().profileRead(empty, "guest");
        assertEquals(JSONObject.NULL, value(empty));
        bridge().profileWrite(write, "guest", STATE);
        assertEquals(true, value(write));
        bridge().profileRead(read, "guest");
        assertEquals("de", ((JSONObject) value(read)).getJSONObject("settings").getString("audio"));
        bridge().profileWrite(older, "guest", STATE.replace("\"local_revision\":2", "\"local_revision\":1"));
        assertTrue(error(older).getString("message").startsWith("Private Profilsicherung ist ungültig"));
        bridge().profileWrite(foreign, "guest", STATE.replace("\"tv-1\"", "\"tv-1\",\"token\":\"x\""));
        assertTrue(error(foreign).getString("message").startsWith("Private Profilsicherung ist ungültig"));
    }

    @Test public void coverArrivesAsDataUrlAndOtherAddressesAreRefused() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a, 1, 2, 3};
        serve("images.metahub.space", "poster/small/tt1234567/img", png);
        serve("images.metahub.space", "poster/small/tt7654321/img", "<html>".getBytes(StandardCharsets.UTF_8));
        String cover = id(), html = id(), foreign = id();
        bridge().cover(cover, "https://images.metahub.space/poster/small/tt1234567/img");
        assertEquals("data:image/png;base64,iVBORw0KGgoBAgM=", ((JSONObject) value(cover)).getString("dataUrl"));
        bridge().cover(html, "https://images.metahub.space/poster/small/tt7654321/img");
        assertEquals("Cover ist kein freigegebenes Rasterbild.", error(html).getString("message"));
        bridge().cover(foreign, "https://images.metahub.space.evil.example/poster/small/tt1234567/img");
        assertEquals("Cover-Adresse nicht freigegeben.", error(foreign).getString("message"));
    }

    @Test public void metadataIsFetchedOnlyFromAllowedSources() throws Exception {
        serve("v3-cinemeta.strem.io", "meta/series/tt1234567.json", "{\"meta\":{\"name\":\"Serie\"}}".getBytes(StandardCharsets.UTF_8));
        serve("186.2.175.5", "serie/name/staffel-2", "<h1>Staffel 2</h1>".getBytes(StandardCharsets.UTF_8));
        String json = id(), page = id(), refused = id(), missing = id();
        bridge().metadata(json, "https://v3-cinemeta.strem.io/meta/series/tt1234567.json");
        assertEquals("{\"meta\":{\"name\":\"Serie\"}}", value(json));
        bridge().metadata(page, "http://186.2.175.5/serie/name/staffel-2");
        assertEquals("<h1>Staffel 2</h1>", value(page));
        bridge().metadata(refused, "http://186.2.175.5:8080/serie/name");
        assertEquals("Metadaten-Adresse nicht freigegeben.", error(refused).getString("message"));
        bridge().metadata(missing, "https://v3-cinemeta.strem.io/meta/movie/tt7654321.json");
        assertEquals("Metadaten-Antwort: HTTP 404", error(missing).getString("message"));
    }

    @Test public void cancelBreaksOffAMetadataRequestThatHangs() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            proxy(silent.getLocalPort());
            String hanging = id();
            long start = System.currentTimeMillis();
            bridge().metadata(hanging, "http://45.10.243.23/search?q=naruto");
            try (Socket accepted = silent.accept()) {
                accepted.getInputStream().read();
                bridge().metadataCancel(hanging);
                error(hanging);
            }
            assertTrue(System.currentTimeMillis() - start < 10_000);
        }
    }

    @Test @Config(qualifiers = "television")
    public void voiceSearchAnswersTheRecognizedText() throws Exception {
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.speech";
        recognizer.activityInfo.name = "Recognizer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        String search = id(), busy = id();
        bridge().voiceSearch(search);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.peekNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
        bridge().voiceSearch(busy);
        assertEquals("busy", error(busy).getString("code"));
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
            RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(" ", "One\u0000Piece"))));
        assertEquals("One Piece", value(search));
    }

    @Test public void voiceSearchOutsideTvIsUnavailable() throws Exception {
        String search = id();
        bridge().voiceSearch(search);
        assertEquals("unavailable", error(search).getString("code"));
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test public void adHostsAreBlockedAndOnlyAllowedPagesLoad() throws Exception {
        WebViewClient client = shadowOf(web()).getWebViewClient();
        assertEquals(MainActivity.HOME, lastPage());
        assertEquals(204, client.shouldInterceptRequest(web(), request("https://cdn.ads.example/banner.js")).getStatusCode());
        assertEquals("text/html", client.shouldInterceptRequest(web(), request(MainActivity.HOME)).getMimeType());
        assertNull(client.shouldInterceptRequest(web(), request("https://cdn.cloudflare.com/x.js")));
        assertFalse(client.shouldOverrideUrlLoading(web(), request("https://anilist.co/settings/developer")));
        assertFalse(client.shouldOverrideUrlLoading(web(), request("https://anilist.co/api/v2/oauth/authorize?client_id=123"
            + "&response_type=code&redirect_uri=https%3A%2F%2Flanvevo-player.example%2Fintegrations%2Fanilist%2Fcallback&state=abcdefghijklmnop")));
        assertTrue(client.shouldOverrideUrlLoading(web(), request("https://anilist.co/api/v2/oauth/authorize?client_id=123&response_type=token")));
        assertTrue(client.shouldOverrideUrlLoading(web(), request("https://popads.net/")));
    }
}
