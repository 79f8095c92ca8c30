/*
 * Turns one JSON debug object into an immutable set of typed vehicle readings. A channel is kept
 * only when its bit is set in "valid_mask" and its value is present, finite and inside a fixed
 * inclusive range; anything else becomes null. The constructor reads the top-level fields first
 * and then each channel through masked helpers that all read validMask, so validMask must be
 * assigned before them. Tyre readings also consult per-wheel masks assigned earlier in the same
 * constructor. After construction, ageFor and sourceFor resolve per-field age and source from the
 * optional "field_age_ms" and "field_source" maps, and oilPressureState derives a three-way state.
 */
package com.lantaza.s1;

import org.json.JSONObject;

final class TelemetrySnapshot {
    /**
     * Kilopascal cut-off that oilPressureState uses only when no "oil_pressure_low" flag was kept;
     * for example 95 kPa gives LOW and exactly 100 gives NORMAL.
     */
    static final double OIL_LOW_THRESHOLD_KPA = 100d;
    /**
     * Each VALID_ constant is the mask ChannelContract gives for the named channel; a channel is
     * read only when validMask shares a set bit with its constant.
     */
    static final long VALID_RPM = ChannelContract.maskOf("rpm");
    static final long VALID_SPEED = ChannelContract.maskOf("speed_kph");
    static final long VALID_COOLANT_TEMP = ChannelContract.maskOf("coolant_temp_c");
    static final long VALID_OIL_PRESSURE = ChannelContract.maskOf("oil_pressure_kpa");
    static final long VALID_ODOMETER = ChannelContract.maskOf("odometer_km");
    static final long VALID_GEAR = ChannelContract.maskOf("gear");
    static final long VALID_BRAKE = ChannelContract.maskOf("brake_flags");
    static final long VALID_LIGHTS = ChannelContract.maskOf("light_flags");
    static final long VALID_FUEL_LEVEL = ChannelContract.maskOf("fuel_level_percent");
    static final long VALID_DOORS = ChannelContract.maskOf("door_flags");
    static final long VALID_INTAKE_MANIFOLD_PRESSURE = ChannelContract.maskOf("intake_manifold_pressure_kpa");
    static final long VALID_INTAKE_AIR_TEMP = ChannelContract.maskOf("intake_air_temp_c");
    static final long VALID_OIL_TEMP = ChannelContract.maskOf("oil_temp_c");
    static final long VALID_IGNITION = ChannelContract.maskOf("ignition_on");
    static final long VALID_ENGINE_LOAD = ChannelContract.maskOf("engine_load_percent");
    static final long VALID_BATTERY_VOLTAGE = ChannelContract.maskOf("battery_voltage_v");
    static final long VALID_THROTTLE_POSITION = ChannelContract.maskOf("throttle_position_percent");
    static final long VALID_IGNITION_ADVANCE = ChannelContract.maskOf("ignition_advance_deg");
    static final long VALID_INTAKE_AIR_FLOW = ChannelContract.maskOf("intake_air_flow_gps");
    static final long VALID_AIR_FUEL_EQUIVALENCE_RATIO = ChannelContract.maskOf("air_fuel_equivalence_ratio");
    static final long VALID_EV_SOC = ChannelContract.maskOf("ev_soc_percent");
    static final long VALID_EV_SOH = ChannelContract.maskOf("ev_soh_percent");
    static final long VALID_EV_PACK_VOLTAGE = ChannelContract.maskOf("ev_pack_voltage_v");
    static final long VALID_EV_PACK_CURRENT = ChannelContract.maskOf("ev_pack_current_a");
    static final long VALID_EV_POWER = ChannelContract.maskOf("ev_power_kw");
    static final long VALID_EV_RANGE = ChannelContract.maskOf("ev_range_km");
    static final long VALID_EV_BATTERY_TEMP = ChannelContract.maskOf("ev_battery_temp_c");
    static final long VALID_EV_MOTOR_TEMP = ChannelContract.maskOf("ev_motor_temp_c");
    static final long VALID_EV_MOTOR_RPM = ChannelContract.maskOf("ev_motor_rpm");
    static final long VALID_EV_CHARGE_STATE = ChannelContract.maskOf("ev_charge_state");
    static final long VALID_TYRE_PRESSURE_FL = ChannelContract.maskOf("tyre_pressure_fl_bar");
    static final long VALID_TYRE_PRESSURE_FR = ChannelContract.maskOf("tyre_pressure_fr_bar");
    static final long VALID_TYRE_PRESSURE_RL = ChannelContract.maskOf("tyre_pressure_rl_bar");
    static final long VALID_TYRE_PRESSURE_RR = ChannelContract.maskOf("tyre_pressure_rr_bar");
    static final long VALID_TYRE_TEMP_FL = ChannelContract.maskOf("tyre_temperature_fl_c");
    static final long VALID_TYRE_TEMP_FR = ChannelContract.maskOf("tyre_temperature_fr_c");
    static final long VALID_TYRE_TEMP_RL = ChannelContract.maskOf("tyre_temperature_rl_c");
    static final long VALID_TYRE_TEMP_RR = ChannelContract.maskOf("tyre_temperature_rr_c");
    /**
     * Gates the snapshot-wide tyre values (pressure valid mask, low and warn thresholds, battery
     * mask) with ChannelContract's combined pressure mask rather than with one wheel's channel.
     */
    static final long VALID_TYRE_PRESSURE = ChannelContract.ANY_TYRE_PRESSURE;

