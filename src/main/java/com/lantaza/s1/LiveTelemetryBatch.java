/*
 * Holds the upload protocol for live telemetry as pure functions with no I/O. On the way out,
 * row() filters raw key/value pairs into a Row, a drained queue is split by chunks() into groups
 * of at most BATCH_ROWS, and batchBody() hand-builds each group's JSON through quote() and
 * number(); sessionBody() builds the session-opening JSON the same way. On the way back,
 * errorCode() extracts the server's error code, explainHttp() turns it into a message, and
 * classify() maps the status to one of the SEND_ codes. dueForFlush() and strictlyAfter() are the
 * timing helpers callers use to decide when to send and to keep timestamps strictly increasing.
 */
package com.lantaza.s1;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 上行写入协议的<b>纯逻辑</b>：构造请求体、解析错误、分类发送结果。
 * 无 Android {@code Context}、无 IO。
 *
 * <p>请求体约束：</p><ul>
 *   <li>{@code ts_ms} 严格递增（见 {@link #strictlyAfter}）、所有通道值为有限数（NaN/Infinity 不发）。
 *   <li>每帧 ≤ {@link #BATCH_ROWS} 行。
 * </ul>
 *
 * <p>失败语义：401/403 为认证类，429/5xx/网络 可重试，其它 4xx 永久——
 * 调用方据 {@link #classify} 的结果决定是断开上行还是退避重试。</p>
 */
final class LiveTelemetryBatch {

    /** 一帧行数上限：攒满这么多行立即发。*/
    static final int BATCH_ROWS = 50;
    /** 一帧时间上限：行未满也按此节奏发。*/
    static final long FLUSH_MAX_WAIT_MS = 2000L;
    /** 待发队列上限。*/
    static final int MAX_PENDING = 600;

    /**
     * Outcome codes returned by classify(); SEND_RETRY covers throttling, server errors and
     * network failure, which a caller reports as a status of 0 or below.
     */
    static final int SEND_OK = 0;
    static final int SEND_RETRY = 1;
    static final int SEND_AUTH = 2;
    static final int SEND_FATAL = 3;

    /** 一条样本行：「ts_ms 处一组通道」→ 服务端一行 {@code ts_ms + values}。*/
    static final class Row {
        final long tsMs;
        final long seq; // 负数 = 省略
        /**
         * keys and values are parallel arrays of equal length, built together in row().
         */
        final String[] keys;
        final double[] values;
        Row(long tsMs, long seq, String[] keys, double[] values) {
            this.tsMs = tsMs; this.seq = seq; this.keys = keys; this.values = values;
        }
        int size() { return keys.length; }
    }

    /** {@link #row} 的构建结果：行 + 被挡回的非注册键 + 被跳过的空键/无效值数。*/
    static final class Built {
        final Row row;                 // null = 没有可发的有效通道
        final List<String> droppedUnknown;
        final int droppedEmpty;        // 空键或 NaN/Infinity/null 值
        Built(Row row, List<String> droppedUnknown, int droppedEmpty) {
            this.row = row; this.droppedUnknown = droppedUnknown; this.droppedEmpty = droppedEmpty;
        }

        boolean usable() { return row != null; }
    }

    private LiveTelemetryBatch() {}

    /**
     * 由一组键值构造一行。allowed 非 null 时只保留其中的键（其余进
     * {@link Built#droppedUnknown}）。值原样搬运，不换算。
     * seq 超出 0..0xFFFFFFFF 时省略。
     */
    static Built row(long tsMs, long seq, String[] keys, Double[] values, Set<String> allowed) {
        List<String> dropUnknown = new ArrayList<>();
        int dropEmpty = 0;
        List<String> k = new ArrayList<>();
        List<Double> v = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            // Empty keys are counted before the allowed check, so they never show up in
            // droppedUnknown.
            if (key == null || key.isEmpty()) { dropEmpty++; continue; }
            if (allowed != null && !allowed.contains(key)) { dropUnknown.add(key); continue; }
            // A values array shorter than keys is tolerated: missing positions count as null and
            // are dropped like NaN.
            Double val = (values == null || i >= values.length) ? null : values[i];
            if (val == null || val.isNaN() || val.isInfinite()) { dropEmpty++; continue; }
            k.add(key); v.add(val);
        }
        // Even with no usable channel the caller still gets both drop tallies, so it can tell
        // unknown names apart from empty values.
        if (k.isEmpty()) return new Built(null, dropUnknown, dropEmpty);
        double[] va = new double[v.size()];
        for (int i = 0; i < va.length; i++) va[i] = v.get(i);
        // Example: seq 4294967295 is kept, while 4294967296 or -5 become -1, which batchBody then
        // leaves out of the row.
        long seqOut = (seq >= 0 && seq <= 0xFFFFFFFFL) ? seq : -1;
        return new Built(new Row(tsMs, seqOut, k.toArray(new String[0]), va), dropUnknown, dropEmpty);
    }

    /**
     * 服务端 HTTP 错误 JSON → 中文说明。已知错误码给出说明，
     * 否则返回 "HTTP &lt;status&gt; [code]"。
     */
    static String explainHttp(int httpStatus, String body) {
        String err = errorCode(body);
        if (err != null) {
            switch (err) {
                case "device_not_bound":       return "这台设备还没有绑定到账号，服务端拒绝写入";
                case "session_not_found":      return "服务端找不到这次上行会话（可能被清理过）";
                case "session_closed":         return "这次上行会话已经被关闭，需要重新开始";
                case "batch_conflict":         return "同一批次号的内容与已存记录不同，服务端拒绝覆盖";
                case "timestamps_not_increasing": return "这批数据的时间戳不是严格递增，整批被拒";
                case "non_finite_values":      return "这批数据里有非法数值（NaN/Infinity），整批被拒";
                case "unknown_channels":       return "服务端不认识这批数据里的通道名，整批被拒（不是网络问题）";
                case "batch_too_large":        return "这批行数超过服务端上限，整批被拒";
                default: break;
            }
        }
        StringBuilder sb = new StringBuilder("HTTP ").append(httpStatus);
        if (err != null) sb.append(' ').append(err);
        return sb.toString();
    }

    /** 从 {@code {"error":"code"}} 取 code 标识；取不到或为空返回 null。纯字符串解析。*/
    static String errorCode(String body) {
        if (body == null) return null;
        // Takes the first occurrence of the quoted word error anywhere in the body; 7 is its
        // length with the quotes, so the colon search starts just past it.
        int i = body.indexOf("\"error\"");
        if (i < 0) return null;
        int colon = body.indexOf(':', i + 7);
        if (colon < 0) return null;
        int q1 = body.indexOf('"', colon + 1);
        if (q1 < 0) return null;
        int q2 = body.indexOf('"', q1 + 1);
        // Rejects an empty value, and also a missing closing quote, since q2 of -1 is never
        // greater than q1 + 1.
        if (q2 <= q1 + 1) return null;
        return body.substring(q1 + 1, q2);
    }

    /** 把队列切成 ≤ {@link #BATCH_ROWS} 行的发送块（保持原顺序）。*/
    static List<List<Row>> chunks(List<Row> drained) {
        List<List<Row>> out = new ArrayList<>();
        // Example: 120 rows give chunks of 50, 50 and 20; an empty list gives no chunks at all.
        for (int i = 0; i < drained.size(); i += BATCH_ROWS) {
            // Each chunk is copied out of the subList view so it does not depend on the drained
            // list staying unchanged.
            out.add(new ArrayList<>(drained.subList(i, Math.min(i + BATCH_ROWS, drained.size()))));
        }
        return out;
    }

    /**
     * 开会话请求体。label 为空时省略，year ≤ 0 时省略。
     */
    static String sessionBody(String source, String label, String brand,
                              String model, int year, String powertrain) {
        StringBuilder sb = new StringBuilder("{");
        sb.append("\"source\":").append(quote(source));
        if (label != null && !label.isEmpty()) sb.append(",\"label\":").append(quote(label));
        sb.append(",\"vehicle\":{\"brand\":").append(quote(brand));
        sb.append(",\"model\":").append(quote(model));
        if (year > 0) sb.append(",\"year\":").append(year);
        sb.append(",\"powertrain\":").append(quote(powertrain)).append('}');
        // schema_version sits at the top level, after the previous line closed the vehicle object.
        sb.append(",\"schema_version\":1}");
        return sb.toString();
    }

    /** 一帧请求体：{@code {"batch_seq":N,"rows":[{"ts_ms":..,"seq":..,"values":{key:num}}],"schema_version":1}}。*/
    static String batchBody(int batchSeq, List<Row> rows) {
        StringBuilder sb = new StringBuilder("{");
        sb.append("\"batch_seq\":").append(batchSeq);
        sb.append(",\"rows\":[");
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            if (i > 0) sb.append(',');
            sb.append("{\"ts_ms\":").append(r.tsMs);
            // The -1 that row() stores for an out-of-range or negative seq leaves the field out
            // here.
            if (r.seq >= 0) sb.append(",\"seq\":").append(r.seq);
            sb.append(",\"values\":{");
            for (int c = 0; c < r.keys.length; c++) {
                if (c > 0) sb.append(',');
                // number() throws on NaN or Infinity, but rows built through row() have already
                // had those removed.
                sb.append(quote(r.keys[c])).append(':').append(number(r.values[c]));
            }
            sb.append("}}");
        }
        sb.append("],\"schema_version\":1}");
        return sb.toString();
    }

    /** 数值 JSON 化：非有限数抛异常；整值（绝对值 &lt; 1e15）按整数写；其它 Double.toString。*/
    static String number(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            throw new IllegalArgumentException("不能序列化非有限数");
        }
        // Example: 42.0 is written as 42 and 2.5 as 2.5, while 1e15 falls to Double.toString and
        // becomes 1.0E15; below that bound, whole doubles convert to long exactly.
        if (v == Math.rint(v) && Math.abs(v) < 1e15) return Long.toString((long) v);
        return Double.toString(v);
    }

    /** 最小 JSON 字符串转义。*/
    static String quote(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
        return sb.toString();
    }

    /**
     * 发送结果分类：2xx 成功；401/403 认证类；429/5xx/网络 可重试；
     * 其余为「同样内容再发也被拒」的永久类。
     */
    static int classify(int httpStatus) {
        if (httpStatus >= 200 && httpStatus < 300) return SEND_OK;
        if (httpStatus == 401 || httpStatus == 403) return SEND_AUTH;
        if (httpStatus == 429) return SEND_RETRY;
        // Every status from 500 upward, including nonstandard values above 599, counts as
        // retryable.
        if (httpStatus >= 500) return SEND_RETRY;
        if (httpStatus <= 0) return SEND_RETRY; // 网络异常（无 HTTP 码）
        return SEND_FATAL; // 其它 4xx 等：同样内容再发也被拒，永久类
    }

    /** 该不该现在发一帧：队列非空且行满或距上次发送已到时间上限。*/
    static boolean dueForFlush(int pendingRows, long msSinceLastFlush) {
        if (pendingRows <= 0) return false;
        // Example: 10 rows pending after 2500 ms gives true, 10 rows after 800 ms gives false, and
        // 50 rows gives true at once.
        return pendingRows >= BATCH_ROWS || msSinceLastFlush >= FLUSH_MAX_WAIT_MS;
    }

    /** 给一个严格大于上一条的 ts（钟未前进时顶 +1ms）；lastTsMs ≤ 0 表示还没有上一条。*/
    static long strictlyAfter(long nowMs, long lastTsMs) {
        if (lastTsMs <= 0) return nowMs;
        // Example: with last 1000, a now of 1000 or 990 gives 1001, while a now of 1005 gives
        // 1005.
        return nowMs <= lastTsMs ? lastTsMs + 1 : nowMs;
    }
}
