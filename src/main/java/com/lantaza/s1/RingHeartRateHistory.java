/*
 * Keeps heart-rate readings as immutable records and offers stateless list operations on them, so
 * callers own every list. merge combines lists, removes duplicates by identity, sorts by sample
 * time and keeps the newest MAX_RECORDS. filter cuts such a sorted list to a Range window ending
 * at a given time. encode and decode turn a list into newline text and back, and both pass through
 * merge, so stored text and decoded lists come out sorted and bounded. Statistics and latest
 * summarise a list for display.
 */
package com.lantaza.s1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for the ring's heart-rate records, in the manner of RingVitalHistory: every list
 * merge returns is sorted oldest first and holds at most MAX_RECORDS entries.
 */
final class RingHeartRateHistory {
    /**
     * The cap applied by merge and the limit of every Range except RECENT; because merge keeps the
     * tail of a time-sorted list, the oldest records are the ones dropped.
     */
    static final int MAX_RECORDS = 1000;

    private RingHeartRateHistory() {
    }

    /**
     * An immutable reading whose constructor rejects a bpm outside the HeartRateSample bounds, or
     * a negative time, with IllegalArgumentException; decode and the sync code catch it to skip
     * that reading.
     */
    static final class Record {
        final int bpm;
        final long sampleTimeMs;
        final String source;
        final String ringId;

        Record(int bpm, long sampleTimeMs, String source, String ringId) {
            if (bpm < HeartRateSample.MINIMUM_BPM || bpm > HeartRateSample.MAXIMUM_BPM || sampleTimeMs < 0L) {
                throw new IllegalArgumentException("心率记录超出范围");
            }
            this.bpm = bpm;
            this.sampleTimeMs = sampleTimeMs;
            // Null source or ring id becomes "" so identity and encode never print "null" and two
            // nulls compare equal to two empty strings.
            this.source = source == null ? "" : source;
            this.ringId = ringId == null ? "" : ringId;
        }

        Record(HeartRateSample sample) {
            this(sample.bpm, sample.sampleTimeMs, sample.source, sample.ringId);
        }

        /**
         * The de-duplication key for merge and the tie-breaker of its sort; it joins all four
         * fields, so equal identities mean equal records. For example 1000 ms, 72 bpm, source "a"
         * and an empty ring id give "1000:72:a:", and a re-synced copy of that reading adds
         * nothing.
         */
        String identity() {
            return sampleTimeMs + ":" + bpm + ":" + source + ":" + ringId;
        }
    }

    /** A durationMs of 0 means no time bound, so RECENT is limited only by its count. */
    enum Range {
        RECENT("最近100条", 0L, 100),
        HOUR("最近1小时", 60L * 60L * 1000L, MAX_RECORDS),
        DAY("最近24小时", 24L * 60L * 60L * 1000L, MAX_RECORDS),
        WEEK("最近7天", 7L * 24L * 60L * 60L * 1000L, MAX_RECORDS);

        final String title;
        final long durationMs;
        /**
         * Only the newest matches up to this count are kept by filter; RECENT keeps the last 100
         * whatever their age.
         */
        final int limit;

        Range(String title, long durationMs, int limit) {
            this.title = title;
            this.durationMs = durationMs;
            this.limit = limit;
        }

        /** Cycles in declaration order and wraps from WEEK back to RECENT. */
        Range next() {
            Range[] values = Range.values();
            // With four constants, WEEK's ordinal 3 gives (3 + 1) % 4 = 0, which is RECENT.
            return values[(ordinal() + 1) % values.length];
        }
    }

    /**
     * Count, lowest, highest and mean bpm of a list, as built by from.
     */
    static final class Statistics {
        final int count;
        final int minimum;
        final int maximum;
        final double average;

        private Statistics(int count, int minimum, int maximum, double average) {
            this.count = count;
            this.minimum = minimum;
            this.maximum = maximum;
            this.average = average;
        }

        /** Null or empty gives a count of 0. */
        static Statistics from(List<Record> records) {
            if (records == null || records.isEmpty()) return new Statistics(0, 0, 0, 0);
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            // The sum is a long so adding many bpm values cannot overflow an int; the mean is a
            // double, for example 60, 70 and 81 give 211 / 3 ≈ 70.33.
            long sum = 0;
            for (Record record : records) {
                min = Math.min(min, record.bpm);
                max = Math.max(max, record.bpm);
                sum += record.bpm;
            }
            return new Statistics(records.size(), min, max, sum / (double) records.size());
        }
    }

