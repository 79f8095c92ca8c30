/*
 * Decides whether the path between two location samples crosses a timing gate, a line through
 * center perpendicular to headingDegrees reaching halfWidth to each side. probe projects both
 * samples onto a local plane around the center, measures each one's signed distance along the
 * heading and across it, and interpolates where and when the path meets the line. isValidCrossing
 * on the resulting Probe then requires a sign change, a hit within the width and, when a heading
 * is fixed, movement within directionTolerance of it.
 */
package com.lantaza.s1;

final class TrackGate {
    /**
     * travel and lateralOffset are in the units of GeoMath.Plane offsets, the same units halfWidth
     * is compared in.
     */
    static final class Probe {
        final boolean crossedPlane;
        final boolean forward;
        final boolean withinWidth;
        final double lateralOffset;
        final double fraction;
        final long timestampMs;
        final double travel;

        Probe(
                boolean crossedPlane,
                boolean forward,
                boolean withinWidth,
                double lateralOffset,
                double fraction,
                long timestampMs,
                double travel
        ) {
            this.crossedPlane = crossedPlane;
            this.forward = forward;
            this.withinWidth = withinWidth;
            this.lateralOffset = lateralOffset;
            this.fraction = fraction;
            this.timestampMs = timestampMs;
            this.travel = travel;
        }

        boolean isValidCrossing() {
            return crossedPlane && withinWidth && forward;
        }
    }

    final GeoMath.GeoPoint center;
    final Double headingDegrees;
    final double halfWidth;
    final double directionTolerance;

    TrackGate(
            GeoMath.GeoPoint center,
            Double headingDegrees,
            double halfWidth,
            double directionTolerance
    ) {
        this.center = center;
        this.headingDegrees = headingDegrees;
        this.halfWidth = halfWidth;
        this.directionTolerance = directionTolerance;
    }

    /**
     * Returns null instead of a Probe when either sample is missing or invalid, when time does not
     * advance, or when the step is shorter than minimumTravel, so tiny steps yield no decision.
     */
    Probe probe(LocationSample previous, LocationSample current, double minimumTravel) {
        if (previous == null || current == null || !previous.isValid() || !current.isValid()) {
            return null;
        }
        long elapsed = current.timestampMs - previous.timestampMs;
        // Duplicate or out-of-order timestamps land here; the crossing time is interpolated from
        // elapsed, so it must be positive.
        if (elapsed <= 0) {
            return null;
        }
        GeoMath.Plane plane = new GeoMath.Plane(center);
        double[] firstOffset = plane.offset(previous.point);
        double[] secondOffset = plane.offset(current.point);
        double displacementEast = secondOffset[0] - firstOffset[0];
        double displacementNorth = secondOffset[1] - firstOffset[1];
        double travel = Math.hypot(displacementEast, displacementNorth);
        // Negated comparison so that NaN travel is rejected as well.
        if (!(travel >= minimumTravel) || Double.isInfinite(travel)) {
            return null;
        }
        // Without a fixed heading the gate is oriented along this step's own bearing, and forward
        // below is then always true.
        double effectiveHeading = headingDegrees != null
                ? headingDegrees
                : GeoMath.bearing(previous.point, current.point);
        double heading = GeoMath.radians(effectiveHeading);
        // A compass heading's unit vector is (sin, cos) in east/north; the width axis is that
        // vector turned a quarter turn clockwise, (cos, -sin).
        double planeAxisEast = Math.sin(heading);
        double planeAxisNorth = Math.cos(heading);
        double widthAxisEast = Math.cos(heading);
        double widthAxisNorth = -Math.sin(heading);
        double beforePlane = firstOffset[0] * planeAxisEast + firstOffset[1] * planeAxisNorth;
        double afterPlane = secondOffset[0] * planeAxisEast + secondOffset[1] * planeAxisNorth;
        double beforeLateral = firstOffset[0] * widthAxisEast + firstOffset[1] * widthAxisNorth;
        double afterLateral = secondOffset[0] * widthAxisEast + secondOffset[1] * widthAxisNorth;
        // A first sample exactly on the line (0) never counts as crossing, while a second sample
        // landing on it does.
        boolean crossed = beforePlane < 0 ? afterPlane >= 0 : beforePlane > 0 && afterPlane <= 0;
        double denominator = afterPlane - beforePlane;
        // Before -3 and after 1 give 3/4 = 0.75, so with timestamps 1000 and 2000 ms the crossing
        // time is 1750 ms; without a crossing fraction stays 0 and both lateral offset and time
        // fall back to the first sample.
        double fraction = crossed && Math.abs(denominator) > Double.MIN_NORMAL
                ? Math.min(1, Math.max(0, -beforePlane / denominator))
                : 0;
        double lateralOffset = beforeLateral + (afterLateral - beforeLateral) * fraction;
        // atan2(east, north) gives a compass bearing in -180..180, shifted to 0..360; a step due
        // west gives -90, then 270.
        double movementBearing = GeoMath.degrees(Math.atan2(displacementEast, displacementNorth));
        if (movementBearing < 0) {
            movementBearing += 360;
        }
        // A step that crosses the line moving against the fixed heading still sets crossed but is
        // rejected here once the angle exceeds directionTolerance.
        boolean forward = headingDegrees == null || Math.abs(
                GeoMath.angleDifference(headingDegrees, movementBearing)
        ) <= directionTolerance;
        return new Probe(
                crossed,
                forward,
                Math.abs(lateralOffset) <= halfWidth,
                lateralOffset,
                fraction,
                previous.timestampMs + Math.round(elapsed * fraction),
                travel
        );
    }
}