    final long sequence;
    final long timestampUs;
    final long ageMs;
    /**
     * Raw "valid_mask" bits, 0 when the key is missing, in which case every masked channel comes
     * out null.
     */
    final long validMask;
    /**
     * Snapshot-wide source code, null when absent or outside 0..32; sourceFor passes it on only
     * when it lies in 0..6.
     */
    final Integer source;
    /**
     * Optional per-field override maps; optJSONObject yields null when the key is absent or not an
     * object, which ageFor and sourceFor treat as having no override.
     */
    final JSONObject fieldAgeMs;
    final JSONObject fieldSource;
    final Double rpm;
    final Double speedKph;
    final Double coolantTempC;
    final Double oilPressureKpa;
    final Boolean oilPressureLow;
    final Double odometerKm;
    final Integer gear;
    /**
     * True only when the gear came from the "display_gear" fallback and the payload marked it as
     * calculated.
     */
    final boolean gearCalculated;
    final Long displayGearAgeMs;
    final Integer brakeFlags;
    final Integer lightFlags;
    /**
     * Per-wheel bits as the helpers test them: 1 front-left, 2 front-right, 4 rear-left, 8
     * rear-right; the same bit layout applies to the temperature and battery masks.
     */
    final Integer tyrePressureValidMask;
    final Double tyrePressureFlBar;
    final Double tyrePressureFrBar;
    final Double tyrePressureRlBar;
    final Double tyrePressureRrBar;
    final Double tyrePressureLowBar;
    final Double tyrePressureWarnBar;
    final Integer tyreTemperatureValidMask;
    final Double tyreTemperatureFlC;
    final Double tyreTemperatureFrC;
    final Double tyreTemperatureRlC;
    final Double tyreTemperatureRrC;
    final Integer tyreBatteryValidMask;
    final Integer tyreBatteryFlPercent;
    final Integer tyreBatteryFrPercent;
    final Integer tyreBatteryRlPercent;
    final Integer tyreBatteryRrPercent;
    final Double fuelLevelPercent;
    final Integer doorFlags;
    final Double intakeManifoldPressureKpa;
    final Double intakeAirTempC;
    final Double oilTempC;
    final Boolean ignitionOn;
    final Double engineLoadPercent;
    final Double batteryVoltageV;
    final Double throttlePositionPercent;
    final Double ignitionAdvanceDeg;
    final Double intakeAirFlowGps;
    final Double airFuelEquivalenceRatio;
    final Double evSocPercent;
    final Double evSohPercent;
    final Double evPackVoltageV;
    final Double evPackCurrentA;
    final Double evPowerKw;
    final Double evRangeKm;
    final Double evBatteryTempC;
    final Double evMotorTempC;
    final Double evMotorRpm;
    final Integer evChargeState;
    /**
     * G-force readings ignore validMask; they are read only when "g_force_valid" reads as true,
     * and every g-force field is null otherwise.
     */
    final boolean gForceValid;
    final Double lateralG;
    final Double longitudinalG;
    final Double planarG;
    final Long gForceAgeMs;
    final Boolean gForceCalibrated;

