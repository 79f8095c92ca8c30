/*
 * Holds one synthesis description per engine and a fixed catalogue of them: combustion engines
 * carry exhaust bank firing angles with per-bank gain and resonance peaks, while electric ones
 * carry an order table. Each profile is filled in only through ProfileBuilder, whose chained
 * setters write straight into one private instance that done() validates and hands back. The
 * catalogue ALL is built during class initialization, and byId, fallback and inFamily all read
 * from it in its declared order. firingOrder and baseFrequency turn a profile plus rpm into the
 * fundamental pitch.
 */
package com.lantaza.s1;

/**
 * 引擎音色档案（参数化合成）：内燃机按排气管组描述点火脉冲与共振，电驱按阶次描述啸叫。
 */
final class SoundProfile {

    final String placeholderUnused = null;

    /**
     * These four descriptive strings are set only by the builder constructor; byId compares
     * against id with equals, so every catalogue entry needs a non-null id.
     */
    String id;
    String name;
    String spec;
    String blurb;
    /** 所属品类（FAMILY_*）。 */
    int family;

    /** 引擎循环角度（度·曲轴）。 */
    double cycleDegrees;
    /** 怠速转速（rpm）；电机为 0。 */
    double idleRpm;
    /** 红线转速（rpm）；电机=最高转速。 */
    double redlineRpm;
    /** 单次点火脉冲宽度（度·曲轴）。 */
    double pulseDegrees;
    /** 脉冲拖尾时长（秒）。 */
    double pulseTailSeconds;

    /** 每组排气管的点火角度（度）。 */
    double[][] bankAngles;
    /** 每组的增益（线性）。 */
    double[] bankGain;
    /** 每组共振峰的中心频率（Hz）。 */
    double[][] bankResFreq;
    /** 每组共振峰的 Q。 */
    double[][] bankResQ;
    /** 每组共振峰的增益。 */
    double[][] bankResGain;

    /**
     * Set only by noise(); an electric profile never calls it, so these stay 0.0 there.
     */
    double combustionNoise;
    double intakeNoise;
    double turbo;
    double overrun;
    double pulseAccent;

    // 电机专用：
    boolean electric;
    /**
     * Filled only by electric(), which also sets the electric flag that firingOrder and done()
     * branch on.
     */
    double maxRpm;
    double whine;
    double resonance;
    /** 阶次表，每项首元素为阶次。 */
    double[][] orders;

    /**
     * Private so that instances come only from ProfileBuilder, which writes the package-visible
     * fields directly.
     */
    private SoundProfile() {}

    static final class ProfileBuilder {
        /**
         * The builder owns a single profile and keeps its reference after done(), so any setter
         * called later still changes the returned object.
         */
        private final SoundProfile profile = new SoundProfile();

        ProfileBuilder(String id, String name, String spec, int family, String blurb) {
            profile.id = id;
            profile.name = name;
            profile.spec = spec;
            profile.family = family;
            profile.blurb = blurb;
        }

        ProfileBuilder engine(double cycleDegrees, double idleRpm, double redlineRpm,
                              double pulseDegrees, double pulseTailSeconds) {
            profile.cycleDegrees = cycleDegrees;
            profile.idleRpm = idleRpm;
            profile.redlineRpm = redlineRpm;
            profile.pulseDegrees = pulseDegrees;
            profile.pulseTailSeconds = pulseTailSeconds;
            return this;
        }

