/*
 * Runs a synchronous probe session in which an AI model picks one adapter command per step, and
 * the loop sends it, records the outcome and reports back. run() first loads the known module map
 * into the shared ObdProbeContext. It then repeatedly asks AIClient for an action built from that
 * context's modules and tried lists, checks the action through ObdProbeAction, sends it with
 * Elm327Session.sendAt and stores the summarized reply, so each answer feeds the next request.
 * Every step goes to Sink.onStep, and each return from the loop is preceded by one Sink.onFinish
 * call.
 */
package com.lantaza.s1;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自主探测循环：每一步向 AI 要一个动作，按动作发命令，把结果记进 [ObdProbeContext]。
 * 动作是否可发由 [ObdProbeAction] 判定。
 *
 * 进度与结束都经回调 Sink 报出。
 */
final class ObdProbeLoop {

    private static final String TAG = "SROBD";

    /** 断链熔断阈值：连续这么多次命令发不出去就先停下（检查适配器与钥匙）。 */
    private static final int MAX_CONSECUTIVE_LINK_ERRORS = 3;
    /** 单条命令超时。 */
    private static final long COMMAND_TIMEOUT_MS = 900L;

    /** 一步的观测。executed()：命令交给了链路（result 非 null）。 */
    static final class Step {
        /**
         * index is read after advanceStep(), so it already counts this step.
         */
        final int index;
        final int maxSteps;
        final String header;
        final String command;
        final String reason;
        /** 非 null = 交给链路了；"link_error" = 没发出去；其余 = 模型可读摘要。 */
        final String result;
        /** 非 null = 没发这条命令的原因。 */
        final String blocked;

        Step(int index, int maxSteps, String header, String command, String reason, String result, String blocked) {
            this.index = index;
            this.maxSteps = maxSteps;
            this.header = header;
            this.command = command;
            this.reason = reason;
            this.result = result;
            this.blocked = blocked;
        }

        /**
         * A link_error result still counts as executed, because the command reached the send call;
         * blocked steps have a null result instead.
         */
        boolean executed() { return result != null; }
        boolean linkError() { return "link_error".equals(result); }
    }

    interface Sink {
        void onStep(Step step);
        void onFinish(String reason);
    }

    private final Context context;
    private final AIClient aiClient;
    private final Elm327Session session;
    private final ObdProbeContext probeContext;
    /**
     * volatile so that a cancel() from another thread is seen by the thread inside run(); it is
     * checked only at the top of each iteration, so an AI request or command already in flight
     * finishes first.
     */
    private volatile boolean cancelled;

    ObdProbeLoop(Context context, AIClient aiClient, Elm327Session session, String powertrain, int maxSteps) {
        this.context = context;
        this.aiClient = aiClient;
        this.session = session;
        this.probeContext = new ObdProbeContext(powertrain, maxSteps);
    }

    void cancel() { cancelled = true; }

    ObdProbeContext probeContext() { return probeContext; }

