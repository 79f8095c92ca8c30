/*
 * Builds the phone's home dashboard as one scrolling column. From top to bottom it holds a header
 * with theme and fullscreen buttons, a connection strip, AI and data-overview rows, a gauge card
 * (ring gauge, shift bar and a three-slot stat row), a four-tile signal grid, a tyre alert banner,
 * extension cards and an empty-state guide. Every tap is handed to a Listener set through
 * setListener, and each handler checks for null, so taps before that do nothing. The host pushes
 * state in through update(snapshot), setPowertrain, setConnectionStatus, applyLayoutSkin and
 * setCustomBackground. The last snapshot is kept so that refreshAiScope and a newly applied skin
 * can reuse it.
 */
package com.lantaza.s1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.Map;

final class HomePageView extends ScrollView {
    /**
     * Full scale shared by the ring gauge and the shift bar. update divides rpm by it to get the
     * bar fraction, so 6000 rpm gives 0.75.
     */
    private static final double RPM_MAX = 8000.0;
    /**
     * Positions match the pressures array built in tyreAlert: front-left, front-right, rear-left,
     * rear-right.
     */
    private static final String[] TYRE_LABELS =
            {"左前 FL", "右前 FR", "左后 RL", "右后 RR"};

    /**
     * Outward callbacks for user actions. linkNote is the one query: setConnectionStatus pulls it
     * on every call to refresh the warning line under the link strip.
     */
    interface Listener {
        void onRefresh();

        /**
         * A null or blank result hides the note line; see setLinkNote.
         */
        String linkNote();

        void onToggleTheme();

        void onOpenFullscreen();

        void onOpenConnection();

        void onOpenSecondary(SecondaryPage page);

        void onOpenAi();

        /** 长按「纯享」按钮：浏览主题 */
        void onBrowseThemes();

        /** 清除 AI 生成的局部皮肤，回到默认表盘 */
        void onClearLayoutSkin();
    }

    /**
     * Vertical column holding every section. Child order matters, because applyLayoutSkin inserts
     * the skin host at the gauge card's index.
     */
    private final LinearLayout contentRoot;
    private final TextView snapshotSummary;

    /**
     * Hidden, not removed, while an AI layout skin is applied, so clearing the skin only has to
     * make it visible again.
     */
    private final LinearLayout gaugeCard;

    private final RingGaugeView gauge;
    private final ShiftBarView shiftBar;

    /**
     * Lives inside gaugeCard through statPadder. applyLayoutSkin toggles its visibility together
     * with the card.
     */
    private final LinearLayout statRow;
    private final TextView coolantReadout;
    private final TextView oilReadout;
    private final TextView loadValue;
    /**
     * Assigned in buildLinkStrip rather than in the constructor, so the setters below null-check
     * it before use.
     */
    private TextView connectionStatus;
    private View linkDot;
    private TextView linkSource;
    private TextView linkSeq;
    private TextView linkNoteView;

    /** AI 皮肤容器：未应用皮肤时隐藏；应用后默认仪表区让出位置。 */
    private LinearLayout skinHost;
    /**
     * Non-null exactly while a layout skin is applied. hasLayoutSkin reports this, and update
     * forwards each snapshot to it.
     */
    private LayoutRenderer.Board skinBoard;
    /**
     * Most recent snapshot passed to update, possibly null. It feeds the AI channel count and the
     * first render of a new skin.
     */
    private TelemetrySnapshot lastSnapshot;

    /**
     * Each key set has exactly four entries, one per grid tile, and applyExtraKeys copies them by
     * position into extraKeys.
     */
    private static final String[] EXTRA_KEYS_GAS =
            {"fuel_level_percent", "battery_voltage_v", "intake_air_temp_c", "throttle_position_percent"};
    private static final String[] EXTRA_KEYS_HYBRID =
            {"fuel_level_percent", "battery_voltage_v", "ev_battery_temp_c", "ev_motor_temp_c"};
    private static final String[] EXTRA_KEYS_ELECTRIC =
            {"battery_voltage_v", "ev_motor_temp_c", "ev_soh_percent", "ev_motor_rpm"};
    /**
     * Null until buildAiStrip runs, which is why refreshAiScope returns early when it is missing.
     */
    private TextView aiScopeView;
    /**
     * Shown only by update(null) or setEmptyGuideVisible(true); it starts hidden.
     */
    private LinearLayout emptyGuide;

    /**
     * Slot 0, 1 and 2 are the three stat columns; setPowertrain rewrites their labels and units in
     * place.
     */
    private final TextView[] metricLabels = new TextView[3];
    private final TextView[] metricUnits = new TextView[3];

    /** 当前动力总成：决定 4S 三段的语义与单位；未设置前为 UNKNOWN。 */
    private Powertrain powertrain = Powertrain.UNKNOWN;
    /**
     * Value, label and unit views of grid tile i share index i with extraKeys[i].
     */
    private final TextView[] extraValues = new TextView[4];
    private final TextView[] extraLabels = new TextView[4];
    private final TextView[] extraUnits = new TextView[4];
    /**
     * A clone, so that applyExtraKeys overwrites this per-view copy and never the shared static
     * array.
     */
    private final String[] extraKeys = EXTRA_KEYS_GAS.clone();

    private Listener listener;
    /**
     * Owned by this view: setCustomBackground recycles the previous bitmap when a different one
     * replaces it.
     */
    private Bitmap customBackground;

    HomePageView(Context context) {
        super(context);
        // Lets the content stretch to the viewport height even when it is shorter than the screen.
        setFillViewport(true);
        // Default backdrop. refreshBackground returns to it whenever no usable custom bitmap is
        // set.
        setBackground(GlassUi.aurora(context));
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);

