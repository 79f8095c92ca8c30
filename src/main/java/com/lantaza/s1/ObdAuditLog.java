package com.lantaza.s1;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The local audit of what the diagnostics page sent to the car on its own initiative: each AI
 * probe step and each library read-back, one JSON object per line in obd-audit.jsonl, newest last.
 * Never throws: an I/O failure loses the row. Trimmed as AIActionLog trims its file.
 */
final class ObdAuditLog {
    static final String FILE_NAME = "obd-audit.jsonl";

    private ObdAuditLog() {
    }

    static final class Record {
        final long atMs;
        /** "probe" or "verify". */
        final String kind;
        final String header;
        final String command;
        /** Whether the command went to the link. */
        final boolean executed;
        final String note;
        final String result;

        Record(long atMs, String kind, String header, String command, boolean executed, String note,
               String result) {
            this.atMs = atMs;
            this.kind = kind;
            this.header = header;
            this.command = command;
            this.executed = executed;
            this.note = note;
            this.result = result;
        }

        String toJsonLine() {
            try {
                return new JSONObject().put("at", atMs).put("kind", kind)
                        .put("header", header == null ? JSONObject.NULL : header)
                        .put("command", command == null ? JSONObject.NULL : command)
                        .put("executed", executed).put("note", note == null ? "" : note)
                        .put("result", result == null ? JSONObject.NULL : result).toString();
            } catch (Exception e) {
                return null;
            }
        }
    }

    static File fileIn(File dir) {
        return dir == null ? null : new File(dir, FILE_NAME);
    }

    static boolean append(File log, Record record) {
        String line = record == null ? null : record.toJsonLine();
        if (log == null || line == null) return false;
        try (FileOutputStream out = new FileOutputStream(log, true)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return false;
        }
        AIActionLog.trimIfNeeded(log);
        return true;
    }
}
