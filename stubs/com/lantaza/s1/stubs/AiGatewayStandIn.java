/*
 * STAND-IN for the AI endpoints of the gateway, on the telemetry gateway stand-in (same base URL;
 * a device token or a signed-in account's token). A plain stand-in, not a model, but every answer
 * is computed from the request: /ai/config reports a rules model with a daily quota; /ai/chat
 * streams (server-sent events meta, delta, action, done) a reply built from the readings it was
 * sent, and proposes the catalog action whose title or name the user's text mentions, with the
 * key=value words of the text as its arguments; /ai/layout
 * lays out slots for the channels it was sent; /ai/identify ranks the sent channels by whether the
 * reply's bytes decode into their range; /ai/probe walks the modules it was sent through a few
 * read-only DIDs, skipping what was tried, then says stop. Named in README; test class path only.
 */
package com.lantaza.s1.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public final class AiGatewayStandIn extends TelemetryGatewayStandIn {
    static final String MODEL = "stand-in-rules";
    static final int DAILY_QUOTA = 20;
    private static final String[] PROBE_DIDS = {"F190", "F187", "2210"};
    private int used;

    @Override
    protected Reply handle(Call call) throws Reply, JSONException {
        if (call.path.startsWith("/api/v1/ai/") && account != null && account.userForToken(call.bearer) != null) {
            return ai(call);
        }
        return super.handle(call);
    }

    @Override
    protected Reply authorized(Call call, String device) throws Reply, JSONException {
        return call.path.startsWith("/api/v1/ai/") ? ai(call) : super.authorized(call, device);
    }

    private synchronized Reply ai(Call call) throws Reply, JSONException {
        switch (call.method + " " + call.path) {
            case "GET /api/v1/ai/config":
                return Reply.json(200, new JSONObject().put("configured", true).put("missing", new JSONArray())
                        .put("provider", "stand-in").put("model", MODEL)
                        .put("disclaimer", "规则应答，不是模型").put("limits", new JSONObject().put("daily_quota", DAILY_QUOTA))
                        .put("usage", new JSONObject().put("used", used).put("remaining", DAILY_QUOTA - used)));
            case "POST /api/v1/ai/chat":
                return chat(call.json());
            case "POST /api/v1/ai/layout":
                return layout(call.json());
            case "POST /api/v1/ai/identify":
                return identify(call.json());
            case "POST /api/v1/ai/probe":
                return probe(call.json());
            default:
                throw Reply.error(404, "not_found", call.path);
        }
    }

    private Reply chat(JSONObject body) throws Reply, JSONException {
        if (used >= DAILY_QUOTA) throw Reply.error(429, "quota_exceeded", "今日额度已用完");
        used++;
        JSONArray messages = body.optJSONArray("messages");
        String text = "";
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if ("user".equals(m.optString("role"))) text = m.optString("text");
        }
        JSONObject context = body.optJSONObject("context");
        JSONObject readings = context == null ? null : context.optJSONObject("readings");
        StringBuilder reply = new StringBuilder("收到：「").append(text).append("」。");
        if (readings == null || readings.length() == 0) {
            reply.append("这次没有带上车辆读数（A3 未开启或还没连车）。");
        } else {
            reply.append("这次带来 ").append(readings.length()).append(" 个读数：");
            int shown = 0;
            for (Iterator<String> keys = readings.keys(); keys.hasNext() && shown < 4; shown++) {
                String key = keys.next();
                reply.append(shown == 0 ? "" : "，").append(key).append(" = ").append(readings.optString(key));
            }
            reply.append("。");
        }
        // A turn that reports an action's result asks for nothing new.
        JSONObject action = text.startsWith("【客户端动作结果】") ? null
                : proposal(text, context == null ? null : context.optJSONArray("actions"));
        if (action != null) reply.append("我来执行「").append(action.optString("title")).append("」。");
        StringBuilder events = new StringBuilder();
        event(events, "meta", new JSONObject().put("provider", "stand-in").put("model", MODEL)
                .put("quota", new JSONObject().put("used", used).put("limit", DAILY_QUOTA)));
        for (int i = 0; i < reply.length(); i += 12) {
            event(events, "delta", new JSONObject().put("text", reply.substring(i, Math.min(reply.length(), i + 12))));
        }
        if (action != null) {
            action.remove("title");
            event(events, "action", action);
        }
        event(events, "done", new JSONObject());
        return new Reply(200, "text/event-stream", events.toString());
    }

    /** The catalog action the text names, with the one argument a sentence can carry. */
    private static JSONObject proposal(String text, JSONArray catalog) throws JSONException {
        for (int i = 0; catalog != null && i < catalog.length(); i++) {
            JSONObject spec = catalog.getJSONObject(i);
            String name = spec.optString("name");
            String title = spec.optString("title");
            if (!text.contains(title) && !text.contains(name)) continue;
            JSONObject args = new JSONObject();
            // key=value words in the text become the action's arguments; a value may be a
            // comma-separated list (identifiers=0C,5C).
            java.util.regex.Matcher pair = java.util.regex.Pattern.compile("(\\w+)=([^\\s，]+)").matcher(text);
            while (pair.find()) args.put(pair.group(1), pair.group(2));
            if (name.equals("ui.set_theme")) {
                args.put("mode", text.contains("浅色") ? "light" : text.contains("深色") ? "dark" : "system");
            } else if (name.equals("ui.open_page")) {
                args.put("page", text.contains("诊断") ? "diagnostics" : text.contains("录") ? "recording"
                        : text.contains("连接") ? "connection" : text.contains("授权") ? "permissions" : "dashboard");
            }
            return new JSONObject().put("id", "a" + System.nanoTime()).put("name", name).put("title", title)
                    .put("args", args).put("reason", "用户提到了「" + title + "」");
        }
        return null;
    }

    private static void event(StringBuilder out, String name, JSONObject data) {
        out.append("event: ").append(name).append('\n').append("data: ").append(data).append("\n\n");
    }

    private static Reply layout(JSONObject body) throws JSONException {
        JSONArray channels = body.optJSONArray("channels");
        String prompt = body.optString("prompt");
        if (channels == null || channels.length() == 0) {
            return Reply.json(200, new JSONObject().put("source", "none").put("detail", "没有带上可用通道"));
        }
        JSONArray slots = new JSONArray();
        for (int i = 0; i < channels.length() && i < 6; i++) {
            String channel = channels.optString(i);
            boolean hero = i == 0;
            slots.put(new JSONObject().put("span", hero ? 2 : 1).put("size", hero ? "hero" : "medium")
                    .put("widget", new JSONObject().put("kind", hero ? "ring" : "stat").put("channel", channel)));
        }
        String theme = prompt.contains("浅色") || prompt.contains("工业") ? "industrial" : "cockpit";
        return Reply.json(200, new JSONObject().put("source", "llm").put("model", MODEL).put("elapsed_ms", 1)
                .put("layout", new JSONObject().put("name", prompt.length() > 8 ? prompt.substring(0, 8) : prompt)
                        .put("summary", slots.length() + " 个通道").put("theme", theme).put("slots", slots)));
    }

    private static Reply identify(JSONObject body) throws JSONException {
        String hex = body.optString("response").replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
        String command = body.optString("command").toUpperCase(Locale.US);
        // The positive reply echoes the command with 0x40 added to its service, then the data.
        String echo = command.length() < 2 ? "" : String.format(Locale.US, "%02X",
                Integer.parseInt(command.substring(0, 2), 16) + 0x40) + command.substring(2);
        if (!hex.startsWith(echo) && hex.length() > 4) {
            // Multi-frame: the adapter's byte count comes first, as two bytes where the app
            // summarised the reply, or as three digits before each frame's index digit and its
            // bytes (6 in the first frame, 7 after) where it stripped the adapter's text.
            int count = Integer.parseInt(hex.substring(0, 4), 16);
            if (hex.length() - 4 == count * 2) {
                hex = hex.substring(4);
            } else {
                count = Integer.parseInt(hex.substring(0, 3), 16);
                StringBuilder bytes = new StringBuilder(hex.substring(4, Math.min(hex.length(), 16)));
                for (int i = 16; i < hex.length(); i += 15) bytes.append(hex, i + 1, Math.min(hex.length(), i + 15));
                hex = bytes.substring(0, Math.min(bytes.length(), count * 2));
            }
        }
        String data = hex.startsWith(echo) ? hex.substring(echo.length()) : "";
        JSONArray channels = body.optJSONArray("channels");
        JSONArray candidates = new JSONArray();
        int raw = data.length() >= 2 ? Integer.parseInt(data.substring(0, 2), 16) : -1;
        for (int i = 0; raw >= 0 && channels != null && i < channels.length(); i++) {
            JSONObject channel = channels.optJSONObject(i);
            String key = channel != null ? channel.optString("key") : channels.optString(i);
            boolean temperature = key.endsWith("_temp_c") && raw - 40 > -20 && raw - 40 < 130;
            boolean percent = key.endsWith("_percent");
            if (!temperature && !percent) continue;
            candidates.put(new JSONObject().put("channel", key).put("confidence", temperature ? 0.6 : 0.3)
                    .put("reason", temperature ? "一字节减 40 落在温度范围" : "一字节按 0–100% 换算")
                    .put("formula", new JSONObject().put("byteCount", 1).put("dataOffset", 0)
                            .put("scale", temperature ? 1 : 100.0 / 255).put("offset", temperature ? -40 : 0).put("digits", 0)));
            if (candidates.length() == 3) break;
        }
        return Reply.json(200, new JSONObject().put("source", "llm").put("model", MODEL).put("elapsed_ms", 1)
                .put("detail", "按字节范围推测").put("note", "只是候选").put("candidates", candidates));
    }

    private static Reply probe(JSONObject body) throws JSONException {
        Set<String> tried = new LinkedHashSet<>();
        JSONArray triedArray = body.optJSONArray("tried");
        for (int i = 0; triedArray != null && i < triedArray.length(); i++) {
            JSONObject t = triedArray.getJSONObject(i);
            tried.add(t.optString("header") + " " + t.optString("command"));
        }
        Set<String> modules = new LinkedHashSet<>();
        JSONArray moduleArray = body.optJSONArray("modules");
        for (int i = 0; moduleArray != null && i < moduleArray.length(); i++) {
            JSONObject m = moduleArray.getJSONObject(i);
            if (m.optBoolean("online")) modules.add(m.optString("header"));
        }
        if (modules.isEmpty()) modules.add("7E0");
        for (String module : modules) {
            for (String did : PROBE_DIDS) {
                if (tried.contains(module + " 22" + did)) continue;
                return Reply.json(200, new JSONObject().put("source", "llm").put("model", MODEL)
                        .put("action", "read_did").put("header", module).put("argument", did)
                        .put("reason", "还没问过 " + module + " 的 " + did));
            }
        }
        return Reply.json(200, new JSONObject().put("source", "llm").put("model", MODEL)
                .put("action", "stop").put("reason", "在线模块的常见标识符都问过了"));
    }
}
