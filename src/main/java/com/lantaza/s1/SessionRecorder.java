/*
 * Records telemetry to disk through one shared instance. start opens a new CSV in the app-private
 * recordings directory and writes the header. append turns each TelemetrySnapshot into a row,
 * inserting a marker row when snapshot timestamps jump past the threshold. stop closes the writer
 * and writes a JSON sidecar with counts and the column list. Recording state lives in instance
 * fields and is active exactly while writer is non-null. The static methods work only on files:
 * list rebuilds summaries from each CSV in the directory, taking the row count from the file and
 * other fields from its sidecar.
 */
package com.lantaza.s1;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session recording: a CSV file named {@code session-<yyyyMMdd-HHmmss>}
 * plus a {@code .json} metadata sidecar, under the app-private
 * {@code recordings/} dir. A timestamp gap greater than 2000 ms between rows
 * is written as a {@code #gap} row.
 */
final class SessionRecorder {

    private static final SessionRecorder INSTANCE = new SessionRecorder();

    static SessionRecorder get() {
        return INSTANCE;
    }

    private SessionRecorder() {}

    /**
     * A jump strictly greater than this between consecutive snapshot timestamps produces a gap
     * row; a difference of exactly 2000 ms does not.
     */
    static final long GAP_THRESHOLD_MS = 2000L;
    /**
     * Only written into the sidecar; nothing here checks the rate at which rows actually arrive.
     */
    static final int EXPECTED_SAMPLE_RATE_HZ = 10;

    /** A finished (or in-progress) session summary for the review list. */
    static final class Snapshot {
        String name;      // file base name, e.g. session-yyyyMMdd-HHmmss
        long startedAtMs; // wall-clock epoch
        long durationMs;
        int rows;
        int gapRows;
        long bytes;
        String source = "unknown";

        /**
         * Picks the unit by size and shows one decimal above bytes: 800 gives "800 B", 1536 gives
         * "1.5 KB", 3145728 gives "3.0 MB".
         */
        String sizeText() {
            if (bytes < 1024) {
                return bytes + " B";
            }
            if (bytes < 1024 * 1024) {
                return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
            }
            return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
        }

        /**
         * Uses the device's default locale and time zone, unlike the UTC column inside the CSV.
         */
        String dateText() {
            return new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
                    .format(new Date(startedAtMs));
        }
    }

    /**
     * Non-null exactly while a session is open; every instance method tests it to choose between
     * recording and idle behaviour.
     */
    private BufferedWriter writer;
    private File csvFile;
    private File metaFile;
    private long startedAtMs;
    private long startedMonoMs;
    /**
     * Millisecond stamp of the last data row; start sets it to -1 so the first row of a session
     * never counts as a gap.
     */
    private long lastTsMs;
    private long lastMonoMs;
    private int rows;
    private int gapRows;
    private String sourceLabel = "unknown";

    boolean isRecording() {
        return writer != null;
    }

    /** Current in-progress snapshot, or null when idle. */
    Snapshot current() {
        // durationMs stays 0 here and only stop fills it; bytes is the file's current length,
        // which leaves out rows still held in the writer's buffer.
        if (writer == null) {
            return null;
        }
        Snapshot s = new Snapshot();
        s.name = baseName(csvFile);
        s.startedAtMs = startedAtMs;
        s.rows = rows;
        s.gapRows = gapRows;
        s.bytes = csvFile == null ? 0 : csvFile.length();
        s.source = sourceLabel;
        return s;
    }

    /**
     * Returns false when already recording, when the directory is unavailable, or when the file
     * cannot be opened, and in that last case clears writer so isRecording stays false. Names
     * resolve to the second and the stream opens with append off, so an existing file of the same
     * name is truncated.
     */
    boolean start(Context context) {
        if (writer != null) {
            return false;
        }
        File dir = directory(context);
        if (dir == null) {
            return false;
        }
        startedAtMs = System.currentTimeMillis();
        startedMonoMs = System.currentTimeMillis();
        String stamp = "session-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
                .format(new Date(startedAtMs));
        csvFile = new File(dir, stamp + ".csv");
        metaFile = new File(dir, stamp + ".json");
        try {
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(csvFile, false), StandardCharsets.UTF_8));
            writer.write(SessionChannels.header());
            writer.newLine();
        } catch (IOException e) {
            writer = null;
            csvFile = null;
            return false;
        }
        rows = 0;
        gapRows = 0;
        lastTsMs = -1;
        lastMonoMs = -1;
        sourceLabel = "unknown";
        return true;
    }

    /** Appends one row for the snapshot; no-op when idle. */
    void append(TelemetrySnapshot snapshot) {
        if (writer == null || snapshot == null) {
            return;
        }
        long nowMs = System.currentTimeMillis();
        long tsMs = nowMs;
        // The snapshot stamp is in microseconds, so dividing by 1000 gives milliseconds for the
        // gap check; a stamp of 0 or less falls back to the wall clock.
        if (snapshot.timestampUs > 0) {
            tsMs = snapshot.timestampUs / 1000;
        }
        // Overwritten on every row, so the source reported for the session is the one of the last
        // row appended.
        sourceLabel = SessionChannels.sourceName(snapshot.source);
        // Example: last row at 10000 ms and this one at 12500 ms differ by 2500, above 2000, so
        // "#gap,2500" is written before this row; the lastTsMs > 0 test skips the first row, when
        // it is still -1.
        if (lastTsMs > 0 && tsMs - lastTsMs > GAP_THRESHOLD_MS) {
            writeGap((int) (tsMs - lastTsMs));
        }
        // Seconds since start with three decimals, so a row 1234 ms after start gets "1.234".
        double tMono = (nowMs - startedMonoMs) / 1000.0;
        StringBuilder sb = new StringBuilder();
        // The snapshot's stamp counts from boot, so the UTC column takes the wall clock; the stamp
        // still spaces the rows for the gap check above.
        sb.append(utc(nowMs)).append(',')
                .append(SessionChannels.format(tMono, 3)).append(',')
                .append(snapshot.sequence).append(',')
                .append(sourceLabel);
        for (SessionChannels.Channel channel : SessionChannels.ALL) {
            sb.append(',');
            Double value = channel.value.get(snapshot);
            // Null, NaN and infinite readings leave the field empty but keep its comma, so later
            // columns stay aligned.
            if (value != null && !value.isNaN() && !value.isInfinite()) {
                sb.append(SessionChannels.format(value, channel.digits));
            }
        }
        writeLine(sb.toString());
        rows++;
        // Set only after the row is written, so the next call measures its gap from this row.
        lastTsMs = tsMs;
        lastMonoMs = nowMs;
    }

    /** Stops recording, closes files, writes metadata. Returns the summary. */
    Snapshot stop() {
        if (writer == null) {
            return null;
        }
        // The summary is taken before closing, and its byte count is re-read after close because
        // closing flushes the buffered rows into the file.
        Snapshot result = current();
        try {
            writer.close();
        } catch (IOException ignored) {
        }
        // Cleared before the sidecar is written, so the recorder is idle again even if that write
        // fails; close errors are ignored.
        writer = null;
        result.bytes = csvFile.length();
        result.durationMs = System.currentTimeMillis() - startedAtMs;
        writeMeta(result);
        return result;
    }

    /** Writes a {@code #gap,<ms>} row; remaining fields stay empty. */
    private void writeGap(int gapMs) {
        StringBuilder sb = new StringBuilder("#gap,").append(gapMs);
        // Pad with empty fields so the column count stays stable.
        for (int i = 0; i < SessionChannels.ALL.length + 2; i++) {
            sb.append(',');
        }
        writeLine(sb.toString());
        gapRows++;
    }

    /**
     * Write errors are dropped, and callers still count the row as written.
     */
    private void writeLine(String line) {
        try {
            writer.write(line);
            writer.newLine();
        } catch (IOException ignored) {
        }
    }

    /**
     * JSON and I/O errors are swallowed, so stop still returns its summary when no sidecar could
     * be written.
     */
    private void writeMeta(Snapshot s) {
        if (metaFile == null) {
            return;
        }
        try {
            JSONObject meta = new JSONObject();
            meta.put("name", s.name);
            meta.put("started_at_ms", s.startedAtMs);
            meta.put("duration_ms", s.durationMs);
            meta.put("rows", s.rows);
            meta.put("gap_rows", s.gapRows);
            meta.put("byte_count", s.bytes);
            meta.put("source", s.source);
            meta.put("expected_sample_rate_hz", EXPECTED_SAMPLE_RATE_HZ);
            JSONArray columns = new JSONArray();
            for (SessionChannels.Channel channel : SessionChannels.ALL) {
                columns.put(channel.key);
            }
            meta.put("channels", columns);
            meta.put("channel_count", SessionChannels.ALL.length);
            meta.put("platform", "android");
            try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(metaFile, false), StandardCharsets.UTF_8))) {
                w.write(meta.toString(2));
            }
        } catch (JSONException | IOException ignored) {
        }
    }

    /** Private recordings directory; null when it cannot be created. */
    static File directory(Context context) {
        File dir = new File(context.getFilesDir(), "recordings");
        // Returns the directory when it already exists or mkdirs succeeds; null otherwise, which
        // list treats as an empty result and fileOf and delete treat as no file.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    /** Recording sessions for the review list, newest first. */
    static List<Snapshot> list(Context context) {
        File dir = directory(context);
        List<Snapshot> out = new ArrayList<>();
        if (dir == null) {
            return out;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return out;
        }
        for (File f : files) {
            if (!f.getName().endsWith(".csv")) {
                continue;
            }
            Snapshot s = new Snapshot();
            s.name = baseName(f);
            s.bytes = f.length();
            // Parses the start time from the name's stamp in the default time zone, falling back
            // to the file's modification time; a sidecar may override it below.
            s.startedAtMs = parseStartedAt(s.name, f.lastModified());
            // The row count always comes from scanning the CSV, so it exists for sessions without
            // a sidecar, including one still being recorded.
            s.rows = countRows(f);
            File meta = new File(dir, s.name + ".json");
            if (meta.isFile()) {
                readMeta(meta, s);
            }
            out.add(s);
        }
        Collections.sort(out, (a, b) -> Long.compare(b.startedAtMs, a.startedAtMs));
        return out;
    }

    static File fileOf(Context context, Snapshot s) {
        File dir = directory(context);
        return dir == null || s == null ? null : new File(dir, s.name + ".csv");
    }

    /** Deletes a session's CSV and sidecar. */
    static boolean delete(Context context, Snapshot s) {
        File f = fileOf(context, s);
        if (f == null) {
            return false;
        }
        // The result reflects only the CSV deletion; whether the sidecar was removed is ignored.
        boolean ok = f.delete();
        new File(f.getParentFile(), s.name + ".json").delete();
        return ok;
    }

    private static String baseName(File f) {
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        // dot > 0 keeps a name that starts with its only dot, such as ".csv", whole.
        return dot > 0 ? n.substring(0, dot) : n;
    }

    private static String utc(long epochMs) {
        // A new formatter each call, set to UTC, giving millisecond precision with a literal Z
        // suffix.
        SimpleDateFormat fmt = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date(epochMs));
    }

    private static long parseStartedAt(String base, long fallback) {
        try {
            // Drops the prefix and parses the rest; a name the pattern cannot parse throws and the
            // file's modification time is used instead.
            String stamp = base.replace("session-", "");
            Date d = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).parse(stamp);
            return d == null ? fallback : d.getTime();
        } catch (Exception e) {
            return fallback;
        }
    }

    private static int countRows(File f) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8))) {
            int rows = 0;
            String line;
            boolean header = true;
            while ((line = r.readLine()) != null) {
                // Skips the first line as the header and then counts every line not starting with
                // "#", so gap rows are excluded; a read error yields 0.
                if (header) {
                    header = false;
                    continue;
                }
                if (!line.startsWith("#")) {
                    rows++;
                }
            }
            return rows;
        } catch (IOException ignored) {
            return 0;
        }
    }

    private static void readMeta(File f, Snapshot s) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                sb.append(line);
            }
            JSONObject meta = new JSONObject(sb.toString());
            // Keys missing from the JSON keep defaults, with started_at_ms falling back to the
            // time list parsed from the name; a parse or read error leaves the snapshot as list
            // built it.
            s.startedAtMs = meta.optLong("started_at_ms", s.startedAtMs);
            s.durationMs = meta.optLong("duration_ms", 0);
            s.gapRows = meta.optInt("gap_rows", 0);
            s.source = meta.optString("source", "unknown");
        } catch (IOException | JSONException ignored) {
        }
    }
}
