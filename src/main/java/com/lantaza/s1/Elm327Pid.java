/*
 * Maps OBD service 01 PID commands to logical channels and turns raw ELM327 text replies into
 * rounded physical values. CHANNELS is built from ChannelContract first, because every Definition
 * constructor looks its channel up there to copy the valid bit and label. forCommand resolves a
 * command from PidOverrideStore first and then from the fixed STANDARD table. parse, parseAs and
 * parseMerged turn the reply into a byte stream with hexBytes and slide over it looking for the
 * response id plus the echoed PID bytes. valueAt then decodes the field big-endian, scales it and
 * rounds it. defaultPollCommands, tierFor and channelCount support polling order, refresh rate and
 * display.
 */
package com.lantaza.s1;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 固定 OBD PID 表：只保留 SAE J1979 服务 01 的常用 PID。
 * - 每条命令声明数据字节数、公式区字节偏移（dataOffset）、缩放、偏移与小数位；
 * - 解析器采用滑动窗口匹配 `(service+0x40) + PID 字节`，不假设响应头的具体形状。
 */
final class Elm327Pid {

    /**
     * Refresh tiers returned by tierFor; a lower value means the channel is refreshed more often.
     */
    static final int TIER_FAST = 0;
    static final int TIER_MEDIUM = 1;
    static final int TIER_SLOW = 2;

    /** 逻辑通道（来自 ChannelContract）。 */
    static final class Channel {
        final String key;
        /**
         * Bit copied from the contract spec's mask(); Definition copies it again so parsed values
         * can be flagged per channel.
         */
        final long validBit;
        final String label;
        final String unit;
        final int digits;

        Channel(String key, long validBit, String label, String unit, int digits) {
            this.key = key;
            this.validBit = validBit;
            this.label = label;
            this.unit = unit;
            this.digits = digits;
        }
    }

    /** 一条具体 PID 命令的解析定义。 */
    static final class Definition {
        /**
         * Command text whose first two hex digits are skipped by pidField; the following
         * pidBytes*2 hex digits are the PID expected in the reply echo.
         */
        final String command;
        final String channelKey;
        /**
         * Taken from the matching Channel; stays 0 when channelKey is not a known channel.
         */
        final long validBit;
        final int byteCount;             // 数据字节数
        final double scale;
        final double offset;             // 物理值 = raw * scale + offset
        final int digits;
        final String label;
        final int service;               // 请求服务号，响应首字节为 service + 0x40
        final int pidBytes;              // PID 字段字节数
        final int dataOffset;            // 公式区相对 PID 回显之后的偏移
        final String moduleHeader;       // 例如 "7E0"/"7E2"，null=默认头
        /**
         * Plain service 01 form: one PID byte, value field directly after the PID echo, default
         * module header.
         */
        Definition(String command, String channelKey, int byteCount,
                   double scale, double offset, int digits) {
            this(command, channelKey, byteCount, scale, offset, digits, 1, 1, 0, null);
        }
        Definition(String command, String channelKey, int byteCount,
                   double scale, double offset, int digits,
                   int service, int pidBytes, int dataOffset, String moduleHeader) {
            this.command = command;
            this.channelKey = channelKey;
            this.byteCount = byteCount;
            this.scale = scale;
            this.offset = offset;
            this.digits = digits;
            this.service = service;
            this.pidBytes = pidBytes;
            this.dataOffset = dataOffset;
            this.moduleHeader = moduleHeader;
            // Reads CHANNELS, so CHANNELS must already be initialised; it is declared before
            // STANDARD, and static fields initialise in textual order.
            Channel channel = channel(channelKey);
            this.validBit = channel == null ? 0L : channel.validBit;
            // An unknown key falls back to the key itself as the label.
            this.label = channel == null ? channelKey : channel.label;
        }
        int tier() { return tierFor(channelKey); }
        /**
         * True only for a non-empty header other than 7E0 (case-insensitive), so null, "" and
         * "7e0" all stay on the default address.
         */
        boolean needsAddressSwitch() {
            return moduleHeader != null && !moduleHeader.isEmpty()
                    && !"7E0".equalsIgnoreCase(moduleHeader);
        }
    }

