/*
 * Talks to a cloud AI gateway over HTTP on behalf of the device. Status probing, layout requests,
 * vehicle identification and self-test probe steps are single blocking JSON round trips through
 * get or post. Chat is a streamed POST whose server-sent events are parsed by stream and handed to
 * a Callback. Every call first loads UploadConfig and obtains a bearer through accessToken.
 * accessToken prefers the account session token; otherwise it exchanges device credentials and
 * caches the result in the instance fields token and tokenExpiryMs. Non-2xx replies and non-JSON
 * bodies surface as Refused, except in probe, which folds every failure into a Status.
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云端 AI 网关的客户端：识别/布局/探测走非流式，对话走流式 (SSE)，与上传共用一套设备凭据。
 *
 * 调用全部阻塞 —— 必须在后台线程上跑。
 */
final class AIClient {

    /** 设备令牌的进程内缓存，本地留 60s 余量判过期。 */
    private String token;
    /**
     * Absolute wall-clock time from System.currentTimeMillis; it starts at zero, and while token
     * is null accessToken always performs an exchange.
     */
    private long tokenExpiryMs;

    /**
     * 看一眼云端 AI 现在能不能用，顺带取回模型与额度。
     *
     * 任何失败都折成 UNREACHABLE 返回，不抛。
     */
    Status probe(Context context) {
        // The status starts as UNKNOWN, and every path below overwrites state before returning.
        Status status = new Status();
        UploadConfig config = UploadConfig.load(context);
        // Without credentials it returns before any network traffic, so no token exchange is
        // attempted.
        if (!config.hasCredential()) {
            status.state = Status.State.UNREACHABLE;
            status.reason = "还没有设备凭据（" + config.missing() + "）：在「百宝箱 › 回放」点『从服务器取凭据』即可，AI 与上传共用同一套凭据";
            return status;
        }
        try {
            // accessToken may itself POST to the token endpoint, so exchange failures also land in
            // the catch blocks below.
            JSONObject body = get(config.baseURL + "/api/v1/ai/config", accessToken(context, config));
            // A missing "configured" field counts as false and is reported as NOT_CONFIGURED
            // rather than UNREACHABLE.
            if (!body.optBoolean("configured", false)) {
                status.state = Status.State.NOT_CONFIGURED;
                JSONArray missing = body.optJSONArray("missing");
                StringBuilder joined = new StringBuilder();
                // Names are joined with the enumeration comma, e.g. ["api_key","model"] becomes
                // "api_key、model"; an empty or absent array leaves missing null, so detail() adds
                // no suffix.
                if (missing != null) for (int i = 0; i < missing.length(); i++) {
                    if (joined.length() > 0) joined.append("、");
                    joined.append(missing.optString(i));
                }
                status.missing = joined.length() == 0 ? null : joined.toString();
                status.provider = optText(body, "provider");
                return status;
            }
            status.state = Status.State.READY;
            status.provider = optText(body, "provider");
            status.model = optText(body, "model");
            status.disclaimer = optText(body, "disclaimer");
            JSONObject limits = body.optJSONObject("limits");
            JSONObject usage = body.optJSONObject("usage");
            // A missing limits object leaves limit at 0, which quotaText shows as unlimited;
            // remaining stays -1 when usage is absent.
            if (limits != null) status.limit = limits.optInt("daily_quota", 0);
            if (usage != null) {
                status.used = usage.optInt("used", 0);
                status.remaining = usage.optInt("remaining", -1);
            }
        } catch (Refused refused) {
            status.state = Status.State.UNREACHABLE;
            // Refused messages from get look like "HTTP 401 <body>", so explain can match on both
            // the status and the server's error code.
            status.reason = explain(refused.getMessage());
        } catch (Exception e) {
            status.state = Status.State.UNREACHABLE;
            // Some exceptions carry no message, so the class simple name is used to avoid a null
            // reason.
            status.reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        }
        return status;
    }

    /**
     * Matching is a lowercase substring search over the whole message, response body included. For
     * example, "HTTP 403 {\"error\":\"device_disabled\"}" hits the credential group and then the
     * disabled branch. Unmatched text is returned unchanged.
     */
    private static String explain(String raw) {
        if (raw == null) return "服务端不可达";
        String lower = raw.toLowerCase();
        if (lower.contains("401") || lower.contains("403") || lower.contains("credentials_invalid")
                || lower.contains("device_unknown") || lower.contains("device_disabled")
                || lower.contains("bad_signature")) {
            // 凭据类失败要告诉用户重新取凭据；被停用的设备重新取凭据也解不了封，单独提示。
            if (lower.contains("device_disabled")) return "这台设备已被服务端停用，自助重新取凭据不会解封；请联系售后";
            return "设备凭据已失效（服务端不认识这台设备）：去「百宝箱 › 回放」点『从服务器取凭据』重新接入";
        }
        return raw;
    }

