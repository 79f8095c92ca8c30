/*
 * Defines the ordered data columns of a session CSV. Each channel pairs a header key with a count
 * of decimal places and a function that pulls one nullable number from a TelemetrySnapshot.
 * header() joins four fixed leading names with every channel key in array order. The recorder
 * walks the same array for each data row and for the sidecar's column list, so array order is the
 * column order everywhere. format and sourceName turn numbers and source codes into the text
 * written into those rows.
 */
package com.lantaza.s1;

import java.util.Locale;

/** The session-recording CSV column model. */
final class SessionChannels {

    private SessionChannels() {}

    /**
     * Returns a boxed Double so a missing reading can come back as null, which the row writer
     * turns into an empty field; integer and boolean fields must be null-checked before conversion
     * because unboxing a null would throw.
     */
    interface Value {
        Double get(TelemetrySnapshot s);
    }

    /**
     * One column: key is its header name, digits the fixed decimal places used when its value is
     * formatted, and value the extractor called once per row.
     */
    static final class Channel {
        final String key;
        final int digits;
        final Value value;

        Channel(String key, int digits, Value value) {
            this.key = key;
            this.digits = digits;
            this.value = value;
        }
    }

    // Column order after the four fixed leading columns.
    static final Channel[] ALL = new Channel[]{
            new Channel("rpm", 0, s -> s.rpm),
            new Channel("speed_kph", 1, s -> s.speedKph),
            new Channel("coolant_temp_c", 1, s -> s.coolantTempC),
            new Channel("oil_pressure_kpa", 1, s -> s.oilPressureKpa),
            new Channel("odometer_km", 1, s -> s.odometerKm),
            new Channel("gear", 0, s -> s.gear == null ? null : (double) s.gear),
            new Channel("brake_flags", 0, s -> s.brakeFlags == null ? null : (double) s.brakeFlags),
            new Channel("light_flags", 0, s -> s.lightFlags == null ? null : (double) s.lightFlags),
            new Channel("tyre_pressure_fl_bar", 2, s -> s.tyrePressureFlBar),
            new Channel("tyre_pressure_fr_bar", 2, s -> s.tyrePressureFrBar),
            new Channel("tyre_pressure_rl_bar", 2, s -> s.tyrePressureRlBar),
            new Channel("tyre_pressure_rr_bar", 2, s -> s.tyrePressureRrBar),
            new Channel("tyre_pressure_low_bar", 2, s -> s.tyrePressureLowBar),
            new Channel("tyre_pressure_warn_bar", 2, s -> s.tyrePressureWarnBar),
            new Channel("tyre_temperature_fl_c", 1, s -> s.tyreTemperatureFlC),
            new Channel("tyre_temperature_fr_c", 1, s -> s.tyreTemperatureFrC),
            new Channel("tyre_temperature_rl_c", 1, s -> s.tyreTemperatureRlC),
            new Channel("tyre_temperature_rr_c", 1, s -> s.tyreTemperatureRrC),
            new Channel("tyre_battery_fl_percent", 0,
                    s -> s.tyreBatteryFlPercent == null ? null : (double) s.tyreBatteryFlPercent),
            new Channel("tyre_battery_fr_percent", 0,
                    s -> s.tyreBatteryFrPercent == null ? null : (double) s.tyreBatteryFrPercent),
            new Channel("tyre_battery_rl_percent", 0,
                    s -> s.tyreBatteryRlPercent == null ? null : (double) s.tyreBatteryRlPercent),
            new Channel("tyre_battery_rr_percent", 0,
                    s -> s.tyreBatteryRrPercent == null ? null : (double) s.tyreBatteryRrPercent),
            new Channel("fuel_level_percent", 1, s -> s.fuelLevelPercent),
            new Channel("door_flags", 0, s -> s.doorFlags == null ? null : (double) s.doorFlags),
            new Channel("intake_manifold_pressure_kpa", 1, s -> s.intakeManifoldPressureKpa),
            new Channel("intake_air_temp_c", 1, s -> s.intakeAirTempC),
            new Channel("oil_temp_c", 1, s -> s.oilTempC),
            new Channel("ignition_on", 0,
                    s -> s.ignitionOn == null ? null : (s.ignitionOn ? 1.0 : 0.0)),
            new Channel("engine_load_percent", 1, s -> s.engineLoadPercent),
            new Channel("battery_voltage_v", 2, s -> s.batteryVoltageV),
            new Channel("throttle_position_percent", 1, s -> s.throttlePositionPercent),
            new Channel("ignition_advance_deg", 1, s -> s.ignitionAdvanceDeg),
            new Channel("intake_air_flow_gps", 1, s -> s.intakeAirFlowGps),
            new Channel("air_fuel_equivalence_ratio", 3, s -> s.airFuelEquivalenceRatio),
            new Channel("ev_soc_percent", 1, s -> s.evSocPercent),
            new Channel("ev_soh_percent", 1, s -> s.evSohPercent),
            new Channel("ev_pack_voltage_v", 1, s -> s.evPackVoltageV),
            new Channel("ev_pack_current_a", 1, s -> s.evPackCurrentA),
            new Channel("ev_power_kw", 1, s -> s.evPowerKw),
            new Channel("ev_range_km", 0, s -> s.evRangeKm),
            new Channel("ev_battery_temp_c", 1, s -> s.evBatteryTempC),
            new Channel("ev_motor_temp_c", 1, s -> s.evMotorTempC),
            new Channel("ev_motor_rpm", 0, s -> s.evMotorRpm),
            new Channel("ev_charge_state", 0,
                    s -> s.evChargeState == null ? null : (double) s.evChargeState),
            new Channel("g_force_lateral_g", 3, s -> s.lateralG),
            new Channel("g_force_longitudinal_g", 3, s -> s.longitudinalG),
            new Channel("g_force_planar_g", 3, s -> s.planarG),
    };

    /** Full CSV header. */
    static String header() {
        // These four leading names must stay in step with the four values each data row writes
        // before its channels and with the padding of gap rows; with the 47 channels in ALL the
        // header has 51 fields.
        StringBuilder sb = new StringBuilder("t_utc,t_mono,seq,source");
        for (Channel c : ALL) {
            sb.append(',').append(c.key);
        }
        return sb.toString();
    }

    /**
     * Formats with a fixed number of decimals under Locale.US, so the separator is always a dot
     * and never a comma that would split a CSV field; format(31.456, 1) gives "31.5", and digits 0
     * rounds to a whole number with no point.
     */
    static String format(double value, int digits) {
        return String.format(Locale.US, "%." + digits + "f", value);
    }

    /**
     * Maps a numeric source code to the label written in the source column and the sidecar; null
     * and 0 both give "unknown", and a code with no case, such as 9, becomes "source_9".
     */
    static String sourceName(Integer source) {
        if (source == null) {
            return "unknown";
        }
        switch (source) {
            case 0:
                return "unknown";
            case 1:
                return "standard_obd";
            case 2:
                return "vehicle_obd";
            case 3:
                return "native_can";
            case 4:
                return "simulator";
            case 5:
                return "remote";
            case 6:
                return "ble_tpms";
            default:
                return "source_" + source;
        }
    }
}
