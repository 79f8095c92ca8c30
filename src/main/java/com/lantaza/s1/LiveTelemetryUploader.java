/*
 * Sends live readings to a server in batches, inside one server session per run. start() checks
 * consent and configuration, then opens the session on a private single-thread worker. offer()
 * turns each reading into a row of registered channels and appends it to a bounded queue. A
 * main-thread tick and offer() decide when a flush is due, and flushOnce() posts up to 50 rows,
 * putting them back on failure. stop() drains a limited number of batches and closes the session.
 * All mutable state is guarded by the instance lock, and the listener only receives copied Status
 * objects on the main thread.
 */
package com.lantaza.s1;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 手机直连实时上行：把手机直连读到的读数按批发给服务器。
 *
 * <p>授权（A3）关闭或配置缺失时 {@link #start()} 不发出任何请求；{@link #stop()} 尽力刷完队列后关掉会话。
 *
 * <p>线程：所有状态由本类内部加锁读写；网络一律走私有工作线程；{@link Listener} 回调派发到主线程，
 * UI 直接渲染 {@link Status}。
 */
final class LiveTelemetryUploader {

    /**
     * Receives status copies; nothing is delivered after release(), because each posted callback
     * checks closed before calling in.
     */
    interface Listener {
        /** 在主线程回调；UI 渲染入参给的快照即可，不必再回头取。 */
        void onLiveUploadStatus(@NonNull Status status);
    }

    /** 队列硬顶：满了丢最老的。 */
    private static final int PENDING_LIMIT = 600;

    /** “链路静默”阈值：超过这个没新读数就提示——会话还开着，服务端看到的是空白。 */
    private static final long STALL_AFTER_MS = 5000;

    /** 调度拍子。驱动批合并窗口与静默检测；真正发送在拍子里判到期。 */
    private static final long TICK_MS = 1000;

    /** 非强制状态推送的最小间隔。 */
    private static final long PUBLISH_MIN_INTERVAL_MS = 400;

    /** HTTP 失败后的退避。 */
    private static final long RETRY_BACKOFF_MS = 15_000;

    /** 停止时尽力刷空队列的批数上限。 */
    private static final int STOP_FLUSH_BATCHES = 20;

    private final Context context;
    private final Listener listener;
    /**
     * Main-looper handler that carries both the periodic tick and the listener callbacks.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Being single-threaded, it runs session creation, flushes, the stop drain and session close
     * one at a time in submission order, so two posts never run concurrently.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Volatile because release() sets it on the caller's thread while the tick, publish and posted
     * callbacks read it without the lock.
     */
    private volatile boolean closed;

    // ---- 内部状态：加锁访问 ------------------------------------------------

    private final ArrayDeque<LiveTelemetryBatch.Row> pending = new ArrayDeque<>();
    /**
     * The one mutable Status shared by all threads; code outside the lock only ever sees copies
     * from snapshot().
     */
    private final Status status = new Status();

    /**
     * Sequence number of the next batch; reset to 0 by start() and advanced only after a
     * successful post.
     */
    private int batchSeq;

    /** 上一拍毫秒；保证同批内时间戳严格递增。 */
    private long lastTsMs;

    /** 上一条读数的挂钟，用于静默检测。 */
    private long lastSampleElapsedMs;

    /** 上一次发送的挂钟，用于合并窗口。 */
    private long lastFlushElapsedMs;

    /** 最早允许下一次发送的挂钟（退避窗口）。 */
    private long nextAttemptAt;

    /** 未注册通道去重集合（只用来总结）。 */
    private final TreeSet<String> droppedNames = new TreeSet<>();

    // ---- 周期拍点 -----------------------------------------------------------

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Once released, returning without reposting ends the tick loop.
            if (closed) return;
            // The loop keeps reposting only while the state is STARTING or RUNNING; in STOPPING,
            // FAILED or IDLE it ends, and only a new session reschedules it.
            if (snapshot().running()) {
                boolean due;
                synchronized (LiveTelemetryUploader.this) {
                    // A flush is due only when the batching rule agrees and any backoff window has
                    // passed, both measured on the elapsed-realtime clock.
                    due = LiveTelemetryBatch.dueForFlush(pending.size(),
                            SystemClock.elapsedRealtime() - lastFlushElapsedMs)
                            && SystemClock.elapsedRealtime() >= nextAttemptAt;
                }
                if (due) {
                    UploadConfig config = UploadConfig.load(context);
                    worker.execute(new Runnable() {
                        @Override
                        public void run() { flushOnce(config); }
                    });
                }
                // 静默检测靠这里：没读数时 offer() 不会调 publish
                publish(true);
                main.postDelayed(this, TICK_MS);
            }
        }
    };

    /**
     * Only the application context is kept, so the uploader never holds a screen-level context.
     */
    LiveTelemetryUploader(@NonNull Context context, @Nullable Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    // ---- 指令 ---------------------------------------------------------------

    /** 启动上行：建会话后开始调度。运行中 offer 才入队。 */
    void start() {
        // A second start() while a session is being opened, is running or is draining does
        // nothing; IDLE and FAILED allow a restart.
        synchronized (this) {
            if (status.state == Status.STARTING || status.state == Status.RUNNING
                    || status.state == Status.STOPPING) return;
        }
        // Consent is checked before configuration, so with upload disabled no network call happens
        // and the state becomes FAILED with that message.
        if (!ConsentSettings.load(context).uploadEnabled) {
            fail("未授权：A3（上传车辆数据）关闭，没有发出任何请求");
            return;
        }
        UploadConfig config = UploadConfig.load(context);
        if (!config.isReady()) {
            fail("未配置：" + config.missing());
            return;
        }
        // Per-session counters and queues are reset under one lock; lastSessionLines survives, so
        // the idle text can still mention the previous run.
        synchronized (this) {
            pending.clear();
            droppedNames.clear();
            batchSeq = 0;
            nextAttemptAt = 0;
            lastTsMs = 0;
            lastSampleElapsedMs = 0;
            // The batching window is measured from this start() rather than from zero.
            lastFlushElapsedMs = SystemClock.elapsedRealtime();
            status.state = Status.STARTING;
            status.sessionId = null;
            status.sent = 0;
            status.pending = 0;
            status.droppedRows = 0;
            status.droppedChannels = null;
            status.lastError = null;
            status.abandonedRows = 0;
            status.warning = null;
            status.msSinceSample = -1;
        }
        publish(true);
        // Session creation runs on the worker; any failure there (token, HTTP, missing id) becomes
        // FAILED with the exception's text.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String sid;
                try {
                    String token = DeviceToken.get(config);
                    String body = LiveTelemetryBatch.sessionBody(
                            "obd_adapter", "手机直连实时",
                            config.vehicleBrand, config.vehicleModel,
                            config.vehicleYear, config.vehiclePowertrain);
                    JSONObject resp = post(config.baseURL + "/api/v1/sessions", token, body);
                    // optString with a null fallback yields null for an absent field, and the next
                    // line sends both null and empty down the same failure path.
                    sid = resp == null ? null : resp.optString("session_id", null);
                    if (sid == null || sid.isEmpty()) throw new IOException("建会话响应缺少 session_id");
                } catch (Exception e) {
                    failText(describe(e));
                    return;
                }
                final boolean proceed;
                // stop() or a failure may have changed the state while the request was in flight;
                // only a state still STARTING moves to RUNNING.
                synchronized (LiveTelemetryUploader.this) {
                    status.sessionId = sid;
                    proceed = status.state == Status.STARTING;
                    if (proceed) status.state = Status.RUNNING;
                }
                publish(true);
                if (!proceed) {
                    // 建会话期间状态已变：关掉刚建的会话，完全不发批
                    closeSession(config, sid);
                    synchronized (LiveTelemetryUploader.this) {
                        status.sessionId = null;
                        // A stop() during startup ends in IDLE; a FAILED state is left as it is.
                        if (status.state == Status.STOPPING) status.state = Status.IDLE;
                    }
                    publish(true);
                    return;
                }
                // 启动调度拍子
                main.removeCallbacks(tick);
                main.post(tick);
            }
        });
    }

    /** 停止上行：尽力刷空队列后关会话。 */
    void stop() {
        // Ignored when nothing runs or a drain is already under way; a FAILED uploader keeps
        // FAILED but still reaches the session close below.
        synchronized (this) {
            if (status.state == Status.IDLE || status.state == Status.STOPPING) return;
            if (status.state != Status.FAILED) status.state = Status.STOPPING;
        }
        publish(true);
        UploadConfig config = UploadConfig.load(context);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String sid;
                int flushed = 0;
                // The id is read once, so the session closed at the end is the one open when
                // stopping began.
                synchronized (LiveTelemetryUploader.this) { sid = status.sessionId; }
                // At most 20 flushes of at most 50 rows each, so up to 1000 rows; whatever remains
                // is counted as abandoned.
                while (flushed < STOP_FLUSH_BATCHES) {
                    final boolean empty;
                    synchronized (LiveTelemetryUploader.this) {
                        // Also exits when the uploader failed with an error recorded, since
                        // flushOnce would not send in that state.
                        empty = pending.isEmpty()
                                || (status.lastError != null && status.state == Status.FAILED);
                        if (empty) break;
                        // Clearing the backoff lets each drain flush go out at once; a requeue
                        // sets it again and the next pass clears it.
                        nextAttemptAt = 0; // 停止路径不等退避
                    }
                    flushOnce(config);
                    synchronized (LiveTelemetryUploader.this) {
                        if (status.state == Status.FAILED) break;
                    }
                    flushed++;
                }
                // With no session id, for example a stop() before the session was created, no
                // close request is made.
                if (sid != null) closeSession(config, sid);
                synchronized (LiveTelemetryUploader.this) {
                    // sent counts rows the server accepted, so this records delivered rows, not
                    // offered ones.
                    status.lastSessionLines = status.sent;
                    status.abandonedRows = pending.size();
                    status.state = status.state == Status.FAILED ? Status.FAILED : Status.IDLE;
                    status.sessionId = null;
                    status.pending = pending.size();
                    status.msSinceSample = -1;
                }
                publish(true);
            }
        });
    }

    /** 当前面板快照（UI 用）。 */
    @NonNull
    Status snapshot() {
        // lastSampleElapsedMs stays 0 until the first accepted reading, which maps to -1; a
        // reading 2300 ms ago gives 2300.
        synchronized (this) {
            long now = SystemClock.elapsedRealtime();
            status.msSinceSample = lastSampleElapsedMs <= 0 ? -1 : (now - lastSampleElapsedMs);
            status.pending = pending.size();
            return status.copy();
        }
    }

    // ---- 读到值 -------------------------------------------------------------

    /** 交一拍读数给上行；只在运行中入队，只保留已注册的通道。 */
    void offer(@Nullable TelemetrySnapshot snap) {
        // Readings outside RUNNING, including during STARTING, are discarded without being queued.
        if (snap == null) return;
        synchronized (this) {
            if (status.state != Status.RUNNING) return;
        }
        // Values are pulled from the snapshot outside the lock; the two arrays line up by index as
        // key and value.
        SessionChannels.Channel[] channels = SessionChannels.ALL;
        String[] candidates = new String[channels.length];
        Double[] values = new Double[channels.length];
        for (int i = 0; i < channels.length; i++) {
            candidates[i] = channels[i].key;
            values[i] = channels[i].value.get(snap);
        }
        // 时间戳在本会话内严格递增
        long ts;
        synchronized (this) {
            // The timestamp is only stored into lastTsMs once the row proves usable below.
            ts = LiveTelemetryBatch.strictlyAfter(System.currentTimeMillis(), lastTsMs);
        }
        LiveTelemetryBatch.Built built = LiveTelemetryBatch.row(
                ts, snap.sequence, candidates, values, allowedKeys());
        // An unusable row changes no state but may refresh the status, subject to the 400 ms
        // throttle.
        if (!built.usable()) {
            publish(false);
            return;
        }
        boolean flushNow;
        synchronized (this) {
            lastTsMs = ts;
            lastSampleElapsedMs = SystemClock.elapsedRealtime();
            // Unregistered names accumulate for the whole session in a sorted set; the status
            // keeps only a short summary.
            if (!built.droppedUnknown.isEmpty()) {
                droppedNames.addAll(built.droppedUnknown);
                status.droppedChannels = summarize(droppedNames);
            }
            pending.addLast(built.row);
            // Oldest rows go first: with 600 queued, adding one evicts the head and raises
            // droppedRows by one.
            while (pending.size() > PENDING_LIMIT) {
                pending.removeFirst();
                status.droppedRows++;
            }
            // Same due-check as the tick, so a flush can start when a reading arrives instead of
            // waiting for the next tick.
            flushNow = LiveTelemetryBatch.dueForFlush(pending.size(),
                    SystemClock.elapsedRealtime() - lastFlushElapsedMs)
                    && SystemClock.elapsedRealtime() >= nextAttemptAt;
        }
        if (flushNow) {
            UploadConfig config = UploadConfig.load(context);
            worker.execute(new Runnable() {
                @Override
                public void run() { flushOnce(config); }
            });
        } else {
            publish(false);
        }
    }

    // ---- 发送 ---------------------------------------------------------------

    private void flushOnce(@NonNull UploadConfig config) {
        // Rows and the sequence number are picked under the lock, the post happens outside it, and
        // the outcome is written back under the lock.
        List<LiveTelemetryBatch.Row> batch = new ArrayList<>();
        String sid;
        int seq;
        synchronized (this) {
            // Runs only in RUNNING or STOPPING; an active backoff, an empty queue or a missing
            // session id also skip the call.
            if (status.state != Status.RUNNING && status.state != Status.STOPPING) return;
            if (SystemClock.elapsedRealtime() < nextAttemptAt) return;
            if (pending.isEmpty()) return;
            sid = status.sessionId;
            if (sid == null) return;
            seq = batchSeq;
            // At most 50 rows per request; with 120 queued, 50 are taken and 70 stay.
            int take = Math.min(50, pending.size());
            for (int i = 0; i < take; i++) batch.add(pending.removeFirst());
            // Recorded before the request, so the batching window restarts even if the post fails.
            lastFlushElapsedMs = SystemClock.elapsedRealtime();
        }
        String url = config.baseURL + "/api/v1/sessions/" + sid + "/telemetry";
        String body = LiveTelemetryBatch.batchBody(seq, batch);
        try {
            String token = DeviceToken.get(config);
            JSONObject resp = post(url, token, body);
            // A missing accepted field counts the whole batch; for 50 rows with accepted 47, sent
            // grows by 47 and droppedRows by 3.
            int accepted = resp == null ? batch.size() : resp.optInt("accepted", batch.size());
            String warn = firstWarning(resp);
            synchronized (this) {
                // Failures leave batchSeq unchanged, so the rows sent on retry go out under the
                // same sequence number.
                batchSeq = seq + 1; // 批到达服务器即消费序号
                status.sent += accepted;
                if (accepted < batch.size()) status.droppedRows += batch.size() - accepted;
                status.pending = pending.size();
                status.lastError = null;
                // A new warning replaces the old one, but a response without warnings leaves the
                // old text in place.
                if (warn != null) status.warning = warn;
                nextAttemptAt = 0;
            }
            publish(true);
        } catch (HttpFailure f) {
            // Only the values 2 and 3 get their own handling; any other value falls through to a
            // requeue with backoff.
            int kind = LiveTelemetryBatch.classify(f.code);
            if (kind == 2) {
                // 凭据失效：丢弃令牌，下一趟重新签发
                DeviceToken.invalidate();
                // With the cached token dropped and a backoff set, the retry fetches a new token.
                requeue(batch, "凭据失效，正在重新签发后重试（" + f.getMessage() + "）", true);
                return;
            }
            if (kind == 3) {
                // 不可恢复：停掉上行并关会话
                synchronized (this) {
                    // The rows return to the queue, so they count toward pending and later
                    // abandonedRows, though nothing sends them while FAILED.
                    for (LiveTelemetryBatch.Row r : batch) pending.addFirst(r);
                    status.lastError = LiveTelemetryBatch.explainHttp(f.code, f.body);
                    status.state = Status.FAILED;
                    status.pending = pending.size();
                }
                closeSession(config, sid);
                publish(true);
                return;
            }
            // Other HTTP errors wait 15 seconds before the next attempt.
            requeue(batch, describe(f), true);
        } catch (Exception e) {
            // 网络/解析：整批退回队列头部，等同一会话重发
            requeue(batch, describe(e), false);
        }
    }

    /**
     * Iterating from the end keeps the original order: for rows r1, r2, r3, pushing r3, then r2,
     * then r1 leaves r1 at the head.
     */
    private void requeue(@NonNull List<LiveTelemetryBatch.Row> batch, @NonNull String err, boolean backoff) {
        synchronized (this) {
            for (int i = batch.size() - 1; i >= 0; i--) pending.addFirst(batch.get(i));
            status.pending = pending.size();
            status.lastError = err;
            // Only HTTP failures set a backoff; network and parse errors are retried on the next
            // due check.
            if (backoff) nextAttemptAt = SystemClock.elapsedRealtime() + RETRY_BACKOFF_MS;
        }
        publish(true);
    }

    private void closeSession(@NonNull UploadConfig config, @NonNull String sid) {
        try {
            String token = DeviceToken.get(config);
            // Any failure is swallowed; callers update local state regardless of the outcome.
            post(config.baseURL + "/api/v1/sessions/" + sid + "/close", token, "{}");
        } catch (Exception ignored) {
            // 尽力而为：关会话失败不影响本地状态
        }
    }

    /**
     * Non-2xx codes raise HttpFailure with the code and error body; an empty 2xx body returns an
     * empty object, and a non-JSON body raises a plain IOException, which callers treat like a
     * network error.
     */
    @Nullable
    private JSONObject post(@NonNull String url, @Nullable String bearer, @NonNull String json) throws IOException {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Without a token the request carries no Authorization header.
            if (bearer != null) c.setRequestProperty("Authorization", "Bearer " + bearer);
            // Each request blocks the single worker for at most 5 seconds connecting and 15
            // seconds per read.
            c.setConnectTimeout(5000);
            c.setReadTimeout(15000);
            c.setDoOutput(true);
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = c.getOutputStream()) { os.write(bytes); }
            int code = c.getResponseCode();
            // For non-2xx codes the error stream is read so its body can appear in the message.
            String body = DeviceToken.readBody(code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream());
            if (code < 200 || code >= 300) {
                // A 401 or 403 drops the cached token here, before the caller classifies the code.
                if (code == 401 || code == 403) DeviceToken.invalidate(); // 鉴权失败：丢弃缓存令牌
                throw new HttpFailure(code, body);
            }
            if (body == null || body.isEmpty()) return new JSONObject();
            try {
                return new JSONObject(body);
            } catch (Exception e) {
                throw new IOException("响应不是 JSON：" + e.getMessage());
            }
        } finally {
            if (c != null) c.disconnect();
        }
    }

    // ---- 辅助 ---------------------------------------------------------------

    /** {@link SessionChannels} 中在 {@link ChannelContract} 注册过的通道键。 */
    @NonNull
    private static Set<String> allowedKeys() {
        // Rebuilt on every offer(); the order follows SessionChannels.ALL.
        Set<String> out = new LinkedHashSet<>();
        for (SessionChannels.Channel ch : SessionChannels.ALL) {
            if (ChannelContract.byKey(ch.key) != null) out.add(ch.key);
        }
        return out;
    }

    @Nullable
    private static String firstWarning(@Nullable JSONObject resp) {
        if (resp == null) return null;
        JSONArray warnings = resp.optJSONArray("warnings");
        if (warnings == null || warnings.length() == 0) return null;
        // A non-string or empty first entry yields no warning.
        String first = warnings.optString(0, null);
        if (first == null || first.isEmpty()) return null;
        // For three warnings starting with "x" this returns "x 等 3 条"; a single warning is
        // returned as is.
        return warnings.length() > 1 ? first + " 等 " + warnings.length() + " 条" : first;
    }

    /**
     * Joins up to three names in sorted order plus the total; for {a,b,c,d,e} the result is "a、b、c
     * 等 5 个", and an empty set yields null.
     */
    @Nullable
    private static String summarize(@NonNull Set<String> set) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (String s : set) {
            if (n == 3) {
                sb.append(" 等 ").append(set.size()).append(" 个");
                break;
            }
            if (sb.length() > 0) sb.append('、');
            sb.append(s);
            n++;
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * Falls back to the simple class name when there is no message, so lastError is never empty.
     */
    @NonNull
    private static String describe(@NonNull Exception e) {
        String m = e.getMessage();
        return m == null || m.isEmpty() ? e.getClass().getSimpleName() : m;
    }

    /**
     * An IOException subtype, so post() keeps one throws clause while flushOnce catches it first
     * to read the status code.
     */
    private static final class HttpFailure extends IOException {
        final int code;
        @Nullable final String body;

        HttpFailure(int code, @Nullable String body) {
            super("HTTP " + code + ((body == null || body.isEmpty()) ? "" : " " + body));
            this.code = code;
            this.body = body;
        }
    }

    private void fail(@NonNull String error) {
        failText(error);
    }

    /**
     * Moves to FAILED with the message and publishes at once; the queue and counters stay as they
     * are.
     */
    private void failText(@NonNull String error) {
        synchronized (this) {
            status.state = Status.FAILED;
            status.lastError = error;
            status.pending = pending.size();
            status.msSinceSample = -1;
        }
        publish(true);
    }

    /**
     * Unforced calls are limited to one per 400 ms of wall-clock time; forced calls always go
     * through and restart that window.
     */
    private void publish(boolean force) {
        if (closed) return;
        long now = System.currentTimeMillis();
        synchronized (this) {
            if (!force && now - lastPublishMs < PUBLISH_MIN_INTERVAL_MS) return;
            lastPublishMs = now;
        }
        // The snapshot is taken after the throttle decision, under a separate lock acquisition.
        final Status copy = snapshot();
        main.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread because release() may run after the post was
                // queued.
                if (closed || listener == null) return;
                listener.onLiveUploadStatus(copy);
            }
        });
    }

    private long lastPublishMs;

    /** 释放：停掉调度与工作线程，清空本地队列与会话状态，不再回调。 */
    void release() {
        // Set first, so a tick or callback already queued returns early.
        closed = true;
        main.removeCallbacks(tick);
        // shutdownNow discards queued tasks and interrupts the running one; no session close is
        // attempted here.
        worker.shutdownNow();
        synchronized (this) {
            pending.clear();
            // Goes straight to IDLE without publishing, since closed now blocks all callbacks.
            status.state = Status.IDLE;
            status.sessionId = null;
            status.msSinceSample = -1;
        }
    }

    /** 供界面直接渲染的面板快照。 */
    static final class Status {
        /** 稳定态。 */
        static final int IDLE = 0;
        /**
         * Lifecycle runs IDLE, STARTING, RUNNING, STOPPING, back to IDLE; FAILED is reached from
         * start() checks or from any active state.
         */
        static final int STARTING = 1;   // 建会话
        static final int RUNNING = 2;    // 在上行（含退避等待）
        static final int STOPPING = 3;   // 用户停止后在刷队列
        static final int FAILED = 4;     // 配置缺失/授权关闭/上行中止

        int state = IDLE;
        @Nullable String sessionId;
        int sent;
        int pending;
        int droppedRows;
        @Nullable String droppedChannels;
        @Nullable String lastError;
        /** 上一次会话实际送达的行数（无会话时用来说明上次发了 N 行）。 */
        int lastSessionLines;
        /** 停止时仍堆在队列里、最终没发出去的行数。 */
        int abandonedRows;
        @Nullable String warning;
        /** 最近一条读数距今毫秒；{@code < 0} 表示本次还没收到过。 */
        long msSinceSample = -1;

        /**
         * STARTING counts as running, so a session still being created is treated as active.
         */
        boolean running() { return state == RUNNING || state == STARTING; }

        /** 运行中但屏上断流：会话还开着，服务端看到的是空白段。 */
        boolean stalled() { return state == RUNNING && msSinceSample > STALL_AFTER_MS; }

        @NonNull
        Status copy() {
            Status s = new Status();
            s.state = state; s.sessionId = sessionId; s.sent = sent; s.pending = pending;
            s.droppedRows = droppedRows; s.droppedChannels = droppedChannels;
            s.lastError = lastError; s.lastSessionLines = lastSessionLines;
            s.abandonedRows = abandonedRows; s.warning = warning;
            s.msSinceSample = msSinceSample;
            return s;
        }

        /**
         * In IDLE the previous run's delivered count takes precedence over abandoned rows.
         */
        @NonNull
        String headline() {
            switch (state) {
                case STARTING: return "正在建立上行会话…";
                case STOPPING: return "正在结束上行会话…";
                case FAILED:   return "上行停了";
                case RUNNING:  return "上行中 · 已收 " + sent + " 行";
                default:
                    if (lastSessionLines > 0) {
                        return "未开启 · 上次上行 " + lastSessionLines + " 行";
                    }
                    if (abandonedRows > 0) {
                        return "已停止 · 有 " + abandonedRows + " 行没发出去";
                    }
                    return "未开启";
            }
        }

        @NonNull
        String detail() {
            if (state == FAILED && lastError != null) return lastError;
            if (state == RUNNING) {
                StringBuilder sb = new StringBuilder();
                sb.append("待发 ").append(pending).append(" 行");
                if (stalled()) {
                    // stalled() needs more than 5000 ms, so this shows at least 5; for 7300 ms it
                    // shows 7.
                    sb.append(" · 链路已经 ").append(Math.max(1, msSinceSample / 1000))
                            .append(" 秒没有新读数（会话还开着，服务端看到的是这段空白）");
                }
                if (droppedRows > 0) sb.append(" · 缓冲溢出已丢 ").append(droppedRows).append(" 行");
                if (droppedChannels != null) sb.append(" · 服务端未注册的通道已跳过：").append(droppedChannels);
                if (warning != null) sb.append(" · ").append(warning);
                return sb.toString();
            }
            if (state == STOPPING) {
                return pending > 0 ? "还有 " + pending + " 行在发" : "正在关闭会话";
            }
            // Reached in IDLE, and in FAILED when no error text is set.
            if (lastSessionLines > 0 || abandonedRows > 0) {
                StringBuilder sb = new StringBuilder();
                if (lastSessionLines > 0) sb.append("上一轮上行 ").append(lastSessionLines).append(" 行");
                if (abandonedRows > 0) {
                    if (sb.length() > 0) sb.append("；");
                    sb.append("停止时还有 ").append(abandonedRows).append(" 行没发出去");
                }
                if (warning != null) sb.append("；").append(warning);
                return sb.toString();
            }
            return "把手机直连读到的读数按批发给服务器。A3 关闭时不会发出任何请求。";
        }
    }
}
