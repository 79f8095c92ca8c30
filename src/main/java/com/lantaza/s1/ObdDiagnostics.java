package com.lantaza.s1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Reads (Mode 03) and clears (Mode 04, then reads again to confirm) the stored trouble codes of a
 * connected session, keeping the last result for the pages. One per connected session.
 */
final class ObdDiagnostics {
    interface Link {
        String send(String command, boolean diagnostic, long timeoutMs) throws IOException;
    }

    static final int STATE_IDLE = 0;
    static final int STATE_READING = 1;
    static final int STATE_READ = 2;
    static final int STATE_CLEARING = 3;
    /** The clear was accepted and the read-back found no codes. */
    static final int STATE_CLEARED = 4;
    static final int STATE_FAILED = 5;

    private static final long TIMEOUT_MS = 2500L;

    static final class TroubleCode {
        final String code;
        final String system;
        /** 0 for body and chassis codes, 1 for powertrain and network ones. */
        final int severity;

        TroubleCode(String code, String system, int severity) {
            this.code = code;
            this.system = system;
            this.severity = severity;
        }

        String severityText() {
            return severity == 0 ? "留意" : "需检修";
        }
    }

    /** Mode 01 PID 01: how many supported monitors are complete, and which are not. */
    static final class Readiness {
        final int supported;
        final List<String> notReady;

        Readiness(int supported, List<String> notReady) {
            this.supported = supported;
            this.notReady = notReady;
        }
    }

    static final class DtcCodec {
        private static final String[] COMMON = {"失火", "燃油系统", "综合部件"};
        private static final String[] SPARK = {"催化器", "加热催化器", "蒸发系统", "二次空气",
                "空调制冷剂", "氧传感器", "氧传感器加热", "EGR/VVT"};
        private static final String[] COMPRESSION = {"NMHC 催化器", "NOx/SCR", "", "增压压力",
                "", "排气传感器", "颗粒捕集器", "EGR/VVT"};

        private DtcCodec() {
        }

        /** The data bytes of a reply: ISO-TP length lines, line indexes and headers dropped. */
        static byte[] dataBytes(String raw) {
            if (raw == null) return null;
            StringBuilder kept = new StringBuilder();
            for (String line : raw.split("[\r\n]+")) {
                // A multi-frame reply starts with its byte count on a line of its own, e.g. 014.
                if (line.trim().matches("[0-9A-Fa-f]{3}")) continue;
                kept.append(line).append('\r');
            }
            return Elm327Pid.hexBytes(kept.toString());
        }

        /** P0133 from 01 33; null for 00 00, which pads a reply. */
        static TroubleCode decode(int a, int b) {
            if (a == 0 && b == 0) return null;
            char letter = "PCBU".charAt((a >> 6) & 0x03);
            String code = String.format(Locale.US, "%c%d%X%X%X", letter, (a >> 4) & 0x03, a & 0x0F,
                    (b >> 4) & 0x0F, b & 0x0F);
            switch (letter) {
                case 'P': return new TroubleCode(code, "动力总成", 1);
                case 'C': return new TroubleCode(code, "底盘", 0);
                case 'B': return new TroubleCode(code, "车身", 0);
                default: return new TroubleCode(code, "网络通信", 1);
            }
        }

