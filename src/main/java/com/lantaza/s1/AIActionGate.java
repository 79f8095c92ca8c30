package com.lantaza.s1;

import java.util.List;

/**
 * Decides whether an AI-proposed action may run right now: the action must be
 * in the catalog, every requirement of its spec must hold in the current
 * {@link Context}, and the call's arguments must match the spec.
 *
 * Pure Java, no android.* imports. Reason strings are the user-facing text.
 */
final class AIActionGate {

    private AIActionGate() {
    }

    // ─────────────────────────────────────────────────────────────────────
    // Rejection codes — stable strings, machine-matchable in tests
    // ─────────────────────────────────────────────────────────────────────

    static final String CODE_UNKNOWN_ACTION = "unknown_action";
    /**
     * Codes are compared by value elsewhere; AIActionLog.outcomeText switches on unknown_action,
     * not_connected and not_recording, so renaming one changes how logged rows are labelled.
     */
    static final String CODE_BAD_ARG = "bad_arg";
    static final String CODE_MISSING_ARG = "missing_arg";
    static final String CODE_NOT_CONNECTED = "not_connected";
    static final String CODE_VEHICLE_MOVING = "vehicle_moving";
    static final String CODE_MISSING_CONSENT = "missing_consent_a5";
    static final String CODE_NOT_RECORDING = "not_recording";
    static final String CODE_NO_SAVED_LAYOUT = "no_saved_layout";

    // ─────────────────────────────────────────────────────────────────────
    // Requirement tokens a spec may list in its requires
    // ─────────────────────────────────────────────────────────────────────

    static final String REQUIRE_OBD = "obdConnected";
    static final String REQUIRE_STOPPED = "vehicleStopped";
    static final String REQUIRE_A5 = "consentA5";
    static final String REQUIRE_RECORDING = "recording";
    static final String REQUIRE_SAVED_LAYOUT = "savedLayoutExists";

    /** The creep-speed cap: actions that require a stopped vehicle are only allowed at or below this. */
    static final double SPEED_LIMIT_KPH = 4.0;

    // ─────────────────────────────────────────────────────────────────────
    // Result object
    // ─────────────────────────────────────────────────────────────────────

    static final class Verdict {
        final boolean allowed;
        final String code;    // machine code, "" when allowed
        final String reason;  // Chinese user-facing sentence, "" when allowed

        private Verdict(boolean allowed, String code, String reason) {
            this.allowed = allowed;
            this.code = code;
            this.reason = reason;
        }

        /**
         * Empty strings rather than null, so callers can print or compare code and reason without
         * null checks.
         */
        static Verdict allow() {
            return new Verdict(true, "", "");
        }

        static Verdict reject(String code, String reason) {
            return new Verdict(false, code, reason);
        }

