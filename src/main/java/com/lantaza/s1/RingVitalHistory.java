/*
 * Keeps a bounded, time-ordered history of validated ring vital readings and converts it to and
 * from one text line per record. merge is the central step. It drops nulls, de-duplicates on every
 * field through identity(), sorts by sample time and keeps the newest MAX_RECORDS. encode and
 * decode both pass through it, so their lists come out sorted and capped. filter picks one vital
 * type within a Range, relying on that ascending order to keep the newest matches. Record's
 * constructor rejects out-of-range or unsupported readings, and decode uses that rejection to drop
 * bad rows.
 */
package com.lantaza.s1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RingVitalHistory {
    /**
     * Cap applied by merge, and the row limit of every Range except RECENT.
     */
    static final int MAX_RECORDS = 1000;

    private RingVitalHistory() {
    }

    static List<Record> merge(List<Record> current, List<Record> incoming) {
        // Keyed by identity, so equal records collapse to one entry; identity covers every field,
        // so which copy survives makes no difference.
        Map<String, Record> byIdentity = new LinkedHashMap<>();
        addValid(byIdentity, current);
        addValid(byIdentity, incoming);
        List<Record> sorted = new ArrayList<>(byIdentity.values());
        // The identity tiebreak makes the order deterministic when several records share a
        // timestamp.
        Collections.sort(sorted, new Comparator<Record>() {
            @Override
            public int compare(Record left, Record right) {
                int byTime = Long.compare(left.sampleTimeMs, right.sampleTimeMs);
                return byTime == 0 ? left.identity().compareTo(right.identity()) : byTime;
            }
        });
        // E.g. 990 existing plus 20 new distinct records give 1010, and the 10 oldest are dropped.
        if (sorted.size() > MAX_RECORDS) {
            return new ArrayList<>(sorted.subList(sorted.size() - MAX_RECORDS, sorted.size()));
        }
        return sorted;
    }

    static List<Record> filter(
            List<Record> records,
            WearableVitalSample.Type type,
            Range range,
            long nowMs
    ) {
        // Returns an immutable empty list, so callers must not add to the result.
        if (records == null || records.isEmpty() || type == null) {
            return Collections.emptyList();
        }
        Range selected = range == null ? Range.RECENT : range;
        // RECENT has duration 0, meaning no lower bound. HOUR at nowMs 10,000,000 gives from
        // 6,400,000; a negative difference clamps to 0.
        long from = selected.durationMs == 0L
                ? Long.MIN_VALUE
                : Math.max(0L, nowMs - selected.durationMs);
        List<Record> matches = new ArrayList<>();
        for (Record record : records) {
            // The nowMs upper bound excludes samples dated in the future.
            if (record != null && record.type == type
                    && record.sampleTimeMs >= from
                    && record.sampleTimeMs <= nowMs) {
                matches.add(record);
            }
        }
        // Keeping the tail yields the newest matches only when the input is in ascending time
        // order, as merge produces. E.g. RECENT with 250 matches keeps the last 100.
        if (matches.size() > selected.limit) {
            return new ArrayList<>(matches.subList(matches.size() - selected.limit, matches.size()));
        }
        return matches;
    }

    static String encode(List<Record> records) {
        StringBuilder encoded = new StringBuilder();
        // Merging into an empty list drops nulls and duplicates, sorts and caps before writing.
        for (Record record : merge(Collections.<Record>emptyList(), records)) {
            if (encoded.length() > 0) {
                encoded.append('\n');
            }
            // decode expects exactly these eight fields in this order, so the format relies on no
            // field text containing a comma or line break.
            encoded.append(record.type.apiValue)
                    .append(',')
                    .append(record.sampleTimeMs)
                    .append(',')
                    .append(record.value)
                    .append(',')
                    .append(record.source)
                    .append(',')
                    .append(record.ringId)
                    .append(',')
                    .append(record.sdkFamily)
                    .append(',')
                    .append(record.platform)
                    .append(',')
                    .append(record.model);
        }
        return encoded.toString();
    }

    static List<Record> decode(String encoded) {
        // Null, empty or whitespace-only input yields an immutable empty list.
        if (encoded == null || encoded.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<Record> records = new ArrayList<>();
        for (String line : encoded.split("\\n")) {
            // A limit of -1 keeps trailing empty fields, so a line ending in an empty model still
            // splits into eight parts.
            String[] parts = line.split(",", -1);
            if (parts.length != 8) {
                continue;
            }
            // Parse methods throw NumberFormatException and Record throws
            // IllegalArgumentException; both are RuntimeExceptions, so only the failing line is
            // skipped.
            try {
                WearableVitalSample.Type type = typeForApiValue(parts[0]);
                // Rows naming an unknown vital type are skipped silently.
                if (type == null) {
                    continue;
                }
                records.add(new Record(
                        type,
                        Long.parseLong(parts[1]),
                        Integer.parseInt(parts[2]),
                        parts[3],
                        parts[4],
                        parts[5],
                        parts[6],
                        parts[7]
                ));
            } catch (RuntimeException ignored) {
                // Corrupt single vital rows must not hide valid history.
            }
        }
        // Restores sorted, de-duplicated, capped order regardless of how the stored text was
        // ordered.
        return merge(Collections.<Record>emptyList(), records);
    }

    private static WearableVitalSample.Type typeForApiValue(String apiValue) {
        // Linear scan over the enum constants; returns null when no apiValue matches.
        for (WearableVitalSample.Type type : WearableVitalSample.Type.values()) {
            if (type.apiValue.equals(apiValue)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Null lists and null entries are skipped rather than failing the merge.
     */
    private static void addValid(Map<String, Record> target, List<Record> records) {
        if (records == null) {
            return;
        }
        for (Record record : records) {
            if (record != null) {
                target.put(record.identity(), record);
            }
        }
    }

    /**
     * durationMs 0 means no time window; limit caps how many matches filter returns.
     */
    enum Range {
        RECENT("最近100条", 0L, 100),
        HOUR("最近1小时", 60L * 60L * 1000L, MAX_RECORDS),
        DAY("最近24小时", 24L * 60L * 60L * 1000L, MAX_RECORDS),
        WEEK("最近7天", 7L * 24L * 60L * 60L * 1000L, MAX_RECORDS);

        final String title;
        final long durationMs;
        final int limit;

        Range(String title, long durationMs, int limit) {
            this.title = title;
            this.durationMs = durationMs;
            this.limit = limit;
        }

        /**
         * Cycles in declaration order and wraps, so WEEK is followed by RECENT.
         */
        Range next() {
            Range[] values = Range.values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    /**
     * Immutable validated reading; the constructor throws IllegalArgumentException for anything it
     * cannot accept.
     */
    static final class Record {
        final WearableVitalSample.Type type;
        final long sampleTimeMs;
        final int value;
        final String source;
        final String ringId;
        final String sdkFamily;
        final String platform;
        final String model;

        Record(
                WearableVitalSample.Type type,
                long sampleTimeMs,
                int value,
                String source,
                String ringId,
                String sdkFamily,
                String platform,
                String model
        ) {
            // Short-circuit evaluation rejects a null type before its bounds are read; minimum and
            // maximum are both inclusive.
            if (type == null || value < type.minimum || value > type.maximum) {
                throw new IllegalArgumentException("生命体征记录数值超出范围");
            }
            if (sampleTimeMs < 0L || sampleTimeMs > 9_007_199_254_740_991L) {
                throw new IllegalArgumentException("生命体征记录时间超出范围");
            }
            if (!HeartRateSample.isValidRingId(ringId)) {
                throw new IllegalArgumentException("生命体征记录指环标识无效");
            }
            // The family must resolve to a known SDK family, and the normalized source must equal
            // the source that family and platform imply.
            RingHeartRateProvider.SdkFamily family = RingHeartRateProvider.SdkFamily
                    .fromApiValue(sdkFamily);
            String normalizedPlatform = HeartRateSample.normalizePlatform(platform);
            String normalizedSource = HeartRateSample.normalizeSource(source);
            if (family == RingHeartRateProvider.SdkFamily.UNKNOWN
                    || !HeartRateSample.sourceFor(family, normalizedPlatform).equals(normalizedSource)) {
                throw new IllegalArgumentException("生命体征记录来源不受支持");
            }
            // Source, family, platform and model are kept in normalized form, so identity compares
            // those forms rather than the raw inputs.
            this.type = type;
            this.sampleTimeMs = sampleTimeMs;
            this.value = value;
            this.source = normalizedSource;
            this.ringId = ringId;
            this.sdkFamily = family.apiValue;
            this.platform = normalizedPlatform;
            this.model = HeartRateSample.normalizeModel(family, model);
        }

        /**
         * Copies a sample's fields through the validating constructor, so a sample rejected there
         * also throws here.
         */
        Record(WearableVitalSample sample) {
            this(
                    sample.type,
                    sample.sampleTimeMs,
                    sample.value,
                    sample.source,
                    sample.ringId,
                    sample.sdkFamily,
                    sample.platform,
                    sample.model
            );
        }

        /**
         * Colon-joined values of every field, used as the de-duplication key in merge and as the
         * sort tiebreak.
         */
        String identity() {
            return type.apiValue
                    + ':' + sampleTimeMs
                    + ':' + value
                    + ':' + source
                    + ':' + ringId
                    + ':' + sdkFamily
                    + ':' + platform
                    + ':' + model;
        }
    }
}
