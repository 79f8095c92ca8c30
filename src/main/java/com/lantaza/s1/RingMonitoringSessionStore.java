/*
 * Persists a single RingMonitoringSession and per-metric sample sequence counters in one private
 * SharedPreferences file. save writes every session field plus an active flag and a configuration
 * version. load rebuilds the session, upgrades older configurations, and wipes the file if any
 * step throws. The sequence methods are synchronized on the store, so read-modify-write updates of
 * a counter from different threads do not interleave within one instance. clearSession removes the
 * session and all counters together.
 */
package com.lantaza.s1;

import android.content.Context;
import android.content.SharedPreferences;

final class RingMonitoringSessionStore {
    private static final String PREFS = "ring_monitoring_service";
    private static final String ACTIVE = "active";
    private static final String RING_ID = "ring_id";
    private static final String RING_NAME = "ring_name";
    private static final String RING_FAMILY = "ring_family";
    private static final String RING_PLATFORM = "ring_platform";
    private static final String RING_MODEL = "ring_model";
    private static final String SERVER = "server";
    private static final String DEVICE_ID = "device_id";
    private static final String ADMIN_KEY = "admin_key";
    private static final String HEART_PLAN = "heart_plan";
    private static final String INTERVAL_MINUTES = "interval_minutes";
    private static final String HEART_ENABLED = "heart_enabled";
    private static final String BLOOD_OXYGEN_ENABLED = "blood_oxygen_enabled";
    private static final String STRESS_ENABLED = "stress_enabled";
    private static final String METRIC_CONFIGURATION_VERSION =
            "metric_configuration_version";
    private static final String HEART_SEQUENCE = "heart_sequence";
    private static final String BLOOD_OXYGEN_SEQUENCE = "blood_oxygen_sequence";
    private static final String STRESS_SEQUENCE = "stress_sequence";
    /**
     * Saved configurations below this version get all three metrics switched on when loaded.
     */
    private static final int CURRENT_METRIC_CONFIGURATION_VERSION = 2;

    private final SharedPreferences preferences;

