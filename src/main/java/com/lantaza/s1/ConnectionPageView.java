/*
 * Builds the connection screen entirely in code: a scrolling page with a one-tap adapter finder, a
 * Bluetooth scan list, diagnostics entry rows, a hotspot and telemetry card, and a link-quality
 * card. The constructor creates every view once and keeps the ones it updates later in fields. The
 * owner then pushes state in through the package-private setters, and user taps go back out
 * through the Listener; handlers that reach the listener first check it for null, so a tap before
 * setListener does nothing. The last find state decides whether the main button connects or
 * disconnects, and yieldResultActive lets a release result keep busDetail while bus verdicts keep
 * arriving.
 */
package com.lantaza.s1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;
import java.util.Locale;

/**
 * A ScrollView whose single child is a vertical page; most widgets are final fields so setters can
 * update them in place without rebuilding the layout.
 */
final class ConnectionPageView extends ScrollView {
    /**
     * Find states set by setFindState; any value outside 1 to 3 is handled like idle by the switch
     * there.
     */
    static final int FIND_IDLE = 0;
    static final int FIND_SEARCHING = 1;
    static final int FIND_CONNECTING = 2;
    static final int FIND_CONNECTED = 3;

    /**
     * Outgoing user actions; the view only reports taps, and the listener is left to do the
     * connecting, scanning and navigation.
     */
    interface Listener {
        void onOneClickConnect();

        void onDisconnectAdapter();

        void onTogglePolling();

        void onReconnectLastAdapter();

        void onSelectBleDevice(String name, String address);

        void onReleaseDeviceBus();

        void onJoinHotspot();

        void onDiscoverDevice();

        void onManualDeviceTarget(String endpoint, String deviceId);

        void onPickPowertrain();

        void onOpenDiagnostics();

        void onOpenRawTrace();

        void onToggleBleDeviceFilter();
    }

    /**
     * May be null until setListener runs.
     */
    private Listener listener;
    private final TextView busVerdict;
    private final TextView busDetail;
    private final Button yieldButton;
    private final Button oneClickButton;
    private final TextView findNote;
    private final LinearLayout lastAdapterSlot;
    private final TextView diagNote;
    private final TextView bleStateValue;
    private final TextView powertrainValue;
    private final TextView protocolValue;
    private final TextView adapterValue;
    private final TextView pidValue;
    private final TextView negotiateNote;
    private final TextView powertrainNote;
    private final LinearLayout bleDeviceList;
    private final TextView bleScanNote;
    private final Button revealButton;
    private final TextView connectionValue;
    private final TextView endpointValue;
    private final TextView errorValue;
    private final TextView latencyValue;
    private final TextView refreshValue;
    private final TextView sourceRateValue;
    private final TextView ageValue;
    private final TextView successValue;
    private final TextView errorMetricValue;
    private final LinearLayout qualityCard;
    private final TextView qualityEmpty;
    private final Button pollingButton;
    private final TextView operationValue;
    /**
     * Holds the last polling flag passed to setTelemetryStatus; the button label is set from the
     * argument directly.
     */
    private boolean polling;
    /**
     * Kept trimmed and never null, so the manual dialog can prefill from them without null checks.
     */
    private String seedEndpoint = "";
    private String seedDeviceId = "";
    /**
     * Scroll offset captured by beginDeviceList and restored by endDeviceList.
     */
    private int deviceListAnchor;
    /**
     * Read by the main button's click handler and by tickFindCountdown to decide what a tap or a
     * countdown tick means.
     */
    private int findState = FIND_IDLE;
    // 放弃设备的结果正在显示时，setBusVerdict 不覆盖 busDetail。
    private boolean yieldResultActive;

