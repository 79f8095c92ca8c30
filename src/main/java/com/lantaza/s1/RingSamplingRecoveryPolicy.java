package com.lantaza.s1;

/** No-signal recovery settings and messages for ring sampling. */
final class RingSamplingRecoveryPolicy {
    /** Restart delay for continuous monitoring without a valid optical signal. */
    static final long CONTINUOUS_NO_SIGNAL_RESTART_MS = 30_000L;

    private RingSamplingRecoveryPolicy() {
    }

    /**
     * The label is prepended directly with no separator, so it should carry its own punctuation.
     */
    static String noSignalMessage(String label) {
        return label + "未收到有效光学信号；请确认已重新佩戴，监测将自动恢复";
    }
}
