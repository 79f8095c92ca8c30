/*
 * Uploads a recorded session file to a server as JSON over HTTP, and can fetch the server's CSV
 * export back. upload first checks consent and configuration and parses the recording into rows.
 * It then creates a session, posts the rows in batches with an increasing batch_seq, and closes
 * the session. droppedChannels is instance state: readRows fills it, composeWarning reads it, and
 * it is cleared at the start of each upload, so one instance should not run two uploads at the
 * same time. Every rejection surfaces as Refused with a message meant for the user, while
 * transport failures propagate as IOException.
 */
package com.lantaza.s1;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A3 的手机端实现：建会话 → 分批发 telemetry → close。
 *
 * <p>{@link SessionRecorder} 已经把会话录好在文件里，所以上传就是「把录制文件读回来、
 * 转成 JSON 分批送」。服务端未注册的通道会被跳过，并在警告里列出。
 */
final class UploadClient {

    /**
     * rowsSent and batches are counted locally, while sessionRows is overwritten by each batch
     * response, so it ends as the server's count after the last batch.
     */
    static final class Result {
        String sessionId;
        int rowsSent;
        int batches;
        int sessionRows; // 服务端返回的 session_rows
        String warning; // close 返回的警告与跳过通道的提示，可空
    }

    /** 每批发送的行数。 */
    private static final int BATCH_ROWS = 100;

