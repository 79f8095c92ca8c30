/*
 * Builds a scrolling health page for a connected ring and keeps its labels, charts and button
 * states matched to state pushed in from outside. The constructor lays out fixed cards for current
 * heart rate, heart-rate trend, blood oxygen, stress, background monitoring, and activity and
 * sleep. It keeps a reference to every widget that is later rewritten. Callers feed the page
 * through the set* methods, each of which stores a flag or value and then reruns
 * updateHealthBadge, updateActionTitles and/or updateControls, so button enablement is always
 * recomputed from the stored flags rather than patched one button at a time. Clicks flow back out
 * only through the three optional listener interfaces, and the sample-time labels only ever move
 * forward in time.
 */
package com.lantaza.s1;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fill-viewport is turned on so the single content column stretches to the screen height when it
 * is short. Every public method writes straight into child views, so, as with any Android view,
 * calls belong on the thread that owns this view.
 */
final class RingPageView extends ScrollView {
    /**
     * Main user actions. Each click handler in the constructor calls exactly one method here and
     * does nothing when no listener has been set.
     */
    interface Listener {
        void onCycleHistoryRange();
        void onCycleActivitySleepRange();
        void onToggleRingMode();
        void onToggleRingMeasurement();
        void onDisconnectRing();
        /**
         * Called from the two single-measurement buttons, with BLOOD_OXYGEN or STRESS.
         */
        void onMeasureVital(WearableVitalSample.Type type);
        void onSyncRingHistory();
        void onSyncActivityAndSleep();
        void onOpenRingSettings();
    }

    /**
     * Set separately from Listener. When it is absent, requestVitalMonitoring shows a notice in
     * the vital status line instead of calling out.
     */
    interface VitalMonitoringListener {
        void onToggleVitalMonitoring(WearableVitalSample.Type type);
    }

    /**
     * onRequestBackgroundMonitoring receives the wanted new state, which is the inverse of the
     * current flag. When that state means enabling, it is reached only after the consent checkbox
     * is ticked.
     */
    interface BackgroundMonitoringListener {
        void onRequestBackgroundMonitoring(boolean enable);
        void onRequestBackgroundPowerProtection();
    }

    /**
     * Fixed accent colours for values and buttons. The SOFT_* fills back badges and the heart-rate
     * alert box.
     */
    private static final int HEART_RED = Color.rgb(0xD9, 0x1E, 0x12);
    private static final int HEALTH_BLUE = Color.rgb(0xC8, 0x15, 0x0B);
    private static final int SOFT_BLUE = Color.rgb(0xF1, 0xEE, 0xE7);
    private static final int SOFT_RED = Color.rgb(0xFA, 0xEE, 0xEC);
    private static final int SOFT_GREEN = Color.rgb(0xF1, 0xEE, 0xE7);

    /**
     * Widget references captured during construction, so that the set* methods can rewrite text,
     * colour and enablement without searching the view tree.
     */
    private final TextView healthBadge;
    private final LinearLayout connectedRingBar;
    private final TextView connectedRingName;
    private final TextView heartRateValue;
    private final TextView heartRateReferenceValue;
    private final TextView heartRateSampleTimeValue;
    private final TextView heartRateAlertValue;
    private final TextView forwardValue;
    private final Button modeButton;
    private final Button measurementButton;
    private final Button rangeButton;
    private final TextView historyCountValue;
    private final HeartRateChartView chartView;
    private final TextView minimumValue;
    private final TextView averageValue;
    private final TextView maximumValue;
    private final TextView recordCountValue;
    private final Button historyButton;
    private final TextView bloodOxygenValue;
    private final TextView bloodOxygenSampleTimeValue;
    private final Button bloodOxygenButton;
    private final Button bloodOxygenMonitoringButton;
    private final TextView bloodOxygenMonitoringValue;
    private final VitalTrendChartView bloodOxygenChartView;
    private final TextView stressValue;
    private final TextView stressSampleTimeValue;
    private final Button stressButton;
    private final Button stressMonitoringButton;
    private final TextView stressMonitoringValue;
    private final TextView vitalStatusValue;
    private final VitalTrendChartView stressChartView;
    private final CheckBox backgroundMonitoringConsent;
    private final TextView backgroundMonitoringStatusValue;
    private final TextView backgroundPowerProtectionValue;
    private final Button backgroundPowerProtectionButton;
    private final Button backgroundMonitoringButton;
    private final Button activitySleepRangeButton;
    private final TextView activityValue;
    private final TextView sleepValue;
    private final TextView activitySleepStatusValue;
    private final Button activitySleepButton;

    /**
     * Optional callbacks that stay null until their setter runs. Every click path checks for null
     * before calling.
     */
    private Listener listener;
    private VitalMonitoringListener vitalMonitoringListener;
    private BackgroundMonitoringListener backgroundMonitoringListener;
    /**
     * Normalised model name written by setRingModel. It starts at the auto-detect label.
     */
    private String selectedModelTitle = "自动识别";
    /**
     * Caption shown after the mode prefix on modeButton. setMode replaces it, turning null or
     * blank input into "--".
     */
    private String modeTitle = "常规模式";
    /**
     * Derived from modeTitle in setMode. While it is true, single measurement and interval
     * monitoring are disabled, and the monitoring buttons switch to the 30-minute racing caption.
     */
    private boolean racingMode;
    private boolean measuring;
    /**
     * operationInFlight blocks almost every action. vitalOperationInFlight only blocks starting a
     * measurement or toggling interval monitoring; it does not block the stop path of the
     * measurement button.
     */
    private boolean operationInFlight;
    private boolean vitalOperationInFlight;
    private boolean connected;
    private boolean sdkAvailable;
    private boolean bloodOxygenMonitoring;
    private boolean stressMonitoring;
    private boolean backgroundMonitoring;
    private boolean bloodOxygenMonitoringAvailable;
    private boolean stressMonitoringAvailable;
    /**
     * Newest sample times already shown, in epoch milliseconds. Zero means nothing has been shown
     * yet. The update*SampleTime helpers compare against these values so older data never replaces
     * a newer label.
     */
    private long heartRateSampleTimeMs;
    private long bloodOxygenSampleTimeMs;
    private long stressSampleTimeMs;

    RingPageView(Context context) {
        super(context);
        setFillViewport(true);
        setBackground(GlassUi.aurora(getContext()));
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);

