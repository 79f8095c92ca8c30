/*
 * STAND-IN for the telemetry / device-credential gateway, a small working replacement on
 * loopback: device enrolment (by fingerprint, with an activation ticket from the account
 * stand-in; the same fingerprint again rotates the secret), device tokens, sessions, telemetry
 * batches (it keeps the rows, and refuses a batch out of order, timestamps that do not increase,
 * values that are not finite numbers, and more than 100 rows), close, and a CSV export of what it
 * holds. The AI endpoints join it with the AI step. Named in README; test class path only.
 */
package com.lantaza.s1.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class TelemetryGatewayStandIn extends HttpStandIn {
    static final class Session {
        final String deviceId;
        final String label;
        final List<JSONObject> rows = new ArrayList<>();
        int nextBatch;
        long lastTs = Long.MIN_VALUE;
        boolean closed;

        Session(String deviceId, String label) {
            this.deviceId = deviceId;
            this.label = label;
        }
    }

    protected AccountServiceStandIn account;
    private final Map<String, String> secrets = new HashMap<>();
    private final Map<String, String> byFingerprint = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    protected final Map<String, Session> sessions = new HashMap<>();
    private int nextDevice = 1;
    private int nextSession = 1;

    /** The account service whose activation tickets enrolment takes. */
    public void setAccount(AccountServiceStandIn account) {
        this.account = account;
    }

    synchronized String deviceForToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** The rows the gateway holds for a session, for a check. */
    public synchronized int rowsOf(String sessionId) {
        Session session = sessions.get(sessionId);
        return session == null ? -1 : session.rows.size();
    }

    public synchronized int sessionCount() {
        return sessions.size();
    }

    @Override
    protected synchronized Reply handle(Call call) throws Reply, JSONException {
        String route = call.method + " " + call.path;
        if (route.equals("POST /api/v1/devices/enroll")) return enroll(call.json());
        if (route.equals("POST /api/v1/devices/token")) {
            JSONObject body = call.json();
            String id = body.optString("device_id");
            if (!body.optString("device_secret").equals(secrets.get(id)) || id.isEmpty()) {
                throw Reply.error(401, "device_token_invalid", "设备凭据不对");
            }
            String access = token("dt_");
            tokens.put(access, id);
            return Reply.json(200, new JSONObject().put("access_token", access).put("expires_in", 3600));
        }
        String device = deviceForToken(call.bearer);
        if (device == null) throw Reply.error(401, "token_invalid", "设备令牌无效或已过期");
        return authorized(call, device);
    }

    /** Routes that need a device token; the AI step adds its own. */
    protected Reply authorized(Call call, String device) throws Reply, JSONException {
        String[] parts = call.path.split("/");
        if (call.method.equals("POST") && call.path.equals("/api/v1/sessions")) {
            JSONObject body = call.json();
            JSONObject vehicle = body.optJSONObject("vehicle");
            if (vehicle == null || vehicle.optString("brand").isEmpty() || vehicle.optString("model").isEmpty()) {
                throw Reply.error(422, "vehicle_required", "会话缺少车型");
            }
            String id = "s" + (nextSession++);
            sessions.put(id, new Session(device, body.optString("label", "")));
            return Reply.json(201, new JSONObject().put("session_id", id));
        }
        // /api/v1/sessions/{id}/{action}
        Session session = parts.length == 6 ? sessions.get(parts[4]) : null;
        if (session == null || !session.deviceId.equals(device)) {
            throw Reply.error(404, "session_not_found", "没有这个会话");
        }
        String action = parts[5];
        if (call.method.equals("POST") && action.equals("telemetry")) return telemetry(session, call.json());
        if (call.method.equals("POST") && action.equals("close")) {
            session.closed = true;
            return Reply.json(200, new JSONObject().put("warnings", new JSONArray()));
        }
        if (call.method.equals("GET") && action.equals("export.csv")) return new Reply(200, "text/csv", csv(session));
        throw Reply.error(404, "not_found", call.path);
    }

    private Reply enroll(JSONObject body) throws Reply, JSONException {
        String fingerprint = body.optString("fingerprint");
        if (fingerprint.isEmpty()) throw Reply.error(422, "fingerprint_required", "缺少设备指纹");
        String ticket = body.optString("activation_ticket", "");
        String known = byFingerprint.get(fingerprint);
        if (known == null && ticket.isEmpty()) throw Reply.error(403, "activation_required", "首次申领需要激活码");
        if (!ticket.isEmpty() && (account == null || !account.spendTicket(ticket))) {
            throw Reply.error(403, "ticket_invalid", "激活票据无效或已用过");
        }
        String id = known != null ? known : String.format("LTZ-A%06d", nextDevice++);
        byFingerprint.put(fingerprint, id);
        String secret = token("ds_");
        secrets.put(id, secret);
        tokens.values().removeIf(id::equals);
        return Reply.json(200, new JSONObject().put("device_id", id).put("device_secret", secret)
                .put("rotated", known != null));
    }

    private Reply telemetry(Session session, JSONObject body) throws Reply, JSONException {
        if (session.closed) throw Reply.json(409, new JSONObject().put("error", "session_closed"));
        if (body.optInt("batch_seq", -1) != session.nextBatch) {
            throw Reply.json(409, new JSONObject().put("error", "batch_conflict").put("expected", session.nextBatch));
        }
        JSONArray rows = body.optJSONArray("rows");
        if (rows == null || rows.length() > 100) throw Reply.json(413, new JSONObject().put("error", "batch_too_large"));
        long last = session.lastTs;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            long ts = row.optLong("ts_ms", Long.MIN_VALUE);
            if (ts <= last) throw Reply.json(422, new JSONObject().put("error", "timestamps_not_increasing"));
            last = ts;
            JSONObject values = row.optJSONObject("values");
            if (values == null) throw Reply.json(422, new JSONObject().put("error", "non_finite_values"));
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.matches("[a-z][a-z0-9_]*")) throw Reply.json(422, new JSONObject().put("error", "unknown_channels"));
                Object value = values.get(key);
                if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue())) {
                    throw Reply.json(422, new JSONObject().put("error", "non_finite_values"));
                }
            }
        }
        for (int i = 0; i < rows.length(); i++) session.rows.add(rows.getJSONObject(i));
        session.lastTs = last;
        session.nextBatch++;
        return Reply.json(200, new JSONObject().put("accepted", rows.length())
                .put("session_rows", session.rows.size()).put("warnings", new JSONArray()));
    }

    private static String csv(Session session) {
        TreeSet<String> keys = new TreeSet<>();
        for (JSONObject row : session.rows) {
            for (Iterator<String> it = row.optJSONObject("values").keys(); it.hasNext(); ) keys.add(it.next());
        }
        StringBuilder out = new StringBuilder("ts_ms,seq");
        for (String key : keys) out.append(',').append(key);
        out.append('\n');
        for (JSONObject row : session.rows) {
            out.append(row.optLong("ts_ms")).append(',').append(row.has("seq") ? String.valueOf(row.optLong("seq")) : "");
            JSONObject values = row.optJSONObject("values");
            for (String key : keys) out.append(',').append(values.has(key) ? values.opt(key) : "");
            out.append('\n');
        }
        return out.toString();
    }
}
