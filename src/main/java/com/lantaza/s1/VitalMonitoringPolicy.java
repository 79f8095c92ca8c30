/*
 * Pure scheduling logic for repeated vital-sign measurements on a ring: startRepeating builds an
 * immutable State, and evaluate maps a State and the current time to a Decision holding an action,
 * the next State and when to check again, which the caller must store. After START_SINGLE_SHOT the
 * caller runs the measurement and calls finishAttempt when it ends or times out; that clears the
 * in-flight attempt and schedules the next one an interval later. Until then evaluate keeps
 * answering WAIT. All times arrive as milliseconds from the caller.
 */
package com.lantaza.s1;

final class VitalMonitoringPolicy {
    static final int DEFAULT_INTERVAL_MINUTES = 30;
    static final int[] INTERVAL_OPTIONS_MINUTES = {5, 10, 15, 25, 30, 60};
    static final long MEASUREMENT_TIMEOUT_MS = 90_000L;
    static final int RACING_VITAL_INTERVAL_MINUTES = 30;

    enum Capability {
        UNSUPPORTED,
        SINGLE_SHOT,
        REPEATED_SINGLE_SHOT
    }

    enum Action {
        STOPPED,
        WAIT,
        START_SINGLE_SHOT,
        MEASUREMENT_TIMED_OUT,
        UNSUPPORTED
    }

    private VitalMonitoringPolicy() {}

    /**
     * Only listed option values pass; anything else, such as 20 or 0, becomes 30.
     */
    static int normalizeIntervalMinutes(int minutes) {
        for (int option : INTERVAL_OPTIONS_MINUTES) {
            if (option == minutes) {
                return minutes;
            }
        }
        return DEFAULT_INTERVAL_MINUTES;
    }

    static long racingVitalRotationDelayMs(int enabledMetricCount) {
        // The racing vital interval is split across at most two enabled metrics.
        int samplesPerCycle = Math.max(1, Math.min(2, enabledMetricCount));
        // 30 minutes is 1,800,000 ms; two or more metrics give 900,000 ms per step, while zero or
        // one give the full 1,800,000 ms.
        return (RACING_VITAL_INTERVAL_MINUTES * 60_000L) / samplesPerCycle;
    }

    /**
     * Only a non-null type on the MYRING family yields REPEATED_SINGLE_SHOT; all other input,
     * nulls included, is UNSUPPORTED, and both support checks below rest on this method.
     */
    static Capability capabilityFor(RingHeartRateProvider.SdkFamily family, WearableVitalSample.Type type) {
        if (type == null || family == null) {
            return Capability.UNSUPPORTED;
        }
        if (family == RingHeartRateProvider.SdkFamily.MYRING) {
            return Capability.REPEATED_SINGLE_SHOT;
        }
        return Capability.UNSUPPORTED;
    }

    static boolean supportsManualMeasurement(RingHeartRateProvider.SdkFamily family, WearableVitalSample.Type type) {
        return capabilityFor(family, type) != Capability.UNSUPPORTED;
    }

    static boolean supportsRepeatedMeasurement(RingHeartRateProvider.SdkFamily family, WearableVitalSample.Type type) {
        return capabilityFor(family, type) == Capability.REPEATED_SINGLE_SHOT;
    }

    static String unsupportedMessage(RingHeartRateProvider.SdkFamily family, WearableVitalSample.Type type) {
        String label = type == null ? "该生命体征" : type.title;
        if (family == RingHeartRateProvider.SdkFamily.YUCHENG) {
            return "HK06 当前 SDK 未接入" + label + "测量，已禁用持续采样";
        }
        if (family == RingHeartRateProvider.SdkFamily.HBAND) {
            return "HK18 当前 SDK 未接入" + label + "测量，已禁用持续采样";
        }
        return "当前指环 SDK 不支持" + label + "测量";
    }

    static State startRepeating(RingHeartRateProvider.SdkFamily family, WearableVitalSample.Type type,
            int intervalMinutes, long nowMs) {
        // nextAttemptAtMs equals now, so the first evaluate starts a measurement at once; -1 marks
        // no attempt in flight.
        return new State(family, type, intervalMinutes, true, normalizeTime(nowMs), -1L, 0L, false);
    }

    static State stop(State state) {
        if (state == null) {
            return null;
        }
        // Long.MAX_VALUE as the next time and -1 as the start clear any pending or in-flight
        // attempt; the attempt count is kept.
        return new State(state.sdkFamily, state.type, state.intervalMinutes, false, Long.MAX_VALUE, -1L,
                state.attemptNumber, false);
    }

    static Decision evaluate(State state, long nowMs) {
        return evaluate(state, null, nowMs);
    }