    /** 按一句描述向服务端要一份仪表布局，附带可用通道与当前布局。 */
    LayoutResult requestLayout(Context context, String intent, String powertrain,
                               JSONArray capabilities, JSONObject current) throws Refused, IOException {
        // Credential checks run before the body is built, so a device without credentials gets
        // Refused and no request is sent.
        UploadConfig config = requireConfig(context);
        JSONObject body = new JSONObject();
        try {
            body.put("prompt", intent);
            // A null powertrain defaults to gasoline, the same default identify and requestProbe
            // use.
            body.put("powertrain", powertrain == null ? "gasoline" : powertrain);
            body.put("channels", capabilities == null ? new JSONArray() : capabilities);
            // The allowed kinds, sizes and themes are sent along with the prompt, so the server
            // knows the vocabulary LayoutModel accepts.
            body.put("kinds", new JSONArray(LayoutModel.asList(LayoutModel.KINDS)));
            body.put("sizes", new JSONArray(LayoutModel.asList(LayoutModel.SIZES)));
            body.put("themes", new JSONArray(LayoutModel.asList(LayoutModel.THEMES)));
            // With no current layout the key is left out entirely rather than sent as JSON null.
            if (current != null) body.put("current", current);
        } catch (JSONException e) {
            // A put failure is turned into Refused, so callers deal with the same exception type
            // as a server refusal.
            throw new Refused("请求体构造失败");
        }
        JSONObject response = post(config.baseURL + "/api/v1/ai/layout", accessToken(context, config), body);
        LayoutResult result = new LayoutResult();
        result.layout = response.optJSONObject("layout");
        // Any source other than "llm" (including the "invalid" default) makes fromModel false even
        // when a layout object is present.
        result.source = response.optString("source", "invalid");
        result.model = optText(response, "model");
        result.elapsedMs = response.optLong("elapsed_ms", 0);
        result.detail = optText(response, "detail");
        return result;
    }

