/*
 * Supplies display titles, units and value ranges for telemetry keys, and reads live values from a
 * TelemetrySnapshot through the channel list in SessionChannels. Lookups by key scan the local
 * table in order and fall back to the key itself or to an empty unit when a key is not registered,
 * so callers always get a string to show. Values and decimal digits come from SessionChannels
 * entries, while Meta ranges turn a value into a fraction between 0 and 1.
 */
package com.lantaza.s1;

import java.util.ArrayList;
import java.util.List;

/**
 * 每个遥测通道的展示标题 / 单位 / 量程（量程用于归一化）。
 * 标题/单位是面向用户的兜底值。
 */
final class ChannelMeta {

    /** 通道兜底元数据：[key, 标题, 单位, 量程下限, 量程上限]（中文展示） */
    private static final Meta[] ALL = {
            new Meta("rpm", "转速", "rpm", 0, 8000),
            new Meta("speed_kph", "车速", "km/h", 0, 240),
            new Meta("coolant_temp_c", "水温", "°C", 40, 130),
            new Meta("oil_pressure_kpa", "机油压力", "kPa", 0, 700),
            new Meta("odometer_km", "里程", "km", 0, 500000),
            new Meta("gear", "挡位", "", 0, 8),
            new Meta("brake_flags", "制动", "", 0, 1),
            new Meta("light_flags", "灯光", "", 0, 1),
            new Meta("tyre_pressure_fl_bar", "左前胎压", "bar", 0, 3.5),
            new Meta("tyre_pressure_fr_bar", "右前胎压", "bar", 0, 3.5),
            new Meta("tyre_pressure_rl_bar", "左后胎压", "bar", 0, 3.5),
            new Meta("tyre_pressure_rr_bar", "右后胎压", "bar", 0, 3.5),
            new Meta("tyre_pressure_low_bar", "胎压下限", "bar", 0, 3.5),
            new Meta("tyre_pressure_warn_bar", "胎压告警", "bar", 0, 3.5),
            new Meta("tyre_temperature_fl_c", "左前胎温", "°C", 0, 100),
            new Meta("tyre_temperature_fr_c", "右前胎温", "°C", 0, 100),
            new Meta("tyre_temperature_rl_c", "左后胎温", "°C", 0, 100),
            new Meta("tyre_temperature_rr_c", "右后胎温", "°C", 0, 100),
            new Meta("tyre_battery_fl_percent", "左前胎压计电量", "%", 0, 100),
            new Meta("tyre_battery_fr_percent", "右前胎压计电量", "%", 0, 100),
            new Meta("tyre_battery_rl_percent", "左后胎压计电量", "%", 0, 100),
            new Meta("tyre_battery_rr_percent", "右后胎压计电量", "%", 0, 100),
            new Meta("fuel_level_percent", "油量", "%", 0, 100),
            new Meta("door_flags", "车门", "", 0, 1),
            new Meta("intake_manifold_pressure_kpa", "进气压力", "kPa", 0, 250),
            new Meta("intake_air_temp_c", "进气温度", "°C", -20, 80),
            new Meta("oil_temp_c", "油温", "°C", 40, 150),
            new Meta("ignition_on", "点火", "", 0, 1),
            new Meta("engine_load_percent", "负荷", "%", 0, 100),
            new Meta("battery_voltage_v", "电压", "V", 10, 16),
            new Meta("throttle_position_percent", "节气门", "%", 0, 100),
            new Meta("ignition_advance_deg", "点火提前", "°", -10, 40),
            new Meta("intake_air_flow_gps", "进气流量", "g/s", 0, 200),
            new Meta("air_fuel_equivalence_ratio", "空燃比当量", "λ", 0.7, 1.3),
            new Meta("g_force_lateral_g", "横向 G", "g", -1.5, 1.5),
            new Meta("g_force_longitudinal_g", "纵向 G", "g", -1.5, 1.5),
            new Meta("g_force_planar_g", "合成 G", "g", 0, 2),
    };

