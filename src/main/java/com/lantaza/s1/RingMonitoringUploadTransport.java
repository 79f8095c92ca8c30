/*
 * Performs the two HTTP calls for queued outbox records. send POSTs a record's JSON payload to the
 * heart-rate or vital samples endpoint. readServerSequence GETs the latest snapshot and turns it
 * into a sequence through RingMonitoringSequenceRecovery. Both use short timeouts, no caching, no
 * redirects and the record's admin key header, and disconnect in finally. Unexpected statuses
 * become HttpStatusException, whose isStaleSequence identifies a 409 stale-sequence rejection.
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

final class RingMonitoringUploadTransport {
    private static final int CONNECT_TIMEOUT_MS = 3_000;
    private static final int READ_TIMEOUT_MS = 4_000;

    /**
     * Only 202 Accepted counts as success; even 200 raises HttpStatusException carrying the
     * server's detail text.
     */
    void send(RingMonitoringOutbox.Record record) throws IOException {
        if (record == null)
            throw new IOException("后台样本不能为空");
        // heart_rate uses endpoint and vital kinds use vitalEndpoint. Any other kind gets a null
        // URL, which is rejected before a connection is opened.
        URL url = "heart_rate".equals(record.kind)
                ? WearableHealthClient.endpoint(
                        record.server, record.deviceId, "samples")
                : RingMonitoringOutbox.isVitalKind(record.kind)
                ? WearableHealthClient.vitalEndpoint(
                        record.server, record.deviceId, "samples")
                : null;
        if (url == null)
            throw new IOException("未知的后台样本类型");
        // The 512 limit counts UTF-8 bytes, not characters; for example, 200 three-byte characters
        // make 600 bytes and are refused.
        byte[] payload = record.payload.getBytes(StandardCharsets.UTF_8);
        if (payload.length > 512)
            throw new IOException("后台样本超过设备接收上限");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx reply fails the 202 check instead of being
            // reposted elsewhere.
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            // Sends exactly payload.length bytes as the declared length, without buffering the
            // body.
            connection.setFixedLengthStreamingMode(payload.length);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-Admin-Key", record.adminKey);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_ACCEPTED)
                throw new HttpStatusException(status, responseDetail(readResponse(connection)));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the latest server snapshot to recover the sample sequence.
     */
    long readServerSequence(RingMonitoringOutbox.Record record) throws IOException {
        if (record == null)
            throw new IOException("后台样本不能为空");
        RingMonitoringSequenceRecovery.Identity expected =
                RingMonitoringSequenceRecovery.fromPayload(
                        record.kind, record.payload);
        URL url = "heart_rate".equals(record.kind)
                ? WearableHealthClient.endpoint(
                        record.server, record.deviceId, "latest")
                : WearableHealthClient.vitalEndpoint(
                        record.server, record.deviceId, "latest");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Admin-Key", record.adminKey);
            int status = connection.getResponseCode();
            // The body is read before the status check so that error details are available; for
            // status 400 and above it comes from the error stream.
            String response = readResponse(connection);
            if (status != HttpURLConnection.HTTP_OK)
                throw new HttpStatusException(status, responseDetail(response));
            return RingMonitoringSequenceRecovery.serverSequence(expected, response);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads in 512-char blocks and throws once the total would pass 16384 chars. A null stream
     * yields an empty string.
     */
    private static String readResponse(HttpURLConnection connection) throws IOException {
        InputStream input = connection.getResponseCode() >= 400
                ? connection.getErrorStream() : connection.getInputStream();
        if (input == null) return "";
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();
            char[] block = new char[512];
            int count;
            while ((count = reader.read(block)) >= 0) {
                if (count == 0) continue;
                if (builder.length() + count > 16 * 1024)
                    throw new IOException("仪表响应过大");
                builder.append(block, 0, count);
            }
            return builder.toString();
        }
    }

    /**
     * Uses the JSON detail field when the body is a JSON object. Otherwise the raw text is
     * returned, including an empty body, which fails to parse.
     */
    private static String responseDetail(String response) {
        try {
            return new JSONObject(response).optString("detail", response);
        } catch (Exception ignored) {
            return response == null ? "" : response;
        }
    }

    /**
     * Keeps the status and the detail text; the message includes the detail only when it is
     * non-empty.
     */
    static final class HttpStatusException extends IOException {
        final int status;
        final String response;

        HttpStatusException(int status, String response) {
            super("设备未接受后台样本，HTTP " + status
                    + (response == null || response.isEmpty() ? "" : " " + response));
            this.status = status;
            this.response = response == null ? "" : response;
        }

        /**
         * True only for 409 Conflict whose detail contains the exact, case-sensitive phrase; any
         * other 409 returns false.
         */
        boolean isStaleSequence() {
            return status == HttpURLConnection.HTTP_CONFLICT
                    && response.contains("sequence is stale");
        }
    }
}
