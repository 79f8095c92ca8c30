/*
 * Builds, checks and serializes heart-rate samples exchanged with a ring, plus the ring metadata
 * for one session. Both sample constructors end in the nine-argument one. It rejects out-of-range
 * numbers and any source that does not match the family and platform, then stores the canonical
 * forms produced by the static normalize helpers. toJson writes the stored fields under snake_case
 * keys. SessionScope reuses the same helpers for source, platform, model and ring id, and fails
 * only when no source can be derived.
 */
package com.lantaza.s1;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/// 手机与指环之间传递的心率快照。
final class HeartRateSample {
    /**
     * Each mode's apiValue is what toJson writes under "mode".
     */
    enum Mode {
        SINGLE("single", "单次"),
        MONITOR("monitor", "连续"),
        HISTORY("history", "历史");

        final String apiValue;
        final String title;

        Mode(String apiValue, String title) {
            this.apiValue = apiValue;
            this.title = title;
        }
    }

    static final int MINIMUM_BPM = 30;
    static final int MAXIMUM_BPM = 240;
    /**
     * 2^32 - 1, the largest unsigned 32-bit value; with the lower bound of 1, a sequence of 0 is
     * rejected.
     */
    static final long MAXIMUM_SEQUENCE = 4294967295L;
    /**
     * 2^53 - 1, the largest integer a double represents exactly, so the time survives JSON readers
     * that parse numbers as doubles.
     */
    static final long MAXIMUM_JSON_INTEGER = 9007199254740991L;
    static final String PLATFORM_ANDROID = "android";
    static final String SOURCE_ANDROID = "yucheng_android";
    static final String SOURCE_HBAND_ANDROID = "hband_android";
    static final String SOURCE_YUCHENG_ANDROID = "yucheng_android";
    static final String SOURCE_MYRING_ANDROID = "myring_android";
    static final int MAXIMUM_RING_ID_LENGTH = 32;
    static final String SOURCE_LEGACY_YUCHENG_ANDROID = "yc_ring_android";
    /**
     * Letters, digits, underscore and hyphen only, from 1 to 32 characters, so an empty id never
     * matches.
     */
    private static final Pattern RING_ID_PATTERN = Pattern.compile("[A-Za-z0-9_-]{1," + MAXIMUM_RING_ID_LENGTH + "}");

    /// 每分钟心跳数，必须在 30 到 240 之间。
    final int bpm;
    /// 样本序号，范围为 1 到 4294967295。
    final long sequence;
    /// epoch 毫秒时间，不超过 JSON 安全整数上限。
    final long sampleTimeMs;
    /// 规范化来源；旧的 yc_ring_android 会归并为 yucheng_android。
    final String source;
    final Mode mode;
    /// 指环标识，只允许字母、数字、下划线和连字符，最长 32 位。
    final String ringId;
    /// SDK 协议族的 API 值。
    final String sdkFamily;
    /// 采集端操作系统平台，当前产品固定为 Android。
    final String platform;
    /// 规范化型号；无法识别时为 unknown。
    final String model;

    HeartRateSample(
            int bpm,
            long sequence,
            long sampleTimeMs,
            String source,
            Mode mode,
            String ringId) {
        // Derives everything but the source from the source itself: "yc_ring_android" normalizes
        // to "yucheng_android", which maps to family "yucheng" and platform "android". The model
        // starts from that family's defaultModel, and the main constructor then normalizes it.
        this(bpm, sequence, sampleTimeMs, source, mode, ringId,
                familyForSource(source), PLATFORM_ANDROID,
                RingHeartRateProvider.SdkFamily.fromApiValue(familyForSource(source)).defaultModel);
    }

