package com.lantaza.s1;

/**
 * Chooses the local firmware version, falling back to the cached one when the
 * local value is not usable.
 */
final class DeviceFirmwareVersion {

    private DeviceFirmwareVersion() {}

    static String preferLocalThenCached(String localFirmware, String cachedFirmware) {
        String local = normalize(localFirmware);
        if (isUsable(local)) return local;
        String cached = normalize(cachedFirmware);
        // When neither value is usable the result is "", not a placeholder.
        return isUsable(cached) ? cached : "";
    }

    static boolean isUsable(String firmware) {
        String value = normalize(firmware);
        // "--" and "0.0.0" count as blank, so either one falls through to the cached value.
        return !value.isEmpty() && !"--".equals(value) && !"0.0.0".equals(value);
    }

    private static String normalize(String firmware) {
        return firmware == null ? "" : firmware.trim();
    }
}
