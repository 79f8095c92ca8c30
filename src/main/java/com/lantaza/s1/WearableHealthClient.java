/*
 * Sends heart-rate and vital-sign samples as JSON over HTTP to a device's management host, and
 * clears heart-rate session state with a DELETE. Each public call first builds its URL with
 * endpoint or vitalEndpoint, then opens a connection through open, which sets timeouts and the
 * admin key header. It writes a body capped at 512 bytes and reads the reply through readResponse,
 * which caps its length. A status outside the accepted range becomes an IOException whose message
 * is taken from detail. No state is kept between calls, and each connection is disconnected in a
 * finally block.
 */
package com.lantaza.s1;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Posts fixed-contract wearable samples through the selected S1 management host.
 */
final class WearableHealthClient {
    private static final int CONNECT_TIMEOUT_MS = 3_000;
    private static final int READ_TIMEOUT_MS = 4_000;
    /**
     * Limit on characters collected by readResponse; it is compared against decoded char counts.
     */
    private static final int MAXIMUM_RESPONSE_BYTES = 16_384;

    /**
     * Parsed reply of a heart-rate POST; bpm falls back to the submitted sample's bpm when the
     * reply omits it.
     */
    static final class Result {
        final boolean valid;
        final int bpm;

        Result(boolean valid, int bpm) {
            this.valid = valid;
            this.bpm = bpm;
        }
    }

    /**
     * Built by submitVital only after a 202 reply, echoing the submitted type and value rather
     * than anything read from the response.
     */
    static final class VitalResult {
        final boolean accepted;
        final WearableVitalSample.Type type;
        final int value;

        VitalResult(boolean accepted, WearableVitalSample.Type type, int value) {
            this.accepted = accepted;
            this.type = type;
            this.value = value;
        }
    }

    WearableHealthClient() {
    }

