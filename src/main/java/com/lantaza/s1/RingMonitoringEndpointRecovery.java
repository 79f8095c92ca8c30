/*
 * Finds which local endpoint currently answers for a paired device and reports whether a failure
 * means the route is unreachable. rediscover normalizes the device id and builds an ordered,
 * de-duplicated candidate set: the suggested endpoint comes first with its trailing slashes
 * removed, followed by whatever LocalNetworkDiscovery returns for that set. It then probes every
 * candidate in parallel on a fixed pool. Each probe issues a short-timeout GET to the endpoint's
 * /health path, parses the capped JSON body and compares the derived device id with the expected
 * one. The first probe to complete with a match decides the result, and the pool is torn down on
 * every exit path.
 */
package com.lantaza.s1;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

final class RingMonitoringEndpointRecovery {
    /**
     * Holds the endpoint as stored in the candidate set, so it has no trailing slash, and the
     * device id derived from the health response, which equals the normalized expected id.
     */
    static final class Result {
        final String endpoint;
        final String deviceId;

        Result(String endpoint, String deviceId) {
            this.endpoint = endpoint;
            this.deviceId = deviceId;
        }
    }

    /**
     * Caps how many probes run at once; any further candidates wait in the pool's queue.
     */
    private static final int WORKERS = 16;
    /**
     * With these timeouts, a host that never answers costs at most about 220 ms to connect and 350
     * ms per blocking read.
     */
    private static final int CONNECT_TIMEOUT_MS = 220;
    private static final int READ_TIMEOUT_MS = 350;
    private static final int MAXIMUM_RESPONSE_BYTES = 1024;

    private RingMonitoringEndpointRecovery() {
    }

    /**
     * Walks the whole cause chain, so a ConnectException wrapped several levels deep, for example
     * inside an ExecutionException, still returns true. A null error returns false.
     */
    static boolean isRouteUnreachable(Throwable error) {
        Throwable current = error;
        while (current != null) {
            if (current instanceof ConnectException || current instanceof NoRouteToHostException) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }

    static Result rediscover(String deviceId, String suggestedEndpoint) {
        final String expected = DeviceIdentity.normalizeReal(deviceId);
        // If the normalized id is empty there is nothing a probe could match, so the method
        // returns before creating any threads.
        if (expected.isEmpty()) {
            return null;
        }
        // Insertion order keeps the suggested endpoint first in the submission order, and the set
        // drops duplicate URLs so no endpoint is probed twice.
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        addCandidate(candidates, suggestedEndpoint);
        for (String endpoint : LocalNetworkDiscovery.candidateEndpoints(candidates)) {
            candidates.add(endpoint);
        }
        if (candidates.isEmpty()) {
            return null;
        }
        ExecutorService executor = Executors.newFixedThreadPool(WORKERS);
        CompletionService<Result> completionService = new ExecutorCompletionService<>(executor);
        List<Future<Result>> futures = new ArrayList<>();
        try {
            for (final String endpoint : candidates) {
                futures.add(completionService.submit(new Callable<Result>() {
                    @Override
                    public Result call() {
                        return probe(endpoint, expected);
                    }
                }));
            }
            // First endpoint that reports the expected device wins.
            for (int attempt = 0; attempt < futures.size(); attempt++) {
                Result result = completionService.take().get();
                if (result != null) {
                    return result;
                }
            }
            return null;
        } catch (InterruptedException error) {
            // Restores the interrupt flag that take() cleared, so the caller can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return null;
        } catch (CancellationException | ExecutionException error) {
            return null;
        } finally {
            // Cancels with interruption any probes still queued or running once a result is known
            // or an error has occurred. shutdownNow then releases the pool's threads.
            for (Future<Result> future : futures) {
                future.cancel(true);
            }
            executor.shutdownNow();
        }
    }

    /**
     * Every failure, including a non-200 status, unparsable JSON, an oversized body or a timeout,
     * yields null, which rediscover treats as "not this endpoint".
     */
    private static Result probe(String endpoint, String expectedDeviceId) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint + "/health").openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            JSONObject health = new JSONObject(readBody(connection.getInputStream()));
            String deviceId = DeviceIdentity.fromHealth(health.optString("status"), health.optString("device_id"));
            // A health response that reports a different device counts as a miss, so a neighbour
            // on the same network is never returned.
            return expectedDeviceId.equals(deviceId) ? new Result(endpoint, deviceId) : null;
        } catch (Exception error) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The limit counts decoded characters. For example, after four full 256-character reads the
     * body holds 1024 characters, and any further character makes 1025 > 1024, so the method
     * throws and probe returns null.
     */
    private static String readBody(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        try (BufferedReader reader =
                     new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder body = new StringBuilder();
            char[] buffer = new char[256];
            int read;
            while ((read = reader.read(buffer)) >= 0) {
                // A zero-length read adds nothing, so it is skipped without touching the size
                // check.
                if (read == 0) {
                    continue;
                }
                if (body.length() + read > MAXIMUM_RESPONSE_BYTES) {
                    throw new IOException("仪表健康响应过大");
                }
                body.append(buffer, 0, read);
            }
            return body.toString();
        }
    }

    /**
     * Trims the URL and strips every trailing slash, so "…:8080//" and "…:8080" collapse to one
     * entry. A URL made only of slashes becomes empty and is ignored.
     */
    private static void addCandidate(Set<String> candidates, String url) {
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        String normalized = url.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        if (!normalized.isEmpty()) {
            candidates.add(normalized);
        }
    }
}
