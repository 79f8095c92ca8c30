/*
 * Runs the adapter start-up sequence through a caller-supplied Sender and records each step's
 * outcome in a NegotiationResult instead of stopping at the first error. The steps always run in
 * the order ATI, ATE0, ATSP0, ATDPN, each with its own read timeout. Each reply passes through
 * lines(), which drops the echo, prompt, SEARCHING and device error lines; containsOk or lastNotOk
 * then picks the answer. A failed step leaves its field at the default and adds a message, and
 * isDegraded reports whether any step failed.
 */
package com.lantaza.s1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * ELM327 协议协商：ATI / ATE0 / ATSP0 / ATDPN 的结果结构化为状态，
 * 不把输出粘成一行当成功。
 */
final class Elm327Protocol {

    /**
     * Default protocol name, also returned by protocolName for any code it does not know.
     */
    static final String UNKNOWN_PROTOCOL = "未识别协议";

    /** 设备错误码不当作应答。 */
    private static final String[] NON_ANSWERS = {
            "NO DATA", "UNABLE TO CONNECT", "CAN ERROR", "BUFFER FULL",
            "BUS ERROR", "BUS INIT: ...ERROR", "ERROR", "?", "STOPPED"
    };

    /** 发包抽象。 */
    interface Sender {
        /**
         * Returns the raw reply text; an IOException is recorded as a step failure by negotiate.
         */
        String send(String command, long readTimeoutMs) throws IOException;
    }

    static final class NegotiationResult {
        /**
         * Stays an empty string when ATI fails; protocolCode likewise stays empty when ATDPN
         * fails.
         */
        String adapterId = "";
        String protocolCode = "";
        String protocolName = UNKNOWN_PROTOCOL;
        /**
         * True only when the ATE0 reply contains a line equal to OK.
         */
        boolean echoOff;
        final List<String> failures = new ArrayList<>();

        boolean isDegraded() { return !failures.isEmpty(); }

        String failuresText() {
            StringBuilder out = new StringBuilder();
            for (String failure : failures) {
                // Failures are joined with a full-width semicolon; the result is empty when there
                // are none.
                if (out.length() > 0) out.append('；');
                out.append(failure);
            }
            return out.toString();
        }
    }

    private Elm327Protocol() {
    }

    /**
     * 结构化协商：ATI → ATE0 → ATSP0 → ATDPN。每步失败记入 failures，
     * 不中断后续步骤。
     */
    static NegotiationResult negotiate(Sender sender) {
        NegotiationResult result = new NegotiationResult();

        try {
            // 取最后一条非 OK 的行作为适配器标识
            String atiRaw = sender.send("ATI", 3000L);
            // For a reply made of the ATI echo, one identification line and a prompt, only the
            // identification line survives lines() and becomes the adapter id.
            String atiStructured = lastNotOk(lines(atiRaw, "ATI"));
            if (atiStructured == null) {
                result.failures.add("ATI 没有有效应答");
            } else {
                result.adapterId = atiStructured;
            }
        } catch (IOException ex) {
            result.failures.add("ATI 失败：" + describe(ex));
        }

        try {
            // ATE0 应答中须含 OK
            String ateRaw = sender.send("ATE0", 1500L);
            List<String> lines = lines(ateRaw, "ATE0");
            // lines() drops an "ATE0" echo line before the OK check.
            result.echoOff = containsOk(lines);
            if (!result.echoOff) result.failures.add("ATE0 未返回 OK");
        } catch (IOException ex) {
            result.failures.add("ATE0 失败：" + describe(ex));
        }

        try {
            // Gets the longest timeout of the four steps; only an OK line is checked and the reply
            // is not stored.
            String spRaw = sender.send("ATSP0", 5000L);
            if (!containsOk(lines(spRaw, "ATSP0"))) {
                result.failures.add("ATSP0 未返回 OK");
            }
        } catch (IOException ex) {
            result.failures.add("ATSP0 失败：" + describe(ex));
        }

        try {
            String dpnRaw = sender.send("ATDPN", 2000L);
            // The last non-OK line is taken as the protocol code and passed to protocolName.
            String protocolCode = lastNotOk(lines(dpnRaw, "ATDPN"));
            if (protocolCode == null) {
                result.failures.add("ATDPN 没有返回协议代号");
            } else {
                result.protocolCode = protocolCode;
                result.protocolName = protocolName(protocolCode);
            }
        } catch (IOException ex) {
            result.failures.add("ATDPN 失败：" + describe(ex));
        }
        return result;
    }

    /** 按 CR/LF 分割响应为逻辑行：去空白、跳过提示符 `>`、SEARCHING、设备非答与命令回显。 */
    static List<String> lines(String response, String echoCommand) {
        // A null reply yields an empty list, which the callers treat as no answer.
        List<String> out = new ArrayList<>();
        if (response == null) return out;
        for (String raw : response.split("[\r\n]")) {
            String line = raw.trim();
            if (line.isEmpty() || ">".equals(line)) continue;
            String upper = line.toUpperCase(Locale.US);
            // A prefix test, so "SEARCHING..." lines are dropped whatever follows.
            if (upper.startsWith("SEARCHING")) continue;
            boolean dropped = false;
            for (String nonAnswer : NON_ANSWERS) {
                if (upper.equals(nonAnswer)) { dropped = true; break; }
            }
            if (dropped) continue;
            // 跳过命令回显
            if (echoCommand != null && upper.equals(echoCommand.toUpperCase(Locale.US))) {
                continue;
            }
            out.add(line);
        }
        return out;
    }

    /** ELM327 ATDPN 协议码表。 */
    static String protocolName(String code) {
        if (code == null) return UNKNOWN_PROTOCOL;
        String normalized = code.trim().toUpperCase(Locale.US);
        if (normalized.isEmpty()) return UNKNOWN_PROTOCOL;
        // 两位且以 A 开头（如 A6）时去掉前缀 A
        if (normalized.length() == 2 && normalized.startsWith("A")) {
            normalized = normalized.substring(1);
        }
        switch (normalized) {
            case "0": return "自动（尚未确定）";
            case "1": return "SAE J1850 PWM";
            case "2": return "SAE J1850 VPW";
            case "3": return "ISO 9141-2";
            case "4": return "ISO 14230-4 KWP（5 baud）";
            case "5": return "ISO 14230-4 KWP（fast）";
            case "6": return "ISO 15765-4 CAN（11 位 / 500 kbaud）";
            case "7": return "ISO 15765-4 CAN（29 位 / 500 kbaud）";
            case "8": return "ISO 15765-4 CAN（11 位 / 250 kbaud）";
            case "9": return "ISO 15765-4 CAN（29 位 / 250 kbaud）";
            case "A": return "SAE J1939 CAN";
            case "B": return "USER1 CAN";
            case "C": return "USER2 CAN";
            default: return UNKNOWN_PROTOCOL;
        }
    }

    static String describe(IOException ex) {
        return ObdCommandQueue.describe(ex);
    }

    private static boolean containsOk(List<String> lines) {
        for (String line : lines) {
            // Case-insensitive whole-line match; "OK" inside a longer line does not count.
            if ("OK".equals(line.toUpperCase(Locale.US))) return true;
        }
        return false;
    }

    private static String lastNotOk(List<String> lines) {
        String last = null;
        for (String line : lines) {
            // OK lines are skipped, so null is returned when nothing else remains.
            if ("OK".equals(line.toUpperCase(Locale.US))) continue;
            last = line;
        }
        return last;
    }
}
