/*
 * Parses the OTA service's preview reply into an immutable value for display. fromJson first
 * rejects any reply carrying a download or key field, then requires current_version and chip and
 * insists the chip is esp32s3. When an update is offered, it also requires a latest version and a
 * size within 16 MiB. Bad input throws IOException and is never trimmed to fit.
 */
package com.lantaza.s1;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

final class FirmwareUpdatePreview {
    /**
     * 16 MiB, or 16,777,216 bytes; an offered update is refused unless its size lies between 1 and
     * this value.
     */
    static final long MAX_DISPLAY_SIZE = 16L * 1024L * 1024L;

    final boolean updateAvailable;
    final String currentVersion;
    final String latestVersion;
    final String chip;
    final long size;
    final boolean mandatory;
    final String releaseNotes;
    final String releaseRevision;

    private FirmwareUpdatePreview(boolean updateAvailable,
                                  String currentVersion,
                                  String latestVersion,
                                  String chip,
                                  long size,
                                  boolean mandatory,
                                  String releaseNotes,
                                  String releaseRevision) {
        this.updateAvailable = updateAvailable;
        this.currentVersion = currentVersion;
        this.latestVersion = latestVersion;
        this.chip = chip;
        this.size = size;
        this.mandatory = mandatory;
        this.releaseNotes = releaseNotes;
        this.releaseRevision = releaseRevision;
    }

    static FirmwareUpdatePreview fromJson(JSONObject json) throws IOException {
        if (json == null) {
            throw new IOException("OTA 预览响应为空");
        }
        // Runs before every other check, so a reply with a download_url is refused even if it is
        // otherwise invalid; a field present as JSON null is allowed.
        rejectSensitiveOrDownloadFields(json);
        boolean updateAvailable = json.optBoolean("update_available", false);
        String currentVersion = requiredString(json, "current_version");
        String latestVersion = optionalString(json, "latest_version");
        // Lower-cased first, so "ESP32S3" passes the chip check below.
        String chip = requiredString(json, "chip").toLowerCase(Locale.US);
        long size = json.optLong("size", 0L);
        if (!"esp32s3".equals(chip)) {
            throw new IOException("固件芯片型号不匹配: " + chip);
        }
        if (updateAvailable && latestVersion.isEmpty()) {
            throw new IOException("OTA 预览缺少字段: latest_version");
        }
        if (updateAvailable && (size <= 0L || size > MAX_DISPLAY_SIZE)) {
            throw new IOException("固件大小超出允许的预览范围");
        }
        // With no update, a missing latest version falls back to the current one, and the size is
        // reported as 0 whatever the reply said.
        return new FirmwareUpdatePreview(
                updateAvailable,
                currentVersion,
                updateAvailable || !latestVersion.isEmpty() ? latestVersion : currentVersion,
                chip,
                updateAvailable ? size : 0L,
                json.optBoolean("mandatory", false),
                limitedText(json, "release_notes", 2_000),
                limitedText(json, "release_revision", 128));
    }

    private static void rejectSensitiveOrDownloadFields(JSONObject json) throws IOException {
        for (String field : new String[] {
                "download_url", "sha256", "signature", "device_token",
                "encryption_key", "aes_key", "admin_token", "private_key",
        }) {
            if (json.has(field) && !json.isNull(field)) {
                throw new IOException("OTA 手机预览响应包含禁止字段: " + field);
            }
        }
    }

    private static String requiredString(JSONObject json, String name) throws IOException {
        String value = optionalString(json, name);
        if (value.isEmpty()) {
            throw new IOException("OTA 预览缺少字段: " + name);
        }
        return value;
    }

    /**
     * Over-long text throws instead of being cut: 2,001 characters of release notes fail the whole
     * preview.
     */
    private static String limitedText(JSONObject json, String name, int maximumLength)
            throws IOException {
        String value = optionalString(json, name);
        if (value.length() > maximumLength) {
            throw new IOException("OTA 预览字段过长: " + name);
        }
        return value;
    }

    private static String optionalString(JSONObject json, String name) {
        // Only JSON strings count, so a numeric value such as 3 reads as "" and a required field
        // then fails.
        if (!json.has(name) || json.isNull(name)) {
            return "";
        }
        Object value = json.opt(name);
        return value instanceof String ? ((String) value).trim() : "";
    }
}
