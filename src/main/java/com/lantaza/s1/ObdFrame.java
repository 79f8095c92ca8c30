package com.lantaza.s1;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** One raw frame on the link, in ObdTrace's line format: 时刻 方向 内容（失败原因）. */
final class ObdFrame {
    private final String line;
    private final boolean tx;

    private ObdFrame(String line, boolean tx) {
        this.line = line;
        this.tx = tx;
    }

    /** A command sent; a retry is sent again as another TX frame. */
    static ObdFrame tx(String command) {
        return new ObdFrame(stamp() + " TX " + command, true);
    }

    /** A reply, its lines joined with " | " and the prompt dropped. */
    static ObdFrame rx(String reply) {
        String text = reply == null ? "" : reply.replace(">", "").trim().replaceAll("[\r\n]+", " | ");
        return new ObdFrame(stamp() + " RX " + (text.isEmpty() ? "（空）" : text), false);
    }

    static ObdFrame failure(String command, String reason) {
        return new ObdFrame(stamp() + " !! " + command + "（" + reason + "）", false);
    }

    String line() {
        return line;
    }

    boolean isTx() {
        return tx;
    }

    private static String stamp() {
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}