    /**
     * The URL is validated before the sample is serialized, so a missing endpoint or device id
     * fails before any encoding or network work. An oversized body is rejected before connecting.
     */
    Result submit(
            String endpoint,
            String managedDeviceId,
            String adminKey,
            HeartRateSample sample
    ) throws IOException {
        if (sample == null) {
            throw new IOException("心率样本不能为空");
        }
        URL url = endpoint(endpoint, managedDeviceId, "samples");
        byte[] body = sample.toJson().toString().getBytes(StandardCharsets.UTF_8);
        if (body.length > 512) {
            throw new IOException("心率样本超过设备接收上限");
        }

        HttpURLConnection connection = open(url, adminKey, "POST");
        try {
            connection.setDoOutput(true);
            // Fixed-length streaming sends exactly the byte count checked above, as
            // Content-Length.
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            // The status is read before the body because readResponse picks the error or normal
            // stream from it.
            int status = connection.getResponseCode();
            String response = readResponse(connection);
            // Only 202 Accepted counts as success here; even a 200 is turned into an exception.
            if (status != HttpURLConnection.HTTP_ACCEPTED) {
                throw new IOException("心率转发返回 HTTP " + status + " " + detail(response));
            }
            try {
                JSONObject payload = new JSONObject(response);
                // Example: reply {"valid":true} for a sample with bpm 72 yields Result(true, 72);
                // a reply without "valid" yields false.
                return new Result(payload.optBoolean("valid", false), payload.optInt("bpm", sample.bpm));
            } catch (Exception e) {
                throw new IOException("设备返回了无效的心率响应", e);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Passing a null scope makes the DELETE carry no body.
     */
    void invalidate(String endpoint, String managedDeviceId, String adminKey) throws IOException {
        invalidate(endpoint, managedDeviceId, adminKey, null);
    }

    void invalidate(
            String endpoint,
            String managedDeviceId,
            String adminKey,
            HeartRateSample.SessionScope sessionScope
    ) throws IOException {
        // The URL is built before anything else, so a bad endpoint throws before a connection
        // object exists.
        HttpURLConnection connection = open(endpoint(endpoint, managedDeviceId, "session"), adminKey, "DELETE");
        try {
            // Only with a scope does the DELETE carry a JSON body, under the same 512-byte cap as
            // samples.
            if (sessionScope != null) {
                byte[] body = sessionScope.toJson().toString().getBytes(StandardCharsets.UTF_8);
                if (body.length > 512) {
                    throw new IOException("心率会话范围超过设备接收上限");
                }
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            int status = connection.getResponseCode();
            String response = readResponse(connection);
            // Unlike submit, any 2xx status is accepted for a reset.
            if (status < 200 || status >= 300) {
                throw new IOException("心率会话重置返回 HTTP " + status + " " + detail(response));
            }
        } finally {
            connection.disconnect();
        }
    }

    static URL endpoint(String endpoint, String managedDeviceId, String action) throws IOException {
        String normalizedEndpoint = endpoint == null ? "" : endpoint.trim();
        // Every trailing slash is stripped so the fixed path that follows never produces a double
        // slash.
        while (normalizedEndpoint.endsWith("/")) {
            normalizedEndpoint = normalizedEndpoint.substring(0, normalizedEndpoint.length() - 1);
        }
        if (normalizedEndpoint.isEmpty()) {
            throw new IOException("请先发现 LANTAZA 设备");
        }
        String normalizedDeviceId = managedDeviceId == null ? "" : managedDeviceId.trim();
        if (normalizedDeviceId.isEmpty()) {
            throw new IOException("请先发现 LANTAZA 设备");
        }
        if (!"samples".equals(action)
                && !"session".equals(action)
                && !"latest".equals(action)) {
            throw new IOException("未知的心率接口");
        }
        URL url = new URL(
                normalizedEndpoint
                        + "/api/v1/mobile/devices/"
                        + encodePath(normalizedDeviceId)
                        + "/wearable/heart-rate/"
                        + action
        );
        // The URL actually used is whatever LocalDeviceEndpointPolicy.requireAdminCredentialTarget
        // returns for the built URL.
        return LocalDeviceEndpointPolicy.requireAdminCredentialTarget(url);
    }

    VitalResult submitVital(
            String endpoint,
            String managedDeviceId,
            String adminKey,
            WearableVitalSample sample
    ) throws IOException {
        if (sample == null) {
            throw new IOException("生命体征样本不能为空");
        }
        // vitalEndpoint has no "session" action, so vitals can only be posted or read, never reset
        // here.
        URL url = vitalEndpoint(endpoint, managedDeviceId, "samples");
        byte[] body = sample.toJson().toString().getBytes(StandardCharsets.UTF_8);
        if (body.length > 512) {
            throw new IOException("生命体征样本超过设备接收上限");
        }
        HttpURLConnection connection = open(url, adminKey, "POST");
        try {
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int status = connection.getResponseCode();
            String response = readResponse(connection);
            if (status != HttpURLConnection.HTTP_ACCEPTED) {
                throw new IOException("生命体征转发返回 HTTP " + status + " " + detail(response));
            }
            // When a result is returned, accepted is always true; failures surface only as
            // exceptions.
            return new VitalResult(true, sample.type, sample.value);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Same normalization and checks as endpoint, but the path ends under /wearable/vitals/ and
     * only samples or latest are accepted.
     */
    static URL vitalEndpoint(String endpoint, String managedDeviceId, String action) throws IOException {
        String normalizedEndpoint = endpoint == null ? "" : endpoint.trim();
        while (normalizedEndpoint.endsWith("/")) {
            normalizedEndpoint = normalizedEndpoint.substring(0, normalizedEndpoint.length() - 1);
        }
        if (normalizedEndpoint.isEmpty()) {
            throw new IOException("请先发现 LANTAZA 设备");
        }
        String normalizedDeviceId = managedDeviceId == null ? "" : managedDeviceId.trim();
        if (normalizedDeviceId.isEmpty()) {
            throw new IOException("请先发现 LANTAZA 设备");
        }
        if (!"samples".equals(action) && !"latest".equals(action)) {
            throw new IOException("未知的生命体征接口");
        }
        URL url = new URL(
                normalizedEndpoint
                        + "/api/v1/mobile/devices/"
                        + encodePath(normalizedDeviceId)
                        + "/wearable/vitals/"
                        + action
        );
        return LocalDeviceEndpointPolicy.requireAdminCredentialTarget(url);
    }

    /**
     * Returns an unconnected connection. A null admin key is sent as an empty header value.
     */
    private static HttpURLConnection open(URL url, String adminKey, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setUseCaches(false);
        // Redirects are not followed, so a 3xx reply comes back as its own status and fails the
        // caller's status check.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-Admin-Key", adminKey == null ? "" : adminKey);
        return connection;
    }

    private static String readResponse(HttpURLConnection connection) throws IOException {
        // Statuses of 400 and above are read from the error stream. If the chosen stream is null,
        // the result is an empty string.
        InputStream raw = connection.getResponseCode() >= 400
                ? connection.getErrorStream()
                : connection.getInputStream();
        if (raw == null) {
            return "";
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(raw, StandardCharsets.UTF_8)
        )) {
            StringBuilder output = new StringBuilder();
            char[] buffer = new char[1024];
            // Reads in 1024-char chunks and skips zero-length reads. It throws once the total
            // would pass 16384: sixteen full chunks fit exactly, and one more char fails.
            for (int read; (read = reader.read(buffer)) >= 0; ) {
                if (read == 0) {
                    continue;
                }
                if (output.length() + read > MAXIMUM_RESPONSE_BYTES) {
                    throw new IOException("心率接口响应过大");
                }
                output.append(buffer, 0, read);
            }
            return output.toString();
        }
    }

    /**
     * Example: {"detail":"bad key"} gives "bad key". JSON without "detail" gives the whole body,
     * and any parse failure also returns the raw body, or "" for null.
     */
    private static String detail(String body) {
        try {
            return new JSONObject(body).optString("detail", body);
        } catch (Exception ignored) {
            return body == null ? "" : body;
        }
    }

    /**
     * Escapes only %, / and space. % is replaced first so the escapes added afterwards are not
     * encoded twice; for example "a%/b" becomes "a%25%2Fb".
     */
    private static String encodePath(String value) {
        return value
                .replace("%", "%25")
                .replace("/", "%2F")
                .replace(" ", "%20");
    }
}
