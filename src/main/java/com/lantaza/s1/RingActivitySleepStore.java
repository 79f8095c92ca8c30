/*
 * Keeps the activity and sleep histories in memory and persists each as one string in private
 * SharedPreferences. The constructor reads and decodes both strings once. After that the in-memory
 * lists are authoritative: add methods merge a record in and rewrite the whole stored string, and
 * reads hand out copies. Every list access after construction goes through synchronized methods,
 * so threads see a consistent list. Encoding and decoding both pass through the merge helpers, so
 * what is written and what is loaded is deduplicated, sorted by day and capped.
 */
package com.lantaza.s1;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class RingActivitySleepStore {
    private static final String PREFERENCES = "ring_activity_sleep_history_v1";
    private static final String KEY_ACTIVITY = "activity";
    private static final String KEY_SLEEP = "sleep";

    /**
     * Obtained from the application context, so the store holds no reference to the context passed
     * in.
     */
    private final SharedPreferences preferences;
    /**
     * Always a list returned by mergeActivities or decodeActivities, hence sorted by day with no
     * duplicate identities; replaced wholesale on each add rather than mutated.
     */
    private List<RingActivitySleepHistory.ActivityRecord> activities;
    private List<RingActivitySleepHistory.SleepRecord> sleep;

    RingActivitySleepStore(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        activities = decodeActivities(preferences.getString(KEY_ACTIVITY, ""));
        sleep = decodeSleep(preferences.getString(KEY_SLEEP, ""));
    }

    /**
     * Returns a copy, so callers can iterate or modify it without holding the lock or changing the
     * stored list.
     */
    synchronized List<RingActivitySleepHistory.ActivityRecord> activities() {
        return new ArrayList<RingActivitySleepHistory.ActivityRecord>(activities);
    }

    synchronized List<RingActivitySleepHistory.SleepRecord> sleep() {
        return new ArrayList<RingActivitySleepHistory.SleepRecord>(sleep);
    }

    /**
     * Merges the record over the current list, replacing any entry with the same identity, then
     * writes the full encoded list back. apply() updates the in-memory preferences at once and
     * writes to disk asynchronously, so the caller is not blocked.
     */
    synchronized void addActivity(RingActivitySleepHistory.ActivityRecord record) {
        if (record == null) return;
        activities = RingActivitySleepHistory.mergeActivities(
                activities,
                Collections.singletonList(record)
        );
        preferences.edit().putString(KEY_ACTIVITY, encodeActivities(activities)).apply();
    }

    /**
     * Sleep counterpart of addActivity with the same replace-then-persist behaviour; null is
     * ignored.
     */
    synchronized void addSleep(RingActivitySleepHistory.SleepRecord record) {
        if (record == null) return;
        sleep = RingActivitySleepHistory.mergeSleep(
                sleep,
                Collections.singletonList(record)
        );
        preferences.edit().putString(KEY_SLEEP, encodeSleep(sleep)).apply();
    }

    /**
     * Writes one line per record, with comma-separated fields in the order the decoder expects:
     * day start, steps, calories, duration, ring id, source, SDK family, platform, model. The list
     * first passes through mergeActivities, which sorts, dedupes and caps it even if the caller's
     * list was not.
     */
    private static String encodeActivities(List<RingActivitySleepHistory.ActivityRecord> records) {
        StringBuilder builder = new StringBuilder();
        for (RingActivitySleepHistory.ActivityRecord record
                : RingActivitySleepHistory.mergeActivities(
                        Collections.<RingActivitySleepHistory.ActivityRecord>emptyList(),
                        records
                )) {
            if (builder.length() > 0) builder.append('\n');
            builder.append(record.dayStartMs).append(',')
                    .append(record.steps).append(',')
                    .append(record.calories).append(',')
                    .append(record.durationMinutes).append(',')
                    .append(record.ringId).append(',')
                    .append(record.source).append(',')
                    .append(record.sdkFamily).append(',')
                    .append(record.platform).append(',')
                    .append(record.model);
        }
        return builder.toString();
    }

    /**
     * Same layout as encodeActivities with eleven fields per line: day start, the five minute
     * values, then ring id, source, SDK family, platform and model.
     */
    private static String encodeSleep(List<RingActivitySleepHistory.SleepRecord> records) {
        StringBuilder builder = new StringBuilder();
        for (RingActivitySleepHistory.SleepRecord record
                : RingActivitySleepHistory.mergeSleep(
                        Collections.<RingActivitySleepHistory.SleepRecord>emptyList(),
                        records
                )) {
            if (builder.length() > 0) builder.append('\n');
            builder.append(record.dayStartMs).append(',')
                    .append(record.totalMinutes).append(',')
                    .append(record.deepMinutes).append(',')
                    .append(record.lightMinutes).append(',')
                    .append(record.remMinutes).append(',')
                    .append(record.awakeMinutes).append(',')
                    .append(record.ringId).append(',')
                    .append(record.source).append(',')
                    .append(record.sdkFamily).append(',')
                    .append(record.platform).append(',')
                    .append(record.model);
        }
        return builder.toString();
    }

    /**
     * Returns an empty list for a missing or blank string. Each line must split into exactly 9
     * fields; the limit -1 keeps trailing empty strings, so a line ending in an empty model still
     * has 9 fields instead of 8. Lines with the wrong count, unparseable numbers or values the
     * record constructor rejects are each dropped. The rest go through mergeActivities to restore
     * order, uniqueness and the size cap.
     */
    private static List<RingActivitySleepHistory.ActivityRecord> decodeActivities(String encoded) {
        List<RingActivitySleepHistory.ActivityRecord> records =
                new ArrayList<RingActivitySleepHistory.ActivityRecord>();
        if (encoded == null || encoded.trim().isEmpty()) return records;
        for (String line : encoded.split("\\n")) {
            String[] fields = line.split(",", -1);
            if (fields.length != 9) continue;
            try {
                records.add(new RingActivitySleepHistory.ActivityRecord(
                        Long.parseLong(fields[0]),
                        Integer.parseInt(fields[1]),
                        Integer.parseInt(fields[2]),
                        Integer.parseInt(fields[3]),
                        fields[4],
                        fields[5],
                        fields[6],
                        fields[7],
                        fields[8]
                ));
            } catch (RuntimeException invalid) {
                // 忽略无法解析的损坏项。
            }
        }
        return RingActivitySleepHistory.mergeActivities(
                Collections.<RingActivitySleepHistory.ActivityRecord>emptyList(),
                records
        );
    }

    /**
     * Mirror of decodeActivities for the eleven-field sleep format; a corrupt line loses only that
     * record, not the whole history.
     */
    private static List<RingActivitySleepHistory.SleepRecord> decodeSleep(String encoded) {
        List<RingActivitySleepHistory.SleepRecord> records =
                new ArrayList<RingActivitySleepHistory.SleepRecord>();
        if (encoded == null || encoded.trim().isEmpty()) return records;
        for (String line : encoded.split("\\n")) {
            String[] fields = line.split(",", -1);
            if (fields.length != 11) continue;
            try {
                records.add(new RingActivitySleepHistory.SleepRecord(
                        Long.parseLong(fields[0]),
                        Integer.parseInt(fields[1]),
                        Integer.parseInt(fields[2]),
                        Integer.parseInt(fields[3]),
                        Integer.parseInt(fields[4]),
                        Integer.parseInt(fields[5]),
                        fields[6],
                        fields[7],
                        fields[8],
                        fields[9],
                        fields[10]
                ));
            } catch (RuntimeException invalid) {
                // 忽略无法解析的损坏项。
            }
        }
        return RingActivitySleepHistory.mergeSleep(
                Collections.<RingActivitySleepHistory.SleepRecord>emptyList(),
                records
        );
    }
}