        ProfileBuilder bank(double[] offsets, double gain, double[] resFreq, double[] resQ,
                            double[] resGain) {
            // Bank count is taken before appending so the length check below can confirm exactly
            // one bank was added.
            int n = profile.bankAngles == null ? 0 : profile.bankAngles.length;
            // The five per-bank arrays grow in step, so index i in each refers to the same bank;
            // the offsets and resonance arrays are stored by reference, not copied.
            profile.bankAngles = append(profile.bankAngles, offsets);
            profile.bankGain = appendD(profile.bankGain, gain);
            profile.bankResFreq = append(profile.bankResFreq, resFreq);
            profile.bankResQ = append(profile.bankResQ, resQ);
            profile.bankResGain = append(profile.bankResGain, resGain);
            // Pre-increment makes the expected count n+1; with a null start, n is 0 and the new
            // length must be 1.
            if (profile.bankAngles.length != ++n) {
                throw new IllegalStateException("排气管追加失败");
            }
            return this;
        }

        ProfileBuilder noise(double combustionNoise, double intakeNoise, double turbo,
                             double overrun, double pulseAccent) {
            profile.combustionNoise = combustionNoise;
            profile.intakeNoise = intakeNoise;
            profile.turbo = turbo;
            profile.overrun = overrun;
            profile.pulseAccent = pulseAccent;
            return this;
        }

        // 电机专用：一次到位。
        ProfileBuilder electric(double maxRpm, double whine, double resonance, double[][] orders) {
            // Besides the motor fields, this overwrites idleRpm to 0 and redlineRpm to maxRpm, so
            // calling engine() afterwards would replace those two values again.
            profile.electric = true;
            profile.maxRpm = maxRpm;
            profile.whine = whine;
            profile.resonance = resonance;
            profile.orders = orders;
            profile.idleRpm = 0;
            profile.redlineRpm = maxRpm;
            return this;
        }

        SoundProfile done() {
            // Only combustion profiles must have at least one bank; an electric profile passes
            // with no banks.
            if (!profile.electric && (profile.bankAngles == null
                    || profile.bankAngles.length == 0)) {
                throw new IllegalStateException(profile.id + " 没有排气管");
            }
            return profile;
        }
    }

    // ── 公式 ──

    /** 每转点火次数；电机取阶次表中最小的阶次，没有则为 1。 */
    double firingOrder() {
        // Electric pitch follows the smallest order: for the first electric entry, orders 24, 48
        // and 8 give 8. A null table leaves po at MAX_VALUE and falls back to 1.0.
        if (electric) {
            double po = Double.MAX_VALUE;
            // Reads the first element of each row, so every order row must have at least one
            // value.
            if (orders != null) for (double[] o : orders) if (o[0] < po) po = o[0];
            return po != Double.MAX_VALUE ? po : 1.0;
        }
        int n = 0;
        if (bankAngles != null) for (double[] b : bankAngles) n += b.length;
        // Banks are counted first, but a zero or negative cycle returns 1.0 before any division,
        // avoiding a divide by zero.
        if (cycleDegrees <= 0) return 1.0;
        // Pulses per cycle divided by revolutions per cycle: four angles over a 720-degree cycle
        // give 4 / 2 = 2 per revolution, and a 360-degree cycle with two angles also gives 2.
        return n / (cycleDegrees / 360.0);
    }

    /** 基频 Hz：rpm<=0 → 0；否则每秒转数 × 每转点火次数。 */
    double baseFrequency(double rpm) {
        // Example: the first profile at 3000 rpm gives 3000 / 60 = 50 revolutions per second times
        // 2 pulses, so 100 Hz; idle 750 rpm gives 25 Hz.
        return rpm <= 0 ? 0 : (rpm / 60.0) * firingOrder();
    }
    int bankCount() { return bankAngles == null ? 0 : bankAngles.length; }

    // ── 内部工厂 ──

    /** 数组追加（不预留空间）。 */
    private static double[][] append(double[][] a, double[] b) {
        // Allocates exactly one extra slot on every call, so building up k banks copies the array
        // k times; a null input acts as empty.
        int n = a == null ? 0 : a.length;
        double[][] r = new double[n + 1][];
        if (n > 0) System.arraycopy(a, 0, r, 0, n);
        r[n] = b;
        return r;
    }
    private static double[] appendD(double[] a, double b) {
        int n = a == null ? 0 : a.length;
        double[] r = new double[n + 1];
        if (n > 0) System.arraycopy(a, 0, r, 0, n);
        r[n] = b;
        return r;
    }

