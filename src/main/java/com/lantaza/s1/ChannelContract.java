/*
 * Defines the fixed table of telemetry channels, each pinned to one bit of a 64-bit long, and
 * helpers that convert between channel keys, bit masks and the set of channels a powertrain can
 * report. A Spec's bit matches its index in ALL, so lookups by bit index the array directly while
 * lookups by key scan it in order. Masks built from these bits are checked against ALL_VALID_MASK
 * to list the keys for set bits or to find bits that no entry owns. The scope field decides which
 * entries availableFor keeps for a given powertrain.
 */
package com.lantaza.s1;

import java.util.ArrayList;
import java.util.List;

final class ChannelContract {

    /**
     * Scope values mark which powertrains report a channel: universal entries pass every filter,
     * combustion entries are dropped for ELECTRIC, and electric entries are dropped for GASOLINE
     * and DIESEL.
     */
    static final int SCOPE_UNIVERSAL = 0;
    static final int SCOPE_COMBUSTION = 1;
    static final int SCOPE_ELECTRIC = 2;

    /**
     * One channel entry; bit is its position in every mask, digits is the number of decimals to
     * show, and an empty unit means the value has no unit.
     */
    static final class Spec {
        final int bit;
        final String key;
        final String label;
        final String unit;
        final int scope;
        final int digits;

        Spec(int bit, String key, String label, String unit, int scope, int digits) {
            this.bit = bit;
            this.key = key;
            this.label = label;
            this.unit = unit;
            this.scope = scope;
            this.digits = digits;
        }

        /**
         * Uses a long shift so that bits 32 to 37 are kept; with an int shift, 1 << 32 would wrap
         * to 1.
         */
        long mask() {
            return 1L << bit;
        }
    }

    /**
     * Each entry's bit must equal its array index, because spec(bit) indexes ALL directly and
     * ALL_VALID_MASK assumes bits 0 to ALL.length - 1 are used without gaps.
     */
    static final Spec[] ALL = {
            new Spec(0, "rpm", "发动机转速", "rpm", SCOPE_COMBUSTION, 0),
            new Spec(1, "speed_kph", "车速", "km/h", SCOPE_UNIVERSAL, 0),
            new Spec(2, "coolant_temp_c", "冷却液温度", "°C", SCOPE_UNIVERSAL, 0),
            new Spec(3, "oil_pressure_kpa", "机油压力", "kPa", SCOPE_COMBUSTION, 0),
            new Spec(4, "odometer_km", "里程", "km", SCOPE_UNIVERSAL, 0),
            new Spec(5, "gear", "挡位", "", SCOPE_UNIVERSAL, 0),
            new Spec(6, "brake_flags", "制动状态", "", SCOPE_UNIVERSAL, 0),
            new Spec(7, "light_flags", "灯光状态", "", SCOPE_UNIVERSAL, 0),
            new Spec(8, "fuel_level_percent", "燃油液位", "%", SCOPE_COMBUSTION, 1),
            new Spec(9, "door_flags", "车门状态", "", SCOPE_UNIVERSAL, 0),
            new Spec(10, "intake_manifold_pressure_kpa", "进气歧管压力", "kPa", SCOPE_COMBUSTION, 0),
            new Spec(11, "intake_air_temp_c", "进气温度", "°C", SCOPE_COMBUSTION, 0),
            new Spec(12, "oil_temp_c", "机油温度", "°C", SCOPE_COMBUSTION, 0),
            new Spec(13, "ignition_on", "点火状态", "", SCOPE_UNIVERSAL, 0),
            new Spec(14, "engine_load_percent", "发动机负荷", "%", SCOPE_COMBUSTION, 1),
            new Spec(15, "battery_voltage_v", "电瓶电压", "V", SCOPE_UNIVERSAL, 2),
            new Spec(16, "throttle_position_percent", "节气门开度", "%", SCOPE_COMBUSTION, 1),
            new Spec(17, "ignition_advance_deg", "点火提前角", "°", SCOPE_COMBUSTION, 1),
            new Spec(18, "intake_air_flow_gps", "进气流量", "g/s", SCOPE_COMBUSTION, 2),
            new Spec(19, "air_fuel_equivalence_ratio", "空燃当量比", "λ", SCOPE_COMBUSTION, 3),
            new Spec(20, "ev_soc_percent", "电量 SOC", "%", SCOPE_ELECTRIC, 1),
            new Spec(21, "ev_soh_percent", "电池健康 SOH", "%", SCOPE_ELECTRIC, 1),
            new Spec(22, "ev_pack_voltage_v", "电池包电压", "V", SCOPE_ELECTRIC, 1),
            new Spec(23, "ev_pack_current_a", "电池包电流", "A", SCOPE_ELECTRIC, 1),
            new Spec(24, "ev_power_kw", "电池功率", "kW", SCOPE_ELECTRIC, 1),
            new Spec(25, "ev_range_km", "剩余续航", "km", SCOPE_ELECTRIC, 0),
            new Spec(26, "ev_battery_temp_c", "电池温度", "°C", SCOPE_ELECTRIC, 1),
            new Spec(27, "ev_motor_temp_c", "电机温度", "°C", SCOPE_ELECTRIC, 1),
            new Spec(28, "ev_motor_rpm", "电机转速", "rpm", SCOPE_ELECTRIC, 0),
            new Spec(29, "ev_charge_state", "充电状态", "", SCOPE_ELECTRIC, 0),
            new Spec(30, "tyre_pressure_fl_bar", "左前胎压", "bar", SCOPE_UNIVERSAL, 2),
            new Spec(31, "tyre_pressure_fr_bar", "右前胎压", "bar", SCOPE_UNIVERSAL, 2),
            new Spec(32, "tyre_pressure_rl_bar", "左后胎压", "bar", SCOPE_UNIVERSAL, 2),
            new Spec(33, "tyre_pressure_rr_bar", "右后胎压", "bar", SCOPE_UNIVERSAL, 2),
            new Spec(34, "tyre_temperature_fl_c", "左前胎温", "°C", SCOPE_UNIVERSAL, 0),
            new Spec(35, "tyre_temperature_fr_c", "右前胎温", "°C", SCOPE_UNIVERSAL, 0),
            new Spec(36, "tyre_temperature_rl_c", "左后胎温", "°C", SCOPE_UNIVERSAL, 0),
            new Spec(37, "tyre_temperature_rr_c", "右后胎温", "°C", SCOPE_UNIVERSAL, 0),
    };

