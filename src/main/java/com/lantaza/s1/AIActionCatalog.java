/*
 * Holds the fixed, ordered list of actions a model may ask the app to run, and turns that list
 * into a JSON array through wireJson. Each entry records a risk label, the names of states that
 * must hold before it runs, and the shape of its arguments. The lookup methods spec, known and
 * names all match on the exact trimmed name, and needsConfirmation and permissionShort both read
 * the same risk label. Call carries one requested invocation and Outcome carries its result; both
 * replace null strings with empty strings, so readers never need null checks.
 */
package com.lantaza.s1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Agent 的动作目录——模型能让 App 执行的动作。
 *
 * 每个动作带风险标签（决定要不要用户确认）、前置状态（requires）和参数形状（args）。
 */
final class AIActionCatalog {

    /**
     * Risk label for actions that only change what the app shows. needsConfirmation is false for
     * it, and permissionShort gives it the model-acts-alone text.
     */
    static final String RISK_UI = "ui";
    /** 只读车辆数据（故障码、PID 等）。 */
    static final String RISK_VEHICLE_READ = "vehicleRead";
    /** 改数据源配置，需人工确认。 */
    static final String RISK_DATA_CONFIG = "dataConfig";
    /** 改 ECU 可写字段，需人工确认。 */
    static final String RISK_VEHICLE_WRITE = "vehicleWrite";

    /**
     * One named parameter of an action: its wire type (one of the three constants below), whether
     * it is required, a hint for the model, and for choice arguments the closed set of allowed
     * values.
     */
    static final class Arg {
        static final String STRING = "string";
        static final String INTEGER = "integer";
        /** 封闭集合，取值只能在 options 里。 */
        static final String CHOICE = "choice";

        final String name;
        final String type;
        final boolean required;
        final String hint;
        final List<String> options;

        Arg(String name, String type, boolean required, String hint, String... options) {
            this.name = name;
            this.type = type;
            this.required = required;
            // Hint is never null, so wireJson always has a string to quote.
            this.hint = hint == null ? "" : hint;
            // A null or empty varargs array becomes an empty list, and wireJson then leaves out
            // the "options" key for this argument.
            this.options = options == null || options.length == 0
                    ? Collections.<String>emptyList()
                    : Collections.unmodifiableList(Arrays.asList(options));
        }

        /**
         * The six factories pair each type with required (text, integer, choice) or not required
         * (the optional variants). Only the two choice factories pass options through.
         */
        static Arg text(String name, String hint) {
            return new Arg(name, STRING, true, hint);
        }

        static Arg integer(String name, String hint) {
            return new Arg(name, INTEGER, true, hint);
        }

        static Arg choice(String name, String hint, String... options) {
            return new Arg(name, CHOICE, true, hint, options);
        }

        static Arg optionalText(String name, String hint) {
            return new Arg(name, STRING, false, hint);
        }

        static Arg optionalInteger(String name, String hint) {
            return new Arg(name, INTEGER, false, hint);
        }

        static Arg optionalChoice(String name, String hint, String... options) {
            return new Arg(name, CHOICE, false, hint, options);
        }
    }

    /**
     * One catalog entry. name is the key that spec() matches and that wireJson emits. requires
     * holds state names such as "obdConnected", "recording" or "consentA5"; this class only stores
     * them and never checks them.
     */
    static final class Spec {
        final String name;
        final String title;
        final String summary;
        /** 风险标签，决定是否需要用户确认。 */
        final String risk;
        final List<String> requires;
        final List<Arg> args;

        Spec(String name, String title, String summary, String risk, List<String> requires, Arg... args) {
            this.name = name;
            this.title = title;
            this.summary = summary;
            this.risk = risk;
            // A null list becomes empty. A non-null list is wrapped as an unmodifiable view, not
            // copied, so the passed list still backs it.
            this.requires = requires == null ? Collections.<String>emptyList()
                    : Collections.unmodifiableList(requires);
            this.args = args == null || args.length == 0
                    ? Collections.<Arg>emptyList()
                    : Collections.unmodifiableList(Arrays.asList(args));
        }

        /**
         * Only dataConfig and vehicleWrite return true. UI and vehicleRead actions, and any other
         * label, need no confirmation: pid.register (dataConfig) gives true, while pid.probe
         * (vehicleRead) gives false even though it requires consentA5.
         */
        boolean needsConfirmation() {
            return RISK_VEHICLE_WRITE.equals(risk) || RISK_DATA_CONFIG.equals(risk);
        }

        /**
         * Linear, case-sensitive search over this action's args. It returns null when there is no
         * match, e.g. arg("scope") on ui.set_theme.
         */
        Arg arg(String name) {
            for (Arg arg : args) {
                if (arg.name.equals(name)) return arg;
            }
            return null;
        }
    }