        contentRoot = GlassUi.vertical(context);
        contentRoot.setPadding(dp(16), dp(10), dp(16), dp(24));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The column takes the full width and grows
        // in height, which is what lets the view scroll.
        addView(contentRoot, new FrameLayout.LayoutParams(-1, -2));

        // ── 页头 ──
        LinearLayout header = GlassUi.horizontal(context);
        // 标题与右侧操作按钮顶对齐
        header.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(-2, -2);
        headerParams.topMargin = dp(14);
        LinearLayout titleColumn = GlassUi.pageHeader(context, "DASHBOARD", "仪表");
        // Read once here from UploadConfig; no shown method rewrites it later.
        snapshotSummary = GlassUi.text(context, vehicleSummary(), 11, GlassUi.T3);
        LinearLayout.LayoutParams summaryParams = GlassUi.wrapWrap();
        summaryParams.topMargin = dp(3);
        titleColumn.addView(snapshotSummary, summaryParams);
        header.addView(titleColumn, headerParams);
        // A zero-width spacer with weight 1 takes all the free width and pushes the two buttons to
        // the right edge.
        header.addView(new View(context), new LinearLayout.LayoutParams(0, dp(1), 1));

        // 明/暗主题切换
        FrameLayout themeButton = new FrameLayout(context);
        themeButton.setBackground(GlassUi.rounded(context, 0, GlassUi.BORDER, 99));
        themeButton.setContentDescription("切换明暗主题");
        ImageView themeIcon = GlassUi.icon(context,
                AppTheme.isDark(context) ? R.drawable.ic_ic_sun : R.drawable.ic_ic_moon,
                17, GlassUi.T2);
        FrameLayout.LayoutParams themeIconParams = new FrameLayout.LayoutParams(dp(17), dp(17));
        themeIconParams.gravity = Gravity.CENTER;
        themeButton.addView(themeIcon, themeIconParams);
        themeButton.setOnClickListener(v -> { if (listener != null) listener.onToggleTheme(); });
        header.addView(themeButton, new LinearLayout.LayoutParams(dp(38), dp(38)));

        // 「纯享」全屏入口；长按浏览主题
        TextView fullscreenButton = GlassUi.text(context, "纯享", 12, GlassUi.ACCENT);
        fullscreenButton.setGravity(Gravity.CENTER);
        fullscreenButton.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        fullscreenButton.setBackground(GlassUi.rounded(context, 0, GlassUi.ACCENT, 99));
        fullscreenButton.setContentDescription("全屏驾驶仪表");
        fullscreenButton.setOnClickListener(v -> { if (listener != null) listener.onOpenFullscreen(); });
        fullscreenButton.setOnLongClickListener(v -> {
            if (listener != null) listener.onBrowseThemes();
            // Returning true consumes the long press, so releasing it does not also fire the
            // fullscreen click.
            return true;
        });
        LinearLayout.LayoutParams fullscreenParams =
                new LinearLayout.LayoutParams(dp(56), dp(32));
        fullscreenParams.leftMargin = dp(7);
        header.addView(fullscreenButton, fullscreenParams);

        LinearLayout.LayoutParams headerStripParams = GlassUi.matchWrap();
        headerStripParams.topMargin = dp(6);
        contentRoot.addView(header, headerStripParams);
        // The connection strip sits directly under the header; its views become fields inside
        // buildLinkStrip.
        contentRoot.addView(buildLinkStrip(context), GlassUi.topMargin(GlassUi.matchWrap(), dp(10)));

        // ── AI 入口 ──
        aiJumpRow = buildAiStrip(context);
        contentRoot.addView(aiJumpRow, GlassUi.topMargin(GlassUi.matchWrap(), dp(8)));

        // ── 数据总览入口 ──
        dataEntryRow = buildDataEntry(context);
        contentRoot.addView(dataEntryRow, GlassUi.topMargin(GlassUi.matchWrap(), dp(8)));

        // ── 主玻璃卡：速度 + RPM 环 ──
        gaugeCard = GlassUi.vertical(context);
        gauge = new RingGaugeView(context);
        // Configured with the same RPM_MAX used for the shift bar fraction, so the ring and the
        // bar agree on full scale.
        gauge.configure(RPM_MAX);
        gaugeCard.addView(gauge, new LinearLayout.LayoutParams(-1, dp(228)));
        // 换挡提示条
        shiftBar = new ShiftBarView(context);
        // update shows the bar only when a snapshot carries an rpm reading.
        shiftBar.setVisibility(View.GONE); // 启动时无数据，先隐藏
        LinearLayout.LayoutParams shiftParams = new LinearLayout.LayoutParams(-1, dp(5));
        shiftParams.leftMargin = dp(14);
        shiftParams.rightMargin = dp(14);
        shiftParams.topMargin = dp(2);
        shiftParams.bottomMargin = dp(10);
        gaugeCard.addView(shiftBar, shiftParams);
        contentRoot.addView(gaugeCard, GlassUi.topMargin(GlassUi.matchWrap(), dp(12)));

        // The order of the addMetric calls below fixes slot indexes 0 to 2. Under an electric
        // powertrain the fields named coolant, oil and load actually hold battery temperature,
        // charge and range.
        statRow = GlassUi.horizontal(context);
        statRow.setGravity(Gravity.CENTER_VERTICAL);
        // statRow 装进玻璃卡，与环共卡
        coolantReadout = addMetric(statRow, "水温", "°C", 0);
        oilReadout = addMetric(statRow, "机油", "", 1);
        loadValue = addMetric(statRow, "负荷", "%", 2);
        LinearLayout statPadder = GlassUi.vertical(context);
        statPadder.setPadding(dp(14), 0, dp(14), dp(6));
        statPadder.addView(statRow, GlassUi.matchWrap());
        gaugeCard.addView(statPadder, GlassUi.matchWrap());

