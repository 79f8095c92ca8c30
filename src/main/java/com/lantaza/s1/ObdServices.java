/*
 * Sends read-only standard OBD-II requests over a Link and decodes the replies: adapter AT
 * queries, Mode 09 vehicle information, Mode 06 monitor results and Mode 02 freeze frames. Each
 * read method issues its commands through ask(), which turns an IOException into null. It then
 * hands each raw reply to a static decode method that returns -1, null, an empty string or an
 * empty list when nothing can be extracted, so one missing answer does not stop the other reads.
 * The decoders work on the byte array from ObdDiagnostics.DtcCodec.dataBytes and find the response
 * by its two-byte echo marker through findEcho, which lets header bytes come before it.
 */
package com.lantaza.s1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 标准 OBD-II 服务的"问 + 译"层（Mode 02/06/09 + AT 基础）。
 * -------------------------------------------------------------------------
 * 本类只做**只读**事：Mode 09 车辆信息、Mode 06 监控测试、Mode 02 冻结帧
 * （经 [Link] 接口送命令）、AT 基础（版本/描述/电压/ignition）。
 * 纯译码跟 I/O 解耦，可直接喂样本 reply 译码。
 */
final class ObdServices {

    private ObdServices() {}

    /** 发 AT/OBD 命令的最小接口。 */
    interface Link {
        /**
         * ask() passes false for useAtZ on every call made by this class.
         */
        String send(String command, boolean useAtZ, long timeoutMs) throws java.io.IOException;
    }

    /**
     * Timeout used for every command sent through ask(), AT and OBD alike.
     */
    private static final long DIAG_TIMEOUT_MS = 800L;

    // ── AT 基础 ──────────────────────────────────────────────────────────

    /** 适配器基本信息：版本（ATI）、描述（AT@1）、电压（ATRV）、钥匙（ATIGN）。 */
    static final class AdapterInfo {
        final String version;
        final String description;
        final double voltageV;      // ATRV 电压，未读到为 -1
        final Boolean ignition;     // true=含 ON、false=含 OFF、null=未知
        AdapterInfo(String version, String description, double voltageV, Boolean ignition) {
            this.version = version; this.description = description;
            this.voltageV = voltageV; this.ignition = ignition;
        }
        String voltageText() {
            // The -1 sentinel from decodeVoltage shows as the not-read label; otherwise the value
            // gets one decimal with Locale.US, so the separator is always a dot, e.g. 13.94
            // becomes 13.9 V.
            if (voltageV < 0) return "未读到";
            return String.format(Locale.US, "%.1f V", voltageV);
        }
    }

    /** 读适配器基本信息。读不到的字段留空/未知。 */
    static AdapterInfo readAdapter(Link link) {
        // The four queries run one after another and independently; a failure in one only blanks
        // its own field.
        String ati = ask(link, "ATI");
        String at1 = ask(link, "AT@1");
        String rv = ask(link, "ATRV");
        String ign = ask(link, "ATIGN");
        return new AdapterInfo(clean(ati), clean(at1), decodeVoltage(rv), decodeIgnition(ign));
    }

