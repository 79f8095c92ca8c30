/*
 * Maps a failure count to a retry delay that grows in fixed steps and then holds at five minutes.
 */
package com.lantaza.s1;

/**
 * Bounded deterministic backoff for an unavailable monitoring server.
 */
final class RingMonitoringRetryPolicy {
    static final long MAXIMUM_DELAY_MS = 5L * 60_000L;
    private static final long[] RETRY_DELAYS_MS = {
            3_000L, 10_000L, 30_000L, 60_000L
    };

    private RingMonitoringRetryPolicy() {
    }

    /**
     * Failures 1 to 4 wait 3 s, 10 s, 30 s and 60 s. Failure 5 or later waits 300 000 ms, and 0 or
     * fewer waits nothing.
     */
    static long delayAfterFailure(int failedAttempts) {
        if (failedAttempts <= 0) {
            return 0L;
        }
        int index = failedAttempts - 1;
        return index < RETRY_DELAYS_MS.length
                ? RETRY_DELAYS_MS[index]
                : MAXIMUM_DELAY_MS;
    }

    static long nextAttemptAt(long nowMs, int failedAttempts) {
        long delay = delayAfterFailure(failedAttempts);
        // The sum is capped at Long.MAX_VALUE instead of overflowing to a negative time.
        return nowMs <= Long.MAX_VALUE - delay ? nowMs + delay : Long.MAX_VALUE;
    }
}
