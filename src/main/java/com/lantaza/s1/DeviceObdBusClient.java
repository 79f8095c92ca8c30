package com.lantaza.s1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Plain, UI-free mobile client for the device's "OBD总线控制权" handshake.
 *
 *   release: POST /api/v1/mobile/devices/{id}/obd/release
 *            body: { "seconds": <ttl, at least 5>, "reason": <reason or ""> }
 *   restore: POST /api/v1/mobile/devices/{id}/obd/acquire
 *            body: {}
 *
 * An admin key, when given, is sent as the X-Admin-Key header.
 *
 * Every failure path RETURNS a typed {@link Result}; nothing surfaces as "success".
 */
final class DeviceObdBusClient {

    /** All outcomes are one of these. */
    enum Outcome { GRANTED, REFUSED, UNSUPPORTED, FAILED, UNREACHABLE }

    /** A normalized result. {@code seconds} is the granted TTL (0 when not applicable). */
    static final class Result {
        final Outcome outcome;
        final int seconds;
        final String message;
        Result(Outcome o, int s, String m) { outcome = o; seconds = s; message = m; }
        boolean granted() { return outcome == Outcome.GRANTED; }
    }

    private DeviceObdBusClient() { }

    /**
     * Ask the device to release the OBD bus for up to {@code ttlSeconds} (at least 5).
     * Errors and unreachable devices degrade to a typed outcome.
     */
    static Result release(String baseUrl, String deviceId, String adminKey, int ttlSeconds, String reason) {
        JSONObject body = new JSONObject();
        try {
            // Requests below 5 seconds are raised to 5, so a ttl of 2 or -1 sends 5.
            body.put("seconds", Math.max(5, ttlSeconds));
            body.put("reason", reason == null ? "" : reason);
        } catch (Exception ignored) { }
        return exchange(baseUrl, deviceId, adminKey, "obd/release", body, /*release*/ true);
    }

    /** Ask the device to reacquire the bus now. */
    static Result acquire(String baseUrl, String deviceId, String adminKey) {
        return exchange(baseUrl, deviceId, adminKey, "obd/acquire", new JSONObject(), /*release*/ false);
    }

    // -------------------------------------------------------------------------------------
    //  core POST
    // -------------------------------------------------------------------------------------
    private static Result exchange(String baseUrl, String deviceId, String adminKey,
                                   String path, JSONObject body, boolean isRelease) {
        // A blank address or id fails at once, without any network call.
        if (baseUrl == null || baseUrl.trim().isEmpty() || deviceId == null || deviceId.trim().isEmpty()) {
            return new Result(Outcome.FAILED, 0, "没有设备地址或设备 ID");
        }
        String root = trimSlash(baseUrl.trim());
        String url = root + "/api/v1/mobile/devices/" + encodePath(deviceId.trim()) + "/" + path;
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            if (adminKey != null && !adminKey.trim().isEmpty()) {
                con.setRequestProperty("X-Admin-Key", adminKey.trim());
            }
            con.setConnectTimeout(3000);
            con.setReadTimeout(4000);
            con.setDoOutput(true);
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            // Sends a Content-Length of exactly these bytes; this must be set before
            // getOutputStream().
            con.setFixedLengthStreamingMode(data.length);
            OutputStream os = con.getOutputStream();
            try { os.write(data); } finally { os.close(); }

            int code = con.getResponseCode();
            // Non-2xx bodies come from the error stream, which may be null; read() then returns ""
            // so the status checks below still run.
            String raw = read(code >= 200 && code < 300 ? con.getInputStream() : con.getErrorStream());
            // 404/405 (and a 501/Not-Implemented) mean the device lacks this endpoint.
            if (code == HttpURLConnection.HTTP_NOT_FOUND
                    || code == HttpURLConnection.HTTP_BAD_METHOD
                    || code == 501) {
                return new Result(Outcome.UNSUPPORTED, 0,
                        "这台设备没有「让出总线」接口（HTTP " + code + "）");
            }
            // 409: the device refused the request because the bus is busy.
            if (code == 409) {
                return new Result(Outcome.REFUSED, 0, reasonOf(raw, "设备拒绝了让出请求（总线正忙）"));
            }
            if (code < 200 || code >= 300) {
                return new Result(Outcome.FAILED, 0, "设备返回 HTTP " + code);
            }
            // An empty 2xx body is parsed as "{}", so the optional defaults below decide the
            // outcome.
            JSONObject resp = new JSONObject(raw == null || raw.trim().isEmpty() ? "{}" : raw);
            if (isRelease) {
                // "granted" defaults to false, so a release reply without it counts as REFUSED,
                // never GRANTED.
                if (!resp.optBoolean("granted", false)) {
                    return new Result(Outcome.REFUSED, 0,
                            resp.optString("reason", "设备没有同意让出"));
                }
                // The TTL granted by the device can differ from the one requested; it is 0 when
                // the reply omits "seconds".
                return new Result(Outcome.GRANTED, resp.optInt("seconds", 0), "设备已让出总线");
            }
            // "acquired" defaults to true, so an empty or field-less 2xx reply to acquire counts
            // as GRANTED.
            if (!resp.optBoolean("acquired", true)) {
                return new Result(Outcome.REFUSED, 0,
                        resp.optString("reason", "设备没有收回总线"));
            }
            return new Result(Outcome.GRANTED, 0, "设备已收回总线");
        } catch (Exception e) {
            // Any exception lands here as UNREACHABLE, including a 2xx body that is not valid
            // JSON.
            String m = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            return new Result(Outcome.UNREACHABLE, 0, "连不上设备：" + m);
        } finally {
            if (con != null) con.disconnect();
        }
    }

    private static String reasonOf(String raw, String fallback) {
        try {
            // An empty "reason", a missing one or an unparsable body all fall back.
            String r = new JSONObject(raw == null ? "{}" : raw).optString("reason", "");
            return r.isEmpty() ? fallback : r;
        } catch (Exception e) {
            return fallback;
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            // The check runs after each write, so up to 64 KiB plus one 4096-byte chunk can be
            // kept.
            if (out.size() > 64 * 1024) break;   // cap the response size
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String trimSlash(String s) {
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    private static String encodePath(String s) {
        // Minimal encode for a device id used as a URL path segment.
        return s.replace("%", "%25").replace(" ", "%20").replace("/", "%2F");
    }
}
