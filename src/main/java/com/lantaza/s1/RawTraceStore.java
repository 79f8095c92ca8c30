/*
 * Keeps the most recent request records in a bounded in-memory deque behind one process-wide
 * instance, with the newest record at the head. Record calls build immutable Entry objects and
 * push them under a lock on the deque. Readers take the size, the running total or a newest-first
 * slice under that same lock. Clearing drops the records but leaves the running total untouched.
 */
package com.lantaza.s1;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 遥测请求轨迹的内存环形缓冲：最近 {@link #CAPACITY} 条请求记录。
 *
 * 纯内存：不落盘、进程一走即清。记录数有界，读写都在同一把锁下进行。
 */
final class RawTraceStore {

    /** 环形上限。 */
    static final int CAPACITY = 300;

    private static final RawTraceStore INSTANCE = new RawTraceStore();

    static RawTraceStore get() {
        return INSTANCE;
    }

    /**
     * Push adds at the head and evicts from the tail. The deque also serves as the lock object for
     * every read and write.
     */
    private final ArrayDeque<Entry> entries = new ArrayDeque<Entry>(CAPACITY);
    private long totalRecords;

    private RawTraceStore() {
    }

    /** 记录一次成功请求：[body] 是响应文本，过长时截断保存。 */
    void recordSuccess(String url, int status, long latencyMs, String body, long seqAccepted) {
        // bytes holds the full body length measured before trimming. A 5000-char body is therefore
        // stored as its first 3000 chars plus a marker, yet still reports 5000.
        Entry entry = new Entry(
            System.currentTimeMillis(), "GET", url, status, latencyMs,
            body == null ? 0 : body.length(), seqAccepted, trim(body), null);
        push(entry);
    }

    void recordFailure(String url, int status, long latencyMs, String error) {
        // Failures get bytes 0, sequence -1, and a default message when error is null. Their error
        // is therefore never null, so isError() always holds for them.
        Entry entry = new Entry(
            System.currentTimeMillis(), "GET", url, status, latencyMs,
            0, -1, null, error == null ? "请求失败" : error);
        push(entry);
    }

    private void push(Entry entry) {
        synchronized (entries) {
            if (entries.size() >= CAPACITY) {
                entries.pollLast(); // 丢最旧
            }
            entries.addFirst(entry);
            totalRecords += 1;
        }
    }

    /** 最新在前。[limit] 截断，UI 不必把整个环形缓冲塞进一屏。 */
    List<Entry> latest(int limit) {
        synchronized (entries) {
            // limit must not be negative, because ArrayList rejects a negative initial capacity. A
            // limit of 0 yields an empty list.
            List<Entry> out = new ArrayList<Entry>(Math.min(limit, entries.size()));
            int taken = 0;
            for (Entry entry : entries) {
                if (taken++ >= limit) break;
                out.add(entry);
            }
            return out;
        }
    }

    int size() {
        synchronized (entries) {
            return entries.size();
        }
    }

    long totalRecords() {
        synchronized (entries) {
            return totalRecords;
        }
    }

    void clear() {
        synchronized (entries) {
            entries.clear();
        }
    }

    private static String trim(String body) {
        if (body == null) return null;
        // 单条正文有界：超过 3000 个字符就截断，并加上标记。
        return body.length() > 3000 ? body.substring(0, 3000) + "…(截断)" : body;
    }

    /** 不可变记录。成功记录带正文，失败记录带 error。 */
    static final class Entry {
        final long atMs;
        final String method;
        final String url;
        final int status;
        final long latencyMs;
        final int bytes;        // 成功响应正文的字符数；失败为 0
        final long sequence;    // 成功时调用方给出的序号；失败为 -1
        final String body;      // 成功正文（原文，可能截断）；失败为 null
        final String error;     // 失败简述；成功为 null

        Entry(long atMs, String method, String url, int status, long latencyMs,
              int bytes, long sequence, String body, String error) {
            this.atMs = atMs;
            this.method = method;
            this.url = url;
            this.status = status;
            this.latencyMs = latencyMs;
            this.bytes = bytes;
            this.sequence = sequence;
            this.body = body;
            this.error = error;
        }

        /**
         * Any status outside 200–299 counts as an error, including 0 when no status code was
         * received.
         */
        boolean isError() {
            return error != null || status < 200 || status >= 300;
        }

        /**
         * A new formatter is created on each call because SimpleDateFormat is not thread-safe.
         * Times use the device's default zone, for example 14:03:07.250.
         */
        String timeText() {
            return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date(atMs));
        }
    }
}
