/*
 * Holds a sanitised CRP chip identity built from scan SDK values and turns it into a one-line
 * detail only when it is recognised. The constructor does all the cleaning. It strips a
 * "PLATFORM_" prefix and keeps only whitelisted platform names. It trims the firmware type onto
 * one line, caps it at 48 characters, and clamps a negative chip id to 0.
 */
package com.lantaza.s1;

import java.util.Locale;

/**
 * 扫描到的设备的 CRP 芯片身份。
 *
 * <p>平台只认已知的芯片家族（{@code MCUPlatform}），其余归为空串；{@code FirmwareType} 截断到有界长度，
 * 避免异常身份数据撑大显示文本。</p>
 */
final class CrpScanProfile {
    private static final int MAXIMUM_FIRMWARE_TYPE_LENGTH = 48;

    final boolean visible;
    final String mcuPlatform;
    final String firmwareType;
    final int chipId;

    private CrpScanProfile(String mcuPlatform, String firmwareType, int chipId, boolean visible) {
        this.mcuPlatform = normalizePlatform(mcuPlatform);
        this.firmwareType = limit(firmwareType, MAXIMUM_FIRMWARE_TYPE_LENGTH);
        // Clamping to 0 lets displayDetail hide the chip part through its chipId > 0 test.
        this.chipId = Math.max(0, chipId);
        this.visible = visible;
    }

    static CrpScanProfile unknown() {
        return new CrpScanProfile("", "", 0, false);
    }

    static CrpScanProfile fromSdkValues(String mcuPlatform, String firmwareType, int chipId, boolean visible) {
        return new CrpScanProfile(mcuPlatform, firmwareType, chipId, visible);
    }

    boolean isRecognized() {
        // "NONE" survives normalisation but still counts as unrecognised, as do invisible
        // profiles.
        return visible && !mcuPlatform.isEmpty() && !"NONE".equals(mcuPlatform);
    }

    String displayDetail() {
        if (!isRecognized()) {
            return "";
        }
        // For example, platform "platform_nordic", firmware "app" and chip 52 give "CRP / NORDIC /
        // app / 芯片 52".
        StringBuilder builder = new StringBuilder("CRP / ").append(mcuPlatform);
        if (!firmwareType.isEmpty()) {
            builder.append(" / ").append(firmwareType);
        }
        if (chipId > 0) {
            builder.append(" / 芯片 ").append(chipId);
        }
        return builder.toString();
    }

    private static String normalizePlatform(String raw) {
        String value = raw == null ? "" : raw.trim().toUpperCase(Locale.US);
        // For example, " Platform_Realtek " becomes "REALTEK"; anything outside the list becomes
        // the empty string.
        if (value.startsWith("PLATFORM_")) {
            value = value.substring("PLATFORM_".length());
        }
        return "NORDIC".equals(value) || "HUNTERSUN".equals(value) || "REALTEK".equals(value)
                || "GOODIX".equals(value) || "BLUETRUM".equals(value) || "JIELI".equals(value)
                || "NONE".equals(value) ? value : "";
    }

    private static String limit(String raw, int maximumLength) {
        if (raw == null) {
            return "";
        }
        // Trimming happens first, so only inner line breaks are left, and each becomes a space
        // before the length cap applies.
        String value = raw.trim().replace('\n', ' ').replace('\r', ' ');
        return value.length() > maximumLength ? value.substring(0, maximumLength) : value;
    }
}