    RingMonitoringSessionStore(Context context) {
        // The application context is used so the store does not hold a reference to a
        // shorter-lived context such as an activity.
        preferences = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A null session is ignored. apply() writes asynchronously. rssi and crpProfile are not
     * stored, so load rebuilds the ring with rssi 0 and without a crpProfile argument.
     */
    void save(RingMonitoringSession session) {
        if (session == null) return;
        preferences.edit()
                .putBoolean(ACTIVE, true)
                .putString(RING_ID, session.ring.id)
                .putString(RING_NAME, session.ring.name)
                .putString(RING_FAMILY, session.ring.sdkFamily.apiValue)
                .putString(RING_PLATFORM, session.ring.platform)
                .putString(RING_MODEL, session.ring.model)
                .putString(SERVER, session.server)
                .putString(DEVICE_ID, session.deviceId)
                .putString(ADMIN_KEY, session.adminKey)
                .putString(HEART_PLAN, session.heartRatePlan.name())
                .putInt(INTERVAL_MINUTES, session.monitorIntervalMinutes)
                .putBoolean(HEART_ENABLED, session.heartRateEnabled)
                .putBoolean(BLOOD_OXYGEN_ENABLED, session.bloodOxygenEnabled)
                .putBoolean(STRESS_ENABLED, session.stressEnabled)
                .putInt(METRIC_CONFIGURATION_VERSION,
                        CURRENT_METRIC_CONFIGURATION_VERSION)
                .apply();
    }

    RingMonitoringSession load() {
        // Without the active flag, as before any save or after clearSession, there is no session.
        if (!preferences.getBoolean(ACTIVE, false)) return null;
        try {
            // A missing family is read as "unknown". If that resolves to UNKNOWN, the session
            // constructor throws and the catch below clears the store.
            RingHeartRateProvider.SdkFamily family = RingHeartRateProvider.SdkFamily
                    .fromApiValue(preferences.getString(RING_FAMILY, "unknown"));
            RingHeartRateProvider.RingDevice ring = new RingHeartRateProvider.RingDevice(
                    preferences.getString(RING_ID, ""),
                    preferences.getString(RING_NAME, ""),
                    0,
                    family,
                    preferences.getString(RING_PLATFORM, "android"),
                    preferences.getString(RING_MODEL, family.defaultModel));
            // valueOf throws on an unrecognised stored plan name, which also ends in clearSession.
            RingMonitoringPolicy.MeasurementPlan plan = RingMonitoringPolicy.MeasurementPlan.valueOf(
                    preferences.getString(HEART_PLAN, RingMonitoringPolicy.MeasurementPlan.CONTINUOUS.name()));
            boolean heartRateEnabled = preferences.getBoolean(HEART_ENABLED, false);
            boolean bloodOxygenEnabled = preferences.getBoolean(BLOOD_OXYGEN_ENABLED, false);
            boolean stressEnabled = preferences.getBoolean(STRESS_ENABLED, false);
            // Any version below 2, including a missing one read as 0, enables heart rate, blood
            // oxygen and stress. It then records version 2, so this upgrade runs once.
            if (preferences.getInt(METRIC_CONFIGURATION_VERSION, 0)
                    < CURRENT_METRIC_CONFIGURATION_VERSION) {
                heartRateEnabled = true;
                bloodOxygenEnabled = true;
                stressEnabled = true;
                preferences.edit()
                        .putBoolean(HEART_ENABLED, true)
                        .putBoolean(BLOOD_OXYGEN_ENABLED, true)
                        .putBoolean(STRESS_ENABLED, true)
                        .putInt(METRIC_CONFIGURATION_VERSION,
                                CURRENT_METRIC_CONFIGURATION_VERSION)
                        .apply();
            }
            return new RingMonitoringSession(
                    ring,
                    preferences.getString(SERVER, ""),
                    preferences.getString(DEVICE_ID, ""),
                    preferences.getString(ADMIN_KEY, ""),
                    plan,
                    preferences.getInt(INTERVAL_MINUTES,
                            RingMonitoringSession.DEFAULT_VITAL_INTERVAL_MINUTES),
                    heartRateEnabled,
                    bloodOxygenEnabled,
                    stressEnabled);
        } catch (Exception error) {
            // Any unreadable value wipes the whole file, sequence counters included, and reports
            // no session.
            clearSession();
            return null;
        }
    }

    /**
     * Last stored sequence for the given metric, or 0 if none.
     */
    synchronized long sequence(String metric) {
        return preferences.getLong(sequenceKey(metric), 0L);
    }

    synchronized void saveSequence(String metric, long sequence) {
        preferences.edit().putLong(sequenceKey(metric), sequence).apply();
    }

    /**
     * Raises the stored counter to requiredSequence but never lowers it, and returns the larger of
     * the two. For example, stored 40 with required 37 returns 40 and writes nothing. Stored 40
     * with required 45 saves and returns 45. Values outside 1 to 4294967295 throw.
     */
    synchronized long advanceSequence(String metric, long requiredSequence) {
        if (requiredSequence <= 0 || requiredSequence > 0xffff_ffffL)
            throw new IllegalArgumentException("仪表序列超出范围");
        long current = sequence(metric);
        if (requiredSequence > current)
            saveSequence(metric, requiredSequence);
        return Math.max(current, requiredSequence);
    }

    /**
     * Increments and persists the counter, wrapping from 4294967295 back to 1 so that 0 is never
     * issued. A fresh counter of 0 yields 1.
     */
    synchronized long nextSequence(String metric) {
        long current = sequence(metric);
        long next = current >= 0xffff_ffffL ? 1L : current + 1L;
        saveSequence(metric, next);
        return next;
    }

    void clearSession() {
        // Clears every key in this file, the session and all counters alike.
        preferences.edit().clear().apply();
    }

    /**
     * Unknown metric names throw, so every sequence method rejects them as well.
     */
    private static String sequenceKey(String metric) {
        if ("heart_rate".equals(metric)) return HEART_SEQUENCE;
        if ("blood_oxygen".equals(metric)) return BLOOD_OXYGEN_SEQUENCE;
        if ("stress".equals(metric)) return STRESS_SEQUENCE;
        throw new IllegalArgumentException("未知的后台采样项目");
    }
}
