/*
 * Decides whether a remote key passes through, reveals the hidden controls, or stays with the
 * visible controls, and clamps seek targets to the playable range.
 */
package dev.lanvevo.player;

/** Dependency-free remote-control decisions for the native player. */
public final class NativePlayerKeys {
  public static final int PASS = 0, REVEAL = 1, KEEP = 2;
  /**
   * These values match the Android KeyEvent key codes, so the class needs no Android imports.
   */
  public static final int DPAD_UP = 19, DPAD_DOWN = 20, DPAD_LEFT = 21,
      DPAD_RIGHT = 22, DPAD_CENTER = 23, ENTER = 66, NUMPAD_ENTER = 160;

  private NativePlayerKeys() {}

  /**
   * Example: DPAD_LEFT with input owned and controls hidden gives REVEAL; DPAD_CENTER with
   * stickyFocused set gives PASS.
   */
  public static int decide(int keyCode, boolean playerOwnsInput, boolean chromeVisible,
      boolean stickyFocused) {
    if (!playerOwnsInput || !navigation(keyCode)) return PASS;
    if (chromeVisible) return KEEP;
    if (stickyFocused && (keyCode == DPAD_CENTER || keyCode == ENTER
        || keyCode == NUMPAD_ENTER)) return PASS;
    return REVEAL;
  }

  /**
   * Position 5 stepped back 10 seconds gives 0; a NaN sum gives 0; a duration of zero or less
   * leaves the upper end open.
   */
  public static double seekStep(double position, double duration, boolean forward,
      double seconds) {
    double target = position + (forward ? seconds : -seconds);
    if (Double.isNaN(target)) return 0;
    if (duration > 0) target = Math.min(duration, target);
    return Math.max(0, target);
  }

  public static boolean navigation(int keyCode) {
    return (keyCode >= DPAD_UP && keyCode <= DPAD_CENTER)
        || keyCode == ENTER || keyCode == NUMPAD_ENTER;
  }
}