    /** 按 id 查找档案，找不到返回 null。 */
    static SoundProfile byId(String id) {
        if (id == null) return null;
        // Linear scan over ALL in declared order, so with duplicate ids the first one wins.
        for (SoundProfile p : ALL) if (p.id.equals(id)) return p;
        return null;
    }

    /**
     * ALL[0] is the first catalogue entry, which the ALL comment names as the default.
     */
    static SoundProfile fallback() { return ALL[0]; }

    /** 品类。 */
    static final int FAMILY_DAILY = 0;
    static final int FAMILY_PERFORMANCE = 1;
    static final int FAMILY_RACE = 2;
    static final int FAMILY_ELECTRIC = 3;
    /**
     * Indexed by the FAMILY_* values 0 to 3, so both arrays must keep four entries in that order.
     */
    static final String[] FAMILY_TITLES = {
        "\u8857\u8f66", "\u6027\u80fd", "\u8d5b\u9053", "\u7535\u9a71"
    };
    static final String[] FAMILY_DETAILS = {
        "\u4f4e\u8f6c\u539a \u00b7 \u65e5\u5e38\u8ddf\u8f66\u4e0d\u5435",
        "\u4e2d\u9ad8\u8f6c\u4eae \u00b7 \u6536\u6cb9\u6709\u7206\u9e23",
        "\u9ad8\u8f6c\u5bc6 \u00b7 \u6392\u6c14\u8109\u51b2\u7a84",
        "\u9636\u6b21\u5578\u53eb \u00b7 \u6ca1\u6709\u70b9\u706b"
    };

    /** 某品类的车型，按 ALL 中的顺序。 */
    static SoundProfile[] inFamily(int family) {
        // Two passes over ALL, one counting and one filling, give an exact-size array; an unknown
        // family yields an empty array, not null.
        int n = 0;
        for (SoundProfile p : ALL) if (p.family == family) n++;
        SoundProfile[] r = new SoundProfile[n];
        int k = 0;
        for (SoundProfile p : ALL) if (p.family == family) r[k++] = p;
        return r;
    }

    /**
     * Varargs helper that returns the array Java builds for the arguments, keeping the catalogue's
     * array literals short.
     */
    static double[] doubles(double... values) { return values; }