    /**
     * Exact, case-sensitive match in table order; a null or unregistered key returns null, which
     * the other lookups here turn into fallbacks.
     */
    static Meta of(String key) {
        if (key == null) {
            return null;
        }
        for (Meta m : ALL) {
            if (m.key.equals(key)) {
                return m;
            }
        }
        return null;
    }

    /**
     * 实时路径：返回快照里「有有效数值」的全部通道（按 SessionChannels 顺序）。
     * 每项为 [key, 显示标题, 单位]。未在元数据表里登记的通道也展示，标题回退为 key。
     */
    static List<String[]> liveChannels(TelemetrySnapshot s) {
        // A null snapshot yields an empty list rather than null.
        List<String[]> out = new ArrayList<>();
        if (s == null) {
            return out;
        }
        for (SessionChannels.Channel c : SessionChannels.ALL) {
            Double v = c.value.get(s);
            // NaN and infinite readings count as missing and are skipped, so only finite numbers
            // reach the list.
            if (v == null || Double.isNaN(v) || Double.isInfinite(v)) {
                continue;
            }
            Meta m = of(c.key);
            // Unregistered keys are still listed, with the key as the title and an empty unit.
            out.add(new String[]{c.key, m == null ? c.key : m.title, m == null ? "" : m.unit});
        }
        return out;
    }

    /** 展示标题：优先用传入的标题，否则用元数据，再否则用 key。 */
    static String titleOf(String key, String metaValue) {
        // A blank or whitespace-only title is ignored, and a usable one is returned trimmed, so "
        // Speed " becomes "Speed".
        if (metaValue != null && metaValue.trim().length() > 0) {
            return metaValue.trim();
        }
        Meta m = of(key);
        // Returns an empty string for a null key, so the result is never null.
        return m == null ? (key == null ? "" : key) : m.title;
    }

    /**
     * A null or unregistered key gives an empty unit.
     */
    static String unitOf(String key) {
        Meta m = of(key);
        return m == null ? "" : m.unit;
    }

    /** 该通道的展示小数位数（查 SessionChannels，未找到时为 1）。 */
    static int digitsOf(String key) {
        // Takes digits from the first SessionChannels entry with this key, not from this class's
        // table; a null or unknown key matches nothing and falls through to 1.
        for (SessionChannels.Channel c : SessionChannels.ALL) {
            if (c.key.equals(key)) {
                return c.digits;
            }
        }
        return 1;
    }

    /** 取快照中某 key 的数值（无则 null）。 */
    static Double valueOf(TelemetrySnapshot s, String key) {
        if (s == null || key == null) {
            return null;
        }
        // Returns the first matching channel's reading as it is, which can still be NaN or
        // infinite, unlike the values liveChannels filters.
        for (SessionChannels.Channel c : SessionChannels.ALL) {
            if (c.key.equals(key)) {
                return c.value.get(s);
            }
        }
        return null;
    }

    /**
     * Immutable entry of the fallback table; min and max bound the value for fraction, and every
     * range listed in ALL has max above min.
     */
    static final class Meta {
        final String key;
        final String title;
        final String unit;
        final double min;
        final double max;

        Meta(String key, String title, String unit, double min, double max) {
            this.key = key;
            this.title = title;
            this.unit = unit;
            this.min = min;
            this.max = max;
        }

        /** 线性归一化到 [0,1]，量程无效返回 0。 */
        double fraction(Double value) {
            // A null value or an empty or inverted range gives 0, which avoids dividing by zero or
            // by a negative span.
            if (value == null || max <= min) {
                return 0;
            }
            // Values are clamped first: with coolant's range of 40 to 130, a reading of 20 gives
            // 0, a reading of 85 gives (85 - 40) / 90 = 0.5, and a reading of 150 gives 1.
            double v = Math.max(min, Math.min(max, value));
            return (v - min) / (max - min);
        }
    }
}
