/*
 * Turns a stream of location samples into timed laps around a start/finish gate. accept filters
 * each sample and, while a lap runs, adds segment length and top speed. It then asks the gate
 * whether the segment from the previous kept sample crossed it. A forward crossing starts the
 * first lap from WAITING and finishes the running one afterwards; a finish that is too soon or too
 * short is rejected and restarts timing at that crossing instead of returning to WAITING. Each
 * crossing segment's distance is split at the line between the closing and the opening lap.
 */
package com.lantaza.s1;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/// 计圈状态机：根据起终点门的跨线判定开始、完成或拒绝单圈。
final class LapEngine {
    enum Phase {
        WAITING,
        RUNNING
    }

    static final class Config {
        /**
         * Durations and gaps are in seconds, distances use the same units as GeoMath.distance, and
         * accuracy is compared directly with LocationSample.accuracy.
         */
        double minimumLapDurationS = 15.0;
        double minimumLapDistance = 150.0;
        double maximumAccuracy = 30.0;
        double maximumSampleGapS = 3.0;
        double minimumTravel = 0.5;
    }

    enum RejectReason {
        TOO_SOON,
        TOO_SHORT,
        BACKWARDS
    }

    static final class Lap {
        final int index;
        final long durationMs;
        final long startedAtMs;
        final double distanceMeters;
        /**
         * Null when no sample in the lap reported a speed.
         */
        final Double maxSpeedKph;
        /// 本圈内曾跳过过大采样间隔或丢弃低精度点。
        final boolean degraded;

        Lap(
            int index,
            long durationMs,
            long startedAtMs,
            double distanceMeters,
            Double maxSpeedKph,
            boolean degraded
        ) {
            this.index = index;
            this.durationMs = durationMs;
            this.startedAtMs = startedAtMs;
            this.distanceMeters = distanceMeters;
            this.maxSpeedKph = maxSpeedKph;
            this.degraded = degraded;
        }

        String display() {
            // Rounds to centiseconds first: 83456 ms becomes 8346, giving minutes 1, seconds 23
            // and "01:23.46"; minutes are not wrapped at an hour.
            long centiseconds = Math.round(durationMs / 10.0);
            long minutes = centiseconds / 6_000;
            long seconds = (centiseconds % 6_000) / 100;
            long cent = centiseconds % 100;
            return String.format(Locale.US, "%02d:%02d.%02d", minutes, seconds, cent);
        }
    }

    static final class Event {
        enum Kind {
            LAP_STARTED,
            LAP_COMPLETED,
            REJECTED
        }

        final Kind kind;
        final Lap lap;
        final RejectReason reason;

        private Event(Kind kind, Lap lap, RejectReason reason) {
            this.kind = kind;
            this.lap = lap;
            this.reason = reason;
        }

        static Event started() {
            return new Event(Kind.LAP_STARTED, null, null);
        }

        static Event completed(Lap lap) {
            return new Event(Kind.LAP_COMPLETED, lap, null);
        }

        static Event rejected(RejectReason reason) {
            return new Event(Kind.REJECTED, null, reason);
        }
    }

    private final TrackGate startGate;
    private final Config config;
    private Phase phase = Phase.WAITING;
    private Long lapStartedAtMs;
    private final List<Lap> laps = new ArrayList<>();
    private LocationSample lastSample;
    private double currentDistance;
    private Double currentMaxSpeedKph;
    private boolean currentDegraded;
    private RejectReason lastRejection;

    LapEngine(TrackGate startGate, Config config) {
        this.startGate = startGate;
        this.config = config;
    }

    Phase phase() {
        return phase;
    }

    List<Lap> laps() {
        // Returns a copy, so callers cannot change the engine's list.
        return new ArrayList<>(laps);
    }

    RejectReason lastRejection() {
        return lastRejection;
    }

    boolean currentDegraded() {
        return currentDegraded;
    }

    double currentDistance() {
        return currentDistance;
    }

    Long lapStartedAtMs() {
        return lapStartedAtMs;
    }

    Lap bestLap() {
        Lap best = null;
        for (Lap lap : laps) {
            // A lap with a GPS gap does not count, as the page and CareerStats say. Strict
            // comparison keeps the earliest lap on a tie; returns null when no lap counts.
            if (!lap.degraded && (best == null || lap.durationMs < best.durationMs)) best = lap;
        }
        return best;
    }

    Long elapsedMs(long nowMs) {
        if (phase != Phase.RUNNING || lapStartedAtMs == null) return null;
        // A clock earlier than the lap start yields 0 rather than a negative value.
        return Math.max(0L, nowMs - lapStartedAtMs);
    }

