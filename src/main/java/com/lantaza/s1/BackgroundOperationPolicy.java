/*
 * Decides whether a failure is an expected cancellation by walking the throwable and its cause
 * chain. Interruption or cancellation types, or one of four fixed messages (trimmed,
 * case-insensitive), count as cancellation; a timeout found first does not, and a chain with
 * neither yields false.
 */
package com.lantaza.s1;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.concurrent.CancellationException;

final class BackgroundOperationPolicy {

    private BackgroundOperationPolicy() {
    }

    static boolean isExpectedCancellation(Throwable error) {
        Throwable cursor = error;
        while (cursor != null) {
            // SocketTimeoutException is a subclass of InterruptedIOException, so it must be tested
            // first or timeouts would be reported as cancellations.
            if (cursor instanceof SocketTimeoutException) {
                return false;
            }
            if (cursor instanceof InterruptedException
                    || cursor instanceof InterruptedIOException
                    || cursor instanceof CancellationException) {
                return true;
            }
            String message = cursor.getMessage();
            if (message != null) {
                String normalized = message.trim().toLowerCase(Locale.US);
                if ("interrupted".equals(normalized)
                        || "thread interrupted".equals(normalized)
                        || "operation canceled".equals(normalized)
                        || "operation cancelled".equals(normalized)) {
                    return true;
                }
            }
            cursor = cursor.getCause();
        }
        return false;
    }
}