    /** 全部档案；第一个为默认。 */
    static final SoundProfile[] ALL = {
        new ProfileBuilder("i4-turbo", "\u76f4\u56db\u6da1\u8f6e",
                "1.6L \u00b7 \u76f4\u5217\u56db\u7f38 \u00b7 \u6da1\u8f6e", FAMILY_DAILY,
                "\u6020\u901f\u6c89\uff0c\u4e24\u5343\u8f6c\u51fa\u6da1\u8f6e\u54e8\u97f3")
                .engine(720, 750, 6000, 34, 0.022)
                .bank(doubles(0, 180, 360, 540), 1.0, doubles(92, 210, 1450),
                        doubles(1.15, 2.2, 3.2), doubles(1.0, 0.55, 0.2))
                .noise(0.18, 0.5, 0.55, 0.35, 0.0).done(),
        new ProfileBuilder("v6-na", "V6 \u81ea\u5438",
                "3.5L \u00b7 60\u00b0 V6 \u00b7 \u81ea\u7136\u5438\u6c14", FAMILY_DAILY,
                "\u516d\u7f38\u7684\u7ef5\u5bc6\uff0c\u9ad8\u8f6c\u504f\u5e72")
                .engine(720, 650, 6600, 40, 0.028)
                .bank(doubles(0, 240, 480), 1.0, doubles(105, 246, 1300),
                        doubles(1.3, 2.6, 3.0), doubles(1.0, 0.5, 0.16))
                .bank(doubles(120, 360, 600), 0.94, doubles(111, 258, 1380),
                        doubles(1.25, 2.4, 2.8), doubles(1.0, 0.46, 0.15))
                .noise(0.14, 0.55, 0.0, 0.28, 0.0).done(),
        new ProfileBuilder("flat4-turbo", "\u6c34\u5e73\u5bf9\u7f6e\u6da1\u8f6e",
                "2.5L \u00b7 \u6c34\u5e73\u5bf9\u7f6e\u56db\u7f38 \u00b7 \u6da1\u8f6e", FAMILY_PERFORMANCE,
                "\u4f4e\u9891\u8d77\u9f13\uff0c\u4e2d\u6bb5\u6709\u54e8")
                .engine(720, 800, 6700, 36, 0.03)
                .bank(doubles(0, 180), 1.0, doubles(86, 196, 1520),
                        doubles(1.5, 2.4, 3.0), doubles(1.0, 0.52, 0.18))
                .bank(doubles(360, 540), 0.92, doubles(118, 232, 1410),
                        doubles(1.45, 2.2, 2.9), doubles(0.92, 0.48, 0.2))
                .noise(0.24, 0.52, 0.62, 0.42, 0.0).done(),
        new ProfileBuilder("v8-cross", "V8 \u5341\u5b57\u66f2\u8f74",
                "5.0L \u00b7 V8 \u00b7 \u5341\u5b57\u66f2\u8f74", FAMILY_PERFORMANCE,
                "\u4f4e\u9891\u539a\uff0c\u6536\u6cb9\u6709\u56de\u706b")
                .engine(720, 750, 7500, 32, 0.026)
                .bank(doubles(0, 180, 450, 630), 1.0, doubles(78, 196, 1350),
                        doubles(1.4, 2.1, 3.4), doubles(1.0, 0.6, 0.26))
                .bank(doubles(90, 270, 360, 540), 0.95, doubles(84, 210, 1420),
                        doubles(1.35, 2.0, 3.2), doubles(1.0, 0.56, 0.24))
                .noise(0.26, 0.62, 0.0, 0.55, 0.0).done(),
        new ProfileBuilder("v8-flat", "V8 \u5e73\u9762\u66f2\u8f74",
                "4.5L \u00b7 V8 \u00b7 \u5e73\u9762\u66f2\u8f74", FAMILY_PERFORMANCE,
                "\u5747\u5300\u5e72\u51c0\uff0c\u9ad8\u8f6c\u50cf\u8d5b\u8f66")
                .engine(720, 900, 9000, 28, 0.02)
                .bank(doubles(0, 180, 360, 540), 1.0, doubles(94, 244, 1750),
                        doubles(1.2, 2.4, 3.6), doubles(0.96, 0.62, 0.3))
                .bank(doubles(90, 270, 450, 630), 0.96, doubles(98, 252, 1820),
                        doubles(1.18, 2.3, 3.4), doubles(0.95, 0.58, 0.28))
                .noise(0.22, 0.68, 0.0, 0.48, 0.0).done(),
        new ProfileBuilder("v10", "V10",
                "5.2L \u00b7 V10 \u00b7 \u81ea\u7136\u5438\u6c14", FAMILY_PERFORMANCE,
                "\u5341\u7f38\u7684\u5c16\uff0c\u5f80\u4e0a\u62c9\u8fd8\u5728\u6da8")
                .engine(720, 900, 8500, 26, 0.018)
                .bank(doubles(0, 144, 288, 432, 576), 1.0, doubles(112, 286, 1900),
                        doubles(1.25, 2.6, 3.8), doubles(0.94, 0.64, 0.32))
                .bank(doubles(72, 216, 360, 504, 648), 0.98, doubles(116, 294, 1960),
                        doubles(1.22, 2.5, 3.6), doubles(0.92, 0.6, 0.3))
                .noise(0.18, 0.72, 0.0, 0.4, 0.0).done(),
        new ProfileBuilder("v12", "V12",
                "6.5L \u00b7 V12 \u00b7 \u81ea\u7136\u5438\u6c14", FAMILY_RACE,
                "\u5bc6\u5230\u8fde\u6210\u4e00\u7247\uff0c\u50cf\u4e00\u628a\u952f")
                .engine(720, 950, 8500, 24, 0.016)
                .bank(doubles(0, 120, 240, 360, 480, 600), 1.0, doubles(128, 322, 2100),
                        doubles(1.2, 2.8, 4.0), doubles(0.92, 0.66, 0.34))
                .bank(doubles(60, 180, 300, 420, 540, 660), 0.96, doubles(132, 330, 2160),
                        doubles(1.18, 2.7, 3.8), doubles(0.9, 0.62, 0.32))
                .noise(0.16, 0.75, 0.0, 0.36, 0.0).done(),
        new ProfileBuilder("rotary", "\u53cc\u8f6c\u5b50",
                "1.3L \u00b7 \u53cc\u8f6c\u5b50 \u00b7 13B-REW", FAMILY_RACE,
                "\u6ca1\u6709\u4f4e\u97f3\uff0c\u5168\u662f\u9ad8\u9891\u8702\u9e23")
                .engine(360, 900, 8000, 16, 0.012)
                .bank(doubles(0, 180), 1.0, doubles(165, 430, 2400),
                        doubles(1.6, 3.0, 4.4), doubles(0.88, 0.72, 0.4))
                .noise(0.1, 0.66, 0.35, 0.3, 0.0).done(),
        new ProfileBuilder("gt3-flat6", "\u6c34\u5e73\u5bf9\u7f6e\u516d\u7f38",
                "4.0L \u00b7 \u6c34\u5e73\u5bf9\u7f6e\u516d\u7f38 \u00b7 GT3", FAMILY_RACE,
                "\u4f4e\u9891\u624e\u5b9e\uff0c\u9ad8\u8f6c\u5e26\u91d1\u5c5e\u5c16")
                .engine(720, 1000, 9000, 27, 0.019)
                .bank(doubles(0, 240, 480), 1.0, doubles(100, 262, 1660),
                        doubles(1.5, 2.9, 4.2), doubles(0.96, 0.62, 0.38))
                .bank(doubles(120, 360, 600), 0.97, doubles(106, 274, 1720),
                        doubles(1.45, 2.8, 4.0), doubles(0.94, 0.58, 0.36))
                .noise(0.2, 0.74, 0.0, 0.44, 0.0).done(),

        // ── 电驱 ──
        new ProfileBuilder("ev-single", "\u7535\u9a71\u5355\u7535\u673a",
                "\u6c38\u78c1\u540c\u6b65 \u00b7 \u5355\u7535\u673a \u00b7 \u51cf\u901f\u5668\u76f4\u9a71", FAMILY_ELECTRIC,
                "\u8d77\u6b65\u5c31\u6709\u4e00\u5c42\u9ad8\u9891\uff0c\u8d8a\u5feb\u8d8a\u5c16")
                .electric(16000, 0.45, 6200, new double[][]{{24, 0.72, 7.0}, {48, 0.42, 9.0}, {8, 0.34, 3.2}})
                .done(),
        new ProfileBuilder("ev-dual", "\u7535\u9a71\u53cc\u7535\u673a",
                "\u524d\u5f02\u6b65 + \u540e\u6c38\u78c1 \u00b7 \u53cc\u7535\u673a", FAMILY_ELECTRIC,
                "\u4e24\u5957\u5578\u53eb\u53e0\u5728\u4e00\u8d77\uff0c\u66f4\u5bc6\u66f4\u4eae")
                .electric(18000, 0.55, 7400, new double[][]{{36, 0.68, 8.0}, {72, 0.36, 10.0}, {12, 0.3, 3.6}})
                .done(),
    };
}