    /**
     * The list order here is the order of names() and of the objects in wireJson. Titles,
     * summaries and hints are emitted as they stand, so their text is exactly what the JSON
     * consumer reads.
     */
    private static final List<Spec> AVAILABLE = Collections.unmodifiableList(Arrays.asList(
            new Spec("ui.open_page",
                    "跳转页面",
                    "把用户带到某个页面。用于「先去看故障码」「先去把授权打开」这类引导，不读取任何数据。",
                    RISK_UI, null,
                    Arg.choice("page", "目标页面：一级栏 5 个 + 二级页",
                            "dashboard", "ecosystem", "ai", "toolbox", "mine",
                            "telemetry", "diagnostics", "recording", "permissions", "connection")),
            new Spec("ui.set_theme",
                    "切换主题",
                    "切换深色 / 浅色 / 跟随系统。纯外观，不改车辆，可随时再切回。",
                    RISK_UI, null,
                    Arg.choice("mode", "system 跟随系统，dark 深色，light 浅色",
                            "system", "dark", "light")),
            new Spec("ui.start_capture",
                    "开始录制",
                    "开始记录当前数据流。需要已连接适配器，否则录出来是空文件。",
                    RISK_UI, Arrays.asList("obdConnected")),
            new Spec("ui.stop_capture",
                    "停止录制",
                    "停止记录并落盘。没有正在进行的录制时会被拒绝——这个按钮不会凭空创建文件。",
                    RISK_UI, Arrays.asList("recording")),
            new Spec("vehicle.read_dtc",
                    "读故障码",
                    "读当前故障码（Mode 03）。只读，不清码、不改任何状态。",
                    RISK_VEHICLE_READ, Arrays.asList("obdConnected")),
            new Spec("vehicle.read_vin",
                    "读车架号",
                    "读 VIN 并返回**脱敏后**的号码（首尾各 3 位）。明文 VIN 不出本机。",
                    RISK_VEHICLE_READ, Arrays.asList("obdConnected")),
            new Spec("vehicle.read_readiness",
                    "读排放就绪状态",
                    "读 Mode 01 PID 01：故障灯状态、已就绪/未就绪的监测项数量。只读。",
                    RISK_VEHICLE_READ, Arrays.asList("obdConnected")),
            new Spec("pid.scan_modules",
                    "扫在线模块",
                    "问一遍总线上谁在线。可选参数 scope：quick（法规段+厂商常见段，约 40 秒）/ deep11（0x700–0x7FF 全段，约 141 秒）/ deep29（29 位 18DAxxF1，约 142 秒，商用车与部分新平台用）。不传则按动力类型取默认：纯电 deep11、其余 quick。只在需要知道「这台车有哪些模块」时用。",
                    RISK_VEHICLE_READ, Arrays.asList("obdConnected"),
                    Arg.optionalChoice("scope", "扫描范围，不传按动力类型取默认", "quick", "deep11", "deep29")),
            new Spec("pid.read_supported",
                    "读支持的 PID",
                    "读发动机（7E0）支持的 Mode 01 PID 列表与数量。只读。",
                    RISK_VEHICLE_READ, Arrays.asList("obdConnected")),
            new Spec("pid.probe",
                    "探测标识符",
                    "向某个模块试探一组标识符，**只回报证据**（原始应答、是不是肯定应答、被拒的原因），不写进库、不改变任何配置。一次最多 8 条。identifiers 写成 `0C,0D,05`（Mode 01 一字节）或 `F190,F187`（配 service=22）。",
                    RISK_VEHICLE_READ, Arrays.asList("obdConnected", "consentA5"),
                    Arg.text("identifiers", "一到八个标识符，逗号分隔。Mode 01 一字节（0C），22 两字节（F190）"),
                    Arg.optionalChoice("module", "发往哪个模块，默认 7E0",
                            "7E0", "7E1", "7E2", "7E3", "7E4", "7E5", "7E6", "7E7"),
                    Arg.optionalChoice("service", "服务号，默认 01。查私有 DID 用 22",
                            "01", "22", "09")),
            new Spec("pid.verify",
                    "回读自检",
                    "真发一次命令，按库里的公式解码，把结果记成「已核实」。只有拿到肯定应答并且能解出数才算过；链路不通会如实报没验证，不会记成通过。**它只证明「能解出数」，证明不了「这个数就是它声称的含义」** —— 那要用 pid.correlate。",
                    RISK_VEHICLE_READ, Arrays.asList("obdConnected"),
                    Arg.text("command", "库里已有的命令，如 010C / 22F190")),
            new Spec("pid.register",
                    "写入数据源定义",
                    "把一条命令记成某个通道的数据源，之后轮询会去问它并解成物理值。**只能落在已有通道上**（这台车 38 个通道），不能造新字段。写完会自动回读一次让你看解出来的值。车速通道不允许由 AI 改 —— 那是行车锁的唯一判据。",
                    RISK_DATA_CONFIG, Arrays.asList("consentA5"),
                    Arg.text("identifier", "标识符：Mode 01 一字节如 0C，22 两字节如 F190"),
                    Arg.text("channel", "目标通道的 jsonKey，如 coolant_temp_c / oil_temp_c"),
                    Arg.optionalChoice("service", "服务号，默认 01", "01", "22"),
                    Arg.optionalChoice("module", "发往哪个模块，默认 7E0",
                            "7E0", "7E1", "7E2", "7E3", "7E4", "7E5", "7E6", "7E7"),
                    Arg.optionalText("label", "显示名，16 字以内。不填用通道名"),
                    Arg.optionalInteger("byteCount", "数据字节数 1–4，默认 2"),
                    Arg.optionalInteger("dataOffset", "数据区之前还有几字节，默认 0。62 F1 90 00 <data> 填 1"),
                    Arg.optionalText("scale", "比例，默认 1。物理值 = raw × scale + offset"),
                    Arg.optionalText("offset", "偏移，默认 0"),
                    Arg.optionalInteger("digits", "小数位 0–3，默认 0")),
            new Spec("pid.correlate",
                    "多轮采样验含义",
                    "同一条命令连采几轮，同时采一条已知真值的参考，用「变不变、怎么变」判断这个数到底是不是它声称的物理量。**这是唯一能证明含义的动作** —— 单次回读只能证明通路。不给 reference 时自动选：同通道内置源优先（最强），其次同族通道。车要动起来才有信息量：怠速时水温和油温本来就恒定，采出来只会是「读数不动」。",
                    RISK_VEHICLE_READ, Arrays.asList("obdConnected", "consentA5"),
                    Arg.text("command", "要验的命令，如 0105 / 22F1A0"),
                    Arg.optionalText("reference", "参考：通道 jsonKey（coolant_temp_c）或命令（0105）。不填自动选"),
                    Arg.optionalInteger("rounds", "采样轮数 3–8，默认 4"),
                    Arg.optionalText("interval", "两轮之间隔几秒 0.5–5，默认 1.2")),
            new Spec("pid.identify",
                    "辨认这段字节是什么",
                    "发一次命令拿到回帧，交给模型判断它最可能属于哪个通道，回 1–3 个候选与置信度。**只给候选：不写库、不改任何配置。** 它只有一帧静态字节，看不到随时间怎么变，所以置信度只是推测。要落库用 pid.register（需人工确认），要证含义用 pid.correlate。",
                    RISK_VEHICLE_READ, Arrays.asList("obdConnected", "consentA5"),
                    Arg.text("command", "要辨认的命令，如 22F1A0 / 0105"),
                    Arg.optionalChoice("module", "命令发往哪个模块，默认 7E0",
                            "7E0", "7E1", "7E2", "7E3", "7E4", "7E5", "7E6", "7E7"))
    ));

