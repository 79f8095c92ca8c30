/*
 * Decides which scanned rings are usable by inferring an SDK family from the advertised name
 * prefix, and fixes the scan length at two 10-second segments. Names are compared after trimming,
 * upper-casing and removing spaces, hyphens and underscores.
 */
package com.lantaza.s1;

import java.util.Locale;

/** Compatibility scan limits and SDK family inference from ring names. */
final class RingScanPolicy {
    static final int SEGMENT_DURATION_SECONDS = 10;
    static final int SEGMENT_COUNT = 2;

    private RingScanPolicy() {
    }

    /**
     * Uses the platform-reported name and falls back to the scan record's name only when the first
     * is null or blank.
     */
    static String resolveCompatibilityName(String platformName, String scanRecordName) {
        String candidate = platformName == null ? "" : platformName.trim();
        if (!candidate.isEmpty()) return candidate;
        return scanRecordName == null ? "" : scanRecordName.trim();
    }

    static boolean isCompatibilityCandidate(String name) {
        return sdkFamilyFor(name) != RingHeartRateProvider.SdkFamily.UNKNOWN;
    }
    /**
     * MYRING devices also qualify through a recognised crpProfile even when their name does not
     * match. Other families need a name that maps to any known family, not necessarily their own.
     */
    static boolean isAutomaticCandidate(RingHeartRateProvider.RingDevice candidate) {
        if (candidate == null || candidate.sdkFamily == RingHeartRateProvider.SdkFamily.UNKNOWN)
            return false;
        if (candidate.sdkFamily == RingHeartRateProvider.SdkFamily.MYRING) {
            return (candidate.crpProfile != null && candidate.crpProfile.isRecognized())
                    || isCompatibilityCandidate(candidate.name);
        }
        return isCompatibilityCandidate(candidate.name);
    }

    static RingHeartRateProvider.SdkFamily sdkFamilyFor(String name) {
        if (name == null) return RingHeartRateProvider.SdkFamily.UNKNOWN;
        // For example, "hk-06 a" becomes "HK06A" and maps to YUCHENG, and "hb_2" becomes "HB2" and
        // maps to HBAND.
        String code = name.trim().toUpperCase(Locale.US)
                .replace(" ", "").replace("-", "").replace("_", "");
        if (code.startsWith("HK01") || code.startsWith("HK02") || code.startsWith("HK03"))
            return RingHeartRateProvider.SdkFamily.MYRING;
        if (code.startsWith("HK06")) return RingHeartRateProvider.SdkFamily.YUCHENG;
        if (code.startsWith("HK18") || code.startsWith("HB"))
            return RingHeartRateProvider.SdkFamily.HBAND;
        return RingHeartRateProvider.SdkFamily.UNKNOWN;
    }

    /**
     * Two segments of 10 seconds give 20 seconds.
     */
    static int totalDurationSeconds() {
        return SEGMENT_COUNT * SEGMENT_DURATION_SECONDS;
    }
}
