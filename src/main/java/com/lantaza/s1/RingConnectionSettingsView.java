/*
 * Builds a settings card for a smart ring and keeps it in step with connection state pushed in
 * from outside. The host calls the setters (SDK availability, scan/connect state, model, per-vital
 * support, interval, strategy and command state, in-flight operations, discovered devices). Each
 * setter redraws only its part of the card. Button taps go back out through Listener and
 * StrategyListener rather than changing state here. The scanning, connected, sdkAvailable and
 * operationInFlight flags are shared by updateControls, updateActionTitles and
 * updateConnectionBadge, so every setter that changes them re-runs the matching updaters.
 */
package com.lantaza.s1;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RingConnectionSettingsView extends LinearLayout {
    private static final int HEALTH_BLUE = Color.rgb(200, 21, 11);
    private static final int SOFT_BLUE = Color.rgb(241, 238, 231);
    private static final int SOFT_GREEN = Color.rgb(241, 238, 231);

    /**
     * Callbacks for the model button, the scan button and the device rows; a tap with no listener
     * set does nothing.
     */
    interface Listener {
        void onToggleRingScan();

        void onCycleRingModel();

        void onSelectRingDevice(RingHeartRateProvider.RingDevice device);
    }

    /**
     * Receives strategy requests only after requestStrategy has passed its consent check.
     */
    interface StrategyListener {
        void onRequestMeasurementStrategy(MeasurementStrategy strategy);
    }

    /**
     * Progress of a strategy command as shown in commandStateValue; the host drives it through
     * setStrategyCommandState.
     */
    enum CommandState {
        IDLE,
        PENDING,
        EXECUTED,
        FAILED
    }

    /**
     * Each constant carries the label that requestStrategy puts into the pending-command message.
     */
    enum MeasurementStrategy {
        REGULAR("常规监测"),
        RACING("赛车监测");

        final String title;

        MeasurementStrategy(String title) {
            this.title = title;
        }
    }

    private final TextView connectionBadge;
    private final TextView stateValue;
    private final TextView sdkValue;
    private final TextView modelValue;
    private final TextView bloodOxygenSupportValue;
    private final TextView stressSupportValue;
    private final Button modelButton;
    private final Button scanButton;
    private final TextView regularIntervalValue;
    private final Button regularStrategyButton;
    private final Button racingStrategyButton;
    private final CheckBox racingSafetyConsent;
    private final TextView commandStateValue;
    private final TextView emptyDevicesValue;
    private final LinearLayout deviceList;
    /**
     * Holds one reusable Button per device route key, in insertion order; refreshDeviceRows keeps
     * this order except for moving the connected device to the front.
     */
    private final Map<String, Button> deviceButtons = new LinkedHashMap<>();
    /**
     * Kept in step with deviceButtons: upsertDevice writes both under the same route key and
     * clearDevices empties both, so a key present in one is present in the other.
     */
    private final Map<String, RingHeartRateProvider.RingDevice> ringDevices = new LinkedHashMap<>();
    private Listener listener;
    private StrategyListener strategyListener;
    private boolean sdkAvailable;
    private boolean scanning;
    private boolean connected;
    private boolean operationInFlight;
    /**
     * An empty string means no device is connected; refreshDeviceRows then highlights no row.
     */
    private String connectedRouteKey = "";
    /**
     * This literal doubles as the "no model chosen" marker: updateMetricSupportForModel compares
     * against it to skip the SDK lookup.
     */
    private String selectedModelTitle = "自动识别";
    private MeasurementStrategy activeStrategy = MeasurementStrategy.REGULAR;
    /**
     * Only a cache of the last normalized value, which is used for display.
     */
    private int regularIntervalMinutes = 30;

    RingConnectionSettingsView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(dp(16), dp(16), dp(16), dp(16));
        setBackground(GlassUi.rounded(context, GlassUi.SURFACE, GlassUi.BORDER, 3));
        setElevation(dp(2));

        LinearLayout header = GlassUi.horizontal(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(GlassUi.heading(context, "指环连接", 19), new LinearLayout.LayoutParams(0, dp(36), 1));
        connectionBadge = badge("未连接", GlassUi.MUTED, GlassUi.SURFACE_STRONG);
        header.addView(connectionBadge, wrap());
        addView(header, GlassUi.matchWrap());

        stateValue = GlassUi.text(context, "请扫描附近的兼容智能指环", 12, GlassUi.MUTED);
        stateValue.setPadding(0, dp(2), 0, dp(8));
        stateValue.setMaxLines(2);
        addView(stateValue, GlassUi.matchWrap());

        LinearLayout sdkRow = GlassUi.horizontal(context);
        sdkRow.setGravity(Gravity.CENTER_VERTICAL);
        sdkValue = GlassUi.text(context, "SDK 检测中", 12, GlassUi.MUTED);
        sdkRow.addView(sdkValue, new LinearLayout.LayoutParams(0, dp(30), 1));
        // The model badge is created from the initial title, so it reads "自动识别" until setRingModel
        // runs.
        modelValue = badge(selectedModelTitle, HEALTH_BLUE, SOFT_BLUE);
        sdkRow.addView(modelValue, wrap());
        addView(sdkRow, GlassUi.matchWrap());

        TextView supportHeading = GlassUi.heading(context, "本型号指标支持", 16);
        supportHeading.setPadding(0, dp(14), 0, dp(2));
        addView(supportHeading, GlassUi.matchWrap());
        bloodOxygenSupportValue = GlassUi.text(context, "血氧：连接后识别当前指环 SDK", 12, GlassUi.MUTED);
        bloodOxygenSupportValue.setPadding(0, dp(2), 0, dp(2));
        addView(bloodOxygenSupportValue, GlassUi.matchWrap());
        stressSupportValue = GlassUi.text(context, "压力：连接后识别当前指环 SDK", 12, GlassUi.MUTED);
        stressSupportValue.setPadding(0, dp(2), 0, dp(5));
        addView(stressSupportValue, GlassUi.matchWrap());

        modelButton = outlineButton("型号：自动识别", HEALTH_BLUE);
        modelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCycleRingModel();
                }
            }
        });
        addView(modelButton, top(dp(8)));

        scanButton = primaryButton("扫描附近指环", HEALTH_BLUE);
        scanButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onToggleRingScan();
                }
            }
        });
        addView(scanButton, top(dp(8)));

        addDivider(this, dp(16));
        TextView strategyHeading = GlassUi.heading(context, "测量策略", 16);
        strategyHeading.setPadding(0, dp(14), 0, dp(2));
        addView(strategyHeading, GlassUi.matchWrap());
        regularIntervalValue = GlassUi.text(context, "常规监测：每 30 分钟采样一次", 12, GlassUi.MUTED);
        regularIntervalValue.setMaxLines(2);
        regularIntervalValue.setPadding(0, dp(2), 0, dp(8));
        addView(regularIntervalValue, GlassUi.matchWrap());

        LinearLayout strategyRow = GlassUi.horizontal(context);
        regularStrategyButton = outlineButton("常规监测", HEALTH_BLUE);
        regularStrategyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                requestStrategy(MeasurementStrategy.REGULAR);
            }
        });
        strategyRow.addView(regularStrategyButton, new LinearLayout.LayoutParams(0, dp(44), 1));
        // Shares the outline style with the regular button, but its accent colour is red;
        // styleStrategyButton re-applies these colours whenever the active strategy changes.
        racingStrategyButton = outlineButton("赛车监测", GlassUi.RED);
        racingStrategyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                requestStrategy(MeasurementStrategy.RACING);
            }
        });
        LinearLayout.LayoutParams racingParams = new LinearLayout.LayoutParams(0, dp(44), 1);
        racingParams.leftMargin = dp(8);
        strategyRow.addView(racingStrategyButton, racingParams);
        addView(strategyRow, GlassUi.matchWrap());

        TextView racingWarning = GlassUi.text(
                context,
                "赛车监测仅应在停车完成设置后启用。它可能提高采样频率，并持续占用蓝牙、前台通知和电量。",
                12,
                GlassUi.MUTED
        );
        racingWarning.setMaxLines(3);
        racingWarning.setPadding(0, dp(10), 0, dp(2));
        addView(racingWarning, GlassUi.matchWrap());

        // Gates RACING requests: requestStrategy reads isChecked() at tap time and refuses the
        // request while it is unchecked.
        racingSafetyConsent = new CheckBox(context);
        racingSafetyConsent.setText("我已确认：不在驾驶过程中操作手机，并理解能耗影响");
        racingSafetyConsent.setTextColor(GlassUi.TEXT);
        racingSafetyConsent.setTextSize(12);
        racingSafetyConsent.setPadding(0, 0, 0, dp(2));
        addView(racingSafetyConsent, GlassUi.matchWrap());

        commandStateValue = GlassUi.text(context, "命令状态：未执行", 12, GlassUi.MUTED);
        commandStateValue.setMaxLines(2);
        commandStateValue.setPadding(0, dp(2), 0, dp(4));
        addView(commandStateValue, GlassUi.matchWrap());

        TextView devicesHeading = GlassUi.heading(context, "可连接的指环", 16);
        devicesHeading.setPadding(0, dp(18), 0, dp(5));
        addView(devicesHeading, GlassUi.matchWrap());
        emptyDevicesValue = GlassUi.text(context, "扫描后将显示 SDK 已识别的兼容设备。", 12, GlassUi.MUTED);
        emptyDevicesValue.setPadding(0, dp(4), 0, dp(4));
        addView(emptyDevicesValue, GlassUi.matchWrap());
        deviceList = GlassUi.vertical(context);
        addView(deviceList, GlassUi.matchWrap());
        // These three calls put the card into a consistent initial state. Because sdkAvailable
        // starts false, updateControls disables every action button until setSdkAvailable(true) is
        // called.
        updateMetricSupportForModel();
        updateStrategyTitles();
        updateControls();
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    void setStrategyListener(StrategyListener listener) {
        this.strategyListener = listener;
    }

    /**
     * Switching availability re-runs updateControls, because every action button requires the SDK.
     */
    void setSdkAvailable(boolean available) {
        sdkAvailable = available;
        GlassUi.setText(sdkValue, available ? "SDK 已就绪" : "SDK 未集成");
        sdkValue.setTextColor(available ? GlassUi.GREEN : GlassUi.AMBER);
        updateControls();
    }

    /**
     * Both flags feed the badge, the scan button title and the enabled state, so all three
     * updaters run. The text colour gives connected priority over scanning. A null or blank
     * stateText is shown as "--".
     */
    void setState(String stateText, boolean scanning, boolean connected) {
        this.scanning = scanning;
        this.connected = connected;
        GlassUi.setText(stateValue, emptyAsDash(stateText));
        stateValue.setTextColor(connected ? GlassUi.GREEN : scanning ? HEALTH_BLUE : GlassUi.MUTED);
        updateConnectionBadge();
        updateActionTitles();
        updateControls();
    }

    /**
     * A null model, or "unknown" in any case with surrounding spaces, maps back to the auto-detect
     * title. Otherwise the value is trimmed and upper-cased, for example " r02 " becomes "R02".
     * The support rows are recomputed for the new model, and the model button title is refreshed.
     */
    void setRingModel(String model) {
        selectedModelTitle = model == null || "unknown".equalsIgnoreCase(model.trim())
                ? "自动识别"
                : model.trim().toUpperCase(java.util.Locale.US);
        GlassUi.setText(modelValue, selectedModelTitle);
        updateMetricSupportForModel();
        updateActionTitles();
    }

    /**
     * Only BLOOD_OXYGEN and STRESS have rows; other types return early, which lets
     * updateMetricSupportForModel loop over every type. For example, supported=true,
     * periodic=true, reason="当前型号" yields "<title>：支持单次与周期采样 · 当前型号". With supported=false it
     * yields "<title>：不可用 · <reason>". A null or blank reason drops the " · " part.
     */
    void setVitalAvailability(WearableVitalSample.Type type, boolean supported, boolean periodic, String reason) {
        final TextView target;
        if (type == WearableVitalSample.Type.BLOOD_OXYGEN) {
            target = bloodOxygenSupportValue;
        } else if (type == WearableVitalSample.Type.STRESS) {
            target = stressSupportValue;
        } else {
            target = null;
        }
        if (target == null) {
            return;
        }
        String mode = periodic ? "与周期采样" : "测量";
        String prefix = type.title + "：" + (supported ? "支持单次" + mode : "不可用");
        String detail = reason == null ? "" : reason.trim();
        GlassUi.setText(target, detail.isEmpty() ? prefix : prefix + " · " + detail);
        target.setTextColor(supported ? GlassUi.GREEN : GlassUi.MUTED);
    }

    /**
     * The raw minutes pass through RingMonitoringPolicy.normalizeIntervalMinutes first, so the
     * label shows the normalized value rather than the argument.
     */
    void setRegularIntervalMinutes(int minutes) {
        regularIntervalMinutes = RingMonitoringPolicy.normalizeIntervalMinutes(minutes);
        GlassUi.setText(
                regularIntervalValue,
                "常规监测：每 " + regularIntervalMinutes + " 分钟采样一次；以真实指环回调为准"
        );
    }

    /**
     * null falls back to REGULAR, so exactly one strategy button is always drawn as active.
     */
    void setMeasurementStrategy(MeasurementStrategy strategy) {
        activeStrategy = strategy == null ? MeasurementStrategy.REGULAR : strategy;
        updateStrategyTitles();
    }

    /**
     * A null state is treated as IDLE. The detail, if non-blank after trimming, is appended after
     * " · " to the state's fixed prefix, and the colour follows the state.
     */
    void setStrategyCommandState(CommandState state, String detail) {
        CommandState actual = state == null ? CommandState.IDLE : state;
        String suffix = detail == null ? "" : detail.trim();
        final int color;
        final String prefix;
        if (actual == CommandState.PENDING) {
            color = HEALTH_BLUE;
            prefix = "命令待执行";
        } else if (actual == CommandState.EXECUTED) {
            color = GlassUi.GREEN;
            prefix = "命令已执行";
        } else if (actual == CommandState.FAILED) {
            color = GlassUi.RED;
            prefix = "命令失败";
        } else {
            color = GlassUi.MUTED;
            prefix = "命令状态：未执行";
        }
        GlassUi.setText(commandStateValue, suffix.isEmpty() ? prefix : prefix + " · " + suffix);
        commandStateValue.setTextColor(color);
    }

    /**
     * updateActionTitles resets the scan button title first. Only then may an in-flight status
     * containing "连接" replace it, so reversing these two steps would lose the status text. When
     * inFlight becomes false, the normal title comes back on the next call.
     */
    void setOperationInFlight(boolean inFlight, String statusText) {
        operationInFlight = inFlight;
        updateActionTitles();
        if (inFlight && statusText != null && statusText.contains("连接")) {
            scanButton.setText(statusText);
        }
        updateControls();
    }

    /**
     * Also forgets the connected route key, so a later upsert shows no highlighted row until
     * setConnectedDevice is called again.
     */
    void clearDevices() {
        deviceButtons.clear();
        ringDevices.clear();
        deviceList.removeAllViews();
        connectedRouteKey = "";
        emptyDevicesValue.setVisibility(VISIBLE);
    }

    /**
     * A null key is stored as "" (no connection). The rows are re-sorted and restyled right away,
     * but no device is added or removed.
     */
    void setConnectedDevice(String routeKey) {
        connectedRouteKey = routeKey == null ? "" : routeKey;
        refreshDeviceRows();
    }

    /**
     * Devices with an empty id are ignored. A repeat route key replaces the stored device but
     * reuses its existing button. The click listener looks the device up by key at tap time, so it
     * always hands out the latest upserted record.
     */
    void upsertDevice(final RingHeartRateProvider.RingDevice device) {
        if (device == null || device.id.isEmpty()) {
            return;
        }
        final String routeKey = device.routeKey();
        ringDevices.put(routeKey, device);
        Button button = deviceButtons.get(routeKey);
        if (button == null) {
            button = GlassUi.button(getContext(), "");
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            button.setTextSize(13);
            button.setPadding(dp(12), dp(8), dp(12), dp(8));
            button.setMinHeight(dp(84));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    RingHeartRateProvider.RingDevice selectedDevice = ringDevices.get(routeKey);
                    if (listener != null && selectedDevice != null) {
                        listener.onSelectRingDevice(selectedDevice);
                    }
                }
            });
            deviceButtons.put(routeKey, button);
        }
        emptyDevicesValue.setVisibility(GONE);
        refreshDeviceRows();
    }

    /**
     * Rebuilds the list from the cached buttons. The connected device is moved to the top, and the
     * other devices keep insertion order. For example, keys A, B, C with C connected render as C,
     * A, B. The views are removed and re-added so the new order takes effect. Every row's text and
     * style is rewritten, because the connected key may have changed.
     */
    private void refreshDeviceRows() {
        List<Map.Entry<String, Button>> entries = new ArrayList<>(deviceButtons.entrySet());
        for (int index = 0; index < entries.size(); index++) {
            if (entries.get(index).getKey().equals(connectedRouteKey)) {
                entries.add(0, entries.remove(index));
                break;
            }
        }
        deviceList.removeAllViews();
        boolean first = true;
        for (Map.Entry<String, Button> entry : entries) {
            String routeKey = entry.getKey();
            Button button = entry.getValue();
            // Never null here, since every key in deviceButtons was also put into ringDevices by
            // upsertDevice.
            RingHeartRateProvider.RingDevice device = ringDevices.get(routeKey);
            boolean selected = !connectedRouteKey.isEmpty() && connectedRouteKey.equals(routeKey);
            // The CRP detail gets its own line only when non-empty, so devices without a profile
            // show no blank line.
            String crpDetail = device.crpProfile == null ? "" : device.crpProfile.displayDetail();
            if (!crpDetail.isEmpty()) {
                crpDetail = "\n" + crpDetail;
            }
            button.setText(
                    emptyAsDash(device.name) + "  ·  " + device.sdkFamily.title + " / " + device.model
                            + "\n" + device.id + "    " + device.rssi + " dBm"
                            + crpDetail
                            + "\n状态：" + (selected ? "已连接" : "点击连接")
            );
            button.setTextColor(selected ? HEALTH_BLUE : GlassUi.TEXT);
            button.setTypeface(android.graphics.Typeface.DEFAULT, selected
                    ? android.graphics.Typeface.BOLD
                    : android.graphics.Typeface.NORMAL);
            button.setBackground(GlassUi.rounded(getContext(), selected ? SOFT_BLUE : GlassUi.SURFACE_STRONG,
                    selected ? HEALTH_BLUE : GlassUi.BORDER, 8));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // The first row sits closer to the heading (4dp) than rows sit to each other (8dp).
            params.topMargin = first ? dp(4) : dp(8);
            deviceList.addView(button, params);
            first = false;
        }
    }

    /**
     * Connected takes priority over scanning, matching the state text colour in setState.
     */
    private void updateConnectionBadge() {
        if (connected) {
            styleBadge(connectionBadge, "已连接", GlassUi.GREEN, SOFT_GREEN);
        } else if (scanning) {
            styleBadge(connectionBadge, "扫描中", HEALTH_BLUE, SOFT_BLUE);
        } else {
            styleBadge(connectionBadge, "未连接", GlassUi.MUTED, GlassUi.SURFACE_STRONG);
        }
    }

    private void updateActionTitles() {
        modelButton.setText("型号：" + selectedModelTitle);
        scanButton.setText(scanning ? "停止扫描" : "扫描附近指环");
    }

    private void updateStrategyTitles() {
        styleStrategyButton(regularStrategyButton, "常规监测", HEALTH_BLUE, activeStrategy == MeasurementStrategy.REGULAR);
        styleStrategyButton(racingStrategyButton, "赛车监测", GlassUi.RED, activeStrategy == MeasurementStrategy.RACING);
    }

    /**
     * RACING without the consent box checked never reaches strategyListener; instead the command
     * line shows an idle state with a waiting note. PENDING is set before the listener call, so a
     * listener that reports EXECUTED or FAILED synchronously overwrites it.
     */
    private void requestStrategy(MeasurementStrategy strategy) {
        if (strategy == MeasurementStrategy.RACING && !racingSafetyConsent.isChecked()) {
            setStrategyCommandState(CommandState.IDLE, "赛车监测等待安全与能耗确认");
            return;
        }
        setStrategyCommandState(CommandState.PENDING, strategy.title + "请求已提交");
        if (strategyListener != null) {
            strategyListener.onRequestMeasurementStrategy(strategy);
        }
    }

    /**
     * With no model chosen, both vitals show as unavailable until a ring connects. Otherwise the
     * lower-cased title maps to an SDK family, and each vital type is asked whether manual and
     * repeated measurement are supported. Unsupported types take their reason from
     * VitalMonitoringPolicy.unsupportedMessage.
     */
    private void updateMetricSupportForModel() {
        if ("自动识别".equals(selectedModelTitle)) {
            setVitalAvailability(
                    WearableVitalSample.Type.BLOOD_OXYGEN,
                    false,
                    false,
                    "连接后识别当前指环 SDK"
            );
            setVitalAvailability(
                    WearableVitalSample.Type.STRESS,
                    false,
                    false,
                    "连接后识别当前指环 SDK"
            );
            return;
        }

        RingHeartRateProvider.SdkFamily family = RingScanPolicy.sdkFamilyFor(selectedModelTitle.toLowerCase(java.util.Locale.US));
        for (WearableVitalSample.Type type : WearableVitalSample.Type.values()) {
            boolean periodic = VitalMonitoringPolicy.supportsRepeatedMeasurement(family, type);
            boolean supported = VitalMonitoringPolicy.supportsManualMeasurement(family, type);
            setVitalAvailability(type, supported, periodic, supported ? "当前型号" : VitalMonitoringPolicy.unsupportedMessage(family, type));
        }
    }

    /**
     * Scan and model buttons need only the SDK and no operation in flight. The strategy buttons
     * additionally need a connected ring.
     */
    private void updateControls() {
        setEnabled(scanButton, sdkAvailable && !operationInFlight);
        setEnabled(modelButton, sdkAvailable && !operationInFlight);
        setEnabled(regularStrategyButton, sdkAvailable && connected && !operationInFlight);
        setEnabled(racingStrategyButton, sdkAvailable && connected && !operationInFlight);
    }

    /**
     * The active button is filled with its accent colour and shows white text with no border;
     * inactive buttons use the surface fill with a border and accent-coloured text.
     */
    private void styleStrategyButton(Button button, String title, int color, boolean active) {
        button.setText(title);
        button.setTextColor(active ? Color.WHITE : color);
        button.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        button.setBackground(GlassUi.rounded(getContext(), active ? color : GlassUi.SURFACE, active ? 0 : GlassUi.BORDER, 8));
    }

    /**
     * Builds the initial pill; styleBadge later changes only its text and colours, not its padding
     * or size.
     */
    private TextView badge(String text, int textColor, int background) {
        TextView badge = GlassUi.text(getContext(), text, 11, textColor);
        badge.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(10), 0, dp(10), 0);
        badge.setMinHeight(dp(28));
        badge.setBackground(GlassUi.rounded(getContext(), background, 0, 8));
        return badge;
    }

    private void styleBadge(TextView badge, String text, int textColor, int background) {
        GlassUi.setText(badge, text);
        badge.setTextColor(textColor);
        badge.setBackground(GlassUi.rounded(getContext(), background, 0, 8));
    }

    private Button primaryButton(String text, int backgroundColor) {
        Button button = GlassUi.button(getContext(), text);
        button.setTextColor(Color.WHITE);
        button.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        button.setBackground(GlassUi.rounded(getContext(), backgroundColor, 0, 8));
        return button;
    }

    private Button outlineButton(String text, int textColor) {
        Button button = GlassUi.button(getContext(), text);
        button.setTextColor(textColor);
        button.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        button.setBackground(GlassUi.rounded(getContext(), GlassUi.SURFACE, GlassUi.BORDER, 8));
        return button;
    }

    /**
     * Disabled buttons are also dimmed to 42% opacity, so the state is visible as well as
     * enforced.
     */
    private void setEnabled(Button button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1.0f : 0.42f);
    }

    private void addDivider(LinearLayout parent, int topMargin) {
        View divider = new View(getContext());
        divider.setBackgroundColor(GlassUi.SEPARATOR);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(1)
        );
        params.topMargin = topMargin;
        parent.addView(divider, params);
    }

    private LinearLayout.LayoutParams top(int topMargin) {
        LinearLayout.LayoutParams params = GlassUi.matchWrap();
        params.topMargin = topMargin;
        return params;
    }

    private LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Trims the value, so " x " becomes "x", and turns null or blank into "--".
     */
    private static String emptyAsDash(String value) {
        return value == null || value.trim().isEmpty() ? "--" : value.trim();
    }

    /**
     * Converts density-independent units to pixels through GlassUi using this view's context.
     * Every size in this card goes through it.
     */
    private int dp(float value) {
        return GlassUi.dp(getContext(), value);
    }
}
