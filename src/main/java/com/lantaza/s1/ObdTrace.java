/*
 * Buffers OBD trace lines in memory and appends them to a rotating log file when asked. record()
 * touches only the pending queue under that queue's lock, while flush() and clear() hold the
 * instance lock, so callers can keep recording while a flush writes to disk. flush() takes the
 * whole queue as a snapshot, writes a header when starting a new file, appends the lines, and then
 * moves the main file into numbered archives once it passes maxFileBytes. A process-wide instance
 * is created by install() and read through get().
 */
package com.lantaza.s1;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * OBD 会话证据日志。每笔命令记录先进内存队列，flush 时追加写进目录下的日志文件。
 *
 *  - **异步**：record 只进内存队列（不碰磁盘），flush 由调用方决定何时跑。
 *  - **上限**：待刷队列有容量上限，满了丢最旧；单文件超 [maxFileBytes] 轮转成 .1 .2…，
 *    最多留 [maxArchives] 个归档。
 *  - clear() 删掉所有日志并重置队列与计数。
 */
final class ObdTrace {

    /** 每文件 512 KB 上限，超了即轮转。 */
    static final int DEFAULT_MAX_FILE_BYTES = 512 * 1024;
    /** 最多留 2 个轮转归档。 */
    static final int DEFAULT_MAX_ARCHIVES = 2;
    /** 内存待刷队列容量（按字符计，每行另加 1 个换行）。满了丢最旧并计数。 */
    static final int PENDING_MAX_BYTES = 128 * 1024;

    /** 进程级单例。未安装时为 null。 */
    private static volatile ObdTrace instance;

    /** 安装日志目录；dir 为 null 时什么都不做。 */
    static void install(File dir) {
        // Each call replaces the instance returned by get(); lines pending in the previous
        // instance are not carried over.
        if (dir == null) return;
        instance = new ObdTrace(dir, "obd-trace", DEFAULT_MAX_FILE_BYTES, DEFAULT_MAX_ARCHIVES);
    }

    static ObdTrace get() { return instance; }

    private final File dir;
    private final String baseName;
    private final int maxFileBytes;
    private final int maxArchives;

    /** 待刷的行——record 放进去，flush 取空写盘。ArrayDeque 尾进头出。 */
    private final ArrayDeque<String> pending = new ArrayDeque<>();
    /**
     * Sum of length + 1 over the queued lines, counted in chars rather than encoded bytes, so the
     * UTF-8 file can grow by more than this.
     */
    private int pendingBytes;

    // 计数：入队成功 / 丢弃的行数。
    private long recorded;
    private long dropped;

    /** 已写过文件头的标志——之后追加写不再重复写头。 */
    private boolean headerWritten;

    /** 正在轮转的标志。 */
    private boolean rotating;

    ObdTrace(File dir, String baseName, int maxFileBytes, int maxArchives) {
        this.dir = dir;
        this.baseName = baseName;
        // Limits are clamped: a maxFileBytes below 4096 becomes 4096, and a negative maxArchives
        // becomes 0, which makes rotation delete the main file.
        this.maxFileBytes = Math.max(4096, maxFileBytes);
        this.maxArchives = Math.max(0, maxArchives);
    }

    /**
     * 把一行入队——不碰磁盘。队列超过 [PENDING_MAX_BYTES] 时丢最旧的行，
     * 并把 [dropped] 加上。
     */
    void record(String oneLine) {
        if (oneLine == null || oneLine.length() == 0) return;
        // Example: a 200-char line needs 201; if 131000 of the 131072 are in use, the oldest lines
        // are evicted until at least 201 are free.
        int need = oneLine.length() + 1;             // + 换行
        synchronized (pending) {
            // 把队头（最旧）一笔顶掉，循环直到放得下，最多顶光
            while (pendingBytes + need > PENDING_MAX_BYTES && !pending.isEmpty()) {
                String head = pending.pollFirst();
                if (head == null) break;
                pendingBytes -= head.length() + 1;
                dropped++;
            }
            if (pendingBytes + need > PENDING_MAX_BYTES) {
                // 单条就超过上限——直接丢这笔
                dropped++;
                return;
            }
            pending.addLast(oneLine);
            pendingBytes += need;
            recorded++;
        }
    }

