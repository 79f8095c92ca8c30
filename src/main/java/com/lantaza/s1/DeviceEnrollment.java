/*
 * Obtains a device upload credential from the telemetry service over HTTP and stores it on the
 * device through UploadConfig. enroll picks a base URL and, when given an activation code, first
 * calls exchange to trade it for a ticket at the account service's address. It then POSTs the
 * device fingerprint, platform, model, firmware and any ticket, and saves the returned device_id
 * and device_secret. Both requests share readAll, optText and errorCode, and describe or
 * describeActivation turn non-2xx replies into readable messages. Outcomes come back as Result or
 * Exchange values instead of exceptions, and the calls block.
 */
package com.lantaza.s1;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 向数据中心申领设备上传凭据。
 */
final class DeviceEnrollment {

    /**
     * Joined to the chosen base by plain string concatenation, so the base is expected to carry no
     * trailing slash.
     */
    private static final String PATH = "/api/v1/devices/enroll";
    /** 用激活码换设备票据的接口路径。 */
    private static final String ACTIVATE_PATH = "/v1/devices/activate";

    /**
     * 申领结果。{@code rotated} 为 true 表示服务端换发了新凭据。
     */
    static final class Result {
        final boolean ok;
        final boolean rotated;
        final String message;

        /**
         * Private, so every Result comes from success or failure, which keep ok and message
         * consistent.
         */
        private Result(boolean ok, boolean rotated, String message) {
            this.ok = ok;
            this.rotated = rotated;
            this.message = message;
        }

        static Result success(boolean rotated) {
            return new Result(true, rotated, rotated ? "凭据已更新" : "已从服务器取得凭据");
        }

        /**
         * A failure never reports rotated, so callers can read rotated without checking ok first.
         */
        static Result failure(String message) {
            return new Result(false, false, message);
        }
    }

    /**
     * 发起网络请求，不能在主线程调用。
     *
     * <p>带激活码时先到账号服务换票据，再携带票据向数据中心申领凭据；
     * 不带激活码则直接申领。
     */
    Result enroll(Context context, String baseURL) {
        // Passing a null code skips the activation exchange, so this sends only the enrollment
        // request.
        return enroll(context, baseURL, null);
    }

