/*
 * Builds a scrolling diagnostics page that redraws two views once a second. One view shows recent
 * bus frames from an injected FrameSource together with the ObdTrace file status. The other shows
 * the newest request records from the RawTraceStore singleton. The constructor lays out fixed
 * rows, draws once and schedules a self-reposting ticker on the main-thread Handler, and attaching
 * or detaching the page restarts or cancels that ticker. Each render() pass removes and rebuilds
 * the child views, drawing frames first and then the store summary and entry cards.
 */
package com.lantaza.s1;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * 原始数据页 —— 显示直连时总线上的原始帧、落盘文件状态，
 * 以及遥测请求的记录（状态码、耗时、收到的 JSON 或失败原因）。
 *
 * 如果 [FrameSource] 拿到了器件实际发送/接收的帧，会在上方逐行显示。
 */
final class RawTracePage extends ScrollView {

    /** 解耦接口：页面不直接依赖帧的来源，由外部实现并注入进来。 */
    interface FrameSource {
        /**
         * Called from render() on the main thread at every unpaused tick. Returning null or an
         * empty list makes the frame section fall back to its one-line notice, and frames are
         * drawn in the order of the returned list.
         */
        List<ObdFrame> recentFrames(int limit);
    }

    private static final long REFRESH_MS = 1_000L;
    /**
     * Also the threshold for the trailing note: with 300 entries buffered, only 40 cards are built
     * and a line says the older ones remain in the buffer.
     */
    private static final int VISIBLE_LIMIT = 40; // 一屏最多渲染 40 条，避免 300 条卡 UI
    /** 总线原始帧视图：只看最近 30 条。 */
    private static final int FRAME_LIMIT = 30;

    private final LinearLayout list;
    private final TextView summary;
    private final LinearLayout frameList;
    private final TextView frameSummary;
    private final TextView traceSummary;   // 落盘写入器的状态
    private final Button pauseButton;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** 总线帧来源；未设置/直连未启动时整块退化为一行说明。 */
    private FrameSource frameSource;

    /**
     * Touched only on the main thread, by the ticker and the pause button. While true, ticks keep
     * rescheduling but skip render().
     */
    private boolean paused;

