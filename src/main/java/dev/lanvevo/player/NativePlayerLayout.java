/*
 * Builds the whole on-screen player as one view tree: a black root holding a video container, a
 * fading control layer with top bar, transport buttons, status text, timeline and action buttons,
 * and three overlays (intro button, next-episode card, watch-party chip) added to the root so they
 * can stay up while the control layer is hidden. The host pushes playback state in through update,
 * setIntro, setStatus, setLoading, setSleepTimer, setNextPreview, setPartyStatus and
 * setPictureInPicture. Each of these stores fields and then calls render or refresh helpers that
 * set visibility, text, colours and layout margins. User actions go back out only through the
 * Listener callbacks. A main-looper Handler drives the auto-hide delay and the party-chip flash.
 * Window insets and size changes feed applyLayout, which moves the shared action group between
 * rows and repositions the overlays.
 */
package dev.lanvevo.player;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state lives in plain fields shared by the listeners, the Handler callbacks and the public
 * setters, so every call belongs on the main thread, as Android requires for view work.
 */
public final class NativePlayerLayout extends FrameLayout {
    /**
     * Delay from scheduleHide until hideRunnable runs; the runnable is posted only while playing
     * and not in picture-in-picture.
     */
    private static final long HIDE_DELAY_MS = 3_200L;
    /** Minutes offered in the sleep menu; -1 pauses at the end of the episode. */
    private static final int[] SLEEP_CHOICES = {0, 15, 30, 45, 60, -1};
    /** Seek step for the skip buttons and DPAD seeking on the timeline. */
    private static final double KEY_SEEK_SECONDS = 10.0;

    /**
     * MUTED colours secondary text (subtitle, duration, labels, the unselected state text of the
     * next card); WHITE colours primary text and the default glyph colour.
     */
    private static final int MUTED = NativePlayerTheme.TEXT_2;
    private static final int WHITE = NativePlayerTheme.TEXT;

    /** Callbacks for user actions on the player controls. */
    public interface Listener {
        /**
         * The required callbacks come first; the defaulted ones below are no-ops, so a listener
         * may ignore the optional features.
         */
        void onBack();
        void onChangeSource();
        void onFullscreen();
        void onSkipIntro();
        /**
         * Fired both by the next button in the action group and by a click on the next-episode
         * card.
         */
        default void onNext() {}
        default void onDownload() {}
        /** Receives 0 for off, a number of minutes, or -1 for end of episode. */
        default void onSleepTimer(int minutes) {}
        default void onMiniplayer() {}
        /**
         * The view does not flip the play icon itself; the icon changes only when the next update
         * reports the new playing state.
         */
        void onTogglePlay();
        /**
         * Receives an absolute target in seconds: the rewind button clamps at 0, the forward
         * button at duration, and the timeline converts its 0 to 10000 progress into seconds.
         */
        void onSeek(double seconds);
    }

    private final Context context;
    private final boolean tv;
    private final NativePlayerMetrics metrics;
    private final Listener listener;
    private final NativePlayerTheme theme;
    private final int accent;
    private final FrameLayout videoContainer;
    /**
     * Every standard control sits in this layer, so showing and hiding the controls is a single
     * alpha fade of this view.
     */
    private final FrameLayout chrome;
    private final View dim;
    private final View shadeTop;
    private final View shadeBottom;
    private final LinearLayout topBar;
    private final IconView backButton;
    private final TextView titleView;
    private final TextView subtitleView;
    private final IconView miniplayerButton;
    private final LinearLayout centerControls;
    private final IconView rewindButton;
    private final IconView playButton;
    private final IconView forwardButton;
    private final ProgressBar loading;
    private final LinearLayout bottomPanel;
    private final TextView statusView;
    private final LinearLayout actionsRow;
    private final LinearLayout actionGroup;
    /**
     * A LinearLayout rather than an IconView, because it holds the moon icon together with a text
     * label that shows the remaining time or the timer state.
     */
    private final LinearLayout sleepButton;
    private final IconView sleepIcon;
    private final TextView sleepLabel;
    private final IconView nextButton;
    private final LinearLayout timelineRow;
    private final TextView positionView;
    private final SeekBar seekBar;
    private final TextView durationView;
    private final IconView fullscreenButton;
    private final LinearLayout tvRow;
    private final LinearLayout introButton;
    private final LinearLayout nextCard;
    private final TextView nextStateView;
    private final TextView nextTitleView;
    private final ProgressBar nextProgress;
    private final LinearLayout partyChip;
    private final View partyDot;
    private final TextView partyHeadline;
    private final TextView partyActivity;
    /**
     * Posts to the main looper; hideRunnable and partyFlashEnd are its only callbacks, and both
     * are removed in onDetachedFromWindow.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Goes through hideControls, which checks the hide conditions again when the delay ends rather
     * than when it was scheduled.
     */
    private final Runnable hideRunnable = this::hideControls;
    /**
     * Null while no popup exists; the dismiss listener resets it, so a non-null value normally
     * means a menu is on screen.
     */
    private PopupWindow sleepMenu;
    /**
     * The last snapshot that was applied; its key is compared with each new snapshot so that
     * unchanged ones are dropped.
     */
    private PartyStatus party;
    /**
     * Whether the previous snapshot was visible; a flash only starts after the chip has already
     * been seen once.
     */
    private boolean partySeen;
    private boolean partyFlash;
    /**
     * Flash key of the last applied snapshot, or "" when that snapshot was hidden.
     */
    private String partyFlashKey = "";
    /**
     * Posted 4 seconds after a flash starts, and removed again when a newer flash or a hidden
     * snapshot replaces it.
     */
    private final Runnable partyFlashEnd = () -> {
        partyFlash = false;
        renderParty();
    };

    /**
     * Always true on TV; on touch devices it starts from the configuration and is then recomputed
     * from the real width and height in onSizeChanged.
     */
    private boolean landscape;
    /**
     * The intended state, which turns false at the start of a fade-out while the chrome is still
     * drawn; hasVisibleControls checks both.
     */
    private boolean controlsVisible = true;
    private boolean playing;
    /**
     * True while a finger drags the seek thumb: update then leaves the bar and the position text
     * alone, and the pending hide is cancelled.
     */
    private boolean seeking;
    /**
     * Remembers the last setLoading value while picture-in-picture forces the spinner off, so
     * leaving picture-in-picture can restore it.
     */
    private boolean loadingRequested;
    /**
     * Each inset is the larger of the system-window inset and, on API 28 and later, the
     * display-cutout safe inset on that side.
     */
    private int insetLeft;
    private int insetTop;
    private int insetRight;
    private int insetBottom;

    /**
     * Both in seconds and clamped to at least 0; a duration of 0 marks the phase before playback,
     * with status text instead of a timeline.
     */
    private double position;
    private double duration;
    /**
     * -1 means no intro; refreshIntro also needs end greater than start before it shows the skip
     * button.
     */
    private double introStart = -1;
    private double introEnd = -1;
    private String nextTitle = "";
    /**
     * nextSeconds is the countdown the host reports; nextSpan is the largest countdown seen since
     * the target last changed, and serves as the divisor for the countdown bar.
     */
    private long nextSeconds;
    private long nextSpan;
    private boolean nextReady;
    private boolean nextAutomatic;
    private boolean nextVisible;
    /**
     * Set by the first click on the card and cleared only when setNextPreview sees a new, hidden
     * or newly shown target, so onNext fires once per target.
     */
    private boolean nextRequested;
    private boolean miniplayerAvailable;
    private boolean pictureInPicture;
    /**
     * The previous duration > 0 result; refreshPhase does its one-off work only when this flips.
     */
    private boolean lastReady;
    /**
     * 0 means off, a positive value is the chosen minutes, and -1 means pause at the end of the
     * episode.
     */
    private int sleepMinutes;
    private long sleepRemaining;
    /**
     * True once the timer dropped to 0 without the user choosing "Aus"; it keeps the sleep button
     * highlighted and hides the next card until playback resumes.
     */
    private boolean sleepFinished;
    /**
     * Set when the user picks "Aus" on a running timer, so the following setSleepTimer(0) is read
     * as a cancellation and not as an expiry.
     */
    private boolean expectSleepOff;
    /**
     * Boxed so that null can mean "never rendered", which forces the first renderSleep to install
     * a background.
     */
    private Boolean sleepHighlighted;

    /**
     * Touch layout with the "mono" style.
     */
    public NativePlayerLayout(Context context, String title, Listener listener) {
        this(context, title, listener, "mono", false);
    }

