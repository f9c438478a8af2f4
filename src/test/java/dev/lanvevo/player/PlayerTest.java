/*
 * Opens the native player over the page with AppTest's play helper and drives it the ways a user
 * or the page can: controls found by their label, touches, D-pad keys, PlaybackService intents and
 * bridge playerEvent calls. Each test then checks the ShadowVideoView state or position, the
 * extras of the started service, the view tree, or the event sent back to the page.
 * PlaybackService reaches the open player through its static listener and keeps one sleep timer
 * behind static methods, so that state outlives a single test and is cancelled where a test sets
 * it.
 */
package dev.lanvevo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

/** The native player over the page: controls, playback service, picture-in-picture and back. */
public class PlayerTest extends AppTest {
    /**
     * The address is only passed to the video view and compared as a string.
     */
    private static final String URL = "http://127.0.0.1:9/folge-1.mp4";

    /**
     * Down and up come 50 ms apart at the same point, well within the long-press timeout, so the
     * pair is read as a single tap.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /**
     * The intro ends at 90 s, so skipping seeks to 90 000 ms and ten seconds forward gives 100
     * 000. The notification's rewind goes back ten seconds to 90 000, and close reports the
     * position in seconds (90), clears the listener and stops the video. Each startCommand gets a
     * new startId.
     */
    @Test public void aVideoPlaysAndItsControlsAndNotificationActOnIt() throws Exception {
        NativePlayerLayout player = play("{\"url\":\"" + URL + "\",\"title\":\"Folge 1\",\"intro\":{\"start\":0,\"end\":90}}");
        ShadowVideoView video = shadowOf(video(player));
        assertEquals(URL, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        prepared(player, 1_440_000);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("Folge 1", started.getStringExtra("title"));
        assertTrue(started.getBooleanExtra("playing", false));

        control("Intro überspringen").performClick();
        assertEquals(90_000, video(player).getCurrentPosition());
        control("Pausieren").performClick();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        control("10 Sekunden vor").performClick();
        assertEquals(100_000, video(player).getCurrentPosition());

        // Touches on the surface go through VideoTapGesture; keys reach the layout.
        assertTrue(player.hasVisibleControls());
        // A tap on the surface hides the visible controls; a D-pad key shows them again.
        tap(video(player));
        assertFalse(player.hasVisibleControls());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(player.hasVisibleControls());

        // The notification's buttons come back through the service's listener.
        Robolectric.buildService(PlaybackService.class, new Intent().setAction("play")).create().startCommand(0, 1);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        Robolectric.buildService(PlaybackService.class, new Intent().setAction("rewind")).create().startCommand(0, 2);
        assertEquals(90_000, video(player).getCurrentPosition());
        Robolectric.buildService(PlaybackService.class, new Intent().setAction("close")).create().startCommand(0, 3);
        assertEquals(100.0 - 10, event("player", "closed").getDouble("position"), 0);
        assertNull(PlaybackService.listener);
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
    }

    /**
     * The "mint" accent is expected to appear as the colour 0xff63d2b5 on the second layer of the
     * play button's disc. A one-minute timer, configured to start now and given 60 000 ms, has run
     * out after 61 idle seconds: the video is paused and the minutes drop to 0.
     */
    @Test public void theSleepTimerPausesTheVideoWhenItRunsOut() throws Exception {
        NativePlayerLayout player = play("{\"url\":\"" + URL + "\",\"title\":\"Folge 1\",\"accent\":\"mint\"}");
        prepared(player, 1_440_000);
        // The page's stored accent colours the play button's disc.
        LayerDrawable disc = (LayerDrawable) ((LayerDrawable) control("Pausieren").getBackground()).getDrawable(0).getCurrent();
        assertEquals(0xff63d2b5, ((GradientDrawable) disc.getDrawable(1)).getColor().getDefaultColor());
        Robolectric.buildService(PlaybackService.class).create();
        PlaybackService.sleepTimer().configure(1, SystemClock.elapsedRealtime(), 60_000);
        PlaybackService.syncSleepTimer();
        assertEquals(1, PlaybackService.sleepTimer().minutes());
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video(player)).getCurrentVideoState());
        assertEquals(0, PlaybackService.sleepTimer().minutes());
        // The timer is reached through static methods, so it is cancelled here to keep it from
        // acting in later tests.
        PlaybackService.sleepTimer().cancel();
    }

    /**
     * With the feature present, the Miniplayer control is shown, leaving the app enters
     * picture-in-picture, and the mode callback hides the controls. ParamsActivity then checks
     * that the update after enter still reaches the system.
     */
    @Test public void pictureInPictureIsEnteredWhenTheUserLeaves() throws Exception {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        NativePlayerLayout player = play("{\"url\":\"" + URL + "\",\"title\":\"Folge 1\"}");
        assertEquals(View.VISIBLE, control("Miniplayer").getVisibility());
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertTrue(player.isPictureInPicture());
        assertFalse(player.hasVisibleControls());

        // Entering turns auto-enter on, so an update that turns it off again must reach the system.
        ParamsActivity other = Robolectric.buildActivity(ParamsActivity.class).setup().get();
        AndroidPictureInPicture pip = new AndroidPictureInPicture(other);
        pip.update(false, null);
        assertTrue(pip.enter(null));
        // Resetting to null shows whether the next update passes new parameters at all.
        other.params = null;
        pip.update(false, null);
        assertNotNull(other.params);
        assertFalse(other.params.isAutoEnterEnabled());
    }

    /** Keeps the picture-in-picture parameters it is given, which Robolectric drops. */
    public static class ParamsActivity extends Activity {
        /**
         * Holds the last parameters passed and stays null until the first call.
         */
        PictureInPictureParams params;
        @Override public void setPictureInPictureParams(PictureInPictureParams value) { params = value; }
    }

    /**
     * A resume at 900 s seeks to 900 000 ms; there the first back only hides the controls and a
     * second one closes the player. With a resume at 60 s, one back closes the player and the home
     * page comes back.
     */
    @Test public void backHidesTheControlsFirstOnlyAfterALongResume() throws Exception {
        NativePlayerLayout player = play("{\"url\":\"" + URL + "\",\"title\":\"Folge 2\",\"resume\":900}");
        prepared(player, 1_440_000);
        assertEquals(900_000, video(player).getCurrentPosition());
        activity.onBackPressed();
        assertFalse(player.hasVisibleControls());
        assertTrue(player.isAttachedToWindow());
        activity.onBackPressed();
        assertFalse(player.isAttachedToWindow());

        player = play("{\"url\":\"" + URL + "\",\"title\":\"Folge 3\",\"resume\":60}");
        prepared(player, 1_440_000);
        activity.onBackPressed();
        assertFalse(player.isAttachedToWindow());
        assertEquals(MainActivity.HOME, lastPage());
    }

    /**
     * Without an open player, every event is refused. The next event shows the row that holds the
     * "Folge 2" control; seconds must be a whole number, so 12.5 is refused, and a partyStatus
     * without its other fields is rejected.
     */
    @Test public void pageEventsReachTheOpenPlayerAndBadOnesAreRefused() throws Exception {
        String none = id();
        bridge().playerEvent(none, "{\"type\":\"status\",\"message\":\"Lädt\"}");
        assertEquals("Kein Video geöffnet.", error(none).getString("message"));
        NativePlayerLayout player = play("{\"url\":\"" + URL + "\",\"title\":\"Folge 1\"}");
        String next = id(), party = id(), badNext = id(), badParty = id();
        bridge().playerEvent(next, "{\"type\":\"next\",\"title\":\"Folge 2\",\"seconds\":12,\"ready\":true,\"automatic\":false,\"visible\":true}");
        assertEquals(true, value(next));
        assertEquals(View.VISIBLE, ((View) control("Folge 2").getParent()).getVisibility());
        bridge().playerEvent(party, "{\"type\":\"partyStatus\",\"visible\":true,\"connection\":\"connected\",\"role\":\"host\","
            + "\"host\":\"Mia\",\"playing\":true,\"activity\":\"\",\"at\":null,\"devices\":{\"connected\":2,\"total\":3}}");
        assertEquals(true, value(party));
        bridge().playerEvent(badNext, "{\"type\":\"next\",\"title\":\"Folge 2\",\"seconds\":12.5,\"ready\":true,\"automatic\":false,\"visible\":true}");
        assertEquals("Ungültige Vorschauzeit.", error(badNext).getString("message"));
        bridge().playerEvent(badParty, "{\"type\":\"partyStatus\",\"visible\":true}");
        assertEquals("Ungültiger Party-Status.", error(badParty).getString("message"));
    }
}
