package com.lantaza.s1;

/**
 * 发动机合成器：逐样本流式输出，便于实时音频。
 *
 * <ul>
 *   <li><b>燃烧引擎</b>：按曲轴角度触发燃烧脉冲 + 包络衰减，经每组带通共振器着色，
 *       再叠加燃烧、进气、涡轮、高转速与后燃爆裂等滤波噪声。最多两组气缸。</li>
 *   <li><b>电驱合成</b>：去掉曲轴/点火，改为跟随电机转速的电磁阶次 + 滤波啸叫与运行噪声。</li>
 * </ul>
 *
 * <p>线程模型：目标转速/负荷/油门/车速/音量通过 volatile 写入；{@link #render(float[], int)}
 * 只读取这些目标值，其余合成状态仅由渲染线程使用，无锁。
 *
 * <p>单位：rpm，角度°。输出为归一化样本，1.0 = 满量程。
 */
final class EngineSynth {

    /** 每组共振器上限。 */
    static final int MAX_RESONATORS = 3;
    /** 气缸组上限。 */
    static final int MAX_BANKS = 2;
    /** 每组点火角上限。 */
    static final int MAX_ANGLES = 6;
    /** 滤波组总数 = 共振滤波器 (2×3) + 5 个噪声组。 */
    static final int FILTER_GROUPS = 11;
    /** 第一个噪声滤波组，不与共振组共用。 */
    static final int NOISE_GROUP = 6;
    /** 电驱阶次上限。 */
    static final int MAX_ORDERS = 3;

    private static final int COEFF_STRIDE = 5; // 每组滤波系数 (b0,b1,b2,a1,a2)
    private static final int STATE_STRIDE = 4; // 每组滤波状态 (x1,x2,y1,y2)

    private double sampleRate = 48000.0;
    private boolean prepared;
    private boolean electric;

    // 燃烧机械
    private double cycleDegrees = 720.0;

    private int bankCount; // 气缸组数


    private double pulseDegrees = 30.0;
    private double pulseTailSeconds = 0.024;


    private double combustionNoise = 0.18;
    private double intakeNoise = 0.5;
    private double turbo;
    /** 后燃爆裂强度，0 表示无爆裂。 */
    private double overrun;

    // 转速 / 负荷
    private double idleRpm = 800.0;
    private double redlineRpm = 7000.0;

    // 发声系数
    private double firingOrder = 2.0;
    private double orderTrim = 1.0;
    private double pulseAccent;

    // 电驱专属

    private double electricWhine;
    private double electricResonance = 6000.0;
    private double motorMaxRpm = 16000.0;
    private final double[] orderValue = new double[MAX_ORDERS];
    private final double[] orderGain = new double[MAX_ORDERS];
    private final double[] orderPhase = new double[MAX_ORDERS];

    // 滤波系数池与滤波状态
    private final double[] coeffs = new double[COEFF_STRIDE * FILTER_GROUPS];
    private final double[] filterState = new double[STATE_STRIDE * FILTER_GROUPS];
    // 当前共振器频率缩放比例。
    private double filterScale = 1.0;

    // 每组点火角、增益与共振器
    private final double[] angles = new double[MAX_BANKS * MAX_ANGLES];
    private final double[] angleCount = new double[MAX_BANKS];
    private final double[] bankGain = new double[MAX_BANKS];
    private final double[] resCount = new double[MAX_BANKS];
    private final double[] resGain = new double[MAX_BANKS * MAX_RESONATORS];
    private final double[] resBaseHz = new double[FILTER_GROUPS];
    private final double[] resQ = new double[FILTER_GROUPS];

    private int noiseState = 0x9E3779B9;

    // 目标值由其他线程写入；render() 只读。

    private volatile float targetRpm;
    private volatile float targetLoad;
    private volatile float targetThrottle;
    private volatile float targetSpeedKph;
    private volatile float targetVolume;

    private double smoothRpm;
    private double smoothLoad;
    private double smoothThrottle;

    // 平滑后的输出增益。
    private double gain;
    // 渲染峰值（绝对）的导出幅值；仅 render 线程写，其他线程读。
    private volatile float peakLevel;