    /** 同步循环，直到停止、预算用完或出错才返回。moduleMap 是已探得的模块在线情况。 */
    void run(List<Elm327Session.ModuleProbe> moduleMap, Sink sink) {
        // With no sink there is nowhere to report, so nothing is probed and onFinish is never
        // called.
        if (sink == null) return;
        if (moduleMap != null) {
            for (Elm327Session.ModuleProbe m : moduleMap) {
                // A module whose supported-PID count is unknown is passed as -1 rather than null.
                probeContext.addModule(m.requestHeader, m.isOnline,
                        m.supportedPidCount == null ? -1 : m.supportedPidCount);
            }
        }
        int consecutiveLinkErrors = 0;
        while (true) {
            // Cancellation is checked before the budget, so a stop requested when the budget is
            // also spent is reported as a manual stop.
            if (cancelled) { sink.onFinish("已手动停止（第 " + step() + " 步）"); return; }
            if (probeContext.outOfBudget()) {
                sink.onFinish("已用完 " + probeContext.maxSteps() + " 步预算");
                return;
            }

            AIClient.ProbeResult result;
            try {
                // The model receives the full current modules and tried lists on every call, so
                // its choice reflects every attempt recorded so far.
                result = aiClient.requestProbe(context, probeContext.powertrain(), step(), probeContext.maxSteps(),
                        modulesJson(), triedJson());
            } catch (AIClient.Refused refused) {
                sink.onFinish("AI 不可用：" + refused.getMessage());
                return;
            } catch (IOException ioError) {
                sink.onFinish("问 AI 失败：" + ioError.getMessage());
                return;
            }

            if (!result.usable()) {
                // 模型本步无可用答复 → 终止，原因一并带上。
                sink.onFinish("模型没给出可用动作"
                        + (result.detail == null || result.detail.isEmpty() ? "" : "（" + result.detail + "）"));
                return;
            }

            ObdProbeAction action = ObdProbeAction.parse(result.action, result.header, result.argument, result.reason);
            if (action.kind == ObdProbeAction.Kind.STOP) {
                sink.onFinish(action.reason.isEmpty() ? "模型认为可以收工了" : action.reason);
                return;
            }

            if (!action.isUsable()) {
                // 动作不可用：算掉一步再问，预算兜底防卡死。
                probeContext.advanceStep();
                sink.onStep(new Step(step(), probeContext.maxSteps(), action.header, action.command,
                        action.reason, null, action.error));
                continue;
            }

            // Duplicates are matched on the header and command pair, so the same command under a
            // different header is sent again.
            if (probeContext.hasTried(action.header, action.command)) {
                probeContext.advanceStep();
                sink.onStep(new Step(step(), probeContext.maxSteps(), action.header, action.command,
                        action.reason, null, "这条已经试过了"));
                continue;
            }

            // 发命令；回 null 表示链路没发出去。
            String reply = session.sendAt(action.header, action.command, COMMAND_TIMEOUT_MS);
            String summary;
            if (reply == null) {
                summary = "link_error";
            } else {
                summary = ObdProbeContext.summarize(reply);
            }
            // The attempt is recorded before the step advances and before the sink sees it, so the
            // next AI request already lists it as tried; link errors are recorded as well.
            probeContext.addAttempt(action.header, action.command, summary);
            probeContext.advanceStep();
            sink.onStep(new Step(step(), probeContext.maxSteps(), action.header, action.command,
                    action.reason, summary, null));

            // Only back-to-back send failures count: with the limit of 3, link, link, link stops
            // the loop, while link, reply, link leaves the counter at 1. Blocked steps continue
            // before this point and neither raise nor reset it.
            if ("link_error".equals(summary)) {
                consecutiveLinkErrors++;
                if (consecutiveLinkErrors >= MAX_CONSECUTIVE_LINK_ERRORS) {
                    sink.onFinish("链路连续 " + consecutiveLinkErrors + " 条命令发不出去，先停下——检查适配器与钥匙是否 ON。");
                    return;
                }
            } else {
                consecutiveLinkErrors = 0;
            }
        }
    }

    private int step() { return probeContext.step(); }

    /**
     * Serializes the whole context with toJson() and picks out its modules array; if that JSON
     * cannot be parsed, a warning is logged and an empty array is used, so the AI request still
     * goes out.
     */
    private JSONArray modulesJson() {
        JSONArray array = new JSONArray();
        try {
            JSONObject json = new JSONObject(probeContext.toJson());
            JSONArray modules = json.optJSONArray("modules");
            if (modules != null) array = modules;
        } catch (JSONException ignored) {
            Log.w(TAG, "序列化模块失败：" + ignored.getMessage());
        }
        return array;
    }

    /**
     * Same approach as modulesJson but for the tried array; each call serializes the whole context
     * again.
     */
    private JSONArray triedJson() {
        JSONArray array = new JSONArray();
        try {
            JSONObject json = new JSONObject(probeContext.toJson());
            JSONArray tried = json.optJSONArray("tried");
            if (tried != null) array = tried;
        } catch (JSONException ignored) {
            Log.w(TAG, "序列化已试命令失败：" + ignored.getMessage());
        }
        return array;
    }
}