    // 单字节 0..255 换算为百分比的系数。
    private static final double PCT_255 = 100.0 / 255.0;

    // 逻辑通道统一来自 ChannelContract，validBit 取自其 mask()。
    private static Channel[] buildChannels() {
        // Same length and order as ChannelContract.ALL.
        Channel[] out = new Channel[ChannelContract.ALL.length];
        for (int i = 0; i < out.length; i++) {
            ChannelContract.Spec s = ChannelContract.ALL[i];
            out[i] = new Channel(s.key, s.mask(), s.label, s.unit, s.digits);
        }
        return out;
    }

    static final Channel[] CHANNELS = buildChannels();

    /**
     * Several commands feed one channel; table order decides what forCommand and
     * defaultPollCommands see first. Example: 010C with reply bytes 1A F8 gives 6904 * 0.25 = 1726
     * rpm.
     */
    static final Definition[] STANDARD = {
        // --- 核心 ---
        new Definition("0104", "engine_load_percent", 1, PCT_255, 0, 1),
        new Definition("0143", "engine_load_percent", 2, PCT_255, 0, 1),
        new Definition("0162", "engine_load_percent", 1, 1, -125, 0),
        new Definition("0105", "coolant_temp_c", 1, 1, -40, 0),
        new Definition("010F", "intake_air_temp_c", 1, 1, -40, 0),
        new Definition("015C", "oil_temp_c", 1, 1, -40, 0),
        // --- 进气 ---
        new Definition("010B", "intake_manifold_pressure_kpa", 1, 1, 0, 0),
        // 0110 质量空气流量：两字节，0.01 g/s 单位，保留 2 位小数
        new Definition("0110", "intake_air_flow_gps", 2, 0.01, 0, 2),
        // 0150：单字节，×10 g/s
        new Definition("0150", "intake_air_flow_gps", 1, 10.0, 0, 0),
        // --- 动力 / 车速 ---
        new Definition("010C", "rpm", 2, 0.25, 0, 0),
        new Definition("010D", "speed_kph", 1, 1, 0, 0),
        new Definition("0111", "throttle_position_percent", 1, PCT_255, 0, 1),
        // 与 0111 同公式，映射到同一通道
        new Definition("0145", "throttle_position_percent", 1, PCT_255, 0, 1),
        new Definition("0147", "throttle_position_percent", 1, PCT_255, 0, 1),
        new Definition("0149", "throttle_position_percent", 1, PCT_255, 0, 1),
        // --- 点火 / 燃油 / 等值比 ---
        new Definition("010E", "ignition_advance_deg", 1, 0.5, -64, 1),
        new Definition("012F", "fuel_level_percent", 1, PCT_255, 0, 1),
        new Definition("0144", "air_fuel_equivalence_ratio", 2, 3.0517578125e-05, 0, 3),
        // 0142 控制模块电压（0.001 V/单位）
        new Definition("0142", "battery_voltage_v", 2, 0.001, 0, 2),
        // 01A6 里程表（km）：四字节字段，0.1 km/单位
        new Definition("01A6", "odometer_km", 4, 0.1, 0, 1),
        // 015B 同 0104 公式
        new Definition("015B", "ev_soh_percent", 1, PCT_255, 0, 1),
    };

    /** 就绪状态查询命令。 */
    static final String READINESS_COMMAND = "0101";