    /** 把当前队列全写入文件；返回写入的字符数。synchronized 保证两次 flush 不会并发踩文件。 */
    synchronized int flush() throws IOException {
        // The second exists() check covers the directory appearing between the first check and
        // mkdirs().
        if (!dir.exists() && !dir.mkdirs() && !dir.exists()) {
            throw new IOException("trace 目录建不出来：" + dir);
        }
        ArrayDeque<String> snapshot;
        // Only the snapshot swap holds the pending lock, so record() is not blocked during the
        // disk write; lines recorded meanwhile wait for the next flush.
        synchronized (pending) {
            if (pending.isEmpty()) return 0;
            snapshot = new ArrayDeque<>(pending);
            pending.clear();
            pendingBytes = 0;
        }
        File file = currentFile();
        // A header goes out only when the file is missing or empty and none was written since the
        // last reset; headerWritten is set afterwards even when no header was written, so an
        // existing non-empty file gets none.
        boolean needHeader = !file.exists() || file.length() == 0;
        int written = 0;
        try (Writer writer = new OutputStreamWriter(
                new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            if (needHeader && !headerWritten) {
                String header = "# LantaZa OBD trace · "
                        + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                            .format(new Date())
                        + " 起\n"
                        + "# 格式：时刻 方向 内容（失败原因）\n";
                writer.write(header);
                written += header.length();
            }
            headerWritten = true;
            while (!snapshot.isEmpty()) {
                String line = snapshot.pollFirst();
                writer.write(line);
                writer.write("\n");
                // written counts chars, not UTF-8 bytes.
                written += line.length() + 1;
            }
            writer.flush();
        }
        // Rotation is checked after writing, so the main file can exceed maxFileBytes by up to one
        // flush before it moves to an archive.
        rotateIfNeeded();
        return written;
    }

    /** 主文件超 [maxFileBytes] → 滚到 .1，.1→.2…，最旧的（.maxArchives）丢弃。 */
    private void rotateIfNeeded() {
        File file = currentFile();
        if (!file.exists() || file.length() <= maxFileBytes) return;
        rotating = true;
        try {
            // 无归档位：直接删主文件。
            if (maxArchives == 0) {
                if (file.delete()) headerWritten = false; // 新主文件会重写头
                return;
            }
            // 先把最旧的删——下面 rename 不会撞已存在的
            File oldest = archive(maxArchives);
            if (oldest.exists()) oldest.delete();
            // .1 → .2 …，从高到低挪
            for (int i = maxArchives - 1; i >= 1; i--) {
                File src = archive(i);
                if (src.exists()) src.renameTo(archive(i + 1));
            }
            File first = archive(1);
            if (first.exists()) first.delete();      // 兜底，保证 rename 不会撞已存在
            // headerWritten is reset only when this rename succeeds, so the next flush writes a
            // header into the fresh main file.
            if (file.renameTo(first)) {
                headerWritten = false;                // 新主文件需要重写头
            }
        } finally {
            rotating = false;
        }
    }

    /** 当前是否在轮转中。 */
    boolean isRotating() { return rotating; }

    File currentFile() { return new File(dir, baseName + ".log"); }
    File archive(int n) { return new File(dir, baseName + "." + n + ".log"); }

    /** 现有总字节数（主 + 所有归档）。 */
    long totalBytes() {
        // Sums the on-disk sizes of the main file and archives 1 to maxArchives; lines still
        // pending are not included.
        long n = 0;
        File main = currentFile();
        if (main.exists()) n += main.length();
        for (int i = 1; i <= maxArchives; i++) {
            File a = archive(i);
            if (a.exists()) n += a.length();
        }
        return n;
    }

    /** 累计丢弃的行数。 */
    long dropped() { synchronized (pending) { return dropped; } }
    /** 累计入队成功的行数（未必已 flush 落盘）。 */
    long recorded() { synchronized (pending) { return recorded; } }
    int pendingBytes() { synchronized (pending) { return pendingBytes; } }

    /** 删掉所有日志（主文件 + 归档）+ 重置队列与计数。 */
    synchronized void clear() {
        // The queue and counters are reset under the pending lock, while the method's own lock
        // keeps a flush from writing between the reset and the deletes.
        synchronized (pending) { pending.clear(); pendingBytes = 0; recorded = 0; dropped = 0; }
        File main = currentFile();
        if (main.exists()) main.delete();
        for (int i = 1; i <= maxArchives; i++) {
            File a = archive(i);
            if (a.exists()) a.delete();
        }
        headerWritten = false;
    }
}