    private TelemetrySnapshot(JSONObject debug, long ageMs) {
        // -1 stands for a missing sequence or timestamp.
        this.sequence = debug.optLong("sequence", -1L);
        this.timestampUs = debug.optLong("timestamp_us", -1L);
        this.ageMs = ageMs;
        // Must be assigned before any masked helper runs, since each of them reads this field.
        this.validMask = debug.optLong("valid_mask", 0L);
        this.source = optionalInteger(debug, "source", 0, 32);
        this.fieldAgeMs = debug.optJSONObject("field_age_ms");
        this.fieldSource = debug.optJSONObject("field_source");
        this.rpm = maskedDouble(debug, "rpm", VALID_RPM, 0d, 20000d);
        this.speedKph = maskedDouble(debug, "speed_kph", VALID_SPEED, 0d, 500d);
        this.coolantTempC = maskedDouble(debug, "coolant_temp_c", VALID_COOLANT_TEMP, -80d, 250d);
        this.oilPressureKpa = maskedDouble(debug, "oil_pressure_kpa", VALID_OIL_PRESSURE, 0d, 3000d);
        // The low flag is kept whenever the pressure channel bit is set, even when the pressure
        // value itself was rejected as out of range.
        this.oilPressureLow = (validMask & VALID_OIL_PRESSURE) == 0 ? null : optionalBoolean(debug, "oil_pressure_low");
        this.odometerKm = maskedDouble(debug, "odometer_km", VALID_ODOMETER, 0d, 100_000_000d);
        // The mask-gated protocol gear (0..16) wins; "display_gear" (1..16, not mask-gated) is
        // only a fallback. For example, with the gear bit clear and display_gear 3, gear is 3 and
        // gearCalculated follows "display_gear_calculated".
        Integer protocolGear = maskedInteger(debug, "gear", VALID_GEAR, 0, 16);
        Integer modelGear = optionalInteger(debug, "display_gear", 1, 16);
        this.gear = protocolGear != null ? protocolGear : modelGear;
        this.gearCalculated = protocolGear == null && modelGear != null &&
                Boolean.TRUE.equals(optionalBoolean(debug, "display_gear_calculated"));
        // The age, kept up to 600000 ms, is read only for a fallback gear, so it is null whenever
        // the protocol gear was used.
        this.displayGearAgeMs = protocolGear == null && modelGear != null
                ? optionalLong(debug, "display_gear_age_ms", 0L, 600_000L)
                : null;
        this.brakeFlags = maskedInteger(debug, "brake_flags", VALID_BRAKE, 0, 0xffff);
        this.lightFlags = maskedInteger(debug, "light_flags", VALID_LIGHTS, 0, 0xffff);
        // Must be assigned before the four tyreDouble calls below, because tyreDouble reads this
        // field rather than taking it as a parameter.
        this.tyrePressureValidMask = maskedInteger(debug, "tyre_pressure_valid_mask", VALID_TYRE_PRESSURE, 0, 15);
        // A wheel pressure is read when either its own channel bit or its wheel bit in
        // tyrePressureValidMask is set; for example, a mask of 5 enables front-left and rear-left
        // even with both channel bits clear.
        this.tyrePressureFlBar = tyreDouble(debug, "tyre_pressure_fl_bar", VALID_TYRE_PRESSURE_FL, 1);
        this.tyrePressureFrBar = tyreDouble(debug, "tyre_pressure_fr_bar", VALID_TYRE_PRESSURE_FR, 2);
        this.tyrePressureRlBar = tyreDouble(debug, "tyre_pressure_rl_bar", VALID_TYRE_PRESSURE_RL, 4);
        this.tyrePressureRrBar = tyreDouble(debug, "tyre_pressure_rr_bar", VALID_TYRE_PRESSURE_RR, 8);
        this.tyrePressureLowBar = maskedDouble(debug, "tyre_pressure_low_bar", VALID_TYRE_PRESSURE, 0d, 15d);
        this.tyrePressureWarnBar = maskedDouble(debug, "tyre_pressure_warn_bar", VALID_TYRE_PRESSURE, 0d, 15d);
        // This mask is handed to tyreOptionalDouble as an argument, so its assignment only has to
        // precede those four calls.
        this.tyreTemperatureValidMask = maskedInteger(
                debug,
                "tyre_temperature_valid_mask",
                ChannelContract.ANY_TYRE_TEMPERATURE,
                0,
                15);
        this.tyreTemperatureFlC = tyreOptionalDouble(
                debug,
                "tyre_temperature_fl_c",
                VALID_TYRE_TEMP_FL,
                tyreTemperatureValidMask,
                1,
                -40d,
                150d);
        this.tyreTemperatureFrC = tyreOptionalDouble(
                debug,
                "tyre_temperature_fr_c",
                VALID_TYRE_TEMP_FR,
                tyreTemperatureValidMask,
                2,
                -40d,
                150d);
        this.tyreTemperatureRlC = tyreOptionalDouble(
                debug,
                "tyre_temperature_rl_c",
                VALID_TYRE_TEMP_RL,
                tyreTemperatureValidMask,
                4,
                -40d,
                150d);
        this.tyreTemperatureRrC = tyreOptionalDouble(
                debug,
                "tyre_temperature_rr_c",
                VALID_TYRE_TEMP_RR,
                tyreTemperatureValidMask,
                8,
                -40d,
                150d);
        // Battery levels are gated by the combined pressure mask and the per-wheel pressure
        // channel bits, plus their own per-wheel mask.
        this.tyreBatteryValidMask = maskedInteger(debug, "tyre_battery_valid_mask", VALID_TYRE_PRESSURE, 0, 15);
        this.tyreBatteryFlPercent = tyreOptionalInteger(
                debug,
                "tyre_battery_fl_percent",
                VALID_TYRE_PRESSURE_FL,
                tyreBatteryValidMask,
                1,
                0,
                100);
        this.tyreBatteryFrPercent = tyreOptionalInteger(
                debug,
                "tyre_battery_fr_percent",
                VALID_TYRE_PRESSURE_FR,
                tyreBatteryValidMask,
                2,
                0,
                100);
        this.tyreBatteryRlPercent = tyreOptionalInteger(
                debug,
                "tyre_battery_rl_percent",
                VALID_TYRE_PRESSURE_RL,
                tyreBatteryValidMask,
                4,
                0,
                100);
        this.tyreBatteryRrPercent = tyreOptionalInteger(
                debug,
                "tyre_battery_rr_percent",
                VALID_TYRE_PRESSURE_RR,
                tyreBatteryValidMask,
                8,
                0,
                100);
        this.fuelLevelPercent = maskedDouble(debug, "fuel_level_percent", VALID_FUEL_LEVEL, 0d, 100d);
        this.doorFlags = maskedInteger(debug, "door_flags", VALID_DOORS, 0, 31);
        this.intakeManifoldPressureKpa = maskedDouble(
                debug,
                "intake_manifold_pressure_kpa",
                VALID_INTAKE_MANIFOLD_PRESSURE,
                0d,
                1000d);
        this.intakeAirTempC = maskedDouble(debug, "intake_air_temp_c", VALID_INTAKE_AIR_TEMP, -80d, 250d);
        this.oilTempC = maskedDouble(debug, "oil_temp_c", VALID_OIL_TEMP, -80d, 300d);
        this.ignitionOn = maskedBoolean(debug, "ignition_on", VALID_IGNITION);
        this.engineLoadPercent = maskedDouble(debug, "engine_load_percent", VALID_ENGINE_LOAD, 0d, 100d);
        this.batteryVoltageV = maskedDouble(debug, "battery_voltage_v", VALID_BATTERY_VOLTAGE, 0d, 40d);
        this.throttlePositionPercent = maskedDouble(debug, "throttle_position_percent", VALID_THROTTLE_POSITION, 0d, 100d);
        this.ignitionAdvanceDeg = maskedDouble(debug, "ignition_advance_deg", VALID_IGNITION_ADVANCE, -180d, 180d);
        this.intakeAirFlowGps = maskedDouble(debug, "intake_air_flow_gps", VALID_INTAKE_AIR_FLOW, 0d, 10000d);
        this.airFuelEquivalenceRatio = maskedDouble(
                debug,
                "air_fuel_equivalence_ratio",
                VALID_AIR_FUEL_EQUIVALENCE_RATIO,
                0d,
                2d);
        this.evSocPercent = maskedDouble(debug, "ev_soc_percent", VALID_EV_SOC, 0d, 100d);
        this.evSohPercent = maskedDouble(debug, "ev_soh_percent", VALID_EV_SOH, 0d, 100d);
        this.evPackVoltageV = maskedDouble(debug, "ev_pack_voltage_v", VALID_EV_PACK_VOLTAGE, 0d, 1000d);
        this.evPackCurrentA = maskedDouble(debug, "ev_pack_current_a", VALID_EV_PACK_CURRENT, -2000d, 2000d);
        this.evPowerKw = maskedDouble(debug, "ev_power_kw", VALID_EV_POWER, -1000d, 1000d);
        this.evRangeKm = maskedDouble(debug, "ev_range_km", VALID_EV_RANGE, 0d, 2000d);
        this.evBatteryTempC = maskedDouble(debug, "ev_battery_temp_c", VALID_EV_BATTERY_TEMP, -60d, 150d);
        this.evMotorTempC = maskedDouble(debug, "ev_motor_temp_c", VALID_EV_MOTOR_TEMP, -60d, 300d);
        this.evMotorRpm = maskedDouble(debug, "ev_motor_rpm", VALID_EV_MOTOR_RPM, -30000d, 30000d);
        this.evChargeState = maskedInteger(debug, "ev_charge_state", VALID_EV_CHARGE_STATE, 0, 10);
        // Missing or unparseable "g_force_valid" defaults to false.
        this.gForceValid = debug.optBoolean("g_force_valid", false);
        this.lateralG = gForceValid ? optionalDouble(debug, "g_force_lateral_g", -8d, 8d) : null;
        this.longitudinalG = gForceValid ? optionalDouble(debug, "g_force_longitudinal_g", -8d, 8d) : null;
        // Planar magnitude may reach 12 g while each axis is limited to ±8 g.
        this.planarG = gForceValid ? optionalDouble(debug, "g_force_planar_g", 0d, 12d) : null;
        this.gForceAgeMs = gForceValid ? optionalLong(debug, "g_force_age_ms", 0L, 600_000L) : null;
        this.gForceCalibrated = gForceValid ? optionalBoolean(debug, "g_force_calibrated") : null;
    }