        /**
         * Mode 03 in the CAN form (43 count, then two bytes a code) or the legacy form (43 and
         * three codes, zero padded, a line per ECU). A reply that is neither throws.
         */
        static List<TroubleCode> decodeTroubleCodes(String raw) throws IOException {
            byte[] data = dataBytes(raw);
            if (data == null || data.length < 1 || (data[0] & 0xFF) != 0x43) {
                throw new IOException("不是 Mode 03 应答");
            }
            List<TroubleCode> out = new ArrayList<>();
            int count = data.length > 1 ? data[1] & 0xFF : 0;
            if (data.length == 2 + 2 * count) {
                for (int i = 2; i + 1 < data.length; i += 2) add(out, data[i], data[i + 1]);
                return out;
            }
            boolean legacy = data.length % 7 == 0;
            for (int frame = 0; legacy && frame < data.length; frame += 7) {
                legacy = (data[frame] & 0xFF) == 0x43;
            }
            if (legacy) {
                for (int frame = 0; frame < data.length; frame += 7) {
                    for (int i = frame + 1; i < frame + 7; i += 2) add(out, data[i], data[i + 1]);
                }
                return out;
            }
            // CAN answers of several ECUs follow one another; bytes between and after them pad a frame.
            for (int p = 0; p < data.length; p++) {
                if ((data[p] & 0xFF) != 0x43) continue;
                if (p + 1 >= data.length) throw new IOException("Mode 03 应答帧不完整");
                int end = p + 2 + 2 * (data[p + 1] & 0xFF);
                if (end > data.length) throw new IOException("Mode 03 应答长度不符");
                for (int i = p + 2; i < end; i += 2) add(out, data[i], data[i + 1]);
                p = end - 1;
            }
            return out;
        }

        private static void add(List<TroubleCode> out, byte a, byte b) {
            TroubleCode code = decode(a & 0xFF, b & 0xFF);
            if (code != null) out.add(code);
        }

        /** From 41 01 A B C D; null when the reply holds no such bitmap. */
        static Readiness decodeReadiness(String raw) {
            byte[] payload = Elm327Response.payload(1, new int[]{0x01}, dataBytes(raw), 4);
            if (payload == null) return null;
            int b = payload[1] & 0xFF;
            int c = payload[2] & 0xFF;
            int d = payload[3] & 0xFF;
            int ready = 0;
            List<String> notReady = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                if ((b & (1 << i)) == 0) continue;
                if ((b & (0x10 << i)) != 0) notReady.add(COMMON[i]);
                else ready++;
            }
            // Bit 3 of B tells a compression-ignition engine, whose monitors have other names.
            String[] names = (b & 0x08) != 0 ? COMPRESSION : SPARK;
            for (int i = 0; i < 8; i++) {
                if ((c & (1 << i)) == 0 || names[i].isEmpty()) continue;
                if ((d & (1 << i)) != 0) notReady.add(names[i]);
                else ready++;
            }
            return new Readiness(ready, notReady);
        }
    }

    private final Link link;
    private volatile int state = STATE_IDLE;
    private volatile String reason = "";
    private volatile List<TroubleCode> codes = Collections.emptyList();

    ObdDiagnostics(Link link) {
        this.link = link;
    }

    /** Blocking; the result is in state(), reason() and codes(). */
    void readCodes() {
        state = STATE_READING;
        try {
            codes = DtcCodec.decodeTroubleCodes(link.send("03", false, TIMEOUT_MS));
            state = STATE_READ;
            reason = "";
        } catch (IOException e) {
            fail("读码失败：" + ObdCommandQueue.describe(e));
        }
    }

    /** Sends 04, then reads 03 again: only a read-back without codes confirms the clear. */
    void clearCodes() {
        state = STATE_CLEARING;
        try {
            String reply = link.send("04", false, TIMEOUT_MS);
            byte[] data = DtcCodec.dataBytes(reply);
            if (data == null || data.length == 0 || (data[0] & 0xFF) != 0x44) {
                int[] negative = Elm327Response.negativeResponse(data);
                fail(negative != null ? String.format(Locale.US, "ECU 拒绝清码（NRC %02X）", negative[1])
                        : "ECU 没有确认清码");
                return;
            }
            List<TroubleCode> after = DtcCodec.decodeTroubleCodes(link.send("03", false, TIMEOUT_MS));
            codes = after;
            if (after.isEmpty()) {
                state = STATE_CLEARED;
                reason = "";
            } else {
                fail("清码后复核仍读到 " + after.size() + " 条故障码");
            }
        } catch (IOException e) {
            fail("清码失败：" + ObdCommandQueue.describe(e));
        }
    }

    private void fail(String why) {
        reason = why;
        state = STATE_FAILED;
    }

    int state() {
        return state;
    }

    String reason() {
        return reason;
    }

    /** Never null; after a failure the last codes read stay. */
    List<TroubleCode> codes() {
        return codes;
    }
}
