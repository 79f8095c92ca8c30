/*
 * Builds the list of CAN request headers to probe for diagnostic modules from a scan scope and
 * powertrain. The factory method of puts the eight legislated headers 7E0–7E7 first, then a
 * scope-dependent blind set with the standard and broadcast IDs removed. DEEP_29 uses the 256
 * extended headers and has no standard list. Instance methods derive probe commands, timeouts, an
 * estimated empty-scan duration and summary text from the scope and list sizes. Static helpers
 * convert between integer IDs and three-digit hex headers, and ModuleLibrary uses isStandard to
 * classify stored headers.
 */
package com.lantaza.s1;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

/**
 * 模块地址扫描计划：标准 OBD-II 请求段（8 个）加按档位选取的额外/制造商段地址。
 *
 * <p><b>档位说明</b></p>
 * <ul>
 *   <li>{@link Scope#QUICK}：标准 8 + 制造商常见块（共 104 个地址）</li>
 *   <li>{@link Scope#DEEP_11}：标准 8 + 11 位区间 {@value #DIAG_FIRST}–{@value #DIAG_LAST} 的其余地址
 *       （共 255 个，电动默认）</li>
 *   <li>{@link Scope#DEEP_29}：29 位地址 {@code 18DA00F1}–{@code 18DAFFF1}（256 个）</li>
 * </ul>
 *
 * <p>额外地址中排除标准请求 ID 和功能寻址 ID {@value #BROADCAST_HEADER}。</p>
 */
final class ModuleScanPlan {

    /** 功能寻址探测超时（毫秒）。 */
    static final long BROADCAST_TIMEOUT_MS = 1_500L;

    /** 标准 OBD-II 请求 ID 下限（7E0）。 */
    static final int LEGISLATED_FIRST = 0x7E0;
    /** 标准 OBD-II 请求 ID 上限（7E7）。 */
    static final int LEGISLATED_LAST = 0x7E7;

    /** 标准 OBD 请求→响应偏移（ID+8）。 */
    static final int LEGISLATED_RESPONSE_OFFSET = 8;

    /** 11 位区间起止（含）。 */
    static final int DIAG_FIRST = 0x700;
    /**
     * Also the upper bound parseHeader accepts for any 11-bit ID.
     */
    static final int DIAG_LAST = 0x7FF;

    /**
     * Functional (broadcast) request header; isBroadcastId compares against the same value, 0x7DF,
     * as a literal.
     */
    static final String BROADCAST_HEADER = "7DF";

    /** 估算空扫耗时用：每条探测命令在无响应地址上的耗时（毫秒）。 */
    static final long OBSERVED_DEAD_PROBE_MS = 167L;

    /** 常见 OEM 诊断块（11 位）；QUICK 档用。 */
    private static final int[][] COMMON_OEM_RANGES = {
            {0x700, 0x70F},
            {0x710, 0x71F},
            {0x720, 0x72F},
            {0x740, 0x74F},
            {0x750, 0x75F},
            {0x7A0, 0x7AF},
    };

    final Scope scope;
    final Powertrain powertrain;
    /** 标准请求段：7E0–7E7（29 位档为空）。 */
    final List<String> standardAddresses;
    /** 额外/制造商请求头（按档位；29 位档为 18DA 段）。 */
    final List<String> blindAddresses;

    /**
     * Standard headers followed by blind headers, in that order; its size drives estimatedSeconds
     * and summary.
     */
    final List<String> addresses;

    /**
     * Any header that is not a 3-digit hex ID, such as a 29-bit header, is never a broadcast
     * address.
     */
    static boolean isBroadcastAddress(String header) {
        int id = parseHeader(header);
        return id >= 0 && isBroadcastId(id);
    }

    private ModuleScanPlan(Scope scope, Powertrain powertrain,
                           List<String> standardAddresses, List<String> blindAddresses) {
        this.scope = scope;
        this.powertrain = powertrain;
        this.standardAddresses = standardAddresses;
        this.blindAddresses = blindAddresses;
        List<String> all = new ArrayList<>(standardAddresses.size() + blindAddresses.size());
        all.addAll(standardAddresses);
        all.addAll(blindAddresses);
        this.addresses = all;
    }

    /** 存活探测命令：电动车先 3E00 再 0100，其它先 0100 再 3E00。 */
    static String[] aliveCommands(Powertrain powertrain) {
        // Defaults to QUICK, so this overload always yields exactly two commands.
        return aliveCommands(powertrain, Scope.QUICK);
    }

    /**
     * 按档位选探测命令：快扫 2 种；深扫 3 种（增加 10 03）。
     */
    static String[] aliveCommands(Powertrain powertrain, Scope scope) {
        String[] base;
        if (powertrain == Powertrain.ELECTRIC) {
            base = new String[]{"3E00", "0100"};
        } else {
            base = new String[]{"0100", "3E00"};
        }
        if (scope == Scope.QUICK) return base;
        // Deep scopes add 1003 as a third command, which raises estimatedSeconds' per-address cost
        // from 2 to 3 probes.
        return new String[]{base[0], base[1], "1003"};
    }

    static boolean isBroadcastId(int id) {
        return id == 0x7DF;
    }

    static boolean isStandardId(int id) {
        return id >= LEGISLATED_FIRST && id <= LEGISLATED_LAST;
    }

    /** 当前档位的人类可读标题。 */
    String scopeTitle() {
        switch (scope) {
            case QUICK:
                return "快速档";
            case DEEP_11:
                return "11 位深扫";
            case DEEP_29:
                return "29 位深扫";
            default:
                return scope.name();
        }
    }