    /**
     * ageMs is supplied by the caller and is never read from the JSON.
     */
    static TelemetrySnapshot fromJson(JSONObject root, long ageMs) {
        return new TelemetrySnapshot(root, ageMs);
    }

    /**
     * Stale only when strictly older than 3000 ms; exactly 3000 still counts as fresh.
     */
    boolean isStale() {
        return ageMs > 3000L;
    }

    /**
     * An explicit low flag takes precedence over the threshold comparison; UNKNOWN results only
     * when both the flag and the pressure value are null.
     */
    OilPressureState oilPressureState() {
        if (oilPressureLow != null) {
            return oilPressureLow ? OilPressureState.LOW : OilPressureState.NORMAL;
        }
        if (oilPressureKpa == null) {
            return OilPressureState.UNKNOWN;
        }
        return oilPressureKpa < OIL_LOW_THRESHOLD_KPA
                ? OilPressureState.LOW
                : OilPressureState.NORMAL;
    }

    /**
     * Prefers the display-gear age for a calculated gear, then the field's "field_age_ms" entry,
     * and falls back to the snapshot age. For example, with {"rpm": 120} and ageMs 500, rpm gives
     * 120 and speed_kph gives 500.
     */
    long ageFor(String field) {
        if ("gear".equals(field) && gearCalculated && displayGearAgeMs != null) {
            return displayGearAgeMs;
        }
        // The per-wheel pressure wildcard is tracked under the shared valid-mask key.
        String sourcedField = "tyre_pressure_*_bar".equals(field)
                ? "tyre_pressure_valid_mask"
                : field;
        if (fieldAgeMs == null || !fieldAgeMs.has(sourcedField) || fieldAgeMs.isNull(sourcedField)) {
            return ageMs;
        }
        // optLong yields -1 for a non-numeric entry, so such entries and negative ages both fall
        // back to ageMs.
        long value = fieldAgeMs.optLong(sourcedField, -1L);
        return value < 0 ? ageMs : value;
    }