    // ---- 渲染时私有状态 (render 线程使用) ----
    private double crank; // 0 .. cycleDegrees


    private double dcPrevIn;
    private double dcPrevOut;

    boolean isPrepared() {
        return prepared;
    }

    /**
     * 在绑定车辆时调用一次。接受 {@link SoundProfile}。
     * 总会用 {@link #prepare} + {@link #reset} 初始化渲染状态；之后
     * {@link #render} 为无分配热路径。
     */
    void prepare(SoundProfile profile, double sampleRate) {
        if (profile == null) return;
        this.sampleRate = Math.max(8000.0, sampleRate);

        if (profile.electric) {
            prepareElectric(profile);
        } else {
            prepareCombustion(profile);
        }
        reset();
        prepared = true;
    }

    private void prepareCombustion(SoundProfile p) {
        electric = false;
        cycleDegrees = Math.max(1.0, p.cycleDegrees);
        bankCount = Math.min(p.bankCount(), MAX_BANKS);

        pulseDegrees = p.pulseDegrees;
        pulseTailSeconds = p.pulseTailSeconds;

        combustionNoise = p.combustionNoise;
        intakeNoise = p.intakeNoise;
        turbo = p.turbo;
        overrun = p.overrun;
        idleRpm = p.idleRpm;
        redlineRpm = p.redlineRpm;
        firingOrder = p.firingOrder();
        orderTrim = 1.0 + 0.13 * (Math.max(2.0, firingOrder) - 2.0);
        pulseAccent = Math.max(0.0, Math.min(0.6, p.pulseAccent));
        orderCount = 0;
        for (int bank = 0; bank < MAX_BANKS; bank++) {
            if (bank >= bankCount) {
                bankGain[bank] = 0;
                angleCount[bank] = 0;
                resCount[bank] = 0;
                continue;
            }
            bankGain[bank] = p.bankGain[bank];

            double[] srcAngles = p.bankAngles[bank];
            int ac = Math.min(srcAngles.length, MAX_ANGLES);
            angleCount[bank] = ac;
            double[] sortTmp = new double[ac];
            for (int i = 0; i < ac; i++) sortTmp[i] = srcAngles[i];
            java.util.Arrays.sort(sortTmp);
            for (int i = 0; i < MAX_ANGLES; i++) {
                angles[bank * MAX_ANGLES + i] = i < ac ? sortTmp[i] : -1.0;
            }

            double[] rf = p.bankResFreq[bank], rq = p.bankResQ[bank], rg = p.bankResGain[bank];
            int nr = Math.min(rf.length, MAX_RESONATORS);
            resCount[bank] = nr;
            for (int i = 0; i < MAX_RESONATORS; i++) {
                int k = bank * MAX_RESONATORS + i;
                if (i < nr) {
                    resGain[k] = rg[i];
                    resBaseHz[k] = rf[i];
                    resQ[k] = rq[i];
                    setFilter(k, rf[i], rq[i]);
                } else {
                    resGain[k] = 0;
                    resBaseHz[k] = 0;
                    resQ[k] = 1.0;
                    setFilter(k, 200.0, 1.0);
                }
            }
        }
        // 噪声组：燃烧、进气、涡轮、高转速嘶声、爆裂。
        setFilter(NOISE_GROUP + 0, 130.0, 1.1);   // 燃烧噪声
        setFilter(NOISE_GROUP + 1, 900.0, 0.8);   // 进气
        setFilter(NOISE_GROUP + 2, 3400.0, 6.0);  // 涡轮啸叫
        setFilter(NOISE_GROUP + 3, 7000.0, 4.0);  // 高转速嘶声
        setFilter(NOISE_GROUP + 4, 3400.0, 6.0);  // 后燃爆裂
    }