    /**
     * Runs on the main looper and reposts itself after every run. Each extra post would start a
     * second self-reposting chain and double the refresh rate, which is why onAttachedToWindow
     * removes before posting.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (!paused) render();
            handler.postDelayed(this, REFRESH_MS);
        }
    };

    RawTracePage(Context context) {
        super(context);
        setFillViewport(true);
        setBackground(GlassUi.aurora(context));
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);

        LinearLayout column = GlassUi.vertical(context);
        column.setPadding(
            GlassUi.dp(context, 16),
            GlassUi.dp(context, 14),
            GlassUi.dp(context, 16),
            GlassUi.dp(context, 24));
        addView(column, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout intro = GlassUi.smallPanel(context);
        intro.setOrientation(LinearLayout.VERTICAL);
        intro.setPadding(
            GlassUi.dp(context, 12),
            GlassUi.dp(context, 10),
            GlassUi.dp(context, 12),
            GlassUi.dp(context, 10));
        intro.addView(SecondaryUi.body(context,
            "上面是直连 ELM327 时总线上的原始帧（命令 → 应答，含重试与失败原因）；下面是走局域网桥时遥测请求的 JSON 原文。"
                + "JSON 只在内存里，最多 300 条；总线帧会同时写进落盘文件，满 512KB 换一个，留 2 份历史。"));
        column.addView(intro, SecondaryUi.rowParams(context));

        summary = SecondaryUi.body(context, "");
        column.addView(summary, SecondaryUi.rowParams(context));

        LinearLayout actions = GlassUi.horizontal(context);
        pauseButton = GlassUi.ghostButton(context, "暂停刷新");
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                paused = !paused;
                pauseButton.setText(paused ? "继续刷新" : "暂停刷新");
                if (!paused) render();
            }
        });
        // Zero width with weight 1 makes the pause and clear buttons split the row evenly.
        actions.addView(pauseButton, new LinearLayout.LayoutParams(
            0, GlassUi.dp(context, 42), 1f));

        Button clearButton = GlassUi.ghostButton(context, "清空");
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Only the buffered records are dropped. The store's running total is not reset,
                // so the summary keeps showing the cumulative count after clearing.
                RawTraceStore.get().clear();
                render();
            }
        });
        LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(
            0, GlassUi.dp(context, 42), 1f);
        clearParams.leftMargin = GlassUi.dp(context, 8);
        actions.addView(clearButton, clearParams);

        column.addView(actions, SecondaryUi.rowParams(context));

        // 总线原始帧区：先一行小标题交代来源，下面的 frameList 逐行列出最近帧。
        frameSummary = SecondaryUi.body(context, "");
        column.addView(frameSummary, SecondaryUi.rowParams(context));

        // 落盘文件状态行：在 render() 里刷新
        traceSummary = SecondaryUi.body(context, "");
        column.addView(traceSummary, SecondaryUi.rowParams(context));

        // Added after traceSummary, so the file status row sits between the frame heading and the
        // frame lines, with the request cards in list below them.
        frameList = GlassUi.vertical(context);
        column.addView(frameList, SecondaryUi.rowParams(context));

        list = GlassUi.vertical(context);
        column.addView(list, SecondaryUi.rowParams(context));

        // Draws once immediately so the page is not blank for the first second. A frame source set
        // afterwards is first used on the next unpaused tick.
        render();
        handler.postDelayed(ticker, REFRESH_MS);
    }

    void setFrameSource(FrameSource source) {
        this.frameSource = source;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 重新挂上树时恢复轮询；先移除，避免与构造时已投递的那次重复
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, REFRESH_MS);
    }

    @Override protected void onDetachedFromWindow() {
        // 页面没挂在树上就不轮询
        handler.removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }

    private void render() {
        renderFrames();

        Context context = getContext();
        RawTraceStore store = RawTraceStore.get();
        int buffered = store.size();
        long recorded = store.totalRecords();
        // The total comes from a counter that keeps rising past the 300-entry cap and across
        // clears, so it can exceed the buffered count.
        summary.setText("缓冲区 " + buffered + " / " + RawTraceStore.CAPACITY + " 条"
            + " · 本次累计 " + recorded + " 条"
            + (paused ? " · 已暂停" : ""));

        list.removeAllViews();
        List<RawTraceStore.Entry> entries = store.latest(VISIBLE_LIMIT);
        // Returning here means the truncation note is never added when the buffer is empty.
        if (entries.isEmpty()) {
            TextView empty = SecondaryUi.body(context,
                "还没有请求记录。到「仪表盘」或「连接」页开始轮询后，这里会逐条出现。");
            list.addView(empty, SecondaryUi.rowParams(context));
            return;
        }
        for (RawTraceStore.Entry entry : entries) {
            list.addView(buildEntry(context, entry), SecondaryUi.rowParams(context));
        }
        if (buffered > VISIBLE_LIMIT) {
            list.addView(SecondaryUi.body(context,
                "只显示最新 " + VISIBLE_LIMIT + " 条；更早的在缓冲区里，清空后不再保留。"),
                SecondaryUi.rowParams(context));
        }
    }

    /** 总线原始帧：有帧时显示器件实际发送/接收的原始帧，没有时提示原因。 */
    private void renderFrames() {
        Context context = getContext();
        frameList.removeAllViews();

        List<ObdFrame> frames = frameSource == null ? null : frameSource.recentFrames(FRAME_LIMIT);
        if (frames == null || frames.isEmpty()) {
            frameSummary.setText("总线原始帧：未直连（连接页点一台 OBD 适配器后开始记录）");
        } else {
            frameSummary.setText("总线原始帧：最近 " + frames.size() + " 条（旧 → 新，含重试）");
            for (ObdFrame frame : frames) {
                TextView line = SecondaryUi.bodyMono(context, frame.line(), 10.5f);
                // 发出的命令用亮色，收到的应答暗一档
                line.setTextColor(frame.isTx() ? GlassUi.TEXT : GlassUi.T3);
                line.setPadding(0, GlassUi.dp(context, 2), 0, GlassUi.dp(context, 2));
                frameList.addView(line, GlassUi.matchWrap());
            }
        }
        // 落盘状态在这里顺手刷：路径/字节/丢弃计数跟着帧一起更新
        renderTraceFile(context, frames == null || frames.isEmpty());
    }