    /** 上传被拒绝（未授权、未配置、没有数据）或服务端拒绝时抛出，消息可直接展示给用户。 */
    static final class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }

    /**
     * Header names of channels that have no ChannelContract entry; the TreeSet removes duplicates
     * across rows and keeps the names sorted for the warning text.
     */
    private final TreeSet<String> droppedChannels = new TreeSet<>();

    /**
     * @throws Refused 总开关 A3 是关的、没配服务端、没有可上传的数据行，或服务端拒绝
     */
    Result upload(Context context, SessionRecorder.Snapshot snapshot)
            throws Refused, IOException {
        // Without this, names skipped by an earlier upload on the same instance would appear in
        // this upload's warning.
        droppedChannels.clear();
        if (!ConsentSettings.load(context).uploadEnabled) {
            throw new Refused("未授权：A3（上传车辆数据）关闭，请求没有发出");
        }
        UploadConfig config = UploadConfig.load(context);
        if (!config.isReady()) {
            throw new Refused("未配置：" + config.missing());
        }

        // The file is read before any request is made, so a missing, empty or unusable recording
        // is refused without creating a server session.
        List<Row> rows = readRows(context, snapshot);
        if (rows.isEmpty()) {
            throw new Refused("这个场次没有有效数据行，不上传空文件");
        }

        String token = token(config);
        Result result = new Result();
        result.sessionId = createSession(config, token, snapshot);
        // For 250 rows this sends batch_seq 0, 1 and 2 with 100, 100 and 50 rows, and the loop
        // ends with rowsSent = 250 and batches = 3.
        for (int seq = 0, start = 0; start < rows.size(); seq++, start += BATCH_ROWS) {
            List<Row> batch = rows.subList(start, Math.min(start + BATCH_ROWS, rows.size()));
            result.sessionRows = uploadBatch(config, token, result.sessionId, seq, batch);
            result.rowsSent += batch.size();
            result.batches++;
        }
        // closeSession turns a Refused into warning text, so a rejected close still returns a
        // Result; only an IOException escapes.
        result.warning = composeWarning(closeSession(config, token, result.sessionId));
        return result;
    }

    /**
     * 从服务端取回会话的 CSV 导出（GET /api/v1/sessions/{id}/export.csv）。
     *
     * @throws Refused 没有会话号、没配服务端、服务端拒绝，或返回了空文件
     */
    byte[] downloadCsv(Context context, String sessionId) throws Refused, IOException {
        if (sessionId == null || sessionId.isEmpty()) {
            throw new Refused("没有会话号，无法取回");
        }
        UploadConfig config = UploadConfig.load(context);
        if (!config.isReady()) {
            throw new Refused("未配置：" + config.missing());
        }
        return fetchCsv(config, token(config), sessionId);
    }

    private byte[] fetchCsv(UploadConfig config, String token, String sessionId)
            throws Refused, IOException {
        // sessionId is concatenated into the path without encoding.
        String url = config.baseURL + "/api/v1/sessions/" + sessionId + "/export.csv";
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "text/csv");
            // This request adds Authorization only for a non-empty token, whereas post adds it for
            // any non-null token.
            if (token != null && !token.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(20_000);
            // getResponseCode performs the request; for a non-2xx status the error stream may be
            // null, which yields an empty reason.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                String reason = readBody(connection.getErrorStream());
                throw new Refused("HTTP " + status + " " + (reason == null ? "" : reason));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            if (out.size() == 0) {
                // 空文件当成一条可读消息返回，而不是存下一个空文件。
                throw new Refused("服务端返回了空文件（这次会话可能没有有效数据）");
            }
            return out.toByteArray();
        } finally {
            // Runs on every exit path, including the Refused thrown for a bad status or an empty
            // body.
            connection.disconnect();
        }
    }

    /** 取 device_token。 */
    private String token(UploadConfig config) throws IOException {
        return DeviceToken.get(config);
    }

    private String createSession(UploadConfig config, String token, SessionRecorder.Snapshot snapshot)
            throws IOException, Refused {
        JSONObject vehicle = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            vehicle.put("brand", config.vehicleBrand);
            vehicle.put("model", config.vehicleModel);
            vehicle.put("powertrain", config.vehiclePowertrain);
            // A year of zero or below is left out of the JSON rather than sent.
            if (config.vehicleYear > 0) {
                vehicle.put("year", config.vehicleYear);
            }
            body.put("source", "obd_adapter");
            body.put("label", snapshot.name);
            body.put("vehicle", vehicle);
            body.put("schema_version", 1);
        } catch (JSONException ignored) {
            throw new Refused("请求体构造失败");
        }
        JSONObject response = post(config.baseURL + "/api/v1/sessions", token, body);
        // The null default makes a missing key and an empty string fail the same check below.
        String sessionId = response.optString("session_id", null);
        if (sessionId == null || sessionId.isEmpty()) {
            throw new Refused("建会话响应缺少 session_id");
        }
        return sessionId;
    }

    /** @return 服务端确认的 session_rows */
    private int uploadBatch(UploadConfig config, String token, String sessionId, int seq, List<Row> batch)
            throws IOException, Refused {
        JSONArray rows = new JSONArray();
        for (Row row : batch) {
            JSONObject out = new JSONObject();
            JSONObject values = new JSONObject();
            try {
                out.put("ts_ms", row.tsMs);
                // seq 有效才发。
                if (row.seq >= 0) {
                    out.put("seq", row.seq);
                }
                for (int i = 0; i < row.keys.length; i++) {
                    // keys and values are parallel arrays of equal length, built together in
                    // readRows.
                    values.put(row.keys[i], row.values[i]);
                }
                out.put("values", values);
            } catch (JSONException ignored) {
                throw new Refused("行数据构造失败");
            }
            rows.put(out);
        }
        JSONObject body = new JSONObject();
        try {
            body.put("batch_seq", seq);
            body.put("rows", rows);
            body.put("schema_version", 1);
        } catch (JSONException ignored) {
            throw new Refused("请求体构造失败");
        }
        JSONObject response = post(config.baseURL + "/api/v1/sessions/" + sessionId + "/telemetry",
                token, body);
        // A response without session_rows, including an empty body, yields 0.
        return response.optInt("session_rows", 0);
    }

    /** 把忽略掉的通道并进服务端警告里，用户才会看到。 */
    private String composeWarning(String serverWarning) {
        if (droppedChannels.isEmpty()) {
            return serverWarning;
        }
        // With dropped channels {a, b}, the local text reports 2 channels and lists a、b, and any
        // server warning is appended after "；".
        String local = "本机有 " + droppedChannels.size() + " 个通道服务端未注册，已跳过：" + join(droppedChannels);
        if (serverWarning == null || serverWarning.length() == 0) {
            return local;
        }
        return local + "；" + serverWarning;
    }

    private static String join(Collection<String> values) {
        StringBuilder out = new StringBuilder();
        for (String value : values) {
            if (out.length() > 0) {
                out.append('、');
            }
            out.append(value);
        }
        return out.toString();
    }

    private String closeSession(UploadConfig config, String token, String sessionId) throws IOException {
        try {
            JSONObject response = post(config.baseURL + "/api/v1/sessions/" + sessionId + "/close",
                    token, null);
            JSONArray warnings = response.optJSONArray("warnings");
            // The warnings array is passed on as its JSON text, brackets and quotes included.
            return warnings == null ? null : warnings.toString();
        } catch (Refused refused) {
            // close 被拒不算上传失败，把原因当作警告返回。
            return refused.getMessage();
        }
    }

    /**
     * A null body, as sent by closeSession, sends no Content-Type and writes no output. These
     * timeouts are shorter than the ones for the CSV download.
     */
    private JSONObject post(String url, String token, JSONObject body) throws IOException, Refused {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setRequestProperty("Content-Type", "application/json");
            }
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(10_000);
            if (body != null) {
                connection.setDoOutput(true);
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            // The body is read before the status check, so the Refused message carries the
            // server's own error text.
            String responseBody = readBody(status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream());
            if (status < 200 || status >= 300) {
                throw new Refused("HTTP " + status + " " + responseBody);
            }
            try {
                // An empty body becomes an empty object, so the callers' opt lookups fall back to
                // their defaults instead of failing.
                return responseBody == null || responseBody.length() == 0
                        ? new JSONObject() : new JSONObject(responseBody);
            } catch (JSONException e) {
                throw new Refused("响应不是 JSON：" + e.getMessage());
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String readBody(InputStream stream) throws IOException {
        if (stream == null) {
            return null;
        }
        // readLine drops the line breaks, so a multi-line body comes back joined into one line.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            out.append(line);
        }
        return out.toString();
    }

    // ---- 读录制文件 ----

    private static final class Row {
        /**
         * Epoch milliseconds parsed from column 0.
         */
        long tsMs;
        int seq = -1;
        String[] keys;
        double[] values;
    }

    private List<Row> readRows(Context context, SessionRecorder.Snapshot snapshot) throws Refused {
        File dir = SessionRecorder.directory(context);
        // The recording is expected in the recorder directory, under the snapshot name plus
        // ".csv".
        File csv = dir == null ? null : new File(dir, snapshot.name + ".csv");
        if (csv == null || !csv.isFile()) {
            throw new Refused("找不到录制文件");
        }

        List<Row> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(csv), StandardCharsets.UTF_8))) {
            String headerLine = reader.readLine();
            if (headerLine == null) {
                throw new Refused("录制文件是空的");
            }
            // A limit of -1 keeps trailing empty fields, so field indices stay aligned with the
            // header columns.
            String[] header = headerLine.split(",", -1);
            // The first four columns are fixed (timestamp at 0, seq at 2), and channel columns
            // start at index 4, so at least one channel column is required.
            if (header.length < 5) {
                throw new Refused("表头不完整：" + headerLine);
            }
            // The pattern expects milliseconds and a literal Z, and the time zone is set to UTC so
            // that Z is honoured. The formatter is local to this call, so it is never shared
            // between threads.
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));

            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#")) {
                    continue; // 内嵌元数据注释行
                }
                String[] fields = line.split(",", -1);
                // A line with exactly four fields passes this check, but it holds no channel
                // values and is dropped later by the empty check.
                if (fields.length < 4) {
                    continue;
                }
                Row row = new Row();
                try {
                    // 时间戳按 UTC 解析。
                    Date time = iso.parse(fields[0]);
                    row.tsMs = time == null ? 0 : time.getTime();
                } catch (Exception ignored) {
                    continue;
                }
                // A timestamp of zero or below, including the 0 produced by a null parse result,
                // drops the row.
                if (row.tsMs <= 0) {
                    continue;
                }
                row.seq = parseInt(fields[2]);
                List<String> keys = new ArrayList<>();
                List<Double> values = new ArrayList<>();
                // Both bounds apply: fields beyond the header are ignored, and a short line simply
                // ends the loop early.
                for (int i = 4; i < fields.length && i < header.length; i++) {
                    if (fields[i].length() == 0) {
                        continue;
                    }
                    // 服务端未注册的通道不上传，只记下来稍后提示。
                    if (ChannelContract.byKey(header[i]) == null) {
                        droppedChannels.add(header[i]);
                        continue;
                    }
                    try {
                        double value = Double.parseDouble(fields[i]);
                        // Double.parseDouble accepts "NaN" and "Infinity", but org.json refuses to
                        // put non-finite numbers, so such values are skipped here.
                        if (Double.isNaN(value) || Double.isInfinite(value)) {
                            continue;
                        }
                        values.add(value);
                        keys.add(header[i]);
                    } catch (NumberFormatException ignored) {
                        // 非数字的值不上传。
                    }
                }
                // A row whose channels were all empty, unregistered or unparsable is not uploaded.
                if (values.isEmpty()) {
                    continue;
                }
                row.keys = keys.toArray(new String[0]);
                row.values = new double[values.size()];
                for (int i = 0; i < values.size(); i++) {
                    row.values[i] = values.get(i);
                }
                rows.add(row);
            }
        } catch (IOException e) {
            // Refused thrown inside the try is not an IOException, so it passes through unchanged.
            throw new Refused("读取录制文件失败：" + e.getMessage());
        }
        return rows;
    }

    /**
     * Blank, non-numeric, out-of-range and null input all fall into the catch and return -1.
     */
    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception ignored) {
            return -1;
        }
    }

}
