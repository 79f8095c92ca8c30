/*
 * Turns up to four wheel pressures into display Readings and summarises them. of classifies one
 * value: unusable input yields the shared MISSING reading, otherwise the pressure is scaled by 100
 * and rounded for text, then checked against the low threshold before the warn threshold. all
 * applies of to four wheels with null thresholds disabled, and worst and allMissing fold a Reading
 * array into one state or one flag.
 */
package com.lantaza.s1;

/**
 * 胎压面板的纯数据核心：阈值判定 + 状态裁决。
 *
 * <p>无数据时显示「--」，绝不取零假数。不持有 Android UI。
 */
final class TyrePanel {
    private TyrePanel() {
    }

    /**
     * Ranks are ordered so worst can use Math.max: LOW outranks WARN, which outranks OK; MISSING
     * is highest but never enters that max.
     */
    static final int OK = 0;
    static final int WARN = 1;
    static final int LOW = 2;
    static final int MISSING = 3;

    static final String[] LABELS = {"\u5de6\u524d", "\u53f3\u524d", "\u5de6\u540e", "\u53f3\u540e"};

    /**
     * Positions of each wheel in the array returned by all, matching its parameter order.
     */
    static final int FL = 0;
    static final int FR = 1;
    static final int RL = 2;
    static final int RR = 3;

    /** 单轮读数：state 为上表常量；text 为读数 ×100 取整后的文字，无数据时 "--"。 */
    static final class Reading {
        /** 档位 */
        final int state;
        /** 显示文字（读数 ×100 取整，或 "--"） */
        final String text;

        Reading(int state, String text) {
            this.state = state;
            this.text = text;
        }

        boolean present() {
            return state != MISSING;
        }

        boolean alarming() {
            return state == LOW || state == WARN;
        }
    }

    private static final Reading MISSING_READING = new Reading(MISSING, "--");

    /**
     * 单轮裁决。
     *
     * @param pressure      单轮压力；null/NaN/无穷/非正 -> MISSING
     * @param lowThreshold  低于此值判 LOW；<=0 不判
     * @param warnThreshold 低于此值判 WARN；<=0 不判
     */
    static Reading of(Double pressure, double lowThreshold, double warnThreshold) {
        if (pressure == null || pressure.isNaN() || pressure.isInfinite() || pressure <= 0) {
            return MISSING_READING;
        }
        // In floating point 2.3 times 100 lands just under 230, and rounding restores 230.
        String text = Integer.toString((int) Math.round(pressure * 100.0));
        // LOW is tested first, so with low 1.8 and warn 2.1 a pressure of 1.7 is LOW, 2.0 is WARN
        // and 2.2 is OK.
        if (lowThreshold > 0 && pressure < lowThreshold) {
            return new Reading(LOW, text);
        }
        if (warnThreshold > 0 && pressure < warnThreshold) {
            return new Reading(WARN, text);
        }
        return new Reading(OK, text);
    }

    /** 四轮裁决；门限为 null 时视为不判。 */
    static Reading[] all(Double fl, Double fr, Double rl, Double rr, Double lowThreshold, Double warnThreshold) {
        double low = lowThreshold == null ? 0d : lowThreshold;
        double warn = warnThreshold == null ? 0d : warnThreshold;
        return new Reading[]{of(fl, low, warn), of(fr, low, warn), of(rl, low, warn), of(rr, low, warn)};
    }

    /** 最坏态：任一 LOW -> LOW；其次 WARN；全缺或无读数 -> MISSING；否 OK。 */
    static int worst(Reading[] readings) {
        if (readings == null || readings.length == 0) {
            return MISSING;
        }
        boolean anyPresent = false;
        int rank = OK;
        // Null entries are skipped; OK, WARN, MISSING, LOW gives LOW, while four MISSING readings
        // give MISSING.
        for (Reading r : readings) {
            if (r == null) {
                continue;
            }
            if (r.present()) {
                anyPresent = true;
            }
            if (r.state == LOW) {
                rank = Math.max(rank, LOW);
            } else if (r.state == WARN) {
                rank = Math.max(rank, WARN);
            }
        }
        return anyPresent ? rank : MISSING;
    }

    /**
     * True for a null array, an empty array, or one holding only nulls and MISSING readings.
     */
    static boolean allMissing(Reading[] readings) {
        if (readings == null) {
            return true;
        }
        for (Reading r : readings) {
            if (r != null && r.present()) {
                return false;
            }
        }
        return true;
    }
}
