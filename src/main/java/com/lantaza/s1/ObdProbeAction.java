package com.lantaza.s1;

import java.util.Locale;

/**
 * The read-only whitelist between the AI's proposal and the link. It builds the command from the
 * action and its argument and refuses anything that writes, resets, unlocks, clears or changes the
 * session, and any header that is not a diagnostic address.
 */
final class ObdProbeAction {
    enum Kind {
        /** 01 PP: a current-data PID. */
        READ_PID,
        /** 22 DDDD: a manufacturer data identifier. */
        READ_DID,
        /** 09 PP: vehicle information. */
        READ_INFO,
        /** 03: stored trouble codes. */
        READ_DTC,
        /** 3E 00: is a module there. */
        PING,
        /** A whole command, allowed only for the read-only services. */
        RAW,
        STOP,
        UNKNOWN
    }

    /** Services that only read: current data, freeze frame, codes, monitors, info, DIDs, ping. */
    private static final int[] READ_ONLY_SERVICES = {0x01, 0x02, 0x03, 0x06, 0x07, 0x09, 0x0A, 0x22, 0x3E};

    final Kind kind;
    final String reason;
    final String header;
    final String command;
    /** Why the action may not be sent; null when it may. */
    final String error;

    private ObdProbeAction(Kind kind, String reason, String header, String command, String error) {
        this.kind = kind;
        this.reason = reason;
        this.header = header;
        this.command = command;
        this.error = error;
    }

    boolean isUsable() {
        return error == null && command != null && kind != Kind.STOP;
    }

    static ObdProbeAction parse(String action, String header, String argument, String reason) {
        String why = reason == null ? "" : reason.trim();
        String name = action == null ? "" : action.trim().toLowerCase(Locale.US);
        String arg = Elm327Pid.normalize(argument);
        String module = header == null || header.trim().isEmpty() ? "7E0" : header.trim().toUpperCase(Locale.US);
        Kind kind;
        String command;
        switch (name) {
            case "stop":
                return new ObdProbeAction(Kind.STOP, why, module, null, null);
            case "read_pid":
                kind = Kind.READ_PID;
                command = arg.length() == 2 ? "01" + arg : null;
                break;
            case "read_did":
                kind = Kind.READ_DID;
                command = arg.length() == 4 ? "22" + arg : null;
                break;
            case "read_info":
                kind = Kind.READ_INFO;
                command = arg.length() == 2 ? "09" + arg : null;
                break;
            case "read_dtc":
                kind = Kind.READ_DTC;
                command = "03";
                break;
            case "ping":
                kind = Kind.PING;
                command = "3E00";
                break;
            case "raw":
                kind = Kind.RAW;
                command = arg.length() >= 2 && arg.length() % 2 == 0 ? arg : null;
                break;
            default:
                return new ObdProbeAction(Kind.UNKNOWN, why, module, null, "不认识的动作：" + action);
        }
        if (command == null) {
            return new ObdProbeAction(kind, why, module, null, "参数不合格式：" + argument);
        }
        if (!validHeader(module)) {
            return new ObdProbeAction(kind, why, module, command, "不是诊断地址：" + header);
        }
        int service = Integer.parseInt(command.substring(0, 2), 16);
        for (int allowed : READ_ONLY_SERVICES) {
            if (allowed == service) return new ObdProbeAction(kind, why, module, command, null);
        }
        return new ObdProbeAction(kind, why, module, command,
                String.format(Locale.US, "服务 %02X 不是只读的（写入、复位、解锁、清码或切会话）", service));
    }

    /** 11-bit 7xx request addresses, or 29-bit 18DA..F1 physical and 18DB33F1 functional. */
    private static boolean validHeader(String header) {
        if (header.matches("7[0-9A-F]{2}")) return true;
        return header.matches("18DA[0-9A-F]{2}F1") || header.equals("18DB33F1");
    }
}
