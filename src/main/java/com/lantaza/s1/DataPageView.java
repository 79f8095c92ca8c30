/*
 * Builds a scrollable vehicle telemetry page with a connection pill, a trouble-code card, grouped
 * reading rows and a live-upload card, and keeps it current from snapshots and host callbacks. The
 * constructor picks a group/key layout from the powertrain and creates one row per channel key
 * that has a spec. Each row's value and meta TextViews go into two maps, which update later walks
 * to fill in formatted readings, data source and age. Trouble-code read and clear calls run on
 * worker threads and post their results back through a main-looper Handler, with both buttons
 * disabled while the call is in flight.
 */
package com.lantaza.s1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A ScrollView with a single vertical content column. Android views may only be changed on the
 * main thread, so the trouble-code worker threads never touch views themselves and hand their
 * results back through dtcHandler.
 */
final class DataPageView extends ScrollView {

    /**
     * Callbacks the host provides through setListener. Every call site checks for a null listener
     * first, so until it is set the connection and live-upload taps do nothing and diagnostics
     * count as unavailable.
     */
    interface Listener {
        void onOpenConnection();
        void onToggleLiveUpload();
        /**
         * Read only by disconnectedHint, where it becomes the online flag passed to
         * ObdBusArbiter.decide.
         */
        boolean deviceOnline();

        /** 诊断句柄；null = 无法读码。 */
        ObdDiagnostics diagnostics();
    }

    /** 分组标题 titles 与各组字段 keys 一一对应。 */
    private static final class Layout {
        /**
         * titles and keys must have the same length: the constructor loops over titles.length and
         * reads keys[sec] with the same index.
         */
        final String[] titles;
        final String[][] keys;
        Layout(String[] titles, String[][] keys) {
            this.titles = titles;
            this.keys = keys;
        }
    }

    /** 按动力类型决定数据页的分组与字段。 */
    private static Layout layoutFor(Powertrain pt) {
        // Checked before the switch because switching on a null enum throws NullPointerException.
        // A missing or unknown powertrain gets the broadest layout: five groups that mix engine
        // and EV channels.
        if (pt == null || pt == Powertrain.UNKNOWN) {
            return new Layout(
                    new String[]{"行驶", "发动机", "三电", "热管理", "车身"},
                    new String[][]{
                            new String[]{"speed_kph", "gear", "odometer_km", "fuel_level_percent",
                                    "ev_soc_percent", "ev_range_km"},
                            new String[]{"rpm", "engine_load_percent", "throttle_position_percent",
                                    "intake_manifold_pressure_kpa", "intake_air_temp_c",
                                    "ignition_advance_deg"},
                            new String[]{"ev_pack_voltage_v", "ev_pack_current_a", "ev_power_kw",
                                    "ev_battery_temp_c", "ev_motor_temp_c", "ev_motor_rpm"},
                            new String[]{"coolant_temp_c", "oil_temp_c", "oil_pressure_kpa"},
                            new String[]{"brake_flags", "light_flags", "door_flags",
                                    "tyre_pressure_fl_bar"}
                    });
        }
        switch (pt) {
            // Electric vehicles get no engine group, and their thermal group holds only coolant
            // temperature.
            case ELECTRIC:
                return new Layout(
                        new String[]{"行驶", "三电", "热管理", "车身"},
                        new String[][]{
                                new String[]{"speed_kph", "gear", "odometer_km",
                                        "ev_soc_percent", "ev_range_km"},
                                new String[]{"ev_pack_voltage_v", "ev_pack_current_a",
                                        "ev_power_kw", "ev_soh_percent",
                                        "ev_battery_temp_c", "ev_motor_temp_c",
                                        "ev_motor_rpm", "ev_charge_state"},
                                new String[]{"coolant_temp_c"},
                                new String[]{"brake_flags", "light_flags",
                                        "door_flags", "tyre_pressure_fl_bar"}
                        });
            // Both hybrid kinds share one layout that has both an engine group and an EV group.
            case HYBRID:
            case PLUG_IN_HYBRID:
                return new Layout(
                        new String[]{"行驶", "发动机", "三电", "车身"},
                        new String[][]{
                                new String[]{"speed_kph", "gear", "odometer_km",
                                        "fuel_level_percent", "ev_soc_percent",
                                        "ev_range_km"},
                                new String[]{"rpm", "coolant_temp_c", "oil_temp_c",
                                        "engine_load_percent", "throttle_position_percent",
                                        "intake_manifold_pressure_kpa",
                                        "intake_air_temp_c", "ignition_advance_deg"},
                                new String[]{"ev_pack_voltage_v", "ev_pack_current_a",
                                        "ev_power_kw", "ev_soh_percent",
                                        "ev_battery_temp_c", "ev_motor_temp_c",
                                        "ev_motor_rpm", "ev_charge_state"},
                                new String[]{"brake_flags", "light_flags",
                                        "door_flags", "tyre_pressure_fl_bar"}
                        });
            // Any other powertrain value gets the three-group combustion layout, which is the only
            // one with airflow and lambda channels.
            default:
                return new Layout(
                        new String[]{"行驶", "发动机", "车身"},
                        new String[][]{
                                new String[]{"speed_kph", "gear", "odometer_km",
                                        "fuel_level_percent"},
                                new String[]{"rpm", "coolant_temp_c", "oil_temp_c",
                                        "oil_pressure_kpa", "engine_load_percent",
                                        "throttle_position_percent",
                                        "intake_manifold_pressure_kpa",
                                        "intake_air_temp_c", "intake_air_flow_gps",
                                        "air_fuel_equivalence_ratio",
                                        "ignition_advance_deg"},
                                new String[]{"brake_flags", "light_flags",
                                        "door_flags", "tyre_pressure_fl_bar"}
                        });
        }
    }

