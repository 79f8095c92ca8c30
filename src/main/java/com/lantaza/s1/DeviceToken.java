/*
 * Gets a device access token from the upload server and caches one token per process, keyed by
 * base URL plus device ID. get posts the device ID and secret as JSON to the token endpoint only
 * when the cache is empty, belongs to another identity or is close to expiry. Both get and
 * invalidate synchronize on the class, so the three static fields change together.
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

final class DeviceToken {
    private static String token;
    private static String identity;
    private static long expiryMs;

    private DeviceToken() {
    }

    static synchronized String get(UploadConfig config) throws IOException {
        long now = System.currentTimeMillis();
        // A change to either the base URL or the device ID makes the key differ, which forces a
        // fresh request.
        String nextIdentity = config.baseURL + "|" + config.deviceId;
        // Reuse the cached token unless it expires within the next minute.
        if (token != null && nextIdentity.equals(identity) && expiryMs - 60_000L > now) {
            return token;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("device_id", config.deviceId);
            body.put("device_secret", config.deviceSecret);
        } catch (Exception ex) {
            throw new IOException("令牌请求体构造失败");
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(config.baseURL + "/api/v1/devices/token");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(10_000);
            connection.setDoOutput(true);
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(data);
            }
            int code = connection.getResponseCode();
            // For non-2xx replies the error stream is read so that the server's body can be put in
            // the exception message.
            InputStream stream = code >= 200 && code < 300
                    ? connection.getInputStream() : connection.getErrorStream();
            String text = readBody(stream);
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + text);
            }
            // An empty body is parsed as "{}", so a missing token is reported by the access_token
            // check rather than as a JSON error.
            JSONObject response = new JSONObject(text == null || text.isEmpty() ? "{}" : text);
            String accessToken = response.optString("access_token", null);
            if (accessToken == null || accessToken.isEmpty()) {
                throw new IOException("令牌响应缺少 access_token");
            }
            token = accessToken;
            identity = nextIdentity;
            // expires_in is in seconds and defaults to 3600. For example, 3600 caches the token
            // for 3,600,000 ms and reuses it for the first 59 minutes; a value of 60 or less means
            // the next call requests again.
            expiryMs = now + response.optLong("expires_in", 3600L) * 1000L;
            return token;
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException(ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Clears the cache so the next get always posts a new request.
     */
    static synchronized void invalidate() {
        token = null;
        identity = null;
        expiryMs = 0L;
    }

    /**
     * Returns null for a null stream. Lines are joined without separators, so any line breaks in
     * the body are dropped.
     */
    static String readBody(InputStream stream) throws IOException {
        if (stream == null) {
            return null;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        StringBuilder text = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            text.append(line);
        }
        return text.toString();
    }
}
