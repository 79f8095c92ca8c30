/*
 * STAND-IN for the companion ESP32 device, a plain stand-in on loopback, reached as
 * http://tachometer.local:<port> (stubs/hosts maps the name to 127.0.0.1). Its main API answers
 * /health with its id, the telemetry the app polls (the same car as the ELM327 stand-in, read over
 * its own OBD link; nothing while it has yielded the bus), and obd/release and obd/acquire with the
 * admin key. Its local OTA API is on port 8081, as the app's client requires: status, and install
 * of the newest version the OTA stand-in it is handed holds, which moves through downloading,
 * verifying, writing and device_verifying to complete, or fails when told to. It takes a startup animation and checks its TSA2 header against the content.
 * Its wearable API takes the ring's heart-rate and vital samples in sequence order (409 "sequence is
 * stale" for one it already has past) and reports the latest of each, and holds the measurement
 * strategy: the app or the instrument sets it as a pending command, the app acknowledges it.
 * Named in README;
 * test class path only.
 */
package com.lantaza.s1.stubs;

import com.lantaza.s1.ChannelContractAccess;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class DeviceStandIn extends HttpStandIn {
    public static final String DEVICE_ID = "LANTAZA-0A1B2C3D4E5F";
    public static final String ADMIN_KEY = "change-me-admin";
    private static final String[] PHASES = {"downloading", "verifying", "writing", "device_verifying", "complete"};

    private final long startedAt = System.nanoTime();
    private final HttpStandIn ota = new HttpStandIn() {
        @Override
        protected Reply handle(Call call) throws Reply, JSONException {
            return otaCall(call);
        }
    };
    private String firmware = "1.4.0";
    /** Where an install gets its firmware: the newest version the OTA service holds. */
    private OtaPreviewStandIn firmwareSource;
    private String target;
    private int step = -1;
    private boolean failInstall;
    private long releasedUntil;
    private long sequence;

    /** Starts the main API on a free port and the OTA API on 8081. */
    public DeviceStandIn startDevice() throws IOException {
        start(0);
        ota.start(8081);
        return this;
    }

    /** Installs take the newest firmware this OTA service holds. */
    public synchronized DeviceStandIn installsFrom(OtaPreviewStandIn source) {
        firmwareSource = source;
        return this;
    }

    public void stopDevice() {
        stop();
        ota.stop();
    }

    public String endpoint() {
        return "http://tachometer.local:" + port();
    }

    public synchronized String firmware() {
        return firmware;
    }

    private byte[] startupHeader;

    /** The header of the last startup animation the device accepted, or null. */
    public synchronized byte[] startupHeader() {
        return startupHeader;
    }

    /** The next install fails half way, as a device with a bad download would. */
    public synchronized void failNextInstall() {
        failInstall = true;
    }

    private static String path(String action) {
        return "/api/v1/mobile/devices/" + DEVICE_ID + "/" + action;
    }

    private static void requireKey(Call call) throws Reply {
        if (!ADMIN_KEY.equals(call.exchange.getRequestHeaders().getFirst("X-Admin-Key"))) {
            throw Reply.json(401, "{\"detail\":\"admin key required\"}");
        }
    }

    @Override
    protected synchronized Reply handle(Call call) throws Reply, JSONException {
        String route = call.method + " " + call.path;
        if (route.equals("GET /health")) {
            return Reply.json(200, new JSONObject().put("status", "ok").put("device_id", DEVICE_ID).put("firmware", firmware));
        }
        if (route.equals("GET " + path("telemetry"))) return Reply.json(200, telemetry());
        if (route.equals("POST " + path("obd/release"))) {
            requireKey(call);
            int seconds = Math.max(5, call.json().optInt("seconds", 60));
            releasedUntil = System.currentTimeMillis() + seconds * 1000L;
            return Reply.json(200, new JSONObject().put("granted", true).put("seconds", seconds)
                    .put("reason", "设备已让出总线 " + seconds + " 秒"));
        }
        if (route.equals("POST " + path("startup-animation"))) {
            requireKey(call);
            return startupAnimation(call);
        }
        if (call.path.startsWith(path("wearable/"))) {
            requireKey(call);
            return wearable(call.method + " " + call.path.substring(path("wearable/").length()), call);
        }
        if (route.equals("POST " + path("obd/acquire"))) {
            requireKey(call);
            releasedUntil = 0;
            return Reply.json(200, new JSONObject().put("acquired", true).put("reason", "设备已收回总线"));
        }
        throw Reply.error(404, "not_found", call.path);
    }

    private final java.util.Map<String, java.util.List<JSONObject>> samples = new java.util.HashMap<>();

    /** The samples accepted so far for a metric (heart_rate, blood_oxygen or stress), in order. */
    public synchronized java.util.List<JSONObject> samples(String metric) {
        return new java.util.ArrayList<>(samples.getOrDefault(metric, new java.util.ArrayList<>()));
    }

    private JSONObject latest(String metric) {
        java.util.List<JSONObject> list = samples.get(metric);
        return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private JSONObject strategy = command("regular", 30, true, true, true, "applied", "app");
    private int revision;

    private JSONObject command(String profile, int minutes, boolean heart, boolean oxygen, boolean stress,
                               String status, String source) {
        try {
            return new JSONObject().put("command_id", "cmd-" + (++revision)).put("revision", revision)
                .put("profile", profile).put("regular_interval_minutes", minutes)
                .put("requested_metrics", new JSONObject().put("heart_rate", heart).put("blood_oxygen", oxygen)
                        .put("stress", stress))
                .put("status", status).put("source", source).put("updated_at_ms", System.currentTimeMillis())
                .put("ack_detail", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The instrument asks for a strategy: a new pending command. */
    public synchronized void instrumentCommand(String profile, boolean heart, boolean oxygen, boolean stress)
            throws JSONException {
        strategy = command(profile, strategy.getInt("regular_interval_minutes"), heart, oxygen, stress,
                "pending", "instrument");
    }

    /** The current strategy command, with the status the app last acknowledged. */
    public synchronized JSONObject strategy() throws JSONException {
        return new JSONObject(strategy.toString());
    }

    private Reply wearable(String route, Call call) throws Reply, JSONException {
        if (route.equals("GET measurement-strategy")) return Reply.json(200, strategy);
        if (route.equals("PUT measurement-strategy")) {
            JSONObject body = call.json();
            JSONObject metrics = body.optJSONObject("requested_metrics");
            strategy = command(body.optString("profile", strategy.getString("profile")),
                    body.optInt("regular_interval_minutes", strategy.getInt("regular_interval_minutes")),
                    metrics == null || metrics.optBoolean("heart_rate"), metrics == null || metrics.optBoolean("blood_oxygen"),
                    metrics == null || metrics.optBoolean("stress"), "pending", "app");
            return Reply.json(200, strategy);
        }
        if (route.equals("POST measurement-strategy/ack")) {
            JSONObject ack = call.json();
            if (!ack.optString("command_id").equals(strategy.getString("command_id"))) {
                throw Reply.json(409, "{\"detail\":\"command superseded\"}");
            }
            strategy.put("status", ack.getString("status")).put("ack_detail", ack.optString("detail"));
            return Reply.json(200, strategy);
        }
        if (route.equals("GET heart-rate/latest")) {
            JSONObject last = latest("heart_rate");
            if (last == null) throw Reply.json(404, "{\"detail\":\"no heart rate yet\"}");
            return Reply.json(200, last);
        }
        if (route.equals("GET vitals/latest")) {
            return Reply.json(200, new JSONObject().putOpt("blood_oxygen", latest("blood_oxygen"))
                    .putOpt("stress", latest("stress")));
        }
        boolean heart = route.equals("POST heart-rate/samples");
        if (!heart && !route.equals("POST vitals/samples")) throw Reply.error(404, "not_found", call.path);
        JSONObject sample = call.json();
        String metric = heart ? "heart_rate" : sample.optString("type");
        JSONObject last = latest(metric);
        if (last != null && sample.optLong("sequence") <= last.optLong("sequence")) {
            throw Reply.json(409, "{\"detail\":\"sequence is stale\"}");
        }
        samples.computeIfAbsent(metric, k -> new java.util.ArrayList<>()).add(sample);
        return Reply.json(202, new JSONObject().put("valid", true).put(heart ? "bpm" : "value",
                sample.optInt(heart ? "bpm" : "value")));
    }

    /** Checks the TSA2 header against the content: frame count, frame size and total length. */
    private Reply startupAnimation(Call call) throws Reply {
        if (!"application/x-tachometer-startup-animation-rgb565-v2".equals(call.exchange.getRequestHeaders().getFirst("Content-Type"))) {
            throw Reply.json(415, "{\"detail\":\"unsupported content type\"}");
        }
        byte[] body = call.body;
        java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(body).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        if (body.length < 32 || body[0] != 'T' || body[1] != 'S' || body[2] != 'A' || body[3] != '2') {
            throw Reply.json(422, "{\"detail\":\"not a TSA2 stream\"}");
        }
        int width = header.getShort(6) & 0xFFFF;
        int height = header.getShort(8) & 0xFFFF;
        int frames = header.getShort(12) & 0xFFFF;
        long frameBytes = header.getInt(20) & 0xFFFFFFFFL;
        long payload = header.getInt(24) & 0xFFFFFFFFL;
        if (width == 0 || width > 466 || height == 0 || height > 466 || frameBytes != (long) width * height * 2
                || payload != frames * (4 + frameBytes) || body.length != 32 + payload) {
            throw Reply.json(422, "{\"detail\":\"header does not match the content\"}");
        }
        startupHeader = java.util.Arrays.copyOf(body, 32);
        return Reply.json(200, "{\"accepted\":true,\"frames\":" + frames + "}");
    }

    /** The snapshot the device publishes; while it has yielded the bus it reads nothing. */
    private JSONObject telemetry() throws JSONException {
        JSONObject out = new JSONObject().put("sequence", ++sequence)
                .put("timestamp_us", (System.nanoTime() - startedAt) / 1000).put("age_ms", 0).put("source", 2);
        if (System.currentTimeMillis() < releasedUntil) return out.put("valid_mask", 0);
        Elm327AdapterStandIn.Car.Frame f = Elm327AdapterStandIn.Car.at((System.nanoTime() - startedAt) / 1e9);
        out.put("speed_kph", Math.round(f.speed)).put("rpm", Math.round(f.rpm)).put("gear", f.gearCode())
                .put("coolant_temp_c", Math.round(f.coolant)).put("engine_load_percent", Math.round(f.load))
                .put("throttle_position_percent", Math.round(f.throttle)).put("fuel_level_percent", Math.round(f.fuel))
                .put("battery_voltage_v", Math.round(f.volts * 100) / 100.0);
        long mask = 0;
        for (String key : new String[]{"speed_kph", "rpm", "gear", "coolant_temp_c", "engine_load_percent",
                "throttle_position_percent", "fuel_level_percent", "battery_voltage_v"}) {
            mask |= ChannelContractAccess.maskOf(key);
        }
        return out.put("valid_mask", mask);
    }

    private synchronized Reply otaCall(Call call) throws Reply, JSONException {
        requireKey(call);
        if (call.method.equals("POST") && call.path.equals(path("ota/install"))) {
            if (step >= 0 && step < PHASES.length - 1) throw Reply.json(409, "{\"detail\":\"install busy\"}");
            if (firmwareSource == null) throw Reply.json(409, "{\"detail\":\"no firmware to install\"}");
            target = firmwareSource.latest();
            step = 0;
            return new Reply(202, "application/json", "{}");
        }
        if (!call.method.equals("GET") || !call.path.equals(path("ota/status"))) throw Reply.error(404, "not_found", call.path);
        JSONObject check = new JSONObject();
        if (step < 0) {
            check.put("state", "idle").put("phase", "idle").put("busy", false).put("percent", 0).put("error", 0);
        } else if (failInstall && step >= 2) {
            failInstall = false;
            step = -1;
            check.put("state", "failed").put("phase", "failed").put("busy", false).put("percent", 40).put("error", 3);
        } else {
            String phase = PHASES[step];
            boolean done = phase.equals("complete");
            if (done) firmware = target;
            check.put("state", done ? "ready_to_reboot" : "running").put("phase", phase).put("busy", !done)
                    .put("percent", done ? 100 : step * 25).put("error", 0).put("target_version", target);
            // Each status read moves the install one phase on.
            step = done ? -1 : step + 1;
        }
        return Reply.json(200, new JSONObject().put("current_version", firmware).put("chip", "esp32s3")
                .put("device_check", check));
    }
}