        // ScrollView takes a single direct child, so every section below is added to this column
        // instead of to the view itself.
        LinearLayout content = GlassUi.vertical(context);
        content.setPadding(dp(16), dp(18), dp(16), dp(28));
        addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout header = GlassUi.horizontal(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = GlassUi.largeTitle(context, "健康监测");
        header.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
        // Starts in the idle style. updateHealthBadge restyles it as background monitoring and
        // measuring change.
        healthBadge = badge("未开始", GlassUi.MUTED, GlassUi.SURFACE_STRONG);
        header.addView(healthBadge, wrap());
        content.addView(header, GlassUi.matchWrap());

        // Bar naming the connected ring. It is added hidden (see below) and becomes visible only
        // when setConnectedRing receives a non-blank name.
        connectedRingBar = GlassUi.horizontal(context);
        connectedRingBar.setGravity(Gravity.CENTER_VERTICAL);
        connectedRingBar.setPadding(dp(12), 0, dp(4), 0);
        connectedRingBar.setBackground(GlassUi.rounded(context, GlassUi.SURFACE, GlassUi.BORDER, 10));
        connectedRingName = GlassUi.text(context, "", 13, GlassUi.TEXT);
        connectedRingBar.addView(connectedRingName, new LinearLayout.LayoutParams(0, dp(44), 1));
        Button disconnectButton = GlassUi.button(context, "断开");
        disconnectButton.setTextColor(GlassUi.RED);
        disconnectButton.setTextSize(13);
        disconnectButton.setBackground(GlassUi.rounded(context, GlassUi.SURFACE, 0, 8));
        disconnectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onDisconnectRing();
            }
        });
        connectedRingBar.addView(disconnectButton, new LinearLayout.LayoutParams(dp(64), dp(40)));
        LinearLayout.LayoutParams connectedRingBarParams = GlassUi.matchWrap();
        connectedRingBarParams.topMargin = dp(8);
        connectedRingBar.setVisibility(android.view.View.GONE);
        content.addView(connectedRingBar, connectedRingBarParams);

        // The hint is itself clickable and asks the listener to open ring settings. It has no
        // separate button.
        TextView settingsHint = GlassUi.text(context,
                "添加设备请前往 设置 > 指环连接", 13, HEALTH_BLUE);
        settingsHint.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        settingsHint.setGravity(Gravity.CENTER);
        settingsHint.setMinHeight(dp(44));
        settingsHint.setBackground(GlassUi.rounded(context, GlassUi.SURFACE, HEALTH_BLUE, 10));
        settingsHint.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onOpenRingSettings();
            }
        });
        LinearLayout.LayoutParams settingsLp = GlassUi.matchWrap();
        settingsLp.topMargin = dp(4);
        settingsLp.bottomMargin = dp(16);
        content.addView(settingsHint, settingsLp);

        LinearLayout heartSection = card();
        LinearLayout heartTitle = GlassUi.horizontal(context);
        heartTitle.setGravity(Gravity.CENTER_VERTICAL);
        heartTitle.addView(GlassUi.heading(context, "当前心率", 19),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(34)));
        heartSection.addView(heartTitle, GlassUi.matchWrap());

        LinearLayout heartRow = GlassUi.horizontal(context);
        heartRow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        heartRow.setPadding(0, dp(18), 0, 0);
        // Large readout that starts as "--" and is rewritten by setHeartRate. Single-line mode
        // keeps a three-digit value from wrapping under the unit.
        heartRateValue = GlassUi.heading(context, "--", 54);
        heartRateValue.setTextColor(HEART_RED);
        heartRateValue.setIncludeFontPadding(false);
        heartRateValue.setSingleLine(true);
        heartRow.addView(heartRateValue, wrap());
        TextView unit = GlassUi.text(context, "BPM", 18, GlassUi.TEXT);
        unit.setPadding(dp(7), 0, 0, dp(7));
        heartRow.addView(unit, wrap());
        heartSection.addView(heartRow, GlassUi.matchWrap());
        heartRateReferenceValue = GlassUi.text(context, "等待有效心率数据", 12, GlassUi.MUTED);
        heartRateReferenceValue.setGravity(Gravity.CENTER);
        heartRateReferenceValue.setPadding(0, dp(5), 0, dp(18));
        heartSection.addView(heartRateReferenceValue, GlassUi.matchWrap());
        heartRateSampleTimeValue = sampleTimeValue();
        heartRateSampleTimeValue.setGravity(Gravity.CENTER);
        heartRateSampleTimeValue.setPadding(0, 0, 0, dp(8));
        heartSection.addView(heartRateSampleTimeValue, GlassUi.matchWrap());
        // Matches the text that setHeartRateAlert restores when no alert is active, so the card
        // looks the same before and after an alert clears.
        heartRateAlertValue = GlassUi.text(context, "心率预警：未触发（监测模式连续 3 次低于 50 或高于 120 BPM）", 12, GlassUi.MUTED);
        heartRateAlertValue.setGravity(Gravity.CENTER);
        heartRateAlertValue.setMaxLines(2);
        heartRateAlertValue.setPadding(dp(10), dp(8), dp(10), dp(8));
        heartRateAlertValue.setBackground(GlassUi.rounded(context, GlassUi.SURFACE_STRONG, 0, 8));
        heartSection.addView(heartRateAlertValue, GlassUi.matchWrap());

        addDivider(heartSection);
        LinearLayout callbackRow = GlassUi.horizontal(context);
        callbackRow.setGravity(Gravity.CENTER_VERTICAL);
        callbackRow.addView(GlassUi.text(context, "真实指环回调", 12, GlassUi.MUTED),
                new LinearLayout.LayoutParams(0, dp(36), 1));
        // Forwarding status, written by setHeartRate and by setBridgeState.
        forwardValue = GlassUi.text(context, "未转发", 12, GlassUi.MUTED);
        forwardValue.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        callbackRow.addView(forwardValue, new LinearLayout.LayoutParams(0, dp(36), 1));
        heartSection.addView(callbackRow, GlassUi.matchWrap());

        LinearLayout heartActions = GlassUi.horizontal(context);
        heartActions.setGravity(Gravity.CENTER_VERTICAL);
        // Its caption is rebuilt from modeTitle by updateActionTitles.
        modeButton = outlineButton("模式：常规模式", HEALTH_BLUE);
        modeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onToggleRingMode();
            }
        });
        heartActions.addView(modeButton, new LinearLayout.LayoutParams(0, dp(46), 1));
        // updateActionTitles is not called in the constructor, so this starting caption stays
        // until the first call to setMode, setMeasurement, setOperationInFlight,
        // setVitalMonitoringState or setBackgroundMonitoringState.
        measurementButton = primaryButton("开始测量", HEALTH_BLUE);
        measurementButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onToggleRingMeasurement();
            }
        });
        LinearLayout.LayoutParams measurementParams =
                new LinearLayout.LayoutParams(0, dp(46), 1);
        measurementParams.leftMargin = dp(8);
        heartActions.addView(measurementButton, measurementParams);
        heartSection.addView(heartActions, top(dp(12)));
        content.addView(heartSection, top(dp(14)));

        LinearLayout trendSection = card();
        LinearLayout trendHeader = GlassUi.horizontal(context);
        trendHeader.setGravity(Gravity.CENTER_VERTICAL);
        trendHeader.addView(GlassUi.heading(context, "心率趋势", 19),
                new LinearLayout.LayoutParams(0, dp(42), 1));
        // setHistory replaces this caption with the title of the selected range.
        rangeButton = outlineButton("最近100条", HEALTH_BLUE);
        rangeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onCycleHistoryRange();
            }
        });
        trendHeader.addView(rangeButton, new LinearLayout.LayoutParams(dp(118), dp(36)));
        trendSection.addView(trendHeader, GlassUi.matchWrap());

        historyCountValue = GlassUi.text(context, "暂无本地心率记录", 12, GlassUi.MUTED);
        historyCountValue.setPadding(0, 0, 0, dp(10));
        trendSection.addView(historyCountValue, GlassUi.matchWrap());
        // Receives its records only through setHistory.
        chartView = new HeartRateChartView(context);
        trendSection.addView(chartView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(222)));

        addDivider(trendSection);
        LinearLayout statistics = GlassUi.horizontal(context);
        statistics.setPadding(0, dp(13), 0, 0);
        // Each statistic cell has layout weight 1, so the four cells split the row evenly. Each
        // call returns the value TextView that setHistory later fills.
        minimumValue = addStatistic(statistics, "最低", GlassUi.BLUE);
        averageValue = addStatistic(statistics, "平均", HEART_RED);
        maximumValue = addStatistic(statistics, "最高", GlassUi.AMBER);
        recordCountValue = addStatistic(statistics, "记录", GlassUi.MINT);
        trendSection.addView(statistics, GlassUi.matchWrap());
        historyButton = outlineButton("同步指环历史", HEALTH_BLUE);
        historyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onSyncRingHistory();
            }
        });
        trendSection.addView(historyButton, top(dp(12)));
        content.addView(trendSection, top(dp(14)));

        content.addView(GlassUi.heading(context, "生命体征", 19), top(dp(22)));
        TextView vitalIntro = GlassUi.text(context,
                "常规模式可按设定间隔发起真实单次测量；赛车模式心率持续，血氧和压力各每 30 分钟测量。", 12, GlassUi.MUTED);
        vitalIntro.setPadding(0, dp(4), 0, dp(2));
        vitalIntro.setMaxLines(2);
        content.addView(vitalIntro, GlassUi.matchWrap());

        // vitalCard builds the card with a range badge in its header. addVitalReading appends the
        // big reading row and returns its value TextView, which setVital updates.
        LinearLayout oxygenSection = vitalCard(WearableVitalSample.Type.BLOOD_OXYGEN, HEALTH_BLUE, "%");
        bloodOxygenValue = addVitalReading(oxygenSection, "血氧", HEALTH_BLUE, "%");
        bloodOxygenSampleTimeValue = sampleTimeValue();
        oxygenSection.addView(bloodOxygenSampleTimeValue, GlassUi.matchWrap());
        LinearLayout oxygenActions = GlassUi.horizontal(context);
        bloodOxygenButton = primaryButton("测量血氧", HEALTH_BLUE);
        bloodOxygenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onMeasureVital(WearableVitalSample.Type.BLOOD_OXYGEN);
            }
        });
        oxygenActions.addView(bloodOxygenButton,
                new LinearLayout.LayoutParams(0, dp(44), 1));
        // Unlike the measure button, this goes through requestVitalMonitoring, which falls back to
        // an in-page notice when no VitalMonitoringListener is set.
        bloodOxygenMonitoringButton = outlineButton("按间隔监测", HEALTH_BLUE);
        bloodOxygenMonitoringButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                requestVitalMonitoring(WearableVitalSample.Type.BLOOD_OXYGEN);
            }
        });
        addActionWithMargin(oxygenActions, bloodOxygenMonitoringButton);
        oxygenSection.addView(oxygenActions, GlassUi.matchWrap());
        bloodOxygenMonitoringValue = GlassUi.text(context, "间隔监测未启用", 12, GlassUi.MUTED);
        bloodOxygenMonitoringValue.setPadding(0, dp(8), 0, dp(8));
        oxygenSection.addView(bloodOxygenMonitoringValue, GlassUi.matchWrap());
        bloodOxygenChartView = new VitalTrendChartView(
                context, WearableVitalSample.Type.BLOOD_OXYGEN, HEALTH_BLUE);
        oxygenSection.addView(bloodOxygenChartView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(164)));
        content.addView(oxygenSection, top(dp(12)));

        LinearLayout stressSection = vitalCard(WearableVitalSample.Type.STRESS, GlassUi.AMBER, "");
        stressValue = addVitalReading(stressSection, "压力", GlassUi.AMBER, "");
        stressSampleTimeValue = sampleTimeValue();
        stressSection.addView(stressSampleTimeValue, GlassUi.matchWrap());
        LinearLayout stressActions = GlassUi.horizontal(context);
        stressButton = primaryButton("测量压力", HEALTH_BLUE);
        stressButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onMeasureVital(WearableVitalSample.Type.STRESS);
            }
        });
        stressActions.addView(stressButton,
                new LinearLayout.LayoutParams(0, dp(44), 1));
        stressMonitoringButton = outlineButton("按间隔监测", HEALTH_BLUE);
        stressMonitoringButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                requestVitalMonitoring(WearableVitalSample.Type.STRESS);
            }
        });
        addActionWithMargin(stressActions, stressMonitoringButton);
        stressSection.addView(stressActions, GlassUi.matchWrap());
        stressMonitoringValue = GlassUi.text(context, "间隔监测未启用", 12, GlassUi.MUTED);
        stressMonitoringValue.setPadding(0, dp(8), 0, dp(8));
        stressSection.addView(stressMonitoringValue, GlassUi.matchWrap());
        // One status line is shared by blood oxygen and stress. It sits in the stress card, and
        // setVital, setVitalOperationInFlight and requestVitalMonitoring all write to it.
        vitalStatusValue = GlassUi.text(context, "连接后可开始血氧或压力测量", 12, GlassUi.MUTED);
        vitalStatusValue.setPadding(0, dp(2), 0, dp(8));
        vitalStatusValue.setMaxLines(2);
        stressSection.addView(vitalStatusValue, GlassUi.matchWrap());
        stressChartView = new VitalTrendChartView(
                context, WearableVitalSample.Type.STRESS, GlassUi.AMBER);
        stressSection.addView(stressChartView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(164)));
        content.addView(stressSection, top(dp(12)));

        LinearLayout backgroundSection = card();
        backgroundSection.addView(GlassUi.heading(context, "后台监测提示", 19),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(34)));
        TextView backgroundHint = GlassUi.text(context,
                "启用后会保持蓝牙连接、显示常驻通知并增加手机与指环耗电。请在停车后设置；健康数据仅供参考，身体不适或异常请及时就医。",
                12, GlassUi.MUTED);
        backgroundHint.setMaxLines(4);
        backgroundHint.setPadding(0, dp(3), 0, dp(8));
        backgroundSection.addView(backgroundHint, GlassUi.matchWrap());
        // Must be ticked before requestBackgroundMonitoring will ask to enable.
        // setBackgroundMonitoringState also sets its checked state to match the reported state.
        backgroundMonitoringConsent = new CheckBox(context);
        backgroundMonitoringConsent.setText("我已阅读并理解安全与能耗影响");
        backgroundMonitoringConsent.setTextColor(GlassUi.TEXT);
        backgroundMonitoringConsent.setTextSize(12);
        backgroundMonitoringConsent.setPadding(0, 0, 0, dp(4));
        backgroundSection.addView(backgroundMonitoringConsent, GlassUi.matchWrap());
        backgroundMonitoringStatusValue = GlassUi.text(context, "后台监测未启用", 12, GlassUi.MUTED);
        backgroundMonitoringStatusValue.setPadding(0, 0, 0, dp(8));
        backgroundSection.addView(backgroundMonitoringStatusValue, GlassUi.matchWrap());
        backgroundPowerProtectionValue = GlassUi.text(context, "系统后台保护：正在检查", 12, GlassUi.MUTED);
        backgroundPowerProtectionValue.setMaxLines(2);
        backgroundPowerProtectionValue.setPadding(0, 0, 0, dp(8));
        backgroundSection.addView(backgroundPowerProtectionValue, GlassUi.matchWrap());
        // setBackgroundPowerProtection hides this button once protection is reported as in place.
        backgroundPowerProtectionButton = outlineButton("设置后台保护", HEALTH_BLUE);
        backgroundPowerProtectionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (backgroundMonitoringListener != null) backgroundMonitoringListener.onRequestBackgroundPowerProtection();
            }
        });
        backgroundSection.addView(backgroundPowerProtectionButton, GlassUi.matchWrap());
        // Toggles background monitoring through requestBackgroundMonitoring, which applies the
        // consent gate.
        backgroundMonitoringButton = outlineButton("启用后台间隔监测", HEALTH_BLUE);
        backgroundMonitoringButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                requestBackgroundMonitoring();
            }
        });
        backgroundSection.addView(backgroundMonitoringButton, GlassUi.matchWrap());
        content.addView(backgroundSection, top(dp(14)));

        LinearLayout activitySection = card();
        LinearLayout activityTitle = GlassUi.horizontal(context);
        activityTitle.setGravity(Gravity.CENTER_VERTICAL);
        activityTitle.addView(GlassUi.heading(context, "活动与睡眠", 19),
                new LinearLayout.LayoutParams(0, dp(40), 1));
        // setActivitySleepHistory replaces this caption with the selected range title.
        activitySleepRangeButton = outlineButton("今天", HEALTH_BLUE);
        activitySleepRangeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onCycleActivitySleepRange();
            }
        });
        activityTitle.addView(activitySleepRangeButton,
                new LinearLayout.LayoutParams(dp(92), dp(36)));
        activitySection.addView(activityTitle, GlassUi.matchWrap());

        activityValue = GlassUi.text(context, "活动：暂无本地记录", 13, GlassUi.TEXT);
        activityValue.setPadding(0, dp(4), 0, dp(5));
        activitySection.addView(activityValue, GlassUi.matchWrap());
        sleepValue = GlassUi.text(context, "睡眠：暂无本地记录", 13, GlassUi.TEXT);
        sleepValue.setPadding(0, 0, 0, dp(8));
        activitySection.addView(sleepValue, GlassUi.matchWrap());
        activitySleepStatusValue = GlassUi.text(context,
                "仅保存手机收到的真实指环回调，不会上传到 LANTAZA", 11, GlassUi.MUTED);
        activitySleepStatusValue.setMaxLines(2);
        activitySleepStatusValue.setPadding(0, 0, 0, dp(8));
        activitySection.addView(activitySleepStatusValue, GlassUi.matchWrap());
        activitySleepButton = outlineButton("同步当前活动与睡眠", HEALTH_BLUE);
        activitySleepButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onSyncActivityAndSleep();
            }
        });
        activitySection.addView(activitySleepButton, GlassUi.matchWrap());
        content.addView(activitySection, top(dp(14)));

        // Applies the starting enablement. Because sdkAvailable and connected are still false, the
        // mode, measurement, history, vital, monitoring and activity-sync buttons start disabled,
        // while both range buttons and the power-protection button start enabled.
        updateControls();
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    void setVitalMonitoringListener(VitalMonitoringListener listener) {
        vitalMonitoringListener = listener;
    }

    void setBackgroundMonitoringListener(BackgroundMonitoringListener listener) {
        backgroundMonitoringListener = listener;
    }

    /**
     * Only the ready flag is read. When the bridge is not ready and no measurement is running, the
     * forwarding label falls back to a phone-only note; in every other case nothing changes.
     */
    void setBridgeState(String ignoredState, String ignoredDetail, boolean ready) {
        if (!ready && !measuring) GlassUi.setText(forwardValue, "仅保存到手机");
    }

    /**
     * A null or blank name hides the bar through clearConnectedRing. Otherwise the trimmed name is
     * shown and the bar becomes visible.
     */
    void setConnectedRing(String name) {
        if (name == null || name.trim().isEmpty()) {
            clearConnectedRing();
        } else {
            GlassUi.setText(connectedRingName, "已连接：" + name.trim());
            connectedRingBar.setVisibility(android.view.View.VISIBLE);
        }
    }

    void clearConnectedRing() {
        connectedRingBar.setVisibility(android.view.View.GONE);
    }

    void setSdkAvailable(boolean available) {
        sdkAvailable = available;
        updateControls();
    }

    /**
     * Only connectedState is stored. The controls are then recomputed so that actions needing a
     * connection enable or disable together.
     */
    void setState(String ignoredState, boolean ignoredActive, boolean connectedState) {
        connected = connectedState;
        updateControls();
    }

    /**
     * The mode counts as racing only when the title contains the racing word "赛车" and does not
     * contain the not-in-effect word "未生效". So a racing title that also carries the not-in-effect
     * wording keeps normal-mode controls. Titles and enablement are both refreshed.
     */
    void setMode(String value) {
        modeTitle = emptyAsDash(value);
        racingMode = modeTitle.contains("赛车") && !modeTitle.contains("未生效");
        updateActionTitles();
        updateControls();
    }

    /**
     * Null input, or "unknown" in any letter case, becomes the auto-detect label. Any other value
     * is trimmed and upper-cased with a fixed US locale; for example " r1 " becomes "R1".
     */
    void setRingModel(String value) {
        selectedModelTitle = value == null || "unknown".equalsIgnoreCase(value.trim())
                ? "自动识别" : value.trim().toUpperCase(Locale.US);
    }

    /**
     * Measuring affects the badge, the measurement button caption (stop or single) and nearly
     * every enablement rule, so all three refreshes run.
     */
    void setMeasurement(boolean measurementValue) {
        measuring = measurementValue;
        updateHealthBadge();
        updateActionTitles();
        updateControls();
    }

    /**
     * updateActionTitles runs first, so the default captions come back when value is false. A
     * non-blank label then overrides one caption, and only while value is true. Labels containing
     * the sync word "同步" go to historyButton; any other label goes to measurementButton. Running
     * the steps in the reverse order would wipe the label at once.
     */
    void setOperationInFlight(boolean value, String label) {
        operationInFlight = value;
        updateActionTitles();
        if (value && label != null && !label.trim().isEmpty()) {
            String text = label.trim();
            if (text.contains("同步")) {
                historyButton.setText(text);
            } else {
                measurementButton.setText(text);
            }
        }
        updateControls();
    }

    /**
     * Passing 0 as the sample time leaves the sample-time label unchanged, because
     * updateHeartRateSampleTime rejects non-positive times.
     */
    void setHeartRate(Integer bpm, String forwardingStatus) {
        setHeartRate(bpm, forwardingStatus, 0);
    }

    /**
     * Reference bands are: below 60 is amber, above 100 is red, and 60 to 100 inclusive is green.
     * For example, 59 reads low, 100 reads in range and 101 reads high. The forwarding label turns
     * green whenever a bpm is present, whatever forwardingStatus says.
     */
    void setHeartRate(Integer bpm, String forwardingStatus, long sampleTimeMs) {
        GlassUi.setText(heartRateValue, bpm == null ? "--" : Integer.toString(bpm));
        GlassUi.setText(forwardValue, emptyAsDash(forwardingStatus));
        forwardValue.setTextColor(bpm == null ? GlassUi.MUTED : GlassUi.GREEN);
        updateHeartRateSampleTime(sampleTimeMs);
        if (bpm == null) {
            GlassUi.setText(heartRateReferenceValue, "等待有效心率数据");
            heartRateReferenceValue.setTextColor(GlassUi.MUTED);
        } else if (bpm < 60) {
            GlassUi.setText(heartRateReferenceValue, "低于成人静息参考范围");
            heartRateReferenceValue.setTextColor(GlassUi.AMBER);
        } else if (bpm > 100) {
            GlassUi.setText(heartRateReferenceValue, "高于成人静息参考范围");
            heartRateReferenceValue.setTextColor(HEART_RED);
        } else {
            GlassUi.setText(heartRateReferenceValue, "成人静息参考范围 60 - 100 BPM");
            heartRateReferenceValue.setTextColor(GlassUi.GREEN);
        }
    }

    /**
     * Passing 0 as the sample time leaves the vital's sample-time label untouched.
     */
    void setVital(WearableVitalSample.Type type, Integer value, String status) {
        setVital(type, value, status, 0);
    }

    /**
     * Blood oxygen gets a "%" suffix and stress is shown as a bare number. For any other type, or
     * a null type, only the shared status line changes. The status colour depends only on whether
     * value is null.
     */
    void setVital(WearableVitalSample.Type type, Integer value, String status, long sampleTimeMs) {
        if (type == WearableVitalSample.Type.BLOOD_OXYGEN) {
            GlassUi.setText(bloodOxygenValue, value == null ? "--" : value + "%");
            updateBloodOxygenSampleTime(sampleTimeMs);
        } else if (type == WearableVitalSample.Type.STRESS) {
            GlassUi.setText(stressValue, value == null ? "--" : Integer.toString(value));
            updateStressSampleTime(sampleTimeMs);
        }
        GlassUi.setText(vitalStatusValue, emptyAsDash(status));
        vitalStatusValue.setTextColor(value == null ? GlassUi.MUTED : GlassUi.GREEN);
    }

    /**
     * Keeps the input order, skips null records and records of other types, and tracks the largest
     * sampleTimeMs seen. For example, oxygen records at times 100, 300 and 200 give three points
     * and a candidate time of 300, which is shown only if it is newer than the current one. With a
     * null type neither chart is touched.
     */
    void setVitalHistory(WearableVitalSample.Type type, List<RingVitalHistory.Record> records) {
        List<VitalTrendChartView.Point> points = new ArrayList<VitalTrendChartView.Point>();
        long latestSampleTimeMs = 0L;
        if (records != null && type != null) {
            for (RingVitalHistory.Record record : records) {
                if (record == null || record.type != type) continue;
                points.add(new VitalTrendChartView.Point(record.value, record.sampleTimeMs));
                latestSampleTimeMs = Math.max(latestSampleTimeMs, record.sampleTimeMs);
            }
        }
        if (type == WearableVitalSample.Type.BLOOD_OXYGEN) {
            bloodOxygenChartView.setPoints(points);
            updateBloodOxygenSampleTime(latestSampleTimeMs);
        } else if (type == WearableVitalSample.Type.STRESS) {
            stressChartView.setPoints(points);
            updateStressSampleTime(latestSampleTimeMs);
        }
    }

    /**
     * The label is shown both when an operation starts and when it ends: blue while it is in
     * flight, muted afterwards. A blank or null label leaves the status text as it was, while
     * enablement is still recomputed.
     */
    void setVitalOperationInFlight(boolean value, String label) {
        vitalOperationInFlight = value;
        if (label != null && !label.trim().isEmpty()) {
            GlassUi.setText(vitalStatusValue, label.trim());
            vitalStatusValue.setTextColor(value ? HEALTH_BLUE : GlassUi.MUTED);
        }
        updateControls();
    }

    /**
     * The description is written only when monitoring is unavailable and that type is not
     * currently monitoring, so an active monitoring label is never replaced. The availability flag
     * feeds updateControls.
     */
    void setVitalMonitoringAvailable(WearableVitalSample.Type type, boolean available, String description) {
        if (type == WearableVitalSample.Type.BLOOD_OXYGEN) {
            bloodOxygenMonitoringAvailable = available;
            if (!available && !bloodOxygenMonitoring) {
                GlassUi.setText(bloodOxygenMonitoringValue, emptyAsDash(description));
                bloodOxygenMonitoringValue.setTextColor(GlassUi.MUTED);
            }
        } else if (type == WearableVitalSample.Type.STRESS) {
            stressMonitoringAvailable = available;
            if (!available && !stressMonitoring) {
                GlassUi.setText(stressMonitoringValue, emptyAsDash(description));
                stressMonitoringValue.setTextColor(GlassUi.MUTED);
            }
        }
        updateControls();
    }

    /**
     * Only BLOOD_OXYGEN and STRESS change state. A null label shows "--". Refreshing the titles
     * switches the button between its start and stop captions.
     */
    void setVitalMonitoringState(WearableVitalSample.Type type, boolean enabled, String label) {
        if (type == WearableVitalSample.Type.BLOOD_OXYGEN) {
            bloodOxygenMonitoring = enabled;
            GlassUi.setText(bloodOxygenMonitoringValue, emptyAsDash(label));
            bloodOxygenMonitoringValue.setTextColor(enabled ? GlassUi.GREEN : GlassUi.MUTED);
        } else if (type == WearableVitalSample.Type.STRESS) {
            stressMonitoring = enabled;
            GlassUi.setText(stressMonitoringValue, emptyAsDash(label));
            stressMonitoringValue.setTextColor(enabled ? GlassUi.GREEN : GlassUi.MUTED);
        }
        updateActionTitles();
        updateControls();
    }

    /**
     * The checkbox mirrors the reported state. Enabling ticks it and disabling clears it, so
     * turning background monitoring on again needs a fresh tick of consent.
     */
    void setBackgroundMonitoringState(boolean enabled, String label) {
        backgroundMonitoring = enabled;
        backgroundMonitoringConsent.setChecked(enabled);
        GlassUi.setText(backgroundMonitoringStatusValue, emptyAsDash(label));
        backgroundMonitoringStatusValue.setTextColor(enabled ? GlassUi.GREEN : GlassUi.MUTED);
        updateHealthBadge();
        updateActionTitles();
        updateControls();
    }

    /**
     * When protected, the label turns green and the button is removed from the layout (GONE).
     * Otherwise the label turns amber and the button is visible again.
     */
    void setBackgroundPowerProtection(boolean protectedState, String label) {
        GlassUi.setText(backgroundPowerProtectionValue, emptyAsDash(label));
        backgroundPowerProtectionValue.setTextColor(protectedState ? GlassUi.GREEN : GlassUi.AMBER);
        backgroundPowerProtectionButton.setVisibility(protectedState ? android.view.View.GONE : android.view.View.VISIBLE);
    }


    /**
     * A zero count in either summary shows the no-record text for that half only. A null range
     * falls back to DAY. The day totals are printed as given. For example, 8000 steps, 320 kcal
     * and 75 minutes render as "活动：8000 步 · 320 千卡 · 1 小时 15 分".
     */
    void setActivitySleepHistory(List<RingActivitySleepHistory.ActivityRecord> activityRecords,
            List<RingActivitySleepHistory.SleepRecord> sleepRecords,
            RingActivitySleepHistory.Range range,
            int totalActivityDays,
            int totalSleepDays) {
        RingActivitySleepHistory.ActivitySummary activity = RingActivitySleepHistory.summarizeActivities(activityRecords);
        RingActivitySleepHistory.SleepSummary sleep = RingActivitySleepHistory.summarizeSleep(sleepRecords);
        RingActivitySleepHistory.Range selectedRange = range == null ? RingActivitySleepHistory.Range.DAY : range;
        activitySleepRangeButton.setText(selectedRange.title);
        GlassUi.setText(activityValue, activity.count == 0
                ? "活动：暂无本地记录"
                : "活动：" + activity.steps + " 步 · " + activity.calories + " 千卡 · "
                + durationText(activity.durationMinutes));
        GlassUi.setText(sleepValue, sleep.count == 0
                ? "睡眠：暂无本地记录"
                : "睡眠：" + durationText(sleep.totalMinutes) + " · 深度 "
                + durationText(sleep.deepMinutes) + " · 浅睡 "
                + durationText(sleep.lightMinutes) + " · REM "
                + durationText(sleep.remMinutes));
        GlassUi.setText(activitySleepStatusValue,
                "本地记录：活动 " + totalActivityDays + " 天 · 睡眠 "
                        + totalSleepDays + " 天；不会上传到 LANTAZA");
        activitySleepStatusValue.setTextColor(GlassUi.MUTED);
    }

    /**
     * Alert statuses use the heart-red colour; all others are muted.
     */
    void setActivitySleepStatus(String status, boolean alert) {
        GlassUi.setText(activitySleepStatusValue, emptyAsDash(status));
        activitySleepStatusValue.setTextColor(alert ? HEART_RED : GlassUi.MUTED);
    }

    /**
     * A null or inactive alert restores the default text and grey box. An active alert with
     * direction LOW shows the low message; any other direction shows the high message. Both active
     * cases use red text on the SOFT_RED box.
     */
    void setHeartRateAlert(RingMonitoringPolicy.AlertResult alert) {
        if (alert == null || !alert.active) {
            GlassUi.setText(heartRateAlertValue,
                    "心率预警：未触发（监测模式连续 3 次低于 50 或高于 120 BPM）");
            heartRateAlertValue.setTextColor(GlassUi.MUTED);
            heartRateAlertValue.setBackground(GlassUi.rounded(getContext(), GlassUi.SURFACE_STRONG, 0, 8));
            return;
        }
        boolean low = alert.direction == RingMonitoringPolicy.AlertDirection.LOW;
        GlassUi.setText(heartRateAlertValue, low
                ? "心率预警：低心率，连续 3 次低于 50 BPM"
                : "心率预警：高心率，连续 3 次高于 120 BPM");
        heartRateAlertValue.setTextColor(HEART_RED);
        heartRateAlertValue.setBackground(GlassUi.rounded(getContext(), SOFT_RED, 0, 8));
    }

    /**
     * With a zero count, minimum, average and maximum show "--" while the record cell shows "0 条".
     * The average is printed with no decimals, so 72.4 becomes "72 BPM". Null records reach the
     * chart as an empty list. The latest record can only move the heart-rate sample label forward.
     */
    void setHistory(List<RingHeartRateHistory.Record> records,
                    RingHeartRateHistory.Range range,
                    int totalRecordCount) {
        RingHeartRateHistory.Statistics stats = RingHeartRateHistory.Statistics.from(records);
        RingHeartRateHistory.Range selectedRange =
                range == null ? RingHeartRateHistory.Range.RECENT : range;
        rangeButton.setText(selectedRange.title);
        GlassUi.setText(historyCountValue, stats.count == 0
                ? "此范围暂无心率记录 · 本地共 " + totalRecordCount + " 条"
                : "当前范围 " + stats.count + " 条 · 本地共 " + totalRecordCount + " 条");
        if (stats.count == 0) {
            setStatistic(minimumValue, "--");
            setStatistic(averageValue, "--");
            setStatistic(maximumValue, "--");
        } else {
            setStatistic(minimumValue, stats.minimum + " BPM");
            setStatistic(averageValue, String.format(Locale.CHINA, "%.0f BPM", stats.average));
            setStatistic(maximumValue, stats.maximum + " BPM");
        }
        setStatistic(recordCountValue, stats.count + " 条");
        chartView.setRecords(records == null ? new ArrayList<RingHeartRateHistory.Record>() : records);
        RingHeartRateHistory.Record latest = RingHeartRateHistory.latest(records);
        if (latest != null) updateHeartRateSampleTime(latest.sampleTimeMs);
    }

    /**
     * Starts with the not-yet-sampled text, because a time of 0 maps to it in sampleTimeText.
     */
    private TextView sampleTimeValue() {
        TextView view = GlassUi.text(getContext(), sampleTimeText(0), 12, GlassUi.MUTED);
        view.setPadding(0, 0, 0, dp(8));
        return view;
    }

    /**
     * Rejects non-positive times and times that are not newer than the stored one. For example,
     * with 1000 stored, 900 or 1000 leaves the label alone and 1200 is stored and shown. The two
     * helpers below apply the same rule to their own field.
     */
    private void updateHeartRateSampleTime(long sampleTimeMs) {
        if (sampleTimeMs <= heartRateSampleTimeMs || sampleTimeMs <= 0L) return;
        heartRateSampleTimeMs = sampleTimeMs;
        GlassUi.setText(heartRateSampleTimeValue, sampleTimeText(sampleTimeMs));
    }

    private void updateBloodOxygenSampleTime(long sampleTimeMs) {
        if (sampleTimeMs <= bloodOxygenSampleTimeMs || sampleTimeMs <= 0L) return;
        bloodOxygenSampleTimeMs = sampleTimeMs;
        GlassUi.setText(bloodOxygenSampleTimeValue, sampleTimeText(sampleTimeMs));
    }

    private void updateStressSampleTime(long sampleTimeMs) {
        if (sampleTimeMs <= stressSampleTimeMs || sampleTimeMs <= 0L) return;
        stressSampleTimeMs = sampleTimeMs;
        GlassUi.setText(stressSampleTimeValue, sampleTimeText(sampleTimeMs));
    }

    /**
     * Zero or a negative time gives the not-yet-sampled text. Otherwise the time is formatted to
     * seconds in the device default locale and time zone, using a new SimpleDateFormat on each
     * call, so no formatter instance is shared.
     */
    private static String sampleTimeText(long sampleTimeMs) {
        if (sampleTimeMs <= 0L) return "最近采样：尚未采样";
        return "最近采样：" + new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(sampleTimeMs));
    }

    /**
     * With a listener, the request is handed off and no local flag changes; the result must come
     * back through setVitalMonitoringState. Without one, an amber notice naming the type's title
     * appears in the shared status line.
     */
    private void requestVitalMonitoring(WearableVitalSample.Type type) {
        if (vitalMonitoringListener != null) {
            vitalMonitoringListener.onToggleVitalMonitoring(type);
            return;
        }
        GlassUi.setText(vitalStatusValue, "按间隔监测" + type.title + "需要后台监测服务支持");
        vitalStatusValue.setTextColor(GlassUi.AMBER);
    }

    /**
     * The requested state is the inverse of the current flag. Consent is checked only when
     * enabling, so stopping never needs the checkbox. Calling the listener does not change
     * backgroundMonitoring; the outcome must be reported through setBackgroundMonitoringState.
     * Without a listener, an amber notice appears and nothing else changes.
     */
    private void requestBackgroundMonitoring() {
        boolean enable = !backgroundMonitoring;
        if (enable && !backgroundMonitoringConsent.isChecked()) {
            GlassUi.setText(backgroundMonitoringStatusValue, "请先确认已阅读安全与能耗提示");
            backgroundMonitoringStatusValue.setTextColor(GlassUi.AMBER);
            return;
        }
        if (backgroundMonitoringListener != null) {
            backgroundMonitoringListener.onRequestBackgroundMonitoring(enable);
            return;
        }
        GlassUi.setText(backgroundMonitoringStatusValue, "后台监测服务尚未接入，未改变系统设置");
        backgroundMonitoringStatusValue.setTextColor(GlassUi.AMBER);
    }

    /**
     * Background monitoring takes priority over measuring, so the badge reads background even
     * while a measurement is running.
     */
    private void updateHealthBadge() {
        if (backgroundMonitoring) {
            styleBadge(healthBadge, "后台监测", GlassUi.GREEN, SOFT_GREEN);
        } else if (measuring) {
            styleBadge(healthBadge, "测量中", HEART_RED, SOFT_RED);
        } else {
            styleBadge(healthBadge, "未开始", GlassUi.MUTED, GlassUi.SURFACE_STRONG);
        }
    }

    /**
     * Rebuilds every caption from the stored flags. The measurement button shows the automatic
     * caption only in racing mode with background monitoring on; otherwise it shows stop while
     * measuring and single measurement when idle. In racing mode both monitoring buttons show the
     * 30-minute caption whatever their own flag is. historyButton is always reset, which clears
     * any sync label from setOperationInFlight.
     */
    private void updateActionTitles() {
        modeButton.setText("模式：" + modeTitle);
        measurementButton.setText(racingMode && backgroundMonitoring
                ? "赛车模式自动监测"
                : measuring ? "停止测量" : "单次测量");
        historyButton.setText("同步指环历史");
        bloodOxygenMonitoringButton.setText(racingMode
                ? "赛车模式 30 分钟采样"
                : bloodOxygenMonitoring ? "停止间隔监测" : "按间隔监测");
        stressMonitoringButton.setText(racingMode
                ? "赛车模式 30 分钟采样"
                : stressMonitoring ? "停止间隔监测" : "按间隔监测");
        backgroundMonitoringButton.setText(backgroundMonitoring
                ? (racingMode ? "停止赛车后台监测" : "停止后台间隔监测")
                : "启用后台间隔监测");
    }

    /**
     * Each button's enabled state is computed only from flags. For example, with the SDK
     * available, connected, normal mode and idle, the measure, oxygen and stress buttons are
     * enabled; once measuring starts with background monitoring off, the measurement button alone
     * among those three stays enabled, now as stop.
     */
    private void updateControls() {
        // Active background monitoring counts as busy. It blocks the mode switch, history sync,
        // activity sync and the single-measurement stop path.
        boolean backgroundBusy = backgroundMonitoring;
        boolean normalMeasurementEnabled = sdkAvailable && connected && !racingMode
                && !measuring && !operationInFlight && !vitalOperationInFlight;
        boolean singleStopEnabled = sdkAvailable && connected && !racingMode
                && measuring && !backgroundBusy && !operationInFlight;
        setEnabled(modeButton, sdkAvailable && !backgroundBusy && !measuring && !operationInFlight);
        setEnabled(measurementButton, normalMeasurementEnabled || singleStopEnabled);
        setEnabled(historyButton, sdkAvailable && !backgroundBusy && connected && !measuring && !operationInFlight);
        setEnabled(bloodOxygenButton, normalMeasurementEnabled);
        setEnabled(stressButton, normalMeasurementEnabled);
        // Because && binds tighter than ||, a type that is already monitoring stays toggleable
        // even when disconnected or without the SDK, so it can still be stopped. Racing mode
        // disables both toggles outright.
        boolean oxygenMonitorAvailable = !racingMode
                && (bloodOxygenMonitoring || sdkAvailable && connected && bloodOxygenMonitoringAvailable);
        boolean stressMonitorAvailable = !racingMode
                && (stressMonitoring || sdkAvailable && connected && stressMonitoringAvailable);
        setEnabled(bloodOxygenMonitoringButton, oxygenMonitorAvailable
                && !operationInFlight && !vitalOperationInFlight);
        setEnabled(stressMonitoringButton, stressMonitorAvailable
                && !operationInFlight && !vitalOperationInFlight);
        // These buttons depend on neither connection nor SDK, so they are blocked only while an
        // operation is in flight.
        setEnabled(backgroundPowerProtectionButton, !operationInFlight);
        setEnabled(activitySleepButton, sdkAvailable && !backgroundBusy && connected && !operationInFlight);
        setEnabled(activitySleepRangeButton, !operationInFlight);
        setEnabled(rangeButton, !operationInFlight);
    }

    /**
     * The header badge shows the type's minimum and maximum joined by an en dash, followed by the
     * unit. For example, a type with minimum 70 and maximum 100 and unit "%" would read "70–100%".
     * Only blood oxygen uses the SOFT_BLUE fill for this badge.
     */
    private LinearLayout vitalCard(WearableVitalSample.Type type, int accent, String unit) {
        LinearLayout card = card();
        LinearLayout header = GlassUi.horizontal(getContext());
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(GlassUi.heading(getContext(), type.title + "趋势", 19),
                new LinearLayout.LayoutParams(0, dp(34), 1));
        header.addView(badge(type.minimum + "–" + type.maximum + unit, accent,
                type == WearableVitalSample.Type.BLOOD_OXYGEN ? SOFT_BLUE : GlassUi.SURFACE_STRONG), wrap());
        card.addView(header, GlassUi.matchWrap());
        return card;
    }

    /**
     * The value and unit sit at their natural width, and the label takes the remaining width,
     * aligned to the end. The value view is returned so the caller can update it.
     */
    private TextView addVitalReading(LinearLayout parent, String title, int color, String unit) {
        LinearLayout row = GlassUi.horizontal(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView value = GlassUi.heading(getContext(), "--", 38);
        value.setTextColor(color);
        value.setIncludeFontPadding(false);
        row.addView(value, wrap());
        TextView suffix = GlassUi.text(getContext(), unit, 16, GlassUi.TEXT);
        suffix.setPadding(dp(5), dp(7), 0, 0);
        row.addView(suffix, wrap());
        TextView label = GlassUi.text(getContext(), title + "当前读数", 12, GlassUi.MUTED);
        label.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        row.addView(label, new LinearLayout.LayoutParams(0, dp(46), 1));
        parent.addView(row, GlassUi.matchWrap());
        return value;
    }

    /**
     * Gives the second action the same weight and height as the first, with a left margin between
     * them.
     */
    private void addActionWithMargin(LinearLayout parent, Button button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(44), 1);
        params.leftMargin = dp(8);
        parent.addView(button, params);
    }

    /**
     * Each cell has weight 1, so all cells in the row get equal width. Only the value TextView is
     * returned, for later updates.
     */
    private TextView addStatistic(LinearLayout parent, String label, int color) {
        LinearLayout cell = GlassUi.vertical(getContext());
        cell.setGravity(Gravity.CENTER);
        TextView value = GlassUi.heading(getContext(), "--", 15);
        value.setTextColor(color);
        value.setGravity(Gravity.CENTER);
        cell.addView(value, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(25)));
        TextView text = GlassUi.text(getContext(), label, 11, GlassUi.MUTED);
        text.setGravity(Gravity.CENTER);
        cell.addView(text, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(20)));
        parent.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return value;
    }

    /**
     * Under an hour, minutes are printed. Otherwise whole hours plus the remainder are printed;
     * for example, 125 gives "2 小时 5 分", 60 gives "1 小时 0 分" and 45 gives "45 分钟". Negative values
     * take the minutes branch.
     */
    private static String durationText(long minutes) {
        if (minutes < 60L) return minutes + " 分钟";
        return (minutes / 60L) + " 小时 " + (minutes % 60L) + " 分";
    }

    private void setStatistic(TextView view, String text) {
        GlassUi.setText(view, text);
    }

    /**
     * Common card style: 16dp padding on every side, a rounded bordered surface and a small
     * elevation.
     */
    private LinearLayout card() {
        LinearLayout view = GlassUi.vertical(getContext());
        view.setPadding(dp(16), dp(16), dp(16), dp(16));
        view.setBackground(GlassUi.rounded(getContext(), GlassUi.SURFACE, GlassUi.BORDER, 8));
        view.setElevation(dp(2));
        return view;
    }

    /**
     * Bold, centred pill label with a minimum height, used for the header status and the vital
     * range badges.
     */
    private TextView badge(String value, int color, int backgroundColor) {
        TextView view = GlassUi.text(getContext(), value, 11, color);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(10), 0, dp(10), 0);
        view.setMinHeight(dp(28));
        view.setBackground(GlassUi.rounded(getContext(), backgroundColor, 0, 8));
        return view;
    }

    /**
     * Restyles an existing badge in place. A new rounded background is built on each call.
     */
    private void styleBadge(TextView badge, String text, int color, int backgroundColor) {
        GlassUi.setText(badge, text);
        badge.setTextColor(color);
        badge.setBackground(GlassUi.rounded(getContext(), backgroundColor, 0, 8));
    }

    /**
     * ColorStateList takes the first state set that matches. Enabled gets the accent fill and
     * white text; the empty set matches every other case, meaning disabled, which gets
     * DISABLED_FILL and T3 text.
     */
    private Button primaryButton(String text, int color) {
        Button button = GlassUi.button(getContext(), text);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(4));
        drawable.setColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{}},
                new int[]{color, GlassUi.DISABLED_FILL}));
        button.setBackground(drawable);
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{}},
                new int[]{Color.WHITE, GlassUi.T3}));
        return button;
    }

    /**
     * The text colour is fixed here, so the disabled look of outline buttons comes only from the
     * alpha applied in setEnabled.
     */
    private Button outlineButton(String text, int color) {
        Button button = GlassUi.button(getContext(), text);
        button.setTextColor(color);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setBackground(GlassUi.rounded(getContext(), GlassUi.SURFACE, GlassUi.BORDER, 8));
        return button;
    }

    /**
     * Disabled buttons are dimmed to 42% opacity, in addition to any state-based colours they
     * already have.
     */
    private void setEnabled(Button button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1.0f : 0.42f);
    }

    /**
     * One-dp full-width separator line in the separator colour.
     */
    private void addDivider(LinearLayout parent) {
        View line = new View(getContext());
        line.setBackgroundColor(GlassUi.SEPARATOR);
        parent.addView(line, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
    }

    /**
     * Full-width, wrap-height params with the given top margin, in pixels, as returned by dp.
     */
    private LinearLayout.LayoutParams top(int value) {
        LinearLayout.LayoutParams params = GlassUi.matchWrap();
        params.topMargin = value;
        return params;
    }

    private LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Null and whitespace-only input both become "--". Any other input is trimmed.
     */
    private static String emptyAsDash(String value) {
        return value == null || value.trim().isEmpty() ? "--" : value.trim();
    }

    /**
     * Converts dp to pixels using this view's context, through GlassUi.dp.
     */
    private int dp(float value) {
        return GlassUi.dp(getContext(), value);
    }
}
