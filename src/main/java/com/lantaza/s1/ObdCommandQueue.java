package com.lantaza.s1;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Puts every caller (poll loop, pages, probe loop, scan) onto the link one command at a time: the
 * ELM327 allows one command in flight. Each frame sent and received, and each failure, goes to the
 * in-memory ring for the raw trace page and to ObdTrace for the trace file. After too many failures
 * in a row the queue is degraded, and the session stops polling.
 */
final class ObdCommandQueue {
    interface Transport {
        String send(String command, long timeoutMs) throws IOException;

        void flushStalled();
    }

    /** Consecutive failures that mark the link as degraded. */
    static final int DEGRADE_AFTER_FAILURES = 6;
    private static final long DEFAULT_TIMEOUT_MS = 1000L;
    private static final int FRAME_RING = 400;

    private final Transport transport;
    // Fair, so a page's command is not starved by the poll loop.
    private final ReentrantLock lock = new ReentrantLock(true);
    private final ArrayDeque<ObdFrame> frames = new ArrayDeque<>();
    private volatile boolean closed;
    private volatile String degradedReason;
    private int failures;

    ObdCommandQueue(Transport transport) {
        this.transport = transport;
    }

    String submit(String command, boolean setting, long timeoutMs, int retries) throws IOException {
        return submit(command, setting, timeoutMs, retries, true);
    }

    /**
     * Sends one command and returns its reply. A setting command (ATSH, ATH, ATST, ATSP…) whose
     * reply is "?" or lacks OK throws, as does a link failure after the retries.
     */
    String submit(String command, boolean setting, long timeoutMs, int retries, boolean traced)
            throws IOException {
        lock.lock();
        try {
            return sendLocked(command, setting, timeoutMs, retries, traced);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sends the commands back to back with nothing in between, for header switch and restore
     * brackets. One reply per command, null where it failed; never throws.
     */
    String[] submitSequence(String[] commands, Long timeoutMs, Integer retries) {
        String[] replies = new String[commands == null ? 0 : commands.length];
        lock.lock();
        try {
            for (int i = 0; i < replies.length; i++) {
                if (closed) break;
                String command = commands[i];
                try {
                    replies[i] = sendLocked(command, isSetting(command),
                            timeoutMs == null ? DEFAULT_TIMEOUT_MS : timeoutMs,
                            retries == null ? 0 : retries, true);
                } catch (IOException failed) {
                    replies[i] = null;
                }
            }
        } finally {
            lock.unlock();
        }
        return replies;
    }

    private String sendLocked(String command, boolean setting, long timeoutMs, int retries,
                              boolean traced) throws IOException {
        if (closed) throw new IOException("命令队列已关闭");
        IOException last = null;
        for (int attempt = 0; attempt <= Math.max(0, retries); attempt++) {
            record(ObdFrame.tx(command), traced);
            try {
                String reply = transport.send(command, timeoutMs);
                record(ObdFrame.rx(reply), traced);
                if (setting && !acknowledged(reply)) {
                    // The adapter answered, so the link is fine: this is not a link failure.
                    throw new RefusedSetting(command + " 未被适配器接受：" + (reply == null ? "（空）" : reply.trim()));
                }
                failures = 0;
                return reply;
            } catch (RefusedSetting refused) {
                record(ObdFrame.failure(command, refused.getMessage()), traced);
                throw refused;
            } catch (IOException e) {
                last = e;
                record(ObdFrame.failure(command, describe(e)), traced);
                if (closed) break;
            }
        }
        if (++failures >= DEGRADE_AFTER_FAILURES && degradedReason == null) {
            degradedReason = "连续 " + failures + " 条命令失败，最后一条：" + describe(last);
        }
        throw last;
    }

    private static final class RefusedSetting extends IOException {
        RefusedSetting(String message) {
            super(message);
        }
    }

    private static boolean isSetting(String command) {
        String c = command == null ? "" : command.trim().toUpperCase(Locale.US);
        return c.startsWith("AT") && !c.startsWith("ATDP") && !c.startsWith("ATRV") && !c.startsWith("ATI")
                && !c.startsWith("AT@");
    }

    private static boolean acknowledged(String reply) {
        if (reply == null) return false;
        String upper = reply.toUpperCase(Locale.US);
        return upper.contains("OK") && !upper.contains("?");
    }

    private void record(ObdFrame frame, boolean traced) {
        synchronized (frames) {
            if (frames.size() >= FRAME_RING) frames.pollFirst();
            frames.addLast(frame);
        }
        ObdTrace trace = ObdTrace.get();
        if (traced && trace != null) trace.record(frame.line());
    }

    /** Re-arms after shutdown and clears the degraded state. */
    void reset() {
        closed = false;
        degradedReason = null;
        failures = 0;
    }

    /** Refuses new commands and wakes a command waiting for its reply. */
    void shutdown() {
        closed = true;
        transport.flushStalled();
    }

    boolean isDegraded() {
        return degradedReason != null;
    }

    String degradedReason() {
        return degradedReason == null ? "" : degradedReason;
    }

    /** The newest frames, old to new. */
    List<ObdFrame> recentFrames(int limit) {
        synchronized (frames) {
            List<ObdFrame> all = new ArrayList<>(frames);
            return new ArrayList<>(all.subList(Math.max(0, all.size() - Math.max(0, limit)), all.size()));
        }
    }

    static String describe(IOException e) {
        if (e == null) return "未知错误";
        return e.getMessage() == null || e.getMessage().isEmpty() ? e.getClass().getSimpleName() : e.getMessage();
    }
}
