/*
 * Decides whether a sampled series from a candidate command behaves like the quantity its channel
 * claims, by comparing it with the channel's value range and with a reference series. Callers pick
 * a reference with Anchors.select or Anchors.resolve, build Series objects (for example through
 * Series.of), then call judge. judge runs its checks in a fixed order and returns an immutable
 * PidSignature. That result's kind chooses the text from title and detail and sets what
 * writesVerified and neutral report. judge relies on meanAbsoluteDelta and pearson, which both
 * compare the two value arrays aligned at their ends.
 */
package com.lantaza.s1;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 宽 PID 信号形状判定：纯函数、零 I/O、无状态。
 */
final class PidSignature {

    /**
     * 形状分类。「非相关」（多半是坏命令）与「弱」（这次没验出来）是两回事。
     */
    static final String CONSISTENT = "consistent";
    static final String MATCHES_BUILTIN = "matchesBuiltin";
    static final String UNRELATED = "unrelated";
    static final String WEAK = "weak";

    /**
     * Together with the four constants above, these are the twelve values judge can put in kind.
     * writesVerified accepts two of them and neutral accepts six; INVERTED, DIFFERS_BUILTIN,
     * UNRELATED and OUT_OF_RANGE fall in neither group.
     */
    static final String INVERTED = "inverted";
    static final String DIFFERS_BUILTIN = "differsFromBuiltin";
    static final String FLAT = "flat";
    static final String REFERENCE_FLAT = "referenceFlat";
    static final String NO_REFERENCE = "noReference";
    static final String TOO_FEW = "tooFew";
    static final String OUT_OF_RANGE = "outOfRange";
    static final String BUILTIN_ITSELF = "builtinItself";

    /**
     * 至少多少轮采样才敢算相关性——两点必然共线（恒为 ±1）。
     */
    static final int MINIMUM_ROUNDS = 3;

    /**
     * 一条待判定的序列。命令告诉你「是哪个字节对」，通道键告诉你「它声称测量的是什么」。
     */
    static final class Series {
        final String command;
        final String channelKey;
        final String label;
        final double[] values;

        /**
         * Normalises nulls so later code never has to check fields: a null command or channel key
         * becomes an empty string, a missing or empty label falls back to the command, and null
         * values become an empty array. A non-null array is stored as given.
         */
        Series(String command, String channelKey, String label, double[] values) {
            this.command = command == null ? "" : command;
            this.channelKey = channelKey == null ? "" : channelKey;
            this.label = label == null || label.isEmpty() ? this.command : label;
            this.values = values == null ? new double[0] : values;
        }

        int count() {
            return values.length;
        }

        /**
         * An empty series counts as flat. Each value is compared with the first within 1e-9.
         * Because a comparison involving NaN is false, NaN readings never make a series non-flat,
         * and a series whose first value is NaN always reports flat.
         */
        boolean isFlat() {
            if (values.length == 0) {
                return true;
            }
            final double pivot = values[0];
            for (double v : values) {
                if (Math.abs(v - pivot) > 1e-9) {
                    return false;
                }
            }
            return true;
        }

        /** 把读数表拍成一条序列；null 读数记为 NaN。 */
        static Series of(String command, String channelKey, String label, java.util.List<Double> readings) {
            // A null list yields an empty series, which judge reports as TOO_FEW. Null readings
            // become NaN, which judge's range check skips.
            final int count = readings == null ? 0 : readings.size();
            final double[] values = new double[count];
            for (int i = 0; i < count; i++) {
                final Double v = readings.get(i);
                values[i] = v == null ? Double.NaN : v;
            }
            return new Series(command, channelKey, label, values);
        }
    }

    /**
     * 一条参考锚点：拿哪条内置源做参考，以及为什么选它。
     */
    static final class Anchor {
        final String command;
        final String channelKey;
        final String label;
        /** true 表示参考取自被测命令所属通道（一致 = 匹配内置源，最强证据）。 */
        final boolean isSameChannel;
        final String reason;