    HeartRateSample(
            int bpm,
            long sequence,
            long sampleTimeMs,
            String source,
            Mode mode,
            String ringId,
            String sdkFamily,
            String platform,
            String model) {
        // Checks run in order and the first failing one throws, so a sample with both a bad bpm
        // and a bad ring id reports only the bpm.
        if (bpm < MINIMUM_BPM || bpm > MAXIMUM_BPM) {
            throw new IllegalArgumentException("心率必须在 " + MINIMUM_BPM + " 到 " + MAXIMUM_BPM + " BPM 之间");
        }
        if (sequence <= 0 || sequence > MAXIMUM_SEQUENCE) {
            throw new IllegalArgumentException("心率样本序号超出范围");
        }
        if (sampleTimeMs < 0 || sampleTimeMs > MAXIMUM_JSON_INTEGER) {
            throw new IllegalArgumentException("心率样本时间超出范围");
        }
        RingHeartRateProvider.SdkFamily family = RingHeartRateProvider.SdkFamily.fromApiValue(sdkFamily);
        String canonicalPlatform = normalizePlatform(platform);
        String canonicalSource = normalizeSource(source);
        // The source must be exactly what sourceFor yields for this family and platform, so a
        // hband source paired with the yucheng family is rejected even though each is known on its
        // own.
        if (family == RingHeartRateProvider.SdkFamily.UNKNOWN
                || !sourceFor(family, canonicalPlatform).equals(canonicalSource)) {
            throw new IllegalArgumentException("心率来源不受支持");
        }
        if (mode == null) {
            throw new IllegalArgumentException("心率模式不能为空");
        }
        if (!isValidRingId(ringId)) {
            throw new IllegalArgumentException("指环标识格式不正确");
        }
        this.bpm = bpm;
        this.sequence = sequence;
        this.sampleTimeMs = sampleTimeMs;
        // Stored values are the canonical forms, not the arguments, so a legacy source is written
        // to JSON as yucheng_android.
        this.source = canonicalSource;
        this.mode = mode;
        this.ringId = ringId;
        this.sdkFamily = family.apiValue;
        this.platform = canonicalPlatform;
        this.model = normalizeModel(family, model);
    }

    JSONObject toJson() {
        try {
            // Any failure from put is rethrown unchecked, so callers need no checked handling.
            return new JSONObject()
                .put("bpm", bpm)
                .put("sequence", sequence)
                .put("sample_time_ms", sampleTimeMs)
                .put("source", source)
                .put("mode", mode.apiValue)
                .put("ring_id", ringId)
                .put("sdk_family", sdkFamily)
                .put("platform", platform)
                .put("model", model);
        } catch (Exception exception) {
            throw new IllegalStateException("无法编码心率样本", exception);
        }
    }

    static boolean isValidRingId(String value) {
        return value != null && RING_ID_PATTERN.matcher(value).matches();
    }

    static String normalizeRingId(String value) {
        // Trims, strips colons and hyphens and upper-cases, so "aa:bb:cc:dd:ee:ff" becomes
        // "AABBCCDDEEFF"; values longer than 32 characters are cut to the first 32.
        String normalized = value == null
                ? ""
                : value.trim().replace(":", "").replace("-", "").toUpperCase(Locale.US);
        if (normalized.length() > MAXIMUM_RING_ID_LENGTH) {
            normalized = normalized.substring(0, MAXIMUM_RING_ID_LENGTH);
        }
        // A null, blank or otherwise non-matching result falls back to the constant
        // yc_ring_android, so this method always returns an id that passes isValidRingId.
        return isValidRingId(normalized) ? normalized : SOURCE_LEGACY_YUCHENG_ANDROID;
    }

    static String sourceFor(RingHeartRateProvider.SdkFamily family) {
        return sourceFor(family, PLATFORM_ANDROID);
    }

    static String sourceFor(RingHeartRateProvider.SdkFamily family, String platform) {
        // Returns an empty string for any platform other than Android, for a null family, or for a
        // family with no mapped source; callers treat empty as unsupported.
        if (!PLATFORM_ANDROID.equals(normalizePlatform(platform)) || family == null) return "";
        if (family == RingHeartRateProvider.SdkFamily.MYRING) return SOURCE_MYRING_ANDROID;
        if (family == RingHeartRateProvider.SdkFamily.YUCHENG) return SOURCE_YUCHENG_ANDROID;
        if (family == RingHeartRateProvider.SdkFamily.HBAND) return SOURCE_HBAND_ANDROID;
        return "";
    }