        // ── 补充信号 4 宫格 ──
        contentRoot.addView(buildSignalGrid(context), GlassUi.topMargin(GlassUi.matchWrap(), dp(14)));
        // Has to run after buildSignalGrid has filled the label and unit arrays. Until
        // setPowertrain is called it uses the UNKNOWN powertrain's key set.
        applyExtraKeys(powertrain);

        // ── 风险提示横幅（胎压低压/偏低时出现）──
        alertRow = GlassUi.horizontal(context);
        // The banner starts hidden and is shown only when tyreAlert produces a message.
        alertRow.setGravity(Gravity.CENTER_VERTICAL);
        alertRow.setPadding(dp(12), dp(10), dp(12), dp(10));
        alertRow.setBackground(GlassUi.glass(context, 3));
        View alertDot = new View(context);
        alertDot.setBackground(GlassUi.rounded(context, GlassUi.SPARK, 0, 22));
        alertRow.addView(alertDot, new LinearLayout.LayoutParams(dp(6), dp(6)));
        alertText = GlassUi.text(context, "", 11.5f, GlassUi.T2);
        LinearLayout.LayoutParams alertTextParams = new LinearLayout.LayoutParams(0, -2, 1);
        alertTextParams.leftMargin = dp(9);
        alertRow.addView(alertText, alertTextParams);
        alertRow.setVisibility(View.GONE);
        contentRoot.addView(alertRow, GlassUi.topMargin(GlassUi.matchWrap(), dp(10)));

        // ── 扩展二级入口：声浪、记录、圈速三张卡 ──
        contentRoot.addView(buildEntryCards(context), GlassUi.topMargin(GlassUi.matchWrap(), dp(14)));