        Anchor(String command, String channelKey, String label, boolean isSameChannel, String reason) {
            this.command = command;
            this.channelKey = channelKey;
            this.label = label;
            this.isSameChannel = isSameChannel;
            this.reason = reason;
        }
    }

    /** 锚点选择：给定被测通道键，挑一条内置源做参考。纯数据表查询，无 I/O。 */
    static final class Anchors {
        /** 同通道锚点收不到时的同族备选表。 */
        static java.util.List<String> siblings(String channelKey) {
            // Returns the whole family, including channelKey itself, so select must skip that
            // entry. A key outside both families gives an empty list, and select then finds no
            // fallback.
            final java.util.List<String> out = new java.util.ArrayList<>();
            if ("coolant_temp_c".equals(channelKey)
                    || "oil_temp_c".equals(channelKey)
                    || "intake_air_temp_c".equals(channelKey)) {
                java.util.Collections.addAll(out, "coolant_temp_c", "oil_temp_c", "intake_air_temp_c");
            } else if ("engine_load_percent".equals(channelKey)
                    || "throttle_position_percent".equals(channelKey)) {
                java.util.Collections.addAll(out, "engine_load_percent", "throttle_position_percent");
            }
            return out;
        }

        /**
         * 选锚点。顺序：同通道内置源 → 同族备选。自定义 PID 已占用的命令排除；
         * 同通道时被测命令自身也排除。
         */
        static Anchor select(String channelKey,
                             String ownCommand,
                             Elm327Pid.Definition[] builtins,
                             List<CustomPid> customs) {
            // Returns null when there is no channel key or no builtin table. In either case judge
            // later reports NO_REFERENCE if the caller passes the null on as a missing reference.
            if (channelKey == null || channelKey.isEmpty()) {
                return null;
            }
            // Every command is compared in normalised form, so the own command, custom commands
            // and builtin commands must all go through normalize before they are matched.
            final String own = Elm327Pid.normalize(ownCommand);
            final Set<String> used = new LinkedHashSet<>();
            if (customs != null) {
                for (CustomPid c : customs) {
                    if (c != null) {
                        used.add(Elm327Pid.normalize(c.command));
                    }
                }
            }
            if (builtins == null) {
                return null;
            }
            // 同通道。
            for (Elm327Pid.Definition d : builtins) {
                // The first qualifying builtin in array order wins. Only this pass excludes the
                // command under test, because only a builtin from the same channel could be that
                // command.
                if (!channelKey.equals(d.channelKey)) {
                    continue;
                }
                final String key = Elm327Pid.normalize(d.command);
                if (key.equals(own) || used.contains(key)) {
                    continue;
                }
                return new Anchor(d.command, d.channelKey, d.label, true,
                        "同通道内置源 " + d.command);
            }
            // 同族备选。
            for (String sibling : siblings(channelKey)) {
                if (sibling.equals(channelKey)) {
                    continue;
                }
                for (Elm327Pid.Definition d : builtins) {
                    if (!sibling.equals(d.channelKey)) {
                        continue;
                    }
                    final String key = Elm327Pid.normalize(d.command);
                    if (used.contains(key)) {
                        continue;
                    }
                    return new Anchor(d.command, d.channelKey, d.label, false,
                            "同族通道 " + d.label + " " + d.command);
                }
            }
            return null;
        }

