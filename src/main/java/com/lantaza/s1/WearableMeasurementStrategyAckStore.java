/*
 * Stores one acknowledgement of a measurement-strategy command in a private SharedPreferences
 * file, together with the server, device ID and admin key it must be sent to, so it can be sent
 * later. save writes the whole record, and load rebuilds it as a Pending. If the stored status is
 * not terminal or the target is blank, load wipes the file and returns null. clearIfMatches
 * deletes the record only when it still holds the same command, revision and status, so a newer
 * save made in the meantime survives. retargetIfForDevice moves a stored record to a new server
 * address and key, and the file holds at most one record at a time.
 */
package com.lantaza.s1;

import android.content.Context;
import android.content.SharedPreferences;

final class WearableMeasurementStrategyAckStore {
    /**
     * Every key below lives in this one preferences file, and clear() wipes the whole file, so the
     * file must hold nothing but this record.
     */
    private static final String PREFS = "ring_monitoring_strategy_ack";
    /**
     * This flag marks whether a record exists; load, clearIfMatches and retargetIfForDevice each
     * check it before reading any other key.
     */
    private static final String KEY_PRESENT = "present";
    private static final String KEY_SERVER = "server";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_ADMIN_KEY = "admin_key";
    private static final String KEY_COMMAND_ID = "command_id";
    private static final String KEY_REVISION = "revision";
    private static final String KEY_STATUS = "status";
    private static final String KEY_DETAIL = "detail";
    private static final String KEY_HEART_RATE = "heart_rate";
    private static final String KEY_BLOOD_OXYGEN = "blood_oxygen";
    private static final String KEY_STRESS = "stress";
    private static final String KEY_SDK_FAMILY = "sdk_family";
    private static final String KEY_MODEL = "model";
    private static final String KEY_RING_ID = "ring_id";

    private final SharedPreferences preferences;