        // Guide card shown while no snapshot is available. Tapping anywhere on it opens the
        // connection page through the listener.
        emptyGuide = GlassUi.panel(context);
        emptyGuide.addView(GlassUi.headline(context, "尚未连接车辆"), GlassUi.matchWrap());
        TextView guideText = GlassUi.text(context,
                "确认 ESP32 已上电并与手机处于同一 Wi-Fi，然后点这里去「连接」页发现设备。", 12.5f, GlassUi.T2);
        guideText.setPadding(0, dp(6), 0, dp(10));
        emptyGuide.addView(guideText, GlassUi.matchWrap());
        TextView action = GlassUi.text(context, "前往连接 ›", 13, GlassUi.TEXT);
        action.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        emptyGuide.addView(action, GlassUi.matchWrap());
        emptyGuide.setOnClickListener(v -> {
            if (listener != null) listener.onOpenConnection();
        });
        emptyGuide.setContentDescription("前往连接诊断");
        contentRoot.addView(emptyGuide, GlassUi.topMargin(GlassUi.matchWrap(), dp(12)));
        // Starts hidden even though there is no data yet; it appears only once update(null) or
        // setEmptyGuideVisible(true) is called.
        emptyGuide.setVisibility(View.GONE);
    }

    /**
     * Builds one column of the three-slot stat row and returns its value view. When the unit is
     * empty, the unit view in metricUnits[index] starts hidden, so setPowertrain can show a unit
     * in that slot later.
     */
    private TextView addMetric(LinearLayout parent, String label, String unit, int index) {
        LinearLayout column = GlassUi.vertical(getContext());
        metricLabels[index] = GlassUi.meta(getContext(), label);
        column.addView(metricLabels[index], GlassUi.matchWrap());
        LinearLayout valueRow = GlassUi.horizontal(getContext());
        valueRow.setGravity(Gravity.BOTTOM);
        // Starts as "--", the same placeholder used everywhere for a missing value.
        TextView value = GlassUi.valueText(getContext(), "--", 19, GlassUi.T1);
        valueRow.addView(value, new LinearLayout.LayoutParams(-2, -2));
        // 单位为空时隐藏单位视图
        metricUnits[index] = GlassUi.meta(getContext(), unit);
        // The unit view is kept in the layout even when empty, so a later unit needs only text and
        // visibility, not a new view.
        metricUnits[index].setVisibility(unit.isEmpty() ? View.GONE : View.VISIBLE);
        LinearLayout.LayoutParams unitParams = new LinearLayout.LayoutParams(-2, -2);
        unitParams.leftMargin = dp(3);
        unitParams.bottomMargin = dp(2);
        valueRow.addView(metricUnits[index], unitParams);
        LinearLayout.LayoutParams valueRowParams = GlassUi.matchWrap();
        valueRowParams.topMargin = dp(4);
        column.addView(valueRow, valueRowParams);
        // Zero width with weight 1 gives the three columns equal thirds of the row.
        parent.addView(column, new LinearLayout.LayoutParams(0, -2, 1));
        return value;
    }

    /**
     * 改写 4S 三段的标签/单位：电动车显示电池温度/电量/续航，
     * 混动显示水温/电量/负荷，燃油车显示水温/机油/负荷。
     */
    void setPowertrain(Powertrain powertrain) {
        // Null is treated as UNKNOWN, so passing null never skips the comparison below.
        Powertrain next = powertrain == null ? Powertrain.UNKNOWN : powertrain;
        // An unchanged powertrain returns early, so repeated calls with the same value do not wipe
        // the current readouts.
        if (next == this.powertrain) {
            return;
        }
        this.powertrain = next;

        String[] labels;
        String[] units;
        // Electric comes first; any other powertrain whose hasBattery() is true gets the hybrid
        // labels, and the rest get the fuel layout.
        if (next == Powertrain.ELECTRIC) {
            labels = new String[]{"电池", "电量", "续航"};
            units = new String[]{"°C", "%", "km"};
        } else if (next.hasBattery()) {
            labels = new String[]{"水温", "电量", "负荷"};
            units = new String[]{"°C", "%", "%"};
        } else {
            labels = new String[]{"水温", "机油", "负荷"};
            // The fuel layout's empty middle unit hides that unit view, because the oil slot shows
            // a pressure word rather than a number.
            units = new String[]{"°C", "", "%"};
        }
        for (int i = 0; i < 3; i++) {
            // Null checks keep this loop harmless if it runs before addMetric has filled a slot.
            if (metricLabels[i] != null) {
                metricLabels[i].setText(labels[i]);
            }
            if (metricUnits[i] != null) {
                metricUnits[i].setText(units[i]);
                metricUnits[i].setVisibility(units[i].isEmpty() ? View.GONE : View.VISIBLE);
            }
        }
        // 语义换了，旧数据一律失效，回到空态等下一帧
        GlassUi.setText(coolantReadout, "--");
        // All three slots return to "--" because their meaning just changed; the next update fills
        // them under the new labels.
        GlassUi.setText(oilReadout, "--");
        GlassUi.setText(loadValue, "--");
        // The grid follows the same switch, so the whole page changes meaning in one call.
        applyExtraKeys(next);
    }

    /** 4 宫格的通道跟随动力总成。 */
    private void applyExtraKeys(Powertrain next) {
        // Same three-way choice as setPowertrain: electric, battery-equipped, everything else.
        String[] keys = next == Powertrain.ELECTRIC ? EXTRA_KEYS_ELECTRIC
                : next.hasBattery() ? EXTRA_KEYS_HYBRID : EXTRA_KEYS_GAS;
        for (int i = 0; i < extraKeys.length; i++) {
            extraKeys[i] = keys[i];
            // A key missing from ChannelContract leaves that tile's label and unit empty rather
            // than failing.
            ChannelContract.Spec spec = ChannelContract.byKey(keys[i]);
            if (extraLabels[i] != null) {
                extraLabels[i].setText(spec == null ? "" : spec.label);
            }
            if (extraUnits[i] != null) {
                extraUnits[i].setText(spec == null ? "" : spec.unit);
            }
            if (extraValues[i] != null) {
                // Values are cleared because the tile now shows a different channel than the one
                // its old value belonged to.
                GlassUi.setText(extraValues[i], "--");
            }
        }
    }

    /**
     * 应用/清除 AI 生成的局部皮肤。
     * 默认表盘隐藏而非销毁，清除时直接恢复。
     */
    void applyLayoutSkin(LayoutModel model) {
        // Null clears the skin. The host is only hidden, so the next skin reuses it, and the
        // default gauge comes back into view.
        if (model == null) {
            if (skinHost != null) skinHost.setVisibility(View.GONE);
            // Clearing this reference stops update from forwarding snapshots to the old board.
            skinBoard = null;
            gaugeCard.setVisibility(View.VISIBLE);
            statRow.setVisibility(View.VISIBLE);
            return;
        }
        // The host is created lazily on the first skin and stays in the view tree from then on.
        if (skinHost == null) {
            skinHost = GlassUi.vertical(getContext());
            // Inserting at the gauge card's index places the skin where the gauge was and pushes
            // the hidden card down. Math.max turns an index of -1 into position 0.
            int gaugeIndex = contentRoot.indexOfChild(gaugeCard);
            contentRoot.addView(skinHost, Math.max(0, gaugeIndex),
                    GlassUi.topMargin(GlassUi.matchWrap(), dp(12)));
        }
        // Each new skin rebuilds the host's children, so no views from a previous skin remain.
        skinHost.removeAllViews();
        skinHost.addView(buildSkinBar(model), GlassUi.matchWrap());
        // Rendering with lastSnapshot lets the skin show the latest readings right away instead of
        // waiting for the next update.
        skinBoard = LayoutRenderer.render(getContext(), model, lastSnapshot, false);
        skinHost.addView(skinBoard.root, GlassUi.topMargin(GlassUi.matchWrap(), dp(6)));
        skinHost.setVisibility(View.VISIBLE);
        // 皮肤自带仪表区，默认表盘让位（持有不销毁，清除时恢复）
        gaugeCard.setVisibility(View.GONE);
        statRow.setVisibility(View.GONE);
    }

    /** 当前皮肤条：显示皮肤名，并提供换回默认表盘的入口。 */
    private LinearLayout buildSkinBar(LayoutModel model) {
        // The bar's clear link does not reset anything itself; it only asks the listener through
        // onClearLayoutSkin.
        LinearLayout bar = GlassUi.horizontal(getContext());
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(11), dp(8), dp(11), dp(8));
        bar.setBackground(GlassUi.glass(getContext(), 3));
        bar.addView(GlassUi.text(getContext(), "AI 皮肤 · " + model.name, 11.5f, GlassUi.MUTED),
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView clear = GlassUi.text(getContext(), "换回默认表盘", 11, GlassUi.ACCENT);
        clear.setPadding(dp(8), 0, 0, 0);
        clear.setOnClickListener(v -> {
            if (listener != null) listener.onClearLayoutSkin();
        });
        bar.addView(clear, wrapWrap());
        return bar;
    }

    /** 当前是否正套着皮肤。 */
    boolean hasLayoutSkin() {
        // True only between a non-null and a null applyLayoutSkin call.
        return skinBoard != null;
    }

    void applySkin(PhoneDashboardSkin skin) {
        // A null skin is ignored, so the previously stored skin stays active.
        if (skin == null) return;
        activeSkin = skin;
        refreshBackground();
    }

    void setCustomBackground(Bitmap bitmap) {
        // The old bitmap is recycled only when it differs from the new one and has not been
        // recycled yet. Passing the same bitmap again keeps it usable, and callers must not draw
        // an old bitmap after it has been replaced.
        if (customBackground != null && customBackground != bitmap && !customBackground.isRecycled()) {
            customBackground.recycle();
        }
        // Null is allowed here; refreshBackground then falls back to the aurora backdrop.
        customBackground = bitmap;
        refreshBackground();
    }

    private void refreshBackground() {
        // A recycled bitmap counts as no bitmap and falls through to the default backdrop.
        if (customBackground != null && !customBackground.isRecycled()) {
            BitmapDrawable image = new BitmapDrawable(getResources(), customBackground);
            // FILL stretches the image to the view's bounds, whatever its aspect ratio.
            image.setGravity(android.view.Gravity.FILL);
            // The scrim is the theme background colour at alpha 190 of 255, about 75 percent, laid
            // over the photo so the text stays readable.
            ColorDrawable scrim = new ColorDrawable(
                    android.graphics.Color.argb(
                            190,
                            android.graphics.Color.red(GlassUi.BG),
                            android.graphics.Color.green(GlassUi.BG),
                            android.graphics.Color.blue(GlassUi.BG)));
            setBackground(new LayerDrawable(new Drawable[]{image, scrim}));
            return;
        }
        setBackground(GlassUi.aurora(getContext()));
    }

    /**
     * Initial dashboard skin, looked up by id before the constructor body runs.
     */
    private PhoneDashboardSkin activeSkin = PhoneDashboardSkin.fromId("track");
    private LinearLayout dataEntryRow;
    private LinearLayout aiJumpRow;

    void setListener(Listener listener) {
        this.listener = listener;
    }

    // ── 状态线：浅色圆点芯片 ──
    private LinearLayout buildLinkStrip(Context context) {
        // The whole strip is clickable and opens the connection page, whichever row part is
        // tapped.
        LinearLayout strip = GlassUi.vertical(context);
        strip.setPadding(dp(2), dp(6), dp(2), dp(6));
        LinearLayout row = GlassUi.horizontal(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        linkDot = new View(context);
        // The dot starts in the muted T3 colour; setConnectionStatus recolours it.
        linkDot.setBackground(GlassUi.rounded(context, GlassUi.T3, 0, 22));
        row.addView(linkDot, new LinearLayout.LayoutParams(dp(7), dp(7)));
        connectionStatus = GlassUi.text(context, "未连接", 11, GlassUi.T3);
        connectionStatus.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        LinearLayout.LayoutParams connectionParams = wrapWrap();
        connectionParams.leftMargin = dp(8);
        row.addView(connectionStatus, connectionParams);
        linkSource = GlassUi.text(context, "等待数据源", 11, GlassUi.T3);
        linkSource.setSingleLine(true);
        // A weighted, single-line source label takes the leftover width, which keeps the sequence
        // counter and the arrow at the right edge.
        LinearLayout.LayoutParams linkSourceParams = new LinearLayout.LayoutParams(0, -2, 1);
        linkSourceParams.leftMargin = dp(6);
        row.addView(linkSource, linkSourceParams);
        linkSeq = GlassUi.meta(context, "seq 0");
        row.addView(linkSeq, wrapWrap());
        TextView doc = GlassUi.text(context, "⇅", 11, GlassUi.T3);
        LinearLayout.LayoutParams docParams = wrapWrap();
        docParams.leftMargin = dp(5);
        row.addView(doc, docParams);
        strip.addView(row, GlassUi.matchWrap());
        linkNoteView = GlassUi.text(context, "", 10.5f, GlassUi.WARN);
        // Notes longer than two lines are cut off, which keeps the strip's height bounded.
        linkNoteView.setMaxLines(2);
        linkNoteView.setVisibility(View.GONE);
        LinearLayout.LayoutParams noteParams = GlassUi.matchWrap();
        noteParams.topMargin = dp(5);
        strip.addView(linkNoteView, noteParams);
        strip.setOnClickListener(v -> {
            if (listener != null) listener.onOpenConnection();
        });
        strip.setContentDescription("打开连接诊断，扫描并连接发射器");
        return strip;
    }

    /** 补充信号 4 宫格；值缺失时显示 "--"。 */
    private LinearLayout buildSignalGrid(Context context) {
        LinearLayout section = GlassUi.vertical(context);
        section.addView(SecondaryUi.sectionHeader(context, "补充信号", "4 项"), GlassUi.matchWrap());
        LinearLayout rowTop = GlassUi.horizontal(context);
        LinearLayout rowBottom = GlassUi.horizontal(context);
        // Tiles 0 and 1 fill the top row and tiles 2 and 3 the bottom row. Odd indexes, the
        // right-hand column, get the 9dp gap.
        for (int i = 0; i < extraKeys.length; i++) {
            LinearLayout tile = extraCell(context, i);
            LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(0, -2, 1);
            if (i % 2 == 1) {
                tileParams.leftMargin = dp(9);
            }
            if (i < 2) {
                rowTop.addView(tile, tileParams);
            } else {
                rowBottom.addView(tile, tileParams);
            }
        }
        section.addView(rowTop, GlassUi.topMargin(GlassUi.matchWrap(), dp(8)));
        section.addView(rowBottom, GlassUi.topMargin(GlassUi.matchWrap(), dp(9)));
        return section;
    }

    private LinearLayout extraCell(Context context, int index) {
        LinearLayout tile = GlassUi.vertical(context);
        tile.setPadding(dp(10), dp(9), dp(10), dp(9));
        tile.setBackground(GlassUi.glass(context, 3));
        // Labels and units start empty; applyExtraKeys fills them once it knows the channel for
        // each tile.
        extraLabels[index] = GlassUi.meta(context, "");
        tile.addView(extraLabels[index], wrapWrap());
        LinearLayout valueRow = GlassUi.horizontal(context);
        valueRow.setGravity(Gravity.BOTTOM);
        extraValues[index] = GlassUi.valueText(context, "--", 16, GlassUi.T1);
        valueRow.addView(extraValues[index], wrapWrap());
        extraUnits[index] = GlassUi.meta(context, "");
        LinearLayout.LayoutParams unitParams = wrapWrap();
        unitParams.leftMargin = dp(2);
        unitParams.bottomMargin = dp(2);
        valueRow.addView(extraUnits[index], unitParams);
        LinearLayout.LayoutParams valueRowParams = GlassUi.matchWrap();
        valueRowParams.topMargin = dp(3);
        tile.addView(valueRow, valueRowParams);
        return tile;
    }

    private static Double extraValue(TelemetrySnapshot snapshot, String key) {
        // A null snapshot or key gives null, which format turns into "--".
        if (snapshot == null || key == null) {
            return null;
        }
        // Maps a channel key to its snapshot field. Any key not listed here, such as a mistyped
        // one, also yields null, so the tile shows "--".
        switch (key) {
            case "fuel_level_percent":
                return snapshot.fuelLevelPercent;
            case "battery_voltage_v":
                return snapshot.batteryVoltageV;
            case "intake_air_temp_c":
                return snapshot.intakeAirTempC;
            case "throttle_position_percent":
                return snapshot.throttlePositionPercent;
            case "ev_soc_percent":
                return snapshot.evSocPercent;
            case "ev_range_km":
                return snapshot.evRangeKm;
            case "ev_soh_percent":
                return snapshot.evSohPercent;
            case "ev_battery_temp_c":
                return snapshot.evBatteryTempC;
            case "ev_motor_temp_c":
                return snapshot.evMotorTempC;
            case "ev_motor_rpm":
                return snapshot.evMotorRpm;
            case "coolant_temp_c":
                return snapshot.coolantTempC;
            default:
                return null;
        }
    }

    private LinearLayout buildAiStrip(Context context) {
        LinearLayout action = GlassUi.horizontal(context);
        action.setGravity(Gravity.CENTER_VERTICAL);
        action.setPadding(dp(11), dp(9), dp(11), dp(9));
        action.setBackground(GlassUi.glass(context, 3));
        LinearLayout labels = GlassUi.vertical(context);
        TextView title = GlassUi.text(context, "问 AI", 12.5f, GlassUi.TEXT);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        labels.addView(title, wrapWrap());
        aiScopeView = GlassUi.text(context, "本次发送：不发车辆数据（A3 未开启）", 11, GlassUi.T3);
        labels.addView(aiScopeView, wrapWrap());
        action.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        action.addView(GlassUi.text(context, "提问 ›", 11.5f, GlassUi.SPARK), wrapWrap());
        action.setOnClickListener(v -> { if (listener != null) listener.onOpenAi(); });
        // Called once aiScopeView exists, so the first text already reflects the saved consent
        // setting; lastSnapshot is still null at that point.
        refreshAiScope();
        return action;
    }

    /** 显示问 AI 时本次会发送多少通道读数。 */
    void refreshAiScope() {
        // Returns silently if called before buildAiStrip has created the label.
        if (aiScopeView == null) {
            return;
        }
        String text;
        int color;
        // Consent is checked first. With upload off, the label says nothing is sent, whatever
        // snapshot exists.
        if (!ConsentSettings.load(getContext()).uploadEnabled) {
            text = "本次发送：不发车辆数据（A3 未开启）";
            color = GlassUi.WARN;
        } else {
            Map<String, String> readings = lastSnapshot == null ? null : AIClient.readingsOf(lastSnapshot);
            // The count is the number of readings AIClient would take from the last snapshot; with
            // no snapshot it is 0 and the label turns to the warning colour.
            int count = readings == null ? 0 : readings.size();
            text = count == 0 ? "本次发送：0 通道（未连车）" : "本次发送：" + count + " 通道读数";
            color = count == 0 ? GlassUi.WARN : GlassUi.T3;
        }
        // Text and colour are written only when the text changes. Each text has one fixed colour,
        // so comparing the text is enough, and setText is skipped on every frame where nothing
        // changed.
        if (!text.contentEquals(aiScopeView.getText())) {
            aiScopeView.setText(text);
            aiScopeView.setTextColor(color);
        }
    }

    private LinearLayout buildDataEntry(Context context) {
        LinearLayout row = GlassUi.horizontal(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(11), dp(10), dp(11), dp(10));
        row.setBackground(GlassUi.glass(context, 3));

        LinearLayout labels = GlassUi.vertical(context);
        labels.addView(GlassUi.text(context, "数据总览", 13, GlassUi.TEXT), wrapWrap());
        labels.addView(GlassUi.text(
                context,
                SessionChannels.ALL.length + " 通道 · 来源标记 · 自定义 PID",
                11,
                GlassUi.T3), wrapWrap());
        row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(GlassUi.text(context, "›", 16, GlassUi.T3), wrapWrap());
        row.setOnClickListener(v -> {
            if (listener != null) listener.onOpenSecondary(SecondaryPage.DATA);
        });
        return row;
    }

    /** 「声浪 · 记录 · 圈速」三卡——扩展功能入口。 */
    private LinearLayout buildEntryCards(Context context) {
        LinearLayout section = GlassUi.vertical(context);
        section.addView(SecondaryUi.sectionHeader(context, "扩展", "百宝箱 › 赛道"), GlassUi.matchWrap());
        LinearLayout cardRow = GlassUi.horizontal(context);
        // Three equal-weight cards. Only the second and third get a left margin, so the first sits
        // flush with the section edge.
        LinearLayout.LayoutParams card1 = new LinearLayout.LayoutParams(0, -2, 1);
        cardRow.addView(entryCard(context, "声浪", "转速驱动", SecondaryPage.SOUND), card1);
        LinearLayout.LayoutParams card2 = new LinearLayout.LayoutParams(0, -2, 1);
        card2.leftMargin = dp(9);
        cardRow.addView(entryCard(context, "记录", "数据回放", SecondaryPage.RECORDING), card2);
        LinearLayout.LayoutParams card3 = new LinearLayout.LayoutParams(0, -2, 1);
        card3.leftMargin = dp(9);
        cardRow.addView(entryCard(context, "圈速", "GPS 计时", SecondaryPage.LAP), card3);
        section.addView(cardRow, GlassUi.topMargin(GlassUi.matchWrap(), dp(8)));
        return section;
    }

    private LinearLayout entryCard(Context context, String title, String subtitle, SecondaryPage page) {
        LinearLayout card = GlassUi.vertical(context);
        card.setPadding(dp(11), dp(11), dp(11), dp(11));
        card.setBackground(GlassUi.glass(context, 3));
        card.addView(GlassUi.text(context, title, 13, GlassUi.TEXT), wrapWrap());
        LinearLayout.LayoutParams subParams = wrapWrap();
        subParams.topMargin = dp(3);
        card.addView(GlassUi.text(context, subtitle, 11, GlassUi.T3), subParams);
        // Each card keeps its own page value and forwards it when tapped.
        card.setOnClickListener(v -> {
            if (listener != null) listener.onOpenSecondary(page);
        });
        return card;
    }

    private static LinearLayout.LayoutParams wrapWrap() {
        return new LinearLayout.LayoutParams(-2, -2);
    }

    void setConnectionStatus(String text, int statusColor) {
        // Plain RED is swapped for the theme's BAD colour; every other colour passes through
        // unchanged.
        int color = statusColor == GlassUi.RED ? GlassUi.BAD : statusColor;
        if (connectionStatus != null) {
            GlassUi.setText(connectionStatus, text);
            connectionStatus.setTextColor(color);
        }
        // 圆点颜色表示连接状态
        if (linkDot != null) {
            // A new rounded drawable is built on every call instead of changing the existing one's
            // tint.
            linkDot.setBackground(GlassUi.rounded(getContext(), color, 0, 4));
        }
        // The note is pulled again on every status change, so a status update also refreshes or
        // hides the warning line.
        if (listener != null) setLinkNote(listener.linkNote());
    }

    /** 显示连接备注；为空时隐藏。 */
    void setLinkNote(String note) {
        if (linkNoteView == null) return;
        // Null, empty or whitespace-only notes all hide the line.
        if (note == null || note.trim().isEmpty()) {
            linkNoteView.setVisibility(View.GONE);
        } else {
            GlassUi.setText(linkNoteView, note);
            linkNoteView.setVisibility(View.VISIBLE);
            // The layout is requested again because the note can grow from one to two lines and
            // change the strip's height.
            linkNoteView.requestLayout();
        }
    }

    private String vehicleSummary() {
        // Values come from the saved UploadConfig at the time of the call.
        UploadConfig cfg = UploadConfig.load(getContext());
        // Without a brand the summary reads 车型未识别 and the model is ignored. A brand without a
        // model gives the brand alone, for example "A · 未标注" when no powertrain is saved either.
        String brand = cfg.vehicleBrand == null ? "车型未识别"
                : cfg.vehicleModel == null ? cfg.vehicleBrand : cfg.vehicleBrand + " " + cfg.vehicleModel;
        return brand + " · " + (cfg.vehiclePowertrain == null ? "未标注" : cfg.vehiclePowertrain);
    }

    void update(TelemetrySnapshot s) {
        // Stored before refreshAiScope so the channel count reflects this snapshot and not the
        // previous one.
        lastSnapshot = s;
        // 快照变化后同步刷新 AI 发送范围
        refreshAiScope();

        // The skin is forwarded every snapshot, null included, before the default widgets are
        // updated.
        if (skinBoard != null) {
            skinBoard.update(s);
        }
        // A null snapshot resets every widget to its empty state and shows the connection guide.
        if (s == null) {
            gauge.setSpeed(null);
            gauge.setRpm(null);
            gauge.setGear("");
            GlassUi.setText(coolantReadout, "--");
            GlassUi.setText(oilReadout, "--");
            GlassUi.setText(loadValue, "--");
            for (int i = 0; i < extraValues.length; i++) {
                GlassUi.setText(extraValues[i], "--");
            }
            GlassUi.setText(linkSource, "等待数据源");
            GlassUi.setText(linkSeq, "seq 0");
            tyreAlert(null);
            setEmptyGuideVisible(true);
            // Zeroing the bar before hiding it means no stale level shows when it reappears.
            shiftBar.set(0, false);
            shiftBar.setVisibility(View.GONE);
            return;
        }

        gauge.setSpeed(s.speedKph);
        gauge.setRpm(s.rpm);
        // For example rpm 6000 gives 6000 / 8000 = 0.75; a missing rpm gives 0 and hides the bar
        // on the next line.
        shiftBar.set(s.rpm == null ? 0 : s.rpm / RPM_MAX, true);
        shiftBar.setVisibility(s.rpm == null ? View.GONE : View.VISIBLE);
        String gear = gearText(s.gear);
        // The "--" placeholder becomes an empty string, so an unknown gear leaves the ring's gear
        // spot blank.
        gauge.setGear("--".equals(gear) ? "" : gear);

        // Which fields fill the three slots depends on the powertrain last set, matching the
        // labels setPowertrain chose.
        if (powertrain == Powertrain.ELECTRIC) {
            GlassUi.setText(coolantReadout, format(s.evBatteryTempC, 0));
            GlassUi.setText(oilReadout, format(s.evSocPercent, 0));
            GlassUi.setText(loadValue, format(s.evRangeKm, 0));
        } else {
            GlassUi.setText(coolantReadout, format(s.coolantTempC, 0));
            // Battery-equipped, non-electric powertrains show state of charge in the middle slot
            // in place of oil pressure.
            if (powertrain.hasBattery()) {
                GlassUi.setText(oilReadout, format(s.evSocPercent, 0));
            } else {
                // 燃油车/未知：显示机油压力状态
                GlassUi.setText(oilReadout, oilPressureShort(s.oilPressureState()));
            }
            GlassUi.setText(loadValue, format(s.engineLoadPercent, 0));
        }
        // Each tile reads the key currently mapped to it and formats it with that channel's digit
        // count, or 0 decimals when the key has no spec.
        for (int i = 0; i < extraValues.length; i++) {
            String key = extraKeys[i];
            ChannelContract.Spec spec = ChannelContract.byKey(key);
            // For example, a spec with 1 digit and a value of 12.345 shows "12.3".
            GlassUi.setText(extraValues[i], format(extraValue(s, key), spec == null ? 0 : spec.digits));
        }
        GlassUi.setText(linkSource, sourceText(s.source));
        GlassUi.setText(linkSeq, "seq " + s.sequence);
        tyreAlert(s);
        setEmptyGuideVisible(false);
    }

    /**
     * Final fields assigned in the constructor. They are declared here, near tyreAlert, the method
     * that uses them.
     */
    private final LinearLayout alertRow;
    private final TextView alertText;

    /** 胎压低于低压/偏低阈值时，提示第一只出问题的轮胎。 */
    private void tyreAlert(TelemetrySnapshot snapshot) {
        // With no snapshot the banner is hidden, never left showing an old message.
        if (snapshot == null) {
            alertRow.setVisibility(View.GONE);
            return;
        }
        Double[] pressures = {snapshot.tyrePressureFlBar, snapshot.tyrePressureFrBar,
                snapshot.tyrePressureRlBar, snapshot.tyrePressureRrBar};
        // A missing threshold becomes 0, and a 0 threshold turns that check off in the comparison
        // below.
        double low = snapshot.tyrePressureLowBar == null ? 0 : snapshot.tyrePressureLowBar;
        double warn = snapshot.tyrePressureWarnBar == null ? 0 : snapshot.tyrePressureWarnBar;
        String message = null;
        // The loop stops at the first tyre that yields a message, so only one tyre is reported
        // even when several are low.
        for (int i = 0; i < 4 && message == null; i++) {
            Double value = pressures[i];
            // Missing or non-positive readings are skipped and treated as no data, not as a flat
            // tyre.
            if (value == null || value <= 0) continue;
            // Bar to kPa: 2.05 bar rounds to 205 kPa.
            int kpa = (int) Math.round(value * 100.0);
            // The low threshold is checked before the warning one. With low 1.8 and warn 2.2, 2.0
            // bar is 偏低 and 1.7 bar is 低压.
            String level = low > 0 && value < low ? "低压" : warn > 0 && value < warn ? "偏低" : null;
            if (level == null) continue;
            message = TYRE_LABELS[i] + " " + kpa + " kPa " + level
                    + "，建议补气至 " + Math.round(warn > 0 ? warn * 100.0 : 230) + "";
        }
        if (message == null) {
            alertRow.setVisibility(View.GONE);
        } else {
            GlassUi.setText(alertText, message);
            alertRow.setVisibility(View.VISIBLE);
        }
    }

    void setEmptyGuideVisible(boolean visible) {
        // Public so the host can also show or hide the guide without sending a snapshot.
        emptyGuide.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** 挡位编码转显示文本：0–6 为 --/P/R/N/D/S/M，7–16 为 1–10 挡。 */
    static String gearText(Integer value) {
        // Null, negative codes and codes above 16 all map to "--".
        if (value == null) {
            return "--";
        }
        String[] gears = {"--", "P", "R", "N", "D", "S", "M"};
        if (value >= 0 && value < gears.length) {
            return gears[value];
        }
        // Codes 7 to 16 are numbered gears: code 9 gives "3" and code 16 gives "10".
        if (value >= 7 && value <= 16) {
            return Integer.toString(value - 6);
        }
        return "--";
    }

    static String format(Double value, int digits) {
        // NaN and infinity are treated like missing values, so no "NaN" or "Infinity" text reaches
        // the screen.
        if (value == null || value.isNaN() || value.isInfinite()) {
            return "--";
        }
        // 0 and 1 select matching precision; any other value, including negative or larger ones,
        // falls back to two decimals.
        String pattern = digits == 0 ? "%.0f" : digits == 1 ? "%.1f" : "%.2f";
        // Locale.US keeps a dot as the decimal separator whatever the device language is;
        // format(21.456, 1) gives "21.5".
        return String.format(Locale.US, pattern, value);
    }

    static String oilPressureText(TelemetrySnapshot.OilPressureState state) {
        // Longer wording of the oil pressure state; null or any other state gives "--".
        if (state == TelemetrySnapshot.OilPressureState.LOW) {
            return "低压";
        }
        if (state == TelemetrySnapshot.OilPressureState.NORMAL) {
            return "正常压力";
        }
        return "--";
    }

    private static String oilPressureShort(TelemetrySnapshot.OilPressureState state) {
        // Short form for the narrow stat column; null or any other state gives "--", as in the
        // long form.
        if (state == TelemetrySnapshot.OilPressureState.LOW) {
            return "低压";
        }
        if (state == TelemetrySnapshot.OilPressureState.NORMAL) {
            return "正常";
        }
        return "--";
    }

    private static String sourceText(Integer value) {
        String[] labels = {"未知", "标准 OBD", "车型 OBD", "原生 CAN", "模拟器", "远端协议"};
        // Codes 0 to 5 index the label table, for example 3 gives 原生 CAN. Null, negative or larger
        // codes give 未知.
        return value == null || value < 0 || value >= labels.length
                ? "未知"
                : labels[value];
    }

    private int dp(float value) {
        // Converts using the current context's display density, through GlassUi.
        return GlassUi.dp(getContext(), value);
    }

    /** 空操作：主页不展示链路指标。 */
    void updateLinkMetrics(long elapsedMs, double rawDisplay, double processedDisplay,
                           long stageDelayMs, String routeLabel, long pressureInputs) {
    }
}
