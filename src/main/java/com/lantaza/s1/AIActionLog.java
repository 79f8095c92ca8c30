package com.lantaza.s1;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The AI action audit log — one JSON object per line in one fixed file
 * (ai-actions.jsonl). Each line carries the keys id, at (ISO8601 ms UTC),
 * name, args, ok, code, message, speedKph, wasConnected, model and sessionID;
 * code, speedKph and sessionID are JSON null when absent.
 *
 * Newest line last. When the file passes MAX_LINES lines the oldest lines are
 * dropped, keeping the newest KEEP_LINES. Reading tolerates corrupt lines.
 *
 * Pure Java — JVM-testable.
 */
final class AIActionLog {

    /** The file name inside the reports dir. One file holds every AI action. */
    static final String FILE_NAME = "ai-actions.jsonl";

    /** Trim trigger: when the file passes this many lines … */
    static final int MAX_LINES = 2000;

    /** … the oldest lines are dropped keeping the newest KEEP_LINES. */
    static final int KEEP_LINES = 1000;

    /**
     * The 'Z' is a literal, so this pattern is correct only because every formatter built from it
     * is set to UTC.
     */
    private static final String ISO_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private AIActionLog() {
    }

    // ─────────────────────────────────────────────────────────────────────
    // One entry
    // ─────────────────────────────────────────────────────────────────────

    /**
     * One audit row: the action as proposed, the verdict, and the vehicle
     * state at the moment of decision. Null fields serialize as JSON null.
     */
    static final class Record {
        /** The action id. */
        final String id;
        /** Epoch milliseconds, UTC — rendered as ISO8601 ms on write. */
        final long atMs;
        /** The action name as proposed. */
        final String name;
        /** The proposed arguments, name → raw string value. */
        final Map<String, String> args;
        /** true when the action was executed. */
        final boolean ok;
        /** Machine code when not executed; null when none. */
        final String code;
        /** User-facing sentence. */
        final String message;
        /** Live speed at decision time; null when unknown. */
        final Double speedKph;
        /** Live OBD connection at decision time. */
        final boolean wasConnected;
        /** Live model string, may be empty. */
        final String model;
        /** Active session id; null when none. */
        final String sessionId;

        Record(String id, long atMs, String name, Map<String, String> args,
               boolean ok, String code, String message, Double speedKph,
               boolean wasConnected, String model, String sessionId) {
            // Nulls become "" so toJsonLine never has to quote a null string.
            this.id = id == null ? "" : id;
            this.atMs = atMs;
            this.name = name == null ? "" : name;
            // The map is stored as passed, not copied. Insertion order sets the key order of the
            // written args object.
            this.args = args == null ? new LinkedHashMap<>() : args;
            this.ok = ok;
            // Verdict.allow() reports code "", which is stored as null, so it writes JSON null and
            // reads back as null.
            this.code = (code == null || code.isEmpty()) ? null : code;
            this.message = message == null ? "" : message;
            this.speedKph = speedKph;
            this.wasConnected = wasConnected;
            this.model = model == null ? "" : model;
            this.sessionId = (sessionId == null || sessionId.isEmpty()) ? null : sessionId;
        }

        /** The one-line verdict shown for this row: 已执行 / 拒绝：原因 / 未执行. */
        String outcomeText() {
            if (ok) {
                return "已执行";
            }
            if (code == null) {
                return "未执行";
            }
            // Codes not listed here fall to default and show the raw code in parentheses.
            switch (code) {
                case AIActionGate.CODE_UNKNOWN_ACTION:
                    return "拒绝：未登记动作";
                case AIActionGate.CODE_NOT_CONNECTED:
                    return "拒绝：未连接";
                case AIActionGate.CODE_VEHICLE_MOVING:
                    return "拒绝：车辆行驶中";
                case "speed_unknown":
                    return "拒绝：车速未知";
                case AIActionGate.CODE_MISSING_CONSENT:
                    return "拒绝：未授权";
                case "no_answer":
                    return "未执行：车没有应答";
                case "not_sampling":
                    return "未执行：当前没有采样";
                case "no_executor":
                    return "未执行：这一端没有执行器";
                case "exception":
                    return "未执行：执行时出错";
                case AIActionGate.CODE_NOT_RECORDING:
                    return "未执行：当前没在录制";
                default:
                    return "未执行（" + code + "）";
            }
        }