    /** The newest record, or null. */
    static Record latest(List<Record> records) {
        // The list need not be sorted; >= makes the last of several records sharing the newest
        // time win, and an empty list gives null.
        Record newest = null;
        if (records == null) return null;
        for (Record record : records) {
            if (newest == null || record.sampleTimeMs >= newest.sampleTimeMs) newest = record;
        }
        return newest;
    }

    /**
     * current is read before incoming, so an incoming record overwrites a current one with the
     * same identity, which holds the same fields anyway. Null entries are skipped, and null lists,
     * or both lists null, give an empty list.
     */
    static List<Record> merge(List<Record> current, List<Record> incoming) {
        Map<String, Record> byIdentity = new LinkedHashMap<>();
        for (List<Record> list : java.util.Arrays.asList(current, incoming)) {
            if (list == null) continue;
            for (Record record : list) if (record != null) byIdentity.put(record.identity(), record);
        }
        List<Record> sorted = new ArrayList<>(byIdentity.values());
        // Sorting by time and then by identity makes the order total, so records with equal times
        // always come out in the same order.
        Collections.sort(sorted, Comparator.comparingLong((Record r) -> r.sampleTimeMs).thenComparing(Record::identity));
        // Keeps the newest MAX_RECORDS and copies them into a new list so the result does not hold
        // the larger one; 1003 records drop the 3 oldest.
        return sorted.size() > MAX_RECORDS
                ? new ArrayList<>(sorted.subList(sorted.size() - MAX_RECORDS, sorted.size())) : sorted;
    }

    /**
     * Expects the records oldest first, as merge returns them, because the limit keeps the last
     * matches; a null range falls back to RECENT.
     */
    static List<Record> filter(List<Record> records, Range range, long nowMs) {
        if (records == null || records.isEmpty()) return Collections.emptyList();
        Range selected = range == null ? Range.RECENT : range;
        // RECENT has no lower bound; other ranges start durationMs before now, clamped at 0. For
        // example HOUR at nowMs 10,000,000 keeps times 6,400,000 through 10,000,000 inclusive, and
        // records later than nowMs are left out in every range.
        long from = selected.durationMs == 0L ? Long.MIN_VALUE : Math.max(0L, nowMs - selected.durationMs);
        List<Record> matches = new ArrayList<>();
        for (Record record : records) {
            if (record.sampleTimeMs >= from && record.sampleTimeMs <= nowMs) matches.add(record);
        }
        return matches.size() > selected.limit
                ? new ArrayList<>(matches.subList(matches.size() - selected.limit, matches.size())) : matches;
    }

    /** One line a record: time,bpm,source,ringId. */
    static String encode(List<Record> records) {
        StringBuilder out = new StringBuilder();
        // Going through merge sorts, de-duplicates and caps the list before writing, so the stored
        // text never holds more than MAX_RECORDS rows; an empty list gives "".
        for (Record record : merge(null, records)) {
            if (out.length() > 0) out.append('\n');
            out.append(record.sampleTimeMs).append(',').append(record.bpm).append(',')
                    .append(record.source).append(',').append(record.ringId);
        }
        return out.toString();
    }

    /**
     * Reads the rows encode writes; null gives an empty list, and "" gives one empty row that
     * fails the four-field check.
     */
    static List<Record> decode(String encoded) {
        List<Record> records = new ArrayList<>();
        if (encoded == null) return records;
        for (String line : encoded.split("\\n")) {
            // The limit -1 keeps trailing empty fields, so a row with an empty ring id still
            // splits into four parts.
            String[] parts = line.split(",", -1);
            if (parts.length != 4) continue;
            try {
                // Fields are time, bpm, source and ring id in encode's order; a number that fails
                // to parse or a value the Record constructor rejects throws and that row is
                // dropped.
                records.add(new Record(Integer.parseInt(parts[1]), Long.parseLong(parts[0]), parts[2], parts[3]));
            } catch (RuntimeException ignored) {
                // A corrupt row is skipped, as RingVitalHistory skips one.
            }
        }
        // merge restores order and removes duplicate rows the text may hold.
        return merge(null, records);
    }
}