    /**
     * Always returns a code in 0..6. A per-field value outside that range becomes 0, not the
     * snapshot source; for example, {"rpm": 9} gives 0 even when source is 3.
     */
    int sourceFor(String field) {
        // A calculated gear always reports source 4.
        if ("gear".equals(field) && gearCalculated) {
            return 4;
        }
        // Same wildcard mapping as in ageFor; the two must stay in step so that age and source
        // come from the same key.
        String sourcedField = "tyre_pressure_*_bar".equals(field)
                ? "tyre_pressure_valid_mask"
                : field;
        if (fieldSource == null
                || !fieldSource.has(sourcedField)
                || fieldSource.isNull(sourcedField)) {
            // The snapshot source is also limited to 0..6, and 0 is used when it is missing or
            // outside that range.
            return source != null && source >= 0 && source <= 6 ? source : 0;
        }
        int value = fieldSource.optInt(sourcedField, 0);
        return value >= 0 && value <= 6
                ? value
                : 0;
    }

    /**
     * Uses a fixed 0..15 bar range for every wheel. Because tyrePressureValidMask is read from the
     * field, calling this before that field is assigned would see null and rely on the channel
     * bits alone.
     */
    private Double tyreDouble(JSONObject debug, String key, long mask, int wheelBit) {
        if ((validMask & mask) == 0 && (tyrePressureValidMask == null
                || (tyrePressureValidMask & wheelBit) == 0)) {
            return null;
        }
        return optionalDouble(debug, key, 0d, 15d);
    }