    /**
     * Static holder only; nothing creates instances.
     */
    private AIActionCatalog() {}

    /**
     * Returns the shared unmodifiable list itself, so callers cannot add or remove entries.
     */
    static List<Spec> available() {
        return AVAILABLE;
    }

    static Spec spec(String name) {
        // Null becomes "", which matches no entry. Whitespace is trimmed but case is kept: "
        // ui.set_theme " finds the entry, while "UI.SET_THEME" returns null.
        String n = name == null ? "" : name.trim();
        for (Spec spec : AVAILABLE) {
            if (spec.name.equals(n)) return spec;
        }
        return null;
    }

    static List<String> names() {
        // Builds a fresh list in catalog order, so changes the caller makes to it do not reach the
        // catalog.
        List<String> out = new ArrayList<>(AVAILABLE.size());
        for (Spec spec : AVAILABLE) out.add(spec.name);
        return out;
    }

    static String wireJson() {
        // Builds the JSON by hand. Each Spec becomes one object, a comma goes before every element
        // except the first at each level, and string values pass through LiveTelemetryBatch.quote.
        StringBuilder out = new StringBuilder(1024).append('[');
        for (int i = 0; i < AVAILABLE.size(); i++) {
            Spec spec = AVAILABLE.get(i);
            if (i > 0) out.append(',');
            out.append("{\"name\":").append(LiveTelemetryBatch.quote(spec.name))
                    .append(",\"title\":").append(LiveTelemetryBatch.quote(spec.title))
                    .append(",\"summary\":").append(LiveTelemetryBatch.quote(spec.summary))
                    .append(",\"risk\":").append(LiveTelemetryBatch.quote(spec.risk))
                    .append(",\"confirm\":").append(spec.needsConfirmation());
            // The "args" key appears only for actions that take arguments, so ui.start_capture,
            // ui.stop_capture and the plain read actions emit objects without it.
            if (!spec.args.isEmpty()) {
                out.append(",\"args\":[");
                for (int j = 0; j < spec.args.size(); j++) {
                    Arg arg = spec.args.get(j);
                    if (j > 0) out.append(',');
                    out.append("{\"name\":").append(LiveTelemetryBatch.quote(arg.name))
                            .append(",\"type\":").append(LiveTelemetryBatch.quote(arg.type))
                            .append(",\"required\":").append(arg.required)
                            .append(",\"hint\":").append(LiveTelemetryBatch.quote(arg.hint));
                    // In this catalog only choice arguments carry options, so text and integer
                    // arguments come out with no "options" key.
                    if (!arg.options.isEmpty()) {
                        out.append(",\"options\":[");
                        for (int k = 0; k < arg.options.size(); k++) {
                            if (k > 0) out.append(',');
                            out.append(LiveTelemetryBatch.quote(arg.options.get(k)));
                        }
                        out.append(']');
                    }
                    out.append('}');
                }
                out.append(']');
            }
            out.append('}');
        }
        return out.append(']').toString();
    }

