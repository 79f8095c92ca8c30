/*
 * Holds the record types for daily activity and sleep totals, plus static helpers that merge,
 * window and sum them. Stored lists and new readings go through mergeActivities or mergeSleep,
 * which dedupe by each record's identity string, sort by day and cap the size. filterActivities or
 * filterSleep then keep the records whose day falls in a Range ending at a given time.
 * summarizeActivities or summarizeSleep add up the fields of what remains. No state is shared, and
 * each list helper returns a new list.
 */
package com.lantaza.s1;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RingActivitySleepHistory {
    /**
     * Upper bound on a merged activity list; above it, mergeActivities keeps the records with the
     * latest dayStartMs and drops the oldest.
     */
    static final int MAX_ACTIVITY_RECORDS = 1000;
    static final int MAX_SLEEP_RECORDS = 1000;

    /**
     * Private, so the class serves only as a holder of static helpers and nested types.
     */
    private RingActivitySleepHistory() {
    }

    /**
     * Truncates a timestamp to midnight of the same day in the default time zone, for example
     * 14:35:20.500 becomes 00:00:00.000 of that day; rangeStart performs the same truncation
     * before stepping back.
     */
    static long dayStart(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Builds the union of both lists keyed by identity(). current goes in first, so an incoming
     * record with the same key replaces the stored one while keeping its map position, and null
     * lists and null elements are skipped. The values are then sorted by dayStartMs;
     * Collections.sort is stable, so records sharing a day keep their insertion order. With a cap
     * of 1000, 1003 distinct records leave indices 3..1002, the 1000 latest.
     */
    static List<ActivityRecord> mergeActivities(
            List<ActivityRecord> current,
            List<ActivityRecord> incoming
    ) {
        Map<String, ActivityRecord> records = new LinkedHashMap<String, ActivityRecord>();
        putActivities(records, current);
        putActivities(records, incoming);
        List<ActivityRecord> merged = new ArrayList<ActivityRecord>(records.values());
        Collections.sort(merged, new Comparator<ActivityRecord>() {
            @Override
            public int compare(ActivityRecord left, ActivityRecord right) {
                return Long.compare(left.dayStartMs, right.dayStartMs);
            }
        });
        // subList is only a view backed by merged, so the kept tail is copied into a fresh list
        // before it is returned.
        if (merged.size() > MAX_ACTIVITY_RECORDS) {
            return new ArrayList<ActivityRecord>(merged.subList(merged.size() - MAX_ACTIVITY_RECORDS, merged.size()));
        }
        return merged;
    }

    /**
     * Same procedure as mergeActivities for sleep records: the later list wins on equal
     * identity(), the sort by dayStartMs is stable, and only the latest MAX_SLEEP_RECORDS entries
     * are kept.
     */
    static List<SleepRecord> mergeSleep(
            List<SleepRecord> current,
            List<SleepRecord> incoming
    ) {
        Map<String, SleepRecord> records = new LinkedHashMap<String, SleepRecord>();
        putSleep(records, current);
        putSleep(records, incoming);
        List<SleepRecord> merged = new ArrayList<SleepRecord>(records.values());
        Collections.sort(merged, new Comparator<SleepRecord>() {
            @Override
            public int compare(SleepRecord left, SleepRecord right) {
                return Long.compare(left.dayStartMs, right.dayStartMs);
            }
        });
        if (merged.size() > MAX_SLEEP_RECORDS) {
            return new ArrayList<SleepRecord>(merged.subList(merged.size() - MAX_SLEEP_RECORDS, merged.size()));
        }
        return merged;
    }

    /**
     * Keeps non-null records whose dayStartMs lies in [rangeStart(range, endMs), endMs], both ends
     * inclusive. endMs itself is not truncated, so a record stamped at midnight of the end day
     * passes whenever endMs is at or after that midnight. A null list yields an empty list, never
     * null.
     */
    static List<ActivityRecord> filterActivities(
            List<ActivityRecord> records,
            Range range,
            long endMs
    ) {
        List<ActivityRecord> filtered = new ArrayList<ActivityRecord>();
        long startMs = rangeStart(range, endMs);
        if (records == null) {
            return filtered;
        }
        for (ActivityRecord record : records) {
            if (record != null && record.dayStartMs >= startMs && record.dayStartMs <= endMs) {
                filtered.add(record);
            }
        }
        return filtered;
    }

    /**
     * Applies the same inclusive window as filterActivities to sleep records; a null input list
     * gives an empty result.
     */
    static List<SleepRecord> filterSleep(
            List<SleepRecord> records,
            Range range,
            long endMs
    ) {
        List<SleepRecord> filtered = new ArrayList<SleepRecord>();
        long startMs = rangeStart(range, endMs);
        if (records == null) {
            return filtered;
        }
        for (SleepRecord record : records) {
            if (record != null && record.dayStartMs >= startMs && record.dayStartMs <= endMs) {
                filtered.add(record);
            }
        }
        return filtered;
    }

    /**
     * Returns midnight of the first day of the window, with a null range treated as DAY. For WEEK
     * and an endMs on a Wednesday afternoon, it steps back 6 days to the previous Thursday 00:00,
     * giving seven calendar days including the end day. For DAY it is midnight of the end day
     * itself.
     */
    private static long rangeStart(Range range, long endMs) {
        Range resolved = range == null ? Range.DAY : range;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(endMs);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Subtracting days - 1 rather than days counts the end day as one of the window's days.
        calendar.add(Calendar.DAY_OF_YEAR, -(resolved.days - 1));
        return calendar.getTimeInMillis();
    }

    /**
     * Counts non-null records and sums their steps, calories and minutes into long totals, so no
     * list of int fields can overflow the sums. A null or empty list yields a summary with every
     * value zero.
     */
    static ActivitySummary summarizeActivities(List<ActivityRecord> records) {
        int count = 0;
        long steps = 0;
        long calories = 0;
        long duration = 0;
        if (records != null) {
            for (ActivityRecord record : records) {
                if (record == null) continue;
                count++;
                steps += record.steps;
                calories += record.calories;
                duration += record.durationMinutes;
            }
        }
        return new ActivitySummary(count, steps, calories, duration);
    }

    /**
     * Works like summarizeActivities over the sleep minute fields; the stage totals are summed
     * separately from totalMinutes, and nothing checks that they add up to it.
     */
    static SleepSummary summarizeSleep(List<SleepRecord> records) {
        int count = 0;
        long total = 0;
        long deep = 0;
        long light = 0;
        long rem = 0;
        long awake = 0;
        if (records != null) {
            for (SleepRecord record : records) {
                if (record == null) continue;
                count++;
                total += record.totalMinutes;
                deep += record.deepMinutes;
                light += record.lightMinutes;
                rem += record.remMinutes;
                awake += record.awakeMinutes;
            }
        }
        return new SleepSummary(count, total, deep, light, rem, awake);
    }

    /**
     * Inserts each non-null record under its identity() key; Map.put replaces the value for an
     * equal key, which is how a later list overrides an earlier one during a merge.
     */
    private static void putActivities(Map<String, ActivityRecord> map, List<ActivityRecord> records) {
        if (records == null) return;
        for (ActivityRecord record : records) {
            if (record == null) continue;
            map.put(record.identity(), record);
        }
    }

    /**
     * Sleep counterpart of putActivities with the same null handling and override rule.
     */
    private static void putSleep(Map<String, SleepRecord> map, List<SleepRecord> records) {
        if (records == null) return;
        for (SleepRecord record : records) {
            if (record == null) continue;
            map.put(record.identity(), record);
        }
    }

    /**
     * Selectable history windows, each with a title string and a length in days that rangeStart
     * turns into a window start.
     */
    enum Range {
        DAY("今天", 1),
        WEEK("近7天", 7),
        MONTH("近30天", 30);

        final String title;
        final int days;

        Range(String title, int days) {
            this.title = title;
            this.days = days;
        }

        /**
         * Cycles through the constants in declaration order and wraps after the last: DAY to WEEK,
         * WEEK to MONTH, MONTH back to DAY.
         */
        Range next() {
            Range[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    /**
     * One day's activity totals for a specific ring and data source; instances are immutable and
     * exist only after the constructor's checks pass.
     */
    static final class ActivityRecord {
        final long dayStartMs;
        final int steps;
        final int calories;
        final int durationMinutes;
        final String ringId;
        final String source;
        final String sdkFamily;
        final String platform;
        final String model;

        /**
         * Throws IllegalArgumentException unless all of these hold: dayStartMs is positive; the
         * counters are non-negative; the ring id passes HeartRateSample.isValidRingId; the SDK
         * family resolves to something other than UNKNOWN; and the normalized source equals
         * HeartRateSample.sourceFor for that family and normalized platform. The stored source,
         * sdkFamily, platform and model are the resolved or normalized values, not the raw
         * arguments, so identity() and the encoded form are built from them.
         */
        ActivityRecord(
                long dayStartMs,
                int steps,
                int calories,
                int durationMinutes,
                String ringId,
                String source,
                String sdkFamily,
                String platform,
                String model
        ) {
            if (dayStartMs <= 0 || steps < 0 || calories < 0 || durationMinutes < 0) {
                throw new IllegalArgumentException("活动记录无效");
            }
            if (!HeartRateSample.isValidRingId(ringId)) {
                throw new IllegalArgumentException("活动记录指环标识无效");
            }
            RingHeartRateProvider.SdkFamily family =
                    RingHeartRateProvider.SdkFamily.fromApiValue(sdkFamily);
            String normalizedPlatform = HeartRateSample.normalizePlatform(platform);
            String normalizedSource = HeartRateSample.normalizeSource(source);
            if (
                    family == RingHeartRateProvider.SdkFamily.UNKNOWN
                            || !HeartRateSample.sourceFor(family, normalizedPlatform).equals(normalizedSource)
            ) {
                throw new IllegalArgumentException("活动记录来源不受支持");
            }
            this.dayStartMs = dayStartMs;
            this.steps = steps;
            this.calories = calories;
            this.durationMinutes = durationMinutes;
            this.ringId = ringId;
            this.source = normalizedSource;
            this.sdkFamily = family.apiValue;
            this.platform = normalizedPlatform;
            this.model = HeartRateSample.normalizeModel(family, model);
        }

        /**
         * Dedup key with one entry per day, source, SDK family, platform, ring and model. Two
         * readings for the same day from the same ring and source collapse to the later one, while
         * different rings on that day stay separate.
         */
        String identity() {
            return dayStartMs + ":" + source + ":" + sdkFamily + ":" + platform + ":" + ringId + ":" + model;
        }
    }

    /**
     * One day's sleep minutes, split into deep, light, REM and awake stages, for a specific ring
     * and source; validated the same way as ActivityRecord.
     */
    static final class SleepRecord {
        final long dayStartMs;
        final int totalMinutes;
        final int deepMinutes;
        final int lightMinutes;
        final int remMinutes;
        final int awakeMinutes;
        final String ringId;
        final String source;
        final String sdkFamily;
        final String platform;
        final String model;

        SleepRecord(
                long dayStartMs,
                int totalMinutes,
                int deepMinutes,
                int lightMinutes,
                int remMinutes,
                int awakeMinutes,
                String ringId,
                String source,
                String sdkFamily,
                String platform,
                String model
        ) {
            // Like the activity counters, every minute field must be non-negative and the day
            // start positive; zero minutes are accepted.
            if (
                    dayStartMs <= 0
                            || totalMinutes < 0
                            || deepMinutes < 0
                            || lightMinutes < 0
                            || remMinutes < 0
                            || awakeMinutes < 0
            ) {
                throw new IllegalArgumentException("睡眠记录无效");
            }
            if (!HeartRateSample.isValidRingId(ringId)) {
                throw new IllegalArgumentException("睡眠记录指环标识无效");
            }
            RingHeartRateProvider.SdkFamily family =
                    RingHeartRateProvider.SdkFamily.fromApiValue(sdkFamily);
            String normalizedPlatform = HeartRateSample.normalizePlatform(platform);
            String normalizedSource = HeartRateSample.normalizeSource(source);
            if (
                    family == RingHeartRateProvider.SdkFamily.UNKNOWN
                            || !HeartRateSample.sourceFor(family, normalizedPlatform).equals(normalizedSource)
            ) {
                throw new IllegalArgumentException("睡眠记录来源不受支持");
            }
            this.dayStartMs = dayStartMs;
            this.totalMinutes = totalMinutes;
            this.deepMinutes = deepMinutes;
            this.lightMinutes = lightMinutes;
            this.remMinutes = remMinutes;
            this.awakeMinutes = awakeMinutes;
            this.ringId = ringId;
            this.source = normalizedSource;
            this.sdkFamily = family.apiValue;
            this.platform = normalizedPlatform;
            this.model = HeartRateSample.normalizeModel(family, model);
        }

        /**
         * Same key layout as ActivityRecord.identity(), so both record kinds follow the same dedup
         * rules.
         */
        String identity() {
            return dayStartMs + ":" + source + ":" + sdkFamily + ":" + platform + ":" + ringId + ":" + model;
        }
    }

    /**
     * Result of summarizeActivities: the number of records counted and the long sums of their
     * fields.
     */
    static final class ActivitySummary {
        final int count;
        final long steps;
        final long calories;
        final long durationMinutes;

        ActivitySummary(int count, long steps, long calories, long durationMinutes) {
            this.count = count;
            this.steps = steps;
            this.calories = calories;
            this.durationMinutes = durationMinutes;
        }
    }

    /**
     * Result of summarizeSleep: the record count and the long sums of total and per-stage minutes.
     */
    static final class SleepSummary {
        final int count;
        final long totalMinutes;
        final long deepMinutes;
        final long lightMinutes;
        final long remMinutes;
        final long awakeMinutes;

        SleepSummary(
                int count,
                long totalMinutes,
                long deepMinutes,
                long lightMinutes,
                long remMinutes,
                long awakeMinutes
        ) {
            this.count = count;
            this.totalMinutes = totalMinutes;
            this.deepMinutes = deepMinutes;
            this.lightMinutes = lightMinutes;
            this.remMinutes = remMinutes;
            this.awakeMinutes = awakeMinutes;
        }
    }
}
