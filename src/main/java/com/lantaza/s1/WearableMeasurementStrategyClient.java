/*
 * Calls one device's measurement-strategy HTTP endpoint: GET reads the current command, PUT
 * replaces it and POST to /ack reports the ring's result. Each call builds its URL with endpoint,
 * opens a connection with the admin-key header through open, and may send a JSON body. It then
 * reads a capped response with readResponse and disconnects in finally. A non-2xx status becomes
 * an IOException carrying the server's detail text, and parse errors are wrapped as IOException,
 * so callers handle a single exception type. The class keeps no state between calls.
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

final class WearableMeasurementStrategyClient {
    private static final int CONNECT_TIMEOUT_MS = 3_000;
    private static final int READ_TIMEOUT_MS = 4_000;
    /**
     * readResponse checks this cap against decoded characters, not raw bytes.
     */
    private static final int MAXIMUM_RESPONSE_BYTES = 16 * 1_024;
    /**
     * The acknowledgement size is checked before connecting, so an oversized acknowledgement never
     * opens a connection.
     */
    private static final int MAXIMUM_ACK_BYTES = 512;

    WearableMeasurementStrategy.Command fetch(
        String server,
        String deviceId,
        String adminKey
    ) throws IOException {
        HttpURLConnection connection = open(
            endpoint(server, deviceId, ""),
            adminKey,
            "GET"
        );
        try {
            // getResponseCode sends the request. The body is read before the status check so the
            // error message can include the server's detail.
            int status = connection.getResponseCode();
            String body = readResponse(connection);
            if (status < 200 || status >= 300) {
                throw new IOException("读取 ESP32 测量策略失败，HTTP " + status
                    + " " + detail(body));
            }
            return WearableMeasurementStrategy.fromJson(new JSONObject(body));
        } catch (IOException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IOException("ESP32 返回了无效的测量策略", exception);
        } finally {
            connection.disconnect();
        }
    }

    void acknowledge(
        String server,
        String deviceId,
        String adminKey,
        WearableMeasurementStrategy.Ack acknowledgement
    ) throws IOException {
        if (acknowledgement == null) {
            throw new IOException("测量策略确认不能为空");
        }
        // The JSON is serialized once, so the same bytes serve both the size check and the
        // fixed-length body.
        byte[] data =
            acknowledgement.toJson().toString().getBytes(StandardCharsets.UTF_8);
        if (data.length > MAXIMUM_ACK_BYTES) {
            throw new IOException("测量策略确认超过接口上限");
        }
        HttpURLConnection connection = open(
            endpoint(server, deviceId, "/ack"),
            adminKey,
            "POST"
        );
        try {
            connection.setDoOutput(true);
            // Fixed-length mode sends a Content-Length header instead of chunking, and the body
            // written must be exactly data.length bytes.
            connection.setFixedLengthStreamingMode(data.length);
            connection.setRequestProperty("Content-Type", "application/json");
            // The output stream is closed before getResponseCode reads the reply.
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(data);
            }
            int status = connection.getResponseCode();
            String body = readResponse(connection);
            if (status < 200 || status >= 300) {
                throw new IOException("确认 ESP32 测量策略失败，HTTP " + status
                    + " " + detail(body));
            }
        } finally {
            connection.disconnect();
        }
    }

    WearableMeasurementStrategy.Command updateRegularInterval(
        String server,
        String deviceId,
        String adminKey,
        int minutes
    ) throws IOException {
        // The body carries the value after VitalMonitoringPolicy normalization, not the raw
        // argument.
        int safeMinutes =
            VitalMonitoringPolicy.normalizeIntervalMinutes(minutes);
        JSONObject request;
        try {
            request = new JSONObject().put("regular_interval_minutes", safeMinutes);
        } catch (Exception exception) {
            throw new IOException(
                "无法编码常规监测间隔",
                exception
            );
        }
        return update(
            server,
            deviceId,
            adminKey,
            request
        );
    }

    WearableMeasurementStrategy.Command retryFailedCommand(
        String server,
        String deviceId,
        String adminKey,
        WearableMeasurementStrategy.Command failedCommand
    ) throws IOException {
        // Only a FAILED command can be retried. The new PUT replays its profile, interval and
        // requested metrics, and the command the device returns is handed back.
        if (failedCommand == null
            || failedCommand.status != WearableMeasurementStrategy.Status.FAILED) {
            throw new IOException("只能重新下发失败的 ESP32 测量策略");
        }
        JSONObject request;
        try {
            request = new JSONObject()
                .put("profile", failedCommand.profile.apiValue)
                .put(
                    "regular_interval_minutes",
                    failedCommand.regularIntervalMinutes
                )
                .put(
                    "requested_metrics",
                    failedCommand.requestedMetrics.toJson()
                );
        } catch (Exception exception) {
            throw new IOException("无法编码失败策略的重试请求", exception);
        }
        return update(
            server,
            deviceId,
            adminKey,
            request
        );
    }

    WearableMeasurementStrategy.Command update(
        String server,
        String deviceId,
        String adminKey,
        JSONObject request
    ) throws IOException {
        if (request == null) {
            throw new IOException("ESP32 测量策略请求不能为空");
        }
        // Unlike acknowledge, this body has no size limit before sending.
        byte[] data = request.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = open(
            endpoint(server, deviceId, ""),
            adminKey,
            "PUT"
        );
        try {
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(data.length);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(data);
            }
            int status = connection.getResponseCode();
            String body = readResponse(connection);
            if (status < 200 || status >= 300) {
                throw new IOException("更新 ESP32 测量策略失败，HTTP " + status
                    + " " + detail(body));
            }
            return WearableMeasurementStrategy.fromJson(new JSONObject(body));
        } catch (IOException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IOException("ESP32 返回了无效的测量策略", exception);
        } finally {
            connection.disconnect();
        }
    }

    static URL endpoint(String server, String deviceId, String suffix)
        throws IOException {
        String base = server == null ? "" : server.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        if (base.isEmpty()) {
            throw new IOException("请先发现 LANTAZA 设备");
        }
        String safeDeviceId = deviceId == null ? "" : deviceId.trim();
        if (safeDeviceId.isEmpty()) {
            throw new IOException("请先发现 LANTAZA 设备");
        }
        String safeSuffix = suffix == null ? "" : suffix;
        // Only the strategy path itself and its /ack child may be built.
        if (!"".equals(safeSuffix) && !"/ack".equals(safeSuffix)) {
            throw new IOException("未知的测量策略接口");
        }
        // Callers connect to whatever URL LocalDeviceEndpointPolicy.requireAdminCredentialTarget
        // returns for the built address.
        return LocalDeviceEndpointPolicy.requireAdminCredentialTarget(new URL(base +
            "/api/v1/mobile/devices/" + encodePath(safeDeviceId)
            + "/wearable/measurement-strategy" + safeSuffix));
    }

    private static HttpURLConnection open(
        URL endpoint,
        String adminKey,
        String method
    ) throws IOException {
        HttpURLConnection connection =
            (HttpURLConnection) endpoint.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setUseCaches(false);
        // A redirect is not followed, so a 3xx comes back as the status, fails the 2xx check, and
        // the X-Admin-Key header is never sent on to the redirect target.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty(
            "X-Admin-Key",
            adminKey == null ? "" : adminKey
        );
        return connection;
    }

    private static String readResponse(HttpURLConnection connection)
        throws IOException {
        // Status 400 and above reads the error stream, which may be null; a null stream gives an
        // empty body.
        InputStream stream = connection.getResponseCode() >= 400
            ? connection.getErrorStream()
            : connection.getInputStream();
        if (stream == null) {
            return "";
        }
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(stream, StandardCharsets.UTF_8)
        )) {
            StringBuilder body = new StringBuilder();
            char[] buffer = new char[1_024];
            int count;
            while ((count = reader.read(buffer)) >= 0) {
                // Zero-length reads add nothing and do not count toward the cap.
                if (count == 0) {
                    continue;
                }
                // The cap is checked before appending: with 16,000 characters already held and
                // 1,024 more read, 17,024 exceeds 16,384 and the read fails.
                if (body.length() + count > MAXIMUM_RESPONSE_BYTES) {
                    throw new IOException("ESP32 测量策略响应过大");
                }
                body.append(buffer, 0, count);
            }
            return body.toString();
        }
    }

    /**
     * Body {"detail":"busy"} gives "busy", and a JSON object without a detail field gives the raw
     * body. A body that is not JSON, such as "oops", makes the parse throw and is returned as it
     * stands.
     */
    private static String detail(String body) {
        try {
            return new JSONObject(body).optString("detail", body);
        } catch (Exception ignored) {
            return body == null ? "" : body;
        }
    }

    /**
     * "%" is replaced first so the escapes added afterwards are not escaped again: "a/b" becomes
     * "a%2Fb", not "a%252Fb". All other characters pass through unchanged.
     */
    private static String encodePath(String value) {
        return value.replace("%", "%25")
            .replace("/", "%2F")
            .replace(" ", "%20");
    }
}
