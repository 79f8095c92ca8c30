/*
 * Models measurement strategy commands received from the device and the acknowledgements sent back
 * for them. fromJson turns a JSON payload into a validated Command. effectiveMetrics and
 * effectiveHeartPlan combine that command with the current RingMonitoringSession to decide what is
 * actually measured and how. An Execution then records which required samples have arrived, and an
 * Ack encodes the outcome as JSON. The constructors reject malformed ids and incomplete fields
 * with IllegalArgumentException, which fromJson converts to IOException.
 */
package com.lantaza.s1;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Parses and validates ESP32 measurement strategy commands and their acknowledgements.
 */
final class WearableMeasurementStrategy {
    enum Profile {
        REGULAR("regular"),
        RACING("racing");

        final String apiValue;

        Profile(String apiValue) {
            this.apiValue = apiValue;
        }

        /**
         * Matching trims the input and ignores case; null or unknown text yields null rather than
         * a default.
         */
        static Profile fromApiValue(String value) {
            if (value != null) {
                for (Profile profile : values()) {
                    if (profile.apiValue.equalsIgnoreCase(value.trim())) {
                        return profile;
                    }
                }
            }
            return null;
        }
    }

    enum Status {
        PENDING("pending"),
        EXECUTING("executing"),
        APPLIED("applied"),
        FAILED("failed"),
        UNSUPPORTED("unsupported");

        final String apiValue;

        Status(String apiValue) {
            this.apiValue = apiValue;
        }

        /**
         * Same lookup rules as Profile: trimmed and case-insensitive, with null for null or
         * unknown text.
         */
        static Status fromApiValue(String value) {
            if (value != null) {
                for (Status status : values()) {
                    if (status.apiValue.equalsIgnoreCase(value.trim())) {
                        return status;
                    }
                }
            }
            return null;
        }

        /**
         * PENDING and EXECUTING are the only non-terminal states.
         */
        boolean isTerminal() {
            return this == APPLIED || this == FAILED || this == UNSUPPORTED;
        }
    }

    static final class Metrics {
        final boolean heartRate;
        final boolean bloodOxygen;
        final boolean stress;

        Metrics(boolean heartRate, boolean bloodOxygen, boolean stress) {
            this.heartRate = heartRate;
            this.bloodOxygen = bloodOxygen;
            this.stress = stress;
        }

        JSONObject toJson() {
            try {
                return new JSONObject()
                        .put("heart_rate", heartRate)
                        .put("blood_oxygen", bloodOxygen)
                        .put("stress", stress);
            } catch (Exception e) {
                throw new IllegalStateException("无法编码测量项目", e);
            }
        }

        /**
         * Exact equality of all three flags; null never matches.
         */
        boolean matches(Metrics other) {
            return other != null
                    && heartRate == other.heartRate
                    && bloodOxygen == other.bloodOxygen
                    && stress == other.stress;
        }

        /**
         * Superset test: every metric other requires must be set here. Example: (true,true,false)
         * contains (true,false,false) but not (false,false,true).
         */
        boolean contains(Metrics other) {
            return other != null
                    && (!other.heartRate || heartRate)
                    && (!other.bloodOxygen || bloodOxygen)
                    && (!other.stress || stress);
        }

        boolean containsAny() {
            return heartRate || bloodOxygen || stress;
        }
    }

    static final class Command {
        final String commandId;
        final long revision;
        final Profile profile;
        final int regularIntervalMinutes;
        final Metrics requestedMetrics;
        final Status status;
        final String source;
        final long updatedAtMs;
        final String ackDetail;

        Command(
                String commandId,
                long revision,
                Profile profile,
                int regularIntervalMinutes,
                Metrics requestedMetrics,
                Status status,
                String source,
                long updatedAtMs,
                String ackDetail
        ) {
            // An id must be 1 to 96 characters drawn from letters, digits, dot, underscore and
            // hyphen.
            if (commandId == null || !COMMAND_ID.matcher(commandId).matches()) {
                throw new IllegalArgumentException("ESP32 测量策略命令标识无效");
            }
            // Largest integer a JSON number holds exactly (2^53 - 1).
            if (revision < 0L || revision > 9007199254740991L) {
                throw new IllegalArgumentException("ESP32 测量策略版本无效");
            }
            if (profile == null || requestedMetrics == null || status == null) {
                throw new IllegalArgumentException("ESP32 测量策略字段不完整");
            }
            this.commandId = commandId;
            this.revision = revision;
            this.profile = profile;
            // The interval is not range-checked here; VitalMonitoringPolicy decides its stored
            // value.
            this.regularIntervalMinutes = VitalMonitoringPolicy.normalizeIntervalMinutes(
                    regularIntervalMinutes
            );
            this.requestedMetrics = requestedMetrics;
            this.status = status;
            // Any source other than "app" becomes "instrument", including null.
            this.source = normalizeSource(source);
            // Negative timestamps are clamped to 0.
            this.updatedAtMs = Math.max(0L, updatedAtMs);
            this.ackDetail = trimDetail(ackDetail);
        }

