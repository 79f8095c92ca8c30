/*
 * Holds one validated blood-oxygen or stress reading from a ring and turns it into JSON. The
 * constructor checks the value against its type's range and bounds the sequence and timestamp. It
 * normalizes the family, platform, source and model through the RingHeartRateProvider and
 * HeartRateSample helpers, and the source must match the one expected for that family and
 * platform. Every field is final, so toJson always serializes normalized values.
 */
package com.lantaza.s1;

import org.json.JSONObject;

final class WearableVitalSample {
    /**
     * Each type carries its API string, a display title and an inclusive value range: 70–100 for
     * BLOOD_OXYGEN and 0–100 for STRESS.
     */
    enum Type {
        BLOOD_OXYGEN("blood_oxygen", "血氧", 70, 100),
        STRESS("stress", "压力", 0, 100);

        final String apiValue;
        final String title;
        final int minimum;
        final int maximum;

        Type(String apiValue, String title, int minimum, int maximum) {
            this.apiValue = apiValue;
            this.title = title;
            this.minimum = minimum;
            this.maximum = maximum;
        }
    }

    final Type type;
    final int value;
    final long sequence;
    final long sampleTimeMs;
    final String source;
    final HeartRateSample.Mode mode;
    final String ringId;
    final String sdkFamily;
    final String platform;
    final String model;

    WearableVitalSample(
        Type type,
        int value,
        long sequence,
        long sampleTimeMs,
        String source,
        HeartRateSample.Mode mode,
        String ringId,
        String sdkFamily,
        String platform,
        String model
    ) {
        if (type == null || value < type.minimum || value > type.maximum) {
            throw new IllegalArgumentException("生命体征数值超出范围");
        }
        // The sequence must fall between 1 and 4,294,967,295, the unsigned 32-bit maximum; zero is
        // rejected.
        if (sequence <= 0L || sequence > 0xffff_ffffL) {
            throw new IllegalArgumentException("生命体征样本序号超出范围");
        }
        // The upper bound is 2^53 − 1, the largest integer a JSON number held as a double
        // represents exactly.
        if (sampleTimeMs < 0L || sampleTimeMs > 9_007_199_254_740_991L) {
            throw new IllegalArgumentException("生命体征样本时间超出范围");
        }
        RingHeartRateProvider.SdkFamily normalizedFamily =
            RingHeartRateProvider.SdkFamily.fromApiValue(sdkFamily);
        String normalizedPlatform = HeartRateSample.normalizePlatform(platform);
        String normalizedSource = HeartRateSample.normalizeSource(source);
        // The source is normalized before it is compared, so any difference that normalizeSource
        // removes still passes.
        if (normalizedFamily == RingHeartRateProvider.SdkFamily.UNKNOWN
            || !HeartRateSample.sourceFor(normalizedFamily, normalizedPlatform)
                .equals(normalizedSource)) {
            throw new IllegalArgumentException("生命体征来源不受支持");
        }
        // A null mode fails all three comparisons and is rejected, which lets toJson read
        // mode.apiValue without a null check.
        if (mode != HeartRateSample.Mode.SINGLE
            && mode != HeartRateSample.Mode.MONITOR
            && mode != HeartRateSample.Mode.HISTORY) {
            throw new IllegalArgumentException("生命体征模式不受支持");
        }
        if (!HeartRateSample.isValidRingId(ringId)) {
            throw new IllegalArgumentException("指环标识格式不正确");
        }
        this.type = type;
        this.value = value;
        this.sequence = sequence;
        this.sampleTimeMs = sampleTimeMs;
        this.source = normalizedSource;
        this.mode = mode;
        // ringId is kept exactly as given; it is checked by isValidRingId but not normalized.
        this.ringId = ringId;
        this.sdkFamily = normalizedFamily.apiValue;
        this.platform = normalizedPlatform;
        this.model = HeartRateSample.normalizeModel(
            normalizedFamily,
            model
        );
    }

    JSONObject toJson() {
        try {
            return new JSONObject()
                .put("type", type.apiValue)
                .put("value", value)
                .put("sequence", sequence)
                .put("sample_time_ms", sampleTimeMs)
                .put("source", source)
                .put("sdk_family", sdkFamily)
                .put("platform", platform)
                .put("model", model)
                .put("mode", mode.apiValue)
                .put("ring_id", ringId);
        } catch (Exception exception) {
            throw new IllegalStateException("无法编码生命体征样本", exception);
        }
    }
}