        /** One compact JSON object, no trailing newline. Key order fixed. */
        String toJsonLine() {
            // 320 is only the initial capacity; the builder grows for longer rows.
            StringBuilder sb = new StringBuilder(320);
            sb.append("{\"id\":").append(LiveTelemetryBatch.quote(id));
            sb.append(",\"at\":").append(LiveTelemetryBatch.quote(iso(atMs)));
            sb.append(",\"name\":").append(LiveTelemetryBatch.quote(name));
            sb.append(",\"args\":{");
            boolean first = true;
            for (Map.Entry<String, String> entry : args.entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                sb.append(LiveTelemetryBatch.quote(entry.getKey()))
                        .append(':')
                        .append(LiveTelemetryBatch.quote(
                                entry.getValue() == null ? "" : entry.getValue()));
                first = false;
            }
            sb.append("},\"ok\":").append(ok);
            sb.append(",\"code\":").append(code == null ? "null" : LiveTelemetryBatch.quote(code));
            sb.append(",\"message\":").append(LiveTelemetryBatch.quote(message));
            sb.append(",\"speedKph\":")
                    .append(speedKph == null ? "null" : String.format(Locale.US, "%.1f", speedKph));
            sb.append(",\"wasConnected\":").append(wasConnected);
            sb.append(",\"model\":").append(LiveTelemetryBatch.quote(model));
            // The JSON key is "sessionID"; parse reads the same spelling.
            sb.append(",\"sessionID\":")
                    .append(sessionId == null ? "null" : LiveTelemetryBatch.quote(sessionId));
            sb.append('}');
            return sb.toString();
        }