    /**
     * The validMask parameter shadows the field, so the channel bits are read through
     * this.validMask; either a channel bit or the wheel bit is enough to read the value.
     */
    private Double tyreOptionalDouble(
            JSONObject debug,
            String key,
            long fieldMask,
            Integer validMask,
            int wheelBit,
            double minimum,
            double maximum) {
        if ((this.validMask & fieldMask) != 0 || (validMask != null && (validMask & wheelBit) != 0)) {
            return optionalDouble(debug, key, minimum, maximum);
        }
        return null;
    }

    /**
     * Same gating as tyreOptionalDouble, but the value must be a whole number within the given
     * bounds.
     */
    private Integer tyreOptionalInteger(
            JSONObject debug,
            String key,
            long fieldMask,
            Integer validMask,
            int wheelBit,
            int minimum,
            int maximum) {
        if ((this.validMask & fieldMask) != 0 || (validMask != null && (validMask & wheelBit) != 0)) {
            return optionalInteger(debug, key, minimum, maximum);
        }
        return null;
    }

    /**
     * Returns null when the channel bit is clear; otherwise optionalDouble applies presence,
     * finiteness and range checks.
     */
    private Double maskedDouble(JSONObject debug, String key, long mask, double minimum, double maximum) {
        if ((validMask & mask) == 0) {
            return null;
        }
        return optionalDouble(debug, key, minimum, maximum);
    }

    private Integer maskedInteger(JSONObject debug, String key, long mask, int minimum, int maximum) {
        if ((validMask & mask) == 0) {
            return null;
        }
        return optionalInteger(debug, key, minimum, maximum);
    }

    /**
     * Only a genuine JSON boolean counts, so a string "true" or a number 1 yields null.
     */
    private Boolean maskedBoolean(JSONObject debug, String key, long mask) {
        if ((validMask & mask) == 0 || !debug.has(key) || debug.isNull(key)) {
            return null;
        }
        Object value = debug.opt(key);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    /**
     * Returns null for an absent key, JSON null, a non-numeric value (optDouble's NaN default),
     * infinity, or a value outside the inclusive bounds.
     */
    private static Double optionalDouble(JSONObject debug, String key, double minimum, double maximum) {
        if (!debug.has(key) || debug.isNull(key)) return null;
        double value = debug.optDouble(key, Double.NaN);
        if (Double.isNaN(value) || Double.isInfinite(value) || value < minimum || value > maximum) {
            return null;
        }
        return value;
    }

    /**
     * Checks the value as a double and rejects fractions through Math.rint, so 3.0 gives 3 and 3.5
     * gives null; the bounds are inclusive.
     */
    private static Integer optionalInteger(JSONObject debug, String key, int minimum, int maximum) {
        if (!debug.has(key) || debug.isNull(key)) return null;
        double value = debug.optDouble(key, Double.NaN);
        if (Double.isNaN(value)
                || Double.isInfinite(value)
                || value != Math.rint(value)
                || value < minimum
                || value > maximum) {
            return null;
        }
        return (int) value;
    }

    /**
     * Uses the same whole-number test as optionalInteger, going through a double before the cast
     * to long.
     */
    private static Long optionalLong(JSONObject debug, String key, long minimum, long maximum) {
        if (!debug.has(key) || debug.isNull(key)) return null;
        double value = debug.optDouble(key, Double.NaN);
        if (Double.isNaN(value)
                || Double.isInfinite(value)
                || value != Math.rint(value)
                || value < minimum
                || value > maximum) {
            return null;
        }
        return (long) value;
    }

    /**
     * Null unless the key holds an actual JSON boolean.
     */
    private static Boolean optionalBoolean(JSONObject debug, String key) {
        if (!debug.has(key) || debug.isNull(key)) return null;
        Object value = debug.opt(key);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    enum OilPressureState { UNKNOWN, LOW, NORMAL }
}
