package com.lantaza.s1;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;

/**
 * The local ledger of uploaded recordings: one JSON object per line (recording, sessionID, rows,
 * at) in upload-ledger.jsonl, newest last. It lets a recording's server copy be fetched back.
 * Never throws: an I/O failure loses the row, and a corrupt line is skipped.
 */
final class UploadLedger {
    static final String FILE_NAME = "upload-ledger.jsonl";

    private UploadLedger() {
    }

    static final class Entry {
        final String recordingName;
        final String sessionId;
        final int rowsSent;
        final long uploadedAtMs;

        Entry(String recordingName, String sessionId, int rowsSent, long uploadedAtMs) {
            this.recordingName = recordingName;
            this.sessionId = sessionId;
            this.rowsSent = rowsSent;
            this.uploadedAtMs = uploadedAtMs;
        }
    }

    static File fileIn(File filesDir) {
        return filesDir == null ? null : new File(filesDir, FILE_NAME);
    }

    static boolean record(File ledger, String recordingName, String sessionId, int rowsSent,
                          long uploadedAtMs) {
        if (ledger == null || recordingName == null || sessionId == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(ledger, true)) {
            JSONObject line = new JSONObject()
                    .put("recording", recordingName)
                    .put("sessionID", sessionId)
                    .put("rows", rowsSent)
                    .put("at", uploadedAtMs);
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** The newest upload of that recording, or null when it was never uploaded. */
    static Entry find(File ledger, String recordingName) {
        if (ledger == null || recordingName == null || !ledger.isFile()) {
            return null;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(ledger.toPath(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            return null;
        }
        for (int i = lines.size() - 1; i >= 0; i--) {
            try {
                JSONObject o = new JSONObject(lines.get(i));
                if (recordingName.equals(o.optString("recording")) && o.optString("sessionID").length() > 0) {
                    return new Entry(recordingName, o.getString("sessionID"), o.optInt("rows"),
                            o.optLong("at"));
                }
            } catch (Exception corrupt) {
                // Skipped, as AIActionLog skips unreadable lines.
            }
        }
        return null;
    }
}
