/*
 * Runs a foreground media service that mirrors the app's playback into a MediaSession and a media
 * notification and passes user controls back to the app. Session callbacks, notification buttons
 * and start intents all route actions through dispatch() to the static listener. Start intents
 * also carry title, playing, position and duration extras, which update() publishes. A
 * process-wide SleepTimerState is configured from outside; a 250 ms tick on the main looper
 * expires it, sends a "sleep" action and pushes changed timer values to the listener.
 * activeService lets syncSleepTimer() reach the running instance.
 */
package dev.lanvevo.player;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

public class PlaybackService extends Service {
  /**
   * For "seek" the value is the target position from the session; every other action from this
   * class passes 0.
   */
  public interface Listener {
    void onAction(String action, long value);

    /**
     * Sleep-timer state, pushed only when the minutes or the remaining seconds change.
     */
    default void onSleepTimer(int minutes, long remainingSeconds) {}
  }

  /**
   * Static, so it outlives any single service instance; each caller copies it into a local before
   * use, so a concurrent reset to null cannot strike between the check and the call.
   */
  public static Listener listener;
  /**
   * Every startForeground() call uses this id, so each rebuild replaces the same notification.
   */
  private static final int NOTIFICATION = 42;
  /**
   * Set in onCreate and cleared in onDestroy; volatile so syncSleepTimer() sees the latest value
   * from whatever thread calls it.
   */
  private static volatile PlaybackService activeService;

  /**
   * Sleep-timer state shared by all configuration sources. Synchronized because configure() is a
   * compound read-modify-write.
   *
   * Configuring the same positive value while a deadline is running is a no-op.
   */
  public static final class SleepTimerState {
    /**
     * -1 means end of episode, 0 means off, and 1–180 is a countdown in minutes.
     */
    private int minutes = 0;
    /**
     * Measured on the caller's clock, which is elapsedRealtime in this service; 0 whenever no
     * countdown runs.
     */
    private long deadline = 0L;
    /**
     * Set when a timer fires, cleared by configure(), resume() and cancel().
     */
    private boolean blocked = false;

    public synchronized void configure(int value, long nowMs, long minuteMs) {
      if (value < -1 || value > 180 || minuteMs <= 0) {
        throw new IllegalArgumentException("Sleep-Timer: aus, Folgenende oder 1–180 Minuten erwartet.");
      }
      if (value > 0 && value == minutes && deadline > 0) return; // same timer already running
      minutes = value;
      // Example: value 5, minuteMs 60000 and nowMs 1000 give a deadline of 301000; an overflow
      // throws ArithmeticException instead of wrapping.
      deadline = value > 0 ? Math.addExact(nowMs, Math.multiplyExact(value, minuteMs)) : 0L;
      blocked = false;
    }

    public synchronized int minutes() {
      return minutes;
    }

    /**
     * Whole seconds left, rounded up: a fresh 5-minute preset shows 300, the final second shows 1; -1 signals "end of episode", 0 "off".
     */
    public synchronized long remaining(long nowMs) {
      if (minutes < 0) return -1;
      if (deadline == 0) return 0;
      long ms = Math.max(0L, deadline - nowMs);
      // Rounds up: 1500 ms left gives 1 + 1 = 2. Past the deadline, before expire() runs, ms
      // clamps to 0 and the result is 0.
      return ms / 1000 + (ms % 1000 == 0 ? 0 : 1);
    }

    public synchronized long deadline() {
      return deadline;
    }

    /**
     * Fires a positive timer exactly once once its deadline has passed.
     */
    public synchronized boolean expire(long nowMs) {
      // Only a positive timer has a nonzero deadline; with deadline 301000 it fires at nowMs
      // 301000 and clears itself, so a second call returns false.
      if (minutes > 0 && nowMs >= deadline) {
        minutes = 0;
        deadline = 0;
        blocked = true;
        return true;
      }
      return false;
    }

    /**
     * Episode boundary: fires positive timers, turns an end-of-episode timer off (exactly once), and otherwise leaves the state untouched.
     */
    public synchronized boolean consumeEnd(long nowMs) {
      if (expire(nowMs)) return true;
      // Reached when no positive timer is due; a countdown still running is left alone and this
      // returns false.
      if (minutes == -1) {
        minutes = 0;
        deadline = 0;
        blocked = true;
        return true;
      }
      return false;
    }