        boolean isAllowed() {
            return allowed;
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // Context — live facts the gate checks requirements against
    // ─────────────────────────────────────────────────────────────────────

    /**
     * The facts of the moment. Host code maps its own state into this bag —
     * the gate never touches Android types.
     */
    static final class Context {
        boolean obdConnected;
        boolean consentA5;
        boolean recording;
        boolean savedLayoutExists;

        /** null = speed unknown — fails the stop requirement closed. */
        Double speedKph;

        /**
         * Java defaults leave every flag false and speedKph null, so a fresh Context fails every
         * requirement token.
         */
        Context() {
        }

        /** Fail-closed starting point: nothing connected, nothing consented, speed unknown. */
        static Context disconnected() {
            return new Context();
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // checkPreconditions — requirements only
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Evaluates only the spec's {@code requires} list, in order, stopping at
     * the first failure. Needs no arguments.
     */
    static Verdict checkPreconditions(AIActionCatalog.Spec spec, Context ctx) {
        if (spec == null) {
            return Verdict.reject(CODE_UNKNOWN_ACTION, "这个动作不在当前版本的清单里。");
        }
        // A null context is the all-false default, so any listed requirement rejects; a spec with
        // an empty requires list is still allowed.
        Context context = ctx == null ? new Context() : ctx;
        for (String requirement : spec.requires) {
            Verdict verdict = checkOne(requirement, context);
            if (!verdict.isAllowed()) {
                return verdict;
            }
        }
        return Verdict.allow();
    }

    /**
     * Each branch calls equals on the constant, so a null token falls through to the
     * unknown-requirement rejection instead of throwing.
     */
    static Verdict checkOne(String requirement, Context ctx) {
        if (REQUIRE_OBD.equals(requirement)) {
            if (!ctx.obdConnected) {
                return Verdict.reject(CODE_NOT_CONNECTED,
                        "适配器没有连上，这条命令发不出去。先到「连接管理」连上适配器。");
            }
            return Verdict.allow();
        }
        if (REQUIRE_STOPPED.equals(requirement)) {
            Double kph = ctx.speedKph;
            // Unknown speed == do not act: we cannot prove the car is stopped.
            if (kph == null) {
                return Verdict.reject(CODE_VEHICLE_MOVING,
                        "现在读不到车速，判断不了车是不是停着，所以不做需要停车的操作。");
            }
            // Strictly greater: exactly 4.0 km/h passes and 4.01 rejects. The message rounds the
            // speed, so 6.6 is shown as 7.
            if (kph > SPEED_LIMIT_KPH) {
                return Verdict.reject(CODE_VEHICLE_MOVING,
                        "车速 " + Math.round(kph) + " km/h，超过 "
                                + (int) SPEED_LIMIT_KPH + " km/h 的上限。停车后再试。");
            }
            return Verdict.allow();
        }
        if (REQUIRE_A5.equals(requirement)) {
            if (!ctx.consentA5) {
                return Verdict.reject(CODE_MISSING_CONSENT,
                        "还没有开启「AI 解析专有报文」授权（A5）。这个动作会读到厂商私有数据，"
                                + "需要先在授权节点里打开。");
            }
            return Verdict.allow();
        }
        if (REQUIRE_RECORDING.equals(requirement)) {
            if (!ctx.recording) {
                return Verdict.reject(CODE_NOT_RECORDING, "现在没有正在进行的录制。");
            }
            return Verdict.allow();
        }
        if (REQUIRE_SAVED_LAYOUT.equals(requirement)) {
            if (!ctx.savedLayoutExists) {
                return Verdict.reject(CODE_NO_SAVED_LAYOUT, "还没有保存过皮肤。");
            }
            return Verdict.allow();
        }
        // Unknown requirement token: fail closed so a catalog typo can never
        // silently turn into "always allowed".
        return Verdict.reject(CODE_UNKNOWN_ACTION,
                "前置条件「" + requirement + "」本版本不认识。");
    }

    // ─────────────────────────────────────────────────────────────────────
    // check — full check before execution
    // ─────────────────────────────────────────────────────────────────────

    /**
     * The gate proper: name membership first ({@code spec} is null for an
     * unknown name), then preconditions, then arguments. Any failure rejects
     * before the action runs.
     */
    static Verdict check(AIActionCatalog.Spec spec, AIActionCatalog.Call call, Context ctx) {
        // Layer 1 — name membership.
        if (spec == null) {
            return Verdict.reject(CODE_UNKNOWN_ACTION,
                    "动作名不在清单里。可用的动作见上报清单，名字必须一字不差。");
        }

        // Layer 2 — preconditions.
        Verdict preconditions = checkPreconditions(spec, ctx);
        // Preconditions run before argument checks, so a call that cannot run in the current state
        // reports the state, not its arguments.
        if (!preconditions.isAllowed()) {
            return preconditions;
        }

        // Layer 3 — argument validation.
        if (call == null) {
            // A null call rejects even when the spec declares no args at all.
            return Verdict.reject(CODE_MISSING_ARG, "没有收到调用参数。");
        }
        // No unknown args: a call may only carry args the spec declares.
        for (String key : call.args.keySet()) {
            // The extra-key scan runs first, so an undeclared key rejects even when every required
            // arg is present.
            if (spec.arg(key) == null) {
                return Verdict.reject(CODE_BAD_ARG,
                        "动作 " + spec.name + " 没有参数「" + key + "」。");
            }
        }
        for (AIActionCatalog.Arg argSpec : spec.args) {
            String value = call.arg(argSpec.name);
            // An empty value counts as absent, so a required arg sent as "" is reported missing.
            // Whitespace-only is not empty and goes on to checkValue.
            if (value.isEmpty()) {
                if (argSpec.required) {
                    return Verdict.reject(CODE_MISSING_ARG,
                            "动作 " + spec.name + " 缺少参数「" + argSpec.name + "」。");
                }
                continue; // optional and absent — fine
            }
            Verdict valueVerdict = checkValue(argSpec, value);
            if (!valueVerdict.isAllowed()) {
                return valueVerdict;
            }
        }
        return Verdict.allow();
    }

    private static Verdict checkValue(AIActionCatalog.Arg argSpec, String value) {
        if ("choice".equals(argSpec.type)) {
            for (String option : argSpec.options) {
                // The match trims and ignores case, but the rejection message echoes the raw
                // value.
                if (option.equalsIgnoreCase(value.trim())) {
                    return Verdict.allow();
                }
            }
            return Verdict.reject(CODE_BAD_ARG,
                    "参数「" + argSpec.name + "」只能是 " + join(argSpec.options)
                            + "，收到的是「" + value + "」。");
        }
        if ("integer".equals(argSpec.type)) {
            try {
                // Only int range parses: "-3" and "+5" pass, while "5.0" and "2147483648" reject.
                Integer.parseInt(value.trim());
                return Verdict.allow();
            } catch (NumberFormatException error) {
                return Verdict.reject(CODE_BAD_ARG,
                        "参数「" + argSpec.name + "」要整数，收到的是「" + value + "」。");
            }
        }
        // Any other type: any non-empty value passes.
        return Verdict.allow();
    }

    /**
     * Normalizes an argument for execution: trims; for a "choice" arg the
     * canonical option spelling is returned (so "FL" passes as "fl"). Returns
     * the trimmed value for other types. Call only after {@link #check}
     * allowed the call.
     */
    static String normalize(AIActionCatalog.Arg argSpec, String value) {
        // With a null spec the value comes back untrimmed; a null value always becomes "".
        if (argSpec == null || value == null) {
            return value == null ? "" : value;
        }
        String trimmed = value.trim();
        if ("choice".equals(argSpec.type)) {
            for (String option : argSpec.options) {
                if (option.equalsIgnoreCase(trimmed)) {
                    // The catalog's spelling is returned. If options differ only by case, the
                    // first one in list order wins.
                    return option;
                }
            }
        }
        return trimmed;
    }

    /**
     * Example: ["fl","fr"] gives "fl / fr"; an empty list gives "".
     */
    private static String join(List<String> items) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(" / ");
            }
            sb.append(items.get(i));
        }
        return sb.toString();
    }
}
