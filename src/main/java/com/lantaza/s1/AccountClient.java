/*
 * Wraps the account service's HTTP endpoints as blocking calls. Each one builds a JSON body, goes
 * through send or exchange into request, and maps the JSON reply onto a small holder class or a
 * session. Non-2xx statuses, I/O errors and unparsable replies all surface as a Failure carrying a
 * protocol code and a user-facing message, so callers deal with one checked exception. The account
 * base URL is read from AccountStore on each call. Binding a device first trades the locally
 * stored device credential for a device token at the UploadConfig address, then posts that token
 * to the account service. The class holds no fields, so nothing is shared between calls.
 */
package com.lantaza.s1;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号服务的 HTTP 接口：注册、登录、资料、权益、改密、设备绑定。
 *
 * <p>账号地址取自 {@link AccountStore}；绑当前设备时先用 {@link UploadConfig} 里的
 * device_id + secret 换一个 device_token。
 *
 * <p>纯 JDK {@link HttpURLConnection}，同步阻塞，调用方自己放到子线程。
 */
final class AccountClient {

    /** 服务端结构化错误：{@link #code} 是协议标识串，{@link #userMessage} 是给用户看的文案。 */
    static final class Failure extends Exception {
        /**
         * Never null: the constructor turns a null code into the empty string, which sessionDead
         * and defaultMessage both treat as no known code.
         */
        final String code;
        final String userMessage;

        Failure(String code, String userMessage) {
            super(userMessage);
            this.code = code == null ? "" : code;
            this.userMessage = userMessage;
        }

        /** 错误码表示登录态已失效。 */
        boolean sessionDead() {
            // Matches the same six codes that defaultMessage answers with the re-login text; keep
            // the two lists in step when adding a code.
            return "token_revoked".equals(code) || "token_expired".equals(code)
                    || "token_invalid".equals(code) || "token_kind_mismatch".equals(code)
                    || "user_unknown".equals(code) || "unauthenticated".equals(code);
        }
    }

    /**
     * Filled from GET /v1/me. Missing, blank or literal "null" values stay null, and
     * email_verified defaults to false.
     */
    static final class Profile {
        String userId;
        String email;
        String nickname;
        String region;
        boolean emailVerified;
        String verifiedBy;
        String activationCode;
        String createdAt;
        String lastLoginAt;
        String role;
    }

    /**
     * When the reply has no summary object, every field keeps its Java default: null strings, zero
     * counts and false support.
     */
    static final class Entitlements {
        String plan;
        int aiDailyQuota;
        String signalTier;
        boolean support;
        int devices;
        int creditPoints;
        String proExpiresAt;
    }

    /**
     * Built by deviceOf from either a list element or the bind reply, so both sources share one
     * shape.
     */
    static final class BoundDevice {
        String deviceId;
        String serial;
        String role;
        String boundAt;
        boolean synced;
    }

    /**
     * session comes from sessionOf, so it always has an access token and user id; activationCode
     * and verifiedBy may be null.
     */
    static final class RegisterResult {
        AccountStore.Session session;
        String activationCode;
        String verifiedBy;
    }