    /**
     * Views are added in stacking order: video container, chrome, then the intro button, next card
     * and party chip on top. The constructor ends with applyLayout, refreshPhase and showControls,
     * which set the initial visibility and margins.
     */
    public NativePlayerLayout(Context context, String title, Listener listener,
                              String styleId, boolean tv) {
        super(context);
        this.context = context;
        this.listener = listener;
        theme = NativePlayerTheme.of(styleId);
        accent = theme.accent;
        this.tv = tv;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Passes the long and the short side of the display, so the sizes it computes do not
        // depend on the current rotation.
        metrics = NativePlayerMetrics.of(
                tv,
                Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels),
                Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels),
                displayMetrics.density,
                getResources().getConfiguration().fontScale);
        setBackgroundColor(Color.BLACK);
        // Being focusable, and with focus asked before descendants as ViewGroup does by default,
        // lets requestFocus on this root pull focus off the chrome before it hides.
        setFocusable(true);
        setClickable(true);

        // The video sits below the control chrome.
        videoContainer = new FrameLayout(context);
        videoContainer.setBackgroundColor(Color.BLACK);
        // Keeps DPAD focus from going into whatever the host places in the video container.
        if (tv) videoContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        addView(videoContainer, new LayoutParams(-1, -1));

        chrome = new FrameLayout(context);
        addView(chrome, new LayoutParams(-1, -1));

        // Dims the video behind the controls.
        dim = new View(context);
        dim.setBackgroundColor(0x38000000);
        chrome.addView(dim, new LayoutParams(-1, -1));

        shadeTop = new View(context);
        shadeTop.setBackground(gradient(true));
        chrome.addView(shadeTop, new LayoutParams(-1, dp(150), Gravity.TOP));
        shadeBottom = new View(context);
        shadeBottom.setBackground(gradient(false));
        chrome.addView(shadeBottom, new LayoutParams(-1, dp(190), Gravity.BOTTOM));

        topBar = new LinearLayout(context);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        // Every control built with target() gets the same square minimum size, so the top bar
        // buttons line up.
        backButton = iconButton(IconView.BACK, "Zurück", target());
        backButton.setOnClickListener(view -> listener.onBack());
        topBar.addView(backButton, new LinearLayout.LayoutParams(target(), target()));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(Gravity.CENTER_VERTICAL);
        texts.setPadding(sz(6, 14), 0, sz(8, 14), 0);
        // Example: "Show · S1E2" finds " · " at index 4, so the title becomes "Show" and
        // formatEpisode("S1E2") gives "Staffel 1 · Folge 2". A separator at index 0, or one with
        // nothing after it, leaves the whole title in place.
        String display = title == null || title.trim().isEmpty() ? "Lanvevo" : title.trim();
        String subtitle = "";
        int separator = display.lastIndexOf(" · ");
        if (separator > 0 && separator < display.length() - 3) {
            subtitle = formatEpisode(display.substring(separator + 3));
            display = display.substring(0, separator);
        }
        titleView = text(display, 16, NativePlayerMetrics.TV_TITLE, WHITE, Typeface.BOLD);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(titleView, new LinearLayout.LayoutParams(-1, -2));
        // Subtitle shows season and episode, or the app name as a fallback.
        subtitleView = text(subtitle.isEmpty() ? "Lanvevo" : subtitle, 13, NativePlayerMetrics.TV_BODY, MUTED, Typeface.NORMAL);
        subtitleView.setSingleLine(true);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(-1, -2);
        subtitleParams.topMargin = dp(1);
        texts.addView(subtitleView, subtitleParams);
        topBar.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));

        miniplayerButton = iconButton(IconView.PIP, "Miniplayer", target());
        NativeCompat.tooltip(miniplayerButton, "Miniplayer");
        // Ignored while in picture-in-picture, though the button is hidden then anyway.
        miniplayerButton.setOnClickListener(view -> {
            if (!pictureInPicture) listener.onMiniplayer();
        });
        topBar.addView(miniplayerButton, new LinearLayout.LayoutParams(target(), target()));
        // Stays hidden until setMiniplayerAvailable reports support.
        miniplayerButton.setVisibility(GONE);

        IconView source = iconButton(IconView.RETRY, "Neu verbinden", target());
        // Reached through the "Neu verbinden" retry icon; the view adds no state of its own.
        source.setOnClickListener(view -> listener.onChangeSource());
        topBar.addView(source, new LinearLayout.LayoutParams(target(), target()));
        chrome.addView(topBar, new LayoutParams(-1, -2, Gravity.TOP));

        centerControls = new LinearLayout(context);
        centerControls.setGravity(Gravity.CENTER);
        centerControls.setOrientation(LinearLayout.HORIZONTAL);
        // Pairs of sizes for touch and TV: the side buttons and the larger play disc.
        int secondary = sz(56, NativePlayerMetrics.TV_TARGET);
        int primary = sz(72, NativePlayerMetrics.TV_PLAY);
        rewindButton = iconButton(IconView.REPLAY_10, "10 Sekunden zurück", secondary);
        rewindButton.setBackground(focusable(true, 0, NativePlayerTheme.SCRIM, NativePlayerTheme.LINE));
        rewindButton.setOnClickListener(view -> {
            // Works from the last position that update reported and does not change position here;
            // for example, at 4 s it sends onSeek(0).
            listener.onSeek(Math.max(0, position - KEY_SEEK_SECONDS));
            scheduleHide();
        });
        centerControls.addView(rewindButton, new LinearLayout.LayoutParams(secondary, secondary));
        playButton = iconButton(IconView.PLAY, "Wiedergabe starten", primary);
        playButton.setBackground(primaryDisc());
        playButton.setColor(theme.onAccent);
        playButton.setOutline(false);
        playButton.setIconScale(0.5f);
        playButton.setOnClickListener(view -> {
            listener.onTogglePlay();
            scheduleHide();
        });
        centerControls.addView(playButton, new LinearLayout.LayoutParams(primary, primary));
        forwardButton = iconButton(IconView.FORWARD_10, "10 Sekunden vor", secondary);
        forwardButton.setBackground(focusable(true, 0, NativePlayerTheme.SCRIM, NativePlayerTheme.LINE));
        forwardButton.setOnClickListener(view -> {
            // With duration still 0 the target would be 0, but refreshPhase keeps these buttons
            // hidden in that phase.
            listener.onSeek(Math.min(duration, position + KEY_SEEK_SECONDS));
            scheduleHide();
        });
        centerControls.addView(forwardButton, new LinearLayout.LayoutParams(secondary, secondary));
        // On TV the transport row is placed into tvRow further down instead, because a view can
        // have only one parent.
        if (!tv) chrome.addView(centerControls, new LayoutParams(-2, -2, Gravity.CENTER));
        // refreshPhase shows it once the duration is known.
        centerControls.setVisibility(GONE);

        loading = new ProgressBar(context);
        loading.setIndeterminateTintList(ColorStateList.valueOf(accent));
        chrome.addView(loading, new LayoutParams(sz(44, 64), sz(44, 64), Gravity.CENTER));
        loading.setVisibility(GONE);

        bottomPanel = new LinearLayout(context);
        bottomPanel.setOrientation(LinearLayout.VERTICAL);
        // Status text shown until the duration is known.
        statusView = text("Video im Player starten", 14, NativePlayerMetrics.TV_BODY, WHITE, Typeface.NORMAL);
        // The shadow keeps the status text readable before the dimming layer appears.
        statusView.setShadowLayer(dp(4), 0, 0, 0xaa000000);
        statusView.setMaxLines(2);
        statusView.setEllipsize(TextUtils.TruncateAt.END);
        statusView.setPadding(dp(4), 0, dp(4), dp(10));
        bottomPanel.addView(statusView, new LinearLayout.LayoutParams(-1, -2));

        // Sleep, download and next share one group that moves between rows.
        actionsRow = new LinearLayout(context);
        actionsRow.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        bottomPanel.addView(actionsRow, new LinearLayout.LayoutParams(-1, -2));
        // placeActions moves this group between actionsRow, timelineRow and tvRow; it is added to
        // actionsRow here only as a starting place.
        actionGroup = new LinearLayout(context);
        actionGroup.setGravity(Gravity.CENTER_VERTICAL);
        sleepButton = new LinearLayout(context);
        sleepButton.setGravity(Gravity.CENTER);
        sleepButton.setClickable(true);
        sleepButton.setFocusable(true);
        // On TV the controls are also focusable in touch mode, so requestFocus works whatever
        // input mode the device reports.
        if (tv) sleepButton.setFocusableInTouchMode(true);
        sleepButton.setMinimumWidth(target());
        sleepButton.setMinimumHeight(target());
        sleepIcon = new IconView(context, IconView.MOON);
        sleepIcon.setIconScale(0.92f);
        sleepButton.addView(sleepIcon, new LinearLayout.LayoutParams(sz(24, 28), sz(24, 28)));
        sleepLabel = text("", 13, NativePlayerMetrics.TV_BODY, WHITE, Typeface.BOLD);
        sleepLabel.setFontFeatureSettings("tnum");
        sleepLabel.setSingleLine(true);
        LinearLayout.LayoutParams sleepLabelParams = new LinearLayout.LayoutParams(-2, -2);
        sleepLabelParams.leftMargin = sz(6, 10);
        sleepButton.addView(sleepLabel, sleepLabelParams);
        // Announced as a button, with a custom label for its click action, since the LinearLayout
        // itself would read as a plain container.
        sleepButton.setAccessibilityDelegate(new AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                        AccessibilityNodeInfo.ACTION_CLICK,
                        "Sleep-Timer-Menü öffnen"));
            }
        });
        // openSleepMenu works as a toggle: a second click while the menu is showing dismisses it.
        sleepButton.setOnClickListener(view -> openSleepMenu());
        actionGroup.addView(sleepButton, new LinearLayout.LayoutParams(-2, target()));
        IconView downloadButton = iconButton(IconView.DOWNLOAD, "Folge herunterladen", target());
        NativeCompat.tooltip(downloadButton, "Folge herunterladen");
        downloadButton.setOnClickListener(view -> {
            listener.onDownload();
            scheduleHide();
        });
        LinearLayout.LayoutParams downloadParams = new LinearLayout.LayoutParams(target(), target());
        downloadParams.leftMargin = sz(4, 12);
        actionGroup.addView(downloadButton, downloadParams);
        nextButton = iconButton(IconView.NEXT, "Nächste Folge", target());
        NativeCompat.tooltip(nextButton, "Nächste Folge");
        nextButton.setOnClickListener(view -> {
            listener.onNext();
            scheduleHide();
        });
        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(target(), target());
        nextParams.leftMargin = sz(4, 12);
        actionGroup.addView(nextButton, nextParams);
        actionsRow.addView(actionGroup, new LinearLayout.LayoutParams(-2, -2));
        // Sets the initial label, description and background while the timer is still off.
        renderSleep();

        timelineRow = new LinearLayout(context);
        timelineRow.setGravity(Gravity.CENTER_VERTICAL);
        positionView = text("0:00", 13, NativePlayerMetrics.TV_BODY, WHITE, Typeface.NORMAL);
        positionView.setFontFeatureSettings("tnum");
        // On touch the position sits right-aligned against the bar and the duration left-aligned;
        // on TV both are aligned to the outer edges.
        positionView.setGravity((tv ? Gravity.START : Gravity.END) | Gravity.CENTER_VERTICAL);
        positionView.setMinWidth(sz(44, NativePlayerMetrics.TV_TIME_WIDTH));
        timelineRow.addView(positionView, new LinearLayout.LayoutParams(-2, target()));
        seekBar = new SeekBar(context);
        if (tv) seekBar.setFocusableInTouchMode(true);
        // Progress runs from 0 to 10000 across the duration; for example, 30 s of 120 s is
        // progress 2500.
        seekBar.setMax(10_000);
        seekBar.setProgressDrawable(track());
        seekBar.setThumb(thumb());
        seekBar.setSplitTrack(false);
        seekBar.setPadding(sz(12, 18), 0, sz(12, 18), 0);
        seekBar.setContentDescription("Wiedergabeposition");
        seekBar.setBackground(seekFocus());
        // DPAD left/right on the focused timeline seeks in fixed steps.
        seekBar.setOnKeyListener((view, key, event) -> {
            if (key != KeyEvent.KEYCODE_DPAD_LEFT && key != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
            // With no duration the keys are still consumed, so they neither seek nor reach the
            // SeekBar's own key handling.
            if (duration <= 0) return true;
            // Holding a key repeats ACTION_DOWN, so every repeat seeks one more step; ACTION_UP is
            // consumed without doing anything.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // The local position moves at once, so quick presses add up before the next update
                // arrives.
                position = NativePlayerKeys.seekStep(
                        position,
                        duration,
                        key == KeyEvent.KEYCODE_DPAD_RIGHT,
                        KEY_SEEK_SECONDS);
                // Capped at 10000 so rounding never pushes the bar past its maximum.
                seekBar.setProgress((int) Math.min(10_000, position / duration * 10_000));
                positionView.setText(time(position));
                listener.onSeek(position);
                scheduleHide();
            }
            return true;
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
                // Cancelling the hide keeps the controls up for the whole drag;
                // onStopTrackingTouch schedules it again.
                handler.removeCallbacks(hideRunnable);
            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                // Example: duration 600 s and progress 2500 sends onSeek(150).
                listener.onSeek(duration * seekBar.getProgress() / 10_000.0);
                scheduleHide();
            }

            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user changes preview the position.
                if (fromUser && duration > 0) positionView.setText(time(duration * progress / 10_000.0));
            }
        });
        // Weight 1 lets the bar take all the width the time labels and buttons leave free.
        timelineRow.addView(seekBar, new LinearLayout.LayoutParams(0, target(), 1));
        durationView = text("0:00", 13, NativePlayerMetrics.TV_BODY, MUTED, Typeface.NORMAL);
        durationView.setFontFeatureSettings("tnum");
        durationView.setGravity((tv ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
        durationView.setMinWidth(sz(44, NativePlayerMetrics.TV_TIME_WIDTH));
        timelineRow.addView(durationView, new LinearLayout.LayoutParams(-2, target()));
        fullscreenButton = iconButton(IconView.FULLSCREEN, "Vollbild", target());
        fullscreenButton.setOnClickListener(view -> listener.onFullscreen());
        LinearLayout.LayoutParams fullscreenParams =
                new LinearLayout.LayoutParams(target(), target());
        fullscreenParams.leftMargin = dp(4);
        timelineRow.addView(fullscreenButton, fullscreenParams);
        // The fullscreen toggle exists only on touch layouts; on TV it stays hidden and keeps its
        // place in the row.
        if (tv) fullscreenButton.setVisibility(GONE);
        bottomPanel.addView(timelineRow, new LinearLayout.LayoutParams(-1, -2));
        // Hidden until refreshPhase sees a duration.
        timelineRow.setVisibility(GONE);

        // On TV the transport and the actions share one row below the timeline.
        tvRow = new LinearLayout(context);
        tvRow.setGravity(Gravity.CENTER_VERTICAL);
        if (tv) {
            tvRow.addView(centerControls, new LinearLayout.LayoutParams(-2, -2));
            // A weighted spacer that pushes the action group, which placeActions adds later, to
            // the right end of the row.
            tvRow.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-1, -2);
            parameters.topMargin = dp(8);
            bottomPanel.addView(tvRow, parameters);
        }
        // The row is built on every device but attached to the panel only on TV.
        tvRow.setVisibility(GONE);
        chrome.addView(bottomPanel, new LayoutParams(-1, -2, Gravity.BOTTOM));

        introButton = new LinearLayout(context);
        introButton.setGravity(Gravity.CENTER_VERTICAL);
        introButton.setPadding(sz(16, 22), 0, sz(20, 26), 0);
        // A corner radius of half the button height gives the pill shape.
        introButton.setBackground(focusable(false, target() / 2, NativePlayerTheme.PANEL, NativePlayerTheme.LINE_HI));
        introButton.setClickable(true);
        introButton.setFocusable(true);
        if (tv) introButton.setFocusableInTouchMode(true);
        introButton.setContentDescription("Intro überspringen");
        IconView skip = new IconView(context, IconView.SKIP);
        skip.setColor(accent);
        skip.setOutline(false);
        skip.setIconScale(0.8f);
        introButton.addView(skip, new LinearLayout.LayoutParams(sz(22, 28), sz(22, 28)));
        TextView skipText = text("Intro überspringen", 14, NativePlayerMetrics.TV_LABEL, WHITE, Typeface.BOLD);
        LinearLayout.LayoutParams skipParams = new LinearLayout.LayoutParams(-2, -2);
        skipParams.leftMargin = sz(8, 12);
        introButton.addView(skipText, skipParams);
        // Sends the request only; the button goes away when update or setIntro moves the position
        // out of the intro window.
        introButton.setOnClickListener(view -> listener.onSkipIntro());
        // Added outside the chrome so it stays visible when the controls hide.
        addView(introButton, new LayoutParams(-2, target(), Gravity.BOTTOM | Gravity.END));
        introButton.setVisibility(GONE);

        nextCard = new LinearLayout(context);
        nextCard.setOrientation(LinearLayout.VERTICAL);
        nextCard.setGravity(Gravity.CENTER_VERTICAL);
        nextCard.setPadding(sz(16, 20), sz(10, 14), sz(16, 20), sz(10, 14));
        nextCard.setMinimumHeight(sz(56, 96));
        nextCard.setClickable(true);
        nextCard.setFocusable(true);
        if (tv) nextCard.setFocusableInTouchMode(true);
        nextCard.setBackground(nextCardBackground());
        // Announce the card as a button.
        nextCard.setAccessibilityDelegate(new AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
        LinearLayout nextHeader = new LinearLayout(context);
        nextHeader.setGravity(Gravity.CENTER_VERTICAL);
        IconView nextIcon = new IconView(context, IconView.NEXT);
        nextIcon.setColor(accent);
        nextIcon.setOutline(false);
        nextIcon.setIconScale(0.8f);
        nextHeader.addView(nextIcon, new LinearLayout.LayoutParams(sz(18, 22), sz(18, 22)));
        TextView nextLabel = text("Nächste Folge", 12, NativePlayerMetrics.TV_SMALL, MUTED, Typeface.BOLD);
        LinearLayout.LayoutParams nextLabelParams =
                new LinearLayout.LayoutParams(0, -2, 1);
        nextLabelParams.leftMargin = dp(6);
        nextHeader.addView(nextLabel, nextLabelParams);
        nextStateView = text("", 12, NativePlayerMetrics.TV_SMALL, WHITE, Typeface.BOLD);
        nextStateView.setFontFeatureSettings("tnum");
        nextStateView.setSingleLine(true);
        LinearLayout.LayoutParams nextStateParams = new LinearLayout.LayoutParams(-2, -2);
        nextStateParams.leftMargin = dp(8);
        nextHeader.addView(nextStateView, nextStateParams);
        nextCard.addView(nextHeader, new LinearLayout.LayoutParams(-1, -2));
        nextTitleView = text("", 15, NativePlayerMetrics.TV_LABEL, WHITE, Typeface.BOLD);
        nextTitleView.setSingleLine(true);
        nextTitleView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nextTitleParams =
                new LinearLayout.LayoutParams(-1, -2);
        nextTitleParams.topMargin = sz(4, 6);
        nextCard.addView(nextTitleView, nextTitleParams);
        nextProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // The countdown bar uses a 0 to 1000 scale, filled by renderNext.
        nextProgress.setMax(1_000);
        nextProgress.setProgressDrawable(track());
        nextProgress.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams nextProgressParams =
                new LinearLayout.LayoutParams(-1, sz(4, 6));
        nextProgressParams.topMargin = sz(8, 10);
        nextCard.addView(nextProgress, nextProgressParams);
        // The guard lets a card fire onNext only once per target; renderNext runs first so the
        // card already shows its "opening" state.
        nextCard.setOnClickListener(view -> {
            if (!nextRequested && nextVisible) {
                nextRequested = true;
                renderNext();
                listener.onNext();
            }
        });
        // This width is only a first value; moveIntro sets the final width and margins.
        addView(nextCard, new LayoutParams(sz(288, NativePlayerMetrics.TV_NEXT_CARD_WIDTH), -2, Gravity.BOTTOM | Gravity.END));
        nextCard.setVisibility(GONE);

        // Watch-party status chip, placed beside the top bar.
        partyChip = new LinearLayout(context);
        partyChip.setOrientation(LinearLayout.VERTICAL);
        partyChip.setPadding(sz(12, 16), sz(6, 10), sz(12, 16), sz(7, 10));
        // The stroke width is at least one pixel even when dp(1) rounds to 0.
        partyChip.setBackground(shape(false, sz(12, 16), NativePlayerTheme.PANEL, Math.max(1, dp(1)),
                NativePlayerTheme.LINE));
        // The chip is informational and takes neither clicks nor focus.
        partyChip.setClickable(false);
        partyChip.setLongClickable(false);
        partyChip.setFocusable(false);
        partyChip.setFocusableInTouchMode(false);
        partyChip.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // As a polite live region the chip gets its changing content description read out without
        // interrupting the current speech.
        partyChip.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        partyChip.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout partyHeader = new LinearLayout(context);
        partyHeader.setGravity(Gravity.CENTER_VERTICAL);
        partyDot = new View(context);
        partyDot.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        partyHeader.addView(partyDot, new LinearLayout.LayoutParams(sz(8, 10), sz(8, 10)));
        partyHeadline = text("", 12, NativePlayerMetrics.TV_SMALL, WHITE, Typeface.BOLD);
        partyHeadline.setSingleLine(true);
        partyHeadline.setEllipsize(TextUtils.TruncateAt.END);
        partyHeadline.setMaxWidth(sz(240, 420));
        // The parent carries the complete sentence; repeating children would make TalkBack duplicate it.
        partyHeadline.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams headlineParams = new LinearLayout.LayoutParams(-2, -2);
        headlineParams.leftMargin = sz(6, 10);
        partyHeader.addView(partyHeadline, headlineParams);
        partyChip.addView(partyHeader, new LinearLayout.LayoutParams(-2, -2));
        partyActivity = text("", 12, NativePlayerMetrics.TV_SMALL, MUTED, Typeface.NORMAL);
        partyActivity.setSingleLine(true);
        partyActivity.setEllipsize(TextUtils.TruncateAt.END);
        partyActivity.setMaxWidth(sz(254, 436));
        partyActivity.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams activityParams = new LinearLayout.LayoutParams(-2, -2);
        activityParams.topMargin = sz(2, 4);
        partyChip.addView(partyActivity, activityParams);
        addView(partyChip, new LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        partyChip.setVisibility(GONE);

        // The chip's top margin depends on the top bar height, so a height change repositions it.
        topBar.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (bottom - top != oldBottom - oldTop) movePartyChip();
        });

        // The combined insets feed applyLayout, which pads the bars and offsets the overlays by
        // them.
        setOnApplyWindowInsetsListener((view, windowInsets) -> {
            int left = windowInsets.getSystemWindowInsetLeft();
            int top = windowInsets.getSystemWindowInsetTop();
            int right = windowInsets.getSystemWindowInsetRight();
            int bottom = windowInsets.getSystemWindowInsetBottom();
            if (Build.VERSION.SDK_INT >= 28 && windowInsets.getDisplayCutout() != null) {
                left = Math.max(left, windowInsets.getDisplayCutout().getSafeInsetLeft());
                top = Math.max(top, windowInsets.getDisplayCutout().getSafeInsetTop());
                right = Math.max(right, windowInsets.getDisplayCutout().getSafeInsetRight());
                bottom = Math.max(bottom, windowInsets.getDisplayCutout().getSafeInsetBottom());
            }
            insetLeft = left;
            insetTop = top;
            insetRight = right;
            insetBottom = bottom;
            applyLayout();
            // The insets are passed back unchanged.
            return windowInsets;
        });
        // Both the root and the video container toggle the controls, so a tap anywhere outside a
        // control shows or hides them.
        setOnClickListener(view -> toggleControls());
        videoContainer.setOnClickListener(view -> toggleControls());

        // A first value from the configuration; onSizeChanged replaces it with width > height once
        // the view is measured.
        landscape = tv || getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        applyLayout();
        refreshPhase();
        showControls();
    }

    /**
     * The host puts its video surface here; it sits below the chrome in z-order.
     */
    public FrameLayout getVideoContainer() { return videoContainer; }

    /**
     * Shows the controls and restarts the hide timer, as a tap does.
     */
    public void revealControls() {
        showControls();
    }

    /**
     * The stored flag is used again on leaving picture-in-picture, where this method is called
     * once more to restore the button.
     */
    public void setMiniplayerAvailable(boolean available) {
        miniplayerAvailable = available;
        boolean shown = miniplayerShown(available, tv, pictureInPicture);
        // Drop focus before hiding the button.
        if (!shown && miniplayerButton.hasFocus()) miniplayerButton.clearFocus();
        miniplayerButton.setVisibility(shown ? VISIBLE : GONE);
    }

    /**
     * Repeated calls with the same value do nothing. Entering hides the chrome and overlays at
     * once without a fade and cancels the timers; leaving rebuilds every overlay from the stored
     * fields.
     */
    public void setPictureInPicture(boolean active) {
        if (pictureInPicture == active) return;
        pictureInPicture = active;
        if (active) {
            handler.removeCallbacks(hideRunnable);
            if (sleepMenu != null) sleepMenu.dismiss();
            // Move focus off the controls that are about to hide.
            if (hasFocus()) requestFocus();
            chrome.animate().cancel();
            chrome.setVisibility(GONE);
            controlsVisible = false;
            introButton.setVisibility(GONE);
            nextCard.setVisibility(GONE);
            loading.setVisibility(GONE);
            miniplayerButton.setVisibility(GONE);
            renderParty();
        } else {
            // Restores the spinner that picture-in-picture forced off, using the last setLoading
            // value.
            loading.setVisibility(loadingRequested ? VISIBLE : GONE);
            setMiniplayerAvailable(miniplayerAvailable);
            refreshPhase();
            refreshIntro();
            renderNext();
            moveIntro();
            showControls();
            renderParty();
        }
    }

    public boolean isPictureInPicture() {
        return pictureInPicture;
    }

    /**
     * The host's regular state push. Negative inputs are clamped to 0. The timeline moves only
     * when the user is not dragging and a duration exists, and hiding reacts only to transitions:
     * starting playback schedules a hide, pausing shows the controls.
     */
    public void update(double seconds, double streamDuration, boolean isPlaying) {
        boolean wasPlaying = playing;
        position = Math.max(0, seconds);
        duration = Math.max(0, streamDuration);
        playing = isPlaying;
        if (!seeking && duration > 0) {
            // Example: 45 s of 90 s sets progress 5000.
            seekBar.setProgress((int) Math.min(10_000, position / duration * 10_000));
            positionView.setText(time(position));
        }
        durationView.setText(time(duration));
        playButton.setKind(isPlaying ? IconView.PAUSE : IconView.PLAY);
        playButton.setContentDescription(isPlaying ? "Pausieren" : "Wiedergabe starten");
        // Before the duration is known the status text set by setStatus stays in place.
        if (duration > 0) statusView.setText(isPlaying ? "Wiedergabe läuft" : "Pausiert");
        // Resuming playback clears the expired sleep-timer state.
        if (isPlaying && sleepFinished) {
            sleepFinished = false;
            renderSleep();
            renderNext();
        }
        // Runs on every update so the phase switches as soon as a duration first arrives.
        refreshPhase();
        refreshIntro();
        // Steady playback does not reset the timer, so the hide counts from the moment playback
        // started.
        if (isPlaying && !wasPlaying) scheduleHide();
        else if (!isPlaying && wasPlaying) showControls();
    }

    /**
     * Re-runs update with the stored values so refreshIntro can judge the new window; playing does
     * not change, so no hide transition fires.
     */
    public void setIntro(double start, double end) {
        introStart = start;
        introEnd = end;
        update(position, duration, playing);
    }

    /**
     * Null or blank text falls back to the default prompt.
     */
    public void setStatus(String message) {
        statusView.setText(message == null || message.trim().isEmpty()
                ? "Video im Player starten" : message.trim());
        showControls();
    }

    /**
     * The spinner's visibility also goes into the hide decisions in toggleControls and
     * hideControls.
     */
    public void setLoading(boolean value) {
        loadingRequested = value;
        loading.setVisibility(value && !pictureInPicture ? VISIBLE : GONE);
        if (value) showControls();
    }

    /**
     * Handles three kinds of change: a timer starting or changing, a running timer set to 0 after
     * the user chose "Aus", and a running timer reaching 0 by itself. Example: a 30-minute timer
     * ends and the host calls setSleepTimer(0, 0); expectSleepOff is false, so sleepFinished turns
     * true, the controls show and the expiry is announced.
     */
    public void setSleepTimer(int minutes, long remainingSeconds) {
        int previous = sleepMinutes;
        // Any negative value means end of episode.
        sleepMinutes = minutes < 0 ? -1 : minutes;
        sleepRemaining = Math.max(0, remainingSeconds);
        // Any active timer clears both the expired state and a pending "Aus" choice.
        if (sleepMinutes != 0) {
            sleepFinished = false;
            expectSleepOff = false;
        } else if (previous != 0) {
            boolean expected = expectSleepOff;
            sleepFinished = !expected;
            expectSleepOff = false;
            if (!expected) {
                showControls();
                announceForAccessibility("Sleep-Timer abgelaufen. Wiedergabe pausiert.");
            }
        }
        renderSleep();
        renderNext();
        // Keeps the check mark in an open menu in step with the host's state.
        if (sleepMenu != null && sleepMenu.isShowing()) refreshSleepMenu();
    }

    /** A changed or hidden target resets a pending request. */
    public void setNextPreview(String title, long seconds, boolean ready,
                               boolean automatic, boolean visible) {
        String normalised = title == null ? "" : title.trim();
        // The pending request is also reset when the card was hidden before, so a card that
        // appears afresh can be clicked again even with the same title.
        if (!visible || !nextVisible || !normalised.equals(nextTitle)) {
            nextRequested = false;
            nextSpan = 0;
        }
        nextTitle = normalised;
        nextSeconds = Math.max(0, seconds);
        nextReady = ready;
        nextAutomatic = automatic;
        nextVisible = visible;
        // The countdown span is tracked only while an automatic start is ready.
        if (ready && automatic) nextSpan = Math.max(nextSpan, Math.max(nextSeconds, 1));
        renderNext();
    }

    /**
     * Shows the card only while a target is visible, the sleep timer has not ended playback and
     * picture-in-picture is off. The state text uses the first that applies: requested, preparing,
     * counting down, ready.
     */
    private void renderNext() {
        boolean shown = nextVisible && !sleepFinished && !pictureInPicture;
        // Hiding the card must not leave focus on an invisible control.
        if (!shown && nextCard.hasFocus()) nextCard.clearFocus();
        nextCard.setVisibility(shown ? VISIBLE : GONE);
        if (!shown) return;
        nextTitleView.setText(nextTitle.isEmpty() ? "Nächste Folge" : nextTitle);
        boolean counting = nextReady && nextAutomatic;
        String state;
        String stateDescription;
        if (nextRequested) {
            state = "Wird geöffnet …";
            stateDescription = "wird geöffnet";
        } else if (!nextReady) {
            state = "Wird vorbereitet …";
            stateDescription = "Quelle wird vorbereitet";
        } else if (counting) {
            state = "in " + nextSeconds + " s";
            stateDescription = "startet automatisch in " + nextSeconds + " Sekunden";
        } else {
            state = "Jetzt abspielen";
            stateDescription = "bereit";
        }
        nextStateView.setText(state);
        // The accent colour marks a ready source; while preparing the state text is muted.
        nextStateView.setTextColor(nextReady ? accent : MUTED);
        // The bar disappears once a request is made, even while the countdown still runs.
        nextProgress.setVisibility(counting && !nextRequested ? VISIBLE : GONE);
        if (counting && nextSpan > 0) {
            // Example: span 10 and 4 seconds left gives (10 - 4) * 1000 / 10 = 600, so the bar is
            // 60 % full; the min keeps the value at 0 or above if the seconds ever exceed the
            // span.
            nextProgress.setProgress((int) Math.round(
                    (nextSpan - Math.min(nextSpan, nextSeconds)) * 1_000.0 / nextSpan));
        }
        // Example: "Nächste Folge: Title, startet automatisch in 5 Sekunden"; with an empty title
        // the name part is left out.
        String description = "Nächste Folge: "
                + (nextTitle.isEmpty() ? "" : nextTitle + ", ") + stateDescription;
        nextCard.setContentDescription(description);
        NativeCompat.tooltip(nextCard, description);
        // The card's bottom margin depends on whether the intro button is visible, so it is placed
        // again after every render.
        moveIntro();
    }

    /**
     * Switches between the loading phase (status text only) and the ready phase (dim layer,
     * transport, timeline, actions). The actions row is used only in portrait on touch devices; in
     * landscape the group sits in the timeline row, and on TV in tvRow.
     */
    private void refreshPhase() {
        boolean ready = duration > 0;
        centerControls.setVisibility(ready ? VISIBLE : GONE);
        timelineRow.setVisibility(ready ? VISIBLE : GONE);
        statusView.setVisibility(ready ? GONE : VISIBLE);
        dim.setVisibility(ready ? VISIBLE : GONE);
        actionGroup.setVisibility(ready ? VISIBLE : GONE);
        actionsRow.setVisibility(ready && !landscape && !tv ? VISIBLE : GONE);
        tvRow.setVisibility(ready && tv ? VISIBLE : GONE);
        // A menu opened in the ready phase is closed if the stream drops back to no duration.
        if (!ready && sleepMenu != null) sleepMenu.dismiss();
        if (ready != lastReady) {
            lastReady = ready;
            moveIntro();
            // On TV, the first switch to ready puts focus on the default control, unless focus is
            // already in the chrome or on the intro button or next card.
            if (ready && tv && !chrome.hasFocus() && !stickyFocused()) focusDefault();
        }
    }

    /**
     * The window is half-open: with start 30 and end 90 the button shows from 30 s and is gone at
     * exactly 90 s.
     */
    private void refreshIntro() {
        boolean shown = introStart >= 0 && introEnd > introStart
                && position >= introStart && position < introEnd && !pictureInPicture;
        boolean changed = (introButton.getVisibility() == VISIBLE) != shown;
        introButton.setVisibility(shown ? VISIBLE : GONE);
        // Reposition only when the visibility flips.
        if (changed) moveIntro();
    }

    /**
     * VideoTapGesture.hideOnTap decides from visibility, dragging, loading and the open menu
     * whether a tap hides or shows.
     */
    public void toggleControls() {
        if (pictureInPicture) return;
        if (VideoTapGesture.hideOnTap(
                controlsVisible, seeking, loading.getVisibility() == VISIBLE, sleepMenuOpen())) {
            fadeOutControls();
        } else {
            showControls();
        }
    }

    private boolean sleepMenuOpen() {
        return sleepMenu != null && sleepMenu.isShowing();
    }

    /**
     * Cancels the pending hide first, even in picture-in-picture, so no old timer fires later.
     */
    private void showControls() {
        handler.removeCallbacks(hideRunnable);
        if (pictureInPicture) return;
        boolean alreadyShown = controlsVisible && chrome.getVisibility() == VISIBLE;
        // Avoid restarting the fade when the controls are already shown.
        if (alreadyShown) chrome.setAlpha(1f);
        else {
            chrome.animate().cancel();
            chrome.setVisibility(VISIBLE);
            // After a fade-out the alpha is 0, so this fades from 0 to full; cancelling first
            // stops a fade-out that is still running.
            chrome.animate().alpha(1f).setDuration(160).start();
        }
        controlsVisible = true;
        moveIntro();
        renderParty();
        // Starts a fresh hide countdown, which scheduleHide only posts while playing.
        scheduleHide();
    }

    /**
     * Runs from hideRunnable; VideoTapGesture.autoHide weighs the current playing, dragging,
     * loading and menu state.
     */
    private void hideControls() {
        if (VideoTapGesture.autoHide(controlsVisible, playing, seeking, loading.getVisibility() == VISIBLE,
                sleepMenuOpen())) {
            fadeOutControls();
        }
    }

    /**
     * True only when the controls are meant to be visible and the chrome is actually shown, which
     * is not the case during a fade-out.
     */
    boolean hasVisibleControls() {
        return controlsVisible && chrome.getVisibility() == VISIBLE;
    }

    /**
     * controlsVisible is cleared before the fade so the end action can check it: if showControls
     * runs during the 220 ms fade, the flag is true again and the chrome stays visible.
     */
    void fadeOutControls() {
        handler.removeCallbacks(hideRunnable);
        controlsVisible = false;
        // Move focus off the chrome before it hides.
        if (chrome.hasFocus()) requestFocus();
        chrome.animate().cancel();
        chrome.animate().alpha(0f).setDuration(220).withEndAction(() -> {
            if (!controlsVisible) chrome.setVisibility(GONE);
        }).start();
        // Once the controls are gone, the intro button and next card move down and the party chip
        // may hide.
        moveIntro();
        renderParty();
    }

    /**
     * Any earlier post is always cleared first, so at most one hide is ever pending; while paused
     * nothing is posted and the controls stay up.
     */
    private void scheduleHide() {
        handler.removeCallbacks(hideRunnable);
        if (playing && !pictureInPicture) handler.postDelayed(hideRunnable, HIDE_DELAY_MS);
    }

    /**
     * The label uses the first that applies: remaining time, end of episode, expired, off.
     * Example: 754 seconds left shows "12:34" and is spoken as "13 Minuten".
     */
    private void renderSleep() {
        boolean activeAlarm = sleepMinutes != 0;
        String visible;
        String description;
        if (sleepMinutes > 0) {
            visible = time(sleepRemaining);
            description = "Sleep-Timer, noch " + spoken(sleepRemaining);
        } else if (sleepMinutes < 0) {
            visible = "Folgenende";
            description = "Sleep-Timer, pausiert am Ende der Folge";
        } else if (sleepFinished) {
            visible = "Abgelaufen";
            description = "Sleep-Timer abgelaufen, Wiedergabe pausiert";
        } else {
            visible = "Sleep-Timer";
            description = "Sleep-Timer, aus";
        }
        sleepLabel.setText(visible);
        sleepLabel.setVisibility(VISIBLE);
        // The moon turns accent-coloured while a timer runs and after it has expired.
        sleepIcon.setColor(activeAlarm || sleepFinished ? accent : WHITE);
        sleepButton.setContentDescription(description);
        NativeCompat.tooltip(sleepButton, description);
        sleepButton.setPadding(sz(12, 20), 0, sz(14, 22), 0);
        sleepButton.setMinimumWidth(target());
        boolean highlighted = activeAlarm || sleepFinished;
        // Only replace the background when the highlight changes.
        if (sleepHighlighted == null || sleepHighlighted != highlighted) {
            sleepHighlighted = highlighted;
            sleepButton.setBackground(focusable(false, target() / 2, NativePlayerTheme.PANEL_SOFT,
                    highlighted ? theme.accentAlpha(0x99) : NativePlayerTheme.LINE));
        }
    }

    /** Rounds up to whole minutes for the spoken description. */
    private static String spoken(long seconds) {
        long minutes = (seconds + 59) / 60;
        return minutes <= 1 ? "weniger als eine Minute" : minutes + " Minuten";
    }

    /**
     * Labels come in three forms: "Aus" for 0, "Ende der Folge" for any negative value, and "<n>
     * Minuten" for a positive one.
     */
    private static String sleepChoiceLabel(int minutes) {
        if (minutes == 0) return "Aus";
        if (minutes < 0) return "Ende der Folge";
        return minutes + " Minuten";
    }

    /**
     * Builds a new popup each time, sized to its content, above the sleep button and right-aligned
     * with it, then marks the current choice and moves focus to it.
     */
    private void openSleepMenu() {
        if (pictureInPicture) return;
        if (sleepMenu != null && sleepMenu.isShowing()) {
            sleepMenu.dismiss();
            return;
        }
        // The hide timer pauses while the menu is open, and the dismiss listener schedules it
        // again.
        handler.removeCallbacks(hideRunnable);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(sz(0, 6), dp(6), sz(0, 6), dp(6));
        TextView heading = text("Sleep-Timer", 13, NativePlayerMetrics.TV_SMALL, MUTED, Typeface.BOLD);
        heading.setPadding(dp(18), dp(8), dp(18), dp(8));
        NativeCompat.accessibilityHeading(heading, true);
        list.addView(heading, new LinearLayout.LayoutParams(-1, -2));
        // Ends up as the row matching the current sleepMinutes, or the first row ("Aus") if no
        // choice matches.
        View firstChoice = null;
        for (int minutes : SLEEP_CHOICES) {
            LinearLayout option = new LinearLayout(context);
            // The tag lets refreshSleepMenu find the row's choice.
            option.setTag(minutes);
            option.setGravity(Gravity.CENTER_VERTICAL);
            option.setPadding(dp(14), 0, dp(20), 0);
            option.setClickable(true);
            option.setFocusable(true);
            if (tv) option.setFocusableInTouchMode(true);
            option.setMinimumHeight(target());
            option.setBackground(focusable(false, sz(10, 14), 0, 0));
            IconView radio = new IconView(context, IconView.CHECK);
            radio.setColor(accent);
            radio.setOutline(false);
            radio.setIconScale(0.9f);
            option.addView(radio, new LinearLayout.LayoutParams(sz(22, 26), sz(22, 26)));
            String label = sleepChoiceLabel(minutes);
            TextView choice = text(label, 15, NativePlayerMetrics.TV_LABEL, WHITE, Typeface.NORMAL);
            LinearLayout.LayoutParams choiceParams = new LinearLayout.LayoutParams(-2, -2);
            choiceParams.leftMargin = dp(12);
            option.addView(choice, choiceParams);
            option.setAccessibilityDelegate(new AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName(RadioButton.class.getName());
                    info.setCheckable(true);
                    // Read each time accessibility asks, so it follows later changes to
                    // sleepMinutes while the menu is open.
                    info.setChecked(minutes == sleepMinutes);
                }
            });
            option.setOnClickListener(view -> {
                // Only turning off a running timer sets the flag, so the host's following
                // setSleepTimer(0) is taken as a cancellation.
                if (minutes == 0 && sleepMinutes != 0) expectSleepOff = true;
                // Choosing "Aus" also clears an expired state at once, even when the timer was
                // already off, without waiting for the host.
                if (minutes == 0) {
                    sleepFinished = false;
                    renderSleep();
                }
                // The view's own sleepMinutes changes only when the host calls setSleepTimer back.
                listener.onSleepTimer(minutes);
                if (sleepMenu != null) sleepMenu.dismiss();
            });
            list.addView(option, new LinearLayout.LayoutParams(-1, target()));
            if (firstChoice == null || minutes == sleepMinutes) firstChoice = option;
        }
        ScrollView scroll = new ScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(list, new ViewGroup.LayoutParams(-1, -2));
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(0xfa1c1d1f);
        panel.setCornerRadius(dp(16));
        panel.setStroke(Math.max(1, dp(1)), NativePlayerTheme.LINE);
        scroll.setBackground(panel);
        // Clipping to the rounded panel outline keeps the row backgrounds inside the corners.
        scroll.setClipToOutline(true);
        int width = sz(232, NativePlayerMetrics.TV_SLEEP_MENU_WIDTH);
        // An exact width and an unspecified height give the list's natural height, which the popup
        // then uses.
        scroll.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int[] location = new int[2];
        sleepButton.getLocationInWindow(location);
        // TV measures from metrics' safe area; touch devices use the raw window insets.
        int topInset = tv ? metrics.safeY(0, insetTop) : insetTop;
        int rightInset = tv ? metrics.safeX(0, insetRight) - dp(8) : insetRight;
        // The room between the top inset and the button, less a margin, with a floor of dp(144);
        // taller lists scroll inside the ScrollView.
        int availableHeight = Math.max(dp(144), location[1] - topInset - dp(16));
        int height = Math.min(scroll.getMeasuredHeight(), availableHeight);
        // Created non-focusable; setFocusable(true) and update() below change that after the popup
        // is shown.
        sleepMenu = new PopupWindow(scroll, width, height, false);
        sleepMenu.setElevation(dp(12));
        sleepMenu.setOutsideTouchable(true);
        // A transparent PopupWindow background is needed for Android's automatic outside dismissal.
        sleepMenu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        sleepMenu.setAnimationStyle(android.R.style.Animation_Dialog);
        // The listener resets the field, restarts the hide timer and returns accessibility focus
        // to the sleep button.
        sleepMenu.setOnDismissListener(() -> {
            sleepMenu = null;
            scheduleHide();
            sleepButton.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        });
        // Aligns the popup's right edge with the button's right edge, clamped between dp(8) and
        // the right inset. Example in plain units: view width 1000, popup 232, margin 8, no inset
        // caps x at 760, and a button at 700 that is 150 wide gives 618.
        int x = Math.max(dp(8), Math.min(getWidth() - width - dp(8) - rightInset,
                location[0] + sleepButton.getWidth() - width));
        // Places the popup above the button with a small gap, but never above the top inset.
        int y = Math.max(topInset + dp(8), location[1] - height - dp(8));
        sleepMenu.showAtLocation(this, Gravity.TOP | Gravity.START, x, y);
        // The popup's content takes the root view's current system UI visibility flags.
        scroll.setSystemUiVisibility(getRootView().getSystemUiVisibility());
        sleepMenu.setFocusable(true);
        sleepMenu.update();
        // Marks the current choice; it needs sleepMenu, which is assigned just above.
        refreshSleepMenu();
        if (firstChoice != null) {
            View focused = firstChoice;
            // Focus once the popup has laid out its rows.
            firstChoice.post(() -> {
                focused.requestFocus();
                focused.performAccessibilityAction(
                        AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
            });
        }
        // showControls schedules the hide again while playing; whether the open menu then keeps
        // the controls up is left to VideoTapGesture.autoHide, which receives sleepMenuOpen().
        showControls();
    }

    /**
     * Relies on the tree built in openSleepMenu: a ScrollView whose first child is the list, with
     * option rows holding the icon at index 0 and the label at index 1. The heading has no Integer
     * tag and is skipped. Callers must have a non-null sleepMenu.
     */
    private void refreshSleepMenu() {
        ViewGroup panel = (ViewGroup) sleepMenu.getContentView();
        ViewGroup list = (ViewGroup) panel.getChildAt(0);
        for (int index = 0; index < list.getChildCount(); index++) {
            View child = list.getChildAt(index);
            if (!(child.getTag() instanceof Integer)) continue;
            boolean selected = (Integer) child.getTag() == sleepMinutes;
            ViewGroup option = (ViewGroup) child;
            // Keep the icon slot so the labels stay aligned.
            option.getChildAt(0).setVisibility(selected ? VISIBLE : INVISIBLE);
            ((TextView) option.getChildAt(1)).setTextColor(selected ? accent : WHITE);
            // Sets each row's selected state to match the current choice.
            child.setSelected(selected);
        }
    }

    /**
     * Null and unchanged snapshots are dropped. The first visible snapshot only shows the chip; a
     * later visible one with a different non-empty flash key sets partyFlash for 4 seconds. A
     * hidden snapshot ends any flash and resets partySeen, so the next appearance does not flash.
     */
    public void setPartyStatus(PartyStatus status) {
        if (status == null) {
            return;
        }
        // Skip snapshots whose content did not change.
        if (party != null && party.key().equals(status.key())) {
            return;
        }
        party = status;
        // Hidden snapshots store "", so a later visible one cannot match the key of an earlier
        // one.
        String flashKey = status.visible ? status.flashKey() : "";
        // The first sighting does not flash; later changes of the visible signature flash briefly.
        if (!status.visible) {
            partyFlash = false;
            handler.removeCallbacks(partyFlashEnd);
        } else if (!flashKey.isEmpty()
                && !flashKey.equals(partyFlashKey)
                && partySeen) {
            partyFlash = true;
            handler.removeCallbacks(partyFlashEnd);
            handler.postDelayed(partyFlashEnd, PartyStatus.FLASH_MS);
        }
        partyFlashKey = flashKey;
        partySeen = status.visible;
        if (status.visible) {
            // The default zone is passed to the status for both the activity line and the spoken
            // description.
            TimeZone timezone = TimeZone.getDefault();
            partyHeadline.setText(status.headline());
            String activity = status.activityLine(timezone);
            partyActivity.setText(activity);
            // An empty activity line removes its row so the chip shrinks to the headline.
            partyActivity.setVisibility(activity.isEmpty() ? GONE : VISIBLE);
            // The dot uses the accent when connected, a fixed red-toned colour when disconnected,
            // and MUTED for any other state.
            boolean connected = "connected".equals(status.connection);
            partyDot.setBackground(shape(
                    true,
                    0,
                    connected ? accent : "disconnected".equals(status.connection)
                            ? 0xffef6b6b : MUTED,
                    0,
                    0));
            partyChip.setContentDescription(status.description(timezone));
        }
        renderParty();
    }

    /**
     * PartyStatus.chipShown decides from the snapshot's visibility, picture-in-picture, the
     * controls and the flash whether the chip is shown.
     */
    private void renderParty() {
        if (partyChip == null) return;

        if (party == null
                || !PartyStatus.chipShown(
                        party.visible, pictureInPicture, controlsVisible, partyFlash)) {
            partyChip.animate().cancel();
            partyChip.setVisibility(GONE);
            return;
        }

        movePartyChip();
        // Fades in only when going from hidden to shown; a chip that is already visible is just
        // repositioned.
        if (partyChip.getVisibility() != VISIBLE) {
            partyChip.setAlpha(0f);
            partyChip.setVisibility(VISIBLE);
            partyChip.animate().alpha(1f).setDuration(160).start();
        }
    }

    /**
     * Keeps the chip at the top right. While the controls show it sits below the top bar, using
     * the larger of the bar's real height and an estimate from inset, padding and button size,
     * since getHeight() is 0 before the first layout. When they are hidden it moves up to the top
     * inset.
     */
    private void movePartyChip() {
        if (partyChip == null) return;
        FrameLayout.LayoutParams parameters = (LayoutParams) partyChip.getLayoutParams();
        int right;
        int top;
        if (tv) {
            right = metrics.safeX(0, insetRight);
            // Below the top bar while the controls are shown.
            top = !controlsVisible
                    ? metrics.safeY(0, insetTop)
                    : Math.max(topBar.getHeight(), metrics.safeY(0, insetTop)
                            + target() + dp(8)) + dp(4);
        } else {
            // Matches the side margin that applyLayout gives the top bar, so the chip lines up
            // with the bar's right edge.
            right = (landscape ? dp(28) : dp(12)) + insetRight;
            top = controlsVisible
                    ? Math.max(topBar.getHeight(),
                            insetTop + dp(landscape ? 12 : 8) + target() + dp(8)) + dp(2)
                    : insetTop + dp(12);
        }
        // Requesting layout only on a real change avoids an extra layout pass each time the
        // controls toggle.
        if (parameters.topMargin == top && parameters.rightMargin == right) return;
        parameters.topMargin = top;
        parameters.rightMargin = right;
        partyChip.setLayoutParams(parameters);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        boolean value = tv || width > height;
        if (value != landscape || oldWidth == 0) {
            landscape = value;
            post(this::applyLayout);
        }
    }

    /**
     * Touch layout: margins are wider in landscape, and every bar padding and shade height grows
     * by the matching inset. Layout params are changed in place, so the requestLayout at the end
     * is what applies them.
     */
    private void applyLayout() {
        if (tv) {
            applyTvLayout();
            return;
        }
        int margin = landscape ? dp(28) : dp(12);
        topBar.setPadding(margin + insetLeft, dp(landscape ? 12 : 8) + insetTop, margin + insetRight, dp(8));
        // The right padding is dp(4) smaller than the left.
        bottomPanel.setPadding(margin + insetLeft, dp(8), margin - dp(4) + insetRight, dp(landscape ? 14 : 10) + insetBottom);
        shadeTop.getLayoutParams().height = dp(landscape ? 130 : 150) + insetTop;
        shadeBottom.getLayoutParams().height = dp(landscape ? 160 : 190) + insetBottom;
        // The gap sets the distance between the play disc and the skip buttons on either side.
        int gap = dp(landscape ? 56 : 36);
        ((LinearLayout.LayoutParams) playButton.getLayoutParams()).setMargins(gap, 0, gap, 0);
        placeActions();
        // In landscape the button shows the exit icon and label.
        fullscreenButton.setKind(landscape ? IconView.FULLSCREEN_EXIT : IconView.FULLSCREEN);
        fullscreenButton.setContentDescription(landscape ? "Vollbild beenden" : "Vollbild");
        titleView.setTextSize(landscape ? 17 : 16);
        moveIntro();
        movePartyChip();
        requestLayout();
    }

    /**
     * TV layout: every edge uses metrics' safe area for its inset, and the fullscreen icon is left
     * alone because it is hidden on TV.
     */
    private void applyTvLayout() {
        int safeLeft = metrics.safeX(0, insetLeft);
        int safeRight = metrics.safeX(0, insetRight);
        int safeTop = metrics.safeY(0, insetTop);
        int safeBottom = metrics.safeY(0, insetBottom);
        topBar.setPadding(safeLeft, safeTop, safeRight, dp(8));
        bottomPanel.setPadding(safeLeft, dp(8), safeRight, safeBottom);
        shadeTop.getLayoutParams().height = dp(190) + safeTop;
        shadeBottom.getLayoutParams().height = dp(280) + safeBottom;
        int gap = dp(12);
        ((LinearLayout.LayoutParams) playButton.getLayoutParams()).setMargins(gap, 0, gap, 0);
        placeActions();
        moveIntro();
        movePartyChip();
        requestLayout();
    }

    /**
     * Target row: tvRow on TV, timelineRow in touch landscape, actionsRow in touch portrait. The
     * group is moved only when its parent differs, and refreshPhase runs afterwards because row
     * visibility depends on the orientation.
     */
    private void placeActions() {
        LinearLayout target = tv ? tvRow : (landscape ? timelineRow : actionsRow);
        if (actionGroup.getParent() != target) {
            // A view has a single parent, so the group moves between rows.
            if (actionGroup.getParent() != null) {
                ((ViewGroup) actionGroup.getParent()).removeView(actionGroup);
            }
            if (tv) {
                tvRow.addView(actionGroup, new LinearLayout.LayoutParams(-2, -2));
            } else if (landscape) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                params.leftMargin = dp(4);
                int fullscreen = timelineRow.indexOfChild(fullscreenButton);
                // Inserting at the fullscreen button's index puts the actions between the duration
                // text and the fullscreen button.
                timelineRow.addView(actionGroup, fullscreen, params);
            } else {
                actionsRow.addView(actionGroup, new LinearLayout.LayoutParams(-2, -2));
            }
        }
        refreshPhase();
    }

    /**
     * Sets the intro button's bottom and right margins so it clears whatever controls are visible,
     * then stacks the next card above it. Example: touch portrait, ready, controls shown gives a
     * bottom margin of dp(124) plus the bottom inset.
     */
    private void moveIntro() {
        LayoutParams params = (LayoutParams) introButton.getLayoutParams();
        if (tv) {
            params.rightMargin = metrics.safeX(0, insetRight);
            // A ready timeline is a stack of controls, while a loading status is only one text line.
            int offset = duration > 0 ? dp(180) : dp(72);
            params.bottomMargin = metrics.safeY(0, insetBottom) + (controlsVisible ? offset : 0);
        } else {
            params.rightMargin = (landscape ? dp(28) : dp(16)) + insetRight;
            boolean ready = !landscape && duration > 0;
            if (controlsVisible) {
                // Clear the visible bottom controls.
                int offset = landscape ? dp(76) : ready ? dp(124) : dp(72);
                params.bottomMargin = offset + insetBottom;
            } else {
                params.bottomMargin = dp(landscape ? 28 : 24) + insetBottom;
            }
        }
        introButton.setLayoutParams(params);

        // Guards the call made before the next card is assigned in the constructor.
        if (nextCard == null) return;
        // The next card stacks above the intro button when that is visible.
        LayoutParams card = (LayoutParams) nextCard.getLayoutParams();
        card.rightMargin = params.rightMargin;
        int reservedIntro = introButton.getVisibility() == VISIBLE ? target() + dp(12) : 0;
        card.bottomMargin = params.bottomMargin + reservedIntro;
        if (tv) {
            // TV uses a fixed width; touch widths depend on the view's width.
            card.width = dp(NativePlayerMetrics.TV_NEXT_CARD_WIDTH);
        } else {
            // Before the first layout getWidth() is 0, so dp(288) is used. Example in dp: a
            // 360-wide portrait view without insets leaves 328, so the card is 288; a 220-wide
            // view leaves 188, raised to the 200 floor.
            int available = getWidth() > 0
                    ? getWidth() - insetLeft - insetRight - dp(landscape ? 56 : 32)
                    : dp(288);
            card.width = Math.max(dp(200), Math.min(dp(landscape ? 320 : 288), available));
        }
        nextCard.setLayoutParams(card);
    }

    private Drawable nextCardBackground() {
        return focusable(false, dp(16), NativePlayerTheme.PANEL, NativePlayerTheme.LINE_HI);
    }

    /**
     * The intro button and next card live outside the chrome, so focus on them is checked
     * separately from chrome.hasFocus().
     */
    private boolean stickyFocused() {
        return introButton.hasFocus() || nextCard.hasFocus();
    }

    /**
     * Falls back to the back button when the transport is hidden or the play button refuses focus.
     */
    private void focusDefault() {
        if (centerControls.getVisibility() == VISIBLE && playButton.requestFocus()) return;
        backButton.requestFocus();
    }

    /**
     * NativePlayerKeys.decide returns a code: REVEAL shows the controls and focuses the default
     * control, KEEP keeps them up and passes the key on only when focus is already in the
     * controls, and PASS gets default handling. Both handled codes consume the key, so ACTION_UP
     * is swallowed as well.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (pictureInPicture) return super.dispatchKeyEvent(event);
        int decision = NativePlayerKeys.decide(event.getKeyCode(), duration > 0, controlsVisible,
                stickyFocused());
        if (decision == NativePlayerKeys.REVEAL) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                showControls();
                focusDefault();
            }
            return true;
        }
        if (decision == NativePlayerKeys.KEEP) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) scheduleHide();
            if (chrome.hasFocus() || stickyFocused()) return super.dispatchKeyEvent(event);
            // Without focus in the controls, the key only moves focus to the default control.
            if (event.getAction() == KeyEvent.ACTION_DOWN) focusDefault();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Asks for insets on attach so the inset listener runs with the real window's values.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        requestApplyInsets();
    }

    /**
     * The minimum size is never below target(), so small icons still get a full-size hit area.
     */
    private IconView iconButton(int kind, String description, int minimum) {
        IconView icon = new IconView(context, kind);
        icon.setContentDescription(description);
        icon.setClickable(true);
        icon.setFocusable(true);
        if (tv) icon.setFocusableInTouchMode(true);
        icon.setMinimumWidth(Math.max(minimum, target()));
        icon.setMinimumHeight(Math.max(minimum, target()));
        icon.setBackground(focusable(true, 0, 0, 0));
        return icon;
    }

    /**
     * The standard control size, taken from metrics for the touch and TV values.
     */
    private int target() { return metrics.size(48, NativePlayerMetrics.TV_TARGET); }
    private int sz(int touch, int tv) { return metrics.size(touch, tv); }

    private TextView text(String value, int sp, int tvSp, int color, int style) {
        TextView view = new TextView(context);
        view.setText(value);
        // TV text takes a pixel size from metrics; setTextSize(float) on touch devices is in sp,
        // so it follows the user's font scale.
        if (tv) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, metrics.tvTextPx(tvSp));
        else view.setTextSize(sp);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setTypeface(Typeface.create(
                style == Typeface.BOLD ? "sans-serif-medium" : "sans-serif",
                style == Typeface.BOLD ? Typeface.BOLD : Typeface.NORMAL));
        return view;
    }

    /**
     * Circles ignore the radius, a negative radius is clamped to 0, and a stroke is added only for
     * a positive width.
     */
    private GradientDrawable shape(boolean circle, float radius, int color, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        if (circle) drawable.setShape(GradientDrawable.OVAL);
        else drawable.setCornerRadius(Math.max(0, radius));
        drawable.setColor(color);
        if (strokeWidth > 0) drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    /** Focus state: a dark outer scrim with the theme ring inset inside it. */
    private Drawable focusShape(boolean circle, float radius, int backgroundColor) {
        int gap = Math.max(1, sz(1, 2));
        int ring = sz(3, 4);
        LayerDrawable layers = new LayerDrawable(new Drawable[] {
                shape(circle, radius, NativePlayerTheme.GAP, 0, 0),
                shape(circle, Math.max(0, radius - gap), backgroundColor, ring, theme.ring)
        });
        layers.setLayerInset(1, gap, gap, gap, gap);
        return layers;
    }

    /**
     * A ripple over a state list. When focused, the focus shape with its fixed dark fill replaces
     * the given background; otherwise the shape uses backgroundColor, with a 1 dp stroke only when
     * strokeColor is not 0. The white mask limits the ripple to the same shape.
     */
    private Drawable focusable(boolean circle, float radius, int backgroundColor, int strokeColor) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_focused}, focusShape(circle, radius, NativePlayerTheme.PANEL_FOCUS));
        states.addState(new int[] {}, shape(circle, radius, backgroundColor, strokeColor == 0 ? 0 : Math.max(1, dp(1)), strokeColor));
        return new RippleDrawable(ColorStateList.valueOf(0x33ffffff), states, shape(circle, radius, Color.WHITE, 0, 0));
    }

    /** Accent disc for the play button, with a ring around it when focused. */
    private Drawable primaryDisc() {
        int gap = Math.max(1, sz(1, 2));
        int ring = sz(3, 4);
        int inactiveInset = sz(2, 3);
        int focusedInset = gap + ring + inactiveInset;
        LayerDrawable inactive = new LayerDrawable(new Drawable[] {
                shape(true, 0, NativePlayerTheme.GAP, 0, 0),
                shape(true, 0, theme.accent, 0, 0)});
        inactive.setLayerInset(1, inactiveInset, inactiveInset, inactiveInset, inactiveInset);
        LayerDrawable focused = new LayerDrawable(new Drawable[] {
                shape(true, 0, NativePlayerTheme.GAP, 0, 0),
                shape(true, 0, NativePlayerTheme.GAP, ring, theme.ring),
                shape(true, 0, theme.accentHi, 0, 0)});
        focused.setLayerInset(1, gap, gap, gap, gap);
        focused.setLayerInset(2, focusedInset, focusedInset, focusedInset, focusedInset);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_focused}, focused);
        states.addState(new int[] {}, inactive);
        return new RippleDrawable(
                ColorStateList.valueOf(0x33000000), states, shape(true, 0, Color.WHITE, 0, 0));
    }

    /**
     * Transparent when unfocused; when focused it puts a pill-shaped focus shape behind the whole
     * timeline.
     */
    private Drawable seekFocus() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_focused}, focusShape(false, target() / 2f, 0x99000000));
        states.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
        return states;
    }

    /**
     * Layer 1 is registered as the background and layer 2, the clipped accent fill, as the
     * progress layer, which ProgressBar and SeekBar clip by their progress level. The edge layer
     * is 2 * gap taller than the track: with height 4 and gap 1 it is 6 high with radius 3.
     */
    private Drawable track() {
        int height = sz(4, 6);
        int gap = Math.max(1, sz(1, 2));
        // A dark edge slightly taller than the track surrounds it.
        GradientDrawable edge = shape(false, height / 2f + gap, 0x73000000, 0, 0);
        GradientDrawable unwatched = shape(false, height / 2f, NativePlayerTheme.TRACK, 0, 0);
        GradientDrawable watched = shape(false, height / 2f, accent, 0, 0);
        LayerDrawable progress = new LayerDrawable(new Drawable[] {
                edge,
                unwatched,
                new ClipDrawable(watched, Gravity.START, ClipDrawable.HORIZONTAL)
        });
        progress.setId(1, android.R.id.background);
        progress.setId(2, android.R.id.progress);
        for (int index = 0; index < 3; index++) {
            progress.setLayerHeight(index, index == 0 ? height + gap * 2 : height);
            progress.setLayerGravity(index, Gravity.FILL_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }
        return progress;
    }

    private Drawable thumb() {
        return thumbDot(sz(14, 22));
    }

    /**
     * setSize gives the thumb its intrinsic size, which the SeekBar uses to lay it out.
     */
    private Drawable thumbDot(int diameter) {
        GradientDrawable thumb = shape(true, 0, theme.accentHi, sz(2, 3), NativePlayerTheme.BACKGROUND);
        thumb.setSize(diameter, diameter);
        return thumb;
    }

    /**
     * Darkest at the screen edge and fading to transparent towards the middle; the top shade runs
     * downwards and the bottom shade upwards.
     */
    private GradientDrawable gradient(boolean top) {
        return new GradientDrawable(
                top ? GradientDrawable.Orientation.TOP_BOTTOM : GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {0xd9000000, 0x66000000, 0});
    }

    /**
     * Accepts only an upper-case "S<digits>E<digits>", with optional spaces before "E", and keeps
     * leading zeros: "S01E05" becomes "Staffel 01 · Folge 05", "S0E3" becomes "Film · Folge 3",
     * and "S00E3" stays "Staffel 00". Anything else is returned trimmed.
     */
    private static String formatEpisode(String value) {
        Matcher episode = Pattern.compile("^S(\\d+)\\s*E(\\d+)$").matcher(value.trim());
        if (!episode.matches()) return value.trim();
        String season = episode.group(1);
        return ("0".equals(season) ? "Film" : "Staffel " + season)
                + " · Folge " + episode.group(2);
    }

    /**
     * Cuts off fractional seconds and treats negatives as 0. Examples: 75 gives "1:15" and 3725
     * gives "1:02:05"; Locale.ROOT keeps ASCII digits.
     */
    private String time(double seconds) {
        long total = (long) Math.max(0, seconds);
        long hours = total / 3600;
        return hours > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, (total % 3600) / 60, total % 60)
                : String.format(Locale.ROOT, "%d:%02d", total / 60, total % 60);
    }

    /**
     * Converts a dp value to pixels through metrics.
     */
    private int dp(int value) { return metrics.px(value); }

    /**
     * Clears both Handler callbacks, the chrome fade and any open sleep menu when the view leaves
     * its window.
     */
    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(hideRunnable);
        handler.removeCallbacks(partyFlashEnd);
        chrome.animate().cancel();
        if (sleepMenu != null) sleepMenu.dismiss();
        super.onDetachedFromWindow();
    }

    /** The miniplayer button is hidden on TV and while in picture-in-picture. */
    static boolean miniplayerShown(boolean available, boolean tv, boolean pictureInPicture) {
        return available && !tv && !pictureInPicture;
    }

    /** Vector glyphs drawn on a 24-unit grid. */
    private static final class IconView extends View {
        /**
         * Glyph kinds chosen in drawIcon's switch.
         */
        static final int BACK = 0, PLAY = 1, PAUSE = 2, REPLAY_10 = 3, FORWARD_10 = 4;
        static final int FULLSCREEN = 5, FULLSCREEN_EXIT = 6, RETRY = 7, SKIP = 8, NEXT = 9;
        static final int MOON = 10, CHECK = 11, DOWNLOAD = 12, PIP = 13;
        private static final float EDGE = 1.5f;
        private static final int EDGE_COLOR = 0x8c000000;

        private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edgeStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edgeFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edgeLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final RectF oval = new RectF();
        /**
         * The current paints point at either the edge set or the coloured set for the pass being
         * drawn, and extra is the added stroke width for that pass.
         */
        private Paint currentStroke, currentFill, currentLabel;
        private float extra, iconScale = 0.5f;
        private boolean outline = true;
        private int kind;

        IconView(Context context, int kind) {
            super(context);
            this.kind = kind;
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeCap(Paint.Cap.ROUND);
            stroke.setStrokeJoin(Paint.Join.ROUND);
            fill.setStyle(Paint.Style.FILL);
            fill.setStrokeJoin(Paint.Join.ROUND);
            label.setTextAlign(Paint.Align.CENTER);
            label.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            // Dark edge paints, drawn under the glyph for contrast on bright video.
            edgeStroke.set(stroke);
            edgeStroke.setColor(EDGE_COLOR);
            edgeFill.setStyle(Paint.Style.FILL_AND_STROKE);
            edgeFill.setStrokeJoin(Paint.Join.ROUND);
            edgeFill.setStrokeWidth(EDGE);
            edgeFill.setColor(EDGE_COLOR);
            edgeLabel.set(label);
            edgeLabel.setStyle(Paint.Style.STROKE);
            edgeLabel.setStrokeWidth(1.2f);
            edgeLabel.setStrokeJoin(Paint.Join.ROUND);
            edgeLabel.setColor(EDGE_COLOR);
            setColor(WHITE);
            // Draws the view through a hardware layer.
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        /**
         * Redraws only when the kind actually changes, since update calls it on every position
         * push.
         */
        void setKind(int kind) { if (this.kind != kind) { this.kind = kind; invalidate(); } }
        void setIconScale(float scale) { iconScale = scale; invalidate(); }
        void setOutline(boolean value) { outline = value; invalidate(); }
        /**
         * Only the coloured paints change; the edge paints keep their fixed dark colour.
         */
        void setColor(int color) {
            stroke.setColor(color);
            fill.setColor(color);
            label.setColor(color);
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Example: a 48-pixel view at scale 0.5 renders 24 pixels, a factor of 1 on the grid.
            // The replay and forward glyphs always use 0.62 of the side, whatever setIconScale
            // set.
            float rendered = Math.min(getWidth(), getHeight()) * iconScale;
            if (kind == REPLAY_10 || kind == FORWARD_10) {
                rendered = Math.min(getWidth(), getHeight()) * 0.62f;
            }
            float scale = rendered / 24f;
            canvas.save();
            canvas.translate((getWidth() - rendered) / 2f, (getHeight() - rendered) / 2f);
            canvas.scale(scale, scale);
            if (outline) {
                currentStroke = edgeStroke;
                currentFill = edgeFill;
                currentLabel = edgeLabel;
                extra = EDGE;
                drawIcon(canvas);
            }
            currentStroke = stroke;
            currentFill = fill;
            currentLabel = label;
            extra = 0;
            drawIcon(canvas);
            canvas.restore();
        }

        private void drawIcon(Canvas canvas) {
            // Reset on every pass because several cases change the shared stroke width.
            currentStroke.setStrokeWidth(extra + 2f);
            // Cleared because PLAY, SKIP and NEXT put a corner effect on the shared fill paint.
            currentFill.setPathEffect(null);
            path.reset();
            switch (kind) {
                case BACK -> {
                    path.moveTo(15, 5);
                    path.lineTo(8, 12);
                    path.lineTo(15, 19);
                    canvas.drawPath(path, currentStroke);
                }
                case PLAY -> {
                    path.moveTo(7.5f, 4.6f);
                    path.lineTo(19.5f, 12f);
                    path.lineTo(7.5f, 19.4f);
                    path.close();
                    currentFill.setPathEffect(new CornerPathEffect(1.6f));
                    canvas.drawPath(path, currentFill);
                }
                case PAUSE -> {
                    oval.set(6.5f, 5f, 10f, 19f);
                    canvas.drawRoundRect(oval, 1.2f, 1.2f, currentFill);
                    oval.set(14f, 5f, 17.5f, 19f);
                    canvas.drawRoundRect(oval, 1.2f, 1.2f, currentFill);
                }
                case REPLAY_10, FORWARD_10 -> {
                    canvas.save();
                    // The forward glyph mirrors the replay arc about x = 12; the "10" is drawn
                    // after restore so its text is not mirrored.
                    if (kind == FORWARD_10) canvas.scale(-1f, 1f, 12f, 12f);
                    currentStroke.setStrokeWidth(extra + 1.8f);
                    oval.set(3f, 3.5f, 21f, 21.5f);
                    // The arc starts at the top (-90 degrees) and sweeps 300 degrees clockwise,
                    // leaving a gap that the arrowhead marks.
                    canvas.drawArc(oval, -90f, 300f, false, currentStroke);
                    arrowHead(canvas, 12f, 12.5f, 9f, -90f, false);
                    canvas.restore();
                    currentLabel.setTextSize(7.6f);
                    canvas.drawText("10", 12f, 15.3f, currentLabel);
                }
                case FULLSCREEN -> {
                    corner(canvas, 4f, 9f, 4f, 4f, 9f, 4f);
                    corner(canvas, 15f, 4f, 20f, 4f, 20f, 9f);
                    corner(canvas, 20f, 15f, 20f, 20f, 15f, 20f);
                    corner(canvas, 9f, 20f, 4f, 20f, 4f, 15f);
                }
                case FULLSCREEN_EXIT -> {
                    corner(canvas, 9f, 4f, 9f, 9f, 4f, 9f);
                    corner(canvas, 15f, 4f, 15f, 9f, 20f, 9f);
                    corner(canvas, 20f, 15f, 15f, 15f, 15f, 20f);
                    corner(canvas, 4f, 15f, 9f, 15f, 9f, 20f);
                }
                case RETRY -> {
                    oval.set(4.5f, 4.5f, 19.5f, 19.5f);
                    canvas.drawArc(oval, -50f, 290f, false, currentStroke);
                    // The arrowhead at 240 degrees is built anticlockwise, so its tip points the
                    // other way to the replay arrow's.
                    arrowHead(canvas, 12f, 12f, 7.5f, 240f, true);
                }
                case SKIP -> {
                    currentFill.setPathEffect(new CornerPathEffect(1f));
                    path.moveTo(4f, 6f);
                    path.lineTo(11.5f, 12f);
                    path.lineTo(4f, 18f);
                    path.close();
                    path.moveTo(12f, 6f);
                    path.lineTo(19.5f, 12f);
                    path.lineTo(12f, 18f);
                    path.close();
                    canvas.drawPath(path, currentFill);
                }
                case NEXT -> {
                    currentFill.setPathEffect(new CornerPathEffect(1.4f));
                    path.moveTo(5.5f, 5.2f);
                    path.lineTo(15.5f, 12f);
                    path.lineTo(5.5f, 18.8f);
                    path.close();
                    canvas.drawPath(path, currentFill);
                    oval.set(16.6f, 5.2f, 19.4f, 18.8f);
                    canvas.drawRoundRect(oval, 1.2f, 1.2f, currentFill);
                }
                case MOON -> {
                    // Subtracting a smaller, offset circle from the full one leaves the crescent,
                    // which is then stroked.
                    Path crescent = new Path();
                    crescent.addCircle(11.5f, 12.5f, 8f, Path.Direction.CW);
                    Path cut = new Path();
                    cut.addCircle(16.2f, 8.2f, 6.6f, Path.Direction.CW);
                    crescent.op(cut, Path.Op.DIFFERENCE);
                    currentStroke.setStrokeWidth(extra + 1.9f);
                    canvas.drawPath(crescent, currentStroke);
                }
                case CHECK -> {
                    currentStroke.setStrokeWidth(extra + 2.4f);
                    path.moveTo(5f, 12.5f);
                    path.lineTo(10f, 17.5f);
                    path.lineTo(19.5f, 7f);
                    canvas.drawPath(path, currentStroke);
                }
                case DOWNLOAD -> {
                    currentStroke.setStrokeWidth(extra + 2f);
                    path.moveTo(12f, 4f);
                    path.lineTo(12f, 14.5f);
                    path.moveTo(7.5f, 10.5f);
                    path.lineTo(12f, 15f);
                    path.lineTo(16.5f, 10.5f);
                    path.moveTo(5f, 16.5f);
                    path.lineTo(5f, 19.5f);
                    path.lineTo(19f, 19.5f);
                    path.lineTo(19f, 16.5f);
                    canvas.drawPath(path, currentStroke);
                }
                case PIP -> {
                    currentStroke.setStrokeWidth(extra + 2f);
                    oval.set(3f, 5f, 21f, 19f);
                    canvas.drawRoundRect(oval, 2.4f, 2.4f, currentStroke);
                    oval.set(11.5f, 11.5f, 18f, 16.5f);
                    canvas.drawRoundRect(oval, 1.2f, 1.2f, currentFill);
                }
            }
        }

        /**
         * Draws the two-segment L of a corner bracket through the hinge point, using the shared
         * path.
         */
        private void corner(Canvas canvas, float startX, float startY, float hingeX, float hingeY,
                            float endX, float endY) {
            path.reset();
            path.moveTo(startX, startY);
            path.lineTo(hingeX, hingeY);
            path.lineTo(endX, endY);
            canvas.drawPath(path, currentStroke);
        }

        /**
         * Finds the point at the given angle on the circle, then draws a triangle whose tip lies
         * 3.2 units along the tangent and whose base runs 2.7 units each way along the radius.
         * Example: centre (12, 12.5), radius 9 and -90 degrees give the point (12, 3.5), the top
         * of the replay arc; clockwise the tangent is (-1, 0), so the tip is at (8.8, 3.5).
         */
        private void arrowHead(Canvas canvas, float centreX, float centreY, float radius,
                               float degrees, boolean anticlockwise) {
            double angle = Math.toRadians(degrees);
            float x = centreX + (float) Math.cos(angle) * radius;
            float y = centreY + (float) Math.sin(angle) * radius;
            float tangentX = anticlockwise ? -(float) Math.sin(angle) : (float) Math.sin(angle);
            float tangentY = anticlockwise ? (float) Math.cos(angle) : -(float) Math.cos(angle);
            float directionX = (float) Math.cos(angle);
            float directionY = (float) Math.sin(angle);
            Path arrow = new Path();
            arrow.moveTo(x + tangentX * 3.2f, y + tangentY * 3.2f);
            arrow.lineTo(x + directionX * 2.7f - tangentX * 0.4f,
                    y + directionY * 2.7f - tangentY * 0.4f);
            arrow.lineTo(x - directionX * 2.7f - tangentX * 0.4f,
                    y - directionY * 2.7f - tangentY * 0.4f);
            arrow.close();
            currentFill.setPathEffect(null);
            canvas.drawPath(arrow, currentFill);
        }
    }
}
