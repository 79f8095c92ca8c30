/*
 * Converts between latitude/longitude degrees and meters. Plane builds a flat east/north frame
 * around an origin, with scale factors computed once from its latitude. GeoPoint.offset uses a new
 * Plane to move a point by meters. distance and bearing use great-circle formulas, and
 * angleDifference compares headings such as bearing's output.
 */
package com.lantaza.s1;

import java.util.Locale;

/** Self-contained geodesic helpers. */
final class GeoMath {
    /**
     * The radius is in meters, so distance returns meters on the same scale as Plane's offsets.
     */
    static final double EARTH_RADIUS = 6371008.8;

    static final class GeoPoint {
        final double latitude;
        final double longitude;

        GeoPoint(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        GeoPoint offset(double eastMeters, double northMeters) {
            return new Plane(this).point(eastMeters, northMeters);
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "(%.7f, %.7f)", latitude, longitude);
        }
    }

    static final class Plane {
        final GeoPoint origin;
        final double metersPerDegreeLatitude;
        final double metersPerDegreeLongitude;

        Plane(GeoPoint origin) {
            this.origin = origin;
            double radians = radians(origin.latitude);
            // Both scales depend only on the origin latitude; at the equator they give about
            // 110574 m per degree of latitude and 111319 m per degree of longitude.
            metersPerDegreeLatitude = 111132.92 - 559.82 * Math.cos(2 * radians)
                    + 1.175 * Math.cos(4 * radians) - 0.0023 * Math.cos(6 * radians);
            // The longitude scale falls to zero at the poles, and the floor of 1 keeps point's
            // division finite.
            metersPerDegreeLongitude = Math.max(111412.84 * Math.cos(radians)
                    - 93.5 * Math.cos(3 * radians)
                    + 0.118 * Math.cos(5 * radians), 1);
        }

        /**
         * Returns {east, north} in meters, the inverse of point.
         */
        double[] offset(GeoPoint point) {
            return new double[]{
                    (point.longitude - origin.longitude) * metersPerDegreeLongitude,
                    (point.latitude - origin.latitude) * metersPerDegreeLatitude
            };
        }

        GeoPoint point(double eastMeters, double northMeters) {
            return new GeoPoint(origin.latitude + northMeters / metersPerDegreeLatitude,
                    origin.longitude + eastMeters / metersPerDegreeLongitude);
        }
    }

    static double distance(GeoPoint a, GeoPoint b) {
        double l1 = radians(a.latitude), l2 = radians(b.latitude);
        double h = Math.sin((l2 - l1) / 2) * Math.sin((l2 - l1) / 2)
                + Math.cos(l1) * Math.cos(l2)
                * Math.sin(radians(b.longitude - a.longitude) / 2)
                * Math.sin(radians(b.longitude - a.longitude) / 2);
        // h is clamped to [0, 1] so rounding cannot push sqrt or asin out of range and yield NaN.
        return EARTH_RADIUS * 2 * Math.asin(Math.min(1, Math.sqrt(Math.max(0, h))));
    }

    static double bearing(GeoPoint from, GeoPoint to) {
        double l1 = radians(from.latitude), l2 = radians(to.latitude);
        double deltaLon = radians(to.longitude - from.longitude);
        double y = Math.sin(deltaLon) * Math.cos(l2);
        double x = Math.cos(l1) * Math.sin(l2)
                - Math.sin(l1) * Math.cos(l2) * Math.cos(deltaLon);
        // atan2 gives -180..180 with 0 at north and east positive; negatives are shifted into
        // 0..360, e.g. a due-west target gives -90 and returns 270.
        double degrees = degrees(Math.atan2(y, x));
        return degrees < 0 ? degrees + 360 : degrees;
    }

    static double angleDifference(double from, double to) {
        // Java's % keeps the dividend's sign, so the result is folded into the signed shortest
        // turn: from 350 to 10, -340 becomes 20; from 10 to 350, 340 becomes -20.
        double difference = (to - from) % 360;
        if (difference > 180) difference -= 360;
        if (difference < -180) difference += 360;
        return difference;
    }

    static double radians(double degrees) { return degrees * Math.PI / 180; }
    static double degrees(double radians) { return radians * 180 / Math.PI; }

    private GeoMath() {}
}