    public synchronized boolean blocked() {
      return blocked;
    }

    /**
     * Clears the blocked flag without changing the timer.
     */
    public synchronized void resume() {
      blocked = false;
    }

    public synchronized void cancel() {
      minutes = 0;
      deadline = 0;
      blocked = false;
    }
  }

  /**
   * One instance for the whole process, shared by every service instance and by callers of
   * sleepTimer().
   */
  private static final SleepTimerState SLEEP = new SleepTimerState();

  public static SleepTimerState sleepTimer() {
    return SLEEP;
  }

  /**
   * Re-evaluates the timer schedule of a running service; does nothing when no service is active.
   */
  public static void syncSleepTimer() {
    PlaybackService current = activeService;
    // Posts instead of calling directly, so timerScheduled and the tick callbacks are touched only
    // on the main looper.
    if (current != null) current.timerHandler.post(current::ensureTimerSchedule);
  }

  // The tick runs whenever a timer is set, independent of any registered listener.
  private final Handler timerHandler = new Handler(Looper.getMainLooper());
  /**
   * True while a tick is queued; it keeps ensureTimerSchedule() from starting a second tick chain.
   */
  private boolean timerScheduled = false;
  /**
   * These sentinels match no real state, so the first tick always publishes.
   */
  private int lastTimerMinutes = Integer.MIN_VALUE;
  private long lastTimerRemaining = Long.MIN_VALUE;

  private final Runnable timerTick = new Runnable() {
    @Override public void run() {
      // Cleared first because this tick is no longer queued; the end of run() queues the next one
      // only while a timer remains.
      timerScheduled = false;
      long nowMs = SystemClock.elapsedRealtime();
      // Firing sets minutes to 0, so this same tick publishes (0, 0) and then stops the chain.
      if (SLEEP.expire(nowMs)) dispatch("sleep", 0);
      // Publish only changes of state or remaining second, never every tick.
      int minutes = SLEEP.minutes();
      long remaining = SLEEP.remaining(nowMs);
      if (minutes != lastTimerMinutes || remaining != lastTimerRemaining) {
        lastTimerMinutes = minutes;
        lastTimerRemaining = remaining;
        Listener current = listener;
        if (current != null) current.onSleepTimer(minutes, remaining);
      }
      // An end-of-episode timer (-1) keeps ticking, though its remaining value stays -1, so only
      // its first tick publishes.
      if (minutes != 0) {
        timerScheduled = true;
        timerHandler.postDelayed(this, 250);
      }
    }
  };
  private String title = "Lanvevo";
  private String lastMetaTitle = null;
  private String lastNotifiedTitle = null;
  private boolean playing = false;
  private boolean lastNotifiedPlaying = false;
  private boolean foregroundActive = false;
  private long position = 0;
  private long duration = 0;
  /**
   * Together with the null lastMetaTitle, this forces metadata onto the session on the first
   * update().
   */
  private long lastMetaDuration = -1;
  private MediaSession mediaSession;
  private PendingIntent openIntent;
  private PendingIntent rewindIntent;
  private PendingIntent playIntent;
  private PendingIntent pauseIntent;
  private PendingIntent closeIntent;

