/*
 * Runs one direct OBD-II session with an ELM327 adapter on its own worker thread. The session
 * connects the link, negotiates, reads the supported-PID bitmaps and classifies the powertrain. It
 * then polls a tiered PID set and hands JSON snapshots to Callback until stop(), link loss or a
 * polling failure. After negotiation the polling loop, module scans, probes and the service links
 * all go through one ObdCommandQueue and share the adapter's current header. Scans and probes
 * raise scanning or probing to pause polling, and those that change the header set requestHeader
 * again afterwards. Latest values live in three maps guarded by the latest monitor.
 */
package com.lantaza.s1;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class Elm327Session {
    /**
     * Receives session events, from the worker thread or from the thread calling stop(). Level 0
     * marks an error, which report() also stores in lastError. Level 1 is used for progress and
     * level 2 for the ready message.
     */
    interface Callback {
        void onStatus(String message, int level);
        void onSnapshot(JSONObject snapshot);
        void onNegotiated(String adapterId, String protocolName, int supportedCount);
        void onPowertrain(Powertrain.Detection detection);
    }

    private static final String TAG = "SROBD";

    /** 模块地址 → 中文系统名。 */
    static String moduleName(String header) {
        // The match ignores case. A null header gives the unknown label, and any header not listed
        // comes back unchanged, so the caller still shows something readable.
        if (header == null) return "未知";
        switch (header.toUpperCase(Locale.US)) {
            case "7E0": return "发动机";
            case "7E1": return "变速箱";
            case "7E2": return "ABS/ESP";
            case "7E3": return "气囊";
            case "7E4": return "转向";
            case "7E5": return "仪表";
            case "7E6": return "车身";
            case "7E7": return "网关";
            default: return header;
        }
    }

    private static final long POLL_INTERVAL_MS = 100;             // 每轮轮询最短间隔
    private static final long MEDIUM_PERIOD_MS = 2000;            // 中热桶：每 2 秒补问一次
    private static final long SLOW_PERIOD_MS = 8000;              // 冷桶：每 8 秒补问一次
    private static final long STALE_MS = 10_000;                  // 值超过 10 秒没刷新就从快照剔除（冷桶 8 秒才补问一次）
    private static final long PROTOCOL_SEARCH_TIMEOUT_MS = 12000L; // 协议自动搜索期间第一块位图的超时
    private static final long STEADY_BITMAP_TIMEOUT_MS = 1200L;    // 协议已定之后位图的超时
    /**
     * Shared empty list passed as the medium and cold arguments of selectCycle, because those
     * buckets reach a tick only through dueExtra.
     */
    private static final List<Elm327Pid.Definition> EMPTY_DEFINITIONS = Collections.emptyList();

    private final Context context;
    private final Callback callback;
    /**
     * Raw adapter link. Its send is called directly only during negotiation and for the two header
     * commands right after it; later traffic goes through queue.
     */
    private final ObdTransport link;
    /**
     * Shared command path for polling, bitmap probes, scans, probes, the service links and the VIN
     * reader.
     */
    private final ObdCommandQueue queue;
    private final VinReader vinReader;
    // 中热 / 冷 PID 的下次到期时刻（key 见 Elm327Scheduler.extraKey）。
    private final java.util.Map<String, Long> extraDueAt = new java.util.HashMap<>();
    private boolean multiPidRejected;
    /**
     * Set by runLoop from negotiate(). refreshProtocolAfterSearch later overwrites its protocol
     * code and name in place once the automatic search has settled.
     */
    private Elm327Protocol.NegotiationResult negotiation;

    /**
     * Written by start, stop, fail and the end of runLoop, and read by the poll loop and the trace
     * flusher on other threads, hence volatile.
     */
    private volatile boolean running;
    private volatile boolean connected;
    /**
     * The thread of the current session. replaced() compares against it so an older thread can
     * tell that a newer start() has taken over.
     */
    private volatile Thread worker;
    private String address = "";
    /**
     * Incremented under the latest monitor in publish() and never reset, so snapshot numbers keep
     * rising across stop and start of the same object.
     */
    private long sequence;
    /**
     * Counts consecutive ticks that parsed nothing. While it is nonzero, per-PID warnings are
     * suppressed; the first tick that yields a value resets it to zero.
     */
    private int emptyTicks;

    // 轮询耗时统计：每满 100 轮打一次平均拍耗时。
    private int pollCycles;
    private long pollElapsedMs;
    /** 探测期间 pollLoop 暂停轮询。 */
    private volatile boolean probing;
    /** 扫描期间 pollLoop 暂停轮询。 */
    private volatile boolean scanning;
    // 每个通道的最新值 + 时间戳 + 有效位；超过 STALE_MS 没刷新的值不进实时快照。
    private final Map<String, Double> latest = new HashMap<>();
    private final Map<String, Long> latestAt = new HashMap<>();
    private final Map<String, Long> latestBit = new HashMap<>(); // key -> 有效位
    /**
     * Union of every bitmap page read, guarded by its own monitor because supportedPidCount() and
     * usable() read it from other threads. An empty set means no bitmap was read, and usable()
     * then lets every definition through.
     */
    private final Set<Integer> supportedPids = new LinkedHashSet<>();
    /**
     * Starts as UNKNOWN and is set once per runLoop from the detection. pollableDefinitions reads
     * it to drop channels that do not apply to this powertrain.
     */
    private volatile Powertrain powertrain = Powertrain.UNKNOWN;
    /**
     * Number of pollable definitions, reported through onNegotiated.
     */
    private int supportedChannels;
    private String adapterId = "";
    // 轮询用的请求地址：默认物理寻址 7E0，位图探测后可能改为 7DF 广播。
    private volatile String requestHeader = "7E0";
    /**
     * Last failure text. report() with level 0 also overwrites it, and runLoop announces it as the
     * final status when it is not empty.
     */
    private String lastError = "";
    /**
     * Raised by cancelScan() or by a lost link, and checked before each address and each alive
     * command. When scanModules finishes it copies the flag into lastScanCancelled and clears it.
     */
    private volatile boolean scanCancelled;
    private volatile boolean lastScanCancelled;
    /**
     * Set only when the link dropped in the middle of a scan.
     */
    private volatile boolean lastScanLinkLost;
    // 最近一次扫描里功能寻址预检发现的模块。
    private volatile java.util.List<ModuleProbe> lastBroadcastProbes = new java.util.ArrayList<>();
    // 轮询结束、断开前链路是否还在。
    private volatile boolean lastStopLinkReady = true;
    // 本轮实际在轮询的通道。
    private final LinkedHashSet<String> polledChannels = new LinkedHashSet<>();

    /**
     * Wires three layers. The link listener reports a disconnect only while running, the queue's
     * transport forwards to link, and the VIN reader submits through the queue, so its requests
     * share the path used for polling.
     */
    Elm327Session(Context context, Callback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
        this.link = new Elm327Link(this.context, new Elm327Link.Listener() {
            @Override public void onLinkState(String detail, boolean connected) {
                if (!connected && running) report("适配器已断开：" + detail, 0);
            }
        });
        this.queue = new ObdCommandQueue(new ObdCommandQueue.Transport() {
            @Override public String send(String command, long timeoutMs) throws IOException {
                return link.send(command, timeoutMs);
            }
            @Override public void flushStalled() {
                link.flushStalled();
            }
        });
        this.vinReader = new VinReader(this.context, new VinReader.Sender() {
            @Override public String send(String command, long timeoutMs) throws IOException {
                return queue.submit(command, false, timeoutMs, 0, true);
            }
        });
    }

    boolean isRunning() { return running; }
    /**
     * connected alone stays true until stop, fail or the end of runLoop, so the link's own
     * readiness is required as well.
     */
    boolean isConnected() { return connected && link.isReady(); }
    boolean isLinkReady() { return link.isReady(); }
    Elm327Protocol.NegotiationResult negotiation() { return negotiation; }
    int supportedPidCount() { synchronized (supportedPids) { return supportedPids.size(); } }
    String lastError() { return lastError; }
    /**
     * Returns a copy, so callers can iterate while pollLoop replaces the contents.
     */
    Set<String> polledChannels() { synchronized (polledChannels) { return new LinkedHashSet<>(polledChannels); } }
    List<ObdFrame> recentFrames(int limit) { return queue.recentFrames(limit); }
    String targetAddress() { return address; }

    void start(String targetAddress) {
        // A second call while running is ignored; the session must be stopped first.
        if (running) return;
        // 启动时先把 PID 覆盖层读好。
        PidOverrideStore.get(context);
        running = true;
        // Prefers app-specific external storage and falls back to internal storage when that is
        // unavailable; traces go into an obd subfolder.
        File traceRoot = context == null ? null : context.getExternalFilesDir(null);
        if (traceRoot == null && context != null) traceRoot = context.getFilesDir();
        ObdTrace.install(traceRoot == null ? null : new File(traceRoot, "obd"));
        startTraceFlusher();
        // The trimmed address is what the worker passes to link.connect.
        address = targetAddress == null ? "" : targetAddress.trim();
        worker = new Thread(new Runnable() {
            @Override public void run() { runLoop(); }
        }, "elm327-obd");
        worker.start();
    }

    // trace 落盘线程：每 2 秒把 ObdTrace 落盘一次；停止后还有待写数据就继续写完。
    private Thread traceFlusher;
    private void startTraceFlusher() {
        if (traceFlusher != null) return;
        traceFlusher = new Thread(new Runnable() {
            @Override public void run() {
                // stop() interrupts this thread, which breaks the loop immediately. The single
                // flush after the loop then writes whatever is pending.
                while (running || (ObdTrace.get() != null && ObdTrace.get().pendingBytes() > 0)) {
                    try { Thread.sleep(2000); } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    flushTraceOnce();
                }
                // 收尾再落一次盘。
                flushTraceOnce();
            }
        }, "obd-trace-flush");
        // A daemon thread, so it does not keep the process alive on its own.
        traceFlusher.setDaemon(true);
        traceFlusher.start();
    }

    /**
     * Called from the flusher thread and from stop(). An IO error is only logged, so trace
     * problems do not end the session.
     */
    private void flushTraceOnce() {
        ObdTrace t = ObdTrace.get();
        if (t == null) return;
        try {
            t.flush();
        } catch (IOException e) {
            Log.w(TAG, "trace 落盘失败：" + e.getMessage());
        }
    }

    /**
     * The order matters. The flags drop first so that both loops stop. The worker is then detached
     * and interrupted, which breaks any sleep. Next the queue and link are shut, the trace gets a
     * final flush, and cached values are cleared so that a later start() begins empty.
     */
    void stop() {
        running = false;
        connected = false;
        Thread current = worker;
        worker = null;
        if (current != null) current.interrupt();
        queue.shutdown();
        link.disconnect();
        // 唤醒 trace 落盘线程，再落最后一次盘。
        Thread flusher = traceFlusher;
        traceFlusher = null;
        if (flusher != null) flusher.interrupt();
        flushTraceOnce();
        // Cleared under the latest monitor, so a publish() running at the same time sees either
        // all of the old values or none.
        synchronized (latest) {
            latest.clear();
            latestAt.clear();
            latestBit.clear();
        }
        synchronized (polledChannels) {
            polledChannels.clear();
        }
        report("直连已停止", 1);
    }

    /**
     * The steps run in strict sequence on the worker. A failed connect, an exception during
     * negotiation or a negotiation with no answer at all ends the session through fail(). A
     * missing bitmap only degrades polling to trying every PID.
     */
    private void runLoop() {
        // 1) 连适配器
        try {
            report("正在连接适配器…", 1);
            link.connect(address, 12000L);
        } catch (IOException e) {
            fail("连接失败：" + e.getMessage());
            return;
        }
        // 2) 重置命令队列并协商
        try {
            // The queue is reset before negotiation, but negotiate() sends through link directly
            // rather than through the queue.
            queue.reset();
            report("正在协商（ATI / ATE0 / ATSP0 / ATDPN）…", 1);
            negotiation = Elm327Protocol.negotiate(new Elm327Protocol.Sender() {
                @Override public String send(String command, long timeoutMs) throws IOException {
                    return link.send(command, timeoutMs);
                }
            });
        } catch (RuntimeException e) {
            fail("协商异常：" + e.getMessage());
            return;
        }
        // The link counts as dead only when all four steps came back empty: no adapter ID, echo
        // not turned off and no protocol code. Any single answer is enough to continue.
        if (negotiation.adapterId.isEmpty() && !negotiation.echoOff && negotiation.protocolCode.isEmpty()) {
            fail("协商四步全无应答，链路没通");
            return;
        }
        // Fallback label used when the adapter does not report a model.
        adapterId = negotiation.adapterId.isEmpty() ? "ELM327（未自报型号）" : negotiation.adapterId;
        try {
            // Turns headers off and selects the physical engine address. A failure is only logged,
            // because the page-0 bitmap probe sends ATH0 and sets the header again itself.
            link.send("ATH0", 2000L);
            link.send("ATSH 7E0", 2000L);
        } catch (IOException e) {
            Log.w(TAG, "补发 ATH0 / ATSH 7E0 失败：" + ObdCommandQueue.describe(e));
        }
        // 3) 读支持位图
        report("正在探测支持的 PID（0100 / 0120 / 0140 …）…", 1);
        boolean supportProbed = probeSupportedPids();
        if (!supportProbed) {
            // 没读到位图不致命：按全量标准 PID 试跑。
            lastError = "支持位图没读到：已按全量标准 PID 试跑，若一直无数据请确认点火开关在 ON";
            Log.w(TAG, lastError);
        } else {
            lastError = "";
        }
        // connected becomes true before powertrain detection, so isConnected() already reports
        // true while the 015B and EV DID probes run.
        connected = true;

        // 4) 判定动力类型——后续 PID 目录按它裁剪。
        Powertrain.Detection detection = detectPowertrain();
        // Must come before refreshSupportedChannelCount, because pollableDefinitions prunes
        // channels by powertrain.
        powertrain = Powertrain.effective(detection);
        refreshSupportedChannelCount();
        if (callback != null) {
            callback.onNegotiated(adapterId, negotiation.protocolName, supportedChannels);
            callback.onPowertrain(detection);
        }
        // 就绪提示带适配器型号与协议名，协商有失败步骤时一并带出。
        report("直连已就绪 · " + adapterId + " · " + negotiation.protocolName
                        + (negotiation.isDegraded() ? "（协商降级：" + negotiation.failuresText() + "）" : ""),
                2);
        if (negotiation.isDegraded()) {
            Log.w(TAG, "协商有失败步骤：" + negotiation.failuresText());
        }

        // 5) 轮询，直到 stop() 或链路断
        pollLoop();

        // 6) 轮询结束：记下断开前的链路状态再断开；已由新会话接替时不动链路。
        if (replaced()) return;
        lastStopLinkReady = link.isReady();
        link.disconnect();
        connected = false;
        running = false;
        report(lastError.isEmpty() ? "直连已结束" : lastError, 1);
    }

    /**
     * Records the message directly and again through report at level 0, then tears down both the
     * link and the queue.
     */
    private void fail(String message) {
        // stop() 后紧接 start() 时，旧线程的失败不能断开新会话的链路。
        if (replaced()) return;
        lastError = message;
        report(message, 0);
        link.disconnect();
        queue.shutdown();
        connected = false;
        running = false;
    }

    /** 本线程已不是当前会话的工作线程（stop() 后又 start() 了新的）。 */
    private boolean replaced() {
        Thread current = worker;
        return current != null && current != Thread.currentThread();
    }

    /** 逐页读支持位图（0100 / 0120 / … / 01A0），合并成支持 PID 集合。 */
    private boolean probeSupportedPids() {
        Set<Integer> discovered = new LinkedHashSet<>();
        int pagesRead = 0;   // 实际读到的位图块数
        int emptyPages = 0;  // 连续没读到的后续页数，满 2 页就不再往后翻
        for (int page = 0; page <= 0xA0; page += 0x20) {
            String probeCommand = String.format(Locale.US, "01%02X", page);
            // 协议还在自动搜索时，第一块位图给足搜索超时。
            boolean requestBitmapDuringSearch = isProtocolSearchPending() && pagesRead == 0;
            long bitmapTimeout = requestBitmapDuringSearch ? PROTOCOL_SEARCH_TIMEOUT_MS
                    : STEADY_BITMAP_TIMEOUT_MS;
            long pageStartedAt = SystemClock.elapsedRealtime();
            try {
                // page 0 先走 7DF 广播，没读到再用 7E0 物理寻址重试；后续页直接走当前地址。
                String rawResponse = page == 0
                        ? submitBitmapBroadcast(probeCommand, bitmapTimeout)
                        : queue.submit(probeCommand, false, bitmapTimeout, 0, true);
                Set<Integer> parsedPids = parseSupportedMask(rawResponse, page);
                // True only when the 7DF reply itself parsed, not the 7E0 retry.
                boolean broadcastWorked = page == 0 && parsedPids != null;
                if (parsedPids == null && page == 0) {
                    Log.w(TAG, "7DF 位图没读到（" + describeRaw(rawResponse) + "），改用 7E0 重试");
                    rawResponse = queue.submit(probeCommand, false, bitmapTimeout, 0, true);
                    parsedPids = parseSupportedMask(rawResponse, page);
                }
                if (parsedPids == null) {
                    if (page == 0) {
                        Log.e(TAG, "0100 位图解析失败（耗时 " + (SystemClock.elapsedRealtime() - pageStartedAt)
                                + " ms，应答 " + (rawResponse == null ? 0 : rawResponse.length())
                                + " 字符）：" + describeRaw(rawResponse));
                        return false;
                    }
                    // 后续页没读到不算致命：连续 2 页都没读到才停。
                    if (++emptyPages >= 2) break;
                    continue;
                }
                discovered.addAll(parsedPids);
                pagesRead++;
                if (page == 0) {
                    // 物理寻址也能读到位图就优先用 7E0；只有广播能用时才改用 7DF。
                    boolean physicalWorks = broadcastWorked && physicalBitmapWorks(probeCommand, bitmapTimeout);
                    // Three outcomes: broadcast failed but the 7E0 retry parsed gives 7E0;
                    // broadcast and physical both parse gives 7E0; only the broadcast parses gives
                    // 7DF. The physical check is skipped when the broadcast failed, because the
                    // retry has already shown that 7E0 works.
                    requestHeader = physicalWorks || !broadcastWorked ? "7E0" : "7DF";
                    Log.i(TAG, "请求地址：" + requestHeader
                            + (physicalWorks ? "（物理寻址可用，优先用它：广播会混入多 ECU 应答）"
                            : broadcastWorked ? "（广播：物理 7E0 仍无应答）" : "（物理寻址）"));
                }
                Log.i(TAG, probeCommand + " 位图 " + parsedPids.size() + " 个 PID，耗时 "
                        + (SystemClock.elapsedRealtime() - pageStartedAt) + " ms");
                // Once the first bitmap answers during an automatic search, the protocol the
                // adapter settled on is read back, so the ready status can name it.
                if (page == 0 && requestBitmapDuringSearch) refreshProtocolAfterSearch();
                // 本页最后一位表示还有下一页；没有就停。
                if (!parsedPids.contains(page + 0x20)) break;
                emptyPages = 0;
            } catch (IOException e) {
                if (page == 0) {
                    Log.e(TAG, "0100 位图没读到（耗时 " + (SystemClock.elapsedRealtime() - pageStartedAt) + " ms）："
                            + ObdCommandQueue.describe(e));
                    return false;
                }
                // 后续页通信失败：保留已读到的页，停止翻页。
                break;
            }
        }
        // supportedPids is replaced in one locked step, so readers never see a half-filled set.
        if (discovered.isEmpty()) return false;
        synchronized (supportedPids) {
            supportedPids.clear();
            supportedPids.addAll(discovered);
        }
        if (pagesRead > 1) {
            Log.i(TAG, "支持位图合计 " + discovered.size() + " 个 PID（查了 " + pagesRead + " 块）");
        }
        return true;
    }

    /**
     * 广播位图：ATH0、ATSH 7DF、01xx、ATSH 7E0 一次下发，取第三条的应答；
     * 应答为空时返回 null，由调用方走物理寻址重试。
     */
    private String submitBitmapBroadcast(String probeCommand, long bitmapTimeout) throws IOException {
        // The broadcast header is active only for the bitmap request and is switched back to 7E0
        // in the same submission, so the 7E0 retry and later pages already use the physical
        // address. A missing, null or blank third reply yields null.
        String[] sequence = {"ATH0", "ATSH 7DF", probeCommand, "ATSH 7E0"};
        String[] responses = queue.submitSequence(sequence, bitmapTimeout, 0);
        return responses != null && responses.length >= 3 && responses[2] != null
                && !responses[2].trim().isEmpty() ? responses[2] : null;
    }

    /** 切回 7E0 物理寻址再问一次位图：能解析出来即物理寻址可用。 */
    private boolean physicalBitmapWorks(String probeCommand, long bitmapTimeout) {
        // Any IO error counts as physical addressing not working, which leaves requestHeader at
        // 7DF.
        try {
            queue.submit("ATSH 7E0", true, 2000L, 0, true);
            String response = queue.submit(probeCommand, false, bitmapTimeout, 0, true);
            return parseSupportedMask(response, 0) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Line breaks become ⏎ so a multi-line reply fits on one log line. Anything longer than 60
     * characters is cut and ends with an ellipsis.
     */
    private static String describeRaw(String raw) {
        if (raw == null) return "（null）";
        String compact = raw.replace("\r", "⏎").replace("\n", "⏎").trim();
        return compact.length() > 60 ? compact.substring(0, 60) + "…" : compact;
    }

    private boolean isProtocolSearchPending() {
        // An empty code or the code A0 counts as the search still pending, which earns the first
        // bitmap the long timeout.
        String protocol = negotiation == null ? "" : negotiation.protocolCode.trim().toUpperCase(Locale.US);
        return protocol.isEmpty() || "A0".equals(protocol);
    }

    private void refreshProtocolAfterSearch() {
        try {
            // The last ATDPN line that is not OK becomes the protocol code. If there is no such
            // line, or no negotiation yet, nothing changes, and an IO error keeps the name from
            // before the search.
            String resolved = null;
            for (String line : Elm327Protocol.lines(
                    queue.submit("ATDPN", false, 2000L, 0),
                    "ATDPN")) {
                if (!"OK".equals(line.toUpperCase(Locale.US))) resolved = line;
            }
            if (resolved == null || negotiation == null) return;
            negotiation.protocolCode = resolved;
            negotiation.protocolName = Elm327Protocol.protocolName(resolved);
            Log.i(TAG, "协议搜索完成：" + resolved + " → " + negotiation.protocolName);
        } catch (IOException e) {
            Log.w(TAG, "ATDPN 回读失败：" + ObdCommandQueue.describe(e));
        }
    }

    private static Set<Integer> parseSupportedMask(String raw, int page) {
        // Returns null when the reply holds no service-01 payload for this page of at least four
        // bytes, which callers treat as a bitmap not read. Otherwise it returns the PIDs set in
        // that four-byte mask.
        byte[] response = Elm327Response.bytes(raw);
        byte[] payload = Elm327Response.payload(1, new int[]{page}, response, 4);
        return payload == null ? null : Elm327Scheduler.supportedPids(payload, page);
    }

    /** 动力类型判定：综合支持位图 + 0x5B 实读 + 三电 DID 探测命中数。 */
    private Powertrain.Detection detectPowertrain() {
        Set<String> evidence = new LinkedHashSet<>();
        Set<Integer> pidsSnapshot;
        synchronized (supportedPids) { pidsSnapshot = new LinkedHashSet<>(supportedPids); }
        // For example, PID 0x0C becomes the evidence string 010C.
        for (Integer pid : pidsSnapshot) evidence.add(String.format(Locale.US, "01%02X", pid));

        // 0x5B 只有真能解析出数值才算证据。
        boolean fuelTankConfirmed = false;
        if (pidsSnapshot.contains(0x5B)) {
            try {
                String probeCommand = "015B";
                String response = queue.submit(probeCommand, false, 800L, 0, true);
                Elm327Pid.Definition definition = Elm327Pid.forCommand(probeCommand);
                fuelTankConfirmed = definition != null && Elm327Pid.parse(response, definition) != null;
            } catch (IOException e) {
                Log.w(TAG, "015B 探活失败：" + e.getMessage());
            }
        }

        int probed = 0;
        int responded = 0;
        // 自定义三电 DID（ev_* 通道）逐个探测，最多 MAX_ELECTRIC_DID_PROBES 个。
        for (Elm327Pid.Definition definition : PidOverrideStore.get(context).definitions()) {
            if (definition.channelKey == null || !definition.channelKey.startsWith("ev_")) continue;
            // The limit is checked only for ev_ definitions, so non-ev entries never use up the
            // cap. With ten ev_ definitions, the first eight are sent.
            if (probed >= MAX_ELECTRIC_DID_PROBES) break;
            probed++;
            try {
                String response = queue.submit(definition.command, false, 800L, 0, true);
                if (!Elm327Pid.isNoData(response)) responded++;
            } catch (IOException e) {
                Log.w(TAG, "三电 DID " + definition.command + " 探测失败");
            }
        }

        Powertrain.Detection detection = Powertrain.detect(
                new Powertrain.Evidence(evidence, responded, probed, fuelTankConfirmed));
        Log.i(TAG, "动力类型：" + detection.type + "（"
                + (detection.evidence.isEmpty() ? "无依据" : detection.evidence)
                + (detection.confident ? "" : " · 低置信") + "）");
        return detection;
    }

    /**
     * Each DID probe waits up to 800 ms, so this cap bounds how long detection can take during
     * start-up.
     */
    private static final int MAX_ELECTRIC_DID_PROBES = 8; // 三电 DID 探测个数上限

    private void refreshSupportedChannelCount() {
        // Counts the definitions that pass the current powertrain and bitmap filters.
        supportedChannels = pollableDefinitions().size();
    }

    /**
     * Because every tick lasts at least the 100 ms interval, ten empty ticks mean about one second
     * or more with nothing parsed before polling stops.
     */
    private static final int MAX_EMPTY_TICKS = 10;
    // 多 PID 合拍开关，当前关闭。
    private static final boolean MULTI_PID_ENABLED = false;

    /**
     * Builds the buckets once per session. Tier 0 goes to hot, tier 1 to medium and any other tier
     * to cold; definitions whose command is not in the standard table are also collected as
     * nonStandard. Each tick sends the hot selection plus at most one due medium or cold entry,
     * parses the replies into fresh values and publishes them. The loop exits on stop, link loss,
     * interrupt, queue degradation, an empty hot list or ten empty ticks in a row, and runLoop
     * then disconnects.
     */
    private void pollLoop() {
        List<Elm327Pid.Definition> definitions = pollableDefinitions();
        List<Elm327Pid.Definition> hot = new ArrayList<>();
        List<Elm327Pid.Definition> medium = new ArrayList<>();
        List<Elm327Pid.Definition> cold = new ArrayList<>();
        List<Elm327Pid.Definition> nonStandard = new ArrayList<>();
        Set<String> standardCommands = new LinkedHashSet<>();
        // Both sides are compared in normalized form, so formatting differences in a command do
        // not make it look non-standard.
        for (Elm327Pid.Definition standard : Elm327Pid.STANDARD) standardCommands.add(Elm327Pid.normalize(standard.command));
        for (Elm327Pid.Definition definition : definitions) {
            switch (definition.tier()) {
                case 0:
                    hot.add(definition);
                    break;
                case 1:
                    medium.add(definition);
                    break;
                default:
                    cold.add(definition);
                    break;
            }
            if (!standardCommands.contains(Elm327Pid.normalize(definition.command))) nonStandard.add(definition);
        }
        // The set is replaced as a whole, so polledChannels() reflects exactly this session's
        // definitions.
        Set<String> polled = new LinkedHashSet<>();
        for (Elm327Pid.Definition definition : definitions) polled.add(definition.channelKey);
        synchronized (polledChannels) {
            polledChannels.clear();
            polledChannels.addAll(polled);
        }
        // Polling needs at least one tier-0 definition; medium and cold entries alone never start
        // the loop.
        if (hot.isEmpty()) {
            lastError = "这一轮没有可轮询的 PID（位图裁剪后为空）";
            Log.e(TAG, lastError);
            return;
        }
        Log.i(TAG, "开始轮询：fast " + hot.size() + " / medium " + medium.size()
                + " / slow " + cold.size() + " / 本机库 " + nonStandard.size()
                + "，节拍 " + POLL_INTERVAL_MS + " ms");
        Log.i(TAG, Elm327Scheduler.polledDescription(definitions));
        try {
            // Selects the header chosen during the bitmap probe before the first tick. A failure
            // is logged and polling continues with whatever header the adapter currently holds.
            queue.submit("ATSH " + requestHeader, true, 2000L, 0, true);
        } catch (IOException e) {
            Log.w(TAG, "设置请求地址 " + requestHeader + " 失败：" + ObdCommandQueue.describe(e));
        }
        int wheel = 0;               // 主拍序号：首拍与后续拍的选拍不同
        while (running && link.isReady()) {
            // While a scan or probe owns the adapter, the loop idles in 60 ms steps and sends
            // nothing; an interrupt ends the loop.
            if (scanning || probing) {
                if (!sleepQuietly(60)) break;
                continue;
            }
            long tickStart = SystemClock.elapsedRealtime();
            // selectCycle gets phase 0 only for the first tick and 1 for every later tick, and
            // receives only the hot and nonStandard lists.
            List<Elm327Pid.Definition> frame = new ArrayList<>(Elm327Scheduler.selectCycle(wheel == 0 ? 0 : 1,
                    hot, EMPTY_DEFINITIONS, EMPTY_DEFINITIONS, nonStandard));
            // 中热 / 冷桶里到期的一条随本拍补问。
            Elm327Pid.Definition extra = Elm327Scheduler.dueExtra(tickStart, medium, cold, extraDueAt,
                    MEDIUM_PERIOD_MS, SLOW_PERIOD_MS);
            // The extra entry is added only when the hot selection does not already contain it,
            // and the frame is de-duplicated afterwards.
            if (extra != null && !frame.contains(extra)) {
                frame.add(extra);
                frame = Elm327Scheduler.deduplicated(frame);
            }
            wheel++;
            Map<String, Double> fresh = new HashMap<>();
            // Each merge group goes out as one submitSequence. A group for another module is
            // wrapped in an ATSH to that module and an ATSH back, and offset skips the first
            // switch reply. For example, group {A, B} on 7E1 becomes ATSH 7E1, A, B, ATSH
            // requestHeader, and replies 1 and 2 belong to A and B.
            for (List<Elm327Pid.Definition> group : Elm327Scheduler.mergeGroups(frame)) {
                if (!running || !link.isReady()) break;
                if (group.isEmpty()) continue;
                Elm327Pid.Definition first = group.get(0);
                boolean switchHeader = first.needsAddressSwitch();
                List<String> commands = new ArrayList<>();
                // 模块私有 PID：先切到模块地址，问完再切回轮询请求地址。
                if (switchHeader) commands.add("ATSH " + first.moduleHeader);
                int offset = commands.size();
                for (Elm327Pid.Definition definition : group) commands.add(definition.command);
                if (switchHeader) commands.add("ATSH " + requestHeader);
                String[] responses = queue.submitSequence(commands.toArray(new String[0]), null, null);
                boolean verbose = emptyTicks == 0;
                for (int i = 0; i < group.size(); i++) {
                    int index = offset + i;
                    // Guards against a reply array shorter than the command list.
                    if (index >= responses.length) continue;
                    String response = responses[index];
                    Elm327Pid.Definition definition = group.get(i);
                    if (response == null || response.isEmpty()) {
                        if (verbose) Log.w(TAG, definition.command + " 无应答（空串）");
                        continue;
                    }
                    Double value = Elm327Pid.parse(response, definition);
                    if (value == null) {
                        if (verbose) Log.w(TAG, definition.command + " 解析失败：" + describeRaw(response));
                    } else {
                        fresh.put(definition.channelKey, value);
                    }
                }
            }
            // The next due time is set after the send, from the clock at that moment, so a slow
            // tick pushes it later. Tier 2 waits SLOW_PERIOD_MS and every other tier waits
            // MEDIUM_PERIOD_MS.
            if (extra != null) {
                long period = extra.tier() == 2 ? SLOW_PERIOD_MS : MEDIUM_PERIOD_MS;
                extraDueAt.put(Elm327Scheduler.extraKey(extra), SystemClock.elapsedRealtime() + period);
            }
            // 命令队列已降级：停止轮询。
            if (queue.isDegraded()) {
                lastError = "命令队列失败（降级），停止轮询：" + queue.degradedReason();
                Log.e(TAG, lastError);
                report(lastError, 0);
                return;
            }
            if (fresh.isEmpty()) {
                // 连续 MAX_EMPTY_TICKS 轮一个通道都没解析出来才判失联。
                emptyTicks++;
                if (emptyTicks >= MAX_EMPTY_TICKS) {
                    lastError = "连续 " + emptyTicks + " 轮没解析出任何通道：PID 都不受支持或应答格式不符";
                    Log.e(TAG, lastError);
                    report(lastError, 0);
                    return;
                }
                Log.d(TAG, "空轮次 " + emptyTicks + "/" + MAX_EMPTY_TICKS);
            } else {
                if (emptyTicks != 0) {
                    emptyTicks = 0;
                }
                // Every value from this tick gets the same timestamp. latestBit is set only for
                // keys Elm327Pid.channel knows, so custom channels appear in snapshots without a
                // valid_mask bit.
                synchronized (latest) {
                    long seenAt = SystemClock.elapsedRealtime();
                    for (Map.Entry<String, Double> entry : fresh.entrySet()) {
                        latest.put(entry.getKey(), entry.getValue());
                        latestAt.put(entry.getKey(), seenAt);
                        Elm327Pid.Channel channel = Elm327Pid.channel(entry.getKey());
                        if (channel != null) latestBit.put(entry.getKey(), channel.validBit);
                    }
                }
                publish();
            }
            // Example: 100 ticks totalling 12000 ms give an average of 120 ms, and integer
            // division gives 1000/120 = 8 Hz.
            pollCycles++;
            pollElapsedMs += SystemClock.elapsedRealtime() - tickStart;
            if (pollCycles >= 100) {
                long avg = pollElapsedMs / pollCycles;
                Log.i(TAG, "轮询实测：" + pollCycles + " 轮，平均 " + avg + " ms/轮"
                        + " ≈ " + (avg > 0 ? 1000 / avg : 0) + " Hz（快档 " + hot.size() + " 条 + 到期补问 "
                        + (extra != null ? 1 : 0) + " 条）");
                pollCycles = 0;
                pollElapsedMs = 0L;
            }
            long elapsed = SystemClock.elapsedRealtime() - tickStart;
            // Sleeps for what is left of the 100 ms floor. A 35 ms tick sleeps 65 ms, while a 140
            // ms tick does not sleep at all.
            if (elapsed < POLL_INTERVAL_MS && !sleepQuietly(POLL_INTERVAL_MS - elapsed)) break;
        }
    }

    /** 睡眠；被中断时恢复中断标志并返回 false。 */
    private static boolean sleepQuietly(long millis) {
        try {
            // Sleeps at least 1 ms, so a zero or negative request still yields the thread.
            Thread.sleep(Math.max(1, millis));
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** 可轮询的全部 PID 定义：默认轮询集 + 本机覆盖层，按动力类型裁剪，位图不支持的剔除。 */
    private List<Elm327Pid.Definition> pollableDefinitions() {
        // Defaults come first and override definitions follow. priorityByChannel also receives the
        // full override map to order the combined list.
        List<Elm327Pid.Definition> result = new ArrayList<>();
        Powertrain powertrain = this.powertrain;
        for (String command : Elm327Pid.defaultPollCommands()) {
            Elm327Pid.Definition definition = Elm327Pid.forCommand(command);
            // Commands Elm327Pid does not know, and channels not available for this powertrain,
            // are skipped before the bitmap check.
            if (definition == null || !ChannelContract.availableFor(definition.channelKey, powertrain)) continue;
            if (usable(definition)) result.add(definition);
        }
        for (Elm327Pid.Definition definition : PidOverrideStore.get(context).definitions()) {
            if (!ChannelContract.availableFor(definition.channelKey, powertrain)) continue;
            if (usable(definition)) result.add(definition);
        }
        return Elm327Scheduler.priorityByChannel(result, PidOverrideStore.get(context).all());
    }

    /** 支持位图非空时过一遍门：01 服务的 PID 位图不报就不问。 */
    private boolean usable(Elm327Pid.Definition definition) {
        Set<Integer> pids;
        // Copies the set under its lock so the check itself runs without holding the lock.
        synchronized (supportedPids) { pids = new LinkedHashSet<>(supportedPids); }
        if (pids.isEmpty()) return true; // 位图没读到就全部尝试
        String command = Elm327Pid.normalize(definition.command);
        // Commands shorter than four characters and any service other than 01 pass without a
        // bitmap check. For example, 010C gives PID 0x0C, which is kept only if 12 is in the set.
        if (command.length() < 4) return true;
        if (definition.service != 1) return true;
        return pids.contains(Integer.parseInt(command.substring(2, 4), 16));
    }

    /**
     * Builds the snapshot under the latest monitor. age_ms and source are fixed values,
     * timestamp_us is the elapsed-realtime clock in microseconds, and valid_mask ORs the bits of
     * every included channel: fresh channels with bits 0x1 and 0x4 give 5. Any JSON error drops
     * the snapshot without a callback.
     */
    private void publish() {
        long now = SystemClock.elapsedRealtime();
        JSONObject snapshot = new JSONObject();
        try {
            synchronized (latest) {
                snapshot.put("sequence", ++sequence);
                snapshot.put("timestamp_us", SystemClock.elapsedRealtimeNanos() / 1000L);
                snapshot.put("age_ms", 0L);
                snapshot.put("source", 1);
                long validMask = 0L;
                for (Map.Entry<String, Double> entry : latest.entrySet()) {
                    String key = entry.getKey();
                    Long when = latestAt.get(key);
                    // Channels not refreshed within 10 s are left out of both the snapshot and
                    // valid_mask. Their values remain in the map until the next stop().
                    if (when == null || now - when > STALE_MS) continue;
                    snapshot.put(key, entry.getValue());
                    Long bit = latestBit.get(key);
                    if (bit != null) validMask |= bit;
                }
                snapshot.put("valid_mask", validMask);
            }
        } catch (Exception ignored) {
            return;
        }
        if (callback != null) callback.onSnapshot(snapshot);
    }

    private void report(String message, int level) {
        // Level 0 with non-empty text also becomes lastError, so errors stay readable through
        // lastError() even without a callback.
        if (level == 0 && message != null && !message.isEmpty()) lastError = message;
        if (callback != null) callback.onStatus(message, level);
    }

    /** 经命令队列发送。 */
    String send(String command, boolean diagnostic, long timeoutMs) throws IOException {
        return queue.submit(command, diagnostic, timeoutMs, 0, true);
    }

    /**
     * Both link adapters forward to send(), which does not set probing, so service and diagnostic
     * commands go through the shared queue while polling keeps running.
     */
    ObdServices.Link servicesLink() {
        return new ObdServices.Link() {
            @Override public String send(String command, boolean diagnostic, long timeoutMs)
                    throws IOException {
                return Elm327Session.this.send(command, diagnostic, timeoutMs);
            }
        };
    }

    ObdDiagnostics.Link diagnosticsLink() {
        return new ObdDiagnostics.Link() {
            @Override public String send(String command, boolean diagnostic, long timeoutMs)
                    throws IOException {
                return Elm327Session.this.send(command, diagnostic, timeoutMs);
            }
        };
    }

    /**
     * 先切到指定地址再发命令，发完切回轮询请求地址，三条连发，期间轮询暂停；
     * 切地址或命令失败返回 null。
     */
    String sendAt(String header, String command, long timeoutMs) {
        if (header == null || command == null) return null;
        probing = true;
        try {
            String[] replies = queue.submitSequence(
                    new String[] {"ATSH " + header, command, "ATSH " + requestHeader}, timeoutMs, 0);
            // replies[0] is the header switch; when it is null, the command's reply is discarded
            // and null is returned. The finally block clears probing on every exit, so polling
            // always resumes.
            if (replies[0] == null) Log.d(TAG, "切地址 " + header + " 失败");
            return replies[0] == null ? null : replies[1];
        } finally {
            probing = false;
        }
    }

    /** 逐条发送命令并收集原始应答；探测期间置 probing，轮询暂停。 */
    Map<String, String> probe(String[] commands) {
        Map<String, String> out = new LinkedHashMap<>();
        if (commands == null) return out;
        probing = true;
        try {
            for (String command : commands) {
                try {
                    // Each command gets its own 800 ms submit. Failed commands are left out of the
                    // map rather than stored as null. The map keeps the input order, and a
                    // repeated command keeps its first position but takes the later reply.
                    String response = queue.submit(command, false, 800L, 0, true);
                    out.put(command, response);
                } catch (IOException e) {
                    Log.d(TAG, "探测 " + command + " 失败：" + ObdCommandQueue.describe(e));
                }
            }
        } finally {
            probing = false;
        }
        return out;
    }

    /**
     * 带地址的批量探测：ATH1 打开，每条命令前按需切地址，最后切回轮询请求地址并关 ATH，
     * 整串一次下发；只收非空应答。
     */
    Map<String, String> probeRouted(String[] commands, String[] headers) {
        Map<String, String> out = new LinkedHashMap<>();
        if (commands == null || commands.length == 0) return out;
        List<String> chain = new ArrayList<>();
        List<Integer> commandIndexes = new ArrayList<>();
        chain.add("ATH1");
        String currentHeader = "7E0";
        for (int i = 0; i < commands.length; i++) {
            String header = headers != null && i < headers.length ? headers[i] : null;
            // A null or empty header means 7E0. A switch is added only when the address differs
            // from the one the previous entry selected; the end of the chain returns to the
            // polling header. For example, commands {"22F190", "0100"} with headers {"7E1", null}
            // become ATH1, ATSH 7E1, 22F190, ATSH 7E0, 0100, ATSH <polling header>, ATH0.
            String target = header == null || header.isEmpty() ? "7E0" : header.toUpperCase(Locale.US);
            if (!target.equals(currentHeader)) {
                chain.add("ATSH " + target);
                currentHeader = target;
            }
            chain.add(commands[i]);
            // Records where each command sits in the chain, so its reply can be picked out past
            // the inserted ATSH entries.
            commandIndexes.add(chain.size() - 1);
        }
        chain.add("ATSH " + requestHeader);
        chain.add("ATH0");
        probing = true;
        try {
            String[] responses = queue.submitSequence(chain.toArray(new String[0]), 1200L, 0);
            for (int i = 0; i < commands.length; i++) {
                int index = commandIndexes.get(i);
                if (index >= responses.length) continue;
                String response = responses[index];
                // Empty and null replies are left out, and a repeated command keeps its later
                // reply.
                if (response != null && !response.isEmpty()) out.put(commands[i], response);
            }
        } finally {
            probing = false;
        }
        return out;
    }

    /** 单条带地址读取：非 7E0 地址先切过去，读完切回轮询请求地址；应答为空返回 null。 */
    String readRouted(String command, String header) {
        int startSize = 0;
        java.util.List<String> chain = new java.util.ArrayList<>();
        // With no header or 7E0, the bare command is sent without any switch. Any other header
        // adds a switch before and a return to requestHeader after. startSize indexes the
        // command's reply: for header 7e1 the chain is ATSH 7E1, command, ATSH requestHeader, so
        // it reads reply 1.
        boolean hops = header != null && !header.isEmpty() && !"7E0".equalsIgnoreCase(header);
        if (hops) { chain.add("ATSH " + header.toUpperCase(Locale.US)); startSize++; }
        chain.add(command);
        boolean restore = hops;
        if (restore) chain.add("ATSH " + requestHeader);
        probing = true;
        try {
            String[] responses = queue.submitSequence(chain.toArray(new String[0]), 1200L, 0);
            if (startSize >= responses.length) return null;
            String response = responses[startSize];
            return response == null || response.isEmpty() ? null : response;
        } finally {
            probing = false;
        }
    }

    /** 对已知 PID 发一次命令，把原始应答交给 CrackSelfCheck 判定。 */
    CrackSelfCheck selfCheck(String command) {
        // A command Elm327Pid does not know is never sent, and judge then gets a null raw reply
        // and a null pid. An IO failure also leaves raw as null.
        Elm327Pid.Definition pid = Elm327Pid.forCommand(command);
        String raw = null;
        if (pid != null) {
            try {
                raw = queue.submit(command, false, 800L, 0, true);
            } catch (IOException ignored) {
                // 无应答 → raw=null，交判定逻辑给结论
            }
        }
        return CrackSelfCheck.judge(command, raw, pid);
    }

    VinReader.Result readVin() throws IOException {
        // Runs on the caller's thread without setting probing, so its requests share the queue
        // with live polling.
        return vinReader.read();
    }

    void cancelScan() {
        // Only sets a flag. scanModules checks it before each address and each alive command, so
        // the command already in flight still finishes.
        scanCancelled = true;
    }

    boolean wasLastScanCancelled() {
        return lastScanCancelled;
    }

    boolean wasLastScanLinkLost() {
        return lastScanLinkLost;
    }

    List<ModuleProbe> lastBroadcastProbes() {
        // Returns a copy of the list from the most recent scan.
        return new ArrayList<>(lastBroadcastProbes);
    }

    boolean wasLinkReadyAtStop() {
        return lastStopLinkReady;
    }

    // ---- 模块扫描 ----

    /** 扫描结果：一个请求地址一行。 */
    static final class ModuleProbe {
        /** 请求地址。 */
        final String requestHeader;
        /** 实际回话头（无应答时为 null）。 */
        final String responseHeader;
        final boolean isOnline;
        /**
         * Null when the module is offline or its 0100 bitmap was not read; otherwise the number of
         * PIDs in that mask.
         */
        final Integer supportedPidCount;
        /** 在线 / 无应答 / 命令失败等说明。 */
        final String note;
        /** 是否标准诊断地址（见 ModuleScanPlan.isStandard）。 */
        final boolean isStandard;

        ModuleProbe(String requestHeader, String responseHeader, boolean isOnline,
                    Integer supportedPidCount, String note) {
            this.requestHeader = requestHeader;
            this.responseHeader = responseHeader;
            this.isOnline = isOnline;
            this.supportedPidCount = supportedPidCount;
            this.note = note;
            // Derived once from the request address when the probe is built.
            this.isStandard = ModuleScanPlan.isStandard(requestHeader);
        }

        String name() { return moduleName(requestHeader); }
    }

    /** 功能寻址预检：7DF 广播一条 0100，按应答头归并出在线模块及其位图 PID 数。 */
    private Map<String, ModuleProbe> probeBroadcast() {
        Map<String, ModuleProbe> result = new LinkedHashMap<>();
        try {
            queue.submit("ATSH 7DF", true, 2000L, 0, true);
            // Each frame's response header is mapped back to its request address. The first frame
            // with a usable 0100 payload wins for that address, and frames with no mapping or no
            // payload are skipped. An IO error on either submit returns an empty map. The header
            // is left at 7DF here, and scanModules sets it per address and restores it at the end.
            for (Elm327Response.Frame frame : Elm327Response.frames(
                    queue.submit("0100", false, 1500L, 0, true))) {
                String header = ModuleScanPlan.requestForResponseHeader(frame.header);
                if (header == null || result.containsKey(header)) continue;
                byte[] payload = Elm327Response.payload(1, new int[]{0x00}, frame.bytes, 4);
                if (payload == null) continue;
                result.put(header, new ModuleProbe(header, frame.header, true,
                        Elm327Scheduler.supportedPids(payload, 0x00).size(),
                        "在线 · 广播"));
            }
            if (!result.isEmpty()) {
                Log.i(TAG, "功能寻址发现 " + result.size() + " 个模块：" + result.keySet());
            }
        } catch (IOException e) {
            Log.d(TAG, "功能寻址预检无应答（老车/网关限制，属正常）：" + ObdCommandQueue.describe(e));
        }
        return result;
    }

    /**
     * 按扫描方案逐个地址点名：预检已发现的直接收下，其余 ATSH 切过去用存活命令探测，
     * 活的再读一次 0100 位图。扫完恢复协议（深扫时）、ATH0、ATSH 轮询请求地址、ATST 32。
     */
    List<ModuleProbe> scanModules() {
        return scanModules(null, null);
    }

    /** 带进度回调的扫描。 */
    interface ScanProgress {
        /** 每问到一个请求地址回调一次。 */
        void onScanProgress(int probed, int total, int onlineCount, String currentAddress);
    }

    /**
     * A null plan means a quick scan. The sequence is: switch to protocol 7 for DEEP_29, turn
     * headers on, run the broadcast pre-check if the plan supports it, set a shorter adapter
     * timeout, then make one pass over plan.addresses. Progress is reported before each address,
     * together with the online count so far.
     */
    List<ModuleProbe> scanModules(ModuleScanPlan plan, ScanProgress progress) {
        if (plan == null) plan = ModuleScanPlan.of(ModuleScanPlan.Scope.QUICK, null);
        String[] aliveCommands = ModuleScanPlan.aliveCommands(plan.powertrain, plan.scope);
        long aliveTimeout = plan.aliveTimeoutMs();
        List<ModuleProbe> result = new ArrayList<>();
        int total = plan.addresses.size();
        scanCancelled = false;
        lastScanLinkLost = false;
        // Set before the first command, so pollLoop stops sending before the scan touches the
        // adapter.
        scanning = true;
        boolean protocolSwitched = false;
        String restoreProtocol = null;
        try {
            if (plan.scope == ModuleScanPlan.Scope.DEEP_29) {
                // 29 位深扫：先记下当前协议，扫完切回。
                restoreProtocol = currentProtocolNumber();
                protocolSwitched = true;
                try {
                    queue.submit("ATSP7", true, 2000L, 0, true);
                } catch (IOException e) {
                    Log.w(TAG, "切 29 位协议失败，这次按原协议扫（结果可能全空）：" + ObdCommandQueue.describe(e));
                }
            }
            try {
                queue.submit("ATH1", true, 2000L, 0, true);
            } catch (IOException e) {
                Log.w(TAG, "ATH1 失败：" + ObdCommandQueue.describe(e));
            }
            Map<String, ModuleProbe> broadcastFound = plan.supportsBroadcastProbe() ? probeBroadcast() : new LinkedHashMap<>();
            // Replaced on every scan, and left empty when the plan does not support the broadcast
            // probe.
            lastBroadcastProbes = new ArrayList<>(broadcastFound.values());
            try {
                queue.submit("ATST 1E", true, 2000L, 0, true);
            } catch (IOException e) {
                Log.w(TAG, "ATST 压缩超时失败（扫描会慢一些）：" + ObdCommandQueue.describe(e));
            }
            int probed = 0;
            int onlineCount = 0;
            for (String address : plan.addresses) {
                if (scanCancelled) break;
                if (!link.isReady()) {
                    lastScanLinkLost = true;
                    scanCancelled = true;
                    Log.w(TAG, "扫描中断：链路已断（已问 " + probed + "/" + total + "）");
                    break;
                }
                probed++;
                if (progress != null) progress.onScanProgress(probed, total, onlineCount, address);
                // remove() consumes the hit, so if an address appears twice in the plan, the
                // second occurrence is probed individually.
                ModuleProbe broadcastHit = broadcastFound.remove(address);
                if (broadcastHit != null) {
                    // 预检已发现的地址直接收下，不再单独点名。
                    onlineCount++;
                    result.add(broadcastHit);
                    continue;
                }
                // If the header switch fails, the address is recorded as a failed command and no
                // alive commands are sent to it.
                try {
                    queue.submit("ATSH " + address, true, 2000L, 0, true);
                } catch (IOException e) {
                    result.add(new ModuleProbe(address, null, false, null, "命令失败"));
                    continue;
                }
                // 存活命令依次尝试，有一条得到应答即停。
                String hit = null;
                // hit takes the response header of the first frame that answered, checking every
                // frame of each reply.
                for (String command : aliveCommands) {
                    if (scanCancelled) break;
                    if (hit != null) break;
                    try {
                        List<Elm327Response.Frame> frames = Elm327Response.frames(
                                queue.submit(command, false, aliveTimeout, 0, true));
                        for (Elm327Response.Frame frame : frames) {
                            if (respondedTo(command, frame.bytes)) { hit = frame.header; break; }
                        }
                    } catch (IOException e) {
                        Log.d(TAG, "" + address + " " + command + " 无应答");
                    }
                }
                if (hit == null) {
                    result.add(new ModuleProbe(address, null, false, null, "无应答"));
                    continue;
                }
                onlineCount++;
                // 在线模块再读一次 0100 位图，读不到也算在线。
                byte[] payload = null;
                try {
                    List<Elm327Response.Frame> frames = Elm327Response.frames(
                            queue.submit("0100", false, 1200L, 0, true));
                    for (Elm327Response.Frame frame : frames) {
                        payload = Elm327Response.payload(1, new int[]{0x00}, frame.bytes, 4);
                        if (payload != null) break;
                    }
                } catch (IOException e) {
                    Log.d(TAG, "" + address + " 0100 无应答");
                    payload = null;
                }
                result.add(new ModuleProbe(address, hit, true,
                        payload == null ? null
                                : Integer.valueOf(Elm327Scheduler.supportedPids(payload, 0x00).size()),
                        payload == null ? "在线 · 位图未读到" : "在线"));
            }
        } finally {
            // All restore commands share one try, so the first failure skips the remaining ones
            // and is logged. scanning is cleared after this block either way.
            try {
                if (protocolSwitched) {
                    queue.submit("ATSP" + (restoreProtocol == null ? "0" : restoreProtocol), true, 2000L, 0, true);
                }
                queue.submit("ATH0", true, 2000L, 0, true);
                queue.submit("ATSH " + requestHeader, true, 2000L, 0, true);
                queue.submit("ATST 32", true, 2000L, 0, true);
            } catch (IOException e) {
                Log.w(TAG, "扫描后恢复协议/ATH0/ATSH/ATST 失败：" + ObdCommandQueue.describe(e));
            }
            scanning = false;
            lastScanCancelled = scanCancelled;
            scanCancelled = false;
        }
        return result;
    }

    /** 用 ATDPN 读当前协议编号：取应答末尾的一位十六进制字符，读不到返回 null。 */
    private String currentProtocolNumber() {
        // Example: a reply of A6 ends in 6, which is returned. A reply ending in a letter outside
        // A–F, such as AUTO, ISO, returns null. Trailing spaces, line breaks and commas are
        // skipped first.
        try {
            String raw = queue.submit("ATDPN", false, 1200L, 0, true);
            if (raw == null) return null;
            String cleaned = raw.replace(">", "").trim().toUpperCase(Locale.US);
            for (int i = cleaned.length() - 1; i >= 0; i--) {
                char ch = cleaned.charAt(i);
                if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F')) {
                    return String.valueOf(ch);
                }
                if (ch != ' ' && ch != '\r' && ch != '\n' && ch != ',') return null; // 末尾出现其它字符
            }
        } catch (IOException e) {
            Log.d(TAG, "ATDPN 读不到当前协议：" + ObdCommandQueue.describe(e));
        }
        return null;
    }

    /** 判断一帧是否是对该命令的应答：同服务的否定应答，或能按命令参数取出正向应答载荷。 */
    private static boolean respondedTo(String command, byte[] bytes) {
        if (command == null || bytes == null || command.length() < 4 || bytes.length < 2) return false;
        int service;
        try {
            service = Integer.parseInt(command.substring(0, 2), 16);
        } catch (NumberFormatException e) {
            return false;
        }
        int[] negative = Elm327Response.negativeResponse(bytes);
        if (negative != null && negative[0] == service) return true; // 否定应答也算模块在线
        // The arguments are the hex pairs after the service byte; odd-length or non-hex arguments
        // reject the frame. For example, 22F190 gives service 0x22, arguments {0xF1, 0x90} and a
        // minimum payload of 1 byte. 0100 gives service 1, arguments {0x00} and a minimum of 4
        // bytes.
        String argsHex = command.substring(2);
        if (argsHex.length() % 2 != 0) return false;
        int[] args = new int[argsHex.length() / 2];
        for (int i = 0; i < args.length; i++) {
            try {
                args[i] = Integer.parseInt(argsHex.substring(i * 2, i * 2 + 2), 16);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        int offset = service == 0x01 ? 4 : service == 0x22 ? 1 : 0; // 载荷最短长度：01 服务 4 字节，22 服务 1 字节
        return Elm327Response.payload(service, args, bytes, offset) != null;
    }

}