    private void prepareElectric(SoundProfile p) {
        electric = true;
        bankCount = 0;
        motorMaxRpm = p.maxRpm;
        redlineRpm = p.maxRpm;
        idleRpm = 0.0;
        orderTrim = 1.0;
        pulseAccent = 0.0;
        electricWhine = p.whine;
        electricResonance = p.resonance;

        // 阶次表：每项为 (阶次, 增益)。
        orderCount = Math.min(p.orders.length, MAX_ORDERS);
        for (int i = 0; i < MAX_ORDERS; i++) {
            if (i < orderCount) {
                orderValue[i] = p.orders[i][0];
                orderGain[i] = p.orders[i][1];
            } else {
                orderValue[i] = 1.0;
                orderGain[i] = 0;
            }
            orderPhase[i] = i * 0.37;
        }
        double hz = Math.min(electricResonance, sampleRate * 0.42);
        setFilter(NOISE_GROUP + 0, hz, 9.0);      // 电磁啸叫
        setFilter(NOISE_GROUP + 1, Math.max(180.0, hz * 0.18), 2.2); // 减速机械声
        setFilter(NOISE_GROUP + 2, 1200.0, 1.6);
        setFilter(NOISE_GROUP + 3, 300.0, 1.0);
    }

    /** 为共振/白噪声计算一个 2 阶带通，写入滤波系数池。 */
    private void setFilter(int g, double freq, double q) {
        double nyq = sampleRate * 0.45;
        double f = Math.max(20.0, Math.min(nyq, freq));
        double w = 2.0 * Math.PI * f / sampleRate;
        double alpha = Math.sin(w) / (2.0 * Math.max(0.1, q));
        double a0 = 1.0 + alpha;
        int i = g * COEFF_STRIDE;
        coeffs[i] = alpha / a0;
        coeffs[i + 1] = 0.0;
        coeffs[i + 2] = -alpha / a0;
        coeffs[i + 3] = (-2.0 * Math.cos(w)) / a0;
        coeffs[i + 4] = (1.0 - alpha) / a0;
    }

    /** 按转速比例缩放共振器中心频率并重算系数。 */
    private void updateResonatorCoeffs(double rpmRatio) {
        for (int k = 0; k < MAX_BANKS * MAX_RESONATORS; k++) {
            if (resBaseHz[k] <= 0.0) continue; // 空槽
            setFilter(k, resBaseHz[k] * rpmRatio, resQ[k]);
        }
    }

    /**
     * 设置目标状态（各值会被钳位）。
     *
     * @param rpm           目标转速
     * @param load          负荷 0..1
     * @param throttle      油门 0..1
     * @param speedKph      车速
     * @param volume        目标音量 0..1
     */
    void setTarget(double rpm, double load, double throttle,
                   double speedKph, double volume) {
        targetRpm = (float) Math.max(0.0, Math.min(20000.0, rpm));
        targetLoad = (float) Math.max(0.0, Math.min(1.0, load));
        targetThrottle = (float) Math.max(0.0, Math.min(1.0, throttle));
        targetSpeedKph = (float) Math.max(0.0, Math.min(400.0, speedKph));
        targetVolume = (float) Math.max(0.0, Math.min(1.0, volume));
    }

    void setVolume(double v) {
        targetVolume = (float) Math.max(0.0, Math.min(1.0, v));
    }

    void silence() {
        targetVolume = 0;
    }

    /** 重置渲染状态，并从当前目标连续恢复发动机。 */
    void reset() {
        crank = 0;
        for (int b = 0; b < MAX_BANKS; b++) {
            envelope[b] = 0;
            attackLeft[b] = 0;
            attackStep[b] = 0;

            pulseIndex[b] = 0;
        }
        for (int o = 0; o < 3; o++) orderPhase[o] = 0;
        smoothRpm = targetRpm;
        smoothLoad = 0;
        smoothThrottle = 0;
        previousThrottle = 0;
        gain = 0;
        crackleUntil = 0;
        crackleNext = 0;
        crackleEnv = 0;
        elapsed = 0;
        dcPrevIn = 0;
        dcPrevOut = 0;
        // 共振器频率缩放回到 1。
        filterScale = 1.0;
        peakLevel = 0;
        java.util.Arrays.fill(filterState, 0.0);
    }

    /** 最近一次渲染块的峰值绝对值。 */
    float peakLevel() {
        return peakLevel;
    }