        /**
         * Only the id and revision are compared, so two commands with different profiles or
         * metrics still count as the same revision.
         */
        boolean isSameRevision(Command other) {
            return other != null && commandId.equals(other.commandId) && revision == other.revision;
        }
    }

    static final class Ack {
        final String commandId;
        final Status status;
        final String detail;
        final Metrics effectiveMetrics;
        final String sdkFamily;
        final String model;
        final String ringId;

        Ack(
                String commandId,
                Status status,
                String detail,
                Metrics effectiveMetrics,
                String sdkFamily,
                String model,
                String ringId
        ) {
            if (commandId == null || !COMMAND_ID.matcher(commandId).matches()) {
                throw new IllegalArgumentException("ESP32 测量策略命令标识无效");
            }
            // PENDING is the only status an acknowledgement may not carry.
            if (status != Status.EXECUTING
                    && status != Status.APPLIED
                    && status != Status.FAILED
                    && status != Status.UNSUPPORTED) {
                throw new IllegalArgumentException("无效的策略确认状态");
            }
            if (effectiveMetrics == null) {
                throw new IllegalArgumentException("策略确认缺少生效项目");
            }
            // An unrecognized SDK family is rejected. The stored family string is the enum's
            // canonical apiValue, not the raw input.
            RingHeartRateProvider.SdkFamily family =
                    RingHeartRateProvider.SdkFamily.fromApiValue(sdkFamily);
            if (family == RingHeartRateProvider.SdkFamily.UNKNOWN) {
                throw new IllegalArgumentException("策略确认缺少指环 SDK");
            }
            this.commandId = commandId;
            this.status = status;
            this.detail = trimDetail(detail);
            this.effectiveMetrics = effectiveMetrics;
            this.sdkFamily = family.apiValue;
            // Model and ring id are normalized through HeartRateSample, with the model normalized
            // against the parsed family.
            this.model = HeartRateSample.normalizeModel(family, model);
            this.ringId = HeartRateSample.normalizeRingId(ringId);
        }

        /**
         * JSON keys are snake_case, and effective metrics are nested as their own object.
         */
        JSONObject toJson() {
            try {
                return new JSONObject()
                        .put("command_id", commandId)
                        .put("status", status.apiValue)
                        .put("detail", detail)
                        .put("effective_metrics", effectiveMetrics.toJson())
                        .put("sdk_family", sdkFamily)
                        .put("model", model)
                        .put("ring_id", ringId);
            } catch (Exception e) {
                throw new IllegalStateException("无法编码策略确认", e);
            }
        }
    }

    /**
     * Tracks, for one command, which required metrics have delivered a sample. The flags only ever
     * change from false to true.
     */
    static final class Execution {
        final Command command;
        final Metrics requiredMetrics;
        private boolean heartRateReceived;
        private boolean bloodOxygenReceived;
        private boolean stressReceived;

        Execution(Command command, Metrics requiredMetrics) {
            // At least one metric must be required, so a new execution never starts out already
            // complete.
            if (command == null || requiredMetrics == null || !requiredMetrics.containsAny()) {
                throw new IllegalArgumentException("策略执行缺少已验证测量项目");
            }
            this.command = command;
            this.requiredMetrics = requiredMetrics;
        }

        boolean matches(Command other) {
            return command.isSameRevision(other);
        }

        /**
         * A heart-rate sample is recorded only when heart rate is required; otherwise the call
         * does nothing.
         */
        void recordHeartRate() {
            if (requiredMetrics.heartRate) {
                heartRateReceived = true;
            }
        }

        /**
         * Types other than blood oxygen and stress, and types that are not required, are ignored.
         */
        void recordVital(WearableVitalSample.Type type) {
            if (type == WearableVitalSample.Type.BLOOD_OXYGEN
                    && requiredMetrics.bloodOxygen) {
                bloodOxygenReceived = true;
            } else if (type == WearableVitalSample.Type.STRESS
                    && requiredMetrics.stress) {
                stressReceived = true;
            }
        }