        /**
         * 解析手动指定的参考。十六进制命令必须精确命中 {@code builtins}；否则把 {@code spec}
         * 当通道名，经 {@link #select} 选锚点。找不到抛 {@link IllegalArgumentException}。
         */
        static Anchor resolve(String spec,
                              Elm327Pid.Definition[] builtins,
                              List<CustomPid> customs) {
            // Surrounding whitespace is trimmed before anything else, so a spec made only of
            // spaces is rejected as empty.
            final String raw = spec == null ? "" : spec.trim();
            if (raw.isEmpty()) {
                throw new IllegalArgumentException("reference 是空的。给通道名（coolant_temp_c）或命令（0105）。");
            }
            // 命令形态：按内置表精确命中，不命中即报错。
            if (raw.length() >= 4 && raw.matches("[0-9A-Fa-f]+")) {
                final String key = Elm327Pid.normalize(raw);
                Elm327Pid.Definition hit = null;
                if (builtins != null) {
                    for (Elm327Pid.Definition d : builtins) {
                        if (Elm327Pid.normalize(d.command).equals(key)) {
                            hit = d;
                            break;
                        }
                    }
                }
                if (hit == null) {
                    throw new IllegalArgumentException(
                            "参考 " + raw + " 不在内置表里。参考必须是已知含义的命令 —— 拿一条来路不明的命令"
                                    + "当参考，等于用猜的去验猜的。");
                }
                return new Anchor(hit.command, hit.channelKey, hit.label, false, "指定的内置源 " + hit.command);
            }
            // 通道名分支：先校验通道已知，再按 select 选锚点（同通道、再同族）。
            if (Elm327Pid.channel(raw) == null) {
                throw new IllegalArgumentException("不认识的通道「" + raw + "」。");
            }
            // An empty own command is passed, so no builtin is excluded as being the command under
            // test. Only commands used by custom PIDs are skipped.
            final Anchor byChannel = select(raw, "", builtins, customs);
            if (byChannel == null) {
                // The channel is looked up a second time only to show its label in the message.
                final Elm327Pid.Channel ch = Elm327Pid.channel(raw);
                throw new IllegalArgumentException(
                        (ch != null ? ch.label : raw)
                                + " 在内置表里没有可比的源，指定它当参考也量不出来。要么换一个"
                                + "通道当参考，要么不指定 —— 那样会按工况变化判断。");
            }
            return byChannel;
        }
    }

    /**
     * 当前判定结果的载体。字段只读；文案从中拼。
     */
    final Series target;
    final Series reference;
    final boolean referenceIsSameChannel;
    /**
     * kind holds one of the class constants. Numeric fields that do not belong to the chosen kind
     * are NaN, except that need is 0 outside TOO_FEW and a WEAK result with no computable
     * correlation carries r = 0.0. rangeMin and rangeMax are always passed through unchanged.
     */
    final String kind;

    /** 相关系数（{@link #CONSISTENT} / {@link #INVERTED} / {@link #UNRELATED} / {@link #WEAK} 用）。 */
    final double r;
    /** 绝对差均值（{@link #MATCHES_BUILTIN} / {@link #DIFFERS_BUILTIN} 用）。 */
    final double delta;
    /** 超出范围时的问题读数。 */
    final double worstValue;
    /** 通道量程；仅 rangeMax > rangeMin 时参与判定。 */
    final double rangeMin;
    final double rangeMax;
    /** {@link #TOO_FEW} 时的最小轮数提示。 */
    final int need;

    private PidSignature(Series target, Series reference, boolean referenceIsSameChannel, String kind,
                         double r, double delta, double worstValue, double rangeMin, double rangeMax, int need) {
        this.target = target;
        this.reference = reference;
        this.referenceIsSameChannel = referenceIsSameChannel;
        this.kind = kind;
        this.r = r;
        this.delta = delta;
        this.worstValue = worstValue;
        this.rangeMin = rangeMin;
        this.rangeMax = rangeMax;
        this.need = need;
    }

    private static PidSignature make(Series target, Series reference, boolean same, String kind,
                                     double r, double delta, double worstValue, double min, double max, int need) {
        return new PidSignature(target, reference, same, kind, r, delta, worstValue, min, max, need);
    }

    /**
     * True only for MATCHES_BUILTIN and CONSISTENT, the two kinds where the series agreed with its
     * reference.
     */
    boolean writesVerified() {
        return MATCHES_BUILTIN.equals(kind) || CONSISTENT.equals(kind);
    }

    /**
     * Kinds that neither confirm nor refute the command: the data could not decide the question
     * this time.
     */
    boolean neutral() {
        return FLAT.equals(kind)
                || REFERENCE_FLAT.equals(kind)
                || NO_REFERENCE.equals(kind)
                || WEAK.equals(kind)
                || TOO_FEW.equals(kind)
                || BUILTIN_ITSELF.equals(kind);
    }

    String referenceLabel() {
        return reference == null ? "" : reference.label;
    }

