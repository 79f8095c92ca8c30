/*
 * Defines the contract that each ring SDK adapter implements, plus the value types it reports:
 * discovered devices and heart rate, vital, activity and sleep readings, each tagged with an SDK
 * family, platform and model. A caller supplies a Listener, scans, connects to a RingDevice, and
 * then starts measurements or syncs. Their outcome arrives through Completion or
 * HistoryCompletion, while live data and connection changes arrive through the Listener. Default
 * methods let an adapter skip vitals and activity/sleep support by handing an unsupported error to
 * the completion. The STATE_ constants are the codes passed to onConnectionState.
 */
package com.lantaza.s1;

import java.util.List;

interface RingHeartRateProvider {
    /**
     * apiValue is both the key fromApiValue matches and the prefix of RingDevice.routeKey. The
     * UNKNOWN constant's defaultModel is the model the short constructors pass in.
     */
    enum SdkFamily {
        MYRING("myring", "MYRing", "hk01"),
        YUCHENG("yucheng", "宇诚", "hk06"),
        HBAND("hband", "HBand", "hk18"),
        UNKNOWN("unknown", "未知 SDK", "unknown");

        final String apiValue;
        final String title;
        final String defaultModel;

        SdkFamily(String apiValue, String title, String defaultModel) {
            this.apiValue = apiValue;
            this.title = title;
            this.defaultModel = defaultModel;
        }

