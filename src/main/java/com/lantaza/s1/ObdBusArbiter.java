package com.lantaza.s1;

/**
 * Who may use the car's single OBD bus: the companion device that polls it, or the phone's direct
 * adapter link. The device must yield before the phone diagnoses; both at once is a conflict.
 */
final class ObdBusArbiter {
    enum Purpose { DIAGNOSTICS, CRACK }

    static final class Decision {
        /** "yield", "conflict", "direct" or "idle", as ConnectionPageView.setBusVerdict takes it. */
        final String state;
        final boolean needsYield;
        final String headline;
        final String detail;

        Decision(String state, String headline, String detail) {
            this.state = state;
            this.needsYield = "yield".equals(state);
            this.headline = headline;
            this.detail = detail;
        }

        boolean conflict() {
            return "conflict".equals(state);
        }
    }

    private ObdBusArbiter() {
    }

    static Decision decide(boolean deviceOnline, boolean directConnected, Purpose purpose) {
        String work = purpose == Purpose.CRACK ? "AI 解析" : "诊断";
        if (deviceOnline && directConnected) {
            return new Decision("conflict", "仪表和手机同时占着总线",
                    "两边同时发命令会互相打断，" + work + "结果不可信：先断开其中一边。");
        }
        if (deviceOnline) {
            return new Decision("yield", "仪表正在用 OBD 总线",
                    "先让仪表让出总线（60 秒），再用手机直连的适配器做" + work + "。");
        }
        if (directConnected) {
            return new Decision("direct", "手机直连独占总线", "可以直接做" + work + "。");
        }
        return new Decision("idle", "总线空闲", "先在「连接」页直连一台 OBD 适配器。");
    }
}
