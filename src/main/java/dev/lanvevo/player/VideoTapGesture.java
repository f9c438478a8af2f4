/*
 * Sorts touch events for a video surface into PASS, CONSUME, TAP or CANCEL_PAGE. While canTap is
 * false everything passes to the page, and pagePressed remembers a page touch still down. If
 * canTap turns true mid-gesture, the next non-DOWN event returns CANCEL_PAGE once. Otherwise a tap
 * needs one pointer, movement within slop and a duration of at most maxTapMs.
 */
package dev.lanvevo.player;

final class VideoTapGesture {
    static final int PASS = 0, CONSUME = 1, TAP = 2, CANCEL_PAGE = 3;
    /**
     * These numbers match the masked action codes of MotionEvent.
     */
    private static final int DOWN = 0, UP = 1, MOVE = 2, CANCEL = 3, POINTER_DOWN = 5;

    private final float slop;
    private final long maxTapMs;
    private float downX, downY;
    private long downTime;
    private boolean tracking, pagePressed;

    VideoTapGesture(float touchSlop, long maxTapDurationMs) {
        slop = touchSlop;
        maxTapMs = maxTapDurationMs;
    }

    int onTouch(int action, int pointers, float x, float y, long eventTime,
                boolean canTap) {
        if (!canTap) {
            tracking = false;
            if (action == DOWN) {
                pagePressed = true;
            } else if (action == UP || action == CANCEL) {
                pagePressed = false;
            }
            return PASS;
        }
        // Only a fresh DOWN skips this, so a gesture the page began is never turned into a tap.
        if (pagePressed && action != DOWN) {
            pagePressed = false;
            tracking = false;
            return CANCEL_PAGE;
        }
        switch (action) {
            case DOWN:
                pagePressed = false;
                tracking = pointers == 1;
                downX = x;
                downY = y;
                downTime = eventTime;
                return CONSUME;
            case MOVE:
                if (tracking && moved(x, y)) tracking = false;
                return CONSUME;
            case CANCEL:
            case POINTER_DOWN:
                tracking = false;
                return CONSUME;
            case UP: {
                // The limit is inclusive: with maxTapMs 200, an UP 200 ms after DOWN still counts.
                boolean accepted = tracking && pointers == 1 && !moved(x, y)
                        && eventTime - downTime <= maxTapMs;
                tracking = false;
                return accepted ? TAP : CONSUME;
            }
            default:
                return CONSUME;
        }
    }

    private boolean moved(float x, float y) {
        float dx = x - downX;
        float dy = y - downY;
        // Squares avoid a square root: with slop 8, a shift of 5 and 6 gives 61, not above 64, so
        // no move.
        return dx * dx + dy * dy > slop * slop;
    }

    /**
     * Playback must be running in addition to the visibility checks.
     */
    static boolean autoHide(boolean controlsVisible, boolean playing,
                            boolean seeking, boolean loading, boolean menuOpen) {
        return playing && hideOnTap(controlsVisible, seeking, loading, menuOpen);
    }

    static boolean hideOnTap(boolean controlsVisible, boolean seeking,
                             boolean loading, boolean menuOpen) {
        return controlsVisible && !seeking && !loading && !menuOpen;
    }
}