    /**
     * 落盘行：路径 + 总字节 + 丢弃计数。trace 没初始化时，按是否还没有总线帧
     * 说明是尚未开始还是不可用；丢弃计数非零时单独亮出来。
     */
    private void renderTraceFile(Context context, boolean awaitingConnect) {
        // ObdTrace.get() may return null. In that case awaitingConnect, which is true when no
        // frames are shown, picks the message: no frames means the file has not started yet, while
        // frames without a trace means storage is unavailable.
        ObdTrace trace = ObdTrace.get();
        if (trace == null) {
            traceSummary.setText(awaitingConnect
                ? "落盘：未开始（直连后自动写入）"
                : "落盘：不可用（本次没拿到存储目录）");
            return;
        }
        StringBuilder line = new StringBuilder("落盘：");
        line.append(trace.currentFile().getAbsolutePath())
            .append("　").append(trace.totalBytes()).append(" B");
        // A positive count is shown with its number and a reason. Zero prints an explicit no-drops
        // marker instead.
        long dropped = trace.dropped();
        if (dropped > 0) {
            line.append("　已丢 ").append(dropped).append(" 行（写盘跟不上总线）");
        } else {
            line.append("　无丢弃");
        }
        traceSummary.setText(line.toString());
    }

    /**
     * Builds one card for a record: a header row with timestamp, status, latency, size and
     * sequence, and below it a selectable monospaced payload.
     */
    private View buildEntry(Context context, RawTraceStore.Entry entry) {
        LinearLayout card = GlassUi.smallPanel(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(
            GlassUi.dp(context, 12),
            GlassUi.dp(context, 10),
            GlassUi.dp(context, 12),
            GlassUi.dp(context, 10));

        // 头行：时间 + 状态码 + 耗时。失败用红、成功用本体色。
        LinearLayout head = GlassUi.horizontal(context);
        TextView stamp = GlassUi.rowValue(context, entry.timeText(),
            entry.isError() ? GlassUi.RED : GlassUi.TEXT);
        stamp.setTypeface(Typeface.MONOSPACE);
        stamp.setTextSize(12);
        head.addView(stamp, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Unset fields are dropped: a status of 0 or less prints a no-status label, and zero bytes
        // or a negative sequence are omitted. For status 200, 85 ms, 1200 chars and sequence 7,
        // the text reads "  HTTP 200 · 85 ms · 1200 B · seq 7". Failure records never show a seq
        // because theirs is -1.
        TextView meta = SecondaryUi.body(context,
            "  " + (entry.status > 0 ? "HTTP " + entry.status : "无状态码")
                + " · " + entry.latencyMs + " ms"
                + (entry.bytes > 0 ? " · " + entry.bytes + " B" : "")
                + (entry.sequence >= 0 ? " · seq " + entry.sequence : ""));
        head.addView(meta, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        card.addView(head, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 负载：失败显示异常简述，成功显示 JSON 原文（可能截断）
        String payload = entry.isError() ? entry.error : entry.body;
        // Records that isError() reports show their error field, and the others show their stored
        // body. Whichever field is picked, null becomes the placeholder text.
        TextView body = SecondaryUi.body(context, payload == null ? "（空响应体）" : payload);
        body.setTypeface(Typeface.MONOSPACE);
        body.setTextSize(10.5f);
        body.setTextIsSelectable(true); // 可长按复制
        body.setPadding(0, GlassUi.dp(context, 6), 0, 0);
        card.addView(body, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return card;
    }
}