    /**
     * With the 38 entries this sets bits 0 to 37. It holds only while ALL has fewer than 64
     * entries, because Java takes a long shift count modulo 64, so 1L << 64 gives 1 and the mask
     * would become 0.
     */
    static final long ALL_VALID_MASK = (1L << ALL.length) - 1;
    /**
     * Groups the four tyre pressure bits (30 to 33) and the four tyre temperature bits (34 to 37)
     * so a caller can test every wheel with one AND; both lines index ALL by position and depend
     * on those entries staying in place.
     */
    static final long ANY_TYRE_PRESSURE = ALL[30].mask() | ALL[31].mask() | ALL[32].mask() | ALL[33].mask();
    static final long ANY_TYRE_TEMPERATURE = ALL[34].mask() | ALL[35].mask() | ALL[36].mask() | ALL[37].mask();

    private ChannelContract() {
    }

    /**
     * Returns null rather than throwing for bits outside the table, for example -1 or 38.
     */
    static Spec spec(int bit) {
        return bit < 0 || bit >= ALL.length ? null : ALL[bit];
    }

    /**
     * Linear scan in table order; a null or unregistered key gives null, and matching is exact and
     * case-sensitive.
     */
    static Spec byKey(String key) {
        if (key == null) {
            return null;
        }
        for (Spec spec : ALL) {
            if (spec.key.equals(key)) {
                return spec;
            }
        }
        return null;
    }

    /**
     * Unknown or null keys give 0, so OR-ing the results for several keys silently skips names
     * that are not in the table.
     */
    static long maskOf(String key) {
        Spec spec = byKey(key);
        return spec == null ? 0 : spec.mask();
    }

    static boolean availableFor(String key, Powertrain powertrain) {
        Spec spec = byKey(key);
        if (spec == null) {
            return false;
        }
        // Without a known powertrain nothing is filtered, so every registered key counts as
        // available.
        if (powertrain == null || powertrain == Powertrain.UNKNOWN) {
            return true;
        }
        switch (powertrain) {
            case ELECTRIC:
                return spec.scope != SCOPE_COMBUSTION;
            case GASOLINE:
            case DIESEL:
                return spec.scope != SCOPE_ELECTRIC;
            // Any other powertrain constant keeps all channels, combustion and electric alike.
            default:
                return true;
        }
    }

    /**
     * Keeps table order; ELECTRIC drops the 11 combustion entries and returns 27, while GASOLINE
     * drops the 10 electric entries and returns 28.
     */
    static List<Spec> availableFor(Powertrain powertrain) {
        List<Spec> result = new ArrayList<>();
        for (Spec spec : ALL) {
            if (availableFor(spec.key, powertrain)) {
                result.add(spec);
            }
        }
        return result;
    }

    /**
     * Returns keys in bit order and ignores any set bit that no entry owns; mask 0b101 gives rpm
     * and coolant_temp_c.
     */
    static List<String> keysOf(long mask) {
        List<String> result = new ArrayList<>();
        for (Spec spec : ALL) {
            if ((spec.mask() & mask) != 0) {
                result.add(spec.key);
            }
        }
        return result;
    }

    /**
     * Keeps only the bits above the table: a mask with bit 40 set returns 1L << 40, while any mask
     * that uses only bits 0 to 37 returns 0.
     */
    static long unknownBits(long mask) {
        return mask & ~ALL_VALID_MASK;
    }
}