    /**
     * 未知车智能识别：服务端把"命令 + 响应"翻成候选通道与公式。
     *
     * 没有通道名的候选不收。
     */
    IdentifyResult identify(Context context, String powertrain, String module,
                            String command, String response, JSONArray channels) throws Refused, IOException {
        UploadConfig config = requireConfig(context);
        JSONObject body = new JSONObject();
        try {
            body.put("powertrain", powertrain == null ? "gasoline" : powertrain);
            // A null or empty module falls back to 7E0; command and response fall back to empty
            // strings.
            body.put("module", module == null || module.isEmpty() ? "7E0" : module);
            body.put("command", command == null ? "" : command);
            body.put("response", response == null ? "" : response);
            body.put("channels", channels == null ? new JSONArray() : channels);
        } catch (JSONException e) {
            throw new Refused("请求体构造失败");
        }
        JSONObject reply = post(config.baseURL + "/api/v1/ai/identify", accessToken(context, config), body);
        IdentifyResult result = new IdentifyResult();
        result.source = reply.optString("source", "invalid");
        result.model = optText(reply, "model");
        result.detail = optText(reply, "detail");
        result.note = optText(reply, "note");
        result.elapsedMs = reply.optLong("elapsed_ms", 0);
        // Without a candidates array the result keeps an empty list, so usable() reports false.
        JSONArray list = reply.optJSONArray("candidates");
        if (list == null) return result;
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            // Array entries that are not objects are skipped rather than failing the whole reply.
            if (item == null) continue;
            Candidate candidate = new Candidate();
            candidate.channel = optText(item, "channel");
            candidate.confidence = item.optDouble("confidence", 0);
            candidate.reason = optText(item, "reason");
            JSONObject formula = item.optJSONObject("formula");
            if (formula != null) {
                // The absent-field defaults give an identity mapping over one byte at position 0.
                // A formula such as scale 0.5, offset -40 maps data 128 to 24 under raw =
                // scale*data + offset.
                candidate.byteCount = formula.optInt("byteCount", 1);
                candidate.dataOffset = formula.optInt("dataOffset", 0);
                candidate.scale = formula.optDouble("scale", 1.0);
                candidate.offset = formula.optDouble("offset", 0.0);
                candidate.digits = formula.optInt("digits", 0);
            }
            // optText turns a missing or empty channel into null, so such candidates are dropped
            // after parsing.
            if (candidate.channel != null && !candidate.channel.isEmpty()) result.candidates.add(candidate);
        }
        return result;
    }

    /**
     * The "" and "invalid" defaults only hold until identify runs; optText then writes null into
     * model, detail and note when the reply lacks them.
     */
    static final class IdentifyResult {
        final java.util.List<Candidate> candidates = new java.util.ArrayList<>();
        String note = "";
        String source = "invalid";
        String model = "";
        String detail = "";
        long elapsedMs;

        boolean usable() {
            // Requires both a model-produced reply and at least one accepted candidate.
            return "llm".equals(source) && !candidates.isEmpty();
        }
    }

    static final class Candidate {
        String title = "";
        String unit = "";
        String channel = "";
        double confidence;
        String reason = "";
        /** 字节配置 + raw = scale*data + offset 系数。 */
        int byteCount = 1;
        int dataOffset = 0;
        double scale = 1;
        double offset = 0;
        int digits = 0;
    }

    /** 自检一步：把已知模块与已试过的请求交给服务端，要下一条探针。 */
    ProbeResult requestProbe(Context context, String powertrain, int step, int maxSteps,
                            JSONArray channelBaseline, JSONArray history) throws Refused, IOException {
        UploadConfig config = requireConfig(context);
        JSONObject body = new JSONObject();
        try {
            body.put("powertrain", powertrain == null ? "gasoline" : powertrain);
            body.put("step", step);
            body.put("max_steps", maxSteps);
            // The baseline channels travel under "modules" and the history under "tried"; null
            // inputs become empty arrays, so the server always sees both keys.
            body.put("modules", channelBaseline == null ? new JSONArray() : channelBaseline);
            body.put("tried", history == null ? new JSONArray() : history);
        } catch (JSONException e) {
            throw new Refused("请求体构造失败");
        }
        JSONObject response = post(config.baseURL + "/api/v1/ai/probe", accessToken(context, config), body);
        ProbeResult result = new ProbeResult();
        // Every text field goes through optText, so absent or empty values arrive as null; only
        // source gets the "invalid" default.
        result.action = optText(response, "action");
        result.header = optText(response, "header");
        result.argument = optText(response, "argument");
        result.command = optText(response, "command");
        result.reason = optText(response, "reason");
        result.source = response.optString("source", "invalid");
        result.model = optText(response, "model");
        result.detail = optText(response, "detail");
        result.elapsedMs = response.optLong("elapsed_ms", 0);
        return result;
    }

    /** 自检一步的裁决。 */
    static final class ProbeResult {
        String action;
        String header;
        String argument;
        String command;
        String reason;
        String source;
        String model;
        String detail;
        long elapsedMs;

        /** 模型给出了探针动作。 */
        boolean usable() {
            // A null action means the server offered no next probe, even when the reply came from
            // the model.
            return "llm".equals(source) && action != null;
        }
    }

    static final class LayoutResult {
        /**
         * Null when the response lacks a layout object, in which case fromModel is false.
         */
        JSONObject layout;
        String source;
        String model;
        String detail;
        long elapsedMs;

        boolean fromModel() {
            return "llm".equals(source) && layout != null;
        }
    }

    /** 对话：流式，逐段回调。 */
    void chat(Context context, java.util.List<Turn> recent, Map<String, String> readings,
              String utterance, Callback callback) throws Refused, IOException {
        // Delegates with a null viewJson, so both overloads share one request path.
        chat(context, recent, readings, utterance, null, callback);
    }

    /** 额外带一段 viewJson 上下文；少一参的重载传 null。 */
    void chat(Context context, java.util.List<Turn> recent, Map<String, String> readings,
              String utterance, String viewJson, Callback callback) throws Refused, IOException {
        UploadConfig config = requireConfig(context);
        // recent is flattened into parallel role and text arrays indexed alike; a null list yields
        // zero-length arrays and the body carries no prior turns.
        String[] roles = new String[recent == null ? 0 : recent.size()];
        String[] texts = new String[roles.length];
        for (int i = 0; i < roles.length; i++) {
            roles[i] = recent.get(i).role;
            texts[i] = recent.get(i).text;
        }
        // Vehicle brand, model and powertrain come from the stored config, not from the caller,
        // and the body is already a serialized string.
        String body = AiChatBody.build(roles, texts, readings,
                config.vehicleBrand, config.vehicleModel, config.vehiclePowertrain,
                utterance, viewJson);
        String token = accessToken(context, config);
        // stream invokes the callback on the calling thread before returning, so chat blocks until
        // the server closes the stream.
        stream(config.baseURL + "/api/v1/ai/chat", token, body, callback);
    }

    /** 端侧不存历史，总是返回空列表。 */
    static java.util.List<Turn> history() {
        // A fresh mutable list per call, so callers may append turns without sharing state.
        return new java.util.ArrayList<>();
    }

    /**
     * Methods are invoked synchronously from stream in the order events arrive. onDone fires for
     * each done event, or once after the stream closes normally when none arrived.
     */
    interface Callback {
        void onMeta(String provider, String model, int used, int limit);
        void onDelta(String text);
        void onAction(AIActionCatalog.Call call);
        void onError(String message);
        void onDone();
    }

    /** 给大模型看的读数：SessionChannels 里此刻有有效值的每一路都带上。 */
    static Map<String, String> readingsOf(TelemetrySnapshot telemetry) {
        // A LinkedHashMap keeps readings in SessionChannels.ALL order.
        Map<String, String> out = new LinkedHashMap<>();
        if (telemetry == null) return out;
        for (SessionChannels.Channel c : SessionChannels.ALL) {
            Double value = c.value.get(telemetry);
            // Channels with no value, NaN or infinity are left out instead of being sent as
            // placeholders.
            if (value == null || value.isNaN() || value.isInfinite()) continue;
            // Values are formatted with each channel's own digit count, so the model sees display
            // strings rather than raw doubles.
            out.put(c.key, SessionChannels.format(value, c.digits));
        }
        return out;
    }

    /** 一轮对话。 */
    static final class Turn {
        final String role;
        final String text;

        Turn(String role, String text) {
            this.role = role;
            this.text = text;
        }
    }

    /**
     * 配置页那行小字的全部数据源。
     *
     * 默认 UNKNOWN，仅代表"还没探过" —— 不是能力判断。只有 READY 才算能对话。
     */
    static final class Status {
        enum State { UNKNOWN, NOT_CONFIGURED, READY, UNREACHABLE }

        /**
         * limit 0 means unlimited, and remaining -1 means the server did not report usage.
         */
        State state = State.UNKNOWN;
        String provider;
        String model;
        String reason;
        String missing;
        String disclaimer;
        int limit;
        int used;
        int remaining = -1;

        /** 白话结论：一眼看出当前是云端模型还是本地规则。 */
        String summary() {
            switch (state) {
                case READY:
                    // Uses the model name when present, else a generic label. For example, model M
                    // with used 3 and limit 50 gives "M · 今日 3/50".
                    String name = model == null || model.length() == 0 ? "云端模型" : model;
                    return name + " · " + quotaText();
                case NOT_CONFIGURED:
                    return "本地规则 · 服务端未配模型";
                case UNREACHABLE:
                    return "本地规则 · 云端不可达";
                default:
                    return "云端模型 · 检测中";
            }
        }

        /** 对外版：不露模型名。 */
        String publicSummary() {
            // Only the READY text differs from summary; the other states return the same wording.
            if (state == State.READY) return "云端模型 · " + quotaText();
            return summary();
        }

        /** limit<=0 视为不限额度。 */
        String quotaText() {
            if (state != State.READY) return "—";
            // For example, limit 0 gives the unlimited label, while limit 100 with used 7 gives
            // "今日 7/100".
            return limit <= 0 ? "不限额度" : "今日 " + used + "/" + limit;
        }

        /** 只有这个能启用对话输入框。 */
        boolean chatAvailable() {
            return state == State.READY;
        }

        /** 角标文案：点进去之前先知道当前走的是哪条通路。 */
        String badge() {
            switch (state) {
                case READY: return "云端";
                case NOT_CONFIGURED: return "本地规则";
                case UNREACHABLE: return "未连接";
                default: return "检测中";
            }
        }

        /**
         * 角标的配色等级：READY=2、NOT_CONFIGURED=1、其余=0。
         * 只给数字、不依赖 UI 类。
         */
        int badgeLevel() {
            switch (state) {
                case READY: return 2;
                case NOT_CONFIGURED: return 1;
                default: return 0;
            }
        }

        String detail() {
            switch (state) {
                case READY:
                    // In READY only the server disclaimer is shown, or nothing when the server
                    // sent none.
                    return disclaimer == null ? "" : disclaimer;
                case NOT_CONFIGURED:
                    return "服务端可达，但模型未配置"
                            + (missing == null || missing.length() == 0 ? "" : "：缺少 " + missing);
                case UNREACHABLE:
                    // UNREACHABLE shows the reason probe recorded, falling back to a generic
                    // unreachable text.
                    return reason == null ? "服务端不可达" : reason;
                default:
                    return "正在读取服务端 AI 配置…";
            }
        }
    }

    /** 服务端拒绝或本地前置条件不满足。 */
    static final class Refused extends Exception {
        /**
         * A checked exception, so callers must handle server refusals apart from IOException.
         */
        Refused(String message) {
            super(message);
        }
    }

    // -- 前置条件 -----------------------------------------------------------

    private UploadConfig requireConfig(Context context) throws Refused {
        UploadConfig config = UploadConfig.load(context);
        // The message embeds config.missing(), so the user sees which credential part is absent.
        if (!config.hasCredential()) {
            throw new Refused("还没有设备凭据：" + config.missing()
                    + "（在「百宝箱 → 回放」点『从服务器取凭据』）");
        }
        return config;
    }

    /**
     * 已登录时优先用账号的会话令牌；否则用设备凭据换设备令牌并缓存到临近过期。
     */
    private String accessToken(Context context, UploadConfig config)
            throws IOException, Refused {
        // A usable account token short-circuits everything; the device token cache is neither read
        // nor refreshed in that case.
        String usable = AccountStore.get(context).usableToken();
        if (usable != null) return usable;

        long now = System.currentTimeMillis();
        // A cached device token counts as stale 60 s before its expiry; with expires_in 3600 it is
        // reused for 3540 s after the exchange.
        if (token != null && tokenExpiryMs - 60_000 > now) return token;
        JSONObject egBody = new JSONObject();
        try {
            egBody.put("device_id", config.deviceId);
            egBody.put("device_secret", config.deviceSecret);
        } catch (JSONException e) {
            throw new Refused("请求体构造失败");
        }
        // A null bearer makes post omit the Authorization header, because this request is the
        // exchange that produces one.
        JSONObject body = post(config.baseURL + "/api/v1/devices/token", null, egBody);
        token = optText(body, "access_token");
        // A reply without access_token leaves the cache null, so the next call tries the exchange
        // again.
        if (token == null || token.length() == 0) {
            throw new Refused("令牌响应缺少 access_token");
        }
        // expires_in is in seconds (default 3600) and is added to the time taken before the
        // request, so transfer time is counted against the token.
        tokenExpiryMs = now + body.optLong("expires_in", 3600) * 1000L;
        return token;
    }

    // -- 传输 ---------------------------------------------------------------

    private JSONObject get(String url, String bearer) throws IOException, Refused {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + bearer);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(15000);
            // A non-2xx status is read from the error stream; readAll turns a null stream into "",
            // so Refused still carries the status code.
            int status = connection.getResponseCode();
            String body = readAll(status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream());
            if (status < 200 || status >= 300) throw new Refused("HTTP " + status + " " + body);
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                throw new Refused("响应不是 JSON：" + e.getMessage());
            }
        } finally {
            // Disconnecting in finally releases the connection on success, on Refused and on
            // IOException alike.
            if (connection != null) connection.disconnect();
        }
    }

    private JSONObject post(String url, String bearer, JSONObject payload)
            throws IOException, Refused {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            // Only the token exchange passes null here; every AI endpoint gets a Bearer header.
            if (bearer != null) {
                connection.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            // The output stream is closed before getResponseCode, which completes the upload of
            // the JSON body.
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            String body = readAll(status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream());
            if (status < 200 || status >= 300) throw new Refused("HTTP " + status + " " + body);
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                throw new Refused("响应不是 JSON：" + e.getMessage());
            }
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** SSE 解析：event/data 成组分发，data 若占多行都拼上。 */
    private void stream(String url, String bearer, String body, Callback callback)
            throws IOException, Refused {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "text/event-stream");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + bearer);
            // 连接建立就该很快，读超时要容忍模型出字前的长时间停顿。
            connection.setConnectTimeout(5000);
            // 120 s read timeout against 15 s for plain calls, because gaps between streamed
            // chunks can be long.
            connection.setReadTimeout(120000);
            connection.setDoOutput(true);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Only the failure path reads the error stream; a success body is consumed line by
            // line below.
            if (status < 200 || status >= 300) {
                String err = readAll(connection.getErrorStream());
                throw new Refused("HTTP " + status + " " + err);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8));
            String line;
            String event = null;
            StringBuilder data = new StringBuilder();
            boolean finished = false;
            while ((line = reader.readLine()) != null) {
                // A blank line ends one event; with no event: line the accumulated data is
                // dropped, and id:, retry: or comment lines are ignored.
                if (line.length() == 0) {
                    if (event != null) {
                        if ("done".equals(event)) finished = true;
                        dispatch(event, data.toString(), callback);
                    }
                    event = null;
                    data.setLength(0);
                } else if (line.startsWith("event:")) {
                    event = line.substring(6).trim();
                } else if (line.startsWith("data:")) {
                    // Each data line is trimmed and appended with no separator, so a JSON object
                    // split over lines is rejoined, e.g. data:{"text": then data:"hi"} parses as
                    // one object.
                    data.append(line.substring(5).trim());
                }
            }
            // 流结束但没收到 done：补一个收束，别让界面永远转圈。
            if (event != null) {
                if ("done".equals(event)) finished = true;
                dispatch(event, data.toString(), callback);
            }
            // finished is set only by a done event, so onDone is not called twice when the server
            // sent done.
            if (!finished) callback.onDone();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static void dispatch(String event, String data, Callback callback) {
        JSONObject json;
        try {
            // An empty data field becomes an empty object, so a bare done or meta event is still
            // dispatched.
            json = data.length() == 0 ? new JSONObject() : new JSONObject(data);
        } catch (JSONException e) {
            // 一条坏帧不该撕断整个流。
            return;
        }
        switch (event) {
            case "meta":
                // Without a quota object both used and limit are reported as 0.
                JSONObject quota = json.optJSONObject("quota");
                callback.onMeta(optText(json, "provider"), optText(json, "model"),
                        quota == null ? 0 : quota.optInt("used", 0),
                        quota == null ? 0 : quota.optInt("limit", 0));
                break;
            case "delta":
                callback.onDelta(json.optString("text", ""));
                break;
            case "action":
                AIActionCatalog.Call call = actionOf(json);
                if (call != null) callback.onAction(call);
                break;
            case "error":
                // Falls back to a generic message when error is absent, and appends the hint after
                // a colon when present.
                callback.onError(json.optString("error", "未知错误")
                        + (json.has("hint") ? "：" + json.optString("hint") : ""));
                break;
            case "done":
                callback.onDone();
                break;
            // Unknown event names are ignored, so new server events do not break older clients.
            default:
                break;
        }
    }

    /** 把 action 帧翻成动作调用；args 里的 reason 不算参数，空值丢弃。 */
    private static AIActionCatalog.Call actionOf(JSONObject json) {
        String name = optText(json, "name");
        // An action without a name yields null and dispatch skips the callback.
        if (name == null || name.isEmpty()) return null;
        Map<String, String> args = new LinkedHashMap<>();
        JSONObject rawArgs = json.optJSONObject("args");
        if (rawArgs != null) {
            Iterator<String> keys = rawArgs.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // reason sits beside the arguments in args but is not passed on as one; optString
                // also stringifies numbers and booleans. For example,
                // {"gauge":"rpm","reason":"r","size":""} becomes {gauge=rpm}.
                if ("reason".equals(key)) continue;
                String value = rawArgs.optString(key, "");
                if (value != null && !value.isEmpty()) args.put(key, value);
            }
        }
        String reason = optText(json, "reason");
        String id = optText(json, "id");
        // Missing id and reason become empty strings, so the Call never receives null for them.
        return new AIActionCatalog.Call(id == null ? "" : id, name, args, reason == null ? "" : reason);
    }

    /**
     * Lines are concatenated without line breaks, and a null stream yields "".
     */
    private static String readAll(InputStream stream) throws IOException {
        if (stream == null) return "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) out.append(line);
        return out.toString();
    }

    private static String optText(JSONObject object, String key) {
        // Absent keys, JSON null and empty strings all collapse to null, so callers check for one
        // sentinel only.
        if (object == null || !object.has(key) || object.isNull(key)) return null;
        String value = object.optString(key, null);
        return value == null || value.length() == 0 ? null : value;
    }
}