    long aliveTimeoutMs() {
        // Deep scans use the shorter per-probe timeout: 450 ms against 500 ms for QUICK.
        return scope == Scope.QUICK ? 500L : 450L;
    }

    long estimatedSeconds() {
        // Per-address cost is the number of commands times 167 plus 50 ms; e.g. QUICK
        // non-electric: 2×167+50 = 384 ms, 104 addresses give 39936 ms, rounded up to 40 s;
        // DEEP_11 gives 3×167+50 = 551 ms × 255, which rounds up to 141 s.
        long perAddr = Math.max(1, aliveCommands(powertrain, scope).length) * OBSERVED_DEAD_PROBE_MS + 50L;
        return (addresses.size() * perAddr + 999L) / 1000L;
    }

    boolean supportsBroadcastProbe() {
        // The broadcast probe uses the 11-bit header 7DF, so it is offered only for the two 11-bit
        // scopes.
        return scope != Scope.DEEP_29;
    }

    String summary() {
        // DEEP_29 has an empty standard list, so its summary shows only the total and the header
        // range.
        if (scope == Scope.DEEP_29) {
            return "29 位全段 " + addresses.size() + " 个（18DA00F1–18DAFFF1）· 空扫约 "
                    + estimatedSeconds() + " 秒";
        }
        return "标准 " + standardAddresses.size() + " 个 + 盲扫 " + blindAddresses.size()
                + " 个（共 " + addresses.size() + "）· 空扫约 " + estimatedSeconds() + " 秒";
    }

    enum Scope {
        QUICK,
        DEEP_11,
        DEEP_29,
    }

    static Scope defaultScope(Powertrain powertrain) {
        // A null powertrain falls back to QUICK.
        return powertrain == Powertrain.ELECTRIC ? Scope.DEEP_11 : Scope.QUICK;
    }

    static ModuleScanPlan forPowertrain(Powertrain powertrain) {
        return of(defaultScope(powertrain), powertrain);
    }

    static ModuleScanPlan of(Scope scope, Powertrain powertrain) {
        // A null scope is treated as QUICK.
        if (scope == null) scope = Scope.QUICK;
        if (scope == Scope.DEEP_29) {
            // The 29-bit plan has no standard list because legislated 7E0–7E7 are 11-bit IDs.
            return new ModuleScanPlan(scope, powertrain, new ArrayList<>(), address29());
        }
        List<String> standard = new ArrayList<>(8);
        for (int id = LEGISLATED_FIRST; id <= LEGISLATED_LAST; id++) {
            standard.add(header(id));
        }
        // LinkedHashSet drops duplicates and keeps the ascending insertion order, so the headers
        // come out sorted within each range.
        Set<Integer> blindIds = new LinkedHashSet<>();
        if (scope == Scope.QUICK) {
            for (int[] range : COMMON_OEM_RANGES) {
                for (int id = range[0]; id <= range[1]; id++) blindIds.add(id);
            }
        } else {
            for (int id = DIAG_FIRST; id <= DIAG_LAST; id++) blindIds.add(id);
        }
        // In QUICK none of the OEM ranges include 7E0–7E7 or 7DF, so nothing is removed there (96
        // blind); in DEEP_11, 256 − 8 − 1 leaves 247 blind headers.
        blindIds.removeIf((Predicate<Integer>) ModuleScanPlan::isStandardId);
        blindIds.removeIf((Predicate<Integer>) ModuleScanPlan::isBroadcastId);

        List<String> blind = new ArrayList<>(blindIds.size());
        for (int id : blindIds) blind.add(header(id));
        return new ModuleScanPlan(scope, powertrain, standard, blind);
    }

    /** 256 个 29 位物理寻址帧头：{@code 18DA[00-FF]F1}。 */
    static List<String> address29() {
        List<String> out = new ArrayList<>(256);
        for (int b = 0; b <= 0xFF; b++) {
            // b runs 0..255, giving 18DA00F1 through 18DAFFF1 in ascending order.
            out.add(String.format(Locale.US, "18DA%02XF1", b));
        }
        return out;
    }

    static String header(int id) {
        // Masks to 11 bits and zero-pads to 3 digits, e.g. 0x7E0 gives "7E0" and 0x800 gives
        // "000".
        return String.format(Locale.US, "%03X", id & 0x7FF);
    }

    /** 只接受 3 位十六进制的 11 位 ID；其它输入返回 -1。 */
    static int parseHeader(String header) {
        if (header == null) return -1;
        // Trimming and upper-casing let inputs such as " 7e8 " parse as 0x7E8.
        String h = header.trim().toUpperCase(Locale.US);
        // The length check rejects 29-bit headers such as "18DA10F1".
        if (h.length() != 3) return -1;
        try {
            int id = Integer.parseInt(h, 16);
            // Three hex digits can reach 0xFFF, so "800"–"FFF" are rejected; a signed input such
            // as "-7F" parses as -127 and is rejected too.
            return id >= 0 && id <= DIAG_LAST ? id : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    static boolean isStandard(String header) {
        // e.g. "7E5" gives true; "7DF" and malformed headers give false.
        int id = parseHeader(header);
        return id >= 0 && isStandardId(id);
    }

    /** 标准响应域 7E8–7EF → 对应请求头；其它响应地址无标准映射。 */
    static String requestForResponseHeader(String respHeader) {
        int resp = parseHeader(respHeader);
        if (resp < 0) return null;
        // e.g. "7E8" gives 0x7E0 → "7E0"; "7F0" gives 0x7E8, which is not a standard request ID,
        // so it returns null; "7E0" gives 0x7D8 and also returns null.
        int req = resp - LEGISLATED_RESPONSE_OFFSET;
        if (!isStandardId(req)) return null;
        return header(req);
    }
}