    /**
     * Core commands always come first, then table commands uppercased and deduplicated by the seen
     * set. For example, 010C is in both lists but appears only once, at the front.
     */
    static List<String> defaultPollCommands() {
        List<String> commands = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String core : CORE_COMMANDS) {
            commands.add(core);
            seen.add(core);
        }
        for (Definition definition : STANDARD) {
            String command = definition.command.toUpperCase(Locale.US);
            if (seen.add(command)) {
                commands.add(command);
            }
        }
        return commands;
    }

    /** 默认轮询序列中排在最前的核心命令，其余标准 PID 按表序去重追加。 */
    static final String[] CORE_COMMANDS = {"010C", "010D", "0105", "0111"};

    /** 通道刷新层级：FAST / MEDIUM / SLOW。 */
    static int tierFor(String channelKey) {
        // Guard needed because a switch on a null String throws NullPointerException.
        if (channelKey == null) return TIER_SLOW;
        switch (channelKey) {
            case "rpm":
            case "speed_kph":
            case "throttle_position_percent":
                return TIER_FAST;
            case "engine_load_percent":
            case "coolant_temp_c":
            case "intake_manifold_pressure_kpa":
            case "ignition_advance_deg":
            case "ev_pack_voltage_v":
            case "ev_pack_current_a":
            case "ev_power_kw":
            case "ev_soc_percent":
                return TIER_MEDIUM;
            // Any key not listed, including unknown ones, is refreshed slowly.
            default:
                return TIER_SLOW;
        }
    }

    // --- 逻辑通道 ---
    static Channel channel(String key) {
        if (key == null) return null;
        // Linear scan returning the first channel with an equal key, or null.
        for (Channel c : CHANNELS) if (c.key.equals(key)) return c;
        return null;
    }

    /** 指定动力类型下既可用又有标准定义的通道数。 */
    static int channelCount(Powertrain powertrain) {
        int count = 0;
        for (Channel c : CHANNELS) {
            // Only channels that the contract allows for this powertrain and that have at least
            // one STANDARD entry are counted; runtime overrides do not count.
            if (ChannelContract.availableFor(c.key, powertrain) && hasStandardDefinition(c.key)) count++;
        }
        return count;
    }

    static boolean hasStandardDefinition(String channelKey) {
        if (channelKey == null) return false;
        // Checks the fixed table only, not PidOverrideStore definitions.
        for (Definition definition : STANDARD) if (channelKey.equals(definition.channelKey)) return true;
        return false;
    }

    private Elm327Pid() {
    }

    // --- 查表 ---

    static Definition forCommand(String command) {
        // Non-hex characters are stripped, so "01 0c" and "010C" resolve the same; an input with
        // no hex digits gives null.
        String normalized = normalize(command);
        if (normalized.isEmpty()) return null;
        // 运行时自定义定义优先于固定表
        Definition custom = PidOverrideStore.get().customDefinition(normalized);
        if (custom != null) return custom;
        for (Definition definition : STANDARD) {
            // Table commands are normalized on every comparison, so spacing or case in the table
            // does not matter.
            if (normalize(definition.command).equals(normalized)) return definition;
        }
        return null;
    }

    // --- 解析 ---

    static Double parse(String response, Definition definition) {
        if (definition == null) return null;
        // parseAs lets a caller reuse this definition's PID and byte count with another service or
        // offset.
        return parseAs(response, definition, definition.service, definition.dataOffset);
    }

    /**
     * 按指定服务/偏移解析 PID 响应：在字节流中滑动查找 `(service+0x40) + PID字节`，
     * 取第一处匹配后的公式区。
     */
    static Double parseAs(String response, Definition definition, int service, int dataOffset) {
        if (response == null || definition == null) return null;
        // PID bytes come from the command text; the response id comes from the service argument,
        // not from the command's first two digits.
        int[] bytes = pidField(definition.command, definition.pidBytes);
        if (bytes == null) return null;
        byte[] hex = hexBytes(response);
        if (hex == null || hex.length == 0) return null;
        // Head is the response id byte plus the PID echo. For 010C with dataOffset 0 the value
        // starts 2 bytes after the id: "41 0C 1A F8" matches at index 0 and decodes 0x1AF8 = 6904.
        int requiredAfterHead = 1 + definition.pidBytes;
        int valueOffset = requiredAfterHead + dataOffset;
        int responseId = service + 0x40;
        // The bound ensures the whole value field fits in the stream before a window is tested.
        for (int i = 0; i + valueOffset + definition.byteCount <= hex.length; i++) {
            // Masking with 0xFF turns the signed Java byte into 0..255 before comparing.
            if ((hex[i] & 0xFF) != responseId) continue;
            boolean pidMatches = true;
            for (int j = 0; j < definition.pidBytes; j++) {
                if ((hex[i + 1 + j] & 0xFF) != bytes[j]) { pidMatches = false; break; }
            }
            if (!pidMatches) continue;
            // Returns at the first id+PID match even when valueAt yields null, so later matches
            // are not tried.
            return valueAt(hex, i, definition, valueOffset);
        }
        return null;
    }

    /** 一次多 PID 合并响应解析为多条值。返回 通道键→物理值。 */
    static Map<String, Double> parseMerged(String response, List<Definition> definitions) {
        // Keeps definition order; when two definitions share a channel key, the later value
        // overwrites the earlier one in its first position.
        Map<String, Double> out = new LinkedHashMap<>();
        if (response == null || definitions == null || definitions.isEmpty()) return out;
        byte[] hex = hexBytes(response);
        if (hex == null || hex.length == 0) return out;
        // 每条定义从上一条成功解析的字段之后开始搜索
        int cursor = 0;
        for (Definition d : definitions) {
            if (d == null) continue;
            int[] bytes = pidField(d.command, d.pidBytes);
            if (bytes == null) continue;
            int requiredAfterHead = 1 + d.pidBytes;
            int valueOffset = requiredAfterHead + d.dataOffset;
            int responseId = d.service + 0x40;
            for (int i = cursor; i + valueOffset + d.byteCount <= hex.length; i++) {
                if ((hex[i] & 0xFF) == responseId) {
                    boolean pidMatches = true;
                    for (int j = 0; j < d.pidBytes; j++) {
                        if ((hex[i + 1 + j] & 0xFF) != bytes[j]) { pidMatches = false; break; }
                    }
                    // A response id with the wrong PID is not final; scanning continues at the
                    // next byte.
                    if (!pidMatches) continue;
                    Double value = valueAt(hex, i, d, valueOffset);
                    if (value != null) {
                        out.put(d.channelKey, value);
                        // Next definition starts after this field, so one byte run is not decoded
                        // twice.
                        cursor = i + valueOffset + d.byteCount;
                    }
                    // The first id+PID match ends the search for this definition, even if valueAt
                    // returned null.
                    break;
                }
            }
        }
        return out;
    }

    private static Double valueAt(byte[] hex, int index, Definition definition, int fieldOffset) {
        // 大端解码
        double raw = 0;
        for (int i = 0; i < definition.byteCount; i++) {
            // Accumulated as a double, so a four-byte field such as 01A6 cannot overflow an int.
            raw = raw * 256 + (hex[index + fieldOffset + i] & 0xFF);
        }
        // 单字节、偏移 -40 的温度量：原始值 0xFE/0xFF 视为无效
        if (definition.byteCount == 1 && definition.scale == 1 && definition.offset == -40 && raw >= 0xFE) {
            return null;
        }
        double value = raw * definition.scale + definition.offset;
        // Example: 0104 with raw 0x80 gives 128 * 100/255 = 50.196; with 1 digit the factor is 10,
        // so the result is round(501.96)/10 = 50.2.
        double factor = Math.pow(10, definition.digits);
        double rounded = Math.round(value * factor) / factor;
        // -0.0 compares equal to 0, so negative zero is returned as plain 0.
        return rounded == 0 ? 0d : rounded;
    }

    /** 响应是否是设备层否答或不含可解析的十六进制数据。 */
    static boolean isNoData(String response) {
        if (response == null || response.trim().isEmpty()) return true;
        String upper = response.toUpperCase(Locale.US);
        // A case-insensitive substring test, so any of these phrases anywhere in the reply makes
        // the whole reply count as no data, even if other lines hold hex bytes.
        if (upper.contains("NO DATA")
                || upper.contains("UNABLE TO CONNECT")
                || upper.contains("CAN ERROR")
                || upper.contains("BUS INIT")
                || upper.contains("STOPPED")
                || upper.contains("SEARCHING")) {
            return true;
        }
        // Otherwise it counts as no data only when hexBytes finds no usable bytes.
        return hexBytes(response) == null;
    }

    // --- 工具 ---

    static int[] pidField(String command, int pidBytes) {
        String normalized = normalize(command);
        // The command needs two leading characters plus pidBytes*2 hex digits; otherwise the
        // result is null.
        if (pidBytes < 1 || normalized.length() < 2 + pidBytes * 2) return null;
        String field = normalized.substring(2, 2 + pidBytes * 2);
        int[] bytes = new int[pidBytes];
        for (int i = 0; i < pidBytes; i++) {
            // normalize leaves only hex digit characters, so each two-character slice is parsed as
            // base 16.
            bytes[i] = Integer.parseInt(field.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * 把一条 ELM327 多行响应拼成字节流：
     * 丢弃 `0:` / `1:` 这类纯数字行索引前缀，以及行首的 CAN 头；
     * 含非十六进制内容的行整行丢弃。
     */
    static byte[] hexBytes(String response) {
        if (response == null) return null;
        StringBuilder compact = new StringBuilder();
        String upper = response.toUpperCase(Locale.US);
        // Splits on a single CR or LF; the empty piece between CR and LF adds nothing.
        for (String rawLine : upper.split("[\r\n]")) {
            StringBuilder line = new StringBuilder();
            String body = rawLine;
            // "0: 41 0D xx..." —— 丢弃行索引前缀
            int colon = body.indexOf(':');
            if (colon >= 0) {
                String prefix = body.substring(0, colon).trim();
                boolean allDigits = !prefix.isEmpty();
                for (int i = 0; i < prefix.length(); i++) {
                    if (!Character.isDigit(prefix.charAt(i))) { allDigits = false; break; }
                }
                if (allDigits) body = body.substring(colon + 1);
            }
            boolean valid = true;
            boolean first = true;
            // The '>' prompt is treated as a separator, so a trailing prompt leaves no token.
            for (String token : body.split("[ \t>]+")) {
                if (token.isEmpty()) continue;
                // 只有行首的 CAN 头被跳过，其后同形的记号当作数据
                boolean header = first && isCanHeader(token);
                first = false;
                if (header) continue;
                for (int i = 0; i < token.length(); i++) {
                    if (Character.digit(token.charAt(i), 16) < 0) { valid = false; break; }
                }
                if (!valid) break;
                // Odd-length tokens are left-padded, so "A" becomes "0A" and each token keeps
                // whole bytes.
                if (token.length() % 2 != 0) line.append('0');
                line.append(token);
            }
            // One bad token discards the entire line, including tokens already collected for it.
            if (!valid) continue; // 含非 hex 内容的行不参与拼接
            compact.append(line);
        }
        // Null when no line contributed any hex.
        if (compact.length() == 0 || compact.length() % 2 != 0) return null;
        byte[] result = new byte[compact.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(compact.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /** 7E0-7EF（标准 CAN）与 18DAxxxx（扩展）响应头。 */
    static boolean isCanHeader(String token) {
        // A three-character token must parse in 7E0..7EF; non-hex text makes parseInt throw, which
        // is reported as not a header.
        if (token.length() == 3) {
            try {
                int value = Integer.parseInt(token, 16);
                return value >= 0x7E0 && value <= 0x7EF;
            } catch (NumberFormatException ex) {
                return false;
            }
        }
        if (token.length() == 8) {
            // An eight-character token only has to start with 18DA; the remaining four characters
            // are not checked.
            return token.startsWith("18DA");
        }
        return false;
    }

    static String normalize(String command) {
        // Null becomes "", so callers get an empty string rather than an exception.
        String upper = command == null ? "" : command.toUpperCase(Locale.US);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < upper.length(); i++) {
            char ch = upper.charAt(i);
            // Only characters that Character.digit accepts in base 16 are kept, after uppercasing;
            // spaces and separators disappear.
            if (Character.digit(ch, 16) >= 0) out.append(ch);
        }
        return out.toString();
    }
}
