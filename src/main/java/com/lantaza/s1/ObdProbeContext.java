package com.lantaza.s1;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The AI probe loop's budget and memory: the modules known before it started, each command tried
 * with the summary the model sees, and how many steps are used.
 */
final class ObdProbeContext {
    private final String powertrain;
    private final int maxSteps;
    private int step;
    private final List<JSONObject> modules = new ArrayList<>();
    private final Map<String, String> tried = new LinkedHashMap<>();

    ObdProbeContext(String powertrain, int maxSteps) {
        this.powertrain = powertrain;
        this.maxSteps = Math.max(0, maxSteps);
    }

    /** supportedPids is -1 when unknown. */
    void addModule(String header, boolean online, int supportedPids) {
        try {
            modules.add(new JSONObject().put("header", header).put("online", online)
                    .put("supported_pids", supportedPids));
        } catch (JSONException ignored) {
            // Only a non-finite number can fail here, and none is put.
        }
    }

    boolean outOfBudget() {
        return step >= maxSteps;
    }

    int maxSteps() {
        return maxSteps;
    }

    int step() {
        return step;
    }

    void advanceStep() {
        step++;
    }

    String powertrain() {
        return powertrain;
    }

    boolean hasTried(String header, String command) {
        return tried.containsKey(key(header, command));
    }

    void addAttempt(String header, String command, String summary) {
        tried.put(key(header, command), summary);
    }

    String toJson() {
        JSONArray triedArray = new JSONArray();
        try {
            for (Map.Entry<String, String> entry : tried.entrySet()) {
                String[] parts = entry.getKey().split(" ", 2);
                triedArray.put(new JSONObject().put("header", parts[0]).put("command", parts[1])
                        .put("result", entry.getValue()));
            }
            return new JSONObject().put("modules", new JSONArray(modules)).put("tried", triedArray).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /**
     * What the model is told of a reply: no_answer, nrc_XX for a negative response, or the reply's
     * bytes as plain hex.
     */
    static String summarize(String reply) {
        if (reply == null || Elm327Pid.isNoData(reply)) return "no_answer";
        byte[] bytes = Elm327Response.bytes(reply);
        int[] negative = Elm327Response.negativeResponse(bytes);
        if (negative != null) return String.format(Locale.US, "nrc_%02X", negative[1]);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format(Locale.US, "%02X", b & 0xFF));
        return hex.toString();
    }

    private static String key(String header, String command) {
        return (header == null ? "7E0" : header.toUpperCase(Locale.US)) + " "
                + Elm327Pid.normalize(command);
    }
}
