/*
 * Checks the player's pure rules case by case: ad blocking, metadata, artwork and cover addresses,
 * download retries and resumes, HLS and MP4 input, voice search codes, player state and page
 * events. Inputs sit on the edges each rule keeps. State objects are driven through call sequences
 * whose order matters.
 */
package dev.lanvevo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.EOFException;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The rules the jobs rest on, case by case. */
public class RulesTest {
    /**
     * A listed host blocks its subdomains and its trailing-dot form, but not a longer label ending
     * in the same letters. The listed cdn.cloudflare.com stays unblocked, and so do an ftp address
     * and one with a space.
     */
    @Test public void adBlockListsAndHostMatching() {
        AndroidPlayerAdBlock.install("# Liste\nads.example\ncdn.cloudflare.com\n");
        assertTrue(AndroidPlayerAdBlock.blocked("https://a.b.ads.example./x"));
        assertFalse(AndroidPlayerAdBlock.blocked("https://xads.example/"));
        assertFalse(AndroidPlayerAdBlock.blocked("https://cdn.cloudflare.com/"));
        assertFalse(AndroidPlayerAdBlock.blocked("ftp://ads.example/"));
        assertFalse(AndroidPlayerAdBlock.blocked("https://ads.example/a b"));
        // A bad line or a list of allowed hosts only is refused whole; the installed list stays.
        assertThrows(IllegalArgumentException.class, () -> AndroidPlayerAdBlock.install("other.example\nBAD.example\n"));
        assertThrows(IllegalArgumentException.class, () -> AndroidPlayerAdBlock.install("google.com\n"));
        assertTrue(AndroidPlayerAdBlock.blocked("http://ads.example/"));
        assertFalse(AndroidPlayerAdBlock.blocked("http://other.example/"));
    }

    @Test public void metadataSourcesAreOnlyTheFixedHostsAndPaths() throws Exception {
        // On the first address, /movies with q and term passes with the flag false; /search is
        // refused with the flag true, with an empty port or with a repeated q. /serie passes only
        // on the second address, and not over https. Artwork URLs may carry no query.
        assertTrue(NativeSourcePolicy.httpMetadataAllowed(new URI("http://45.10.243.23/movies/a-b?q=x&term=y"), false));
        assertFalse(NativeSourcePolicy.httpMetadataAllowed(new URI("http://45.10.243.23/search"), true));
        assertFalse(NativeSourcePolicy.httpMetadataAllowed(new URI("http://45.10.243.23:/search"), false));
        assertFalse(NativeSourcePolicy.httpMetadataAllowed(new URI("http://45.10.243.23/search?q=a&q=b"), false));
        assertFalse(NativeSourcePolicy.httpMetadataAllowed(new URI("http://45.10.243.23/serie/a"), false));
        assertTrue(NativeSourcePolicy.httpMetadataAllowed(new URI("http://186.2.175.5/serie/a/staffel-1/episode-2"), false));
        assertFalse(NativeSourcePolicy.httpMetadataAllowed(new URI("https://186.2.175.5/suche"), false));
        assertTrue(ArtworkPolicy.source("https://v3-cinemeta.strem.io/meta/movie/tt0123456.json"));
        assertFalse(ArtworkPolicy.source("https://v3-cinemeta.strem.io/meta/movie/tt0123456.json?x=1"));
    }