    /**
     * Numbers are formatted with Locale.US so the decimal separator stays a dot. An unknown kind
     * is shown as its raw string.
     */
    String title() {
        switch (kind) {
            case MATCHES_BUILTIN:
                return String.format(Locale.US, "与内置源一致（差 %.1f）", delta);
            case CONSISTENT:
                return String.format(Locale.US, "与参考同向（r=%.2f）", r);
            case DIFFERS_BUILTIN:
                return String.format(Locale.US, "与内置源差得多（差 %.1f）", delta);
            case UNRELATED:
                return String.format(Locale.US, "与参考不同步（r=%.2f）", r);
            case INVERTED:
                return String.format(Locale.US, "与参考反向（r=%.2f）", r);
            case OUT_OF_RANGE:
                return "数值超出量程";
            case FLAT:
                return "读数不动";
            case REFERENCE_FLAT:
                return "参考也不动";
            case NO_REFERENCE:
                return "没有可比的参考";
            case BUILTIN_ITSELF:
                return "标准 PID，含义不用验";
            case TOO_FEW:
                return "采样轮数不够";
            case WEAK:
                return String.format(Locale.US, "相关性不明显（r=%.2f）", r);
            default:
                return kind;
        }
    }

    /**
     * Texts for MATCHES_BUILTIN, CONSISTENT, DIFFERS_BUILTIN, UNRELATED, INVERTED, REFERENCE_FLAT
     * and WEAK use referenceLabel. It returns an empty string when there is no reference, so these
     * texts never fail on null.
     */
    String detail() {
        switch (kind) {
            case MATCHES_BUILTIN:
                return "和同通道内置源 " + referenceLabel() + " 的绝对值对得上，这条公式可以认为是同一个量。";
            case CONSISTENT:
                return "和 " + referenceLabel() + " 一起变，方向一致。注意这只证明「同一个物理过程」，"
                        + "绝对值仍可能差一个偏置。";
            case DIFFERS_BUILTIN:
                return "和同通道内置源 " + referenceLabel() + " 差得远超容差（"
                        + String.format(Locale.US, "%.1f", delta) + "）。要么公式整体偏了（缩放 / 偏移），"
                        + "要么这条 DID 根本不是这个量。";
            case UNRELATED:
                return "和 " + referenceLabel() + " 基本不同步。这条命令大概率不是这个物理量，"
                        + "换 DID 比改公式更有效。";
            case INVERTED:
                return "和 " + referenceLabel() + " 变化方向正好相反 —— 常见于公式少了个负号，"
                        + "或这条 DID 是「剩余量」而不是「当前量」。";
            case FLAT:
                return "连续 " + target.count() + " 轮读数完全一样。怠速时水温 / 油温本来就不动，"
                        + "采不出含义 —— 开起来或者等它升温再验。";
            case REFERENCE_FLAT:
                return "参考 " + referenceLabel() + " 自己也不动，这把尺子量不出东西。"
                        + "换一个会变的参考（转速 / 车速）再来一次。";
            case NO_REFERENCE:
                return "这条通道在内置表里没有可比的源，所以只证明了「读数是活的」，没证明它是什么。"
                        + "可以手动指定 reference（一个已知通道或命令）。";
            case OUT_OF_RANGE:
                return String.format(Locale.US,
                        "采到 %.1f，超出这个通道的量程 %.0f–%.0f（已含 15%% 余量）。多半是缩放差了一个数量级。",
                        worstValue, rangeMin, rangeMax);
            case BUILTIN_ITSELF:
                return "这条命令就是内置标准定义，含义不需要相关性去猜 —— 之前对标准水温跑出「与参考无关」"
                        + "时让人去换 DID，是最坏的一种误导。";
            case TOO_FEW:
                return "至少要 " + need + " 轮才能算相关性（两点必然共线，算出来恒为 ±1）。";
            case WEAK:
                return "和 " + referenceLabel() + " 的相关性落在中间地带，这次没验出来。**这不是失败**："
                        + "可能两个量本来就有热惯性差异。让车多跑一段再采一次。";
            default:
                return "";
        }
    }