        /**
         * Compares the trimmed input with each apiValue, ignoring case, so " HBAND " resolves to
         * HBAND. Null, blank or unmatched input returns UNKNOWN instead of throwing.
         */
        static SdkFamily fromApiValue(String value) {
            if (value != null) {
                for (SdkFamily family : values()) {
                    if (family.apiValue.equalsIgnoreCase(value.trim())) return family;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * A device found by a scan. The full constructor normalises its input: a null id becomes ""
     * and ids are trimmed, so callers can test id.isEmpty(). A blank name is replaced by a fixed
     * default label, a null family becomes UNKNOWN, and a null profile becomes
     * CrpScanProfile.unknown().
     */
    final class RingDevice {
        final String id;
        final String name;
        final int rssi;
        final SdkFamily sdkFamily;
        final String platform;
        final String model;
        final CrpScanProfile crpProfile;

        /**
         * Devices built this way have family UNKNOWN, platform "android" and the UNKNOWN default
         * model.
         */
        RingDevice(String id, String name, int rssi) {
            this(id, name, rssi, SdkFamily.UNKNOWN, "android", SdkFamily.UNKNOWN.defaultModel);
        }

        RingDevice(String id, String name, int rssi, SdkFamily sdkFamily, String platform, String model) {
            this(id, name, rssi, sdkFamily, platform, model, CrpScanProfile.unknown());
        }

        RingDevice(String id, String name, int rssi, SdkFamily sdkFamily, String platform, String model,
                   CrpScanProfile crpProfile) {
            this.id = id == null ? "" : id.trim();
            this.name = name == null || name.trim().isEmpty() ? "智能指环" : name.trim();
            this.rssi = rssi;
            this.sdkFamily = sdkFamily == null ? SdkFamily.UNKNOWN : sdkFamily;
            this.platform = HeartRateSample.normalizePlatform(platform);
            // The model is normalised after the family is resolved, so the non-null this.sdkFamily
            // is passed rather than the raw argument.
            this.model = HeartRateSample.normalizeModel(this.sdkFamily, model);
            this.crpProfile = crpProfile == null ? CrpScanProfile.unknown() : crpProfile;
        }

        /**
         * Prefixes the id with the family key, so family YUCHENG and id " AA:BB " give
         * "yucheng:AA:BB". The same id reported by two families yields two distinct keys.
         */
        String routeKey() {
            return sdkFamily.apiValue + ":" + id;
        }
    }

    /**
     * bpm and sampleTimeMs are stored as given, without range checks. Family, platform and model
     * are normalised the same way as in RingDevice.
     */
    final class HeartRateReading {
        final int bpm;
        final long sampleTimeMs;
        final HeartRateSample.Mode mode;
        final SdkFamily sdkFamily;
        final String platform;
        final String model;

        HeartRateReading(int bpm, long sampleTimeMs, HeartRateSample.Mode mode) {
            this(bpm, sampleTimeMs, mode, SdkFamily.UNKNOWN, "android", SdkFamily.UNKNOWN.defaultModel);
        }

        HeartRateReading(int bpm, long sampleTimeMs, HeartRateSample.Mode mode,
                         SdkFamily sdkFamily, String platform, String model) {
            this.bpm = bpm;
            this.sampleTimeMs = sampleTimeMs;
            this.mode = mode;
            this.sdkFamily = sdkFamily == null ? SdkFamily.UNKNOWN : sdkFamily;
            this.platform = HeartRateSample.normalizePlatform(platform);
            this.model = HeartRateSample.normalizeModel(this.sdkFamily, model);
        }
    }

    /**
     * value is a plain int whose meaning depends on type. Family, platform and model are
     * normalised as in the other readings.
     */
    final class VitalReading {
        final WearableVitalSample.Type type;
        final int value;
        final long sampleTimeMs;
        final HeartRateSample.Mode mode;
        final SdkFamily sdkFamily;
        final String platform;
        final String model;

        VitalReading(WearableVitalSample.Type type, int value, long sampleTimeMs,
                     HeartRateSample.Mode mode, SdkFamily sdkFamily, String platform, String model) {
            this.type = type;
            this.value = value;
            this.sampleTimeMs = sampleTimeMs;
            this.mode = mode;
            this.sdkFamily = sdkFamily == null ? SdkFamily.UNKNOWN : sdkFamily;
            this.platform = HeartRateSample.normalizePlatform(platform);
            this.model = HeartRateSample.normalizeModel(this.sdkFamily, model);
        }
    }

    /**
     * Daily activity totals keyed by dayStartMs. Counts are stored as given, with no range checks.
     */
    final class ActivityReading {
        final long dayStartMs;
        final int steps;
        final int calories;
        final int durationMinutes;
        final SdkFamily sdkFamily;
        final String platform;
        final String model;

        ActivityReading(long dayStartMs, int steps, int calories, int durationMinutes,
                        SdkFamily sdkFamily, String platform, String model) {
            this.dayStartMs = dayStartMs;
            this.steps = steps;
            this.calories = calories;
            this.durationMinutes = durationMinutes;
            this.sdkFamily = sdkFamily == null ? SdkFamily.UNKNOWN : sdkFamily;
            this.platform = HeartRateSample.normalizePlatform(platform);
            this.model = HeartRateSample.normalizeModel(this.sdkFamily, model);
        }
    }

    /**
     * The stage minutes are not checked against totalMinutes, so their sum may differ from it.
     */
    final class SleepReading {
        final long dayStartMs;
        final int totalMinutes;
        final int deepMinutes;
        final int lightMinutes;
        final int remMinutes;
        final int awakeMinutes;
        final SdkFamily sdkFamily;
        final String platform;
        final String model;

        SleepReading(long dayStartMs, int totalMinutes, int deepMinutes, int lightMinutes,
                     int remMinutes, int awakeMinutes, SdkFamily sdkFamily, String platform, String model) {
            this.dayStartMs = dayStartMs;
            this.totalMinutes = totalMinutes;
            this.deepMinutes = deepMinutes;
            this.lightMinutes = lightMinutes;
            this.remMinutes = remMinutes;
            this.awakeMinutes = awakeMinutes;
            this.sdkFamily = sdkFamily == null ? SdkFamily.UNKNOWN : sdkFamily;
            this.platform = HeartRateSample.normalizePlatform(platform);
            this.model = HeartRateSample.normalizeModel(this.sdkFamily, model);
        }
    }

    /**
     * Failures carry an exception. The router passes null when a stop is requested with nothing
     * connected, treating that as done.
     */
    interface Completion {
        void onComplete(Exception error);
    }

    /**
     * Both arguments are always supplied; the router passes an empty list together with the error
     * when no ring is connected.
     */
    interface HistoryCompletion {
        void onComplete(List<HeartRateReading> readings, Exception error);
    }

    /**
     * Only scan, connection and heart rate callbacks are required. The vital, activity and sleep
     * callbacks have empty defaults, so a listener can ignore them.
     */
    interface Listener {
        void onScanDevice(RingDevice device);

        void onConnectionState(int state, String message);

        void onHeartRate(HeartRateReading reading);

        default void onVital(VitalReading reading) {
        }

        default void onActivity(ActivityReading reading) {
        }

        default void onSleep(SleepReading reading) {
        }
    }

    /**
     * Codes 1 to 3 are terminal (see isTerminalConnectionState), 4 and 5 are transitional, and 10
     * means the ring is ready.
     */
    int STATE_TIMEOUT = 1;
    int STATE_BLUETOOTH_OFF = 2;
    int STATE_DISCONNECTED = 3;
    int STATE_DISCONNECTING = 4;
    int STATE_CONNECTING = 5;
    int STATE_READY = 10;

    String sdkName();

    SdkFamily sdkFamily();

    boolean isAvailable();

    /**
     * Selects which SDK family should be scanned next.
     */
    default void setScanFamily(SdkFamily family) {
    }

    void startScan() throws Exception;

    void stopScan();

    void connect(RingDevice device) throws Exception;

    void startHeartRate(HeartRateSample.Mode mode, Completion completion);

    void stopHeartRate(Completion completion);

    void syncHeartRateHistory(HistoryCompletion completion);

    /**
     * Starts a vital measurement; reported as unsupported unless a provider overrides it.
     */
    default void startVital(WearableVitalSample.Type type, Completion completion) {
        // When completion is null, the unsupported result is simply dropped.
        if (completion != null) {
            completion.onComplete(new IllegalStateException(
                    (type == null ? "该生命体征" : type.title) + "不受当前指环 SDK 支持"));
        }
    }

    /**
     * Stopping is also reported as unsupported, not as a no-op success, unless a provider
     * overrides it.
     */
    default void stopVital(WearableVitalSample.Type type, Completion completion) {
        if (completion != null) {
            completion.onComplete(new IllegalStateException(
                    (type == null ? "该生命体征" : type.title) + "不受当前指环 SDK 支持"));
        }
    }

    /** Syncs activity and sleep data; reported as unsupported unless a provider overrides it. */
    default void syncActivityAndSleep(Completion completion) {
        // Unless a provider overrides this, the completion always receives an unsupported error.
        if (completion != null) {
            completion.onComplete(new IllegalStateException("活动与睡眠同步不受当前指环 SDK 支持"));
        }
    }

    String connectedRingId();

    void disconnect();

    /**
     * Timeout, Bluetooth off and disconnected are terminal; connecting, disconnecting and ready
     * are not.
     */
    static boolean isTerminalConnectionState(int state) {
        return state == STATE_TIMEOUT || state == STATE_BLUETOOTH_OFF || state == STATE_DISCONNECTED;
    }
}
