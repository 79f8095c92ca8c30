package com.lantaza.s1;

/**
 * Endpoints and defaults for the OTA, telemetry and account services and the local device server.
 */
final class AppServiceConfiguration {
    static final String OTA_SERVICE_BASE = "https://203.0.113.10";
    static final String TELEMETRY_SERVICE_BASE = "https://203.0.113.10";
    static final String LOCAL_DEVICE_SERVER = "http://192.168.4.1:8080";
    /**
     * Channel and chip name sent for OTA lookups.
     */
    static final String OTA_CHANNEL = "stable";
    static final String LOCAL_DEVICE_CHIP = "esp32s3";

    /**
     * sr-account service base.
     */
    static final String ACCOUNT_SERVICE_BASE = "https://account.example/sr-account";

    /**
     * Default admin key for the local device API; MainActivity.deviceAdminKey reads this install's
     * own from the device settings.
     */
    static final String LOCAL_DEVICE_ADMIN_KEY = "change-me-admin";

    private AppServiceConfiguration() {
    }
}
