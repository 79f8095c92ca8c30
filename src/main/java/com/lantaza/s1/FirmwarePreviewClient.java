/*
 * Fetches an update preview for one device from the OTA service and turns the JSON reply into a
 * FirmwareUpdatePreview. check builds the URL with FirmwarePreviewRequest, runs a single GET,
 * reads at most 64 KiB of body and parses it. cancelActiveRequest can run on another thread and
 * drops the connection that check stored in activeConnection. To get a CancelledException rather
 * than an I/O error, a caller sets its AtomicBoolean first and then calls cancelActiveRequest.
 */
package com.lantaza.s1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

final class FirmwarePreviewClient {
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 20_000;
    /**
     * Volatile so cancelActiveRequest on another thread sees the connection check is using; null
     * between requests.
     */
    private volatile HttpURLConnection activeConnection;
    /** The OTA service, AppServiceConfiguration.OTA_SERVICE_BASE unless a setting points elsewhere. */
    private final String serviceBase;

    FirmwarePreviewClient(String serviceBase) {
        this.serviceBase = serviceBase;
    }

    FirmwareUpdatePreview check(String deviceId,
                                String currentVersion,
                                String chip,
                                AtomicBoolean cancelled) throws IOException {
        // Checked before anything is opened, so an already-cancelled call sends no request.
        checkCancelled(cancelled);
        URL request = FirmwarePreviewRequest.build(
                serviceBase, deviceId, currentVersion, chip, AppServiceConfiguration.OTA_CHANNEL);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) request.openConnection();
            activeConnection = connection;
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx reply becomes a non-200 failure instead of a
            // request elsewhere.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            int code = connection.getResponseCode();
            String raw = readResponse(connection);
            // A cancellation that arrives while the body is read is still honoured before the
            // status or JSON is used.
            checkCancelled(cancelled);
            // This exception is caught just below and rewrapped with text from
            // OtaServiceHealthProbe.describe.
            if (code != 200) {
                throw new IOException("OTA 版本预览返回 HTTP " + code);
            }
            return FirmwareUpdatePreview.fromJson(new JSONObject(raw));
        } catch (JSONException e) {
            throw new IOException("OTA 版本预览返回了无效 JSON", e);
        } catch (IOException e) {
            // A cancellation takes precedence over the I/O failure it caused.
            checkCancelled(cancelled);
            // CancelledException is itself an IOException, so one thrown by the earlier checks
            // lands here and is rethrown unchanged by the check above, since the flag is still
            // set.
            throw new IOException(OtaServiceHealthProbe.describe(e), e);
        } finally {
            // Cleared before disconnect so a later cancelActiveRequest cannot reach a finished
            // connection.
            activeConnection = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    void cancelActiveRequest() {
        HttpURLConnection connection = activeConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    private static String readResponse(HttpURLConnection connection) throws IOException {
        // Replies of 400 and up carry their body on the error stream, which can be null; an absent
        // body becomes an empty string.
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
                // Caps the body at 65,536 bytes: 32 full 2,048-byte reads fill it exactly, and any
                // further byte fails the request.
                if (output.size() + read > 65_536) {
                    throw new IOException("OTA 版本预览响应过大");
                }
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A null flag means the call cannot be cancelled.
     */
    private static void checkCancelled(AtomicBoolean cancelled)
            throws FirmwareUpdateClient.CancelledException {
        if (cancelled != null && cancelled.get()) {
            throw new FirmwareUpdateClient.CancelledException();
        }
    }
}
