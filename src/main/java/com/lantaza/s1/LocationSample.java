/*
 * Immutable location fix: a GeoMath.GeoPoint plus timestamp, accuracy, speed and course, with an
 * accuracy check and a km/h conversion.
 */
package com.lantaza.s1;

final class LocationSample {
    final GeoMath.GeoPoint point;
    final long timestampMs;
    final double accuracy;
    final double speedMetersPerSecond;
    final double courseDegrees;

    LocationSample(
            GeoMath.GeoPoint point,
            long timestampMs,
            double accuracy,
            double speedMetersPerSecond,
            double courseDegrees) {
        this.point = point;
        this.timestampMs = timestampMs;
        this.accuracy = accuracy;
        this.speedMetersPerSecond = speedMetersPerSecond;
        this.courseDegrees = courseDegrees;
    }

    boolean isValid() {
        // Accuracy is valid when finite and non-negative, so 0 passes while negative, NaN or
        // infinite values fail.
        return accuracy >= 0 && !Double.isNaN(accuracy) && !Double.isInfinite(accuracy);
    }

    Double speedKph() {
        // A negative or NaN speed returns null; otherwise m/s is multiplied by 3.6, so 10 m/s
        // gives 36.0.
        if (speedMetersPerSecond < 0 || Double.isNaN(speedMetersPerSecond)) return null;
        return speedMetersPerSecond * 3.6;
    }
}