    /** ATRV → 电压。常见回显 "13.9V" / "12.6"。提不出数返 -1。 */
    static double decodeVoltage(String raw) {
        if (raw == null) return -1;
        StringBuilder digits = new StringBuilder();
        boolean dot = false;
        // Collects the first run of digits with at most one dot and stops at the first other
        // character after it, so leading text is skipped: "ATRV 12.6V" yields 12.6.
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (Character.isDigit(c)) digits.append(c);
            else if (c == '.' && !dot) { digits.append(c); dot = true; }
            else if (digits.length() > 0) break;
        }
        if (digits.length() == 0) return -1;
        try {
            double v = Double.parseDouble(digits.toString());
            return (v > 0 && v < 30) ? v : -1; // 经典车载 12/24V 量级，超界当未读到
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** ATIGN → 钥匙状态。 */
    static Boolean decodeIgnition(String raw) {
        if (raw == null) return null;
        // ON is tested before OFF, so a reply containing both counts as on; a reply with neither,
        // such as "?", stays unknown.
        String u = raw.toUpperCase(Locale.US).trim();
        if (u.contains("ON")) return true;
        if (u.contains("OFF")) return false;
        return null;
    }

    // ── Mode 09 车辆信息 ──────────────────────────────────────────────────

    /** Mode 09 车辆信息：在线 PID（09 00）、标定号（09 04）、CVN（09 06）、ECU 名（09 0A）。 */
    static final class VehicleInfo {
        final List<Integer> supported; // 支持的 09xx PID（已解 09 00 位图）
        final String calid;            // 标定号（ASCII）
        final String cvn;              // 标定校验码（hex，4 字节）
        final String ecuName;          // ECU 名称（ASCII）
        VehicleInfo(List<Integer> supported, String calid, String cvn, String ecuName) {
            this.supported = supported; this.calid = calid; this.cvn = cvn; this.ecuName = ecuName;
        }
    }

    /** 读车辆信息。各子项独立问——读不到给空串/空列表，调用方按有无呈现。 */
    static VehicleInfo readVehicleInfo(Link link) {
        // Each request is decoded on its own; for 0904 and 090A the mode argument 9 becomes echo
        // byte 0x49 inside decodeAsciiBlock.
        List<Integer> sup = decodeSupportedPids(ask(link, "0900"), 0);
        String calid = decodeAsciiBlock(ask(link, "0904"), 9, 4);
        String cvn = decodeCvn(ask(link, "0906"));
        String ecu = decodeAsciiBlock(ask(link, "090A"), 9, 10);
        return new VehicleInfo(sup, calid, cvn, ecu);
    }

    /**
     * 解 PID 支持位图。reply 内任一处带 [0x49、0x41 或 0x42][base] 回显即可解（0x42 后多一帧号字节），
     * 4 字节位图 → base+1..base+32 里被置位的 PID。位图不足 4 字节时只解到现有字节。
     * base 如 0（Mode 09 的 09 00 亦为 0）。
     */
    static List<Integer> decodeSupportedPids(String raw, int base) {
        List<Integer> out = new ArrayList<>();
        byte[] data = ObdDiagnostics.DtcCodec.dataBytes(raw);
        // Fewer than six data bytes yields an empty list before any echo search.
        if (data == null || data.length < 6) return out;
        // 先找 0x49 回显，找不到再试 0x41，再试 0x42（Mode 02，带帧号字节）。
        int idx = findEcho(data, 0x49, base);
        int skip = 2;
        if (idx < 0) {
            idx = findEcho(data, 0x41, base);
        }
        if (idx < 0) {
            idx = findEcho(data, 0x42, base);
            // skip becomes 3 only when the 0x42 search is reached, stepping over the frame-number
            // byte after [0x42][base].
            skip = 3;
        }
        if (idx < 0) return out;
        // 位图 4 字节紧跟在 [echo][base]（Mode 02 为 [echo][base][帧号]）之后（索引在 data 内）。
        for (int byteIdx = 0; byteIdx < 4; byteIdx++) {
            int p = idx + skip + byteIdx;
            if (p >= data.length) break;
            int bits = data[p] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                if ((bits & (0x80 >> bit)) != 0) {
                    // Example: 41 00 BE 1F A8 13 with base 0 matches at index 0; byte 0xBE is
                    // 10111110, giving PIDs 1, 3, 4, 5, 6 and 7 from the first bitmap byte.
                    int pid = base + byteIdx * 8 + bit + 1; // 位 MSB 对应下一个 PID
                    out.add(pid);
                }
            }
        }
        return out;
    }

    /**
     * 解 Mode 09 带字节计数的 ASCII 块（0904 标定号 / 090A ECU 名）。
     * 形如 [0x49][PID][N][ASCII...]。提相应字节拼 ASCII，去 0 与不可见字符。
     */
    static String decodeAsciiBlock(String raw, int mode, int pid) {
        byte[] data = ObdDiagnostics.DtcCodec.dataBytes(raw);
        if (data == null || data.length < 3) return "";
        // Mode 9 gives echo 0x49. The count byte N is stepped over but does not limit the copy, so
        // every later printable byte is appended: 49 04 01 41 42 00 gives "AB".
        int echo = mode + 0x40;
        int idx = findEcho(data, echo, pid);
        if (idx < 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = idx + 2 + 1; i < data.length; i++) { // 从 [echo][pid][N] 之后
            int b = data[i] & 0xFF;
            if (b == 0) continue;     // 跳填充 0
            if (b < 0x20 || b >= 0x7F) continue; // 跳不可见字符
            sb.append((char) b);
        }
        return sb.toString().trim();
    }