    /** 字段图标：纯 unicode 字符，未列出的 key 用 ◌。 */
    private static String symbolFor(String key) {
        // A switch on a String throws on a null key; the keys here come from the non-null layout
        // arrays. Several keys share a glyph (every temperature channel uses ♨), so the glyph
        // alone does not identify a channel.
        switch (key) {
            case "speed_kph":                     return "◴";
            case "gear":                          return "⚙";
            case "odometer_km":                   return "⌁";
            case "ignition_on":                   return "⏻";
            case "battery_voltage_v":             return "▣";
            case "fuel_level_percent":            return "▰";
            case "engine_load_percent":           return "◆";
            case "throttle_position_percent":      return "◒";
            case "intake_manifold_pressure_kpa":  return "≋";
            case "intake_air_temp_c":             return "♨";
            case "intake_air_flow_gps":           return "≈";
            case "air_fuel_equivalence_ratio":    return "λ";
            case "ignition_advance_deg":          return "◷";
            case "coolant_temp_c":                return "♨";
            case "oil_temp_c":                    return "♨";
            case "oil_pressure_kpa":              return "◒";
            case "ev_soc_percent":                return "▮";
            case "ev_range_km":                   return "⌁";
            case "ev_pack_voltage_v":             return "▣";
            case "ev_pack_current_a":             return "⇄";
            case "ev_power_kw":                   return "⚡";
            case "ev_soh_percent":                return "▯";
            case "ev_battery_temp_c":             return "♨";
            case "ev_motor_temp_c":               return "♨";
            case "ev_charge_state":               return "⌁";
            case "brake_flags":                   return "(!)";
            case "light_flags":                   return "☀";
            case "door_flags":                    return "▱";
            case "tyre_pressure_fl_bar":          return "◉";
            default:                              return "◌";
        }
    }

    /**
     * Kept only for the subtitle text. The layout is derived from it once, in the constructor.
     */
    private final Powertrain powertrain;
    /**
     * Replaced in the constructor before any row or subtitle is built. This initial value is only
     * the UNKNOWN layout.
     */
    private Layout layout = layoutFor(Powertrain.UNKNOWN);
    /**
     * Channel key to value TextView, filled by addFieldRow. update walks these entries, so only
     * keys that actually got a row are refreshed and counted.
     */
    private final Map<String, TextView> valueViews = new HashMap<>();
    /**
     * Same keys as valueViews, pointing at the small source/age line under each label.
     */
    private final Map<String, TextView> metaViews = new HashMap<>();
    private final TextView subtitleView;
    private final Button liveButton;
    private final TextView liveHeadline;
    private final TextView liveDetail;
    private final TextView maskValue;
    private final TextView connectionStatus;

    // ── 故障码 / 诊断链路（主线程串行化：所有 UI 变更 post 回主线程） ──
    private final TextView dtcStatus;
    private final LinearLayout dtcList;
    private final Button dtcReadButton;
    private final Button dtcClearButton;
    /**
     * Bound to the main looper so the worker threads can post UI updates back to it.
     */
    private final Handler dtcHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until setListener is called.
     */
    private Listener listener;

