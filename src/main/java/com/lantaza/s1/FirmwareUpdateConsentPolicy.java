/*
 * Supplies the confirmation text shown before a device install and the rule that an install starts
 * only once the user confirms.
 */
package com.lantaza.s1;

final class FirmwareUpdateConsentPolicy {
    static final String DEVICE_NETWORK_WARNING =
            "请确保设备已连接到网络，否则将更新失败";

    private FirmwareUpdateConsentPolicy() {
    }

    static String installMessage(String targetVersion) {
        // A null or blank target falls back to the generic phrase; otherwise the value is trimmed.
        String target = targetVersion == null || targetVersion.trim().isEmpty()
                ? "所选版本"
                : targetVersion.trim();
        return "确认后，APP 只通过局域网通知 ESP32 更新到 " + target + "。"
                + "ESP32 将使用自身凭据重新检查、下载、解密和校验固件；"
                + "手机不会下载、保存或传输固件，也不会读取设备令牌或 AES 密钥。\n\n"
                + DEVICE_NETWORK_WARNING
                + "。APP 无法仅凭本地连接可靠判断设备是否具备公网访问能力。";
    }

    static boolean mayStartInstall(boolean userConfirmed) {
        return userConfirmed;
    }
}
