/*
 * Checks from the phone that the configured HTTPS OTA service answers a GET on its /health path,
 * and turns failures into user-facing messages. healthUrl validates the address and derives the
 * health URL. requireReachable sends the request with short timeouts, demands HTTP 200 and reads a
 * bounded body. It rewraps any failure with a message chosen by describe, which uses deepestCause
 * to find a recognised network exception in the cause chain. describeDeviceCheckFailure covers the
 * later case, where the phone reached the server but the device's update failed. All members are
 * static and share no mutable state.
 */
package com.lantaza.s1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

final class OtaServiceHealthProbe {

    private static final int CONNECT_TIMEOUT_MS = 3_000;
    private static final int READ_TIMEOUT_MS = 3_000;
    /**
     * This is the largest health body accepted. readBounded fails as soon as the accumulated bytes
     * would exceed it.
     */
    private static final int MAX_RESPONSE_BYTES = 4_096;

    private OtaServiceHealthProbe() {}

    static void requireReachable(String otaUrl) throws IOException {
        // healthUrl runs before the try block, so its validation errors reach the caller without
        // being rewrapped.
        URL health = healthUrl(otaUrl);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) health.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            // getResponseCode sends the request. Timeout, DNS, TLS and connection failures surface
            // here as IOException.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // This exception is thrown inside the try block, so the catch below rewraps it.
                // Because describe finds no network cause in it, describe keeps this message text.
                throw new IOException("OTA 服务器健康检查返回 HTTP " + status);
            }
            readBounded(connection.getInputStream());
        } catch (IOException e) {
            // The original exception is kept as the cause, so the chain that describe inspected
            // stays available to callers.
            throw new IOException(describe(e), e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    static URL healthUrl(String otaUrl) throws IOException {
        // A null address is turned into an empty string, which is then left for the URL
        // constructor to reject.
        String raw = otaUrl == null ? "" : otaUrl.trim();
        URL parsed = new URL(raw);
        if (!"https".equalsIgnoreCase(parsed.getProtocol())
                || parsed.getHost() == null || parsed.getHost().isEmpty()
                || parsed.getUserInfo() != null
                || parsed.getQuery() != null
                || parsed.getRef() != null) {
            throw new IOException("OTA 服务地址必须是无凭据、无查询参数的 HTTPS 地址");
        }
        String base = parsed.getPath() == null ? "" : parsed.getPath();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return new URL(parsed.getProtocol(), parsed.getHost(), parsed.getPort(),
                base + "/health");
    }

    /**
     * The first recognised network exception type in the chain selects a fixed message. Otherwise
     * the trimmed message of the outer error is used, and a generic message is used when that
     * message is null or blank.
     */
    static String describe(IOException error) {
        Throwable cause = deepestCause(error);
        if (cause instanceof SocketTimeoutException) {
            return "手机连接 OTA 服务器超时，请检查手机互联网、VPN 或防火墙设置";
        }
        if (cause instanceof SSLException) {
            return "手机无法验证 OTA 服务器的 HTTPS 证书，请检查系统时间或服务器证书";
        }
        if (cause instanceof UnknownHostException) {
            return "手机无法解析 OTA 服务器地址，请检查 DNS 或互联网连接";
        }
        if (cause instanceof ConnectException) {
            return "手机无法连接 OTA 服务器，请检查互联网连接或服务器端口";
        }
        String detail = error == null ? "" : error.getMessage();
        if (detail != null && !detail.trim().isEmpty()) return detail.trim();
        return "手机无法访问 OTA 服务器";
    }

    /**
     * timedOut takes precedence over any reasonCode. Codes other than 0x7002 are appended in
     * decimal.
     */
    static String describeDeviceCheckFailure(int reasonCode, boolean timedOut) {
        if (timedOut) {
            return "手机可访问 OTA 服务器，但设备未在规定时间内完成更新，请检查设备的互联网连接";
        }
        // 0x7002: the device could not open an HTTPS connection during the update.
        if (reasonCode == 0x7002) {
            return "手机可访问 OTA 服务器，但设备建立 HTTPS 连接失败（更新阶段，0x7002），"
                    + "请检查设备网络或固件 TLS 资源";
        }
        return "手机可访问 OTA 服务器，但设备固件更新失败（错误码 " + reasonCode + "）";
    }

    private static void readBounded(InputStream input) throws IOException {
        if (input == null) return;
        // try-with-resources closes the stream even when the size check throws. Reads that return
        // zero bytes are skipped, and the loop ends only when read returns -1.
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[512];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read == 0) continue;
                // For example, after seven full 512-byte reads (3584 bytes), an eighth read of 512
                // bytes reaches exactly 4096 and is still accepted. One more byte would then fail.
                if (output.size() + read > MAX_RESPONSE_BYTES) {
                    throw new IOException("OTA 服务器健康响应过大");
                }
                output.write(buffer, 0, read);
            }
        }
    }

    /**
     * Returns the first exception in the chain that is one of the four recognised types. If none
     * is found, it returns the last cause in the chain. A cause that points to itself ends the
     * walk, so that chain cannot loop forever.
     */
    private static Throwable deepestCause(Throwable error) {
        Throwable current = error;
        while (current != null) {
            if (current instanceof SocketTimeoutException
                    || current instanceof SSLException
                    || current instanceof UnknownHostException
                    || current instanceof ConnectException) return current;
            if (current.getCause() == null || current.getCause() == current) break;
            current = current.getCause();
        }
        return current != null ? current : error;
    }
}