    /**
     * 实时渲染 {@code n} 个样本到 {@code out[0..n)}（归一化）。
     *
     * @param out 可复用的输出缓冲区
     */
    void render(float[] out, int n) {
        if (!prepared) return;
        if (n <= 0) return;
        if (electric) {
            renderElectric(out, n);
        } else {
            renderCombustion(out, n);
        }
    }

    /**
     * 燃烧引擎：曲轴角度触发脉冲，经共振器着色，再叠加滤波噪声、DC 阻断与软削波。
     * 每滤波组的状态存于扁平 double[]（步长 {@link #STATE_STRIDE}），逐样本运算，无分配。
     */
    private void renderCombustion(float[] out, int n) {
        final double dt = 1.0 / sampleRate;
        final double alphaRpm = 1.0 - Math.exp(-1.0 / (0.055 * sampleRate));
        final double alphaLoad = 1.0 - Math.exp(-1.0 / (0.090 * sampleRate));
        final double alphaGain = 1.0 - Math.exp(-1.0 / (sampleRate * 0.035));
        final double dcCoeff = Math.exp(-2.0 * Math.PI * 18.0 / sampleRate);
        final double tail = Math.max(0.004, pulseTailSeconds);
        final double tailDecay = Math.exp(-1.0 / (tail * sampleRate));

        double tRpm = targetRpm, tLoad = targetLoad, tThr = targetThrottle, tVol = targetVolume;
        float pk = 0f;

        for (int s = 0; s < n; s++) {
            // 用平滑后的发动机状态渲染。
            smoothRpm += alphaRpm * (tRpm - smoothRpm);
            smoothLoad += alphaLoad * (tLoad - smoothLoad);
            smoothThrottle += alphaLoad * (tThr - smoothThrottle);
            gain += alphaGain * (tVol - gain);
            elapsed += dt;

            double rpm = Math.max(0.0, smoothRpm);

            // --- 曲轴推进 ---
            double degPerSample = 360.0 * (rpm / 60.0) / sampleRate;
            double prevCrank = crank;
            crank += degPerSample;
            if (crank >= cycleDegrees) crank -= cycleDegrees;
            boolean wrapped = crank < prevCrank;

            // 每 CRACKLE_BLOCK 个样本按转速比例更新共振器。
            if ((s & (CRACKLE_BLOCK - 1)) == 0) {
                double ratio = 1.0 + 0.30 * Math.min(1.0, rpm / Math.max(1.0, redlineRpm));
                if (Math.abs(ratio - filterScale) > 0.01) {
                    filterScale = ratio;
                    updateResonatorCoeffs(ratio);
                }
            }

            // --- 燃烧脉冲触发 + 衰减 ---
            double pulsesPerSec = (rpm / 60.0) * firingOrder;
            // 脉冲越密，单个脉冲的增益越低。
            double tailGain = 1.0 / Math.pow(Math.max(1.0, pulseTailSeconds * pulsesPerSec), 0.42);
            // 起音持续 pulseDegrees 曲轴角对应的样本数。
            double attackSamples = Math.max(1.0, pulseDegrees / Math.max(degPerSample, 1.0e-5));
            for (int b = 0; b < bankCount; b++) {
                int angleOffset = b * MAX_ANGLES;
                int n2 = (int) angleCount[b];
                for (int i = 0; i < n2; i++) {
                    double angle = angles[angleOffset + i];
                    boolean fire;
                    if (wrapped) {
                        fire = angle > prevCrank || angle <= crank;
                    } else {
                        fire = angle > prevCrank && angle <= crank;
                    }
                    if (fire) {
                        boolean odd = ((int) pulseIndex[b] & 1) == 1;
                        pulseIndex[b] += 1.0;
                        // 奇数脉冲按 pulseAccent 减弱。
                        double amplitude = odd ? 1.0 - pulseAccent : 1.0;
                        envelope[b] = Math.min(4.0, envelope[b] + amplitude * tailGain);
                        attackLeft[b] = attackSamples;
                        attackStep[b] = 1.0 / attackSamples;
                    }
                }
            }

            // --- 共振 ---
            double periodic = 0.0;
            for (int b = 0; b < bankCount; b++) {
                if (attackLeft[b] > 0.5) {
                    envelope[b] = Math.min(4.0, envelope[b] + attackStep[b]);
                    attackLeft[b] -= 1.0;
                } else {
                    envelope[b] *= tailDecay;
                }
                double exc = envelope[b];
                if (exc < 1.0e-5) continue;
                double eg = exc * bankGain[b];
                double sum = 0.3 * eg;
                // 共振滤波组序号 = bank * MAX_RESONATORS + r。
                int groupBase = b * MAX_RESONATORS;
                int nr = (int) resCount[b];
                for (int r = 0; r < nr; r++) {
                    double g = resGain[groupBase + r];
                    if (g == 0.0) continue;
                    sum += g * runFilter(eg, groupBase + r);
                }
                periodic += sum;
            }

            // --- 噪声 ---
            // 燃烧噪声，随负荷增强。
            double combustion = runFilter(nextNoise(), NOISE_GROUP) * combustionNoise * (0.45 + 0.55 * smoothLoad);
            // 进气噪声。
            double intake = runFilter(nextNoise(), NOISE_GROUP + 1) * intakeNoise * 0.30 * smoothThrottle;

            // 涡轮：随转速与油门起转。
            double whistle = 0.0;
            if (turbo > 0.0) {
                double spool = smoothStep(rpm, 1400.0, 3600.0) * (0.25 + 0.75 * smoothThrottle);
                if (spool > 0.01) {
                    whistle = runFilter(nextNoise(), NOISE_GROUP + 2) * turbo * 0.16 * spool;
                }
            }

            double rumble = runFilter(nextNoise(), NOISE_GROUP + 3) * 0.035 * smoothStep(rpm, 2000.0, 5500.0);

            // overrun pop：节气门从大开度急收时触发一段短后燃爆裂。
            if (overrun > 0.0 && previousThrottle > 0.32 && smoothThrottle < 0.12 && rpm > 2600.0) {
                crackleUntil = elapsed + 0.55;
                crackleNext = elapsed;
            }
            if (smoothThrottle > 0.32 || smoothThrottle < 0.12) previousThrottle = smoothThrottle;
            double crackle = 0.0;
            if (elapsed < crackleUntil) {
                if (elapsed >= crackleNext) {
                    double jitter = nextNoise();
                    crackleNext = elapsed + 0.020 + Math.abs(jitter) * 0.035;
                    crackleEnv = 1.0;
                }
                crackleEnv *= Math.exp(-1.0 / (0.006 * sampleRate));
                crackle = runFilter(nextNoise() * crackleEnv, NOISE_GROUP + 4) * overrun * 0.30;
            }

            // 高转速时整体增益提升。
            double air = Math.min(1.0, rpm / Math.max(1.0, redlineRpm));
            double powerGain = 0.50 * air + 0.78;
            double sum = periodic + combustion + intake + whistle + rumble + crackle;
            double hi = sum * gain * 0.34 * orderTrim * powerGain;
            // 一阶 DC 阻断。
            double dcOut = hi - dcPrevIn + dcCoeff * dcPrevOut;
            dcPrevIn = hi;
            dcPrevOut = dcOut;
            double voiced = softClip(dcOut);
            out[s] = (float) voiced;

            float a = (float) Math.abs(voiced);
            if (a > pk) {
                pk = a;
            }
        }
        peakLevel = pk;
    }

