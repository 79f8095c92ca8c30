/*
 * Talks to a device's local OTA endpoints over the LAN to read its update-check status and to ask
 * it to install. The constructor derives a per-device base URL on port 8081. Every call goes
 * through request, which sends the optional X-Admin-Key header, reads a bounded body and returns
 * the status code with the parsed JSON. getStatus demands 200 and install demands 202; any other
 * code becomes an IOException whose text comes from the reply. As in the preview client,
 * activeConnection lets another thread abort the request in flight through cancelActiveRequest.
 */
package com.lantaza.s1;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class FirmwareUpdateClient {
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 20_000;

    private final URL serviceBase;
    private final String localControlKey;
    private volatile HttpURLConnection activeConnection;

    FirmwareUpdateClient(String deviceAddress,
                         String deviceId,
                         String localControlKey) throws IOException {
        // Only the protocol and host of this address are used; its port and path are replaced
        // below.
        URL device = new URL(require(deviceAddress, "设备地址"));
        if (device.getHost() == null || device.getHost().isEmpty()) {
            throw new IOException("设备地址无效");
        }
        // Runs before the key is stored, so an address this policy rejects makes construction
        // fail.
        LocalDeviceEndpointPolicy.requireAdminCredentialTarget(device);
        String encodedId = URLEncoder.encode(require(deviceId, "设备 ID"), StandardCharsets.UTF_8.name())
                .replace("+", "%20");
        // The trailing slash matters: new URL(serviceBase, "status") resolves to .../ota/status,
        // while without it the "ota" segment would be replaced; the encoded id keeps a '/' as %2F,
        // so the id stays one segment.
        this.serviceBase = new URL(device.getProtocol(), device.getHost(), 8081,
                "/api/v1/mobile/devices/" + encodedId + "/ota/");
        // A null or blank key leaves the header off every request.
        this.localControlKey = localControlKey == null ? "" : localControlKey.trim();
    }

    void cancelActiveRequest() {
        HttpURLConnection connection = activeConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    Status getStatus() throws IOException {
        Response response = request("status", "GET");
        requireCode(response, 200);
        return Status.fromJson(response.json);
    }

    void install() throws IOException {
        requireCode(request("install", "POST"), 202);
    }

    /**
     * Hands every status code back to the caller; only a body that is not valid JSON throws here,
     * and an empty body parses as an empty object.
     */
    private Response request(String path, String method) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(serviceBase, path).openConnection();
            activeConnection = connection;
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            if (!localControlKey.isEmpty()) {
                connection.setRequestProperty("X-Admin-Key", localControlKey);
            }
            // POST sends an explicit empty body: fixed length 0 and an output stream opened and
            // closed, so the request is complete before the response is read.
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(0);
                try (OutputStream output = new BufferedOutputStream(connection.getOutputStream(), 256)) {
                    output.flush();
                }
            }
            int code = connection.getResponseCode();
            String raw = readResponse(connection);
            JSONObject json = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
            return new Response(code, raw, json);
        } catch (JSONException e) {
            throw new IOException("设备 OTA 返回了无效 JSON", e);
        } finally {
            // Same order as in the preview client: cleared first, then disconnected.
            activeConnection = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void requireCode(Response response, int expectedCode) throws IOException {
        if (response.code != expectedCode) {
            throw httpError(response.code, response.raw);
        }
    }

    /**
     * Picks the error text from the body: a JSON object's string detail, else its string code,
     * else the raw trimmed body. Example: code 409 with {"detail":"busy"} gives "OTA HTTP 409:
     * busy", while a non-JSON body "nope" gives "OTA HTTP 409: nope".
     */
    private static IOException httpError(int code, String raw) {
        String detail = raw == null ? "" : raw.trim();
        try {
            JSONObject json = detail.isEmpty() ? null : new JSONObject(detail);
            if (json != null) {
                String value = stringValue(json, "detail");
                if (value.isEmpty()) {
                    value = stringValue(json, "code");
                }
                if (!value.isEmpty()) {
                    detail = value;
                }
            }
        } catch (JSONException ignored) {
        }
        // Keeps at most 180 characters, so a long body cannot flood the message.
        if (detail.length() > 180) {
            detail = detail.substring(0, 180);
        }
        return new IOException("OTA HTTP " + code + (detail.isEmpty() ? "" : ": " + detail));
    }

    private static String readResponse(HttpURLConnection connection) throws IOException {
        // Same bounded read as in the preview client: error stream for 400 and up, empty string
        // when absent, 65,536-byte limit.
        InputStream stream = connection.getResponseCode() >= 400
                ? connection.getErrorStream()
                : connection.getInputStream();
        if (stream == null) {
            return "";
        }
        try (InputStream input = stream;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read == 0) {
                    continue;
                }
                if (output.size() + read > 65_536) {
                    throw new IOException("设备 OTA 响应过大");
                }
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Clamps to [min, max], and a missing value counts as min; a percent of 150 becomes 100 and -5
     * becomes 0.
     */
    private static int boundedInt(JSONObject json, String name, int min, int max) {
        return Math.max(min, Math.min(max, json.optInt(name, min)));
    }

    private static String stringValue(JSONObject json, String name) {
        // Accepts a null object, which Status passes when device_check has no manifest; only
        // string values count, so a numeric code yields "".
        if (json == null || !json.has(name) || json.isNull(name)) {
            return "";
        }
        Object value = json.opt(name);
        return value instanceof String ? ((String) value).trim() : "";
    }

    private static String require(String value, String label) throws IOException {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty()) {
            throw new IOException(label + "不能为空");
        }
        return trimmed;
    }

    /**
     * Keeps the raw body next to the parsed JSON so requireCode can build its error from the raw
     * text.
     */
    private static final class Response {
        final int code;
        final String raw;
        final JSONObject json;

        Response(int code, String raw, JSONObject json) {
            this.code = code;
            this.raw = raw;
            this.json = json;
        }
    }

    /**
     * The device's update state as read from the status endpoint, with defaults for any field the
     * reply omits.
     */
    static final class Status {
        final String currentVersion;
        final String chip;
        final String checkState;
        final String checkPhase;
        final boolean checkBusy;
        final int checkPercent;
        final int checkError;
        final String targetVersion;

        private Status(JSONObject json) {
            currentVersion = stringValue(json, "current_version");
            chip = stringValue(json, "chip").toLowerCase(Locale.US);
            // Without device_check, state and phase read "unknown", which none of failed,
            // readyToReboot or upToDate accept, and the numbers stay 0.
            JSONObject check = json.optJSONObject("device_check");
            checkState = check == null ? "unknown" : stringValue(check, "state");
            checkPhase = check == null ? "unknown" : stringValue(check, "phase");
            checkBusy = check != null && check.optBoolean("busy", false);
            checkPercent = check == null ? 0 : boundedInt(check, "percent", 0, 100);
            checkError = check == null ? 0 : check.optInt("error", 0);
            // target_version wins; otherwise the manifest's version is used, and a missing
            // manifest gives "".
            String target = check == null ? "" : stringValue(check, "target_version");
            if (target.isEmpty() && check != null) {
                target = stringValue(check.optJSONObject("manifest"), "version");
            }
            targetVersion = target;
        }

        static Status fromJson(JSONObject json) {
            return new Status(json != null ? json : new JSONObject());
        }

        /**
         * Not exclusive with readyToReboot: state "ready" with error 3 makes both true, so callers
         * choose which test comes first.
         */
        boolean failed() {
            return "failed".equals(checkState) || "failed".equals(checkPhase) || checkError != 0;
        }

        boolean readyToReboot() {
            return "ready".equals(checkState)
                    || "ready_to_reboot".equals(checkState)
                    || "complete".equals(checkPhase);
        }

        boolean upToDate() {
            return "up_to_date".equals(checkState) || "no_update".equals(checkState);
        }
    }

    /**
     * Keeps the device's error code and timeout flag for callers; the message comes from
     * OtaServiceHealthProbe.
     */
    static final class DeviceCheckException extends IOException {
        final int errorCode;
        final boolean timedOut;

        DeviceCheckException(int errorCode, boolean timedOut) {
            super(OtaServiceHealthProbe.describeDeviceCheckFailure(errorCode, timedOut));
            this.errorCode = errorCode;
            this.timedOut = timedOut;
        }
    }

    /**
     * Extends IOException so it passes through every throws IOException signature, and any catch
     * of IOException also catches it.
     */
    static final class CancelledException extends IOException {
        CancelledException() {
            super("更新已取消");
        }
    }
}
