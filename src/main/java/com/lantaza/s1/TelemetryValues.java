/*
 * Filters three already-typed readings (rpm, speed and coolant temperature) through a valid-mask
 * bit check and inclusive ranges that match TelemetrySnapshot, returning null for any channel that
 * fails.
 */
package com.lantaza.s1;

final class TelemetryValues {
    static final long VALID_RPM = ChannelContract.maskOf("rpm");
    static final long VALID_SPEED = ChannelContract.maskOf("speed_kph");
    static final long VALID_COOLANT_TEMP = ChannelContract.maskOf("coolant_temp_c");

    final Double rpm;
    final Double speedKph;
    final Double coolantTempC;

    private TelemetryValues(Double rpm, Double speedKph, Double coolantTempC) {
        this.rpm = rpm;
        this.speedKph = speedKph;
        this.coolantTempC = coolantTempC;
    }

    /**
     * For example, rpm 25000 with its bit set becomes null, and speed 80 with its bit clear
     * becomes null.
     */
    static TelemetryValues fromFields(
            long validMask,
            Double rpm,
            Double speedKph,
            Double coolantTempC) {
        return new TelemetryValues(
                maskedValue(validMask, VALID_RPM, rpm, 0, 20_000),
                maskedValue(validMask, VALID_SPEED, speedKph, 0, 500),
                maskedValue(validMask, VALID_COOLANT_TEMP, coolantTempC, -80, 250));
    }

    /**
     * Rejects a clear channel bit, a null value, NaN, infinity, or a value outside the inclusive
     * bounds.
     */
    private static Double maskedValue(
            long validMask,
            long channelMask,
            Double value,
            double minimum,
            double maximum) {
        if ((validMask & channelMask) == 0
                || value == null
                || value.isNaN()
                || value.isInfinite()
                || value < minimum
                || value > maximum) {
            return null;
        }
        return value;
    }
}