    // ---------------- 电驱合成 ----------------

    /**
     * 电驱 whine：电磁阶次跟随电机转速，外加滤波啸叫与运行噪声。
     * 无点火脉冲。
     */
    private void renderElectric(float[] out, int n) {
        final double dt = 1.0 / sampleRate;
        final double alphaRpm = 1.0 - Math.exp(-1.0 / (0.045 * sampleRate));
        final double alphaThr = 1.0 - Math.exp(-1.0 / (0.08 * sampleRate));
        final double alphaVol = 1.0 - Math.exp(-1.0 / (0.035 * sampleRate));
        final double dcCoeff = Math.exp(-2.0 * Math.PI * 18.0 / sampleRate);

        double tRpm = targetRpm, tThr = targetThrottle, tVol = targetVolume;
        float pk = 0f;

        for (int s = 0; s < n; s++) {
            smoothRpm += alphaRpm * (tRpm - smoothRpm);
            smoothThrottle += alphaThr * (tThr - smoothThrottle);
            gain += alphaVol * (tVol - gain);
            elapsed += dt;

            double rpm = Math.max(0.0, smoothRpm);
            double revs = rpm / 60.0;
            double loadFactor = Math.min(1.0, rpm / Math.max(1.0, motorMaxRpm));

            // 电磁阶次：相位累积 + 二次谐波，各自附增益。
            double orders = 0.0;
            for (int o = 0; o < orderCount; o++) {
                double np = orderPhase[o] + orderValue[o] * revs / sampleRate;
                orderPhase[o] = np - Math.floor(np);
                double ph = 2.0 * Math.PI * orderPhase[o];
                orders += orderGain[o] * (Math.sin(ph) + 0.28 * Math.sin(2.0 * ph));
            }

            // 运行噪声：两路滤波白噪声。
            double whine = runFilter(nextNoise(), NOISE_GROUP + 0) * electricWhine * (0.30 + 0.70 * loadFactor) * 0.22;
            double gear = runFilter(nextNoise(), NOISE_GROUP + 1) * 0.30 * (0.35 + 0.65 * smoothThrottle)
                    * (0.40 + 0.60 * loadFactor);

            double hi = (orders * 0.42 + whine + gear) * gain * 0.34;

            double dcOut = hi - dcPrevIn + dcCoeff * dcPrevOut;
            dcPrevIn = hi;
            dcPrevOut = dcOut;
            double voiced = softClip(dcOut);
            out[s] = (float) voiced;

            float a = (float) Math.abs(voiced);
            if (a > pk) pk = a;
        }
        peakLevel = pk;
    }