    /** POST /v1/auth/register。激活码和 serial 为空时不放进请求体。 */
    RegisterResult register(Context ctx, String email, String password,
                            String activationCode, String serial) throws Failure {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put("password", password);
            // Null and empty both mean the key is left out, so the server never sees an empty
            // activation_code or serial.
            if (activationCode != null && activationCode.length() > 0) {
                body.put("activation_code", activationCode);
            }
            if (serial != null && serial.length() > 0) {
                body.put("serial", serial);
            }
        } catch (JSONException e) {
            throw new Failure("body", "请求体构造失败");
        }
        JSONObject resp = object(send(ctx, "POST", "/v1/auth/register", body, null));
        RegisterResult r = new RegisterResult();
        // If the reply omits email, the address the user typed fills the session.
        r.session = sessionOf(resp, email);
        r.activationCode = optText(resp, "activation_code");
        r.verifiedBy = optText(resp, "verified_by");
        return r;
    }

    /** POST /v1/auth/login。 */
    AccountStore.Session login(Context ctx, String email, String password) throws Failure {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put("password", password);
        } catch (JSONException e) {
            throw new Failure("body", "请求体构造失败");
        }
        return sessionOf(object(send(ctx, "POST", "/v1/auth/login", body, null)), email);
    }

    /** GET /v1/me。 */
    Profile me(Context ctx, String token) throws Failure {
        JSONObject resp = object(send(ctx, "GET", "/v1/me", null, token));
        Profile p = new Profile();
        p.userId = optText(resp, "user_id");
        p.email = optText(resp, "email");
        p.nickname = optText(resp, "nickname");
        p.region = optText(resp, "region");
        p.emailVerified = resp.optBoolean("email_verified", false);
        p.verifiedBy = optText(resp, "verified_by");
        p.activationCode = optText(resp, "activation_code");
        p.createdAt = optText(resp, "created_at");
        p.lastLoginAt = optText(resp, "last_login_at");
        p.role = optText(resp, "role");
        return p;
    }

    /** GET /v1/me/entitlements。只读响应里的 {@code summary}，没有则返回空权益。 */
    Entitlements entitlements(Context ctx, String token) throws Failure {
        JSONObject resp = object(send(ctx, "GET", "/v1/me/entitlements", null, token));
        // optJSONObject gives null both when summary is missing and when it is not an object, and
        // either case returns the all-default Entitlements.
        JSONObject s = resp.optJSONObject("summary");
        Entitlements e = new Entitlements();
        if (s == null) {
            return e;
        }
        e.plan = optText(s, "plan");
        e.aiDailyQuota = s.optInt("ai_daily_quota", 0);
        e.signalTier = optText(s, "signal_tier");
        e.support = s.optBoolean("support", false);
        e.devices = s.optInt("devices", 0);
        e.creditPoints = s.optInt("credit_points", 0);
        e.proExpiresAt = optText(s, "pro_expires_at");
        return e;
    }

    /** POST /v1/auth/change-password。返回服务端给的新 session。 */
    AccountStore.Session changePassword(Context ctx, String token,
                                        String oldPassword, String newPassword) throws Failure {
        JSONObject body = new JSONObject();
        try {
            body.put("old_password", oldPassword);
            body.put("new_password", newPassword);
        } catch (JSONException e) {
            throw new Failure("body", "请求体构造失败");
        }
        JSONObject resp = object(send(ctx, "POST", "/v1/auth/change-password", body, token));
        // The reply's email wins; otherwise the email already held in AccountStore fills the new
        // session.
        return sessionOf(resp, AccountStore.get(ctx).email());
    }

    /** POST /v1/me/logout-all。 */
    void logoutAll(Context ctx, String token) throws Failure {
        // Sends an empty object so the POST carries a JSON body. The reply body is ignored; only
        // success or Failure matters.
        send(ctx, "POST", "/v1/me/logout-all", new JSONObject(), token);
    }

    /** DELETE /v1/me，带密码和确认串。 */
    void deleteAccount(Context ctx, String token, String password, String confirm) throws Failure {
        JSONObject body = new JSONObject();
        try {
            body.put("password", password);
            body.put("confirm", confirm);
        } catch (JSONException e) {
            throw new Failure("body", "请求体构造失败");
        }
        // The reply body is discarded; a non-2xx status still raises Failure through request.
        send(ctx, "DELETE", "/v1/me", body, token);
    }

    /** GET /v1/devices。 */
    List<BoundDevice> devices(Context ctx, String token) throws Failure {
        String resp = send(ctx, "GET", "/v1/devices", null, token);
        List<BoundDevice> out = new ArrayList<>();
        try {
            // The reply must be a top-level JSON array. An object reply or a non-object element
            // raises JSONException and becomes a decoding Failure.
            JSONArray arr = new JSONArray(resp);
            for (int i = 0; i < arr.length(); i++) {
                out.add(deviceOf(arr.getJSONObject(i)));
            }
        } catch (JSONException e) {
            throw new Failure("decoding", "设备列表解析失败");
        }
        return out;
    }

    /**
     * 把当前这台设备绑到当前账号：先换一个 device_token 再绑。
     *
     * @throws Failure {@code device_credential_missing}（本机没有设备凭据）或服务端返回的错误
     */
    BoundDevice bindCurrentDevice(Context ctx, String token) throws Failure {
        // A fresh device token is fetched on every bind, which is a separate round trip. A Failure
        // there stops before the account service is contacted.
        String deviceToken = deviceToken(ctx);
        JSONObject body = new JSONObject();
        try {
            body.put("device_token", deviceToken);
        } catch (JSONException e) {
            throw new Failure("body", "请求体构造失败");
        }
        return deviceOf(object(send(ctx, "POST", "/v1/devices/bind", body, token)));
    }

    /** DELETE /v1/devices/{device_id}。 */
    void unbindDevice(Context ctx, String token, String deviceId) throws Failure {
        send(ctx, "DELETE", "/v1/devices/" + deviceId, null, token);
    }

    /** 本机 device_id + secret 换 device_token，不缓存。 */
    private String deviceToken(Context ctx) throws Failure {
        UploadConfig cfg = UploadConfig.load(ctx);
        // missing() supplies the name of the absent credential part for the message shown to the
        // user.
        if (!cfg.hasCredential()) {
            throw new Failure("device_credential_missing",
                    "本机还没有设备凭据：" + cfg.missing() + "（在「百宝箱 → 回放」取一次）");
        }
        JSONObject body = new JSONObject();
        try {
            body.put("device_id", cfg.deviceId);
            body.put("device_secret", cfg.deviceSecret);
        } catch (JSONException e) {
            throw new Failure("body", "请求体构造失败");
        }
        // Goes to the UploadConfig base URL rather than the account one, and without a Bearer
        // header, because the device id and secret in the body are the credential.
        JSONObject resp = object(exchange(cfg.baseURL + "/api/v1/devices/token", body));
        String token = optText(resp, "access_token");
        // optText also turns a blank or literal "null" token into null, so those count as no
        // token.
        if (token == null) {
            throw new Failure("decoding", "广州没有返回设备令牌");
        }
        return token;
    }

    private AccountStore.Session sessionOf(JSONObject resp, String emailFallback) throws Failure {
        String access = optText(resp, "access_token");
        String userId = optText(resp, "user_id");
        if (access == null || userId == null) {
            throw new Failure("decoding", "登录响应缺少令牌");
        }
        // Expiry is counted locally from expires_in seconds, defaulting to 3600. For example, at
        // now = 1,000,000 ms with expires_in 900, expiresAt is 1,900,000 ms. The clock starts on
        // receipt of the reply.
        long expiresAt = System.currentTimeMillis()
                + resp.optLong("expires_in", 3600) * 1000L;
        String email = optText(resp, "email");
        // The email falls back from the reply, to the caller's fallback, to "", so the Session
        // never gets a null email.
        return new AccountStore.Session(
                userId,
                email != null ? email : (emailFallback != null ? emailFallback : ""),
                access,
                expiresAt,
                resp.optBoolean("email_verified", false));
    }

    /**
     * Absent fields become null and synced becomes false; no field is required here.
     */
    private BoundDevice deviceOf(JSONObject o) {
        BoundDevice d = new BoundDevice();
        d.deviceId = optText(o, "device_id");
        d.serial = optText(o, "serial");
        d.role = optText(o, "role");
        d.boundAt = optText(o, "bound_at");
        d.synced = o.optBoolean("synced", false);
        return d;
    }

    /** 打 {@link AccountStore} 里配置的账号地址；token 非空时带 Bearer。 */
    private String send(Context ctx, String method, String path,
                        JSONObject body, String token) throws Failure {
        AccountStore store = AccountStore.get(ctx);
        String base = store.baseURL();
        // A null base URL means no account address is set, and the call stops before any network
        // work.
        if (base == null) {
            throw new Failure("not_configured", "没有配置账号服务地址");
        }
        // The path is appended to the base as given, with no separator handling.
        return request(base + path, method, body, token);
    }

    /** 不带 Bearer 的 POST，给 device_token 换发用。 */
    private String exchange(String url, JSONObject body) throws Failure {
        return request(url, "POST", body, null);
    }

    /**
     * Opens one connection per call and disconnects it in finally. Returns the 2xx body text, and
     * turns every other status and every IOException into a Failure.
     */
    private String request(String base, String method, final JSONObject body, String token)
            throws Failure {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(base);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            if (token != null) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            // Allows 6 s to connect and 20 s per read. A timeout is an IOException, so it ends as
            // a transport Failure.
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(20000);
            // Content-Type and doOutput are set only when there is a body, so GET and bodyless
            // DELETE send no payload.
            if (body != null) {
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                // try-with-resources closes the output stream before getResponseCode, which
                // finishes sending the request.
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            // Non-2xx bodies come from the error stream, which can be null. readAll turns null
            // into "", so failure can still fall back to the status text.
            String text = readAll(status >= 200 && status < 300
                    ? conn.getInputStream() : conn.getErrorStream());
            if (status < 200 || status >= 300) {
                throw failure(status, text);
            }
            return text == null ? "" : text;
        } catch (IOException e) {
            // 连接或读写失败：把主机和原因原样带给用户。
            throw new Failure("transport",
                    "连不上账号服务（" + hostOf(base) + "）："
                    + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Null or empty text fails to parse. Endpoints that need an object therefore reject an empty
     * 2xx body with a decoding Failure.
     */
    private JSONObject object(String text) throws Failure {
        try {
            return new JSONObject(text == null ? "" : text);
        } catch (JSONException e) {
            throw new Failure("decoding", "响应不是 JSON");
        }
    }

    /** 解出服务端结构化错误。 */
    private Failure failure(int status, String body) {
        // detail may be an object with error and message or hint, an array whose first msg is
        // used, or a plain string. For example, {"detail":{"error":"email_taken"}} gives code
        // email_taken and, with no message, the text from defaultMessage.
        String code = "";
        String message = null;
        try {
            Object detail = new JSONObject(body == null ? "" : body).opt("detail");
            if (detail instanceof JSONObject) {
                JSONObject obj = (JSONObject) detail;
                code = optText(obj, "error");
                // 没有 message 时用 hint。
                message = optText(obj, "message");
                if (message == null) {
                    message = optText(obj, "hint");
                }
            } else if (detail instanceof JSONArray) {
                // detail 是数组时取第一项的 msg。
                JSONArray arr = (JSONArray) detail;
                if (arr.length() > 0) {
                    JSONObject first = arr.optJSONObject(0);
                    if (first != null) {
                        message = optText(first, "msg");
                    }
                }
            } else if (detail instanceof String) {
                message = (String) detail;
            }
        } catch (JSONException ignored) {
            // 非 JSON 错误体。
        }
        // optText returns null for a missing error key. Resetting code to "" matters because a
        // switch on a null String in defaultMessage would throw NullPointerException.
        if (code == null) {
            code = "";
        }
        // A blank message from any branch falls back to the code table and then to the bare
        // status. For example, a 502 with an HTML body yields the "HTTP 502" text.
        if (message == null || message.length() == 0) {
            message = defaultMessage(code, status);
        }
        return new Failure(code, message);
    }

    /** 协议错误码 → 给用户看的中文。 */
    private String defaultMessage(String code, int status) {
        switch (code) {
            case "email_taken":
                return "这个邮箱已经注册过，直接登录";
            case "password_too_short":
                return "密码至少 8 位";
            case "credentials_invalid":
                return "邮箱或密码不正确";
            case "account_locked":
                return "试错次数过多，过一会儿再试";
            case "user_suspended":
                return "账号已停用，联系客服";
            case "activation_invalid":
                return "激活码不对";
            case "activation_used":
                return "这个激活码已经用过了";
            case "activation_revoked":
                return "激活码已作废";
            case "activation_bound_to_other":
                return "激活码绑的是另一台设备";
            case "activation_serial_mismatch":
                return "激活码和这台设备对不上";
            case "activation_required":
                return "需要激活码（包装盒上那串 SR-…）";
            case "registration_closed":
                return "暂未开放注册";
            case "device_already_bound":
                return "这台设备已绑到别的账号";
            case "binding_not_found":
                return "没有这条绑定";
            case "email_not_verified":
                return "邮箱还没验证，先验证再绑设备";
            case "device_identity_missing":
                return "设备身份缺失";
            case "device_token_invalid":
                return "设备凭据无效，或遥测服务不可达";
            case "token_expired":
            case "token_invalid":
            case "token_revoked":
            case "token_kind_mismatch":
            case "user_unknown":
            case "unauthenticated":
                return "登录已过期，请重新登录";
            default:
                return "账号服务返回 HTTP " + status;
        }
    }

    /**
     * Used only for the transport message. When the URL itself is malformed, the whole base string
     * is shown instead of a host.
     */
    private static String hostOf(String base) {
        try {
            return new URL(base).getHost();
        } catch (Exception ignored) {
            return base;
        }
    }

    /**
     * Reads line by line and appends '\n' after each line, so non-empty text always ends with a
     * newline; JSON parsing ignores it. Closing the reader also closes the stream.
     */
    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Normalises optional strings. A null object, an absent key, whitespace-only text and the text
     * "null" all return null; anything else comes back trimmed.
     */
    private static String optText(JSONObject o, String key) {
        if (o == null) {
            return null;
        }
        String v = o.optString(key, null);
        if (v == null) {
            return null;
        }
        v = v.trim();
        return (v.length() == 0 || "null".equals(v)) ? null : v;
    }
}