    static String familyForSource(String source) {
        String canonical = normalizeSource(source);
        if (SOURCE_MYRING_ANDROID.equals(canonical)) return "myring";
        if (SOURCE_YUCHENG_ANDROID.equals(canonical)) return "yucheng";
        if (SOURCE_HBAND_ANDROID.equals(canonical)) return "hband";
        return "unknown";
    }

    static String normalizeSource(String source) {
        // Trims and lower-cases before comparing, so " YC_RING_ANDROID " maps to yucheng_android;
        // null becomes an empty string.
        String canonical = source == null ? "" : source.trim().toLowerCase(Locale.US);
        if (SOURCE_LEGACY_YUCHENG_ANDROID.equals(canonical)) return SOURCE_YUCHENG_ANDROID;
        return canonical;
    }

    static String normalizePlatform(String platform) {
        String canonical = platform == null ? "" : platform.trim();
        // Only case-insensitive "android" survives; every other value, including null, becomes
        // "unknown", so the stored platform is always one of those two.
        if (!PLATFORM_ANDROID.equalsIgnoreCase(canonical)) return "unknown";
        return PLATFORM_ANDROID;
    }

    /// MyRing 按型号字符串识别 hk01/hk02/hk03；Yucheng 固定为 hk06，HBand 固定为 hk18。
    static String normalizeModel(RingHeartRateProvider.SdkFamily family, String model) {
        // Removes hyphens, underscores and spaces after lower-casing, so "HK-02 Pro" becomes
        // "hk02pro" and MyRing matches hk02; hk01 is tested first when several appear.
        String canonical = model == null ? "" : model.trim().toLowerCase(Locale.US)
                .replace("-", "").replace("_", "").replace(" ", "");
        if (family == RingHeartRateProvider.SdkFamily.MYRING) {
            if (canonical.contains("hk01")) return "hk01";
            if (canonical.contains("hk02")) return "hk02";
            if (canonical.contains("hk03")) return "hk03";
        }
        if (family == RingHeartRateProvider.SdkFamily.YUCHENG) {
            return "hk06";
        }
        if (family == RingHeartRateProvider.SdkFamily.HBAND) {
            return "hk18";
        }
        // A MyRing model with no hk01, hk02 or hk03 falls through the Yucheng and HBand checks to
        // "unknown", as does any other family.
        return "unknown";
    }

    /// 一次录制会话的指环元数据范围：协议族、平台、型号和 RingID。
    static final class SessionScope {
        final String source;
        final String sdkFamily;
        final String platform;
        final String model;
        final String ringId;

        /**
         * A null family is treated as UNKNOWN, which has no source, so the constructor throws; all
         * fields are computed before that check.
         */
        SessionScope(RingHeartRateProvider.SdkFamily family, String platform, String model, String ringId) {
            RingHeartRateProvider.SdkFamily resolvedFamily = family == null
                    ? RingHeartRateProvider.SdkFamily.UNKNOWN : family;
            this.platform = normalizePlatform(platform);
            this.source = sourceFor(resolvedFamily, this.platform);
            this.sdkFamily = resolvedFamily.apiValue;
            this.model = normalizeModel(resolvedFamily, model);
            // The ring id is normalized rather than validated, so a malformed id never causes a
            // throw here.
            this.ringId = normalizeRingId(ringId);
            if (this.source.isEmpty()) {
                throw new IllegalArgumentException("指环会话元数据不完整");
            }
        }

        JSONObject toJson() {
            try {
                return new JSONObject()
                        .put("source", source)
                        .put("sdk_family", sdkFamily)
                        .put("platform", platform)
                        .put("model", model)
                        .put("ring_id", ringId);
            } catch (Exception exception) {
                throw new IllegalStateException("无法编码指环会话范围", exception);
            }
        }
    }
}
