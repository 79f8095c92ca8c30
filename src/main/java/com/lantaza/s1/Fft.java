package com.lantaza.s1;

/**
 * 自包含、无分配的基 2 复数 FFT，点数为 2 的幂。
 */
final class Fft {

    private final int size;
    private final double[] cosTable;
    private final double[] sinTable;
    private final int[] reversed;

    /** @param size 2 的幂。 */
    Fft(int size) {
        if (Integer.bitCount(size) != 1)
            throw new IllegalArgumentException("FFT 点数必须是 2 的幂：" + size);
        this.size = size;
        int half = size / 2;
        cosTable = new double[half];
        sinTable = new double[half];
        for (int k = 0; k < half; k++) {
            double angle = -2.0 * Math.PI * k / size;
            cosTable[k] = Math.cos(angle);
            sinTable[k] = Math.sin(angle);
        }
        reversed = new int[size];
        int bits = Integer.numberOfTrailingZeros(size);
        for (int i = 0; i < size; i++) reversed[i] = Integer.reverse(i) >>> (32 - bits);
    }

    /** 原位变换；{@code real}/{@code imag} 分别为实部与虚部。 */
    void transform(double[] real, double[] imag) {
        for (int i = 0; i < size; i++) {
            int j = reversed[i];
            if (j > i) {
                double t = real[i];
                real[i] = real[j];
                real[j] = t;
                t = imag[i];
                imag[i] = imag[j];
                imag[j] = t;
            }
        }
        for (int len = 2; len <= size; len <<= 1) {
            int half = len / 2;
            int step = size / len;
            for (int start = 0; start < size; start += len) {
                for (int k = 0; k < half; k++) {
                    int t = k * step;
                    double wr = cosTable[t];
                    double wi = sinTable[t];
                    int even = start + k;
                    int odd = even + half;
                    double ur = real[odd];
                    double ui = imag[odd];
                    double vr = ur * wr - ui * wi;
                    double vi = ur * wi + ui * wr;
                    real[odd] = real[even] - vr;
                    imag[odd] = imag[even] - vi;
                    real[even] += vr;
                    imag[even] += vi;
                }
            }
        }
    }
}