    List<Event> accept(LocationSample current) {
        List<Event> events = new ArrayList<>();
        // Null or invalid samples are dropped without touching lastSample.
        if (current == null || !current.isValid()) return events;
        // An inaccurate sample also leaves lastSample unchanged, so the next good sample is
        // measured from the older one and may then exceed the gap limit.
        if (current.accuracy > config.maximumAccuracy) {
            if (phase == Phase.RUNNING) currentDegraded = true;
            return events;
        }
        // The first usable sample only seeds lastSample, because a segment needs two points.
        if (lastSample == null) {
            lastSample = current;
            return events;
        }

        double dt = (current.timestampMs - lastSample.timestampMs) / 1_000.0;
        // Duplicate or out-of-order timestamps are ignored, and lastSample stays on the newer
        // sample.
        if (dt <= 0) return events;
        if (dt > config.maximumSampleGapS) {
            // 采样间隔过大：不计入该段距离，只把进行中的单圈标记为降级。
            if (phase == Phase.RUNNING) currentDegraded = true;
            // The gate is not probed across the gap, so the next segment starts from this sample.
            lastSample = current;
            return events;
        }

        double segmentLength = GeoMath.distance(lastSample.point, current.point);
        // While WAITING, distance and speed are not accumulated; the new lap starts with the part
        // of the crossing segment past the line.
        if (phase == Phase.RUNNING) {
            currentDistance += segmentLength;
            Double speed = current.speedKph();
            if (speed != null) {
                currentMaxSpeedKph = currentMaxSpeedKph == null
                    ? speed
                    : Math.max(currentMaxSpeedKph, speed);
            }
        }

        // Backward crossings are rejected in either phase and leave the lap state as it was.
        TrackGate.Probe trackCrossing = startGate.probe(lastSample, current, config.minimumTravel);
        if (trackCrossing != null && trackCrossing.crossedPlane && trackCrossing.withinWidth) {
            if (!trackCrossing.forward) {
                events.add(recordRejection(RejectReason.BACKWARDS));
            } else if (phase == Phase.WAITING) {
                beginLap(trackCrossing.timestampMs, events);
                // beginLap zeroes the distance, then the lap is credited only with the part of the
                // segment after the line: a 10-unit segment crossed at fraction 0.3 starts the lap
                // at 7.
                currentDistance = segmentLength * (1 - trackCrossing.fraction);
            } else {
                finishLap(trackCrossing.timestampMs, trackCrossing.fraction, segmentLength, events);
            }
        }

        lastSample = current;
        return events;
    }

    /// 人工标记：返回当前圈已用秒数，不改变计圈状态；未在计圈时返回 null。
    Double addManualMark(long clockMs) {
        Long lapElapsedMs = elapsedMs(clockMs);
        // Converts milliseconds to seconds, e.g. 61234 becomes 61.234.
        return lapElapsedMs == null ? null : lapElapsedMs / 1000.0;
    }

    private void beginLap(long crossingTimeMs, List<Event> events) {
        phase = Phase.RUNNING;
        lapStartedAtMs = crossingTimeMs;
        currentDistance = 0;
        currentMaxSpeedKph = null;
        currentDegraded = false;
        // The last rejection survives only until a lap actually starts here; restartLap keeps it.
        lastRejection = null;
        events.add(Event.started());
    }

    private void finishLap(
        long crossingTimeMs,
        double boundaryFraction,
        double lastSegmentLength,
        List<Event> events
    ) {
        if (lapStartedAtMs == null) return;
        long duration = crossingTimeMs - lapStartedAtMs;
        // The part of the crossing segment past the line belongs to the lap that starts there.
        double tail = lastSegmentLength * (1 - boundaryFraction);
        // With the default 15 s, a crossing 12000 ms after the start is rejected; the phase stays
        // RUNNING and timing restarts at this crossing.
        if (duration < config.minimumLapDurationS * 1_000) {
            events.add(recordRejection(RejectReason.TOO_SOON));
            restartLap(crossingTimeMs, tail);
            return;
        }

        // currentDistance already holds the whole crossing segment; only the part up to the line counts.
        double distance = currentDistance - tail;
        // Example: currentDistance 402 with a 10-unit segment crossed at fraction 0.8 gives a tail
        // of 2 and a lap of 400, which passes the default minimum of 150.
        if (distance < config.minimumLapDistance) {
            events.add(recordRejection(RejectReason.TOO_SHORT));
            restartLap(crossingTimeMs, tail);
            return;
        }

        // Indexes start at 1, and rejected attempts do not use one.
        Lap lap = new Lap(
            laps.size() + 1,
            duration,
            lapStartedAtMs,
            distance,
            currentMaxSpeedKph,
            currentDegraded
        );
        laps.add(lap);
        events.add(Event.completed(lap));
        // The next lap starts at the same crossing, so one sample can yield LAP_COMPLETED followed
        // by LAP_STARTED; the tail is set after beginLap because beginLap zeroes the distance.
        beginLap(crossingTimeMs, events);
        currentDistance = tail;
    }

    private Event recordRejection(RejectReason reason) {
        lastRejection = reason;
        return Event.rejected(reason);
    }

    private void restartLap(long timeMs, double startDistance) {
        // Unlike beginLap, it emits no started event and keeps lastRejection, so the rejection
        // stays visible while the new attempt runs.
        lapStartedAtMs = timeMs;
        currentDistance = startDistance;
        currentMaxSpeedKph = null;
        currentDegraded = false;
    }
}