    Result enroll(Context context, String baseURL, String activationCode) {
        // A null or blank URL falls back to AppServiceConfiguration.TELEMETRY_SERVICE_BASE, and
        // any other value is trimmed before PATH is appended.
        String base = baseURL == null || baseURL.trim().isEmpty()
                ? AppServiceConfiguration.TELEMETRY_SERVICE_BASE : baseURL.trim();

        String ticket = null;
        // A whitespace-only code trims to empty and is treated like no code, so exchange is not
        // called.
        String code = activationCode == null ? "" : activationCode.trim();
        if (code.length() > 0) {
            Exchange exchange = exchange(context, code);
            // The exchange message is passed through unchanged, and no enrollment request is sent
            // after a failed exchange.
            if (!exchange.ok) return Result.failure(exchange.message);
            ticket = exchange.ticket;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("fingerprint", fingerprint(context));
            body.put("platform", "android");
            body.put("model", deviceModel());
            body.put("firmware", "android-" + Build.VERSION.RELEASE);
            // The ticket is present only when exchange succeeded, so enrollment without a code
            // omits this field.
            if (ticket != null) body.put("activation_ticket", ticket);
        } catch (JSONException ignored) {
            // A failure here returns before any connection is opened, so the finally block has
            // nothing to disconnect.
            return Result.failure("请求体构造失败");
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(base + PATH).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);

            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            int status = connection.getResponseCode();
            // Non-2xx bodies are read from the error stream so that errorCode can inspect them,
            // and readAll turns a null stream into "".
            InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream();
            String text = readAll(stream);

            // The 429 check comes before the generic status check, and it returns success(false)
            // without touching the credential that is already stored.
            if (status == 429 && UploadConfig.load(context).hasCredential()) {
                // 本机已有凭据时，被限流不算失败
                return Result.success(false);
            }
            if (status < 200 || status >= 300) {
                // Every other non-2xx status becomes a message from describe, chosen by the short
                // code in the body.
                return Result.failure(describe(status, text));
            }

            JSONObject response = new JSONObject(text);
            String deviceID = optText(response, "device_id");
            String secret = optText(response, "device_secret");
            // optText also maps empty strings to null, so {"device_id":"","device_secret":"s"}
            // fails here as well.
            if (deviceID == null || secret == null) {
                return Result.failure("服务器响应缺少凭据字段");
            }

            // The base URL is stored together with the id and secret, tying the credential to the
            // server that issued it.
            if (!UploadConfig.saveCredential(context, base, deviceID, secret)) {
                // 凭据没写进本机加密存储就按失败处理，让用户重试
                return Result.failure("凭据写入本机加密存储失败");
            }
            // A missing rotated field counts as false, which gives the "已从服务器取得凭据" message.
            return Result.success(response.optBoolean("rotated", false));
        } catch (IOException error) {
            // An IOException without a message falls back to its class name, e.g.
            // "取凭据失败：SocketTimeoutException".
            return Result.failure("取凭据失败："
                    + (error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage()));
        } catch (JSONException error) {
            return Result.failure("服务器响应不是 JSON");
        } finally {
            // Runs on every return path, including the early returns inside the try block.
            if (connection != null) connection.disconnect();
        }
    }

    /** 激活换票结果：成功时带票据，{@code message} 在失败时给可读原因。 */
    private static final class Exchange {
        final boolean ok;
        final String ticket;
        final String message;

        private Exchange(boolean ok, String ticket, String message) {
            this.ok = ok;
            this.ticket = ticket;
            this.message = message;
        }

        static Exchange success(String ticket) {
            return new Exchange(true, ticket, "激活码已确认");
        }

        static Exchange failure(String message) {
            return new Exchange(false, null, message);
        }
    }

    /**
     * 用激活码向账号服务（AccountStore 的地址）换设备票据。不能在主线程调用。
     */
    private Exchange exchange(Context context, String activationCode) {
        // Uses the account service base from AccountStore, not the telemetry base passed to
        // enroll.
        String accountBase = AccountStore.get(context).baseURL();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(accountBase + ACTIVATE_PATH).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);

            JSONObject body = new JSONObject();
            body.put("activation_code", activationCode);
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            int status = connection.getResponseCode();
            InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream();
            String text = readAll(stream);
            if (status < 200 || status >= 300) {
                // The short code in the body selects the message. For example, a 404 whose body is
                // {"error":"activation_used"} gets the already-used hint.
                return Exchange.failure(describeActivation(status, text));
            }
            String ticket = optText(new JSONObject(text), "ticket");
            // A missing, null or empty ticket counts as failure even on a 2xx status.
            if (ticket == null) return Exchange.failure("账号服务没有返回激活票据");
            return Exchange.success(ticket);
        } catch (IOException error) {
            return Exchange.failure("连不上账号服务："
                    + (error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage()));
        } catch (JSONException error) {
            return Exchange.failure("账号服务响应不是 JSON");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Codes that are not matched fall back to the HTTP status. For example, 500 with an empty body
     * gives "激活失败：HTTP 500", and 409 with {"error":"x"} gives "激活失败：HTTP 409（x）".
     */
    private static String describeActivation(int status, String text) {
        String code = errorCode(text);
        if ("activation_invalid".equals(code)) {
            return "激活码不正确，请逐位核对（数字 0 与字母 O、数字 1 与字母 I 容易看错）";
        }
        if ("activation_revoked".equals(code)) {
            return "这枚激活码已作废，请联系 support@vendor.example";
        }
        if ("activation_used".equals(code)) {
            return "这枚激活码已经被用过；如果是你自己注册过，直接登录即可";
        }
        return "激活失败：HTTP " + status + (code == null ? "" : "（" + code + "）");
    }


    /**
     * 设备指纹：由 Android ID、机型和 SDK 版本拼成。
     */
    static String fingerprint(Context context) {
        // Any exception from the settings lookup is treated like a missing Android ID.
        String androidId;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {
            androidId = null;
        }
        // The placeholder keeps the layout fixed, e.g. "android:no-android-id:Maker X1:sdk34" when
        // no ID is available.
        if (androidId == null || androidId.isEmpty()) androidId = "no-android-id";
        return "android:" + androidId + ":" + deviceModel() + ":sdk" + Build.VERSION.SDK_INT;
    }

    /**
     * Each part is trimmed before joining, so a blank manufacturer with model "X1" gives "X1", and
     * two blank parts give "unknown".
     */
    private static String deviceModel() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        String combined = (manufacturer + " " + model).trim();
        return combined.isEmpty() ? "unknown" : combined;
    }

    /**
     * Unlike describeActivation, activation_used here means the code is already bound to another
     * phone, so the two methods word it differently.
     */
    private static String describe(int status, String text) {
        String code = errorCode(text);
        if ("enroll_disabled".equals(code)) {
            return "服务端已关闭设备自助签发，请改用激活码接入";
        }
        if ("device_disabled".equals(code)) {
            return "该设备已被停用，不能再自助接入";
        }
        if ("enroll_too_frequent".equals(code) || "enroll_daily_limit".equals(code)) {
            return "换密过于频繁，请稍后再试";
        }
        if ("activation_required".equals(code)) {
            return "首次接入需要激活码：请填包装盒上的 SR-… 那串再点一次";
        }
        if ("activation_used".equals(code)) {
            return "这枚激活码已经激活过另一台手机；换机请联系 support@vendor.example 解绑";
        }
        if ("ticket_expired".equals(code) || "ticket_invalid".equals(code)
                || "ticket_kind_mismatch".equals(code)) {
            return "激活票据已失效，请重新点一次（用同一枚激活码即可）";
        }
        return "服务器返回 HTTP " + status + (code == null ? "" : "（" + code + "）");
    }

    /** 取错误短码：detail 是对象时从中取 error，否则取顶层的 error。 */
    private static String errorCode(String text) {
        JSONObject json = null;
        try {
            if (text != null && text.length() > 0) json = new JSONObject(text);
        } catch (JSONException ignored) {
        }
        if (json == null) return null;
        JSONObject detail = json.optJSONObject("detail");
        return detail != null ? optText(detail, "error") : optText(json, "error");
    }

    private static String optText(JSONObject object, String key) {
        // The has and isNull checks come first, so a JSON null never reaches optString and a
        // non-string value such as a number comes back as its text.
        if (object == null || !object.has(key) || object.isNull(key)) return null;
        String value = object.optString(key, null);
        return value == null || value.length() == 0 ? null : value;
    }

    private static String readAll(InputStream stream) throws IOException {
        if (stream == null) return "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) builder.append(line);
        return builder.toString();
    }
}
