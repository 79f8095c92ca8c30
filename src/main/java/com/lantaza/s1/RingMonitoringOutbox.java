/*
 * Holds heart-rate and vital-sign samples in a durable SQLite queue until each one is uploaded.
 * enqueue validates a sample and appends it with no backoff. peekNextDeliverable offers the oldest
 * due sample whose kind has no older row, so a sample that is backing off blocks later samples of
 * its own kind but not samples of other kinds. acknowledge deletes a delivered row. recordFailure
 * stores the retry count and the earliest time for the next attempt, and nextDeliverableAtMs
 * reports when the next such time falls. The remaining methods retarget or purge rows when the
 * server, the device or the session changes. Every database method is synchronized on the helper
 * instance.
 */
package com.lantaza.s1;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class RingMonitoringOutbox extends SQLiteOpenHelper {
    /**
     * isKnownKind accepts exactly these four kinds, and enqueue rejects any other value.
     */
    static final String KIND_STRESS = "stress";
    static final String KIND_HEART_RATE = "heart_rate";
    static final String KIND_BLOOD_OXYGEN = "blood_oxygen";
    static final String KIND_VITALS = "vitals";

    private static final String DATABASE_NAME = "ring_monitoring_outbox.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "samples";

    /**
     * Mirrors one queued row without its created_at_ms column. adminKey is an empty string when
     * none was given.
     */
    static final class Record {
        final long id;
        final String kind;
        final String server;
        final String deviceId;
        final String adminKey;
        final String payload;
        final int failedAttempts;
        final long notBeforeMs;

        Record(long id, String kind, String server, String deviceId, String adminKey,
               String payload, int failedAttempts, long notBeforeMs) {
            this.id = id;
            this.kind = kind;
            this.server = server;
            this.deviceId = deviceId;
            this.adminKey = adminKey;
            this.payload = payload;
            this.failedAttempts = failedAttempts;
            this.notBeforeMs = notBeforeMs;
        }
    }

    RingMonitoringOutbox(Context context) {
        // The helper keeps the application context, so a short-lived context passed in is not
        // retained.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids only grow and are never reused, so _id order is insertion order. Every
        // FIFO query in this class relies on that.
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "kind TEXT NOT NULL,"
                + "server TEXT NOT NULL,"
                + "device_id TEXT NOT NULL,"
                + "admin_key TEXT NOT NULL,"
                + "payload TEXT NOT NULL,"
                + "failed_attempts INTEGER NOT NULL DEFAULT 0,"
                + "not_before_ms INTEGER NOT NULL DEFAULT 0,"
                + "created_at_ms INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX " + TABLE + "_fifo ON " + TABLE + " (_id ASC)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the new row id and throws if the insert fails. A new row always starts with zero
     * failures and not_before_ms 0, so it is due immediately once it reaches the head of its kind.
     */
    synchronized long enqueue(String kind, String server, String deviceId, String adminKey,
                              String payload, long createdAtMs) {
        if (!isKnownKind(kind)) {
            throw new IllegalArgumentException("未知的生命体征上传类型");
        }
        // The server and device id must be non-blank and are stored trimmed. The payload only has
        // to be non-empty. retargetPendingForDevice and discardPendingExceptDevice match on these
        // trimmed values.
        if (server == null || server.trim().isEmpty()
                || deviceId == null || deviceId.trim().isEmpty() || payload == null || payload.isEmpty()) {
            throw new IllegalArgumentException("后台样本缺少上传目标");
        }
        ContentValues values = new ContentValues();
        values.put("kind", kind);
        values.put("server", server.trim());
        values.put("device_id", deviceId.trim());
        // A null admin key is stored as an empty string because the column is NOT NULL.
        values.put("admin_key", adminKey == null ? "" : adminKey);
        values.put("payload", payload);
        values.put("failed_attempts", 0);
        values.put("not_before_ms", 0L);
        values.put("created_at_ms", createdAtMs);
        return getWritableDatabase().insertOrThrow(TABLE, null, values);
    }

    /**
     * Returns the oldest row of any kind, ignoring not_before_ms, or null when the table is empty.
     */
    synchronized Record peekHead() {
        Cursor cursor = getReadableDatabase().query(TABLE,
                new String[]{"_id", "kind", "server", "device_id", "admin_key", "payload",
                        "failed_attempts", "not_before_ms"},
                null, null, null, null, "_id ASC", "1");
        try {
            return cursor.moveToFirst() ? new Record(
                    cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5), cursor.getInt(6), cursor.getLong(7))
                    : null;
        } finally {
            cursor.close();
        }
    }

    // Only the oldest sample of each kind is eligible, keeping per-kind FIFO order.
    synchronized Record peekNextDeliverable(long nowMs) {
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT candidate._id, candidate.kind, candidate.server, candidate.device_id, "
                        + "candidate.admin_key, candidate.payload, candidate.failed_attempts, "
                        + "candidate.not_before_ms FROM " + TABLE + " candidate "
                        + "WHERE candidate.not_before_ms <= ? AND NOT EXISTS ("
                        + "SELECT 1 FROM " + TABLE + " earlier "
                        + "WHERE earlier.kind = candidate.kind AND earlier._id < candidate._id) "
                        + "ORDER BY candidate._id ASC LIMIT 1",
                new String[]{Long.toString(Math.max(0L, nowMs))});
        try {
            return cursor.moveToFirst() ? new Record(
                    cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5), cursor.getInt(6), cursor.getLong(7))
                    : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Takes the minimum not_before_ms over the heads of each kind only. In the example above this
     * is min(5000, 0) = 0, meaning something is due now. It returns -1 when the table is empty,
     * because MIN over no rows is NULL.
     */
    synchronized long nextDeliverableAtMs() {
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT MIN(candidate.not_before_ms) FROM " + TABLE + " candidate "
                        + "WHERE NOT EXISTS ("
                        + "SELECT 1 FROM " + TABLE + " earlier "
                        + "WHERE earlier.kind = candidate.kind AND earlier._id < candidate._id)",
                null);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : -1L;
        } finally {
            cursor.close();
        }
    }

    /**
     * Deleting the delivered row makes the next row of the same kind eligible.
     */
    synchronized void acknowledge(long id) {
        getWritableDatabase().delete(TABLE, "_id=?", new String[]{Long.toString(id)});
    }

    synchronized void recordFailure(long id, int failedAttempts, long notBeforeMs) {
        ContentValues values = new ContentValues();
        // The count is stored as at least 1 and the time as at least 0, so a failed row is always
        // recorded as having failed once.
        values.put("failed_attempts", Math.max(1, failedAttempts));
        values.put("not_before_ms", Math.max(0L, notBeforeMs));
        getWritableDatabase().update(TABLE, values, "_id=?", new String[]{Long.toString(id)});
    }

    /**
     * Moves this device's rows from the old server to the new one and gives them a fresh start:
     * zero failures, no backoff and the new admin key. The return value is the number of rows
     * changed.
     */
    synchronized int retargetPendingForDevice(String previousServer, String deviceId,
                                              String server, String adminKey) {
        String oldServer = normalizeTarget(previousServer);
        String newServer = normalizeTarget(server);
        String pairedDeviceId = deviceId == null ? "" : deviceId.trim();
        // Blank inputs, or an old server equal to the new one, change nothing and return 0.
        if (oldServer.isEmpty() || newServer.isEmpty() || pairedDeviceId.isEmpty()
                || oldServer.equals(newServer)) {
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put("server", newServer);
        values.put("admin_key", adminKey == null ? "" : adminKey);
        values.put("failed_attempts", 0);
        values.put("not_before_ms", 0L);
        return getWritableDatabase().update(TABLE, values,
                "server=? AND device_id=?", new String[]{oldServer, pairedDeviceId});
    }

    /**
     * Derives an identity from the invalidating record's kind and payload, then deletes every row
     * for the same server and device that RingMonitoringSequenceRecovery.isStaleFor judges stale
     * for the new session. A null record or a session id of 0 or less removes nothing.
     */
    synchronized int discardStaleForSession(Record invalidationRecord, long newSessionId) throws IOException {
        if (invalidationRecord == null || newSessionId <= 0L) {
            return 0;
        }
        RingMonitoringSequenceRecovery.Identity identity =
                RingMonitoringSequenceRecovery.fromPayload(invalidationRecord.kind,
                        invalidationRecord.payload);
        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = database.query(TABLE,
                new String[]{"_id", "kind", "payload"},
                "server=? AND device_id=?",
                new String[]{invalidationRecord.server, invalidationRecord.deviceId},
                null, null, "_id ASC");
        // Ids are collected while the cursor is read and deleted only after it is closed, so rows
        // are never deleted under an open cursor. The count adds up the rows actually deleted.
        List<Long> staleIds = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                if (RingMonitoringSequenceRecovery.isStaleFor(identity, cursor.getString(1),
                        cursor.getString(2), newSessionId)) {
                    staleIds.add(id);
                }
            }
        } finally {
            cursor.close();
        }
        int removed = 0;
        for (long id : staleIds) {
            removed += database.delete(TABLE, "_id=?", new String[]{Long.toString(id)});
        }
        return removed;
    }

    /**
     * Deletes every row whose device id differs from the trimmed argument. enqueue never stores a
     * blank device id, so passing null or a blank id empties the queue.
     */
    synchronized int discardPendingExceptDevice(String allowedDeviceId) {
        String allowed = allowedDeviceId == null ? "" : allowedDeviceId.trim();
        return getWritableDatabase().delete(TABLE, "device_id<>?", new String[]{allowed});
    }

    synchronized int count() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Heart rate is the only known kind that is not a vital kind.
     */
    static boolean isVitalKind(String kind) {
        return KIND_VITALS.equals(kind) || KIND_BLOOD_OXYGEN.equals(kind) || KIND_STRESS.equals(kind);
    }

    private static boolean isKnownKind(String kind) {
        return KIND_HEART_RATE.equals(kind) || isVitalKind(kind);
    }

    private static String normalizeTarget(String server) {
        return server == null ? "" : server.trim();
    }
}