    /**
     * Builds the whole view tree once. The rows are fixed for this powertrain, so a different
     * powertrain needs a new DataPageView.
     */
    DataPageView(Context context, Powertrain powertrain) {
        super(context);
        this.powertrain = powertrain;
        // Must come before subtitleText(0) and the section loop below, because both read layout.
        this.layout = layoutFor(powertrain);
        // Fill-viewport stretches the content to at least the screen height when it is short.
        setFillViewport(true);
        setBackground(GlassUi.aurora(getContext()));
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);

        LinearLayout content = GlassUi.vertical(context);
        content.setPadding(dp(16), dp(14), dp(16), dp(24));
        // ScrollView is a FrameLayout subclass, so its child takes FrameLayout params.
        addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout header = GlassUi.horizontal(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        View pageHeader = GlassUi.pageHeader(context, "TELEMETRY", "数据总览");
        // Zero width with weight 1 lets the title take the leftover width and pushes the
        // connection pill to the end.
        header.addView(pageHeader, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // 连接状态与连接诊断入口合并在同一个可点的药丸里。
        LinearLayout conn = GlassUi.horizontal(context);
        conn.setGravity(Gravity.CENTER_VERTICAL);
        conn.setPadding(dp(10), 0, dp(10), 0);
        connectionStatus = GlassUi.text(context, "● 未连接", 12, GlassUi.MUTED);
        connectionStatus.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        conn.addView(connectionStatus, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(32)));
        TextView connChev = GlassUi.text(context, "›", 16, GlassUi.MUTED);
        LinearLayout.LayoutParams chevLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(32));
        chevLp.leftMargin = dp(4);
        conn.addView(connChev, chevLp);
        // The whole pill is the click target, not just the chevron.
        conn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (DataPageView.this.listener != null) DataPageView.this.listener.onOpenConnection();
            }
        });
        conn.setContentDescription("查看连接诊断");
        header.addView(conn, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(32)));
        content.addView(header, GlassUi.matchWrap());

        // Shows 0 valid channels until the first update call.
        subtitleView = SecondaryUi.body(context, subtitleText(0));
        subtitleView.setPadding(0, dp(6), 0, 0);
        content.addView(subtitleView, GlassUi.matchWrap());

        // ── 故障码（读码直接执行，清码先弹确认） ──
        content.addView(SecondaryUi.sectionHeader(context, "故障码", "读 / 清"), top(14));
        LinearLayout dtcCard = SecondaryUi.card(context);
        dtcStatus = SecondaryUi.note(context, "还没读。连上适配器后点「读故障码」。");
        dtcCard.addView(dtcStatus, GlassUi.matchWrap());
        LinearLayout dtcButtons = GlassUi.horizontal(context);
        dtcReadButton = GlassUi.ghostButton(context, "读故障码");
        dtcReadButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { readCodes(); }
        });
        dtcButtons.addView(dtcReadButton, new LinearLayout.LayoutParams(
                0, dp(42), 1));
        dtcClearButton = GlassUi.ghostButton(context, "清码");
        dtcClearButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { confirmClearCodes(); }
        });
        LinearLayout.LayoutParams clearLp = new LinearLayout.LayoutParams(
                0, dp(42), 1);
        clearLp.leftMargin = dp(8);
        dtcButtons.addView(dtcClearButton, clearLp);
        LinearLayout.LayoutParams dtcBtnRowLp = GlassUi.matchWrap();
        dtcBtnRowLp.topMargin = dp(8);
        dtcCard.addView(dtcButtons, dtcBtnRowLp);
        dtcList = GlassUi.vertical(context);
        dtcList.setPadding(0, dp(6), 0, 0);
        dtcCard.addView(dtcList, GlassUi.matchWrap());
        content.addView(dtcCard, top(8));
        maskValue = null;
        // One header and one card per group. The header shows the group's key count, with a 16dp
        // top gap for the first group and 18dp for the rest.
        for (int sec = 0; sec < layout.titles.length; sec++) {
            String[] keys = layout.keys[sec];
            // An empty group gets neither a header nor a card.
            if (keys.length == 0) continue;
            content.addView(SecondaryUi.sectionHeader(context, layout.titles[sec],
                            keys.length + " 项"),
                    top(sec == 0 ? 16 : 18));
            LinearLayout card = SecondaryUi.card(context);
            for (int k = 0; k < keys.length; k++) {
                addFieldRow(card, keys[k]);
                // Dividers go only between rows, so a group of n keys gets n-1 dividers.
                if (k < keys.length - 1) {
                    card.addView(SecondaryUi.divider(context),
                            SecondaryUi.dividerParams(context));
                }
            }
            content.addView(card, top(8));
        }

        content.addView(SecondaryUi.sectionHeader(context, "实时上行", "手机 → 服务器"),
                top(18));
        LinearLayout upCard = SecondaryUi.card(context);
        liveHeadline = GlassUi.text(context, "未开启", 12.5f, GlassUi.MUTED);
        upCard.addView(liveHeadline, GlassUi.matchWrap());
        liveDetail = SecondaryUi.note(context, "把手机直连读到的读数按批发给服务器。"
                + "A3 关闭时不会发出任何请求。");
        liveDetail.setPadding(0, dp(6), 0, 0);
        upCard.addView(liveDetail, GlassUi.matchWrap());
        content.addView(upCard, top(8));

        liveButton = GlassUi.ghostButton(context, "开始实时上行");
        // A tap only notifies the host. The button label changes only when the host calls
        // setLiveUploadStatus.
        liveButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (listener != null) listener.onToggleLiveUpload();
            }
        });
        content.addView(liveButton, top(8));
    }

    /**
     * Example: an ELECTRIC layout holds 5+8+1+4 = 18 keys, so with 12 valid channels the text ends
     * "· 12/18 通道有效", with the powertrain's title in the middle.
     */
    private String subtitleText(int availableCount) {
        String pt = powertrain == null || powertrain == Powertrain.UNKNOWN
                ? "动力未知" : powertrain.title;
        int total = totalKeys();
        return "统一遥测总线 · " + pt + " · "
                + availableCount + "/" + total + " 通道有效";
    }

    /**
     * Counts every key in the layout, whether or not addFieldRow built a row for it.
     */
    private int totalKeys() {
        int n = 0;
        for (String[] ks : layout.keys) n += ks.length;
        return n;
    }

    /**
     * Full-width, wrap-height params with a top margin given in dp.
     */
    private LinearLayout.LayoutParams top(int dps) {
        LinearLayout.LayoutParams p = GlassUi.matchWrap();
        p.topMargin = dp(dps);
        return p;
    }

    void setListener(Listener listener) { this.listener = listener; }

    /**
     * Headline color priority: warning wins over running. For example, running=true with
     * warning=true gives WARN, and running=false with warning=false gives MUTED. Null texts are
     * shown as empty.
     */
    void setLiveUploadStatus(String headline, String detail, boolean running, boolean warning) {
        if (liveHeadline == null) return;
        liveHeadline.setText(headline == null ? "" : headline);
        liveHeadline.setTextColor(warning ? GlassUi.WARN : (running ? GlassUi.TEXT : GlassUi.MUTED));
        liveDetail.setText(detail == null ? "" : detail);
        liveButton.setText(running ? "停止实时上行" : "开始实时上行");
    }

    /** 更新连接状态药丸的文字与颜色。 */
    void setConnectionStatus(String text, int color) {
        // The dot prefix is always added, so callers pass only the status words.
        GlassUi.setText(connectionStatus, "● " + text);
        connectionStatus.setTextColor(color);
    }

    /**
     * 刷新所有字段的读数；按 validMask 在元信息区显示来源与新鲜度，并统计有效通道数。
     */
    void update(TelemetrySnapshot snapshot) {
        // Counts channels that have a value; the count ends up in the subtitle.
        int available = 0;
        for (Map.Entry<String, TextView> entry : valueViews.entrySet()) {
            String key = entry.getKey();
            // valueText returns "--" when the snapshot is null, so a null snapshot blanks every
            // reading.
            GlassUi.setText(entry.getValue(), valueText(snapshot, key));

            // 状态可见性：在元信息区显示数据源与新鲜度
            TextView meta = metaViews.get(key);
            // Every row registers both maps together. This skip would also leave the key out of
            // the available count.
            if (meta == null) continue;
            ChannelContract.Spec spec = ChannelContract.byKey(key);
            String metaText = "";
            // && binds tighter than ||, so this reads (snapshot and spec present and the spec's
            // mask bit set in validMask) OR (key is gear and snapshot.gear is non-null). A gear
            // value therefore counts even when its spec is missing or its mask bit is clear.
            boolean hasVal = snapshot != null && spec != null && (snapshot.validMask & spec.mask()) != 0
                    || "gear".equals(key) && snapshot != null && snapshot.gear != null;
            if (hasVal) {
                available++;
                // hasVal can only be true with a non-null snapshot, so these calls are reached
                // only when a snapshot exists.
                int source = snapshot.sourceFor(key);
                long age = snapshot.ageFor(key);
                // Example: source 3 with age 250 gives "原生 CAN · 250 ms". A source of 0 or less
                // gives just "250 ms", a negative age drops the age part, and the separator
                // appears only when both parts are present.
                String sourceName = source > 0 ? sourceText(source) : "";
                String ageText = age >= 0 ? age + " ms" : "";
                metaText = sourceName + (sourceName.isEmpty() || ageText.isEmpty() ? "" : " · ") + ageText;
            }
            GlassUi.setText(meta, metaText);
        }
        if (subtitleView != null) subtitleView.setText(subtitleText(available));
    }

    /** 一列字段：图标 + (名称 + 来源/新鲜度) + 值/单位 右对齐。 */
    private void addFieldRow(LinearLayout card, String key) {
        // Keys without a spec get no row. They never enter valueViews or metaViews, so update
        // never touches them.
        ChannelContract.Spec spec = ChannelContract.byKey(key);
        if (spec == null) return;
        // tyre 是四行文本（"FL 2.30bar 44C 88%"），需要打开 maxLines + 加行宽；
        // 单值字段保持单行紧凑省高度。
        boolean tyre = "tyre_pressure_fl_bar".equals(key);
        LinearLayout row = GlassUi.horizontal(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(9), 0, dp(9));

        TextView icon = GlassUi.text(getContext(), symbolFor(key), 16, GlassUi.T3);
        icon.setGravity(Gravity.CENTER);
        // The fixed 32x44dp icon cell keeps the labels aligned across rows.
        row.addView(icon, new LinearLayout.LayoutParams(dp(32), dp(44)));

        LinearLayout name = GlassUi.vertical(getContext());
        name.addView(GlassUi.text(getContext(), spec.label, 13, GlassUi.TEXT),
                GlassUi.matchWrap());
        TextView meta = GlassUi.text(getContext(), "", 9.5f, GlassUi.T3);
        // Registered empty here; update fills it with source and age.
        metaViews.put(key, meta);
        name.addView(meta, GlassUi.topMargin(GlassUi.matchWrap(), dp(2)));
        // The name column takes the width left over between the icon and the value column.
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout right = GlassUi.vertical(getContext());
        right.setGravity(Gravity.END);
        // MONOSPACE 字宽固定，读数刷新时位宽一致不抖。
        TextView value = GlassUi.heading(getContext(), "--", 15);
        value.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        value.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // tyre 要 4 行全显（每行 label+bar+温度+电量）；单值字段保持 2 行截断省高度。
        value.setMaxLines(tyre ? 4 : 2);
        // update looks up this view by key to write the formatted reading.
        valueViews.put(key, value);
        right.addView(value, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The unit line is shown only for non-empty units and never for tyre, whose text already
        // carries bar, C and %.
        if (!spec.unit.isEmpty() && !tyre) {
            TextView unit = GlassUi.text(getContext(), spec.unit, 9.5f, GlassUi.T3);
            unit.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            unit.setSingleLine(true);
            right.addView(unit, GlassUi.topMargin(GlassUi.matchWrap(), dp(1)));
        }
        // The value column has a fixed width (190dp for tyre, 104dp otherwise), so values line up
        // across all rows.
        LinearLayout.LayoutParams rightLp = new LinearLayout.LayoutParams(tyre ? dp(190) : dp(104),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        row.addView(right, rightLp);
        card.addView(row, GlassUi.matchWrap());
    }

    /** 按 key 取值并格式化；无快照、无值或未知 key 一律 "--"。 */
    private static String valueText(TelemetrySnapshot snapshot, String key) {
        // Keys not matched by the switch fall through to the final "--".
        if (snapshot == null) return "--";
        switch (key) {
            case "speed_kph":
                return format(snapshot.speedKph, 0);
            case "gear":
                // Gear formatting is delegated so it matches the text HomePageView uses.
                return HomePageView.gearText(snapshot.gear);
            case "odometer_km":
                return format(snapshot.odometerKm, 0);
            case "rpm":
                return format(snapshot.rpm, 0);
            case "coolant_temp_c":
                return format(snapshot.coolantTempC, 0);
            case "battery_voltage_v":
                return format(snapshot.batteryVoltageV, 2);
            case "fuel_level_percent":
                return format(snapshot.fuelLevelPercent, 1);
            case "engine_load_percent":
                return format(snapshot.engineLoadPercent, 1);
            case "throttle_position_percent":
                return format(snapshot.throttlePositionPercent, 1);
            case "intake_manifold_pressure_kpa":
                return format(snapshot.intakeManifoldPressureKpa, 0);
            case "intake_air_temp_c":
                return format(snapshot.intakeAirTempC, 0);
            case "intake_air_flow_gps":
                return format(snapshot.intakeAirFlowGps, 2);
            case "air_fuel_equivalence_ratio":
                return format(snapshot.airFuelEquivalenceRatio, 2);
            case "ignition_advance_deg":
                return format(snapshot.ignitionAdvanceDeg, 1);
            case "ignition_on":
                // ignitionOn is a nullable Boolean, so null stays "--" and only true or false get
                // an on/off label.
                return snapshot.ignitionOn == null ? "--" : snapshot.ignitionOn ? "开启" : "关闭";
            case "oil_temp_c":
                return format(snapshot.oilTempC, 0);
            case "oil_pressure_kpa":
                return format(snapshot.oilPressureKpa, 0);
            case "ev_soc_percent":
                return format(snapshot.evSocPercent, 1);
            case "ev_range_km":
                return format(snapshot.evRangeKm, 0);
            case "ev_pack_voltage_v":
                return format(snapshot.evPackVoltageV, 1);
            case "ev_pack_current_a":
                return format(snapshot.evPackCurrentA, 1);
            case "ev_power_kw":
                return format(snapshot.evPowerKw, 1);
            case "ev_soh_percent":
                return format(snapshot.evSohPercent, 1);
            case "ev_battery_temp_c":
                return format(snapshot.evBatteryTempC, 1);
            case "ev_motor_temp_c":
                return format(snapshot.evMotorTempC, 0);
            case "ev_motor_rpm":
                return format(snapshot.evMotorRpm, 0);
            case "ev_charge_state":
                return chargeStateText(snapshot.evChargeState);
            case "brake_flags":
                return brakeText(snapshot.brakeFlags);
            case "light_flags":
                return lightText(snapshot.lightFlags);
            case "door_flags":
                return doorText(snapshot.doorFlags);
            case "tyre_pressure_fl_bar":
                return tyreText(snapshot);
        }
        return "--";
    }

    /**
     * Codes outside 0–5 are shown as the raw number, e.g. 7 becomes "7".
     */
    private static String chargeStateText(Integer state) {
        if (state == null) return "--";
        switch (state) {
            case 0: return "未知";
            case 1: return "未充电";
            case 2: return "交流充电";
            case 3: return "直流快充";
            case 4: return "已充满";
            case 5: return "放电";
            default: return Integer.toString(state);
        }
    }

    private static String format(Double value, int digits) {
        // NaN and infinite values display as "--", the same as a missing value.
        if (value == null || value.isNaN() || value.isInfinite()) return "--";
        // Any digits value other than 0 or 1 falls through to two decimals. Example: 3.456 with
        // digits 1 gives "3.5". Locale.US keeps '.' as the decimal separator whatever the device
        // locale.
        String pattern = digits == 0 ? "%.0f" : digits == 1 ? "%.1f" : "%.2f";
        return String.format(Locale.US, pattern, value);
    }

    /**
     * Example: 5 sets bits 1 and 4, giving "行车 ABS". Bits above 8 are ignored, so 16 alone gives
     * "未触发".
     */
    private static String brakeText(Integer value) {
        if (value == null) return "--";
        StringBuilder sb = new StringBuilder();
        appendFlag(sb, value, 1, "行车");
        appendFlag(sb, value, 2, "驻车");
        appendFlag(sb, value, 4, "ABS");
        appendFlag(sb, value, 8, "故障");
        return sb.length() == 0 ? "未触发" : sb.toString();
    }

    private static String lightText(Integer value) {
        if (value == null) return "--";
        StringBuilder sb = new StringBuilder();
        String[] labels = {"近光", "远光", "前雾", "后雾", "左转", "右转", "双闪", "示宽"};
        // Bit i maps to labels[i]. Example: 0x41 sets bits 0 and 6, giving "近光 双闪". Only the low 8
        // bits are read.
        for (int i = 0; i < labels.length; i++) appendFlag(sb, value, 1 << i, labels[i]);
        return sb.length() == 0 ? "全部关闭" : sb.toString();
    }

    private static String doorText(Integer value) {
        if (value == null) return "--";
        StringBuilder sb = new StringBuilder();
        String[] labels = {"左前", "左后", "右前", "右后", "后备箱"};
        // Example: 0x12 sets bits 1 and 4, giving "左后 后备箱" in bit order. Bits 5 and above are
        // ignored.
        for (int i = 0; i < labels.length; i++) appendFlag(sb, value, 1 << i, labels[i]);
        return sb.length() == 0 ? "全部关闭" : sb.toString();
    }

    /**
     * Called only from valueText after the null-snapshot check. It builds four lines in FL, FR,
     * RL, RR order.
     */
    private static String tyreText(TelemetrySnapshot snapshot) {
        String[] names = {"FL", "FR", "RL", "RR"};
        Double[] pressures = {snapshot.tyrePressureFlBar, snapshot.tyrePressureFrBar,
                snapshot.tyrePressureRlBar, snapshot.tyrePressureRrBar};
        Double[] temps = {snapshot.tyreTemperatureFlC, snapshot.tyreTemperatureFrC,
                snapshot.tyreTemperatureRlC, snapshot.tyreTemperatureRrC};
        Integer[] batteries = {snapshot.tyreBatteryFlPercent, snapshot.tyreBatteryFrPercent,
                snapshot.tyreBatteryRlPercent, snapshot.tyreBatteryRrPercent};
        StringBuilder sb = new StringBuilder();
        boolean any = false;
        for (int i = 0; i < names.length; i++) {
            // A newline goes before every line but the first.
            if (sb.length() > 0) sb.append('\n');
            sb.append(names[i]).append(' ');
            if (pressures[i] == null) {
                sb.append("--");
            } else {
                // Only a pressure reading sets any. With no pressure on any wheel the whole field
                // is "--", even if temperatures or battery levels are present.
                any = true;
                // Example: pressure 2.3, temperature 44.4 and battery 88 give "FL 2.30bar 44C
                // 88%". A missing pressure gives "FL --" followed by whatever temperature and
                // battery exist.
                sb.append(String.format(Locale.US, "%.2fbar", pressures[i]));
            }
            if (temps[i] != null) sb.append(String.format(Locale.US, " %.0fC", temps[i]));
            if (batteries[i] != null) sb.append(' ').append(batteries[i]).append('%');
        }
        return any ? sb.toString() : "--";
    }

    /**
     * Adds the label when any bit of mask is set in flags, separating labels with single spaces.
     */
    private static void appendFlag(StringBuilder sb, int flags, int mask, String label) {
        if ((flags & mask) == 0) return;
        if (sb.length() > 0) sb.append(' ');
        sb.append(label);
    }

    /**
     * Converts dp to pixels through GlassUi for the current context.
     */
    private int dp(float value) {
        return GlassUi.dp(getContext(), value);
    }

    /** source 编号 → 中文标签；越界时为"未知"。 */
    private static String sourceText(int source) {
        // Example: 6 gives "BLE TPMS", while 7 or -1 gives "未知". update never passes 0 or less
        // here.
        String[] table = {"未知", "标准 OBD", "车型 OBD", "原生 CAN", "模拟器", "远端协议", "BLE TPMS"};
        return source >= 0 && source < table.length ? table[source] : "未知";
    }

    // ── 故障码 ─────────────────────────────────────────────

    private void readCodes() {
        // The listener is copied once so the null check and the diagnostics() call use the same
        // object.
        Listener l = listener;
        final ObdDiagnostics d = l == null ? null : l.diagnostics();
        if (d == null) {
            dtcStatus.setText("读码要问车，不是本地能算出来的。" + disconnectedHint());
            return;
        }
        // Both buttons are disabled before the thread starts, so another read or clear cannot
        // start until the posted completion re-enables them.
        setDtcBusy(true, "正在读故障码…");
        // d.readCodes() runs on a named worker thread instead of the main thread. renderDtc
        // afterwards reads the outcome back from d.
        new Thread(new Runnable() {
            @Override public void run() {
                d.readCodes();
                // Completion goes through the main-looper handler: re-enable the buttons first,
                // then rebuild the list from d.
                dtcHandler.post(new Runnable() {
                    @Override public void run() {
                        setDtcBusy(false, null);
                        renderDtc(d);
                    }
                });
            }
        }, "obd-dtc-read").start();
    }

    /** 不能读码时说明原因。 */
    private String disconnectedHint() {
        // Asks the arbiter for a diagnostics decision with the current online flag (false when
        // there is no listener) and a fixed false second argument. Only the decision's detail text
        // is used.
        Listener l = listener;
        return ObdBusArbiter.decide(l != null && l.deviceOnline(),
                false, ObdBusArbiter.Purpose.DIAGNOSTICS).detail;
    }

    private void confirmClearCodes() {
        Listener l = listener;
        final ObdDiagnostics d = l == null ? null : l.diagnostics();
        // Without a handle, only the reason is shown and no dialog opens.
        if (d == null) {
            dtcStatus.setText(disconnectedHint());
            return;
        }
        // The cancel button has no listener, so it just dismisses the dialog. Nothing is cleared
        // unless the positive button is pressed.
        new AlertDialog.Builder(getContext())
                .setTitle("清除故障码？")
                .setMessage("会把 ECU 里的当前故障码清掉，同时清掉冻结帧与排放就绪状态。"
                        + "如果是真故障，开一段路后会重新报出来；清码不等于修好。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认清码", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Busy state starts only after confirmation, so cancelling leaves the
                        // buttons enabled.
                        setDtcBusy(true, "正在清码…");
                        new Thread(new Runnable() {
                            @Override public void run() {
                                d.clearCodes();
                                dtcHandler.post(new Runnable() {
                                    @Override public void run() {
                                        setDtcBusy(false, null);
                                        renderDtc(d);
                                    }
                                });
                            }
                        }, "obd-dtc-clear").start();
                    }
                })
                .show();
    }

    /** 没有诊断句柄时把故障码区复位到初始状态。 */
    void refreshDtcAvailability() {
        // When a handle exists, nothing changes and the last rendered result stays on screen.
        Listener l = listener;
        if (l == null || l.diagnostics() == null) {
            dtcStatus.setText("还没读。连上适配器后点「读故障码」。");
            dtcStatus.setTextColor(GlassUi.T3);
            dtcList.removeAllViews();
            // Both buttons are left enabled, so a tap still reaches readCodes or
            // confirmClearCodes, which explain why no read is possible.
            dtcReadButton.setEnabled(true);
            dtcClearButton.setEnabled(true);
        }
    }

    /**
     * A null status keeps the current text. Completion passes null because renderDtc writes the
     * final status itself.
     */
    private void setDtcBusy(boolean busy, String status) {
        dtcReadButton.setEnabled(!busy);
        dtcClearButton.setEnabled(!busy);
        if (status != null) dtcStatus.setText(status);
    }

    /**
     * Runs on the main thread via dtcHandler. It clears the list and rebuilds it entirely from d's
     * state and codes.
     */
    private void renderDtc(ObdDiagnostics d) {
        Context ctx = getContext();
        dtcList.removeAllViews();
        int state = d.state();
        // state 5：操作失败，显示原因；state 4：清码已被确认。
        if (state == 5) {
            String reason = d.reason();
            // On failure, the codes from the last successful read are still listed; their count is
            // appended to the reason.
            int kept = d.codes().size();
            dtcStatus.setText(reason + (kept == 0 ? ""
                    : "（下面仍显示上次读到的 " + kept + " 条）"));
            dtcStatus.setTextColor(GlassUi.WARN);
        } else if (state == 4) {
            dtcStatus.setText("清码已被 ECU 接受，复核未再读到故障码。");
            dtcStatus.setTextColor(GlassUi.OK);
        } else {
            dtcStatus.setText("已读取。");
            dtcStatus.setTextColor(GlassUi.T3);
        }
        List<ObdDiagnostics.TroubleCode> codes = d.codes();
        // When there are no codes and the call did not fail, the page shows a success note and
        // returns early, skipping the closing note. A failure with no codes leaves only the
        // closing note in the list.
        if (codes.isEmpty() && state != 5) {
            TextView empty = SecondaryUi.note(ctx, "当前没有故障码。");
            empty.setTextColor(GlassUi.OK);
            dtcList.addView(empty, GlassUi.matchWrap());
            return;
        }
        // One row per code, with dividers only between rows.
        for (int i = 0; i < codes.size(); i++) {
            ObdDiagnostics.TroubleCode c = codes.get(i);
            if (i > 0) dtcList.addView(SecondaryUi.divider(ctx),
                    SecondaryUi.dividerParams(ctx));
            LinearLayout row = GlassUi.horizontal(ctx);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(6), 0, dp(6));
            TextView code = GlassUi.text(ctx, c.code, 13, GlassUi.TEXT);
            code.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            // The fixed 62dp code column keeps the system text aligned across rows.
            row.addView(code, new LinearLayout.LayoutParams(dp(62), ViewGroup.LayoutParams.WRAP_CONTENT));
            row.addView(GlassUi.text(ctx, c.system, 10.5f, GlassUi.MUTED),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // severity 为 0 用样式 0，其余用样式 2。
            row.addView(SecondaryUi.badge(ctx, c.severityText(),
                            c.severity == 0 ? 0 : 2),
                    GlassUi.wrapWrap());
            dtcList.addView(row, GlassUi.matchWrap());
        }
        // Added after the rows whenever there are codes or the call failed.
        dtcList.addView(SecondaryUi.note(ctx,
                "这里只有码本身，没有中文释义——释义需要车型标定，读不到就不编。"),
                GlassUi.matchWrap());
    }

    void setLastError(String error) {}

    void updateLinkMetrics(long value, double first, double second, String label, String detail) {}

}