        /**
         * Example: with required (true,false,true), recordHeartRate alone leaves this false; a
         * later recordVital(STRESS) makes it true.
         */
        boolean hasAllRequiredSamples() {
            return (!requiredMetrics.heartRate || heartRateReceived)
                    && (!requiredMetrics.bloodOxygen || bloodOxygenReceived)
                    && (!requiredMetrics.stress || stressReceived);
        }
    }

    private static final Pattern COMMAND_ID =
            Pattern.compile("[A-Za-z0-9._-]{1,96}");
    private static final int MAXIMUM_ACK_DETAIL_LENGTH = 192;

    private WearableMeasurementStrategy() {
    }

    /**
     * Missing fields resolve through defaults that the constructor checks. An absent command_id
     * becomes "" and fails the id pattern, and an absent revision becomes -1 and fails the range
     * check. An absent interval becomes 30 before normalization, and an absent source becomes
     * "instrument". An absent profile, status or requested_metrics object fails right away.
     */
    static Command fromJson(JSONObject payload) throws IOException {
        if (payload == null) {
            throw new IOException("ESP32 未返回测量策略");
        }
        try {
            Profile profile = Profile.fromApiValue(payload.optString("profile", ""));
            Status status = Status.fromApiValue(payload.optString("status", ""));
            JSONObject metrics = payload.optJSONObject("requested_metrics");
            if (metrics == null || profile == null || status == null) {
                throw new IOException("ESP32 测量策略字段无效");
            }
            return new Command(
                    payload.optString("command_id", ""),
                    payload.optLong("revision", -1L),
                    profile,
                    payload.optInt("regular_interval_minutes", 30),
                    new Metrics(
                            metrics.optBoolean("heart_rate", false),
                            metrics.optBoolean("blood_oxygen", false),
                            metrics.optBoolean("stress", false)
                    ),
                    status,
                    payload.optString("source", "instrument"),
                    payload.optLong("updated_at_ms", 0L),
                    payload.optString("ack_detail", "")
            );
        } catch (IllegalArgumentException e) {
            throw new IOException("ESP32 测量策略字段无效", e);
        }
    }

    /**
     * A null command or session yields no metrics. The racing profile overrides the session's
     * per-metric toggles. Blood oxygen and stress also need repeated-measurement support for the
     * ring's SDK family. Example: regular profile, requested (true,true,false), session with heart
     * rate on and blood oxygen off gives (true,false,false).
     */
    static Metrics effectiveMetrics(Command command, RingMonitoringSession session) {
        if (command == null || session == null) {
            return new Metrics(false, false, false);
        }
        boolean racing = command.profile == Profile.RACING;
        RingHeartRateProvider.SdkFamily family = session.ring.sdkFamily;
        return new Metrics(
                command.requestedMetrics.heartRate
                        && (racing || session.heartRateEnabled),
                command.requestedMetrics.bloodOxygen
                        && (racing || session.bloodOxygenEnabled)
                        && VitalMonitoringPolicy.supportsRepeatedMeasurement(
                                family,
                                WearableVitalSample.Type.BLOOD_OXYGEN
                        ),
                command.requestedMetrics.stress
                        && (racing || session.stressEnabled)
                        && VitalMonitoringPolicy.supportsRepeatedMeasurement(
                                family,
                                WearableVitalSample.Type.STRESS
                        )
        );
    }

    static RingMonitoringPolicy.MeasurementPlan effectiveHeartPlan(
            Command command,
            RingMonitoringSession session
    ) {
        // The plan depends only on the command's profile: a null command or the regular profile
        // gives INTERVAL, and racing gives CONTINUOUS.
        return command == null || command.profile != Profile.RACING
                ? RingMonitoringPolicy.MeasurementPlan.INTERVAL
                : RingMonitoringPolicy.MeasurementPlan.CONTINUOUS;
    }

    private static String normalizeSource(String source) {
        // Matching trims the input and ignores case, so " APP " becomes "app".
        String normalized = source == null ? "" : source.trim().toLowerCase(Locale.US);
        return "app".equals(normalized) ? "app" : "instrument";
    }

    /**
     * Null becomes "". Trimmed text longer than 192 characters is cut to its first 192.
     */
    private static String trimDetail(String detail) {
        String normalized = detail == null ? "" : detail.trim();
        return normalized.length() > MAXIMUM_ACK_DETAIL_LENGTH
                ? normalized.substring(0, MAXIMUM_ACK_DETAIL_LENGTH)
                : normalized;
    }
}