    /** xorshift32 白噪声，范围约 [-1, 1)。 */
    private double nextNoise() {
        int x = noiseState;
        x ^= x << 13;
        x ^= x >>> 17;
        x ^= x << 5;
        noiseState = x;
        return x / 2147483648.0;
    }

    /** Hermite 平滑阶跃：x 在 [edge0, edge1] 内从 0 平滑过渡到 1。 */
    private static double smoothStep(double x, double edge0, double edge1) {
        if (edge1 <= edge0) {
            return x >= edge1 ? 1.0 : 0.0;
        }
        double t = Math.max(0.0, Math.min(1.0, (x - edge0) / (edge1 - edge0)));
        return t * t * (3.0 - t * 2.0);
    }

    /** 软削波：小信号近似线性，大信号逐渐压缩。 */
    private static double softClip(double x) {
        return x / Math.sqrt(Math.abs(x) * 0.85 + 1.0);
    }

    /** 对第 g 组运行 Direct Form I 双二阶滤波。 */
    private double runFilter(double x, int g) {
        int c = g * COEFF_STRIDE;
        int st = g * STATE_STRIDE;
        double x1 = filterState[st];
        double y = coeffs[c] * x + coeffs[c + 1] * x1 + coeffs[c + 2] * filterState[st + 1]
                - coeffs[c + 3] * filterState[st + 2]
                - coeffs[c + 4] * filterState[st + 3];
        filterState[st + 1] = x1;
        filterState[st] = x;
        filterState[st + 3] = filterState[st + 2];
        filterState[st + 2] = y;
        return y;
    }

    // ---------------- 状态 ----------------


    /** 每组脉冲包络及其起音进度。 */
    private final double[] envelope = new double[MAX_BANKS];
    private final double[] attackLeft = new double[MAX_BANKS];
    private final double[] attackStep = new double[MAX_BANKS];
    /** 每组脉冲计数，奇偶决定是否减弱。 */
    private final double[] pulseIndex = new double[MAX_BANKS];

    /** 共振器系数刷新间隔（样本数）。 */
    private static final int CRACKLE_BLOCK = 64;

    private double previousThrottle;
    private double crackleUntil;
    private double crackleNext;
    private double crackleEnv;
    /** 累计经过时间，用于爆音间隔与包络计时。 */
    private double elapsed;

    // 电驱专用：有效阶次数。
    private int orderCount;
}