  private void ensureTimerSchedule() {
    if (SLEEP.minutes() != 0) {
      if (!timerScheduled) {
        timerScheduled = true;
        timerHandler.post(timerTick);
      }
    } else {
      // Removing the queued tick stops the chain without a final listener callback for the off
      // state.
      timerScheduled = false;
      timerHandler.removeCallbacks(timerTick);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Published before setup, so a syncSleepTimer() call during onCreate already finds this
    // instance.
    activeService = this;
    NativeCompat.ensurePlaybackChannel(this, "playback", "Lanvevo Wiedergabe", "Steuerung der aktuellen Wiedergabe");
    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a new
    // one.
    openIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // Each button intent re-enters onStartCommand carrying its action name.
    rewindIntent = action("rewind");
    playIntent = action("play");
    pauseIntent = action("pause");
    closeIntent = action("close");
    mediaSession = new MediaSession(this, "Lanvevo");
    mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
    mediaSession.setCallback(new MediaSession.Callback() {
      @Override public void onPlay() { dispatch("play", 0); }
      @Override public void onPause() { dispatch("pause", 0); }
      @Override public void onStop() {
        dispatch("close", 0);
        // After dispatch the service stops even when a listener is registered.
        stopForeground(true);
        stopSelf();
      }
      @Override public void onSkipToNext() { dispatch("next", 0); }
      @Override public void onSeekTo(long target) { dispatch("seek", target); }
      // Rewind uses the last position received from an intent, clamped at zero: position 4000
      // seeks to 0, and 25000 seeks to 15000.
      @Override public void onRewind() { dispatch("seek", Math.max(0, position - 10_000)); }
      @Override public void onFastForward() { dispatch("seek", position + 10_000); }
    }, new Handler(Looper.getMainLooper()));
    mediaSession.setActive(true);
    ensureTimerSchedule();
    // The first update() calls startForeground, since foregroundActive starts false, so the
    // notification appears before any extras arrive.
    update();
  }

  private void dispatch(String action, long value) {
    Listener current = listener;
    if (current != null) current.onAction(action, value);
    else if ("close".equals(action)) {
      // Without a listener nothing else releases the MediaSession and notification.
      stopForeground(true);
      stopSelf();
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && intent.getAction() != null) {
      String action = intent.getAction();
      // Close stops the service at once and skips the extras and update(), so no new notification
      // is posted.
      if (action.equals("close")) {
        dispatch("close", 0);
        stopForeground(true);
        stopSelf();
        return Service.START_NOT_STICKY;
      }
      // Other actions are forwarded with value 0; the service's own playing flag changes only
      // through the "playing" extra.
      dispatch(action, 0);
    }
    if (intent != null) {
      // Any missing extra keeps its current value, so an intent with only an action leaves the
      // state unchanged.
      title = intent.getStringExtra("title") != null ? intent.getStringExtra("title") : title;
      playing = intent.getBooleanExtra("playing", playing);
      position = intent.getLongExtra("position", position);
      duration = intent.getLongExtra("duration", duration);
    }
    ensureTimerSchedule();
    update();
    return Service.START_NOT_STICKY;
  }

  private PendingIntent action(String action) {
    Intent intent = new Intent(this, PlaybackService.class).setAction(action);
    // The request code comes from the action name, one per button action.
    return PendingIntent.getService(this, action.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private void update() {
    if (!title.equals(lastMetaTitle) || duration != lastMetaDuration) {
      lastMetaTitle = title;
      lastMetaDuration = duration;
      mediaSession.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).putString(MediaMetadata.METADATA_KEY_ARTIST, "Lanvevo").putLong(MediaMetadata.METADATA_KEY_DURATION, duration).build());
    }
    // Set on every update so new positions reach the session; speed 0 while paused keeps the
    // reported position fixed.
    mediaSession.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_REWIND | PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_STOP).setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, position, playing ? 1 : 0).build());
    // Only rebuild the notification when its visible content changes.
    if (!foregroundActive || playing != lastNotifiedPlaying || !title.equals(lastNotifiedTitle)) {
      Notification.Builder builder = NativeCompat.playbackNotificationBuilder(this, "playback").setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(title).setContentText(playing ? "Wiedergabe läuft" : "Wiedergabe pausiert").setContentIntent(openIntent).setColor(Color.rgb(244, 139, 66)).setOnlyAlertOnce(true).setOngoing(playing).setVisibility(Notification.VISIBILITY_PUBLIC).addAction(new Notification.Action.Builder(android.R.drawable.ic_media_rew, "−10 Sekunden", rewindIntent).build()).addAction(new Notification.Action.Builder(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, playing ? "Pause" : "Play", playing ? pauseIntent : playIntent).build()).addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "Stoppen", closeIntent).build());
      // Compact view indices 0, 1 and 2 are rewind, play/pause and stop, in the order the actions
      // were added.
      startForeground(NOTIFICATION, builder.setStyle(new Notification.MediaStyle().setMediaSession(mediaSession.getSessionToken()).setShowActionsInCompactView(0, 1, 2)).build());
      foregroundActive = true; lastNotifiedPlaying = playing; lastNotifiedTitle = title;
    }
  }

  @Override
  public void onDestroy() {
    // Cleared only if still pointing here, so a newer instance is not unregistered.
    if (activeService == this) activeService = null;
    timerScheduled = false;
    // Drops a queued tick so it does not run after the MediaSession is released.
    timerHandler.removeCallbacks(timerTick);
    if (mediaSession != null) {
      mediaSession.setActive(false);
      mediaSession.release();
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) { return null; }
}