    /**
     * Checks run in fixed order: stopped, unsupported (which also returns a stopped state),
     * in-flight attempt, not yet due, another type active, then start.
     */
    static Decision evaluate(State state, WearableVitalSample.Type activeType, long nowMs) {
        if (state == null || !state.repeating) {
            return new Decision(Action.STOPPED, state, Long.MAX_VALUE);
        }
        if (!supportsRepeatedMeasurement(state.sdkFamily, state.type)) {
            return new Decision(Action.UNSUPPORTED, stop(state), Long.MAX_VALUE);
        }
        long now = normalizeTime(nowMs);
        if (state.isAttemptInFlight()) {
            long deadline = saturatingAdd(state.attemptStartedAtMs, MEASUREMENT_TIMEOUT_MS);
            // The timeout is reported once: the returned state sets timeoutReported, and later
            // calls return WAIT with the past deadline until finishAttempt. A start at 1,000 ms
            // gives a deadline of 91,000 ms.
            if (now >= deadline && !state.timeoutReported) {
                return new Decision(Action.MEASUREMENT_TIMED_OUT,
                        new State(state.sdkFamily, state.type, state.intervalMinutes, true, state.nextAttemptAtMs,
                                state.attemptStartedAtMs, state.attemptNumber, true), deadline);
            }
            return new Decision(Action.WAIT, state, deadline);
        }
        if (now < state.nextAttemptAtMs) {
            return new Decision(Action.WAIT, state, state.nextAttemptAtMs);
        }
        if (activeType != null && activeType != state.type) {
            // Another vital is being measured; no recheck time is given, so the caller must
            // evaluate again when that measurement ends.
            return new Decision(Action.WAIT, state, Long.MAX_VALUE);
        }
        // nextAttemptAtMs is left unchanged here; only finishAttempt moves it forward.
        State updated = new State(state.sdkFamily, state.type, state.intervalMinutes, true, state.nextAttemptAtMs,
                now, state.attemptNumber + 1L, false);
        return new Decision(Action.START_SINGLE_SHOT, updated,
                saturatingAdd(now, MEASUREMENT_TIMEOUT_MS));
    }

    static State finishAttempt(State state, long nowMs) {
        if (state == null || !state.repeating) {
            return state;
        }
        // The next attempt counts from the finish time, so a 30-minute interval finishing at t
        // schedules t + 1,800,000 ms.
        long next = saturatingAdd(normalizeTime(nowMs), state.intervalMinutes * 60_000L);
        return new State(state.sdkFamily, state.type, state.intervalMinutes, true, next, -1L,
                state.attemptNumber, false);
    }

    /**
     * Clamping to 0 keeps a start time from equalling the -1 sentinel that isAttemptInFlight reads
     * as idle.
     */
    private static long normalizeTime(long value) {
        return Math.max(0L, value);
    }

    /**
     * Right operands here are never negative; a sum past Long.MAX_VALUE is pinned there, as when
     * adding to a MAX_VALUE time.
     */
    private static long saturatingAdd(long left, long right) {
        if (left >= Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        return left + right;
    }

    static final class State {
        final RingHeartRateProvider.SdkFamily sdkFamily;
        final WearableVitalSample.Type type;
        final int intervalMinutes;
        final boolean repeating;
        final long nextAttemptAtMs;
        final long attemptStartedAtMs;
        final long attemptNumber;
        final boolean timeoutReported;

        private State(RingHeartRateProvider.SdkFamily sdkFamily, WearableVitalSample.Type type,
                int intervalMinutes, boolean repeating, long nextAttemptAtMs, long attemptStartedAtMs,
                long attemptNumber, boolean timeoutReported) {
            // Normalizing again means every State holds a listed interval, whatever the caller
            // passed.
            this.sdkFamily = sdkFamily == null ? RingHeartRateProvider.SdkFamily.UNKNOWN : sdkFamily;
            this.type = type;
            this.intervalMinutes = normalizeIntervalMinutes(intervalMinutes);
            this.repeating = repeating;
            this.nextAttemptAtMs = nextAttemptAtMs;
            this.attemptStartedAtMs = attemptStartedAtMs;
            this.attemptNumber = attemptNumber;
            this.timeoutReported = timeoutReported;
        }

        boolean isAttemptInFlight() {
            return attemptStartedAtMs >= 0L;
        }
    }

    static final class Decision {
        final Action action;
        final State state;
        /**
         * Long.MAX_VALUE means no timed recheck is needed.
         */
        final long nextCheckAtMs;

        private Decision(Action action, State state, long nextCheckAtMs) {
            this.action = action;
            this.state = state;
            this.nextCheckAtMs = nextCheckAtMs;
        }
    }
}