    static int wireCount() {
        // Equals the number of objects in the wireJson array, fourteen with the entries above.
        return AVAILABLE.size();
    }

    static boolean known(String name) {
        // Uses the same trim and case rules as spec(), so " pid.probe " counts as known and
        // "PID.PROBE" does not.
        return spec(name) != null;
    }

    /** 把 risk 标签译成给用户看的权限短文案。 */
    static String permissionShort(String risk) {
        // Maps each risk label to a short text. vehicleRead gets the needs-a-connection text.
        // dataConfig and vehicleWrite share the manual-confirmation text, matching the two labels
        // for which needsConfirmation is true. Null or any other label falls through to the
        // unknown text.
        if (RISK_UI.equals(risk)) return "模型自主";
        if (RISK_VEHICLE_READ.equals(risk)) return "需连接";
        if (RISK_DATA_CONFIG.equals(risk)) return "人工确认";
        if (RISK_VEHICLE_WRITE.equals(risk)) return "人工确认";
        return "未知";
    }

    /** 一个待执行的动作调用。 */
    static final class Call {
        final String id;
        final String name;
        final Map<String, String> args;
        final String reason;

        /**
         * Every null input becomes empty. args is first copied into a LinkedHashMap and then
         * wrapped, so later changes to the caller's map do not show here, and the key order the
         * caller gave is kept.
         */
        Call(String id, String name, Map<String, String> args, String reason) {
            this.id = id == null ? "" : id;
            this.name = name == null ? "" : name;
            this.args = args == null ? Collections.<String, String>emptyMap()
                    : Collections.unmodifiableMap(new LinkedHashMap<>(args));
            this.reason = reason == null ? "" : reason;
        }

        String arg(String key) {
            // A missing key and a null value both come back as "", so a caller cannot tell an
            // absent argument from one given as an empty string.
            String value = args.get(key);
            return value == null ? "" : value;
        }
    }

    /** 一个动作执行完的结果。 */
    static final class Outcome {
        final String id;
        final String name;
        final boolean ok;
        /** 机器可读的失败原因，成功时为空。 */
        final String code;
        final String message;

        /**
         * Null fields become "". For a successful outcome, code is the empty string.
         */
        Outcome(String id, String name, boolean ok, String code, String message) {
            this.id = id == null ? "" : id;
            this.name = name == null ? "" : name;
            this.ok = ok;
            this.code = code == null ? "" : code;
            this.message = message == null ? "" : message;
        }

        /**
         * ok fixes code to "", so a non-empty code only ever comes from fail or from direct
         * construction.
         */
        static Outcome ok(String id, String name, String message) {
            return new Outcome(id, name, true, "", message);
        }

        /**
         * code is the machine-readable reason, and message is the free text beside it. A null code
         * still becomes "", which makes a failure without a code indistinguishable from one with
         * an empty code.
         */
        static Outcome fail(String id, String name, String code, String message) {
            return new Outcome(id, name, false, code, message);
        }
    }

    static String lower(String value) {
        // Trims and lowercases under Locale.US, so the result does not depend on the device
        // locale; under a Turkish locale, by contrast, "I" would not lowercase to "i". A null
        // value gives "", and " Dark " gives "dark".
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }
}