    WearableMeasurementStrategyAckStore(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    void save(
        RingMonitoringSession session,
        WearableMeasurementStrategy.Command command,
        WearableMeasurementStrategy.Ack acknowledgement
    ) {
        // A missing argument leaves the previous record untouched, so the file never holds a
        // partial record.
        if (session == null || command == null || acknowledgement == null) {
            return;
        }
        // All fields go through one editor, so readers see the old record or the new one in full.
        // commit writes synchronously, unlike the apply calls elsewhere in this class.
        preferences.edit()
            .putBoolean(KEY_PRESENT, true)
            .putString(KEY_SERVER, session.server)
            .putString(KEY_DEVICE_ID, session.deviceId)
            .putString(KEY_ADMIN_KEY, session.adminKey)
            .putString(KEY_COMMAND_ID, command.commandId)
            .putLong(KEY_REVISION, command.revision)
            .putString(KEY_STATUS, acknowledgement.status.apiValue)
            .putString(KEY_DETAIL, acknowledgement.detail)
            .putBoolean(KEY_HEART_RATE, acknowledgement.effectiveMetrics.heartRate)
            .putBoolean(KEY_BLOOD_OXYGEN, acknowledgement.effectiveMetrics.bloodOxygen)
            .putBoolean(KEY_STRESS, acknowledgement.effectiveMetrics.stress)
            .putString(KEY_SDK_FAMILY, acknowledgement.sdkFamily)
            .putString(KEY_MODEL, acknowledgement.model)
            .putString(KEY_RING_ID, acknowledgement.ringId)
            .commit();
    }

    Pending load() {
        // With no record, there is nothing to resend.
        if (!preferences.getBoolean(KEY_PRESENT, false)) {
            return null;
        }
        try {
            String commandId = preferences.getString(KEY_COMMAND_ID, "");
            WearableMeasurementStrategy.Status status = WearableMeasurementStrategy.Status.fromApiValue(
                preferences.getString(KEY_STATUS, "")
            );
            // Only terminal statuses are kept. Any other result from fromApiValue, or an exception
            // it throws, reaches the catch below and wipes the store.
            if (status != WearableMeasurementStrategy.Status.APPLIED
                && status != WearableMeasurementStrategy.Status.FAILED
                && status != WearableMeasurementStrategy.Status.UNSUPPORTED) {
                throw new IllegalArgumentException("策略终态确认无效");
            }
            WearableMeasurementStrategy.Ack acknowledgement =
                new WearableMeasurementStrategy.Ack(
                    commandId,
                    status,
                    preferences.getString(KEY_DETAIL, ""),
                    new WearableMeasurementStrategy.Metrics(
                        preferences.getBoolean(KEY_HEART_RATE, false),
                        preferences.getBoolean(KEY_BLOOD_OXYGEN, false),
                        preferences.getBoolean(KEY_STRESS, false)
                    ),
                    preferences.getString(KEY_SDK_FAMILY, ""),
                    preferences.getString(KEY_MODEL, ""),
                    preferences.getString(KEY_RING_ID, "")
                );
            String server = preferences.getString(KEY_SERVER, "");
            String deviceId = preferences.getString(KEY_DEVICE_ID, "");
            // A record with no server or device cannot be sent anywhere, so it is treated as
            // corrupt.
            if (server == null || server.trim().isEmpty()
                || deviceId == null || deviceId.trim().isEmpty()) {
                throw new IllegalArgumentException("策略确认目标无效");
            }
            return new Pending(
                server,
                deviceId,
                preferences.getString(KEY_ADMIN_KEY, ""),
                commandId,
                preferences.getLong(KEY_REVISION, -1L),
                acknowledgement
            );
        } catch (RuntimeException ignored) {
            // Any RuntimeException, whether from the checks above, the Ack or Metrics
            // constructors, or a key stored with another type, clears the store so the same bad
            // record is not read again on every load.
            clear();
            return null;
        }
    }

    /**
     * Compare-and-clear: if pending holds revision 3 and a save for revision 4 has since run, the
     * revisions differ and the newer record is kept.
     */
    void clearIfMatches(Pending pending) {
        if (pending == null) {
            return;
        }
        if (preferences.getBoolean(KEY_PRESENT, false)
            && pending.commandId.equals(preferences.getString(KEY_COMMAND_ID, ""))
            && pending.revision == preferences.getLong(KEY_REVISION, -1L)
            && pending.acknowledgement.status.apiValue.equals(
                preferences.getString(KEY_STATUS, "")
            )) {
            clear();
        }
    }

    void retargetIfForDevice(
        String previousServer,
        String deviceId,
        String replacementServer,
        String adminKey
    ) {
        // Inputs are trimmed and nulls become empty strings, which the checks below then reject.
        String safePreviousServer = previousServer == null ? "" : previousServer.trim();
        String safeDeviceId = deviceId == null ? "" : deviceId.trim();
        String safeReplacementServer = replacementServer == null ? "" : replacementServer.trim();
        // The record is moved only if it exists for exactly this trimmed server and device and the
        // replacement really differs. The stored server is compared as it was saved, without
        // trimming.
        if (safePreviousServer.isEmpty()
            || safeDeviceId.isEmpty()
            || safeReplacementServer.isEmpty()
            || safePreviousServer.equals(safeReplacementServer)
            || !preferences.getBoolean(KEY_PRESENT, false)
            || !safePreviousServer.equals(preferences.getString(KEY_SERVER, ""))
            || !safeDeviceId.equals(preferences.getString(KEY_DEVICE_ID, ""))) {
            return;
        }
        // The command, revision and acknowledgement keep their values; only the destination and
        // key change. apply writes asynchronously.
        preferences.edit()
            .putString(KEY_SERVER, safeReplacementServer)
            .putString(KEY_ADMIN_KEY, adminKey == null ? "" : adminKey)
            .apply();
    }

    void clear() {
        preferences.edit().clear().apply();
    }

    /**
     * Holds a snapshot of the stored record as load read it; later writes to the store do not
     * change it.
     */
    static final class Pending {
        final String server;
        final String deviceId;
        final String adminKey;
        final String commandId;
        final long revision;
        final WearableMeasurementStrategy.Ack acknowledgement;

        Pending(
            String server,
            String deviceId,
            String adminKey,
            String commandId,
            long revision,
            WearableMeasurementStrategy.Ack acknowledgement
        ) {
            this.server = server;
            this.deviceId = deviceId;
            this.adminKey = adminKey;
            this.commandId = commandId;
            this.revision = revision;
            this.acknowledgement = acknowledgement;
        }

        /**
         * Matches on command ID and revision only; the acknowledgement status is not compared.
         */
        boolean matchesCommand(WearableMeasurementStrategy.Command command) {
            return command != null
                && acknowledgement != null
                && commandId.equals(command.commandId)
                && revision == command.revision;
        }
    }
}