        /**
         * Parses one JSON line. Returns null for a line that is not a valid
         * object, so one bad line never breaks the whole file read.
         */
        static Record parse(String line) {
            if (line == null) {
                return null;
            }
            String trimmed = line.trim();
            // Lines that cannot start an object are rejected before org.json is asked to parse
            // them.
            if (trimmed.isEmpty() || trimmed.charAt(0) != '{') {
                return null;
            }
            try {
                JSONObject object = new JSONObject(trimmed);
                Map<String, String> args = new LinkedHashMap<>();
                JSONObject argsObject = object.optJSONObject("args");
                if (argsObject != null) {
                    Iterator<String> keys = argsObject.keys();
                    while (keys != null && keys.hasNext()) {
                        String key = keys.next();
                        if (key == null) {
                            continue;
                        }
                        args.put(key, argsObject.optString(key, ""));
                    }
                }
                // A non-numeric speedKph becomes NaN here and then null below, as do infinities.
                Double speedKph = object.has("speedKph") && !object.isNull("speedKph")
                        ? object.optDouble("speedKph", Double.NaN)
                        : null;
                if (speedKph != null && (speedKph.isNaN() || speedKph.isInfinite())) {
                    speedKph = null;
                }
                return new Record(
                        object.optString("id", ""),
                        parseIso(object.optString("at", "")),
                        object.optString("name", ""),
                        args,
                        object.optBoolean("ok", false),
                        object.isNull("code") ? null : object.optString("code", null),
                        object.optString("message", ""),
                        speedKph,
                        object.optBoolean("wasConnected", false),
                        object.optString("model", ""),
                        object.isNull("sessionID") ? null : object.optString("sessionID", null));
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // The log file — append / read / clear
    // ─────────────────────────────────────────────────────────────────────

    /** Result of reading the log: newest-first entries plus a corrupt-line count. */
    static final class Read {
        /** Newest line first. */
        final List<Record> records;
        /** Lines that did not parse. */
        final int unparsable;

        Read(List<Record> records, int unparsable) {
            this.records = records;
            this.unparsable = unparsable;
        }

        boolean isEmpty() {
            // Corrupt lines count as content: a file of only bad lines is not empty.
            return records.isEmpty() && unparsable == 0;
        }

        /** Rows that were not executed. */
        int rejected() {
            int count = 0;
            for (Record record : records) {
                if (!record.ok) {
                    count++;
                }
            }
            return count;
        }
    }

    /** The log file inside {@code reportsDir}. One fixed name. */
    static File fileIn(File reportsDir) {
        return reportsDir == null ? null : new File(reportsDir, FILE_NAME);
    }

    /**
     * Appends one entry as a single complete line, then runs the trim.
     * Never throws: an I/O failure just loses the row. Returns whether the
     * line was written.
     */
    static boolean append(File logFile, Record record) {
        if (logFile == null || record == null) {
            return false;
        }
        File parent = logFile.getParentFile();
        // A parent directory that cannot be created loses the row without an exception.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        // The newline goes out in the same write as the row, so each record ends its own line.
        String line = record.toJsonLine() + "\n";
        try (FileOutputStream out = new FileOutputStream(logFile, true)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException ignored) {
            return false;
        }
        // Trim reads the whole file after every successful append. Its result is ignored: a failed
        // trim still returns true.
        trimIfNeeded(logFile);
        return true;
    }

    /**
     * Reads up to the newest {@code tail} lines (tail <= 0 = all), parsed and
     * newest first. Corrupt lines are skipped and counted. Missing file →
     * empty Read.
     */
    static Read read(File logFile, int tail) {
        List<Record> records = new ArrayList<>();
        int unparsable = 0;
        if (logFile == null || !logFile.isFile()) {
            return new Read(records, 0);
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(logFile.toPath(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            return new Read(records, 0);
        }
        // Example: 10 lines with tail 3 start at index 7. Blank lines count toward tail but are
        // skipped, so fewer records may come back.
        int from = tail <= 0 ? 0 : Math.max(0, lines.size() - tail);
        for (int i = from; i < lines.size(); i++) {
            String line = lines.get(i);
            // Blank lines are skipped and are not counted as unparsable.
            if (line == null || line.trim().isEmpty()) {
                continue;
            }
            Record parsed = Record.parse(line);
            if (parsed == null) {
                unparsable++;
            } else {
                records.add(parsed);
            }
        }
        // File is oldest-first on disk; callers want newest first.
        Collections.reverse(records);
        return new Read(records, unparsable);
    }

    /** Deletes the whole log. True when the file no longer exists afterwards. */
    static boolean clearAll(File logFile) {
        if (logFile == null) {
            return false;
        }
        // A file that is already gone counts as cleared.
        if (!logFile.exists()) {
            return true;
        }
        return logFile.delete();
    }

    /**
     * When the file has more than {@link #MAX_LINES} lines, rewrites it
     * keeping the newest {@link #KEEP_LINES}. Returns true when a trim was
     * written.
     */
    static boolean trimIfNeeded(File logFile) {
        if (logFile == null || !logFile.isFile()) {
            return false;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(logFile.toPath(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            return false;
        }
        // The trim fires only at 2001 lines and leaves 1000, so the file swings between 1000 and
        // 2000 lines and is rewritten about once per 1000 appends.
        if (lines.size() <= MAX_LINES) {
            return false;
        }
        int from = Math.max(0, lines.size() - KEEP_LINES);
        StringBuilder body = new StringBuilder();
        for (int i = from; i < lines.size(); i++) {
            body.append(lines.get(i)).append('\n');
        }
        // false opens in overwrite mode, replacing the whole file with the kept tail.
        try (FileOutputStream out = new FileOutputStream(logFile, false)) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException ignored) {
            return false;
        }
        return true;
    }

    // ─────────────────────────────────────────────────────────────────────
    // Time formatting (UTC, ms)
    // ─────────────────────────────────────────────────────────────────────

    /** Renders epoch milliseconds as ISO8601 with ms, UTC. */
    static String iso(long epochMs) {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(ISO_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(epochMs));
    }

    /** Parses the {@link #iso} format (or the same without ms) back to epoch ms; 0 when unparsable. */
    static long parseIso(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return 0L;
        }
        String text = raw.trim();
        try {
            SimpleDateFormat format = new SimpleDateFormat(ISO_PATTERN, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date parsed = format.parse(text);
            if (parsed != null) {
                return parsed.getTime();
            }
        } catch (Exception ignored) {
            // try without ms below
        }
        try {
            // Fallback for seconds-only stamps that have the same literal 'Z'.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date parsed = format.parse(text);
            if (parsed != null) {
                return parsed.getTime();
            }
        } catch (Exception ignored) {
            // unparsable — fall through to 0
        }
        // 0 cannot be told apart from a genuine epoch timestamp.
        return 0L;
    }
}
