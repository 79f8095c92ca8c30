package com.lantaza.s1;

/**
 * Whether AI parsing of a car's proprietary frames ("crack" work) may start: the adapter linked
 * and consent A5 given, the same two checks AIActionGate makes, in the same words.
 */
final class CrackReadiness {
    static final int CODE_NOT_CONNECTED = 1;
    static final int CODE_NO_CONSENT = 2;

    static final class Blocker {
        final int code;
        final String message;

        Blocker(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    private CrackReadiness() {
    }

    /** Null when both hold; the link is checked first. */
    static Blocker blocker(boolean connected, boolean aiCrackEnabled) {
        AIActionGate.Context gate = new AIActionGate.Context();
        gate.obdConnected = connected;
        gate.consentA5 = aiCrackEnabled;
        AIActionGate.Verdict link = AIActionGate.checkOne(AIActionGate.REQUIRE_OBD, gate);
        if (!link.isAllowed()) return new Blocker(CODE_NOT_CONNECTED, link.reason);
        AIActionGate.Verdict consent = AIActionGate.checkOne(AIActionGate.REQUIRE_A5, gate);
        if (!consent.isAllowed()) return new Blocker(CODE_NO_CONSENT, consent.reason);
        return null;
    }

    static String summary(boolean connected, boolean aiCrackEnabled) {
        Blocker blocker = blocker(connected, aiCrackEnabled);
        return blocker == null ? "可以开始：适配器已连上，A5 授权已开启。" : blocker.message;
    }
}
