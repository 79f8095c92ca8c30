/*
 * Builds a scrolling diagnostics page in the constructor and gets all vehicle and adapter state
 * and bus actions from the host through Listener. Every exchange with the car runs on a
 * short-lived background thread, and its results are posted back to the main thread. The main
 * health check (runScan) runs a module scan and then sends 03 and 0101; applyProbeResponses passes
 * the replies to the trouble-code, readiness, coverage and verdict renderers. The fields
 * lastModules, lastCodes, lastReadiness and dtcNote, with the modulesScanned and codesRead flags,
 * carry one scan's results between those renderers, while running and aiProbing keep the buttons
 * from starting a second run. Separate tap-to-read sections fetch adapter details, monitor values,
 * the freeze frame and the masked VIN. The AI probe and channel guessing feed a form that writes
 * CustomPid entries into the local library, where each entry can be read back and judged.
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/** 全车诊断页：整车体检、模块矩阵、故障码、就绪状态、适配器信息。 */
final class VehicleDiagnosticsPageView extends ScrollView {

    /**
     * Everything this page knows about the car comes through this interface. In this file
     * scanModules, probe, readVin and runAiProbe are called only from background threads; the
     * getters and the refresh calls run on the main thread.
     */
    interface Listener {
        /**
         * Gates nearly every action here. While it is false, the run button opens the connection
         * page instead of scanning, and runScan shows the disconnected hint in phaseValue.
         */
        boolean isConnected();

        /** 设备是否在线（在线时可能占着总线）。 */
        boolean deviceIsOnline();

        /**
         * Only used together with !isConnected(): a live adapter link with a silent car makes
         * refreshVehicleCard show the ignition and bus-occupancy hint instead of the plain
         * disconnected hint.
         */
        boolean linkUp();

        /** 让设备让出总线。 */
        void onReleaseDeviceBus();

        /**
         * May be null or blank. Callers pass it through empty(), which trims it and falls back to
         * a placeholder text.
         */
        String adapterId();

        /**
         * Blank is a normal answer, since some adapters never report a protocol name. It is shown
         * as "not negotiated", not as a broken link.
         */
        String protocolName();

        /**
         * A negative value is shown as "no bitmap read". refreshVehicleCard also substitutes -1 on
         * its own when there is no connection.
         */
        int supportedPidCount();

        /**
         * null and empty are told apart downstream: null means no bitmap was obtained, and empty
         * means nothing is refreshing. renderCoverage and buildVerdicts write different notes for
         * each case.
         */
        Set<String> polledChannels();

        List<ObdFrame> recentFrames(int limit);

        /**
         * May return null. The value goes unchanged into ModuleScanPlan, PidChannelPool and
         * Elm327Pid.channelCount; powertrainName turns null into "gasoline".
         */
        Powertrain powertrain();

        /** 本机库里的自定义命令。 */
        List<CustomPid> customPids();

        /** 回读可用后把这条自定义命令标为已验证。 */
        void markPidVerified(String id, String summary);

        /**
         * Called by both write paths (the quick-write dialog and the manual editor) only after
         * their input checks pass. The library list and the vehicle card are redrawn immediately
         * afterwards.
         */
        void upsertPid(CustomPid pid);

        /**
         * Called only on the second tap of a row's delete button. The cached read-back verdict for
         * that id is dropped right after.
         */
        void removePid(String id);

        /**
         * Shown verbatim in the local-PID-library row of the vehicle card; with no listener that
         * row shows "--".
         */
        String customPidSummary();

        /** 按扫描计划问一遍模块，进度回调给 progress。 */
        List<Elm327Session.ModuleProbe> scanModules(ModuleScanPlan plan, Elm327Session.ScanProgress progress);

        /** 逐条发命令，返回命令到应答的映射。 */
        Map<String, String> probe(String[] commands);

        /** 读车架号；读不到抛 IOException。 */
        VinReader.Result readVin() throws IOException;

        /** 按需读取的 OBD 服务链路。 */
        ObdServices.Link services();

        /**
         * AI 自主探测：每一步回调 sink.onStep，结束回调 onFinish。
         * 返回是否真的开跑；没开跑时 sink 不被调用。
         */
        boolean runAiProbe(int maxSteps, List<Elm327Session.ModuleProbe> modules, ObdProbeLoop.Sink sink);

        /**
         * After this call the button stays disabled until the sink's onFinish runs on the main
         * thread and re-enables it.
         */
        void cancelAiProbe();

        /**
         * Only requests the stop. The scan thread still finishes its posts, and the final tail
         * sentence spots a partial run by comparing the number of probes returned with the plan's
         * address count.
         */
        void cancelScan();

        /** 用户点的导出：把原始字节交给宿主。 */
        void onExportData(String key, String fileName, byte[] data);

        /**
         * Called when the run button is tapped while there is no connection, which is also why the
         * button reads "go connect" in that state.
         */
        void openConnectionPage();
    }

    /**
     * May be null. Almost every method checks it before use and falls back to a placeholder or
     * returns early.
     */
    private final Listener listener;
    /**
     * Bound to the main looper. Background threads use it to put view updates back on the UI
     * thread; the tap-to-read sections use postToUi instead.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Used only from the obd-identify thread in requestCandidates, because identify is a blocking
     * call.
     */
    private final AIClient aiClient = new AIClient();

    /**
     * One button with three meanings, chosen from running and isConnected: connect, start a health
     * check, or stop the scan in progress.
     */
    private final Button runButton;
    /**
     * Disabled for the whole scan, and also whenever the adapter is disconnected;
     * refreshVehicleCard sets it to connected && !running.
     */
    private final Button deepScanButton;
    /**
     * Holds the estimated scan time when connected. Otherwise it holds a disconnected or ignition
     * hint, and refreshVehicleCard picks which hint may overwrite which.
     */
    private final TextView actionNote;
    /**
     * Hidden until the first scan attempt. During a scan it shows progress lines, and at the end
     * it shows the tail sentence.
     */
    private final TextView phaseValue;
    /**
     * Its header detail repeats the adapter id, protocol and PID count, so the collapsed block
     * still tells you what is connected.
     */
    private final SecondaryUi.Collapsible vehicleBlock;

    private final TextView busNote;
    private final Button busYieldButton;
    /** 让位结果正在显示，占用提示不去盖它。 */
    private boolean busResultActive;

    /* —— 车辆与适配器 —— */
    private final TextView adapterValue;
    /**
     * Only written by refreshVehicleCard.
     */
    private final TextView protocolValue;
    private final TextView pidValue;
    private final TextView linkValue;
    private final TextView libraryValue;

    /* —— 体检结果（有结论后才显示） —— */
    private final SecondaryUi.Collapsible resultBlock;
    /**
     * Holds the summary list, the module matrix and, added later in the constructor, the
     * trouble-code section, so all three sit inside the result block.
     */
    private final LinearLayout resultCard;
    private final LinearLayout summaryList;
    /**
     * Shows counts as "standard online/standard total", plus the number of blind-scan replies when
     * a blind scan ran.
     */
    private final TextView moduleBadge;
    private final LinearLayout moduleList;
    /**
     * Doubles as the stop button while aiProbing is true.
     */
    private final Button aiProbeButton;
    /**
     * Its text is replaced with blocker messages, the running note and the finish reason.
     */
    private final TextView aiProbeNote;
    /**
     * Gets one card per probe step, with a divider between cards. It is cleared at the start of
     * each run.
     */
    private final LinearLayout aiProbeList;

    /**
     * The text changes between "coverage", "channels not provided" and "all channels available",
     * depending on what renderCoverage finds.
     */
    private final TextView coverageHeadValue;
    private final TextView coverageBadge;
    private final LinearLayout coverageList;
    private final TextView libraryBadge;
    private final LinearLayout libraryList;
    private final TextView dtcBadge;
    /**
     * Rebuilt by renderCodes on every call.
     */
    private final LinearLayout dtcList;
    /**
     * Rebuilt by renderReadiness on every call.
     */
    private final LinearLayout readinessList;

    /* —— 适配器详情（点读） —— */
    private final TextView adapterVersionValue;
    /**
     * Turns the warning colour below 11.5 V, matching the note under the card.
     */
    private final TextView adapterVoltageValue;
    private final TextView calidValue;
    private final TextView cvnValue;
    private final TextView ecuNameValue;
    /**
     * Disabled while the read is running; setServerBusy puts the label back afterwards.
     */
    private final Button serverButton;

    /* —— 排放监测结果 —— */
    private final LinearLayout monitorList;
    /**
     * Its label becomes "read again" after the first read.
     */
    private final Button monitorButton;
    /* —— 冻结帧（点读） —— */
    private final LinearLayout freezeList;
    /**
     * Disabled during a read and re-enabled when the result is posted.
     */
    private final Button freezeButton;
    /* —— 车架号（点读，只显示掩码与哈希） —— */
    private final TextView vinValue;
    /**
     * Shows at most 26 characters of the hash plus an ellipsis.
     */
    private final TextView vinHmacValue;
    private final Button vinButton;

    /**
     * null means no scan has finished; an empty list means a scan ran and returned nothing.
     * renderModules, buildVerdicts and refreshScanNote each test for one or the other.
     */
    private List<Elm327Session.ModuleProbe> lastModules;
    /**
     * null means either not read yet or unreadable. codesRead tells these apart from an empty
     * list, which means read successfully with no codes.
     */
    private List<ObdDiagnostics.TroubleCode> lastCodes;
    /**
     * The reason text when the Mode 03 read failed. buildVerdicts shows it only when codesRead is
     * false.
     */
    private String dtcNote;
    /**
     * null when 0101 gave no reply; otherwise the decoded readiness bitmap.
     */
    private ObdDiagnostics.Readiness lastReadiness;

    /**
     * true from the start of runScan until its final posted runnable. While it is set, runScan
     * refuses to start again and the run button acts as stop.
     */
    private boolean running;
    /**
     * Set only after scanModules returns, so buildVerdicts and refreshResultDetail skip module
     * lines for a run still in progress.
     */
    private boolean modulesScanned;
    /**
     * true only after a Mode 03 reply decoded without error.
     */
    private boolean codesRead;
    /**
     * Set on the main thread before the probe thread starts, so a double tap cannot start two
     * loops; cleared in onFinish or when the probe did not start.
     */
    private boolean aiProbing;
    /** 本页是否读到过车架号。 */
    private boolean vinRead;

