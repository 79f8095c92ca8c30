package com.lantaza.s1;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The device ids this product accepts.
 *
 * <p>Accepted shapes are {@code LANTAZA-<12 hex>} (uppercased) and
 * {@code lantaza-<6 hex>} (lowercased). Stored {@code tachometer-dev-001}
 * values migrate to empty.
 */
final class DeviceIdentity {

    private static final String LEGACY_FIXED_ID = "tachometer-dev-001";
    private static final String PREFIX = "LANTAZA-";
    private static final Pattern REAL_DEVICE_ID =
            Pattern.compile("^LANTAZA-[0-9A-F]{12}$", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT_DEVICE_ID =
            Pattern.compile("^lantaza-[0-9A-F]{6}$", Pattern.CASE_INSENSITIVE);

    private DeviceIdentity() {}

    /** Clear the legacy fixed id; any other value is returned trimmed. */
    static String migrateStored(String value) {
        String id = value == null ? "" : value.trim();
        // The comparison ignores case, so "TACHOMETER-DEV-001" is cleared too.
        return LEGACY_FIXED_ID.equalsIgnoreCase(id) ? "" : id;
    }

    /** Return the normalized device id only when the health status is ok. */
    static String fromHealth(String status, String deviceId) {
        // Any status other than "ok" (any case, trimmed) yields "".
        if (status == null || !"ok".equalsIgnoreCase(status.trim())) return "";
        return normalizeReal(deviceId);
    }

    /** Accept supported ring shapes, preserving their namespace and normalizing case. */
    static String normalizeReal(String value) {
        String id = value == null ? "" : value.trim();
        // The short shape is checked first and keeps its lowercase prefix, e.g. " LANTAZA-A1B2C3 "
        // becomes "lantaza-a1b2c3".
        if (SHORT_DEVICE_ID.matcher(id).matches()) {
            return "lantaza-" + id.substring("lantaza-".length()).toLowerCase(Locale.US);
        }
        if (!REAL_DEVICE_ID.matcher(id).matches()) return "";
        // The prefix is rewritten in uppercase too, e.g. "lantaza-0a1b2c3d4e5f" becomes
        // "LANTAZA-0A1B2C3D4E5F".
        return PREFIX + id.substring(PREFIX.length()).toUpperCase(Locale.US);
    }

    /** Derive the MAC-shaped value implied by a normalized id. */
    static String hardwareMac(String id) {
        String normalized = normalizeReal(id);
        // Ids that fail normalization give "--".
        if (normalized.isEmpty()) return "--";
        if (normalized.startsWith("lantaza-")) {
            String firmwareSerial = normalized.substring("lantaza-".length());
            StringBuilder builder = new StringBuilder("--:--:--");
            for (int index = 0; index < firmwareSerial.length(); index += 2) {
                // Short ids carry only three bytes, so the first three octets stay "--", e.g.
                // "lantaza-a1b2c3" gives "--:--:--:A1:B2:C3".
                builder.append(':').append(firmwareSerial, index, index + 2);
            }
            return builder.toString().toUpperCase(Locale.US);
        }
        String hex = normalized.substring(PREFIX.length());
        StringBuilder mac = new StringBuilder(17);
        // Twelve hex digits become six colon-separated pairs (17 chars), e.g. "0A:1B:2C:3D:4E:5F".
        for (int index = 0; index < hex.length(); index += 2) {
            if (mac.length() > 0) mac.append(':');
            mac.append(hex, index, index + 2);
        }
        return mac.toString();
    }
}