    /**
     * Children are added top to bottom in display order, so moving an addView call moves that
     * section on screen.
     */
    ConnectionPageView(Context context) {
        super(context);
        setFillViewport(true);
        setBackground(GlassUi.aurora(getContext()));
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        LinearLayout page = GlassUi.vertical(context);
        page.setPadding(dp(16), dp(14), dp(16), dp(24));
        // Width matches the viewport and height wraps the content; setFillViewport above stretches
        // short content to fill the screen.
        addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        page.addView(GlassUi.pageHeader(context, "CONNECTION", "连接"));
        page.addView(SecondaryUi.body(context,
                "点一下就找 OBD 适配器，扫到自动连。不列无关蓝牙设备。"));
        // Hidden until setBusVerdict receives a non-empty title.
        busVerdict = SecondaryUi.body(context, "");
        busVerdict.setVisibility(View.GONE);
        page.addView(busVerdict, top(dp(10)));
        busDetail = SecondaryUi.note(context, "");
        busDetail.setVisibility(View.GONE);
        page.addView(busDetail, top(dp(4)));
        // Stays hidden until setBusVerdict is called with canRelease true.
        yieldButton = GlassUi.ghostButton(context, "让设备让出（60 秒）");
        yieldButton.setVisibility(View.GONE);
        yieldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onReleaseDeviceBus();
                }
            }
        });
        page.addView(yieldButton, buttonParams(dp(8), 42));
        oneClickButton = GlassUi.filledButton(context, "一键连接 OBD2");
        oneClickButton.setTextSize(15);
        oneClickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                // Connected or connecting means the tap disconnects or cancels; idle and searching
                // both send onOneClickConnect, even though the searching label offers to stop.
                if (findState == FIND_CONNECTED || findState == FIND_CONNECTING) {
                    listener.onDisconnectAdapter();
                } else {
                    listener.onOneClickConnect();
                }
            }
        });
        page.addView(oneClickButton, buttonParams(dp(12), 50));
        findNote = SecondaryUi.note(context, "");
        findNote.setPadding(0, dp(8), 0, 0);
        page.addView(findNote, GlassUi.matchWrap());
        // 上次连过的适配器，点一下再连。
        lastAdapterSlot = SecondaryUi.card(context);
        lastAdapterSlot.setVisibility(View.GONE);
        page.addView(lastAdapterSlot, top(dp(10)));

        // 诊断入口：全车诊断与原始报文。
        page.addView(SecondaryUi.sectionHeader(context, "诊断", "连上就能扫整车"), top(dp(16)));
        LinearLayout diagCard = SecondaryUi.card(context);
        LinearLayout allRow = SecondaryUi.cardRow(context, "全车诊断",
                "模块 · 故障码 · 就绪状态 · VIN", null, true);
        SecondaryUi.bindCardRow(context, allRow, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onOpenDiagnostics();
                }
            }
        });
        diagCard.addView(allRow, GlassUi.matchWrap());
        diagCard.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context));
        LinearLayout rawRow = SecondaryUi.cardRow(context, "原始报文",
                "遥测 JSON · 总线帧 · trace 落盘", null, true);
        SecondaryUi.bindCardRow(context, rawRow, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onOpenRawTrace();
                }
            }
        });
        diagCard.addView(rawRow, GlassUi.matchWrap());
        page.addView(diagCard, top(dp(8)));
        diagNote = SecondaryUi.note(context, "");
        diagNote.setVisibility(View.GONE);
        page.addView(diagNote, top(dp(6)));

        page.addView(SecondaryUi.sectionHeader(context, "适配器", "蓝牙直连"), top(dp(16)));
        LinearLayout adapterCard = SecondaryUi.card(context);
        // row returns only the value TextView, which is the part later setters change; the label
        // stays fixed.
        bleStateValue = row(adapterCard, "状态", "未扫描", GlassUi.T3, false);
        divider(adapterCard);
        powertrainValue = row(adapterCard, "动力类型", "未判定", GlassUi.T3, false);
        // Only the value text is clickable, not the whole row, so a tap on the label does nothing.
        powertrainValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPickPowertrain();
                }
            }
        });
        divider(adapterCard);
        adapterValue = row(adapterCard, "适配器", "未协商", GlassUi.T3, true);
        divider(adapterCard);
        protocolValue = row(adapterCard, "协议", "未协商", GlassUi.T3, true);
        divider(adapterCard);
        pidValue = row(adapterCard, "标准 PID", "未读到位图", GlassUi.T3, false);
        // Both notes start hidden and appear only when their setter has text for them.
        powertrainNote = note(adapterCard);
        negotiateNote = note(adapterCard);
        // Rows of the current scan are added here between the negotiation notes and the scan
        // summary.
        bleDeviceList = GlassUi.vertical(context);
        adapterCard.addView(bleDeviceList, GlassUi.matchWrap());
        bleScanNote = SecondaryUi.note(context, "");
        bleScanNote.setVisibility(View.GONE);
        bleScanNote.setPadding(0, dp(8), 0, dp(2));
        adapterCard.addView(bleScanNote, GlassUi.matchWrap());
        page.addView(adapterCard, top(dp(8)));
        // 切换蓝牙设备过滤。
        revealButton = GlassUi.ghostButton(context, "显示全部蓝牙设备");
        revealButton.setTextSize(12);
        revealButton.setSingleLine(true);
        revealButton.setVisibility(View.GONE);
        revealButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onToggleBleDeviceFilter();
                }
            }
        });
        page.addView(revealButton, buttonParams(dp(8), 40));

        page.addView(SecondaryUi.sectionHeader(context, "设备热点", "没有适配器时用"),
                top(dp(16)));
        LinearLayout linkCard = SecondaryUi.card(context);
        connectionValue = row(linkCard, "状态", "未发现设备", GlassUi.T3, false);
        divider(linkCard);
        endpointValue = row(linkCard, "设备地址", "--", GlassUi.T3, true);
        divider(linkCard);
        errorValue = row(linkCard, "最近错误", "无", GlassUi.T3, false);
        pollingButton = GlassUi.ghostButton(context, "开始遥测");
        pollingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onTogglePolling();
                }
            }
        });
        // -1 is MATCH_PARENT, so the button spans the card at a fixed 42dp height.
        LinearLayout.LayoutParams pollingParams = new LinearLayout.LayoutParams(-1, dp(42));
        pollingParams.topMargin = dp(10);
        linkCard.addView(pollingButton, pollingParams);
        Button joinButton = GlassUi.ghostButton(context, "加入设备热点");
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onJoinHotspot();
                }
            }
        });
        LinearLayout.LayoutParams joinParams = new LinearLayout.LayoutParams(-1, dp(42));
        joinParams.topMargin = dp(8);
        linkCard.addView(joinButton, joinParams);
        Button discoverButton = GlassUi.ghostButton(context, "发现 LANTAZA 设备");
        discoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onDiscoverDevice();
                }
            }
        });
        LinearLayout.LayoutParams discoverParams = new LinearLayout.LayoutParams(-1, dp(42));
        discoverParams.topMargin = dp(8);
        linkCard.addView(discoverButton, discoverParams);
        linkCard.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context));
        LinearLayout manualRow = SecondaryUi.cardRow(context, "手动填写地址 / 设备 ID",
                "自动发现不到时用（只收局域网 http）", null, true);
        SecondaryUi.bindCardRow(context, manualRow, new Runnable() {
            @Override
            public void run() {
                // This row opens the dialog itself; the listener hears about the manual target
                // only after the dialog's checks pass.
                showManualTargetDialog();
            }
        });
        linkCard.addView(manualRow, GlassUi.matchWrap());
        page.addView(linkCard, top(dp(8)));

        page.addView(SecondaryUi.sectionHeader(context, "连接质量", "有数据才显示"),
                top(dp(16)));
        // qualityEmpty and qualityCard swap visibility in updateLinkMetrics, so exactly one of
        // them shows after each update.
        LinearLayout qualityContainer = GlassUi.vertical(context);
        qualityEmpty = SecondaryUi.note(context, "还没有采样。连上任意一条链路后再看这里。");
        qualityContainer.addView(qualityEmpty, GlassUi.matchWrap());
        qualityCard = SecondaryUi.card(context);
        latencyValue = row(qualityCard, "网络时延", "--", GlassUi.TEXT, false);
        divider(qualityCard);
        refreshValue = row(qualityCard, "刷新频率", "--", GlassUi.TEXT, false);
        divider(qualityCard);
        sourceRateValue = row(qualityCard, "设备采样", "--", GlassUi.TEXT, false);
        divider(qualityCard);
        ageValue = row(qualityCard, "数据年龄", "--", GlassUi.TEXT, false);
        divider(qualityCard);
        successValue = row(qualityCard, "成功率", "--", GlassUi.TEXT, false);
        divider(qualityCard);
        errorMetricValue = row(qualityCard, "错误数", "--", GlassUi.TEXT, false);
        qualityCard.setVisibility(View.GONE);
        qualityContainer.addView(qualityCard, GlassUi.matchWrap());
        page.addView(qualityContainer, top(dp(8)));
        operationValue = SecondaryUi.note(context, "等待操作");
        page.addView(operationValue, top(dp(14)));
        // These calls run after every field is assigned, because each setter writes to those
        // views; they put each section into its initial idle state.
        setBleState("未扫描", false);
        setFindState(FIND_IDLE, "扫到就自动连。找不到时下面会列出全部蓝牙设备。", 0);
        setDiagnosticsReadiness(false, "");
        // A null status and endpoint make the hotspot card show "--" in the status and address
        // rows.
        setTelemetryStatus(null, GlassUi.T3, null, null, false);
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Updates the hotspot card; status null shows "--", and blank endpoint or error shows "--"
     * through emptyAsDash.
     */
    void setTelemetryStatus(String status, int color, String endpoint,
                            String lastError, boolean polling) {
        this.polling = polling;
        GlassUi.setText(connectionValue, status == null ? "--" : status);
        connectionValue.setTextColor(color);
        GlassUi.setText(endpointValue, emptyAsDash(endpoint));
        GlassUi.setText(errorValue, emptyAsDash(lastError));
        pollingButton.setText(polling ? "暂停遥测" : "开始遥测");
    }

    /**
     * The row shows the given type, or the undetermined label for null or UNKNOWN; a non-null
     * Powertrain.manual() counts as a manual override and appends the manual suffix.
     */
    void setPowertrain(Powertrain powertrain, String basis) {
        if (powertrainValue == null) {
            return;
        }
        Powertrain manual = Powertrain.manual();
        boolean overridden = manual != null;
        String label = powertrain == null || powertrain == Powertrain.UNKNOWN
                ? "未判定"
                : powertrain.title;
        GlassUi.setText(powertrainValue, overridden ? label + " · 手动" : label);
        powertrainValue.setTextColor(GlassUi.TEXT);
        if (powertrainNote == null) {
            return;
        }
        // 手动指定时提示可改回自动，并附上自动判定的依据。
        String text = basis == null ? "" : basis.trim();
        if (overridden) {
            text = text.isEmpty()
                    ? "已手动指定，点这一行可改回自动"
                    : "已手动指定（自动判定：" + text + "）";
        }
        powertrainNote.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        // When the note is hidden its old text is left in place, which is harmless because it is
        // not shown.
        if (!text.isEmpty()) {
            powertrainNote.setText(text);
        }
    }

    /**
     * A negative pidCount means no support bitmap was read and shows a warning; 0 still prints "0
     * 个", and for example 32 prints "32 个".
     */
    void setNegotiation(String adapter, String protocol, int pidCount, String downgrade) {
        GlassUi.setText(adapterValue, emptyAsDash(adapter));
        GlassUi.setText(protocolValue, emptyAsDash(protocol));
        GlassUi.setText(pidValue, pidCount < 0 ? "未读到位图" : pidCount + " 个");
        pidValue.setTextColor(pidCount < 0 ? GlassUi.WARN : GlassUi.TEXT);
        adapterValue.setTextColor(GlassUi.TEXT);
        protocolValue.setTextColor(GlassUi.TEXT);
        // A null or blank downgrade hides the note; otherwise the text is shown untrimmed after
        // the prefix.
        boolean hasDowngrade = downgrade != null && !downgrade.trim().isEmpty();
        negotiateNote.setVisibility(hasDowngrade ? View.VISIBLE : View.GONE);
        if (hasDowngrade) {
            negotiateNote.setText("协商降级：" + downgrade);
        }
    }

    /**
     * Only the state text is shown; null or blank shows "--".
     */
    void setBleState(String state, boolean ready) {
        GlassUi.setText(bleStateValue, emptyAsDash(state));
    }

    /**
     * Stores the state first so the next tap and countdown tick see it, then relabels the main
     * button; every branch leaves the button enabled.
     */
    void setFindState(int state, String note, int remainingSeconds) {
        findState = state;
        switch (state) {
            case FIND_SEARCHING:
                // Example: 30 gives "停止查找（30 秒）"; zero or negative drops the count.
                oneClickButton.setText(remainingSeconds > 0
                        ? "停止查找（" + remainingSeconds + " 秒）" : "停止查找");
                oneClickButton.setEnabled(true);
                break;
            case FIND_CONNECTING:
                oneClickButton.setText("取消连接");
                oneClickButton.setEnabled(true);
                break;
            case FIND_CONNECTED:
                oneClickButton.setText("断开适配器");
                oneClickButton.setEnabled(true);
                break;
            default:
                oneClickButton.setText("一键连接 OBD2");
                oneClickButton.setEnabled(true);
                break;
        }
        String text = note == null ? "" : note.trim();
        findNote.setText(text);
        // Idle and connected notes use the quiet T3 color, while searching and connecting use
        // MUTED.
        findNote.setTextColor(state == FIND_CONNECTED ? GlassUi.T3
                : state == FIND_IDLE ? GlassUi.T3 : GlassUi.MUTED);
        findNote.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Ticks only change the label while searching, so a tick that arrives after the state has
     * moved on cannot overwrite the connect or disconnect label.
     */
    void tickFindCountdown(int remainingSeconds) {
        if (findState == FIND_SEARCHING) {
            oneClickButton.setText(remainingSeconds > 0
                    ? "停止查找（" + remainingSeconds + " 秒）" : "停止查找");
        }
    }

    /**
     * Not ready with a blank note gets a default hint in the warning color; ready with a blank
     * note hides the line.
     */
    void setDiagnosticsReadiness(boolean ready, String note) {
        if (diagNote == null) {
            return;
        }
        String text = note == null ? "" : note.trim();
        if (!ready && text.isEmpty()) {
            text = "还没连上适配器：点上面的按钮连一台，再进来扫。";
        }
        diagNote.setText(text);
        diagNote.setTextColor(ready ? GlassUi.T3 : GlassUi.WARN);
        diagNote.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Empties the list without recording or restoring the scroll position.
     */
    void clearBleDevices() {
        bleDeviceList.removeAllViews();
    }

    /** 每轮扫描结果整体重画一次；画之前记住滚动位置，事后补回去。 */
    void beginDeviceList() {
        // The offset is read before the rows are removed, because removing them shrinks the
        // content and can push the scroll back.
        deviceListAnchor = getScrollY();
        bleDeviceList.removeAllViews();
    }

    void endDeviceList() {
        final int anchor = deviceListAnchor;
        // The restore is posted so it runs after the new rows are laid out; ScrollView clamps
        // scrollTo to the current content height, so an immediate call could not reach the old
        // offset. Pair it with beginDeviceList, or a stale anchor is used.
        post(new Runnable() {
            @Override
            public void run() {
                scrollTo(0, anchor);
            }
        });
    }

    /** 扫描区的汇总提示：扫到几台、有没有疑似 OBD。 */
    void setBleScanSummary(int total, int suspects, boolean scanning) {
        if (bleScanNote == null) {
            return;
        }
        String text;
        // Example: total 5, suspects 2, scanning gives "已扫到 5 台，其中 2 台像 OBD 适配器。"; total 0 picks
        // the nothing-found text.
        if (total <= 0) {
            text = scanning ? "还没扫到任何 BLE 设备。" : "一台都没扫到。";
        } else if (suspects > 0) {
            text = (scanning ? "已扫到 " : "扫到 ") + total + " 台，其中 " + suspects
                    + " 台像 OBD 适配器。";
        } else {
            text = (scanning ? "已扫到 " : "扫到 ") + total
                    + " 台，没有一台像 OBD 适配器（名字一般带 OBD / ELM / VGATE，"
                    + "或带 FFE0 透传服务）。发射器被别的设备连着时会停止广播："
                    + "仪表正在用它的话，先把仪表断开或断电，再扫一次。";
        }
        bleScanNote.setText(text);
        // The warning color is used only when devices were found but none looks like an adapter.
        bleScanNote.setTextColor(suspects > 0 || total <= 0 ? GlassUi.T3 : GlassUi.WARN);
        // Each branch above produces text, so the note is visible after every call.
        bleScanNote.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** 过滤状态决定下不下那个"显示全部"的按钮。 */
    void setBleFilter(int total, int suspects, boolean showAll) {
        if (revealButton == null) {
            return;
        }
        // Example: total 4, suspects 4, not showing all hides the button; total 4, suspects 1
        // shows "显示全部蓝牙设备（4 台）"; with showAll true it shows "只看疑似 OBD2（1 台）", even when all are
        // suspects.
        if (total <= 0 || (!showAll && suspects >= total)) {
            // 没扫到，或者未显示全部时全是疑似：不需要切换。
            revealButton.setVisibility(View.GONE);
            return;
        }
        revealButton.setVisibility(View.VISIBLE);
        revealButton.setText(showAll
                ? "只看疑似 OBD2（" + suspects + " 台）"
                : "显示全部蓝牙设备（" + total + " 台）");
    }

    void addBleDevice(String name, String address, int rssi, String reason) {
        // A divider goes before every row, including the first, which separates the list from the
        // rows above it.
        bleDeviceList.addView(SecondaryUi.divider(getContext()), SecondaryUi.dividerParams(getContext()));
        StringBuilder subtitle = new StringBuilder();
        // 判定理由摆在地址前面。
        if (reason != null && !reason.trim().isEmpty()) {
            subtitle.append(reason.trim()).append("    ");
        }
        // Example: reason "name", address A, rssi -60 gives "name    A    -60 dBm".
        subtitle.append(address).append("    ").append(rssi).append(" dBm");
        LinearLayout row = SecondaryUi.cardRow(getContext(),
                emptyAsDash(name), subtitle.toString(), null, true);
        // The row's callback sends back the name and address this row was built with, not a later
        // scan's values.
        SecondaryUi.bindCardRow(getContext(), row, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSelectBleDevice(name, address);
                }
            }
        });
        bleDeviceList.addView(row, GlassUi.matchWrap());
    }

    void setBusVerdict(String title, String detail, String bleState, boolean canRelease) {
        // Only the exact string "conflict" selects the warning color; otherwise a releasable bus
        // uses normal text and the rest use MUTED.
        boolean conflict = "conflict".equals(bleState);
        busVerdict.setText(title == null ? "" : title);
        busVerdict.setTextColor(conflict ? GlassUi.WARN : canRelease ? GlassUi.TEXT : GlassUi.MUTED);
        busVerdict.setVisibility(title != null && !title.isEmpty() ? View.VISIBLE : View.GONE);
        // While a yield result is showing, the detail line is left alone so the result is not
        // replaced by routine verdict updates.
        if (!yieldResultActive) {
            busDetail.setText(detail == null ? "" : detail);
            busDetail.setTextColor(GlassUi.T3);
            busDetail.setVisibility(detail == null || detail.isEmpty() ? View.GONE : View.VISIBLE);
        }
        // Shown and enabled together, so a hidden button cannot be left enabled.
        yieldButton.setVisibility(canRelease ? View.VISIBLE : View.GONE);
        yieldButton.setEnabled(canRelease);
    }

    /** 放弃设备后的结果；传空文本则清除。 */
    void setYieldResult(String text, boolean warning) {
        if (text == null || text.isEmpty()) {
            yieldResultActive = false;
            busDetail.setText("");
            busDetail.setVisibility(View.GONE);
            return;
        }
        yieldResultActive = true;
        busDetail.setText(text);
        busDetail.setTextColor(warning ? GlassUi.WARN : GlassUi.T3);
        busDetail.setVisibility(View.VISIBLE);
    }

    /** 上次连过的适配器：点一下再连那台。 */
    void setLastAdapter(String address, String detail) {
        // Rows are removed on every call, so repeated calls never stack entries.
        lastAdapterSlot.removeAllViews();
        boolean visible = address != null && !address.trim().isEmpty();
        lastAdapterSlot.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            return;
        }
        // The address is trimmed for the title, but the detail is shown as given.
        String title = address.trim();
        String subtitle = detail == null ? "" : detail;
        LinearLayout row = SecondaryUi.cardRow(getContext(), title, subtitle, "再连", true);
        SecondaryUi.bindCardRow(getContext(), row, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onReconnectLastAdapter();
                }
            }
        });
        lastAdapterSlot.addView(row, GlassUi.matchWrap());
    }

    /** 手动填写对话框里预先填入的地址与设备 ID。 */
    void setManualTargetSeed(String endpoint, String deviceId) {
        // Called before the dialog opens; the next showManualTargetDialog prefills both fields
        // from these.
        seedEndpoint = endpoint == null ? "" : endpoint.trim();
        seedDeviceId = deviceId == null ? "" : deviceId.trim();
    }

    /** 手动填写：自动发现不到时直接填地址与设备 ID。 */
    private void showManualTargetDialog() {
        final Context context = getContext();
        LinearLayout form = GlassUi.vertical(context);
        int pad = GlassUi.dp(context, 18);
        form.setPadding(pad, GlassUi.dp(context, 8), pad, 0);
        TextView hint = SecondaryUi.note(context,
                "自动发现走的是本机网段扫描，设备不在同一网段时就找不到。这里可以直接填。\n"
                        + "只接局域网 http：遥测请求会带设备管理密钥，不会发到公网。");
        hint.setTextColor(GlassUi.MUTED);
        form.addView(hint, GlassUi.matchWrap());
        final EditText endpoint = input(context, "http://192.168.4.1:8080",
                seedEndpoint.isEmpty() ? "" : seedEndpoint);
        endpoint.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        form.addView(endpoint, new LinearLayout.LayoutParams(-1, -2));
        final EditText deviceId = input(context, "LANTAZA-001122334455", seedDeviceId);
        form.addView(deviceId, new LinearLayout.LayoutParams(-1, -2));
        // The positive button gets no listener here and a click handler in onShow instead, because
        // an AlertDialog closes automatically on a builder-set listener; this way a failed check
        // keeps the dialog open with the user's input.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("手动填写设备")
                .setView(form)
                .setPositiveButton("应用", null)
                .setNegativeButton("取消", null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shown) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String address = endpoint.getText().toString().trim();
                        String id = deviceId.getText().toString().trim();
                        if (address.isEmpty() || id.isEmpty()) {
                            Toast.makeText(context, "地址与设备 ID 都要填", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!address.startsWith("http://")) {
                            Toast.makeText(context, "地址要以 http:// 开头（设备是局域网 http）",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // 只放行局域网地址：遥测请求会带设备管理密钥。
                        try {
                            // new URL can throw MalformedURLException, which the catch below turns
                            // into the malformed-address toast; any exception from the policy
                            // check lands there too.
                            if (!LocalDeviceEndpointPolicy.mayReceiveAdminCredential(new URL(address))) {
                                Toast.makeText(context,
                                        "地址必须是局域网 http（192.168. / 10. / 172.16–31. / tachometer.local）"
                                                + "——遥测会带设备管理密钥，不发公网",
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                        } catch (Exception notUrl) {
                            Toast.makeText(context, "地址格式不对：" + address, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The dialog closes before the listener runs, and the listener receives
                        // the trimmed address and ID.
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onManualDeviceTarget(address, id);
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Builds a single-line field with a hint and a prefilled value; null becomes an empty field.
     */
    private EditText input(Context context, String hint, String value) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setText(value == null ? "" : value);
        field.setSingleLine(true);
        field.setTextSize(13);
        field.setTextColor(GlassUi.TEXT);
        field.setHintTextColor(GlassUi.T3);
        field.setPadding(0, GlassUi.dp(context, 10), 0, GlassUi.dp(context, 10));
        return field;
    }

    /**
     * Null or blank text shows "--"; otherwise the trimmed text is shown.
     */
    void setOperation(String text) {
        GlassUi.setText(operationValue, emptyAsDash(text));
    }

    void updateLinkMetrics(long latencyMs, double displayFrequency, double sampleFrequency,
                           long ageMs, String successRate, String errorCount) {
        // Negative times, non-positive rates and a blank successRate all mean no sample;
        // errorCount does not count. Example: -1, 0, 0, -1, null shows the empty note and hides
        // the card.
        boolean hasSamples = latencyMs >= 0 || displayFrequency > 0
                || sampleFrequency > 0 || ageMs >= 0
                || (successRate != null && !successRate.trim().isEmpty());
        qualityCard.setVisibility(hasSamples ? View.VISIBLE : View.GONE);
        qualityEmpty.setVisibility(hasSamples ? View.GONE : View.VISIBLE);
        GlassUi.setText(latencyValue,
                latencyMs < 0 ? "--" : latencyMs + " ms");
        GlassUi.setText(refreshValue,
                displayFrequency <= 0 ? "--" : formatHz(displayFrequency));
        GlassUi.setText(sourceRateValue,
                sampleFrequency <= 0 ? "--" : formatHz(sampleFrequency));
        GlassUi.setText(ageValue, ageMs < 0 ? "--" : ageMs + " ms");
        // Only null becomes "--"; an empty string is passed through as given.
        GlassUi.setText(successValue, successRate == null ? "--" : successRate);
        GlassUi.setText(errorMetricValue, errorCount == null ? "--" : errorCount);
    }

    /**
     * Label is a fixed 74dp column, the value wraps its text, and a weighted zero-width spacer
     * takes the leftover width, keeping the value beside the label.
     */
    private TextView row(LinearLayout parent, String label, String value,
                         int valueColor, boolean mono) {
        LinearLayout row = GlassUi.horizontal(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(4), 0, dp(4));
        TextView labelView = GlassUi.text(getContext(), label, 11, GlassUi.T3);
        labelView.setLetterSpacing(0.04f);
        labelView.setMaxLines(2);
        row.addView(labelView, new LinearLayout.LayoutParams(dp(74), -2));
        TextView valueView = GlassUi.text(getContext(), value, 12.5f, valueColor);
        if (mono) {
            valueView.setTypeface(Typeface.MONOSPACE);
        }
        valueView.setMaxLines(3);
        row.addView(valueView, GlassUi.wrapWrap());
        row.addView(new View(getContext()), new LinearLayout.LayoutParams(
                0, 1, 1f));
        parent.addView(row, GlassUi.matchWrap());
        return valueView;
    }

    /**
     * Adds an empty, hidden small note with a 4dp top margin and returns it for later setText and
     * visibility changes.
     */
    private TextView note(LinearLayout parent) {
        TextView text = GlassUi.text(getContext(), "", 10.5f, GlassUi.T3);
        text.setVisibility(View.GONE);
        LinearLayout.LayoutParams params = GlassUi.matchWrap();
        params.topMargin = dp(4);
        parent.addView(text, params);
        return text;
    }

    private void divider(LinearLayout parent) {
        parent.addView(SecondaryUi.divider(getContext()), SecondaryUi.dividerParams(getContext()));
    }

    private LinearLayout.LayoutParams top(int value) {
        LinearLayout.LayoutParams params = GlassUi.matchWrap();
        params.topMargin = value;
        return params;
    }

    private LinearLayout.LayoutParams buttonParams(int topMargin, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(height));
        params.topMargin = topMargin;
        return params;
    }

    /**
     * Example: "  abc " gives "abc"; null, "" and "   " all give "--".
     */
    private static String emptyAsDash(String value) {
        return value == null || value.trim().isEmpty() ? "--" : value.trim();
    }

    /**
     * Locale.US keeps a dot as the decimal mark whatever the device language; 2.5 formats as "2.50
     * Hz".
     */
    private static String formatHz(double value) {
        return String.format(Locale.US, "%.2f Hz", value);
    }

    /**
     * Converts density-independent units to pixels for this view's context.
     */
    private int dp(float value) {
        return GlassUi.dp(getContext(), value);
    }
}