    /**
     * Builds the sections in the order they appear on screen, seeds each one with its empty state
     * through the render methods, and only at the end calls the two refresh methods, which need
     * every view field assigned.
     */
    VehicleDiagnosticsPageView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        // Stretches the single child to the viewport height, so the aurora background fills a
        // short page.
        setFillViewport(true);
        setBackground(GlassUi.aurora(context));
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);

        LinearLayout content = GlassUi.vertical(context);
        content.setPadding(dp(16), dp(8), dp(16), dp(24));
        // A ScrollView takes only one direct child, so every section goes into this vertical
        // container.
        addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        content.addView(GlassUi.pageHeader(context, "DIAGNOSTICS", "全车诊断"), GlassUi.matchWrap());
        content.addView(SecondaryUi.note(context, "先问清车上有谁，再告诉你这台车能读到什么。"), top(dp(4)));

        /* 开跑区：体检与深度扫描两个按钮，下面一行预计耗时。 */
        LinearLayout runCard = SecondaryUi.card(context);
        runButton = GlassUi.filledButton(context, "开始体检");
        runButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        runButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked first, so a tap while disconnected always opens the connection page,
                // even mid-scan. With no listener the tap falls through to runScan, which returns
                // at once.
                if (listener != null && !listener.isConnected()) {
                    listener.openConnectionPage();
                } else if (running) {
                    /* 扫描中按下即请求取消，按钮先灰掉，等扫描线程收尾。 */
                    if (listener != null) listener.cancelScan();
                    // The button stays disabled until the last posted runnable of runScan
                    // re-enables it.
                    runButton.setEnabled(false);
                    runButton.setText("正在停止…");
                } else {
                    // runScan(false) runs the powertrain's normal plan; the deep button passes
                    // true.
                    runScan(false);
                }
            }
        });
        // The fixed 48 dp height keeps the primary button taller than the 42 dp secondary buttons
        // below it.
        LinearLayout.LayoutParams runParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dp(48));
        runParams.topMargin = dp(2);
        runParams.bottomMargin = dp(6);
        runCard.addView(runButton, runParams);
        deepScanButton = GlassUi.ghostButton(context, "全车深度扫描");
        deepScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No running check here. runScan guards against re-entry itself, and this button
                // is disabled while a scan runs.
                runScan(true);
            }
        });
        LinearLayout.LayoutParams deepParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dp(42));
        deepParams.bottomMargin = dp(8);
        runCard.addView(deepScanButton, deepParams);
        actionNote = SecondaryUi.note(context, "");
        runCard.addView(actionNote, GlassUi.matchWrap());
        /* 扫描进度就地显示在本卡。 */
        phaseValue = SecondaryUi.body(context, "");
        phaseValue.setTextColor(GlassUi.TEXT);
        phaseValue.setPadding(0, dp(6), 0, 0);
        phaseValue.setVisibility(GONE);
        runCard.addView(phaseValue, GlassUi.matchWrap());
        content.addView(runCard, top(dp(12)));

        // The detail text starts as "not connected" and is rewritten by refreshVehicleCard.
        vehicleBlock = SecondaryUi.collapsible(context, "车辆与适配器", "未连接", false);
        /* 设备抢线时的占用提示：让位后同一行就是"已让位"的结果注脚。 */
        busNote = SecondaryUi.body(context, "");
        busNote.setVisibility(GONE);
        // Added above the key/value card, so the bus warning is the first thing in the block.
        vehicleBlock.body.addView(busNote, top(dp(2)));
        LinearLayout vehicleCard = SecondaryUi.card(context);
        adapterValue = row(vehicleCard, "适配器", "未协商", true);
        divider(vehicleCard);
        protocolValue = row(vehicleCard, "协议", "未协商", true);
        divider(vehicleCard);
        pidValue = row(vehicleCard, "标准 PID", "未读到位图", false);
        divider(vehicleCard);
        linkValue = row(vehicleCard, "实时数据", "--", false);
        divider(vehicleCard);
        libraryValue = row(vehicleCard, "本机 PID 库", "--", false);
        vehicleBlock.body.addView(vehicleCard, GlassUi.matchWrap());
        /* 只在设备需要让位时显示。 */
        busYieldButton = GlassUi.ghostButton(context, "让设备让出（60 秒）");
        // Hidden until refreshBusHint finds that the device has to yield the bus.
        busYieldButton.setVisibility(GONE);
        busYieldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outcome comes back asynchronously through showBusResult, which then holds
                // the busNote line.
                if (listener != null) listener.onReleaseDeviceBus();
            }
        });
        vehicleBlock.body.addView(busYieldButton, top(dp(8)));
        content.addView(vehicleBlock.view, top(dp(14)));

        /* —— 体检结果：未体检前整区隐藏。 —— */
        resultBlock = SecondaryUi.collapsible(context, "这次读到了什么", "还没体检", true);
        // Stays hidden until renderSummary gets at least one verdict, or refreshScanNote finds a
        // previous scan in the module library.
        resultBlock.view.setVisibility(GONE);
        resultCard = SecondaryUi.card(context);
        resultBlock.body.addView(resultCard, GlassUi.matchWrap());
        summaryList = GlassUi.vertical(context);
        resultCard.addView(summaryList, GlassUi.matchWrap());
        // With an empty list this writes only the placeholder note and leaves the result block
        // hidden.
        renderSummary(new ArrayList<Verdict>());

        resultCard.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context));
        LinearLayout moduleHead = GlassUi.horizontal(context);
        moduleHead.setGravity(Gravity.CENTER_VERTICAL);
        moduleHead.addView(GlassUi.text(context, "在线模块", 12, GlassUi.TEXT),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Starts as "not scanned". renderModules(null) below resets it the same way.
        moduleBadge = SecondaryUi.badge(context, "未扫描", 0);
        moduleHead.addView(moduleBadge, GlassUi.wrapWrap());
        /* 导出模块台账。 */
        Button history = GlassUi.compactGhostButton(context, "导出");
        history.setTextColor(GlassUi.T3);
        // Reads the module library file from disk at tap time, so it can be exported even before
        // any scan in this session.
        history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportModuleLibrary();
            }
        });
        LinearLayout.LayoutParams historyP = new LinearLayout.LayoutParams(dp(52), dp(30));
        historyP.leftMargin = dp(6);
        historyP.gravity = Gravity.CENTER_VERTICAL;
        moduleHead.addView(history, historyP);
        resultCard.addView(moduleHead, GlassUi.matchWrap());
        moduleList = GlassUi.vertical(context);
        moduleList.setPadding(0, dp(6), 0, 0);
        resultCard.addView(moduleList, GlassUi.matchWrap());
        content.addView(resultBlock.view, top(dp(14)));
        // Called after moduleList is attached. Besides the badge it also resets lastModules to
        // null.
        renderModules(null);

        /* —— AI 自主探测 —— */
        SecondaryUi.Collapsible aiProbeBlock = SecondaryUi.collapsible(context, "AI 探测", "只读命令，客户端再校验", false);
        LinearLayout aiProbeCard = SecondaryUi.card(context);
        aiProbeButton = GlassUi.ghostButton(context, "让 AI 找下一个模块");
        aiProbeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap while probing only requests cancellation; onFinish restores the
                // button.
                if (aiProbing) {
                    if (listener != null) listener.cancelAiProbe();
                    aiProbeButton.setEnabled(false);
                    aiProbeButton.setText("正在停止…");
                } else {
                    // runAiProbe checks for a connection and A5 consent and writes the reason into
                    // aiProbeNote when either is missing.
                    runAiProbe();
                }
            }
        });
        LinearLayout.LayoutParams aiProbeBtn = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dp(42));
        aiProbeBtn.bottomMargin = dp(6);
        aiProbeCard.addView(aiProbeButton, aiProbeBtn);
        // This long explanation stays only until the first tap. runAiProbe then overwrites it with
        // a blocker or status text.
        aiProbeNote = SecondaryUi.note(context,
                "模型每一步只选一条只读命令（01/09/22/3E），客户端会再校验一次；它想发写命令会被拦下并显示出来。需要先勾选 A5（AI 解析专有报文）——没授权时按钮会直接说明，不会静默不动。先跑一次体检，再让 AI 接着挖。有数据的步骤可以点「猜通道」：那会再问一次模型（多花一次额度），拿到的是带置信度的推测，不是验证结论。");
        aiProbeCard.addView(aiProbeNote, GlassUi.matchWrap());
        aiProbeList = GlassUi.vertical(context);
        aiProbeList.setPadding(0, dp(4), 0, 0);
        aiProbeCard.addView(aiProbeList, GlassUi.matchWrap());
        aiProbeBlock.body.addView(aiProbeCard, GlassUi.matchWrap());
        content.addView(aiProbeBlock.view, top(dp(14)));

        SecondaryUi.Collapsible coverageBlock = SecondaryUi.collapsible(context, "可读数据", "这台车能给多少通道", false);
        LinearLayout coverageCard = SecondaryUi.card(context);
        LinearLayout coverageHead = GlassUi.horizontal(context);
        coverageHead.setGravity(Gravity.CENTER_VERTICAL);
        coverageHeadValue = GlassUi.text(context, "覆盖情况", 12, GlassUi.TEXT);
        coverageHead.addView(coverageHeadValue,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        coverageBadge = SecondaryUi.badge(context, "--", 0);
        coverageHead.addView(coverageBadge, GlassUi.wrapWrap());
        coverageCard.addView(coverageHead, GlassUi.matchWrap());
        coverageList = GlassUi.vertical(context);
        coverageList.setPadding(0, dp(6), 0, 0);
        coverageCard.addView(coverageList, GlassUi.matchWrap());
        coverageBlock.body.addView(coverageCard, GlassUi.matchWrap());
        content.addView(coverageBlock.view, top(dp(14)));
        // A null set makes it show the "no bitmap yet" note with a "--" badge.
        renderCoverage(null);

        /* —— 本机 PID 库：自定义命令，带回读校验 —— */
        SecondaryUi.Collapsible libraryBlock = SecondaryUi.collapsible(context, "本机 PID 库", "自定义命令", false);
        LinearLayout libraryCard = SecondaryUi.card(context);
        LinearLayout libraryHead = GlassUi.horizontal(context);
        libraryHead.setGravity(Gravity.CENTER_VERTICAL);
        libraryHead.addView(GlassUi.text(context, "自定义命令", 12, GlassUi.TEXT),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        libraryBadge = SecondaryUi.badge(context, "--", 0);
        libraryHead.addView(libraryBadge, GlassUi.wrapWrap());
        Button libraryExport = GlassUi.compactGhostButton(context, "导出");
        libraryExport.setTextColor(GlassUi.T3);
        libraryExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportPidOverrides();
            }
        });
        LinearLayout.LayoutParams libraryExportP = new LinearLayout.LayoutParams(dp(52), dp(30));
        libraryExportP.leftMargin = dp(6);
        libraryExportP.gravity = Gravity.CENTER_VERTICAL;
        libraryHead.addView(libraryExport, libraryExportP);
        libraryCard.addView(libraryHead, GlassUi.matchWrap());
        libraryList = GlassUi.vertical(context);
        libraryList.setPadding(0, dp(6), 0, 0);
        libraryCard.addView(libraryList, GlassUi.matchWrap());
        libraryCard.addView(SecondaryUi.note(context,
                "回读只证明「这条命令现在能换回字节」；数对不对还要看它随工况变化。"),
                GlassUi.matchWrap());
        // The editor reads the channel keys once, from the powertrain at construction time. A
        // later change of powertrain is not picked up until the page is rebuilt.
        buildLibraryEditor(context, libraryCard);
        libraryBlock.body.addView(libraryCard, GlassUi.matchWrap());
        content.addView(libraryBlock.view, top(dp(14)));
        // Fills the list from listener.customPids() and the per-entry verdict cache.
        renderLibrary();

        // This divider and the trouble-code header go into resultCard, not the library card, so
        // codes show under the module matrix even though they are built here.
        resultCard.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context));
        LinearLayout codeHead = GlassUi.horizontal(context);
        codeHead.setGravity(Gravity.CENTER_VERTICAL);
        codeHead.addView(GlassUi.text(context, "当前故障码", 12, GlassUi.TEXT),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        dtcBadge = SecondaryUi.badge(context, "未读取", 0);
        codeHead.addView(dtcBadge, GlassUi.wrapWrap());
        resultCard.addView(codeHead, GlassUi.matchWrap());
        dtcList = GlassUi.vertical(context);
        dtcList.setPadding(0, dp(6), 0, 0);
        resultCard.addView(dtcList, GlassUi.matchWrap());
        // With both arguments null the badge reads "not read" and no note is added.
        renderCodes(null, null);

        SecondaryUi.Collapsible readinessBlock = SecondaryUi.collapsible(context, "排放自检就绪状态", "未读取", false);
        LinearLayout readinessCard = SecondaryUi.card(context);
        readinessList = GlassUi.vertical(context);
        readinessCard.addView(readinessList, GlassUi.matchWrap());
        readinessBlock.body.addView(readinessCard, GlassUi.matchWrap());
        content.addView(readinessBlock.view, top(dp(14)));
        // A null readiness shows the "bitmap not read" note.
        renderReadiness(null);

        /* —— 适配器详情：点读 —— */
        SecondaryUi.Collapsible adapterBlock = SecondaryUi.collapsible(context, "适配器详情", "版本 · 电压 · CALID · CVN", false);
        LinearLayout adapterCard = SecondaryUi.card(context);
        // row() returns the value TextView of each key/value row, so readServerInfo can write into
        // it later.
        adapterVersionValue = row(adapterCard, "适配器版本", "未读取", true);
        divider(adapterCard);
        adapterVoltageValue = row(adapterCard, "适配器电压", "未读取", true);
        divider(adapterCard);
        calidValue = row(adapterCard, "CALID", "未读取", true);
        divider(adapterCard);
        cvnValue = row(adapterCard, "CVN", "未读取", true);
        divider(adapterCard);
        ecuNameValue = row(adapterCard, "ECU 名称", "未读取", true);
        // setServerBusy later switches this label between "reading" and the result label.
        serverButton = GlassUi.ghostButton(context, "读取");
        serverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // readServerInfo reads the adapter and the vehicle info on one background thread.
                readServerInfo();
            }
        });
        LinearLayout.LayoutParams serverButtonParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dp(42));
        serverButtonParams.topMargin = dp(4);
        adapterCard.addView(serverButton, serverButtonParams);
        adapterCard.addView(SecondaryUi.note(context,
                "适配器电压低于 11.5 V 时 PID 会时好时坏：先排除供电，再怀疑车。"),
                GlassUi.matchWrap());
        adapterBlock.body.addView(adapterCard, GlassUi.matchWrap());
        content.addView(adapterBlock.view, top(dp(14)));

        /* —— 排放监测结果：只显示原始测试值，不判通过或失败。 */
        SecondaryUi.Collapsible monitorBlock = SecondaryUi.collapsible(context, "排放监测结果", "不判通过或失败", false);
        LinearLayout monitorCard = SecondaryUi.card(context);
        monitorList = GlassUi.vertical(context);
        monitorCard.addView(monitorList, GlassUi.matchWrap());
        // This placeholder is removed by the first renderMonitors call.
        monitorList.addView(SecondaryUi.note(context, "还没读。这一项是排放相关监测项的原始测试值。"),
                GlassUi.matchWrap());
        monitorButton = GlassUi.ghostButton(context, "读取监测结果");
        monitorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readMonitors();
            }
        });
        LinearLayout.LayoutParams monitorParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dp(42));
        monitorParams.topMargin = dp(4);
        monitorCard.addView(monitorButton, monitorParams);
        monitorCard.addView(SecondaryUi.note(context,
                "不判通过或失败：判定要按车型标定的 TID 释义表，本机没有。"),
                GlassUi.matchWrap());
        monitorBlock.body.addView(monitorCard, GlassUi.matchWrap());
        content.addView(monitorBlock.view, top(dp(14)));

        /* —— 冻结帧：故障码出现那一刻的快照，点读。 */
        SecondaryUi.Collapsible freezeBlock = SecondaryUi.collapsible(context, "冻结帧", "故障那一刻的快照", false);
        LinearLayout freezeCard = SecondaryUi.card(context);
        freezeList = GlassUi.vertical(context);
        freezeCard.addView(freezeList, GlassUi.matchWrap());
        // This placeholder is removed by the first renderFreezeFrame call.
        freezeList.addView(SecondaryUi.note(context, "还没读。冻结帧是故障发生那一刻存下的快照。"),
                GlassUi.matchWrap());
        freezeButton = GlassUi.ghostButton(context, "读取冻结帧");
        freezeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readFreezeFrame();
            }
        });
        LinearLayout.LayoutParams freezeParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dp(42));
        freezeParams.topMargin = dp(4);
        freezeCard.addView(freezeButton, freezeParams);
        freezeCard.addView(SecondaryUi.note(context,
                "没有故障码时通常没有。数值是当时的快照，不是现在。"),
                GlassUi.matchWrap());
        freezeBlock.body.addView(freezeCard, GlassUi.matchWrap());
        content.addView(freezeBlock.view, top(dp(14)));

        /* —— 车架号：点读，只显示掩码 + 哈希。 */
        SecondaryUi.Collapsible vinBlock = SecondaryUi.collapsible(context, "车架号（VIN）", "只显示掩码与哈希", false);
        LinearLayout vinCard = SecondaryUi.card(context);
        // Only the masked VIN and a shortened hash are ever written into these two rows.
        vinValue = row(vinCard, "VIN", "未读取", true);
        divider(vinCard);
        vinHmacValue = row(vinCard, "哈希", "未读取", true);
        vinButton = GlassUi.ghostButton(context, "读取车架号");
        vinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readVin();
            }
        });
        LinearLayout.LayoutParams vinParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dp(42));
        vinParams.topMargin = dp(4);
        vinCard.addView(vinButton, vinParams);
        vinCard.addView(SecondaryUi.note(context,
                "界面只显示掩码与哈希；VIN 原文不落盘、不进日志、不上传。"),
                GlassUi.matchWrap());
        vinBlock.body.addView(vinCard, GlassUi.matchWrap());
        content.addView(vinBlock.view, top(dp(14)));

    /* —— 口径：只读，不改车上任何设置 —— */
    SecondaryUi.Collapsible boundaryBlock = SecondaryUi.collapsible(context, "口径", "只读，不改车上任何设置", false);
    LinearLayout boundaryCard = SecondaryUi.card(context);
    boundaryCard.addView(SecondaryUi.note(context,
        "这里只读：查模块、读故障码、读就绪状态、读车辆信息。不会清码，也不会改动车上任何设置。"),
        GlassUi.matchWrap());
    boundaryCard.addView(SecondaryUi.note(context,
        "模块名是「常见叫法」，不同厂商会把功能放在不同地址上。界面上的「在线」只代表这个地址回了字节，不代表它一定是这个名字对应的模块。"),
        GlassUi.matchWrap());
    boundaryBlock.body.addView(boundaryCard, GlassUi.matchWrap());
    content.addView(boundaryBlock.view, top(dp(14)));

        // Run last because both calls touch views from several blocks, including the result block
        // that refreshScanNote may reveal.
        refreshVehicleCard();
        refreshScanNote();
    }

    /** 结果区折叠头的概要：在线模块数与故障码数。 */
    private void refreshResultDetail() {
        // Guards against a call before resultBlock is assigned.
        if (resultBlock == null) return;
        // Builds the collapsed header from the flags. Example: 3 of 5 modules online and 2 codes
        // read gives "3 个模块 · 2 个故障码"; with neither flag set it falls back to "本次体检".
        StringBuilder summary = new StringBuilder();
        if (modulesScanned) {
            int online = 0;
            if (lastModules != null) {
                for (Elm327Session.ModuleProbe p : lastModules) if (p.isOnline) online++;
            }
            summary.append(online).append(" 个模块");
        }
        if (codesRead) {
            if (summary.length() > 0) summary.append(" · ");
            summary.append(lastCodes != null ? lastCodes.size() : 0).append(" 个故障码");
        }
        resultBlock.setDetail(summary.length() == 0 ? "本次体检" : summary.toString());
    }

    /**
     * Recomputes the vehicle card, the run and deep buttons, the action note and the bus hint from
     * the listener. The various action handlers call it after any state change, so it must stay
     * cheap and free of side effects on the car.
     */
    void refreshVehicleCard() {
        boolean connected = listener != null && listener.isConnected();
        adapterValue.setText(connected ? empty(listener.adapterId(), "未自报型号") : "未连接适配器");
        adapterValue.setTextColor(connected ? GlassUi.TEXT : GlassUi.T3);
        /* 未协商不等于断链：部分适配器不回报协议名。 */
        protocolValue.setText(!connected ? "未协商"
                : empty(listener.protocolName(), "未协商（部分适配器不回报协议名）"));
        // -1 is the "unknown" sentinel. Example: disconnected gives -1, which shows "未读到位图";
        // connected with 20 shows "20 个".
        int supported = connected ? listener.supportedPidCount() : -1;
        pidValue.setText(supported < 0 ? "未读到位图" : supported + " 个");
        Set<String> polled = listener == null ? null : listener.polledChannels();
        // null and empty both read as "not refreshing" here, unlike in renderCoverage.
        linkValue.setText(polled == null || polled.isEmpty() ? "未在刷新" : polled.size() + " 通道在刷新");
        libraryValue.setText(listener == null ? "--" : listener.customPidSummary());
        if (!connected) {
            runButton.setText("去连接适配器");
            // If the link drops mid-scan, the button reads "go connect" but stays disabled until
            // the scan thread finishes.
            runButton.setEnabled(!running);
        } else if (!running) {
            runButton.setText(modulesScanned ? "重新体检" : "开始体检");
        }
        /* 适配器链路在，但车一条应答都没有：先提示钥匙与总线占用。 */
        if (!connected && listener != null && listener.linkUp()) {
            actionNote.setText("适配器连着，但车这边一条应答都没有。先把钥匙拧到 ON（不用点火）；"
                    + "如果仪表正开着，也可能它在占着总线。");
        }
        deepScanButton.setEnabled(connected && !running);
        // When connected, refreshScanNote replaces any earlier hint with the time estimate.
        if (connected) refreshScanNote();
        else if (listener == null || !listener.linkUp()) actionNote.setText(disconnectedHint());
        // Example: blank adapter id, blank protocol and 20 PIDs give "适配器已连 · 20 个 PID"; a
        // negative count drops the PID part.
        if (!connected) vehicleBlock.setDetail("未连接");
        else {
            String adapter = empty(listener.adapterId(), "适配器已连");
            String protocol = empty(listener.protocolName(), "");
            vehicleBlock.setDetail(adapter
                    + (protocol.isEmpty() ? "" : " · " + protocol)
                    + (supported >= 0 ? " · " + supported + " 个 PID" : ""));
        }
        // Always runs last, so the bus line reflects the same connection state as the rest of the
        // card.
        refreshBusHint();
    }

    /** 设备占用总线的提示与让位按钮的显隐。 */
    private void refreshBusHint() {
        // Guards against a call before either view exists.
        if (busNote == null || busYieldButton == null) return;
        // With no host there is nothing to yield to, so both the note and the button are hidden.
        if (listener == null) { busNote.setVisibility(GONE); busYieldButton.setVisibility(GONE); return; }
        // The arbiter combines whether the device is online with whether this page holds the OBD
        // link, for the diagnostics purpose.
        ObdBusArbiter.Decision decision = ObdBusArbiter.decide(
                listener.deviceIsOnline(), listener.isConnected(),
                ObdBusArbiter.Purpose.DIAGNOSTICS);
        // A conflict without needsYield still shows the warning text, but only needsYield shows
        // the yield button.
        boolean busy = decision.needsYield || decision.conflict();
        /* 刚按完让位就别立刻盖掉"已让位"的结果——那一行由 showBusResult 收口。 */
        if (!busResultActive) {
            busNote.setText(decision.headline);
            busNote.setTextColor(busy ? GlassUi.WARN : GlassUi.MUTED);
            busNote.setVisibility(busy ? VISIBLE : GONE);
        }
        /* 让位只在设备真占着线时才有意义。 */
        busYieldButton.setVisibility(decision.needsYield ? VISIBLE : GONE);
        busYieldButton.setEnabled(decision.needsYield);
    }

    /**
     * Asks the arbiter as if the OBD link were down and returns its detail text. Scan, monitor,
     * freeze-frame and AI blocker messages all reuse it.
     */
    private String disconnectedHint() {
        return ObdBusArbiter.decide(listener != null && listener.deviceIsOnline(),
                false, ObdBusArbiter.Purpose.DIAGNOSTICS).detail;
    }

    /** 显示让位动作的结果；text 为空则恢复占用提示。 */
    void showBusResult(String text, boolean active) {
        // Example: showBusResult("", false) clears the flag and repaints the normal occupancy
        // hint; any non-empty text pins that text until a later empty call.
        if (busNote == null) return;
        if (text == null || text.isEmpty()) { busResultActive = false; refreshBusHint(); return; }
        busResultActive = true;
        busNote.setText(text);
        // active picks the warning colour; false shows the text in the normal colour.
        busNote.setTextColor(active ? GlassUi.WARN : GlassUi.TEXT);
        busNote.setVisibility(VISIBLE);
    }

    /** 本次体检结论：每条一句结论加一行证据来源。 */
    private void renderSummary(List<Verdict> verdicts) {
        // Rebuilt from scratch on every call; callers pass an empty list to show the placeholder.
        Context context = getContext();
        summaryList.removeAllViews();
        // The empty branch never hides the result block, so a block made visible by a previous run
        // or by refreshScanNote stays visible.
        if (verdicts.isEmpty()) {
            boolean connected = listener != null && listener.isConnected();
            // The placeholder names the quick plan's scope, so it matches what the run button will
            // actually do.
            String scope = ModuleScanPlan.forPowertrain(listener == null ? null : listener.powertrain()).summary();
            summaryList.addView(SecondaryUi.note(context, connected
                            ? "还没体检。点「开始体检」：" + scope + "。"
                            : "未连接，暂无结论。"),
                    GlassUi.matchWrap());
            return;
        }
        /* 有结论了，把藏着的结果区亮出来。 */
        resultBlock.view.setVisibility(VISIBLE);
        // Called here because applyProbeResponses has already set modulesScanned and codesRead
        // before it builds the verdicts.
        refreshResultDetail();
        for (Verdict verdict : verdicts) {
            LinearLayout row = GlassUi.horizontal(context);
            row.setGravity(Gravity.TOP);
            View dot = new View(context);
            // tone maps level 0 to OK, 1 to WARN and 2 or more to BAD; the 99 radius makes the 7
            // dp square a dot.
            dot.setBackground(GlassUi.rounded(context, tone(verdict.level), 0, 99));
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(7), dp(7));
            dotParams.topMargin = dp(6);
            dotParams.rightMargin = dp(8);
            row.addView(dot, dotParams);

            LinearLayout text = GlassUi.vertical(context);
            text.addView(SecondaryUi.body(context, verdict.text), GlassUi.matchWrap());
            TextView source = SecondaryUi.note(context, verdict.source);
            source.setTextColor(GlassUi.T3);
            text.addView(source, top(dp(2)));
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            summaryList.addView(row, top(dp(10)));
        }
        // A closing caveat added after the last verdict row.
        summaryList.addView(SecondaryUi.note(context, "以上都来自这台车本次的应答：换台车、或重新上电，结论可能不同。"),
                top(dp(10)));
    }

    /** 把模块台账文件原样交给宿主导出。 */
    private void exportModuleLibrary() {
        // Checks in order: a host to receive the data, a non-empty module library, and a readable
        // file. Each failure explains itself in a toast and stops.
        if (listener == null) {
            toast("导出入口没有接上，这是我们的配置问题。");
            return;
        }
        if (ModuleLibrary.all(getContext()).isEmpty()) {
            toast("还没有台账：体检或全车扫描一次，这台车就会被记下来。");
            return;
        }
        // Reads the whole file as bytes and hands them over unchanged; null means the read failed.
        byte[] bytes = DataExport.readBytes(ModuleLibrary.fileOf(getContext()));
        if (bytes == null) {
            toast("台账文件读不到，可能被系统清理了。再扫一次就会重建。");
            return;
        }
        // The first argument is the export key and the second the file name handed to the host.
        listener.onExportData("module-library", "obd-module-library", bytes);
    }

    /** 导出本机 PID 库：覆盖文件原样交给宿主。 */
    private void exportPidOverrides() {
        if (listener == null) {
            toast("导出入口没有接上，这是我们的配置问题。");
            return;
        }
        // Emptiness is judged from the listener's list, but the bytes come from the override store
        // file. The two are expected to describe the same entries.
        if (listener.customPids().isEmpty()) {
            toast("本机库里还没有自定义命令，没有可导出的。");
            return;
        }
        byte[] bytes = DataExport.readBytes(PidOverrideStore.get(getContext()).fileOf());
        if (bytes == null) {
            toast("覆盖文件读不到，可能被系统清理了。");
            return;
        }
        listener.onExportData("pid-overrides", "pid-overrides", bytes);
    }

    private void toast(String text) {
        // LENGTH_LONG because several messages here are full sentences.
        Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Stores the probes into lastModules and redraws the matrix in three states. null resets to
     * "not scanned"; an empty list shows a warning that usually means no power or no link;
     * otherwise standard addresses are listed first, then any blind-scan replies. Example: 8
     * standard probes with 3 online and 20 blind probes with 2 online give the badge "标准 3/8 · 盲扫
     * 2" in the OK colour.
     */
    private void renderModules(List<Elm327Session.ModuleProbe> probes) {
        lastModules = probes;
        moduleList.removeAllViews();
        if (probes == null) {
            moduleBadge.setText("未扫描");
            moduleBadge.setTextColor(GlassUi.T3);
            return;
        }
        if (probes.isEmpty()) {
            moduleList.addView(SecondaryUi.note(getContext(),
                    "没有结果。这通常是适配器没连上、或钥匙没拧到 ON——而不是「车上没有模块」。"),
                    GlassUi.matchWrap());
            moduleBadge.setText("无结果");
            moduleBadge.setTextColor(GlassUi.WARN);
            return;
        }
        /* 标准与盲扫两类：名字只对标准地址成立，放一起看会把厂商地址读成乱名字。 */
        List<Elm327Session.ModuleProbe> standard = new ArrayList<>();
        List<Elm327Session.ModuleProbe> enhanced = new ArrayList<>();
        int standardOnline = 0;
        int enhancedProbed = 0;
        for (Elm327Session.ModuleProbe probe : probes) {
            if (probe.isStandard) {
                standard.add(probe);
                if (probe.isOnline) standardOnline++;
            } else {
                enhancedProbed++;
                if (probe.isOnline) enhanced.add(probe);
            }
        }
        /* 徽章：标准在线数/标准总数，做过盲扫再加盲扫应答数。 */
        StringBuilder badge = new StringBuilder("标准 ").append(standardOnline).append("/").append(standard.size());
        if (enhancedProbed > 0) {
            badge.append(" · 盲扫 ").append(enhanced.size());
        }
        /* 一个应答都没有时标红，有任何应答标绿。 */
        moduleBadge.setText(badge.toString());
        // Red only when neither group got a single reply; one reply from either group turns it
        // green.
        int total = standardOnline + enhanced.size();
        moduleBadge.setTextColor(total > 0 ? GlassUi.OK : GlassUi.BAD);

        /* —— 标准小节：法规段 8 个席位。 —— */
        moduleList.addView(GlassUi.text(getContext(), "标准地址", 12, GlassUi.TEXT),
                top(dp(2)));
        moduleList.addView(SecondaryUi.note(getContext(),
                "法规段 8 个席位。名字是行业常见叫法，厂商仍可能把功能放在别的地址。"),
                top(dp(2)));
        // Standard probes are listed whether online or not, so the grey dots show which of the
        // eight seats were silent.
        for (Elm327Session.ModuleProbe probe : standard) {
            moduleList.addView(buildModuleRow(probe), GlassUi.matchWrap());
        }

        // A plan with no blind addresses, such as the quick scan, ends here with no divider.
        if (enhancedProbed == 0) return;

        /* —— 盲扫小节：厂商地址，原样显示，不猜名字。 */
        moduleList.addView(SecondaryUi.divider(getContext()), SecondaryUi.dividerParams(getContext()));
        moduleList.addView(GlassUi.text(getContext(), "盲扫发现", 12, GlassUi.TEXT),
                top(dp(6)));
        // The count of probed addresses is still shown when none replied, so an empty section is
        // not mistaken for a scan that never ran.
        if (enhanced.isEmpty()) {
            moduleList.addView(SecondaryUi.note(getContext(),
                    "已盲扫 " + enhancedProbed + " 个厂商地址，没有一个应答。这可能是这台车的诊断不在这一段，"
                            + "也可能是模块只有被点名时才说话。"),
                    top(dp(2)));
        } else {
            moduleList.addView(SecondaryUi.note(getContext(),
                    "已盲扫 " + enhancedProbed + " 个厂商地址，" + enhanced.size()
                            + " 个应答。地址原样显示——它们的名字是厂商私有的，"
                            + "猜出来的名字比数字更容易指错模块。"),
                    top(dp(2)));
            for (Elm327Session.ModuleProbe probe : enhanced) {
                moduleList.addView(buildModuleRow(probe), GlassUi.matchWrap());
            }
        }
    }

    /**
     * One row per probe: a status dot, the name and request header in monospace, the probe note,
     * and a PID count on the right only when supportedPidCount is not null.
     */
    private View buildModuleRow(Elm327Session.ModuleProbe probe) {
        LinearLayout row = GlassUi.horizontal(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(6), 0, dp(6));

        View dot = new View(getContext());
        dot.setBackground(GlassUi.rounded(getContext(), probe.isOnline ? GlassUi.OK : GlassUi.T3, 0, 99));
        row.addView(dot, new LinearLayout.LayoutParams(dp(7), dp(7)));

        LinearLayout text = GlassUi.vertical(getContext());
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textParams.leftMargin = dp(9);
        /* 标题行：模块名 + 请求头。 */
        LinearLayout title = GlassUi.horizontal(getContext());
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.addView(GlassUi.text(getContext(), probe.name(), 12,
                probe.isOnline ? GlassUi.TEXT : GlassUi.T3), GlassUi.wrapWrap());
        // The two leading spaces separate the header from the name within the same line.
        TextView headerView = GlassUi.text(getContext(), "  " + probe.requestHeader, 10, GlassUi.T3);
        headerView.setTypeface(Typeface.MONOSPACE);
        title.addView(headerView, GlassUi.wrapWrap());
        text.addView(title, GlassUi.matchWrap());
        text.addView(GlassUi.text(getContext(), probe.note, 10.5f, GlassUi.T3),
                GlassUi.matchWrap());
        row.addView(text, textParams);

        if (probe.supportedPidCount != null) {
            TextView count = GlassUi.text(getContext(), probe.supportedPidCount + " PID", 11, GlassUi.MUTED);
            count.setTypeface(Typeface.MONOSPACE);
            row.addView(count, GlassUi.wrapWrap());
        }
        return row;
    }

    /* ———————————————— AI 自主探测 ———————————————— */

    private void runAiProbe() {
        // A second call while probing is ignored; the button's stop path handles that case.
        if (aiProbing) return;
        if (listener == null) return;
        // Blocker code 1 means the adapter is not connected and gets the grey link hint. Any other
        // code is the missing A5 consent and gets the warning colour.
        CrackReadiness.Blocker blocker = CrackReadiness.blocker(
                listener.isConnected(), ConsentSettings.load(getContext()).aiCrackEnabled);
        if (blocker != null) {
            aiProbeNote.setText(blocker.code == 1
                    ? "适配器未连接。" + disconnectedHint()
                    : "还没开 A5 授权（在 AI → 破解 → 当前授权 里勾选）。探测要用 AI 解析专有报文，这条授权是前提；不是链路问题。");
            aiProbeNote.setTextColor(blocker.code == 1 ? GlassUi.T3 : GlassUi.WARN);
            return;
        }
        // Set before the thread starts, so taps that arrive before the first step see the probe as
        // running.
        aiProbing = true;
        aiProbeButton.setEnabled(true);
        aiProbeButton.setText("停止探测");
        aiProbeList.removeAllViews();
        aiProbeNote.setTextColor(GlassUi.T3);
        aiProbeNote.setText("模型每一步只看当前证据；只读命令，被拦下的动作也会列出来。");
        // The listener call may block for the whole run, so it runs off the main thread. The step
        // and finish callbacks can come from any thread and are re-posted to the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // At most 8 steps. lastModules can be null when no scan has finished, and it is
                // passed as it is.
                final boolean started = listener.runAiProbe(8, lastModules, new ObdProbeLoop.Sink() {
                    @Override public void onStep(final ObdProbeLoop.Step step) {
                        handler.post(new Runnable() {
                            @Override public void run() { appendAiStep(step); }
                        });
                    }

                    @Override public void onFinish(final String reason) {
                        handler.post(new Runnable() {
                            @Override public void run() {
                                // Reset only here or in the not-started branch, so the button
                                // stays in stop mode for the whole run.
                                aiProbing = false;
                                aiProbeButton.setEnabled(true);
                                aiProbeButton.setText("再来一轮");
                                aiProbeNote.setText("结束：" + reason);
                            }
                        });
                    }
                });
                // A false return means the sink is never called, so this is the only place the
                // flags and button are restored for that case.
                if (!started) handler.post(new Runnable() {
                    @Override public void run() {
                        aiProbing = false;
                        aiProbeButton.setEnabled(true);
                        aiProbeButton.setText("让 AI 找下一个模块");
                        aiProbeNote.setText("探测没有开始：适配器或 A5 授权不满足。");
                        aiProbeNote.setTextColor(GlassUi.WARN);
                    }
                });
            }
        }, "obd-ai-probe").start();
    }

    /** 一步落一张卡：模块 · 命令 · 判词，并记入审计日志。有数据的步骤可以「猜通道」或直接写入本机库。 */
    private void appendAiStep(final ObdProbeLoop.Step step) {
        // Each step becomes one card in aiProbeList and one record in the audit log.
        final Context context = getContext();
        final LinearLayout card = GlassUi.vertical(context);
        card.setPadding(0, dp(6), 0, dp(6));
        // Steps that were not executed are greyed. Missing header or command is shown as "—".
        TextView head = GlassUi.text(context, "#" + step.index + "  "
                + (step.header == null ? "—" : step.header) + " "
                + (step.command == null ? "—" : step.command), 11.5f,
                step.executed() ? GlassUi.TEXT : GlassUi.T3);
        head.setTypeface(Typeface.MONOSPACE);
        card.addView(head, GlassUi.matchWrap());
        if (step.reason != null && !step.reason.trim().isEmpty()) {
            card.addView(SecondaryUi.note(context, "为什么：" + step.reason), GlassUi.matchWrap());
        }
        String body;
        int tone;
        // The order of checks matters: a blocked command wins over everything, then a link error,
        // then no_answer, then an NRC. Example: result "nrc_31" shows "NRC 31" in the warning
        // colour; any other non-null result counts as data.
        if (step.blocked != null) {
            body = "被拦下：" + step.blocked; tone = GlassUi.WARN;
        } else if (step.linkError()) {
            body = "命令没发出去（链路问题，不代表车不支持）"; tone = GlassUi.BAD;
        } else if ("no_answer".equals(step.result)) {
            body = "无应答"; tone = GlassUi.T3;
        } else if (step.result != null && step.result.startsWith("nrc_")) {
            body = "模块在，但说不支持这个服务（NRC " + step.result.substring(4) + "）"; tone = GlassUi.WARN;
        } else {
            body = "有数据：" + (step.result == null ? "" : step.result); tone = GlassUi.OK;
        }
        card.addView(GlassUi.text(context, body, 10.5f, tone), GlassUi.matchWrap());
        // Actions are offered only for executed steps that returned data, the only case with bytes
        // to decode.
        if (step.executed() && step.command != null && tone == GlassUi.OK) {
            /* 两个动作：问模型猜通道（给候选卡），或者自己填表直接写入本机库。 */
            LinearLayout actions = GlassUi.horizontal(context);
            actions.setGravity(Gravity.START);
            Button candidates = GlassUi.ghostButton(context, "猜通道");
            candidates.setTextSize(11);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(dp(84), dp(30));
            cp.topMargin = dp(4);
            cp.rightMargin = dp(6);
            candidates.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The card is passed as the anchor, so the loading note and the candidates
                    // appear under this step.
                    requestCandidates(step.header, step.command, step.result, card);
                }
            });
            actions.addView(candidates, cp);
            Button quick = GlassUi.ghostButton(context, "写入本机库");
            quick.setTextSize(11);
            LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(dp(104), dp(30));
            wp.topMargin = dp(4);
            quick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openQuickWrite(step.header, step.command);
                }
            });
            actions.addView(quick, wp);
            card.addView(actions, GlassUi.matchWrap());
        }
        // The divider goes before every card except the first.
        if (aiProbeList.getChildCount() > 0) {
            aiProbeList.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context));
        }
        aiProbeList.addView(card, GlassUi.matchWrap());
        // Logged as kind "probe" with the executed flag. The note holds the block reason if the
        // command was blocked, else the model's reason, else an empty string.
        ObdAuditLog.append(ObdAuditLog.fileIn(context.getFilesDir()), new ObdAuditLog.Record(
                System.currentTimeMillis(), "probe", step.header, step.command, step.executed(),
                step.blocked != null ? "被拦下：" + step.blocked
                        : (step.reason != null ? "理由：" + step.reason : ""),
                step.result));
    }

    /* ———————————————— 写入本机库 ———————————————— */

    /** 不问模型，自己填字段把这条命令写入本机库。 */
    private void openQuickWrite(String header, String commandRaw) {
        // Opens the same form with no channel preselected and default conversion values.
        openQuickWrite(header, commandRaw, null, null);
    }

    /** 写库表单；prefill 不为空时用 AI 候选的通道与换算参数预填。 */
    private void openQuickWrite(String header, String commandRaw, String prefillChannel, final AIClient.Candidate prefill) {
        // Returns silently when detached or without a host, since the form needs both.
        Context context = getContext();
        if (context == null || listener == null) return;
        // Normalized before the length check. Anything shorter than 4 characters cannot hold a
        // service byte plus a PID and is refused.
        final String command = Elm327Pid.normalize(commandRaw);
        if (command.length() < 4) {
            toast("这条命令不完整，写不进库。");
            return;
        }
        // The channel list comes from the current powertrain's pool. An empty pool means there is
        // nothing to write to.
        final List<String> keys = availableChannelKeys();
        if (keys.isEmpty()) { toast("没有可写通道。"); return; }

        LinearLayout form = GlassUi.vertical(context);
        form.setPadding(dp(16), dp(8), dp(16), dp(4));
        form.addView(SecondaryUi.bodyMono(context,
                (header == null || header.isEmpty() ? "7E0" : header) + "  " + command, 12.5f), GlassUi.matchWrap());
        form.addView(SecondaryUi.note(context, "写入后立刻回读一次：读不回来才算失败，光「写成功」什么都不算。"),
                GlassUi.matchWrap());
        if (prefill != null) {
            // The confidence is a fraction: 0.73 is shown as 73%. A blank title falls back to the
            // raw channel key.
            form.addView(SecondaryUi.note(context, "AI 猜的是「" + (prefill.title.isEmpty() ? prefill.channel : prefill.title)
                    + "」，置信度 " + Math.round(prefill.confidence * 100.0) + "% —— 写库只代表把它记下来了，"
                    + "要确认含义还得回读 + 多轮采样。"), GlassUi.matchWrap());
        }
        // A one-element array, so the anonymous listeners can change the selected index.
        final int[] keyIndex = {0};
        // Preselects the suggested channel only if it is in the pool; otherwise the first key
        // stays selected.
        if (prefillChannel != null) {
            int match = keys.indexOf(prefillChannel);
            if (match >= 0) keyIndex[0] = match;
        }
        final Button channel = GlassUi.ghostButton(context, "");
        final Runnable paintChannel = new Runnable() {
            @Override
            public void run() {
                // The modulo keeps the index inside the list, however it was set.
                String key = keys.get(keyIndex[0] % keys.size());
                ChannelContract.Spec spec = ChannelContract.byKey(key);
                channel.setText("通道：" + (spec != null ? spec.label : key));
            }
        };
        paintChannel.run();
        channel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles through the keys and wraps. Example: with 3 keys, taps go 0, 1, 2, 0.
                keyIndex[0] = (keyIndex[0] + 1) % keys.size();
                paintChannel.run();
            }
        });
        form.addView(SecondaryUi.note(context, "解出来算哪个通道（点一下换下一个）"), GlassUi.matchWrap());
        form.addView(channel, GlassUi.matchWrap());
        final EditText bytes = libraryField(context, "1–4");
        final EditText lead = libraryField(context, "0");
        final EditText scale = libraryField(context, "1");
        final EditText offset = libraryField(context, "0");
        // With a candidate the fields start from its values; otherwise with 1 byte, no leading
        // bytes, scale 1 and offset 0.
        bytes.setText(String.valueOf(prefill != null ? prefill.byteCount : 1));
        lead.setText(String.valueOf(prefill != null ? prefill.dataOffset : 0));
        scale.setText(trimNumber(prefill != null ? prefill.scale : 1));
        offset.setText(trimNumber(prefill != null ? prefill.offset : 0));
        form.addView(SecondaryUi.note(context, "占几个字节"), GlassUi.matchWrap());
        form.addView(bytes, GlassUi.matchWrap());
        form.addView(SecondaryUi.note(context, "前置字节（数据区之前还有几字节，Mode 22 常见填 1）"), GlassUi.matchWrap());
        form.addView(lead, GlassUi.matchWrap());
        form.addView(SecondaryUi.note(context, "缩放（原始值 × 这个数）"), GlassUi.matchWrap());
        form.addView(scale, GlassUi.matchWrap());
        form.addView(SecondaryUi.note(context, "偏移（换算后 + 这个数，没有就 0）"), GlassUi.matchWrap());
        form.addView(offset, GlassUi.matchWrap());

        // The positive button gets a null listener here and its real listener in onShow.
        // Validation then runs before dismissing, and bad input keeps the dialog open with a
        // toast.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("写入本机库")
                .setView(form)
                .setNegativeButton("取消", null)
                .setPositiveButton("写入", null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unparseable text gives -1, which fails the range check like any
                        // out-of-range number.
                        int byteCount = parseInt(bytes.getText().toString(), -1);
                        if (byteCount < 1 || byteCount > 4) { toast("字节数只能是 1 到 4。"); return; }
                        int dataOffset = parseInt(lead.getText().toString(), -1);
                        // Allowed range 0 to 8, inclusive.
                        if (dataOffset < 0 || dataOffset > 8) {
                            toast("前置字节只能是 0 到 8。");
                            return;
                        }
                        Double s = parseDouble(scale.getText().toString());
                        Double o = parseDouble(offset.getText().toString());
                        // parseDouble also rejects NaN and infinity, so only finite numbers reach
                        // the entry.
                        if (s == null || o == null) { toast("缩放和偏移要填数字。"); return; }
                        String channelKey = keys.get(keyIndex[0] % keys.size());
                        ChannelContract.Spec spec = ChannelContract.byKey(channelKey);
                        CustomPid entry = new CustomPid();
                        entry.command = command;
                        entry.channelKey = channelKey;
                        entry.label = spec != null ? spec.label : channelKey;
                        entry.byteCount = byteCount;
                        entry.scale = s;
                        entry.offset = o;
                        entry.digits = spec == null ? 2 : spec.digits;
                        // The service is taken from the command prefix. Example: "22F101" becomes
                        // service 0x22 with 2 PID bytes; "010C" or any other prefix becomes 0x01
                        // with 1 PID byte.
                        entry.service = command.startsWith("22") ? 0x22 : 0x01;
                        entry.pidBytes = entry.service == 0x22 ? 2 : 1;
                        entry.dataOffset = dataOffset;
                        // The default header 7E0 (in any case) is stored as null, so only
                        // non-default module headers are written.
                        entry.moduleHeader = header == null || header.isEmpty() || "7E0".equalsIgnoreCase(header)
                                ? null : header;
                        /* 来自 AI 探测这条路径的条目，来源记为 crack。 */
                        entry.source = "crack";
                        listener.upsertPid(entry);
                        dialog.dismiss();
                        // Redrawn after the upsert, so the new row and its read-back button appear
                        // at once.
                        renderLibrary();
                        refreshVehicleCard();
                        toast("已写入 " + command + " → " + (spec != null ? spec.label : channelKey)
                                + "，点它右边的「回读」验一次。");
                    }
                });
            }
        });
        dialog.show();
    }

    /* ———————————————— 猜通道（先问 AI，带置信度） ———————————————— */

    /** 猜通道：阻塞请求放后台，结果回到 UI 线程就地渲染候选卡。 */
    private void requestCandidates(final String header, final String command,
                                   final String rawHex, final LinearLayout anchor) {
        // Returns silently without a context or host; the other preconditions below report through
        // toasts.
        final Context context = getContext();
        if (context == null || listener == null) return;
        // Same gate as the AI probe: a connection and A5 consent. The blocker's own message is
        // shown.
        CrackReadiness.Blocker blocker = CrackReadiness.blocker(
                listener.isConnected(), ConsentSettings.load(context).aiCrackEnabled);
        if (blocker != null) { toast(blocker.message); return; }
        // Keeps only hex digits. Example: "41 0C 1A F8" becomes "410C1AF8". Fewer than two digits
        // means not even one byte, so there is nothing to ask about.
        final String hex = rawHex == null ? "" : rawHex.replaceAll("[^0-9A-Fa-f]", "");
        if (hex.length() < 2) { toast("这条回帧没有可用字节，猜不出。"); return; }
        // The pool is the powertrain's writable channel list as JSON, sent so the model picks from
        // known keys.
        final JSONArray channels = channelPoolJson();
        if (channels.length() == 0) { toast("没有可写通道。"); return; }
        // Stays under the step card until the result arrives and is then hidden, not removed.
        final TextView loading = SecondaryUi.note(context, "正在问模型…");
        anchor.addView(loading, GlassUi.matchWrap());
        // The default header 7E0 is filled in here, so the model request and the later write form
        // agree.
        final String fHeader = header == null || header.isEmpty() ? "7E0" : header;
        new Thread(new Runnable() {
            @Override
            public void run() {
                AIClient.IdentifyResult result = null;
                String error = null;
                // Refused and IOException are turned into one message string. The UI runnable
                // shows a toast for either case and otherwise renders the result.
                try {
                    result = aiClient.identify(context, powertrainName(), fHeader,
                            Elm327Pid.normalize(command), hex, channels);
                } catch (AIClient.Refused refused) {
                    error = refused.getMessage();
                } catch (IOException ioError) {
                    error = ioError.getMessage();
                }
                final AIClient.IdentifyResult done = result;
                final String fError = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Hidden before either outcome is shown, so a failed request does not
                        // leave "asking the model" on screen.
                        loading.setVisibility(GONE);
                        if (fError != null) { toast("问不到模型：" + fError); return; }
                        renderCandidates(anchor, fHeader, command, done);
                    }
                });
            }
        }, "obd-identify").start();
    }

    /**
     * Appends to the step card. An unusable or null result gives one explanatory note. Otherwise
     * each candidate gets a title with its percentage (below 40% in the warning colour; 0.35 shows
     * as 35%), the model's reason, the suggested conversion, and a button that reopens the write
     * form prefilled with that candidate.
     */
    private void renderCandidates(LinearLayout anchor, final String header, final String command,
                                  AIClient.IdentifyResult result) {
        Context context = getContext();
        if (context == null) return;
        if (result == null || !result.usable()) {
            String why = result == null ? "没有结果"
                    : (result.detail == null || result.detail.isEmpty() ? "模型这次没给出能落地的候选" : result.detail);
            anchor.addView(SecondaryUi.note(context, "猜不出：" + why), GlassUi.matchWrap());
            return;
        }
        anchor.addView(SecondaryUi.note(context,
                "模型给的候选是**推测**，不是验证结论：它只有这一帧字节，看不到随时间怎么变。"),
                GlassUi.matchWrap());
        for (final AIClient.Candidate c : result.candidates) {
            // Overwrites the candidate's title and unit from the local metadata. The write
            // dialog's prefill note then uses these titles, not the model's.
            c.title = ChannelMeta.titleOf(c.channel, null);
            c.unit = ChannelMeta.unitOf(c.channel);
            LinearLayout card = GlassUi.vertical(context);
            card.setPadding(0, dp(4), 0, 0);
            int pct = (int) Math.round(c.confidence * 100);
            card.addView(GlassUi.text(context, c.title + "  " + pct + "%", 12,
                    pct < 40 ? GlassUi.WARN : GlassUi.TEXT), GlassUi.matchWrap());
            if (c.reason != null && !c.reason.isEmpty()) {
                card.addView(SecondaryUi.note(context, c.reason), GlassUi.matchWrap());
            }
            // Example: byteCount 2, dataOffset 1, scale 0.25 and offset -40 give "建议：字节 2 · 前置 1 ·
            // ×0.25 + -40"; an offset of 0 is left out.
            card.addView(SecondaryUi.note(context, "建议：字节 " + c.byteCount + " · 前置 " + c.dataOffset
                    + " · ×" + trimNumber(c.scale) + (c.offset == 0 ? "" : " + " + trimNumber(c.offset))),
                    GlassUi.matchWrap());
            Button use = GlassUi.ghostButton(context, "用这条写库");
            use.setTextSize(11);
            LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(dp(104), dp(30));
            up.topMargin = dp(4);
            use.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openQuickWrite(header, command, c.channel, c);
                }
            });
            card.addView(use, up);
            anchor.addView(card, GlassUi.matchWrap());
        }
        // The result's general note, if any, goes after all the candidate cards.
        if (result.note != null && !result.note.isEmpty()) {
            anchor.addView(SecondaryUi.note(context, result.note), GlassUi.matchWrap());
        }
    }

    /** 可写通道池（JSON），交给模型挑选。 */
    private JSONArray channelPoolJson() {
        // A null powertrain is passed on when there is no host.
        return PidChannelPool.json(listener == null ? null : listener.powertrain());
    }

    private String powertrainName() {
        Powertrain pt = listener == null ? null : listener.powertrain();
        // Uses the enum name in lower case with Locale.US, so the value sent does not depend on
        // the device locale; null falls back to "gasoline".
        return pt == null ? "gasoline" : pt.name().toLowerCase(Locale.US);
    }

    /* ———————————————— 本机 PID 库：自定义命令 ———————————————— */

    private List<String> availableChannelKeys() {
        // The same pool the JSON list is built from, so form keys and model keys line up.
        return PidChannelPool.keys(listener == null ? null : listener.powertrain());
    }

    /**
     * Rebuilds every row. The read-back buttons therefore always reflect the libraryVerdicts cache
     * and the entry's verified flag at the moment of drawing.
     */
    private void renderLibrary() {
        Context context = getContext();
        libraryList.removeAllViews();
        List<CustomPid> pids = listener == null ? null : listener.customPids();
        if (pids == null || pids.isEmpty()) {
            libraryBadge.setText("空");
            libraryBadge.setTextColor(GlassUi.T3);
            libraryList.addView(SecondaryUi.note(context,
                    "库里没有自定义命令。这里只列已经写进本机库的条目（AI 解析结果、手动添加、车型档导入），标准 PID 不在这里。"),
                    GlassUi.matchWrap());
            return;
        }
        libraryBadge.setText(pids.size() + " 条");
        libraryBadge.setTextColor(GlassUi.T3);
        // Dividers go only between rows, never before the first.
        for (int i = 0; i < pids.size(); i++) {
            if (i > 0) {
                libraryList.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context));
            }
            libraryList.addView(buildLibraryRow(context, pids.get(i)), GlassUi.matchWrap());
        }
    }

    /** 手动添加一条自定义命令的表单。 */
    private void buildLibraryEditor(Context context, LinearLayout parent) {
        // Read once when the editor is built; the button and the write handler use this same list.
        final List<String> keys = availableChannelKeys();
        final EditText commandField = libraryField(context, "如 010C 或 22F101");
        final EditText bytes = libraryField(context, "1–4");
        final EditText lead = libraryField(context, "0");
        final EditText scale = libraryField(context, "1");
        final EditText offset = libraryField(context, "0");
        bytes.setText("1");
        lead.setText("0");
        scale.setText("1");
        offset.setText("0");
        // The same array trick as the quick-write dialog; the index starts at the first key.
        final int[] keyIndex = {0};
        final Button channel = GlassUi.ghostButton(context, "");
        final Runnable paintChannel = new Runnable() {
            @Override
            public void run() {
                // With an empty pool the button shows "none available", and both taps and writes
                // are refused below.
                if (keys.isEmpty()) {
                    channel.setText("通道：无可用项");
                    return;
                }
                String key = keys.get(keyIndex[0] % keys.size());
                ChannelContract.Spec spec = ChannelContract.byKey(key);
                channel.setText("通道：" + (spec != null ? spec.label : key));
            }
        };
        paintChannel.run();
        channel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (keys.isEmpty()) return;
                keyIndex[0] = (keyIndex[0] + 1) % keys.size();
                paintChannel.run();
            }
        });
        final TextView editorNote = SecondaryUi.note(context, "");
        Button write = GlassUi.filledButton(context, "写入本机库");
        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        fieldParams.topMargin = dp(6);
        parent.addView(SecondaryUi.note(context, "命令"), GlassUi.matchWrap());
        parent.addView(commandField, fieldParams);
        parent.addView(SecondaryUi.note(context, "占几个字节"), GlassUi.matchWrap());
        parent.addView(bytes, fieldParams);
        parent.addView(SecondaryUi.note(context, "前置字节（数据区之前还有几字节，Mode 22 常见填 1）"),
                GlassUi.matchWrap());
        parent.addView(lead, fieldParams);
        parent.addView(SecondaryUi.note(context, "缩放（原始值 × 这个数）"), GlassUi.matchWrap());
        parent.addView(scale, fieldParams);
        parent.addView(SecondaryUi.note(context, "偏移（换算后 + 这个数，没有就 0）"), GlassUi.matchWrap());
        parent.addView(offset, fieldParams);
        parent.addView(SecondaryUi.note(context, "解出来算哪个通道（点一下换下一个）"), GlassUi.matchWrap());
        parent.addView(channel, fieldParams);
        parent.addView(write, fieldParams);
        parent.addView(editorNote, GlassUi.matchWrap());
        // Checks run in order: command, channel pool, byte count, leading bytes, scale, offset.
        // The first failure writes its message into editorNote in the warning colour and stops.
        write.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only 4 or 6 hex digits pass. Example: "0x22 f1 01" becomes "22F101"; "01 0"
                // fails.
                String command = parseHexCommand(commandField.getText().toString());
                if (command == null) {
                    editorNote.setText("命令要 4 位或 6 位十六进制，例如 010C / 22F101。");
                    editorNote.setTextColor(GlassUi.WARN);
                    return;
                }
                if (keys.isEmpty()) {
                    editorNote.setText("没有可选通道。");
                    editorNote.setTextColor(GlassUi.WARN);
                    return;
                }
                int byteCount = parseInt(bytes.getText().toString(), -1);
                if (byteCount < 1 || byteCount > 4) {
                    editorNote.setText("字节数只能是 1 到 4。");
                    editorNote.setTextColor(GlassUi.WARN);
                    return;
                }
                int dataOffset = parseInt(lead.getText().toString(), -1);
                if (dataOffset < 0 || dataOffset > 8) {
                    editorNote.setText("前置字节只能是 0 到 8（没有就填 0）。");
                    editorNote.setTextColor(GlassUi.WARN);
                    return;
                }
                Double s = parseDouble(scale.getText().toString());
                if (s == null) {
                    editorNote.setText("缩放要填数字（原样进就是 1）。");
                    editorNote.setTextColor(GlassUi.WARN);
                    return;
                }
                Double o = parseDouble(offset.getText().toString());
                if (o == null) {
                    editorNote.setText("偏移要填数字（没有就填 0）。");
                    editorNote.setTextColor(GlassUi.WARN);
                    return;
                }
                // Returns without a message when there is no host, after all input checks have
                // passed.
                if (listener == null) return;
                String channelKey = keys.get(keyIndex[0] % keys.size());
                ChannelContract.Spec spec = ChannelContract.byKey(channelKey);
                CustomPid entry = new CustomPid();
                entry.command = command;
                entry.channelKey = channelKey;
                entry.byteCount = byteCount;
                entry.scale = s;
                entry.offset = o;
                entry.digits = spec == null ? 2 : spec.digits;
                // Same prefix rule as the quick-write path: "22" means service 0x22 with 2 PID
                // bytes, and anything else is treated as service 01 with 1 PID byte.
                entry.service = command.startsWith("22") ? 0x22 : 0x01;
                entry.pidBytes = entry.service == 0x22 ? 2 : 1;
                entry.dataOffset = dataOffset;
                // Marks hand-entered rows apart from the "crack" entries written from the AI probe
                // path.
                entry.source = "manual";
                entry.label = spec != null ? spec.label : channelKey;
                listener.upsertPid(entry);
                editorNote.setText("已写入 " + command + " → " + entry.label
                        + "。重连后进轮询；先点下面这条的「回读」看它到底通不通。");
                editorNote.setTextColor(GlassUi.TEXT);
                // Only the command is cleared. The numeric fields and the channel stay as they
                // are, for entering several similar commands in a row.
                commandField.setText("");
                renderLibrary();
                refreshVehicleCard();
            }
        });
    }

    /**
     * A single-line field with the page's glass look; the hint shows the expected range or an
     * example.
     */
    private EditText libraryField(Context context, String hint) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setHintTextColor(GlassUi.T3);
        field.setTextColor(GlassUi.TEXT);
        field.setTextSize(12.5f);
        field.setSingleLine(true);
        field.setBackground(GlassUi.glass(context, 6));
        field.setPadding(dp(10), dp(8), dp(10), dp(8));
        return field;
    }

    /**
     * matchWrap params with only the top margin changed; used for almost every vertical spacing.
     */
    private LinearLayout.LayoutParams top(int topMargin) {
        LinearLayout.LayoutParams params = GlassUi.matchWrap();
        params.topMargin = topMargin;
        return params;
    }

    /**
     * Returns the row's value view: the first TextView child that is not the key label at index 0.
     * If none is found, it returns a new TextView that is not attached, so callers can still set
     * text without a null check.
     */
    private TextView row(LinearLayout parent, String key, String value, boolean mono) {
        LinearLayout row = SecondaryUi.keyValueRow(getContext(), key, value, mono);
        parent.addView(row, GlassUi.matchWrap());
        TextView valueView = null;
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child instanceof TextView && child != row.getChildAt(0)) {
                valueView = (TextView) child;
                break;
            }
        }
        if (valueView == null) valueView = new TextView(getContext());
        valueView.setTextColor(GlassUi.TEXT);
        return valueView;
    }

    private void divider(LinearLayout parent) {
        parent.addView(SecondaryUi.divider(getContext()), SecondaryUi.dividerParams(getContext()));
    }

    /**
     * All sizes go through GlassUi.dp, so they scale with screen density.
     */
    private int dp(float value) {
        return GlassUi.dp(getContext(), value);
    }

    private static int tone(int level) {
        // Example: level 0 gives OK, 1 gives WARN, 2 or 3 give BAD; any level below 1 falls to OK.
        return level >= 2 ? GlassUi.BAD : level == 1 ? GlassUi.WARN : GlassUi.OK;
    }

    private static String empty(String value, String fallback) {
        // Whitespace-only values count as empty. Example: empty("  ", "x") returns "x", and
        // empty(" A ", "x") returns "A".
        String trimmed = value == null ? "" : value.trim();
        return trimmed.isEmpty() ? fallback : trimmed;
    }

    /* 合法命令：4 位或 6 位十六进制（如 010C、22F101）；其它长度返回 null。 */
    private static String parseHexCommand(String raw) {
        // Spaces and every "0X" are removed after upper-casing. Example: " 0x01 0c" becomes
        // "010C".
        String s = raw == null ? "" : raw.trim().toUpperCase(Locale.US).replace(" ", "").replace("0X", "");
        // Only lengths 4 and 6 are accepted: one service byte plus a one- or two-byte identifier.
        if (s.length() != 4 && s.length() != 6) return null;
        for (int i = 0; i < s.length(); i++) {
            if (Character.digit(s.charAt(i), 16) < 0) return null;
        }
        return s;
    }

    private static int parseInt(String raw, int fallback) {
        // Catching RuntimeException also covers a null argument, not just NumberFormatException.
        // Either way the fallback is returned.
        try { return Integer.parseInt(raw.trim()); } catch (RuntimeException e) { return fallback; }
    }

    private static Double parseDouble(String raw) {
        try {
            double v = Double.parseDouble(raw.trim());
            // "NaN" and "Infinity" parse without error, so they are rejected here explicitly.
            return Double.isNaN(v) || Double.isInfinite(v) ? null : v;
        } catch (RuntimeException e) { return null; }
    }

    /** 库条目行：命令 → 通道、换算参数，带回读与删除。 */
    private View buildLibraryRow(Context context, final CustomPid pid) {
        // One row per library entry: the command and target channel, the read-back button, a
        // conversion line, the last verdict if any, and a delete action.
        LinearLayout row = GlassUi.vertical(context);
        row.setPadding(0, dp(6), 0, dp(2));
        LinearLayout head = GlassUi.horizontal(context);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(SecondaryUi.bodyMono(context, pid.command == null ? "--" : pid.command, 12.5f),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The channel label comes from Elm327Pid here. An unknown key is shown as the raw key.
        Elm327Pid.Channel ch = Elm327Pid.channel(pid.channelKey);
        head.addView(SecondaryUi.body(context, "  → " + (ch == null ? pid.channelKey : ch.label)),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final Button probe = GlassUi.ghostButton(context, "回读");
        // The verdict map is initialized before the constructor body runs, even though it is
        // declared further down, so the renderLibrary call during construction finds it non-null.
        final CrackSelfCheck cached = libraryVerdicts.get(pid.id);
        if (cached != null) {
            probe.setText(cached.title());
            // The verdict tone maps 0 to OK, 1 to WARN and anything else to BAD.
            probe.setTextColor(cached.tone() == 0 ? GlassUi.OK
                    : cached.tone() == 1 ? GlassUi.WARN : GlassUi.BAD);
        }
        LinearLayout.LayoutParams probeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(32));
        probe.setMinimumWidth(dp(64));
        head.addView(probe, probeParams);
        row.addView(head, GlassUi.matchWrap());
        // Example: 2 bytes, scale 0.25, offset 0, 1 leading byte and header "7E1" give "字节 2 ·
        // ×0.25 · 前置 1 字节 · 7E1 · 未验证". A zero offset and zero leading bytes are left out.
        String math = "字节 " + pid.byteCount + " · ×" + trimNumber(pid.scale)
                + (pid.offset == 0 ? "" : " + " + trimNumber(pid.offset))
                + (pid.dataOffset == 0 ? "" : " · 前置 " + pid.dataOffset + " 字节")
                + (pid.moduleHeader == null || pid.moduleHeader.isEmpty() ? "" : " · " + pid.moduleHeader)
                + (pid.verified ? " · 已验证" : " · 未验证");
        row.addView(SecondaryUi.note(context, math), GlassUi.matchWrap());
        /* 上次回读的判词与原始字节。 */
        if (cached != null) {
            // Shows the verdict's detail and the raw reply text, so the reason for the judgement
            // stays visible.
            row.addView(SecondaryUi.note(context, cached.detail()), GlassUi.matchWrap());
            row.addView(SecondaryUi.bodyMono(context, "原始：" + cached.rawOrDash(), 10.5f), GlassUi.matchWrap());
        }
        /* 删除要点两下，防误删。 */
        final Button remove = GlassUi.ghostButton(context, "删除");
        remove.setTextSize(11);
        remove.setTextColor(GlassUi.T3);
        // The armed state belongs to this row object. Any renderLibrary redraw builds new rows, so
        // a half-confirmed delete is reset.
        final boolean[] armed = {false};
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!armed[0]) {
                    armed[0] = true;
                    remove.setText("确认删除");
                    remove.setTextColor(GlassUi.BAD);
                    return;
                }
                // The cached verdict is dropped as well, so a later entry with the same id does
                // not inherit it.
                if (listener != null) listener.removePid(pid.id);
                libraryVerdicts.remove(pid.id);
                renderLibrary();
                refreshVehicleCard();
            }
        });
        LinearLayout actions = GlassUi.horizontal(context);
        actions.setGravity(Gravity.END);
        actions.addView(remove, new LinearLayout.LayoutParams(dp(88), dp(30)));
        row.addView(actions, GlassUi.matchWrap());
        // The read-back button is passed in so the handler can put it into its busy state.
        probe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                probeLibraryEntry(pid, probe);
            }
        });
        return row;
    }

    /** 各条目上次回读的判词，按条目 id 存。 */
    private final Map<String, CrackSelfCheck> libraryVerdicts = new LinkedHashMap<>();

    /**
     * Checks the connection on the main thread, then disables the button and sends the command
     * once on a background thread. A RuntimeException from probe is swallowed, which leaves the
     * raw reply null. The judging, caching, verification mark and audit record all happen back on
     * the main thread. The button is never re-enabled directly; renderLibrary replaces it with a
     * new row.
     */
    private void probeLibraryEntry(final CustomPid pid, final Button button) {
        if (listener == null) return;
        if (!listener.isConnected()) {
            // When disconnected, the button itself shows "not connected" and no thread is started.
            button.setText("未连接");
            button.setTextColor(GlassUi.WARN);
            return;
        }
        button.setEnabled(false);
        button.setText("回读中…");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null command becomes an empty string, so the request and the answer lookup
                // still use the same key.
                String command = pid.command == null ? "" : pid.command.trim();
                Map<String, String> answers = null;
                try {
                    answers = listener.probe(new String[]{command});
                } catch (RuntimeException ignored) { }
                // probe keys its answers by the command as sent, so the lookup uses that form.
                final String raw = answers == null ? null : answers.get(command);
                final String probedCommand = command;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // raw may be null (no reply or a swallowed error). The judge also gets the
                        // local PID definition for this command.
                        CrackSelfCheck check = CrackSelfCheck.judge(probedCommand, raw,
                                Elm327Pid.forCommand(probedCommand));
                        libraryVerdicts.put(pid.id, check);
                        // The entry is marked verified only when the judge calls the answer
                        // usable, before the row is redrawn, so the row shows it verified.
                        if (check.isUsable()) listener.markPidVerified(pid.id, check.title());
                        /* 判词重画到行上；回读结果记入审计日志。 */
                        renderLibrary();
                        // The context can be null once the view is detached; the audit record is
                        // then skipped but the verdict is kept.
                        Context context = getContext();
                        if (context != null) {
                            ObdAuditLog.append(ObdAuditLog.fileIn(context.getFilesDir()),
                                    new ObdAuditLog.Record(System.currentTimeMillis(), "verify",
                                            pid.moduleHeader, probedCommand, check.isUsable(),
                                            check.title(), check.rawOrDash()));
                        }
                        // Redrawn because markPidVerified may change the library summary shown in
                        // the vehicle card.
                        refreshVehicleCard();
                    }
                });
            }
        }, "obd-lib-probe").start();
    }

    /** 缩放/偏移的回显：整数不带 .0。 */
    private static String trimNumber(double value) {
        // Whole numbers are printed through long. Example: 2.0 gives "2". Otherwise four decimals
        // are printed and trailing zeros and any bare dot are stripped: 0.25 becomes "0.2500" and
        // then "0.25".
        if (value == Math.rint(value)) return String.valueOf((long) value);
        return String.format(Locale.US, "%.4f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /* ———————————————— 可读数据：正在刷新的通道 ∩ Elm327Pid.CHANNELS ———————————————— */

    private void renderCoverage(Set<String> polled) {
        // Three outcomes: no bitmap, bitmap but nothing refreshing, or a count with the names of
        // missing channels.
        coverageList.removeAllViews();
        // null means no bitmap, and the badge colour is left as it was; the empty case below also
        // resets the colour to grey.
        if (polled == null) {
            coverageList.addView(SecondaryUi.note(getContext(),
                    "还没拿到这台车的 PID 位图，所以说不清它支持什么。先确认适配器连着、钥匙在 ON，再重试。"),
                    GlassUi.matchWrap());
            coverageBadge.setText("--");
            coverageHeadValue.setText("覆盖情况");
            return;
        }
        if (polled.isEmpty()) {
            coverageList.addView(SecondaryUi.note(getContext(),
                    "这次没有读到正在刷新中的通道，所以不判断这台车支持哪些数据。回仪表页确认链路在刷新，再回来重新体检。"),
                    GlassUi.matchWrap());
            coverageBadge.setText("--");
            coverageBadge.setTextColor(GlassUi.T3);
            coverageHeadValue.setText("覆盖情况");
            return;
        }
        List<Elm327Pid.Channel> missing = new ArrayList<>();
        // Missing channels are counted over the same channels as the powertrain's total: those
        // it can have that a standard PID reads. Example: a count of 20 with 3 missing shows
        // "17/20 项".
        for (Elm327Pid.Channel c : Elm327Pid.CHANNELS) {
            if (!ChannelContract.availableFor(c.key, listener.powertrain())
                    || !Elm327Pid.hasStandardDefinition(c.key)) continue;
            if (!polled.contains(c.key)) missing.add(c);
        }
        /* 徽章：可用数/通道总数，全齐绿色，有缺灰色。 */
        coverageBadge.setText((Elm327Pid.channelCount(listener.powertrain()) - missing.size())
                + "/" + Elm327Pid.channelCount(listener.powertrain()) + " 项");
        // Green only when nothing is missing; any gap turns the badge grey rather than red,
        // because a missing channel is not a fault.
        coverageBadge.setTextColor(missing.isEmpty() ? GlassUi.OK : GlassUi.T3);
        // Set first and overwritten in the no-gap branch, so the header always names what the list
        // below holds.
        coverageHeadValue.setText("不提供的通道");
        if (missing.isEmpty()) {
            coverageHeadValue.setText("全部通道可用");
            coverageList.addView(SecondaryUi.note(getContext(),
                    "全部 " + Elm327Pid.channelCount(listener.powertrain())
                            + " 个通道这台车都能提供。"), GlassUi.matchWrap());
            return;
        }
        coverageList.addView(SecondaryUi.note(getContext(),
                "这台车不提供（" + missing.size() + "/"
                        + Elm327Pid.channelCount(listener.powertrain())
                        + " 项）——仪表上这些位置会一直是 --，不是坏了："),
                GlassUi.matchWrap());
        // Missing channel labels are joined on one line with "、". Example: two gaps give "A、B".
        StringBuilder names = new StringBuilder();
        for (Elm327Pid.Channel c : missing) {
            if (names.length() > 0) names.append("、");
            names.append(c.label);
        }
        coverageList.addView(SecondaryUi.body(getContext(), names.toString()), GlassUi.matchWrap());
    }

    /* ———————————————— 故障码 ———————————————— */

    private void renderCodes(List<ObdDiagnostics.TroubleCode> codes, String unavailableReason) {
        // Stores the list before drawing, so buildVerdicts sees the same codes that are on screen.
        lastCodes = codes;
        dtcList.removeAllViews();
        // Four states: null with no reason means never read (grey); null with a reason means the
        // read failed (warning, plus a note that this is not "no codes"); empty means read with no
        // codes (green); otherwise one row per code.
        if (codes == null) {
            if (unavailableReason != null) {
                dtcList.addView(SecondaryUi.note(getContext(),
                                "没读到：" + unavailableReason + "。这不等于没有故障码。"),
                        GlassUi.matchWrap());
            }
            dtcBadge.setText(unavailableReason == null ? "未读取" : "未读到");
            dtcBadge.setTextColor(unavailableReason == null ? GlassUi.T3 : GlassUi.WARN);
            return;
        }
        if (codes.isEmpty()) {
            dtcBadge.setText("无码");
            dtcBadge.setTextColor(GlassUi.OK);
            dtcList.addView(SecondaryUi.note(getContext(), "已读取，当前没有故障码。"), GlassUi.matchWrap());
            return;
        }
        dtcBadge.setText(codes.size() + " 条");
        dtcBadge.setTextColor(GlassUi.WARN);
        for (int i = 0; i < codes.size(); i++) {
            ObdDiagnostics.TroubleCode code = codes.get(i);
            if (i > 0) dtcList.addView(SecondaryUi.divider(getContext()), SecondaryUi.dividerParams(getContext()));
            LinearLayout row = GlassUi.horizontal(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(6), 0, dp(6));

            TextView codeView = GlassUi.text(getContext(), code.code, 13, GlassUi.TEXT);
            codeView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            row.addView(codeView, new LinearLayout.LayoutParams(dp(62), ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView system = GlassUi.text(getContext(), code.system, 10.5f, GlassUi.MUTED);
            row.addView(system, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Severity 0 gets a neutral badge; any other severity gets the level-2 badge.
            row.addView(SecondaryUi.badge(getContext(), code.severityText(),
                    code.severity == 0 ? 0 : 2), GlassUi.wrapWrap());
            dtcList.addView(row, GlassUi.matchWrap());
        }
        // This closing note is added only when there is at least one code.
        dtcList.addView(SecondaryUi.note(getContext(),
                "这里只有码本身，没有中文释义——释义需要车型标定，读不到就不编。"),
                GlassUi.matchWrap());
    }

    /* ———————————————— 就绪 ———————————————— */

    private void renderReadiness(ObdDiagnostics.Readiness readiness) {
        // Stored here as well as in applyProbeResponses, so the field matches what is on screen.
        lastReadiness = readiness;
        readinessList.removeAllViews();
        if (readiness == null) {
            readinessList.addView(SecondaryUi.note(getContext(),
                            "没读到就绪位图。这一项部分老车不支持，读不到不代表有问题。"),
                    GlassUi.matchWrap());
            return;
        }
        // The supported count comes straight from the decoded bitmap.
        readinessList.addView(SecondaryUi.body(getContext(),
                        "位图显示 " + readiness.supported + " 项已就绪"),
                GlassUi.matchWrap());
        if (readiness.notReady.isEmpty()) {
            TextView done = SecondaryUi.note(getContext(), "没有未就绪的监测项。");
            done.setTextColor(GlassUi.OK);
            readinessList.addView(done, GlassUi.matchWrap());
        } else {
            readinessList.addView(SecondaryUi.note(getContext(), "未就绪："
                            + join(readiness.notReady)),
                    GlassUi.matchWrap());
            readinessList.addView(SecondaryUi.note(getContext(),
                            "刚清过码或刚断开电瓶时会这样，跑一段路通常会重新就绪。"),
                    GlassUi.matchWrap());
        }
    }

    /* ———————————————— 体检流水线 ———————————————— */

    /** 开始一次体检，deep 为全车深度扫描。扫描在后台线程跑，结果回到主线程渲染。 */
    private void runScan(final boolean deep) {
        // Refuses to start twice, and needs a host.
        if (running) return;
        if (listener == null) return;
        // When disconnected, the reason is shown in the run card and the bus hint is refreshed;
        // nothing else is reset.
        if (!listener.isConnected()) {
            phaseValue.setVisibility(VISIBLE);
            phaseValue.setText("适配器未连接。" + disconnectedHint());
            refreshBusHint();
            return;
        }
        // The deep scope uses the DEEP_11 plan; otherwise the powertrain's default plan, which is
        // the same plan the placeholder summary describes.
        final ModuleScanPlan plan = deep ? ModuleScanPlan.of(ModuleScanPlan.Scope.DEEP_11, listener.powertrain())
                : ModuleScanPlan.forPowertrain(listener.powertrain());
        // All per-run state is cleared before renderSummary, so the placeholder and later verdicts
        // never mix old and new results.
        running = true;
        modulesScanned = false;
        codesRead = false;
        dtcNote = null;
        lastModules = null;
        lastCodes = null;
        lastReadiness = null;
        renderSummary(new ArrayList<Verdict>());
        // Stays enabled on purpose: during the scan a tap goes to the cancel branch.
        runButton.setEnabled(true);
        runButton.setText("停止扫描");
        deepScanButton.setEnabled(false);
        phaseValue.setVisibility(VISIBLE);
        phaseValue.setText(plan.summary() + "，正在问第一个地址…");
        // Three steps on one thread: the module scan, then posting the module results, then the
        // 03/0101 probe. The modules appear on screen while the codes are still being read.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Elm327Session.ModuleProbe> probes = listener.scanModules(plan,
                        new Elm327Session.ScanProgress() {
                            @Override public void onScanProgress(int done, int total, int online, String addr) {
                                /* 每 8 个地址或扫到最后才刷一次进度。 */
                                if (done % 8 != 0 && done != total) return;
                                final String line = "正在问 " + addr + " · "
                                        + done + "/" + total + " · 已发现 " + online + " 个在线";
                                handler.post(new Runnable() {
                                    @Override public void run() { phaseValue.setText(line); }
                                });
                            }
                        });
                handler.post(new Runnable() {
                    @Override public void run() {
                        // Set on the main thread before renderModules, together with lastModules,
                        // so later verdicts see a consistent pair.
                        modulesScanned = true;
                        /* 模块结果先上屏，故障码与就绪随后追加。 */
                        renderModules(probes);
                        phaseValue.setText("正在读故障码与排放就绪状态…");
                    }
                });
                /* 再读故障码（03）与就绪位图（0101）。 */
                final Map<String, String> answers = listener.probe(new String[]{"03", "0101"});
                handler.post(new Runnable() {
                    @Override public void run() {
                        // Runs before running is cleared, so a new scan cannot start while the
                        // results are still being drawn.
                        applyProbeResponses(answers);
                        running = false;
                        runButton.setEnabled(true);
                        deepScanButton.setEnabled(true);
                        runButton.setText("重新体检");
                        /* 尾句按证据完整度选：链路断、中途停止、无应答、完成。 */
                        int probed = probes == null ? 0 : probes.size();
                        int onlineCount = 0;
                        if (probes != null) {
                            for (Elm327Session.ModuleProbe p : probes) {
                                if (p.isOnline) onlineCount++;
                            }
                        }
                        if (!listener.isConnected()) {
                            phaseValue.setText("扫描结束时链路已断：这次结果不完整，也没有写入台账。连上适配器后重新体检。");
                        } else if (probed < plan.addresses.size()) {
                            phaseValue.setText("已停止：只问了 " + probed + "/" + plan.addresses.size()
                                    + " 个地址，结果只覆盖这一段。");
                        } else if (onlineCount == 0) {
                            phaseValue.setText("问完 " + probed + " 个地址，一个应答都没有。确认点火开关在 ON、适配器插好；空结果不会写入台账。");
                        } else {
                            phaseValue.setText(deep ? "深度扫描完成。" : "体检完成。");
                        }
                        refreshVehicleCard();
                        // Refreshes the time estimate and, when there are no modules in memory,
                        // the previous-scan header.
                        refreshLastScanCard();
                    }
                });
            }
        }, "obd-diagnostics").start();
    }

    /** 开跑区的预计耗时提示，以及结果区折叠头的上次体检概要。 */
    private void refreshScanNote() {
        // Guards against a call before actionNote exists.
        if (actionNote == null) return;
        Powertrain pt = listener == null ? null : listener.powertrain();
        // Both plans are built even when disconnected, so the deep button always shows its
        // estimate.
        ModuleScanPlan quick = ModuleScanPlan.of(ModuleScanPlan.Scope.QUICK, pt);
        ModuleScanPlan deep = ModuleScanPlan.of(ModuleScanPlan.Scope.DEEP_11, pt);
        if (listener == null || !listener.isConnected()) {
            actionNote.setText(disconnectedHint());
        } else {
            actionNote.setText("约 " + quick.estimatedSeconds()
                    + " 秒扫完，随时可以停。想更彻底就点下面的深度扫描。");
        }
        deepScanButton.setText("全车深度扫描 · 约 " + deep.estimatedSeconds() + " 秒");
        /* 台账已有上次体检且本次还没有结果：折叠头露一句上次的概要。 */
        String last = lastScanBrief();
        // The previous-scan brief is shown only while this session has no modules. The block is
        // revealed but left collapsed.
        if (!last.isEmpty() && (lastModules == null || lastModules.isEmpty())) {
            resultBlock.setDetail("上次 " + last);
            resultBlock.setExpanded(false);
            resultBlock.view.setVisibility(VISIBLE);
        }
    }

    /** 台账里最新的体检一句话："3 分钟前 · 12 个模块"。没记过返回空。 */
    private String lastScanBrief() {
        // Picks the vehicle with the largest scannedAt. A zero or negative timestamp counts as
        // never scanned; any RuntimeException while reading the library gives "".
        try {
            List<ModuleLibrary.Vehicle> all = ModuleLibrary.all(getContext());
            ModuleLibrary.Vehicle latest = null;
            for (ModuleLibrary.Vehicle v : all) {
                if (latest == null || v.scannedAt > latest.scannedAt) latest = v;
            }
            if (latest == null || latest.scannedAt <= 0) return "";
            // Example: 125 minutes ago gives "2 小时前", 30 seconds gives "刚刚". max(0) turns a
            // timestamp in the future into "刚刚" instead of a negative age.
            long minutes = Math.max(0, (System.currentTimeMillis() - latest.scannedAt) / 60000);
            String when = minutes < 1 ? "刚刚" : minutes < 60 ? minutes + " 分钟前" : (minutes / 60) + " 小时前";
            return when + " · " + latest.onlineCount() + " 个模块";
        } catch (RuntimeException e) {
            return "";
        }
    }

    private void refreshLastScanCard() {
        // Delegates; the previous-scan brief is drawn by refreshScanNote.
        refreshScanNote();
    }

    /** 台账里最新一次体检的完整一句话；读台账出错时返回空。 */
    private String lastScanSummary() {
        // The same newest-entry choice as lastScanBrief. A blank masked VIN is shown as "未识别车辆",
        // and any RuntimeException gives "".
        try {
            List<ModuleLibrary.Vehicle> all = ModuleLibrary.all(getContext());
            if (all.isEmpty()) return "";
            ModuleLibrary.Vehicle latest = null;
            for (ModuleLibrary.Vehicle v : all) {
                if (latest == null || v.scannedAt > latest.scannedAt) latest = v;
            }
            if (latest == null || latest.scannedAt <= 0) return "";
            String id = latest.maskedVin == null || latest.maskedVin.trim().isEmpty()
                    ? "未识别车辆" : latest.maskedVin.trim();
            long min = Math.max(0, (System.currentTimeMillis() - latest.scannedAt) / 60000);
            String when = min < 1 ? "刚刚" : min < 60 ? min + " 分钟前" : (min / 60) + " 小时前";
            return "上次扫描：" + id + " · " + latest.onlineCount() + " 个模块在线 · " + when
                    + "（存在本机台账，可导出）";
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Turns the 03/0101 reply map into screen state. Mode 03 has three outcomes: decoded,
     * unparseable (the note quotes the first 40 characters of the reply), or no reply. The 0101
     * reply decodes to a readiness bitmap or null. The polled channel set is read once and used
     * for both coverage and the verdicts.
     */
    private void applyProbeResponses(Map<String, String> answers) {
        String dtc = answers == null ? null : answers.get("03");
        if (dtc != null) {
            try {
                // decodeTroubleCodes throws IOException for a reply that is not hex, and that
                // moves us to the unparseable branch.
                lastCodes = ObdDiagnostics.DtcCodec.decodeTroubleCodes(dtc);
                codesRead = true;
                renderCodes(lastCodes, null);
            } catch (IOException notHex) {
                codesRead = false;
                dtcNote = "应答无法解析（" + excerpt(dtc) + "）";
                renderCodes(null, dtcNote);
            }
        } else {
            codesRead = false;
            dtcNote = "命令没拿到应答（超时或链路降级）";
            renderCodes(null, dtcNote);
        }
        String readiness = answers == null ? null : answers.get("0101");
        // A missing 0101 reply clears the readiness, which also leaves out the readiness verdict.
        lastReadiness = readiness == null ? null : ObdDiagnostics.DtcCodec.decodeReadiness(readiness);
        renderReadiness(lastReadiness);
        Set<String> polled = listener == null ? null : listener.polledChannels();
        renderCoverage(polled);
        renderSummary(buildVerdicts(polled));
    }

    /**
     * Builds up to four verdicts in a fixed order: modules (only after a scan), codes (decoded or
     * failed), readiness (only when decoded) and channel coverage (always). Level 0 is good and
     * level 1 is a caution.
     */
    private List<Verdict> buildVerdicts(Set<String> polled) {
        List<Verdict> verdicts = new ArrayList<>();
        if (modulesScanned) {
            int total = lastModules == null ? 0 : lastModules.size();
            int online = 0;
            if (lastModules != null) {
                for (Elm327Session.ModuleProbe p : lastModules) if (p.isOnline) online++;
            }
            // Zero probes and zero replies get different wording, but both are level 1.
            if (total == 0) {
                verdicts.add(new Verdict("一个模块都没应答。钥匙没拧到 ON、适配器没连上，都会是这个结果——这不代表车上没有模块。",
                        "来自 7E0–7E7 八个地址各问一次 0100，本次全部空应答", 1));
            } else {
                verdicts.add(new Verdict(online > 0 ? "车上有 " + online + " 个模块应答了诊断请求。"
                                : "八个地址都没应答，车可能没上电或适配器掉线了。",
                        "来自 7E0–7E7 八个地址各问一次 0100，应答 " + online + "/" + total,
                        online > 0 ? 0 : 1));
            }
        }
        if (codesRead) {
            int count = lastCodes == null ? 0 : lastCodes.size();
            verdicts.add(count == 0
                    ? new Verdict("没有故障码。", "来自 Mode 03 应答，解析成功且清单为空", 0)
                    : new Verdict("有 " + count + " 个故障码，清单在下面。",
                            "来自 Mode 03 应答，解析出 " + count + " 条", 1));
        } else if (dtcNote != null) {
            verdicts.add(new Verdict("故障码没读到（" + dtcNote + "）。这不等于「没有故障码」。",
                    "Mode 03 没有拿到可用应答", 1));
        }
        if (lastReadiness != null) {
            if (lastReadiness.notReady.isEmpty()) {
                verdicts.add(new Verdict("排放自检项已全部就绪。",
                        "来自 Mode 01 PID 01 位图，" + lastReadiness.supported + " 项已就绪", 0));
            } else {
                verdicts.add(new Verdict("有 " + lastReadiness.notReady.size() + " 项排放自检还没就绪（"
                        + join(lastReadiness.notReady) + "）。", "来自 Mode 01 PID 01 位图",
                        1));
            }
        }
        // This keeps the same null/empty distinction as renderCoverage.
        if (polled == null) {
            verdicts.add(new Verdict("还没拿到通道位图，所以这次不判断这台车能提供多少数据。",
                    "未读到 0100 位图", 1));
        } else if (polled.isEmpty()) {
            verdicts.add(new Verdict("这次没有读到正在刷新中的通道，所以不判断这台车给多少数据。回仪表页确认链路在刷新，再回来重新体检。",
                    "仪表轮询通道集合本次为空", 1));
        } else {
            // Counts the table channels found in the polled set, capped at the powertrain's
            // channel total. Example: 25 matches against a total of 22 gives "22/22".
            int supported = 0;
            for (Elm327Pid.Channel c : Elm327Pid.CHANNELS) {
                if (polled.contains(c.key)) supported++;
            }
            /* 计数不超过该动力类型的通道总数。 */
            int max = Elm327Pid.channelCount(listener.powertrain());
            if (supported > max) supported = max;
            verdicts.add(new Verdict(
                    "这台车通过标准 OBD 提供 " + supported + "/" + max
                            + " 个通道；胎压/胎温不在标准范围里，多数原厂走厂商私有报文。",
                    "来自仪表正在刷新的 " + polled.size() + " 个通道，与通道表比对", 0));
        }
        return verdicts;
    }

    /** OBD 服务链路；没有 listener 时为 null。 */
    private ObdServices.Link services() {
        // Returned fresh on each call; the tap-to-read methods treat null as disconnected.
        return listener == null ? null : listener.services();
    }

    /* —— 适配器与车辆信息（点读）—— */

    private void readServerInfo() {
        // Without a link the button label shows "未连接" and no thread is started.
        final ObdServices.Link link = services();
        if (link == null) { setServerBusy(false, "未连接"); return; }
        setServerBusy(true, "读取中…");
        new Thread(new Runnable() {
            @Override public void run() {
                // The two reads run one after the other on the same thread, so a single tap
                // updates both cards together.
                final ObdServices.AdapterInfo adapter = ObdServices.readAdapter(link);
                final ObdServices.VehicleInfo vehicle = ObdServices.readVehicleInfo(link);
                postToUi(new Runnable() {
                    @Override public void run() {
                        setServerBusy(false, null);
                        adapterVersionValue.setText(empty(adapter.version, "未读到"));
                        // Empty fields are greyed and show a fallback text rather than being
                        // hidden.
                        adapterVersionValue.setTextColor(adapter.version.isEmpty() ? GlassUi.T3 : GlassUi.TEXT);
                        adapterVoltageValue.setText(adapter.voltageText());
                        /* 低于 11.5 V 时 PID 会时好时坏，标成警告色。 */
                        adapterVoltageValue.setTextColor(adapter.voltageV < 0 ? GlassUi.T3
                                : adapter.voltageV < 11.5 ? GlassUi.WARN : GlassUi.TEXT);
                        calidValue.setText(empty(vehicle.calid, "未提供"));
                        calidValue.setTextColor(vehicle.calid.isEmpty() ? GlassUi.T3 : GlassUi.TEXT);
                        cvnValue.setText(empty(vehicle.cvn, "未提供"));
                        cvnValue.setTextColor(vehicle.cvn.isEmpty() ? GlassUi.T3 : GlassUi.TEXT);
                        ecuNameValue.setText(empty(vehicle.ecuName, "未提供"));
                        ecuNameValue.setTextColor(vehicle.ecuName.isEmpty() ? GlassUi.T3 : GlassUi.TEXT);
                    }
                });
            }
        }, "obd-server-info").start();
    }

    private void setServerBusy(boolean busy, String label) {
        serverButton.setEnabled(!busy);
        // A null or blank label falls back to "读取" after a successful read.
        serverButton.setText(busy ? "读取中…" : empty(label, "读取"));
    }

    /* —— 排放监测结果（点读）—— */

    private void readMonitors() {
        // Without a link, renderMonitors(null) shows the disconnected hint.
        final ObdServices.Link link = services();
        if (link == null) { renderMonitors(null); return; }
        monitorButton.setEnabled(false);
        monitorButton.setText("读取中…");
        // The powertrain is read on the main thread before the thread starts; UNKNOWN is used when
        // there is no host.
        final Powertrain powertrain = listener == null ? Powertrain.UNKNOWN : listener.powertrain();
        new Thread(new Runnable() {
            @Override public void run() {
                // Asks only for the monitor IDs that are common for this powertrain.
                final List<ObdServices.MonitorTest> tests = ObdServices.readMonitors(link,
                        ObdServices.commonMonitorMids(powertrain));
                postToUi(new Runnable() {
                    @Override public void run() {
                        monitorButton.setEnabled(true);
                        monitorButton.setText("重新读取");
                        renderMonitors(tests);
                    }
                });
            }
        }, "obd-monitors").start();
    }

    /**
     * null shows the disconnected hint, and an empty list says the car did not answer Mode 06.
     * Otherwise it draws one monospace row per test with MID, TID, raw value and unit id, with
     * dividers only between rows. No pass or fail judgement is made.
     */
    private void renderMonitors(List<ObdServices.MonitorTest> tests) {
        Context context = getContext();
        monitorList.removeAllViews();
        if (tests == null) {
            monitorList.addView(SecondaryUi.note(context, "监测结果要问车。" + disconnectedHint()),
                    GlassUi.matchWrap());
            return;
        }
        if (tests.isEmpty()) {
            monitorList.addView(SecondaryUi.note(context, "这台车没回任何监测结果。部分车型不实现 Mode 06，属正常。"),
                    GlassUi.matchWrap());
            return;
        }
        monitorList.addView(SecondaryUi.body(context, "共 " + tests.size() + " 条测试值"), GlassUi.matchWrap());
        for (int i = 0; i < tests.size(); i++) {
            ObdServices.MonitorTest test = tests.get(i);
            LinearLayout row = GlassUi.horizontal(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(6), 0, dp(6));
            TextView m = GlassUi.text(context, "MID " + test.midHex(), 11.5f, GlassUi.T3);
            m.setTypeface(Typeface.MONOSPACE);
            row.addView(m, new LinearLayout.LayoutParams(dp(76), ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView tid = GlassUi.text(context, "TID " + test.tidHex(), 11.5f, GlassUi.TEXT);
            tid.setTypeface(Typeface.MONOSPACE);
            row.addView(tid, new LinearLayout.LayoutParams(dp(72), ViewGroup.LayoutParams.WRAP_CONTENT));
            /* 原始值原样：判定要按车型标定的 TID 释义表，本机没有。 */
            TextView value = GlassUi.text(context, test.value + " · U" + test.unitId, 11.5f, GlassUi.TEXT);
            value.setTypeface(Typeface.MONOSPACE);
            value.setGravity(Gravity.END);
            row.addView(value, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            monitorList.addView(row, GlassUi.matchWrap());
            if (i < tests.size() - 1) {
                monitorList.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context));
            }
        }
    }

    /* —— 冻结帧（点读）—— */

    private void readFreezeFrame() {
        final ObdServices.Link link = services();
        // Without a link, renderFreezeFrame(null) shows the disconnected hint.
        if (link == null) { renderFreezeFrame(null); return; }
        freezeButton.setEnabled(false);
        freezeButton.setText("读取中…");
        new Thread(new Runnable() {
            @Override public void run() {
                final ObdServices.FreezeFrame frame = ObdServices.readFreezeFrame(link);
                postToUi(new Runnable() {
                    @Override public void run() {
                        freezeButton.setEnabled(true);
                        freezeButton.setText("重新读取");
                        renderFreezeFrame(frame);
                    }
                });
            }
        }, "obd-freeze-frame").start();
    }

    /**
     * Shows the triggering code and then each stored value whose key is in the channel contract. A
     * frame that is empty overall, or that holds a code but no values, gets its own note. Values
     * not stored are listed at the end.
     */
    private void renderFreezeFrame(ObdServices.FreezeFrame frame) {
        Context context = getContext();
        freezeList.removeAllViews();
        if (frame == null) {
            freezeList.addView(SecondaryUi.note(context, disconnectedHint()), GlassUi.matchWrap());
            return;
        }
        if (frame.isEmpty()) {
            freezeList.addView(SecondaryUi.note(context, "这台车当前没有冻结帧。没有故障码时通常就没有。"),
                    GlassUi.matchWrap());
            return;
        }
        freezeList.addView(SecondaryUi.body(context, "触发码 " + frame.dtc), GlassUi.matchWrap());
        if (frame.values.isEmpty()) {
            freezeList.addView(SecondaryUi.note(context, "冻结帧里没有可读的量（这辆车可能只存了码，没存快照）。"),
                    GlassUi.matchWrap());
            return;
        }
        /* 只列通道表里认得的量。 */
        for (Map.Entry<String, Double> entry : frame.values.entrySet()) {
            ChannelContract.Spec spec = ChannelContract.byKey(entry.getKey());
            // Keys unknown to the channel contract are skipped without a note.
            if (spec == null) continue;
            LinearLayout row = GlassUi.horizontal(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(6), 0, dp(6));
            row.addView(GlassUi.text(context, spec.label, 12, GlassUi.TEXT),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Decimals follow the channel's digits. Example: digits 1 and 2345.67 give "2345.7",
            // followed by the unit if it has one.
            TextView number = GlassUi.text(context, String.format(Locale.US, "%." + spec.digits + "f",
                    entry.getValue()) + (spec.unit.isEmpty() ? "" : " " + spec.unit), 12, GlassUi.TEXT);
            number.setTypeface(Typeface.MONOSPACE);
            number.setGravity(Gravity.END);
            row.addView(number, GlassUi.wrapWrap());
            freezeList.addView(row, GlassUi.matchWrap());
        }
        if (!frame.missing.isEmpty()) {
            freezeList.addView(SecondaryUi.note(context, "没存快照的量：" + join(frame.missing)),
                    GlassUi.matchWrap());
        }
    }

    private void postToUi(Runnable task) {
        // Queues the task on this view's UI message queue with no delay; used by the tap-to-read
        // sections instead of the handler.
        postDelayed(task, 0);
    }

    /* —— 车架号（点读）—— */

    private void readVin() {
        // Needs a host. The button is disabled for the duration and re-enabled on either outcome.
        if (listener == null) return;
        vinButton.setEnabled(false);
        vinButton.setText("读取中…");
        new Thread(new Runnable() {
            @Override public void run() {
                final VinReader.Result result;
                try {
                    result = listener.readVin();
                } catch (IOException e) {
                    handler.post(new Runnable() {
                        @Override public void run() {
                            vinValue.setText("读取失败：" + e.getMessage());
                            vinValue.setTextColor(GlassUi.WARN);
                            vinHmacValue.setText("--");
                            vinButton.setEnabled(true);
                            vinButton.setText("重新读取");
                        }
                    });
                    return;
                }
                handler.post(new Runnable() {
                    @Override public void run() {
                        // Set only on success; a failed read leaves it as it was.
                        vinRead = true;
                        vinValue.setText(result.masked);
                        vinValue.setTextColor(GlassUi.TEXT);
                        /* 哈希太长，截到 26 个字符。 */
                        String mac = result.hmac;
                        // Example: a 64-character hash shows its first 26 characters followed by
                        // "…"; shorter hashes are shown in full.
                        vinHmacValue.setText(mac.length() > 26 ? mac.substring(0, 26) + "…" : mac);
                        vinButton.setEnabled(true);
                        vinButton.setText("重新读取");
                    }
                });
            }
        }, "obd-vin").start();
    }

    private static String excerpt(String raw) {
        // Newlines become spaces and the text is trimmed and cut to 40 characters, so it fits in
        // one inline note. null becomes "（空）".
        if (raw == null) return "（空）";
        String text = raw.replace('\n', ' ').trim();
        return text.length() > 40 ? text.substring(0, 40) : text;
    }

    private static String join(List<String> items) {
        // Joins with "、" and no trailing separator; an empty list gives "".
        StringBuilder builder = new StringBuilder();
        for (String item : items) {
            if (builder.length() > 0) builder.append("、");
            builder.append(item);
        }
        return builder.toString();
    }

    /**
     * One summary line: text is the conclusion, source is the evidence line under it, and level
     * chooses the dot colour through tone().
     */
    private static final class Verdict {
        final String text;
        final String source;
        final int level;

        Verdict(String text, String source, int level) {
            this.text = text;
            this.source = source;
            this.level = level;
        }
    }

}
