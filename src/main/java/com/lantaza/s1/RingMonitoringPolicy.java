/*
 * Measurement plans and the heart-rate alert are decided here from plain values, with no I/O.
 * updateAlert is fed each reading together with the previous AlertState and returns the next state
 * inside an AlertResult. The caller must hand that state back on the next call, because the streak
 * count, the latched alert and duplicate detection all live in it. An alert starts after
 * ALERT_REQUIRED_SAMPLES consecutive distinct out-of-range readings in the same direction and
 * session. It then stays latched until a reading is back in range or no heart rate is present.
 */
package com.lantaza.s1;

/**
 * Pure state machine for the ring monitoring settings and alerts.
 */
final class RingMonitoringPolicy {
    /**
     * Each plan carries a display title and the sample mode it forwards. CONTINUOUS and INTERVAL
     * both forward MONITOR and differ only in which measurement mechanism they select.
     */
    enum MeasurementPlan {
        SINGLE("单次测量", HeartRateSample.Mode.SINGLE),
        CONTINUOUS("持续测量", HeartRateSample.Mode.MONITOR),
        INTERVAL("定时监测", HeartRateSample.Mode.MONITOR);

        final String title;
        final HeartRateSample.Mode forwardedMode;

        MeasurementPlan(String title, HeartRateSample.Mode forwardedMode) {
            this.title = title;
            this.forwardedMode = forwardedMode;
        }

        boolean usesContinuousProviderMeasurement() {
            return this == CONTINUOUS;
        }

        boolean usesIntervalScheduler() {
            return this == INTERVAL;
        }

        /**
         * True for CONTINUOUS and INTERVAL, whose forwarded mode is MONITOR, and false for SINGLE.
         */
        boolean supportsAlerts() {
            return forwardedMode == HeartRateSample.Mode.MONITOR;
        }

        /**
         * Cycles in declaration order and wraps around: SINGLE → CONTINUOUS → INTERVAL → SINGLE.
         */
        MeasurementPlan next() {
            MeasurementPlan[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    enum AlertDirection {
        NONE,
        LOW,
        HIGH
    }

    static final int[] INTERVAL_OPTIONS_MINUTES = {5, 10, 15, 25, 30, 60};
    static final int DEFAULT_INTERVAL_MINUTES = 30;
    /**
     * The bounds are exclusive: 50 and 120 bpm both count as normal.
     */
    static final int ALERT_LOW_BPM = 50;
    static final int ALERT_HIGH_BPM = 120;
    static final int ALERT_REQUIRED_SAMPLES = 3;

    /**
     * lastSessionId and lastSequence identify the last reading seen and are only meaningful when
     * lastSampleSeen is true. activeDirection keeps the direction in which the current alert
     * started.
     */
    static final class AlertState {
        final AlertDirection candidateDirection;
        final AlertDirection activeDirection;
        final long lastSessionId;
        final long lastSequence;
        final int candidateSamples;
        final boolean lastSampleSeen;
        final boolean active;

        AlertState() {
            this(AlertDirection.NONE, AlertDirection.NONE, 0L, 0L, 0, false, false);
        }

        AlertState(
                AlertDirection candidateDirection,
                AlertDirection activeDirection,
                long lastSessionId,
                long lastSequence,
                int candidateSamples,
                boolean lastSampleSeen,
                boolean active) {
            this.candidateDirection = candidateDirection;
            this.activeDirection = activeDirection;
            this.lastSessionId = lastSessionId;
            this.lastSequence = lastSequence;
            this.candidateSamples = candidateSamples;
            this.lastSampleSeen = lastSampleSeen;
            this.active = active;
        }
    }

    static final class AlertResult {
        final AlertState state;
        final AlertDirection direction;
        final boolean active;
        final boolean started;
        final boolean cleared;

        AlertResult(
                AlertState state,
                AlertDirection direction,
                boolean active,
                boolean started,
                boolean cleared) {
            this.state = state;
            this.direction = direction;
            this.active = active;
            this.started = started;
            this.cleared = cleared;
        }
    }

    private RingMonitoringPolicy() {
    }

    /**
     * Only the listed values pass through unchanged. For example, 15 stays 15, while 20 or 0 falls
     * back to 30.
     */
    static int normalizeIntervalMinutes(int minutes) {
        for (int option : INTERVAL_OPTIONS_MINUTES) {
            if (option == minutes) {
                return minutes;
            }
        }
        return DEFAULT_INTERVAL_MINUTES;
    }

    static AlertResult updateAlert(
            AlertState currentState,
            boolean hasHeartRate,
            int bpm,
            long sessionId,
            long sequence) {
        AlertState state = currentState == null ? new AlertState() : currentState;
        boolean wasActive = state.active;
        // A missing heart rate resets everything, including lastSampleSeen, and reports cleared
        // only if an alert was active.
        if (!hasHeartRate) {
            return clearedState(wasActive);
        }

        // A reading is new unless it repeats the last session id and sequence. A session change
        // always makes it new.
        boolean isNewSample =
                !state.lastSampleSeen || state.lastSessionId != sessionId || state.lastSequence != sequence;
        boolean sessionChanged = state.lastSampleSeen && state.lastSessionId != sessionId;
        AlertDirection detectedDirection = directionFor(bpm);
        // An in-range reading ends the streak and any active alert, but unlike a missing heart
        // rate it records the sample identity.
        if (detectedDirection == AlertDirection.NONE) {
            AlertState nextState = new AlertState(
                    AlertDirection.NONE,
                    AlertDirection.NONE,
                    sessionId,
                    sequence,
                    0,
                    true,
                    false);
            return new AlertResult(nextState, AlertDirection.NONE, false, false, wasActive);
        }

        // A repeated sample never counts twice towards the required streak.
        int candidateSamples;
        // With three distinct HIGH readings in one session the count goes 1, 2, 3. A LOW reading,
        // or a reading from a new session, restarts it at 1, and a repeated sample keeps the count
        // unchanged.
        if (sessionChanged || state.candidateDirection != detectedDirection) {
            candidateSamples = isNewSample ? 1 : 0;
        } else if (isNewSample) {
            candidateSamples = Math.min(Integer.MAX_VALUE, state.candidateSamples + 1);
        } else {
            candidateSamples = state.candidateSamples;
        }

        // Once active, the alert stays active and keeps its original direction even if later
        // readings flip from HIGH to LOW. Only the change from inactive to active sets started.
        boolean active = state.active || candidateSamples >= ALERT_REQUIRED_SAMPLES;
        AlertDirection activeDirection = active
                ? (state.active ? state.activeDirection : detectedDirection)
                : AlertDirection.NONE;
        AlertState nextState = new AlertState(
                detectedDirection,
                activeDirection,
                sessionId,
                sequence,
                candidateSamples,
                true,
                active);
        return new AlertResult(
                nextState,
                active ? activeDirection : AlertDirection.NONE,
                active,
                !wasActive && active,
                false);
    }

    private static AlertResult clearedState(boolean wasActive) {
        return new AlertResult(
                new AlertState(),
                AlertDirection.NONE,
                false,
                false,
                wasActive);
    }

    /**
     * Returns LOW below 50, HIGH above 120 and NONE otherwise.
     */
    private static AlertDirection directionFor(int bpm) {
        if (bpm < ALERT_LOW_BPM) {
            return AlertDirection.LOW;
        }
        if (bpm > ALERT_HIGH_BPM) {
            return AlertDirection.HIGH;
        }
        return AlertDirection.NONE;
    }
}