    /**
     * 每条要采的轮数：钳到 {@link #MINIMUM_ROUNDS}–8。
     */
    static int enoughRounds(int totalRounds) {
        // Examples: 1 becomes 3, 5 stays 5, and 20 is capped at 8.
        return Math.min(8, Math.max(MINIMUM_ROUNDS, totalRounds));
    }

    /**
     * 综合判定。
     *
     * <p>顺序：轮数 → 量程 → 同通道内置源对拍 → 标准定义 → 读数不动 → 参考 → 相关性。
     * 证明是错的（量程外、与内置源差太远）优先于「也许是对的」。
     */
    static PidSignature judge(Series target,
                              Series reference,
                              boolean referenceIsSameChannel,
                              boolean targetIsBuiltin,
                              double rangeMin,
                              double rangeMax) {
        // Only the target is required. A null reference is allowed and leads to NO_REFERENCE,
        // unless an earlier check decides first.
        if (target == null) {
            throw new IllegalArgumentException("判定需要目标序列");
        }
        // When rangeMax is not above rangeMin, the range check is skipped and the match tolerance
        // falls back to a fixed 3.0.
        final boolean fullScale = rangeMax > rangeMin;
        // Checked before everything else, including the range, so a short series is never marked
        // out of range. need carries the minimum for the detail text.
        if (target.count() < MINIMUM_ROUNDS) {
            return make(target, reference, referenceIsSameChannel, TOO_FEW,
                    Double.NaN, Double.NaN, Double.NaN, rangeMin, rangeMax, MINIMUM_ROUNDS);
        }
        // 1) 证伪：超出量程 15% 余量。
        if (fullScale) {
            // Example: a range of -40..215 spans 255, so the slack is 38.25 and readings from
            // -78.25 to 253.25 pass. The first reading outside that band is returned as
            // worstValue.
            final double slack = (rangeMax - rangeMin) * 0.15;
            for (double v : target.values) {
                if (Double.isNaN(v)) {
                    continue;
                }
                if (v < rangeMin - slack || v > rangeMax + slack) {
                    return make(target, reference, referenceIsSameChannel, OUT_OF_RANGE,
                            Double.NaN, Double.NaN, v, rangeMin, rangeMax, 0);
                }
            }
        }
        // 2) 推翻：同通道内置源对拍。
        if (referenceIsSameChannel && reference != null && reference.count() >= MINIMUM_ROUNDS) {
            final Double diff = meanAbsoluteDelta(target.values, reference.values);
            // Example: a span of 255 gives a tolerance of 20.4. A mean difference of 20.4 or less
            // matches, above 61.2 it differs, and anything in between falls through to the later
            // checks. A span of 20 gives max(3, 1.6), which is 3.
            final double tolerance = fullScale
                    ? Math.max(3.0, (rangeMax - rangeMin) * 0.08)
                    : 3.0;
            if (diff != null) {
                if (diff <= tolerance) {
                    return make(target, reference, true, MATCHES_BUILTIN,
                            Double.NaN, diff, Double.NaN, rangeMin, rangeMax, 0);
                }
                if (diff > tolerance * 3.0) {
                    return make(target, reference, true, DIFFERS_BUILTIN,
                            Double.NaN, diff, Double.NaN, rangeMin, rangeMax, 0);
                }
            }
        }
        // 3) 被测本身就是标准定义：相关性没信息量。
        if (targetIsBuiltin) {
            return make(target, reference, referenceIsSameChannel, BUILTIN_ITSELF,
                    Double.NaN, Double.NaN, Double.NaN, rangeMin, rangeMax, 0);
        }
        // 4) 不动：量不出含义。
        if (target.isFlat()) {
            return make(target, reference, referenceIsSameChannel, FLAT,
                    Double.NaN, Double.NaN, Double.NaN, rangeMin, rangeMax, 0);
        }
        // 5) 无参考：没法定性。
        if (reference == null) {
            return make(target, null, referenceIsSameChannel, NO_REFERENCE,
                    Double.NaN, Double.NaN, Double.NaN, rangeMin, rangeMax, 0);
        }
        // A reference with too few rounds is reported with the same kind as a flat one: either way
        // it cannot carry a correlation.
        if (reference.count() < MINIMUM_ROUNDS || reference.isFlat()) {
            return make(target, reference, referenceIsSameChannel, REFERENCE_FLAT,
                    Double.NaN, Double.NaN, Double.NaN, rangeMin, rangeMax, 0);
        }
        final Double r = pearson(target.values, reference.values);
        // pearson returns null when the shared tail has fewer than 3 points or either side has
        // near-zero variance. This is stored as WEAK with r = 0.0, so the title shows r=0.00.
        if (r == null) {
            return make(target, reference, referenceIsSameChannel, WEAK,
                    0.0, Double.NaN, Double.NaN, rangeMin, rangeMax, 0);
        }
        final double abs = Math.abs(r);
        // Bands: r ≥ 0.75 is CONSISTENT, r ≤ -0.75 is INVERTED, |r| ≤ 0.35 is UNRELATED, and the
        // rest is WEAK. For example, r = 0.5 is WEAK and r = -0.2 is UNRELATED.
        if (r >= 0.75) {
            return make(target, reference, referenceIsSameChannel, CONSISTENT,
                    r, Double.NaN, Double.NaN, rangeMin, rangeMax, 0);
        }
        if (r <= -0.75) {
            return make(target, reference, referenceIsSameChannel, INVERTED,
                    r, Double.NaN, Double.NaN, rangeMin, rangeMax, 0);
        }
        if (abs <= 0.35) {
            return make(target, reference, referenceIsSameChannel, UNRELATED,
                    r, Double.NaN, Double.NaN, rangeMin, rangeMax, 0);
        }
        return make(target, reference, referenceIsSameChannel, WEAK,
                r, Double.NaN, Double.NaN, rangeMin, rangeMax, 0);
    }

