/*
 * Holds one ring's monitoring settings: the selected ring, upload server, device id, admin key,
 * heart-rate plan, interval and three metric switches. The constructor rejects an unselected or
 * unrecognised ring and normalises every other input. withMetricEnabled builds a new session
 * through that same constructor instead of altering this one.
 */
package com.lantaza.s1;

/**
 * Immutable monitoring configuration for one selected ring.
 */
public final class RingMonitoringSession {
    /**
     * Used by the session store as the interval when none was saved.
     */
    static final int DEFAULT_VITAL_INTERVAL_MINUTES = 30;

    public final RingHeartRateProvider.RingDevice ring;
    public final String server;
    public final String deviceId;
    public final String adminKey;
    public final RingMonitoringPolicy.MeasurementPlan heartRatePlan;
    public final int monitorIntervalMinutes;
    public final boolean heartRateEnabled;
    public final boolean bloodOxygenEnabled;
    public final boolean stressEnabled;

    public RingMonitoringSession(RingHeartRateProvider.RingDevice ring,
                                 String server,
                                 String deviceId,
                                 String adminKey,
                                 RingMonitoringPolicy.MeasurementPlan heartRatePlan,
                                 int monitorIntervalMinutes,
                                 boolean heartRateEnabled,
                                 boolean bloodOxygenEnabled,
                                 boolean stressEnabled) {
        // ring.id is dereferenced here, so it must be non-null. An empty id or an UNKNOWN family
        // counts as no usable ring.
        if (ring == null || ring.id.isEmpty() || ring.sdkFamily == RingHeartRateProvider.SdkFamily.UNKNOWN)
            throw new IllegalArgumentException("请先选择已连接的智能指环");
        // Builds a new RingDevice from the caller's fields rather than keeping the caller's
        // reference; rssi and crpProfile are carried over as given.
        this.ring = new RingHeartRateProvider.RingDevice(
                ring.id, ring.name, ring.rssi, ring.sdkFamily, ring.platform, ring.model,
                ring.crpProfile);
        // Trailing slashes are stripped so endpoint paths can be appended; for example, " srv// "
        // becomes "srv".
        this.server = trimTrailingSlash(server);
        this.deviceId = deviceId == null ? "" : deviceId.trim();
        // Unlike deviceId, the admin key is not trimmed; only null is replaced by an empty string.
        this.adminKey = adminKey == null ? "" : adminKey;
        this.heartRatePlan = heartRatePlan == null
                ? RingMonitoringPolicy.MeasurementPlan.CONTINUOUS
                : heartRatePlan;
        // Whatever normalizeIntervalMinutes returns is stored, not the raw argument.
        this.monitorIntervalMinutes =
                RingMonitoringPolicy.normalizeIntervalMinutes(monitorIntervalMinutes);
        this.heartRateEnabled = heartRateEnabled;
        this.bloodOxygenEnabled = bloodOxygenEnabled;
        this.stressEnabled = stressEnabled;
    }

    /**
     * Returns a copy of this session with one metric toggled.
     */
    public RingMonitoringSession withMetricEnabled(String metric, boolean enabled) {
        boolean updatedHeart = heartRateEnabled;
        boolean updatedOxygen = bloodOxygenEnabled;
        boolean updatedStress = stressEnabled;
        // An unrecognised metric name throws rather than returning an unchanged copy.
        if ("heart_rate".equals(metric)) {
            updatedHeart = enabled;
        } else if ("blood_oxygen".equals(metric)) {
            updatedOxygen = enabled;
        } else if ("stress".equals(metric)) {
            updatedStress = enabled;
        } else {
            throw new IllegalArgumentException("未知的后台采样项目");
        }
        return new RingMonitoringSession(ring, server, deviceId, adminKey, heartRatePlan,
                monitorIntervalMinutes, updatedHeart, updatedOxygen, updatedStress);
    }

    /**
     * Both fields are non-null after construction, so emptiness alone decides whether uploads have
     * a target.
     */
    boolean hasDeviceUploadTarget() {
        return !server.isEmpty() && !deviceId.isEmpty();
    }

    /**
     * Ring ids compare case-insensitively, so the same id in different letter case counts as one
     * ring, but the SDK family must also match. Server, key and metric settings are ignored.
     */
    boolean targetsSameRing(RingMonitoringSession other) {
        return other != null && ring.id.equalsIgnoreCase(other.ring.id)
                && ring.sdkFamily == other.ring.sdkFamily;
    }

    private static String trimTrailingSlash(String value) {
        String clean = value == null ? "" : value.trim();
        while (clean.endsWith("/")) clean = clean.substring(0, clean.length() - 1);
        return clean;
    }
}
