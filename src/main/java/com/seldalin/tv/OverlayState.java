package com.seldalin.tv;

// Visibility, tuning and error-reporting state of the playback overlay.
// Times are passed in by the caller.
final class OverlayState {
  /**
   * Ticks are compared against these spans, so a tuning start at 1000 ms times out at 16000 ms or
   * later.
   */
  static final long TUNING_TIMEOUT_MS = 15000;
  static final long ERROR_HOLD_MS = 2000;
  static final long OSD_MS = 4000;

  private boolean visible, tuning;
  private long tuningSince;
  private String lastState;

  boolean visible() { return visible; }
  boolean tuning() { return tuning; }

  /**
   * Playing clears lastState, so the first state of a new playback is reported again.
   */
  void onPlay() { visible = true; tuning = false; lastState = null; }

  void startTuning(long now) { tuning = true; tuningSince = now; }
  void cancelTuning() { tuning = false; }

  // Reports each state once, until it changes or the overlay is closed.
  boolean shouldEmit(String state) {
    if (state.equals(lastState)) return false;
    lastState = state;
    return true;
  }

  boolean tuningExpired(long now) {
    // Tuning expires only while the overlay is visible.
    return visible && tuning && now - tuningSince >= TUNING_TIMEOUT_MS;
  }

  void onClosed() { visible = false; tuning = false; lastState = null; }
}
