/*
 * Latches a one-way lock once a decoded resume point of 600–86,400 seconds arrives with a finite
 * positive duration; afterwards blocks() mirrors controlsVisible.
 */
package dev.lanvevo.player;

/** Locks player navigation once a long resume position with a valid duration has been decoded. */
final class PlayerNavigationGuard {
  private volatile boolean locked;

  void decoded(double resumeSeconds, double durationSeconds) {
    if (Double.isFinite(resumeSeconds) && resumeSeconds >= 600
        && resumeSeconds <= 86_400 && Double.isFinite(durationSeconds)
        && durationSeconds > 0) locked = true;
  }

  boolean blocks(boolean controlsVisible) { return controlsVisible && locked; }
}
