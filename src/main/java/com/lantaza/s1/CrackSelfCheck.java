/*
 * Turns one read-back attempt into a plain verdict, then renders it for the UI as a tone, a title,
 * a detail sentence and a formatted value. The inputs are the command, the adapter's raw reply and
 * the stored definition. judge checks in a fixed order, and the first match wins: missing
 * definition, no reply, NO DATA, link-level error keywords, and only then parsing. Each instance
 * is immutable and stamps the wall-clock time at which it was judged.
 */
package com.lantaza.s1;

import java.util.Locale;

/**
 * 回读自检：按**当次读到的命令回复**判定一句大白话结论。
 *
 * <p>它**不回答数值对不对**：停车时读回的数只能证明"读得通"，证明不了它的含义。</p>
 */
final class CrackSelfCheck {

    /** 解出来读回了数。 */
    static final int VALUE = 0;
    /** NO DATA：命令发得出去、车没回数据。 */
    static final int NO_DATA = 1;
    /** 回了字节但按当前保存的公式解不出来——公式要改。 */
    static final int UNPARSABLE = 2;
    /** 链路本身就没通（未连接 / 队列降级 / 适配器断）——这次验不了任何东西。 */
    static final int LINK_DOWN = 3;
    /** 库里根本没有这条命令。 */
    static final int NO_DEFINITION = 4;

    final String command;
    final int outcome;
    /** 命令的原始回复；没拿到应答时为 null。 */
    final String raw;
    /**
     * Null only for NO_DEFINITION. formatValue uses this key to look up the channel's digits and
     * unit.
     */
    final String channelKey;
    /** 解出来的工程值；仅 VALUE 时非 null。 */
    final Double value;
    /**
     * Wall-clock milliseconds taken at the start of judge.
     */
    final long atMs;

    private CrackSelfCheck(String command, int outcome, String raw, String channelKey,
                           Double value, long atMs) {
        this.command = command;
        this.outcome = outcome;
        this.raw = raw;
        this.channelKey = channelKey;
        this.value = value;
        this.atMs = atMs;
    }

    /**
     * Only a parsed value counts as usable; NO_DATA and UNPARSABLE, which are only amber in
     * tone(), are rejected as well.
     */
    boolean isUsable() {
        return outcome == VALUE;
    }

    /** 给 UI 用的分级：VALUE 为 0，NO_DATA/UNPARSABLE 为 1，其余为 2。 */
    int tone() {
        switch (outcome) {
            case VALUE: return 0;
            case NO_DATA: case UNPARSABLE: return 1;
            default: return 2;
        }
    }

    String title() {
        switch (outcome) {
            case VALUE: return "回读成功";
            case NO_DATA: return "有命令无数据";
            case UNPARSABLE: return "有字节解不出";
            case LINK_DOWN: return "链路不可用";
            default: return "库里没有这条命令";
        }
    }

    String detail() {
        switch (outcome) {
            case VALUE:
                return "这条命令现在能读回 " + formatValue() + "。"
                        + "数值是否可信还要看它随工况变化（停车时只能证明通路，证明不了含义）。";
            case NO_DATA:
                return "适配器回了 NO DATA：命令发得出去，但这台车的这个标识符没有数据。"
                        + "它可能只在扩展会话下可读，也可能根本不存在——换标识符或先切会话再试。";
            case UNPARSABLE:
                return "字节回来了，但按当前保存的公式解不出数：多半是字节数、前置偏移（Mode 22 常见 "
                        + "`62 F1 90 00 …`）或服务号对不上。公式要改，不是通道要换。";
            case LINK_DOWN:
                return "没拿到应答，链路本身不可用（未连接 / 队列降级 / 适配器断开）。"
                        + "这次自检什么都没证明——先把链路弄回实时状态再点回读。";
            default:
                return "本机库里查不到这条命令：写入没有落库，或者写的是另一条命令。先确认 "
                        + "pid-overrides.json 里有它。";
        }
    }

    /** 工程值按通道的固定精度渲染，未知通道取 2 位。 */
    String formatValue() {
        if (value == null) {
            return "--";
        }
        // An unknown channel falls back to 2 digits and no unit. For example, 12.345 becomes
        // "12.35".
        Elm327Pid.Channel channel = Elm327Pid.channel(channelKey);
        int digits = channel == null ? 2 : channel.digits;
        // Locale.US keeps the dot as the decimal separator whatever the device locale is.
        String text = String.format(java.util.Locale.US, "%." + digits + "f", value);
        if (channel != null && !channel.unit.isEmpty()) {
            return text + " " + channel.unit;
        }
        return text;
    }

    /** 原始回复摘要；没有回复或回复为空白时显示短横。 */
    String rawOrDash() {
        return raw == null || raw.trim().isEmpty() ? "--" : raw.trim();
    }

    /**
     * 把"这次回读的流水"判成一句结论。纯函数、无 IO。
     * raw==null 视为链路没通；含 NO DATA 的视为车没给数据；含链路级错误关键字的同样视为链路没通——
     * 再往下才谈得到字节能不能解。
     */
    static CrackSelfCheck judge(String command, String raw, Elm327Pid.Definition definition) {
        long now = System.currentTimeMillis();
        // The definition is checked first, so a missing definition is reported even when the reply
        // is also null, and channelKey stays null.
        if (definition == null) {
            return new CrackSelfCheck(command, NO_DEFINITION, raw, null, null, now);
        }
        // A null reply means no answer arrived at all, which differs from an empty or error reply.
        if (raw == null) {
            return new CrackSelfCheck(command, LINK_DOWN, null,
                    definition.channelKey, null, now);
        }
        // Matching is plain substring search on the upper-cased text, so a lowercase "no data"
        // also counts.
        String upper = raw.toUpperCase(java.util.Locale.US);
        // NO DATA is tested before the error keywords, so a reply containing both is judged
        // NO_DATA rather than LINK_DOWN.
        if (upper.contains("NO DATA")) {
            return new CrackSelfCheck(command, NO_DATA, raw, definition.channelKey, null, now);
        }
        // 链路级错误关键字：它们不是"车没给数"，而是适配器报错——这次自检同样证明不了任何东西。
        for (String needle : new String[] {"UNABLE TO CONNECT", "CAN ERROR", "BUS INIT", "STOPPED", "ERROR", "?"}) {
            if (upper.contains(needle)) {
                return new CrackSelfCheck(command, LINK_DOWN, raw,
                        definition.channelKey, null, now);
            }
        }
        // Only a reply that passes every earlier check reaches the parser; a null result means the
        // bytes don't fit the saved formula.
        Double value = Elm327Pid.parse(raw, definition);
        if (value == null) {
            return new CrackSelfCheck(command, UNPARSABLE, raw, definition.channelKey, null, now);
        }
        return new CrackSelfCheck(command, VALUE, raw, definition.channelKey, value, now);
    }
}
