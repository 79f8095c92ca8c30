/*
 * Computes career figures from app storage on each call, with no caching. Durations and session
 * counts come from files in the recordings folder under the app files directory, and lap data
 * comes from a newline-separated string in private SharedPreferences. Each lap line is split on
 * commas: the first field is parsed as the time, and a fourth field of "1" excludes the lap from
 * the best lap. The odometer text comes from a TelemetrySnapshot passed in by the caller.
 */
package com.lantaza.s1;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 车手战绩的统计查询——每次读盘算一遍，不缓存。
 * <ul>
 *   <li>总录制时长 = 累加每个 {@code recordings/*.json} 的 {@code duration_ms}</li>
 *   <li>圈数 / 最快圈速 = 圈记录偏好里的圈记录</li>
 *   <li>总里程 = 遥测快照里的里程表读数</li>
 * </ul>
 * 调用方负责线程（这些都是磁盘 IO）。
 */
final class CareerStats {

    private static final String LAP_KEY = "laps";
    private static final String LAP_PREFS = "sr.laps";

    private CareerStats() {}

    /** 各录制会话时长（按文件取整到秒）之和。 */
    static long recordedSeconds(Context context) {
        // listFiles returns null when the folder doesn't exist, which is treated as zero.
        File[] files = new File(context.getFilesDir(), "recordings").listFiles();
        if (files == null) {
            return 0L;
        }
        long totalSeconds = 0L;
        for (File f : files) {
            if (!f.getName().endsWith(".json")) {
                continue;
            }
            try {
                // Each file is truncated to whole seconds before summing; e.g. two files of 1999
                // ms add up to 2 s, not 3. A missing duration_ms counts as 0.
                totalSeconds += new JSONObject(readText(f)).optLong("duration_ms", 0L) / 1000L;
            } catch (Exception ignore) {
                // 坏的 json 不算它的
            }
        }
        return totalSeconds;
    }

    /** 录制会话数 = .csv 文件个数。 */
    static int sessionCount(Context context) {
        // Counts .csv files separately from the .json files used for durations, so the two counts
        // need not match.
        File[] files = new File(context.getFilesDir(), "recordings").listFiles();
        if (files == null) {
            return 0;
        }
        int n = 0;
        for (File f : files) {
            if (f.getName().endsWith(".csv")) {
                n++;
            }
        }
        return n;
    }

    /** 总录制小时数：不足 1 小时保留一位小数，否则取整。 */
    static String recordedHoursText(Context context) {
        long s = recordedSeconds(context);
        double hours = s / 3600.0;
        // E.g. 1800 s gives "0.5", and 7920 s (2.2 h) gives "2".
        return s < 3600L ? String.format(Locale.US, "%.1f", hours)
                : String.format(Locale.US, "%.0f", hours);
    }

    /** 圈记录数。 */
    static int lapCount(Context context) {
        return readLaps(context).length;
    }

    /** 最快圈速——所有健全圈记录取最小；无则 "--"。 */
    static String bestLapText(Context context) {
        long min = Long.MAX_VALUE;
        for (String line : readLaps(context)) {
            String[] p = line.split(",");
            // String.split drops trailing empty strings, so a line whose last fields are empty can
            // have fewer than 4 parts and is skipped.
            if (p.length < 4 || "1".equals(p[3])) {
                continue;                      // 字段不足或标记为 "1" 的圈不参与最快圈
            }
            try {
                // A line whose first field doesn't parse as a long is ignored.
                min = Math.min(min, Long.parseLong(p[0]));
            } catch (NumberFormatException ignore) { }
        }
        // Builds a Lap with only the minimum set and the other fields zero, null or false, and
        // uses its display text.
        return min == Long.MAX_VALUE ? "--"
                : new LapEngine.Lap(0, min, 0, 0, null, false).display();
    }

    /** 读出圈记录偏好里的非空行。 */
    private static String[] readLaps(Context context) {
        String raw = context.getSharedPreferences(LAP_PREFS, Context.MODE_PRIVATE)
                .getString(LAP_KEY, "");
        if (raw == null || raw.length() == 0) {
            return new String[0];
        }
        String[] raw2 = raw.split("\n");
        int n = 0;
        // The first pass counts non-empty lines so the second pass can fill an array of exactly
        // that size.
        for (String l : raw2) { if (l.length() > 0) n++; }
        String[] out = new String[n];
        int i = 0;
        for (String l : raw2) { if (l.length() > 0) out[i++] = l; }
        return out;
    }

    /** 当前里程读数 km，如 "7,654,321"；未读到或非正数返 "--"。 */
    static String odometerText(TelemetrySnapshot s) {
        if (s == null || s.odometerKm == null) return "--";
        double m = s.odometerKm;
        // A missing, NaN or non-positive reading gives "--"; otherwise the value is rounded to
        // whole km with thousands separators.
        if (Double.isNaN(m) || m <= 0) return "--";
        return String.format(Locale.US, "%,.0f", m); // 7,654,321
    }

    private static String readText(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Reads in 4 KB chunks until read returns nothing more, then decodes the whole file as
            // UTF-8.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