    /**
     * 皮尔逊相关系数，两序列按尾部对齐取共同长度。少于 3 点或任一方差为 0 时返回 {@code null}。
     */
    static Double pearson(double[] a, double[] b) {
        if (a == null || b == null) {
            return null;
        }
        // Tail alignment: with a of length 6 and b of length 4, n is 4, so a[2..5] is paired with
        // b[0..3]. The newest samples line up and older extra samples are dropped.
        final int n = Math.min(a.length, b.length);
        if (n < 3) {
            return null;
        }
        double mx = 0;
        double my = 0;
        final int ax = a.length - n;
        final int ay = b.length - n;
        for (int i = 0; i < n; i++) {
            mx += a[ax + i];
            my += b[ay + i];
        }
        mx /= n;
        my /= n;
        double sxy = 0;
        double sxx = 0;
        double syy = 0;
        for (int i = 0; i < n; i++) {
            final double x = a[ax + i] - mx;
            final double y = b[ay + i] - my;
            sxy += x * y;
            sxx += x * x;
            syy += y * y;
        }
        // Near-zero spread on either side would make the denominator vanish, so null is returned
        // instead of dividing.
        if (sxx <= 1e-12 || syy <= 1e-12) {
            return null;
        }
        // The covariance is divided by the product of the two spreads, which keeps the result in
        // the range -1 to 1.
        return sxy / (Math.sqrt(sxx) * Math.sqrt(syy));
    }

    /** 绝对差均值，两序列按尾部对齐取共同长度。 */
    static Double meanAbsoluteDelta(double[] a, double[] b) {
        if (a == null || b == null) {
            return null;
        }
        final int n = Math.min(a.length, b.length);
        // null tells judge there is no decision, so it moves on to the next check instead of
        // reporting a match or a difference.
        if (n < 1) {
            return null;
        }
        final int ax = a.length - n;
        final int ay = b.length - n;
        double sum = 0;
        for (int i = 0; i < n; i++) {
            // Uses the same tail alignment as pearson. For example, [10, 20, 30] against [12, 18]
            // compares 20 with 12 and 30 with 18, giving (8 + 12) / 2 = 10.
            sum += Math.abs(a[ax + i] - b[ay + i]);
        }
        return sum / n;
    }
}