    /** 解 Mode 09 0906（CVN）→ 首个 4 字节的 hex；不足 4 字节给空串。 */
    static String decodeCvn(String raw) {
        byte[] data = ObdDiagnostics.DtcCodec.dataBytes(raw);
        if (data == null || data.length < 4) return "";
        int idx = findEcho(data, 0x49, 6);
        if (idx < 0) return "";
        // Needs echo, PID, one count byte and four CVN bytes, seven bytes from idx in all; 49 06
        // 01 12 34 56 78 gives "12345678".
        if (idx + 7 > data.length) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = idx + 2 + 1; i < idx + 7; i++) { // 取 4 字节
            sb.append(String.format(Locale.US, "%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    // ── Mode 06 监控测试 ──────────────────────────────────────────────────

    /** 一条监控测试（Mode 06）。 */
    static final class MonitorTest {
        final int mid;           // 监控测试 ID
        final int tid;           // 测试值 ID
        final int unitId;        // 单位码
        final int value;         // 测试结果值（按 MID/TID 解读）
        MonitorTest(int mid, int tid, int unitId, int value) {
            this.mid = mid; this.tid = tid; this.unitId = unitId; this.value = value;
        }
        String midHex() { return String.format(Locale.US, "%02X", mid); }
        String tidHex() { return String.format(Locale.US, "%02X", tid); }
    }

    /** 读 Mode 06 监控测试结果：对给定的每个 MID 逐个查。 */
    static List<MonitorTest> readMonitors(Link link, int[] mids) {
        List<MonitorTest> out = new ArrayList<>();
        if (mids == null) return out;
        for (int mid : mids) {
            // MID 0x21 becomes command "0621"; results from all MIDs are concatenated in the order
            // given.
            String reply = ask(link, String.format(Locale.US, "06%02X", mid));
            out.addAll(decodeMonitors(reply));
        }
        return out;
    }

    /** 解 06 reply：一段或多段 [0x46][MID][测试结果块...]，每测试 3 字节。 */
    static List<MonitorTest> decodeMonitors(String raw) {
        List<MonitorTest> out = new ArrayList<>();
        byte[] data = ObdDiagnostics.DtcCodec.dataBytes(raw);
        if (data == null || data.length < 4) return out;
        int i = 0;
        while (i < data.length) {
            // 找 [0x46](Mode6 response) 起始
            if ((data[i] & 0xFF) != 0x46) { i++; continue; }
            // A trailing 0x46 with no MID byte after it ends decoding.
            if (i + 1 >= data.length) return out;
            int mid = data[i + 1] & 0xFF;
            i += 2;
            // 每测试：[TID][高 4 位单位码 | 低 4 位值高位][值低字节]，遇下一个 0x46 换段
            while (i + 3 <= data.length && (data[i] & 0xFF) != 0x46) {
                int tid = data[i] & 0xFF;
                int b1 = data[i + 1] & 0xFF;
                int uas = (b1 >> 4) & 0xF;
                int valHi4 = b1 & 0xF;
                int valLo = data[i + 2] & 0xFF;
                // The value has 12 bits: 46 01 0B 2F A0 gives TID 0x0B, unit code 2 from the high
                // nibble of 0x2F, and value 0xFA0 = 4000.
                int value = (valHi4 << 8) | valLo;
                out.add(new MonitorTest(mid, tid, uas, value));
                i += 3;
            }
        }
        return out;
    }

    /** 典型要问的 MID 集合（按动力），电车特例。 */
    static int[] commonMonitorMids(Powertrain powertrain) {
        // Only ELECTRIC gets the two-MID list; every other value, null included, gets the five
        // MIDs below.
        if (powertrain == Powertrain.ELECTRIC) {
            return new int[]{0x01, 0x21};
        }
        return new int[]{0x01, 0x03, 0x05, 0x21, 0x31};
    }

    /** 从测试列表里抽「不重复的 MID」，保持首次出现顺序。 */
    static List<Integer> distinctMids(List<MonitorTest> tests) {
        Set<Integer> set = new LinkedHashSet<>();
        for (MonitorTest t : tests) set.add(t.mid);
        return new ArrayList<>(set);
    }

    // ── Mode 02 冻结帧 ────────────────────────────────────────────────────

    /**
     * 冻结帧快照：故障发生瞬间的几个关键值（Mode 02 帧 0 的 PID 子集）。
     * dtc 是冻结帧对应的 DTC（帧 0）；values 是 channelKey→值。
     * 没存冻结帧时 dtc=""、values 空。
     */
    static final class FreezeFrame {
        final String dtc;                              // 冻结帧对应的 DTC（无=""）
        final Map<String, Double> values;               // channelKey→值（缺的 PID 不放）
        final List<String> missing;                     // 想读但没读到的 PID
        FreezeFrame(String dtc, Map<String, Double> values, List<String> missing) {
            this.dtc = dtc; this.values = values; this.missing = missing;
        }
        /**
         * missing is not consulted, so a frame with a DTC but no values read is not empty.
         */
        boolean isEmpty() { return dtc.isEmpty() && values.isEmpty(); }
    }

    /** 冻结帧里关心的标准 PID（Mode 02 帧 0，即 "02xx00"）。 */
    private static final String[] FREEZE_PIDS = {"0C", "0D", "05", "04", "11", "0F"};

    /**
     * 问一帧冻结帧：先 020200 问冻结 DTC——**没有就直接返空帧**，省去后续 PID 轮次。
     * 有冻结 DTC 才逐个问 FREEZE_PIDS（跳过支持位图里没有的 PID；位图为空则全问）。
     */
    static FreezeFrame readFreezeFrame(Link link) {
        Map<String, Double> out = new LinkedHashMap<>();
        List<String> missing = new ArrayList<>();
        String reply = ask(link, "020200");
        String dtc = decodeFreezeDtc(reply);
        if (dtc.isEmpty()) return new FreezeFrame("", out, missing); // 无冻结——不空跑 PID
        // The Mode 02 support bitmap is read with base 0, so it covers PIDs 0x01 to 0x20, which
        // includes every entry of FREEZE_PIDS; if it cannot be decoded the list is empty and every
        // PID is asked.
        List<Integer> supported = decodeSupportedPids(ask(link, "020000"), 0);
        for (String pid : FREEZE_PIDS) {
            int pidInt;
            // "0C" parses to 12, the form used by the supported list.
            try { pidInt = Integer.parseInt(pid, 16); } catch (NumberFormatException e) { continue; }
            if (!supported.isEmpty() && !supported.contains(pidInt)) {
                continue;
            }
            // The Mode 01 definition of the same PID supplies the channel key and the decoding; a
            // PID without one is skipped and not added to missing.
            Elm327Pid.Definition def = Elm327Pid.forCommand("01" + pid);
            if (def == null) continue;
            String cmd = "02" + pid + "00"; // Mode 02 帧 0 = 冻结帧
            String rsp = ask(link, cmd);
            Double v = Elm327Pid.parseAs(rsp, def, 2, 1);
            if (v == null) missing.add(def.channelKey);
            else out.put(def.channelKey, v);
        }
        return new FreezeFrame(dtc, out, missing);
    }

    /**
     * 解 020200 冻结帧 DTC：回显 [0x42][0x02][帧号 1B][DTC 2B]。
     * 按 [0x42][0x02] 标记找起点（容忍前面带 header），取帧号后的 2 字节 DTC。
     * 解不出给空串（调用方按无冻结处理）。
     */
    static String decodeFreezeDtc(String raw) {
        byte[] data = ObdDiagnostics.DtcCodec.dataBytes(raw);
        if (data == null || data.length < 4) return "";
        // For 42 02 00 01 23 the marker is at index 0, the frame byte 00 is stepped over, and 01
        // 23 go to the DTC decoder.
        int idx = findEcho(data, 0x42, 0x02);          // Mode 02 响应标记起点
        if (idx < 0) return "";
        int p = idx + 3;                                // [0x42][0x02] + 帧号(1B) 之后
        // Both DTC bytes must exist, so p + 1 must still be a valid index.
        if (p + 1 >= data.length) return "";
        ObdDiagnostics.TroubleCode tc = ObdDiagnostics.DtcCodec.decode(
                data[p] & 0xFF, data[p + 1] & 0xFF);
        return tc == null ? "" : tc.code;
    }

    // ── 公共解析细节 ──────────────────────────────────────────────────────

    /** 找 [echo][base] 在 data 中的起点（处理 echo 前有 header/帧号的情况）。 */
    private static int findEcho(byte[] data, int echo, int base) {
        if (data == null) return -1;
        // The first matching pair wins; i stops one short of the end so data[i + 1] stays in
        // range.
        for (int i = 0; i + 1 < data.length; i++) {
            if ((data[i] & 0xFF) == echo && (data[i + 1] & 0xFF) == base) return i;
        }
        return -1;
    }

    /** 发 OBD 命令取原 raw（不抛——失败给 null，由译码层按"未读到"处理）。 */
    private static String ask(Link link, String cmd) {
        try {
            return link.send(cmd, false, DIAG_TIMEOUT_MS);
        } catch (IOException e) {
            return null;
        }
    }

    /** AT 命令回显清洁：去提示符、命令回显与状态行，其余各行用空格拼起来。 */
    private static String clean(String raw) {
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder();
        // Splitting on CR and LF separately leaves blank pieces between CRLF pairs, which the
        // isEmpty check drops: "ATI\r\nELM327 v1.5\r\n\r\n>" cleans to "ELM327 v1.5".
        for (String l : raw.split("[\r\n]")) {
            String t = l.replace(">", "").trim();
            if (t.isEmpty()) continue;
            // 跳命令回显/状态响应（"OK"、"?"、AT 开头的行）
            String u = t.toUpperCase(Locale.US);
            if (u.startsWith("AT") || "OK".equals(u) || "?".equals(u)) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(t);
        }
        return sb.toString().trim();
    }
}
