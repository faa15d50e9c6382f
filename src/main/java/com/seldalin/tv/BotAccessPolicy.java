/*
 * Decides from plain inputs which state the bot access service should be in, how long to wait
 * after failures, whether a URL may be requested, how to classify host page messages and whether
 * the battery counts as low. Every method is static and keeps no state. Callers gather Inputs,
 * call decide, and act on the result through the State's polls and stopsService.
 */
package com.seldalin.tv;

/**
 * Pure policy for BOT ACCESS — no Android dependencies, so the service stays a thin shell around
 * it.
 */
final class BotAccessPolicy {

  private BotAccessPolicy() {}

  /** Pause at or below this battery level when not charging. */
  static final int LOW_BATTERY_PCT = 15;

  /** Once paused for low battery, stay paused until the level reaches this. */
  static final int RESUME_BATTERY_PCT = 20;

  /** Capped exponential backoff, from 5 seconds up to 5 minutes. */
  private static final long BACKOFF_BASE_MS = 5_000;

  private static final long BACKOFF_MAX_MS = 5 * 60_000;

  /** The user-visible state of the service. */
  enum State {
    /** The switch is off. */
    OFF,
    /** Polling on schedule. */
    RUNNING,
    /** The phone is locked and the user hasn't allowed running while locked. */
    PAUSED_PHONE_LOCKED,
    /** Battery is low and not charging. */
    PAUSED_LOW_BATTERY,
    /** The vault is locked. */
    STOPPED_VAULT_LOCKED,
    /** The session was signed out. */
    STOPPED_SIGNED_OUT;

    boolean polls() {
      return this == RUNNING;
    }

    /**
     * Stopped states end the service entirely. Paused states do NOT — the service resumes once
     * the device unlocks or the battery recovers.
     */
    boolean stopsService() {
      return this == OFF || this == STOPPED_SIGNED_OUT || this == STOPPED_VAULT_LOCKED;
    }
  }

  /** Everything the policy reads, gathered into one value so decide() stays a pure function. */
  static final class Inputs {
    boolean switchOn;
    boolean deviceLocked;
    boolean vaultLocked;
    boolean signedOut;
    boolean lowBattery;
    /** The explicit opt-in to poll while the device is locked. */
    boolean keepWhileLocked;
  }

  /**
   * Where the service should be. The first matching check wins: the switch, then sign-out, vault
   * lock, device lock and battery.
   */
  static State decide(Inputs in) {
    // Example: switch on, signed out and device locked returns STOPPED_SIGNED_OUT, because
    // sign-out is checked before the device lock.
    if (!in.switchOn) return State.OFF;
    if (in.signedOut) return State.STOPPED_SIGNED_OUT;
    if (in.vaultLocked) return State.STOPPED_VAULT_LOCKED;
    // keepWhileLocked only lifts the device-lock pause; a low battery still pauses afterwards.
    if (in.deviceLocked && !in.keepWhileLocked) return State.PAUSED_PHONE_LOCKED;
    if (in.lowBattery) return State.PAUSED_LOW_BATTERY;
    return State.RUNNING;
  }

  /** 5 s, 10 s, 20 s, ... capped at 5 min. */
  static long backoffMs(int failures) {
    if (failures >= 16) return BACKOFF_MAX_MS; // already past the cap; avoids large shifts
    // Example: 0 failures gives 5 s, 3 gives 40 s, and 6 gives 320 s, which is capped to 300 s;
    // negative counts are treated as 0.
    long exp = BACKOFF_BASE_MS << Math.max(0, failures);
    return Math.min(BACKOFF_MAX_MS, exp);
  }

  /** Only HTTPS URLs may be requested. */
  static boolean pageMayRequest(String url) {
    // True exactly when UrlPolicy.parseHttps returns a non-null result for the URL.
    return UrlPolicy.parseHttps(url) != null;
  }

  /** Kinds of message the host page can send. */
  enum Host {
    STATE_UNLOCKED, STATE_LOCKED, SIGNED_OUT, POLLED, SERVED, IGNORED
  }

  /**
   * Bounded JSON: length-capped before parsing. Anything malformed or unknown is
   * {@link Host#IGNORED}.
   */
  static Host parseHost(String json) {
    // The length cap runs before the JSON parser, so input over 512 characters is never parsed.
    if (json == null || json.length() > 512) return Host.IGNORED;
    try {
      org.json.JSONObject o = new org.json.JSONObject(json);
      // optString gives an empty string for a missing type, which falls to IGNORED.
      switch (o.optString("type")) {
        case "state":
          // Only a real boolean counts: {"type":"state","unlocked":"true"} has a string value and
          // is ignored.
          Object locked = o.opt("unlocked");
          if (!(locked instanceof Boolean)) return Host.IGNORED;
          return (Boolean) locked ? Host.STATE_UNLOCKED : Host.STATE_LOCKED;
        case "signed_out":
          return Host.SIGNED_OUT;
        case "poll":
          return Host.POLLED;
        case "served":
          return Host.SERVED;
        default:
          return Host.IGNORED;
      }
    } catch (Exception e) {
      return Host.IGNORED;
    }
  }

  /**
   * Hysteresis: pause at {@link #LOW_BATTERY_PCT}, and stay paused until {@link
   * #RESUME_BATTERY_PCT}. A charger always resumes.
   */
  static boolean lowBattery(int pct, boolean charging, boolean wasLow) {
    if (charging) return false;
    if (pct < 0) return false; // battery level not known yet
    // Example: at 17% and not charging, a battery that wasn't low stays normal (17 > 15), but one
    // already low stays low (17 <= 19); it resumes at 20.
    return pct <= (wasLow ? RESUME_BATTERY_PCT - 1 : LOW_BATTERY_PCT);
  }
}
