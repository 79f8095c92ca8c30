/*
 * Builds a LayoutModel offline from a free-text prompt. Substring checks choose a light or dark
 * theme, then the first matching keyword group chooses one of five fixed slot lists. An optional
 * telemetry snapshot only decides whether rpm slots are added. presets() returns sample prompts,
 * and each one lands in a different branch: track, minimal, electric and generic.
 */
package com.lantaza.s1;

import java.util.ArrayList;
import java.util.List;

/**
 * Offline layout composer: keyword rules on the prompt pick one of a few preset layouts.
 */
final class LayoutComposer {
    private LayoutComposer() {}

    /**
     * The branches are tested in order and the first match wins, so a prompt holding both an
     * electric and a track keyword gets the electric layout. A null prompt becomes empty, which
     * yields the cockpit theme and the generic layout.
     */
    static LayoutModel compose(String input, TelemetrySnapshot t) {
        String prompt = input == null ? "" : input;
        // The theme is chosen independently of the layout branch. The fourth preset, for example,
        // gets the industrial theme but falls through to the generic layout because it matches no
        // layout keyword.
        String theme = (prompt.contains("浅色") || prompt.contains("工业") || prompt.contains("白天"))
                ? "industrial" : "cockpit";
        LayoutModel model = new LayoutModel();
        model.theme = theme;
        model.prompt = prompt;
        // Overrides the "llm" source set by the LayoutModel constructor, so stored layouts record
        // that rules built them.
        model.source = "rules";

        // Computed once up front, but read only by the track and generic branches.
        boolean hasRpm = has(t, "rpm");
        // Single-character "电" already matches "三电", so any prompt containing that character takes
        // this branch unless a tyre keyword came first.
        boolean electric = prompt.contains("电") || prompt.contains("三电") || prompt.contains("SOC");

        if (prompt.contains("胎压") || prompt.contains("轮胎")) {
            model.name = "胎压看板";
            model.summary = "四轮胎压 + 胎温，按前左/前右/后左/后右排列";
            model.slots.add(new LayoutModel.Slot(2, "large", "stat", "tyre_pressure_fl_bar", "左前胎压"));
            model.slots.add(new LayoutModel.Slot(1, "medium", "stat", "tyre_pressure_fr_bar", "右前胎压"));
            model.slots.add(new LayoutModel.Slot(1, "medium", "stat", "tyre_pressure_rl_bar", "左后胎压"));
            model.slots.add(new LayoutModel.Slot(2, "medium", "stat", "tyre_pressure_rr_bar", "右后胎压"));
            model.slots.add(new LayoutModel.Slot(2, "medium", "meter", "tyre_temperature_fl_c", "左前胎温"));
        } else if (electric) {
            model.name = "用电监控";
            model.summary = "电压、负荷与温度：电动车没有转速与换挡灯";
            model.slots.add(new LayoutModel.Slot(2, "large", "stat", "battery_voltage_v", "电压"));
            model.slots.add(new LayoutModel.Slot(1, "medium", "meter", "engine_load_percent", "负荷"));
            model.slots.add(new LayoutModel.Slot(1, "medium", "stat", "coolant_temp_c", "水温"));
            model.slots.add(new LayoutModel.Slot(2, "large", "spark", "battery_voltage_v", "电压趋势"));
        } else if (prompt.contains("赛道") || prompt.contains("竞速") || prompt.contains("刷圈")
                || prompt.contains("转速表") || prompt.contains("换挡")) {
            model.name = "赛道模式";
            model.summary = "大转速表 + 换挡灯 + G 值，其余让位";
            // Without a usable rpm value, the track layout loses its ring and shift light and
            // keeps only the four remaining slots.
            if (hasRpm) {
                model.slots.add(new LayoutModel.Slot(2, "hero", "ring", "rpm", "转速"));
                model.slots.add(new LayoutModel.Slot(2, "small", "shiftLight", null, "换挡灯"));
            }
            model.slots.add(new LayoutModel.Slot(1, "medium", "stat", "speed_kph", "车速"));
            model.slots.add(new LayoutModel.Slot(1, "medium", "stat", "coolant_temp_c", "水温"));
            model.slots.add(new LayoutModel.Slot(2, "large", "ggTrace", null, "G 值"));
            model.slots.add(new LayoutModel.Slot(2, "medium", "spark", "speed_kph", "车速趋势"));
        } else if (prompt.contains("极简") || prompt.contains("通勤") || prompt.contains("日常") || prompt.contains("只留")) {
            model.name = "通勤极简";
            model.summary = "车速为主，油量水温各一格";
            model.slots.add(new LayoutModel.Slot(2, "large", "ring", "speed_kph", "车速"));
            model.slots.add(new LayoutModel.Slot(1, "medium", "meter", "fuel_level_percent", "油量"));
            model.slots.add(new LayoutModel.Slot(1, "medium", "stat", "coolant_temp_c", "水温"));
        } else {
            model.name = "通用布局";
            model.summary = "车速为主，转速、水温、油量各一格";
            model.slots.add(new LayoutModel.Slot(2, "large", "ring", "speed_kph", "车速"));
            // When rpm is present the generic layout has four slots; when it is absent it has
            // three.
            if (hasRpm) model.slots.add(new LayoutModel.Slot(1, "medium", "stat", "rpm", "转速"));
            model.slots.add(new LayoutModel.Slot(1, "medium", "stat", "coolant_temp_c", "水温"));
            model.slots.add(new LayoutModel.Slot(2, "medium", "meter", "fuel_level_percent", "油量"));
        }
        return model;
    }

    /**
     * A null snapshot counts as having every channel, so rpm slots are kept when no telemetry is
     * available. Otherwise the value from ChannelMeta.valueOf must be non-null and finite: NaN or
     * infinity counts as missing.
     */
    private static boolean has(TelemetrySnapshot t, String channel) {
        if (t == null) return true;
        Double v = ChannelMeta.valueOf(t, channel);
        return v != null && !v.isNaN() && !v.isInfinite();
    }

    /** Example prompts. */
    static List<String> presets() {
        // A new mutable list is built on each call, so callers may edit it freely.
        List<String> out = new ArrayList<>();
        out.add("赛道模式，大转速表加换挡灯，深色");
        out.add("日常通勤极简，只留水温油量和续航");
        out.add("纯电三电监控，SOC 和功率要大");
        out.add("工业浅色，三联表，白天看得清");
        return out;
    }
}