    @Test public void coversMustComeFromAllowedAddressesAndMatchTheirType() {
        // Poster tiles pass on the first address and backdrop tiles on the second; format=gif and
        // user info before the host are refused.
        assertTrue(CoverFetcher.allowed("http://203.0.113.10/img/poster/tile/abc_1?format=webp"));
        assertFalse(CoverFetcher.allowed("http://203.0.113.10/img/poster/tile/abc_1?format=gif"));
        assertFalse(CoverFetcher.allowed("http://user@203.0.113.20/media/images/channel/thumb/a"));
        assertTrue(CoverFetcher.allowed("http://203.0.113.20/media/images/backdrop/tile-md/a"));
        // raster strips the Content-Type parameters and returns the type only if the leading bytes
        // match it, so JPEG bytes under image/png, or no type at all, give null.
        assertEquals("image/jpeg", CoverFetcher.raster("image/jpeg; charset=x", new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff}));
        assertEquals("image/webp", CoverFetcher.raster("image/webp", "RIFF\0\0\0\0WEBP".getBytes()));
        assertNull(CoverFetcher.raster("image/png", new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff}));
        assertNull(CoverFetcher.raster(null, "RIFF\0\0\0\0WEBP".getBytes()));
    }

    @Test public void downloadRetriesAndResumes() throws Exception {
        // Transience depends on the exception's kind and message: EOF and "length" retry, "range"
        // does not. 429 retries, 404 does not. Attempt 11 still waits 30,000; attempt 12 gets -1.
        assertTrue(DownloadRetry.transientFailure(new EOFException()));
        assertTrue(DownloadRetry.transientFailure(new IOException("length")));
        assertFalse(DownloadRetry.transientFailure(new IOException("range")));
        assertTrue(DownloadRetry.retryStatus(429));
        assertFalse(DownloadRetry.retryStatus(404));
        assertEquals(30000, DownloadRetry.delay(11));
        assertEquals(-1, DownloadRetry.delay(12));
        // A weak ETag is not used as the validator; the date is returned instead.
        assertEquals("Tue, 1 Dec 2026", DownloadRetry.validator("W/\"weak\"", "Tue, 1 Dec 2026"));
        // The answer must start at the offset (100) and keep the known total (1000), giving 1000.
        // A start at 0, a total of 2000 or * throws.
        assertEquals(1000, DownloadRetry.resumedTotal("bytes 100-999/1000", 100, 1000, 900));
        assertThrows(IOException.class, () -> DownloadRetry.resumedTotal("bytes 0-999/1000", 100, 1000, 1000));
        assertThrows(IOException.class, () -> DownloadRetry.resumedTotal("bytes 100-999/2000", 100, 1000, 900));
        assertThrows(IOException.class, () -> DownloadRetry.resumedTotal("bytes 100-999/*", 100, 1000, 900));
    }

    @Test public void hlsVariantsAndFeatures() throws Exception {
        // The highest resolution wins and, among equals, the first, so hd.m3u8 beats second.m3u8.
        // alt.m3u8, also 1080p, differs only by its AUDIO group and is passed over.
        assertEquals("hd.m3u8", OfflineMediaPolicy.selectHlsVariant(Arrays.asList(
            "#EXTM3U", "#EXT-X-STREAM-INF:RESOLUTION=1920x1080,AUDIO=\"a\"", "alt.m3u8",
            "#EXT-X-STREAM-INF:RESOLUTION=1280x720", "sd.m3u8", "#EXT-X-STREAM-INF:RESOLUTION=1920x1080", "hd.m3u8",
            "#EXT-X-STREAM-INF:RESOLUTION=1920x1080", "second.m3u8")));
        // A variant tag mixed with a segment tag throws; a segment-only playlist gives null.
        assertThrows(IOException.class, () -> OfflineMediaPolicy.selectHlsVariant(Arrays.asList("#EXT-X-STREAM-INF:RESOLUTION=1x1", "#EXTINF:1")));
        assertNull(OfflineMediaPolicy.selectHlsVariant(Arrays.asList("#EXTM3U", "#EXTINF:6,", "a.ts")));
        // A byte-range playlist is unsupported, and 8 bytes ending in ftyp are not taken as an MP4
        // header.
        assertTrue(OfflineMediaPolicy.hasUnsupportedHlsFeature("#EXTM3U\n#EXT-X-BYTERANGE:10@0\n"));
        assertFalse(OfflineMediaPolicy.validMp4Header("\0\0\0\u0018ftyp".getBytes(), 8));
    }

    /**
     * begin gives FIRST_CODE, then -1 while that request is pending, and a code not yet issued is
     * refused. After clear the next code is FIRST_CODE + 1, so codes are not reused.
     */
    @Test public void voiceSearchCodesAndText() {
        VoiceSearchState state = new VoiceSearchState();
        assertEquals(VoiceSearchState.FIRST_CODE, state.begin());
        assertEquals(-1, state.begin());
        assertFalse(state.accepts(VoiceSearchState.FIRST_CODE + 1));
        state.clear();
        assertEquals(VoiceSearchState.FIRST_CODE + 1, state.begin());
        assertFalse(state.accepts(-1));
        assertFalse(VoiceSearchState.validId("short"));
        // 511 'a' plus a two-char emoji comes back as 511 chars: the surrogate pair is dropped
        // whole, not split.
        String text = "a".repeat(511) + "\ud83d\ude00";
        assertEquals(511, VoiceSearchState.firstHypothesis(Collections.singletonList(text)).length());
    }

    @Test public void playerStateRules() throws Exception {
        PlayerNavigationGuard guard = new PlayerNavigationGuard();
        // With a NaN second value the guard does not block; after (600, 1440) it blocks, but only
        // when asked with true.
        guard.decoded(900, Double.NaN);
        assertFalse(guard.blocks(true));
        guard.decoded(600, 1440);
        assertTrue(guard.blocks(true));
        assertFalse(guard.blocks(false));

        PlaybackService.SleepTimerState sleep = new PlaybackService.SleepTimerState();
        // 181 is refused. The asserted values fit an end at 61,000 (1,000 plus 60,000): 1,500 left
        // at 59,500 reads as 2, and the end is consumed at 61,000, not 60,000. -1 ends at once and
        // leaves the timer blocked.
        assertThrows(IllegalArgumentException.class, () -> sleep.configure(181, 0, 60_000));
        sleep.configure(1, 1000, 60_000);
        assertEquals(2, sleep.remaining(59_500));
        assertFalse(sleep.consumeEnd(60_000));
        assertTrue(sleep.consumeEnd(61_000));
        sleep.configure(-1, 0, 60_000);
        assertTrue(sleep.consumeEnd(0));
        assertTrue(sleep.blocked());

        // Centre reveals unless the last flag is true, and then passes. Left is kept with all
        // flags true and passed with none.
        assertEquals(NativePlayerKeys.REVEAL, NativePlayerKeys.decide(NativePlayerKeys.DPAD_CENTER, true, false, false));
        assertEquals(NativePlayerKeys.PASS, NativePlayerKeys.decide(NativePlayerKeys.DPAD_CENTER, true, false, true));
        assertEquals(NativePlayerKeys.KEEP, NativePlayerKeys.decide(NativePlayerKeys.DPAD_LEFT, true, true, true));
        assertEquals(NativePlayerKeys.PASS, NativePlayerKeys.decide(NativePlayerKeys.DPAD_LEFT, false, false, false));
        assertEquals(0, NativePlayerKeys.seekStep(5, 100, false, 10), 0);

        VideoTapGesture tap = new VideoTapGesture(8, 200);
        // A move of 9, past the slop of 8, is consumed; a tap whose down event passed false ends
        // as CANCEL_PAGE.
        tap.onTouch(0, 1, 0, 0, 0, true);
        assertEquals(VideoTapGesture.CONSUME, tap.onTouch(1, 1, 9, 0, 100, true));
        tap.onTouch(0, 1, 0, 0, 0, false);
        assertEquals(VideoTapGesture.CANCEL_PAGE, tap.onTouch(1, 1, 0, 0, 100, true));
    }

    @Test public void pageEventsAreStrictlyTyped() throws Exception {
        // Types are strict: 86401 and a string in a boolean slot throw. Party nulls and empty
        // strings pass, but 3 connected of 2 total, or the role admin, throws.
        assertThrows(IOException.class, () -> NextPreview.fields("Folge", 86401, true, true, true));
        assertThrows(IOException.class, () -> NextPreview.fields("Folge", 1, "true", true, true));
        Map<String, Object> party = new HashMap<>();
        party.put("type", "partyStatus"); party.put("visible", true); party.put("connection", "connected");
        party.put("role", null); party.put("host", ""); party.put("playing", null); party.put("activity", "");
        party.put("at", null);
        Map<String, Object> devices = new HashMap<>();
        devices.put("connected", 3); devices.put("total", 2);
        party.put("devices", devices);
        assertThrows(IOException.class, () -> PartyStatus.fields(party));
        devices.put("connected", 2);
        PartyStatus.fields(party);
        party.put("role", "admin");
        assertThrows(IOException.class, () -> PartyStatus.fields(party));
    }
}
