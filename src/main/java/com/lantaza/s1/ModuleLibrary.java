/*
 * Keeps a per-vehicle record of the module addresses found online in the latest scan, stored as
 * one JSON document in the app's private files directory. record keeps only the online probes and
 * reads the whole stored list through all. It then puts the new vehicle first, drops any older
 * entry with the same key, caps the list and rewrites the file through write. all and find re-read
 * and re-parse the file on every call, so they reflect the last completed write. Read and parse
 * failures yield an empty list instead of an exception, and write failures are only logged.
 */
package com.lantaza.s1;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 模块台账：按车辆识别键持久化每台车最近一次扫描到的在线模块地址。
 *
 * <p>存储：内部文件 {@code files/obd-module-library.json}。Schema：
 * <pre>
 * {
 *   "version": 1,
 *   "vehicles": [
 *     {
 *       "key": "...",                      // 车辆识别键，拿不到则为 "unknown"
 *       "masked_vin": "...",               // 脱敏车架号（仅展示用）
 *       "powertrain": "...",               // Powertrain.title
 *       "protocol": "...",
 *       "adapter_id": "...",
 *       "scanned_at": 0,                   // 上次扫描时间戳（毫秒）
 *       "modules": [
 *         { "request": "7E0", "response": "7E8",
 *           "online": true, "pid_count": 52, "note": "...", "standard": true },
 *         ...
 *       ]
 *     },
 *     ...最多保留 50 条
 *   ]
 * }
 * </pre>
 *
 * <p>使用流程：
 * <ol>
 *   <li>扫描完成后调 {@link #record} 写入本次在线地址清单；</li>
 *   <li>调 {@link #find} 取出某车记录的在线地址；</li>
 *   <li>同一 key 再次扫描后覆盖对应条目；</li>
 * </ol>
 */
final class ModuleLibrary {

    private static final String TAG = "SROBD";

    /**
     * Relative name, resolved against the application context's files directory by file.
     */
    private static final String FILE_NAME = "obd-module-library.json";
    /** 最多保留 50 条车辆记录；超过后丢弃列表末尾的旧记录。 */
    private static final int MAX_VEHICLES = 50;

    private ModuleLibrary() {
    }

    /**
     * Unlike fileOf, this dereferences ctx directly, so every caller here must pass a non-null
     * Context.
     */
    private static File file(Context ctx) {
        return new File(ctx.getApplicationContext().getFilesDir(), FILE_NAME);
    }

    /** 当前模块台账文件（App 私有 {@code files} 目录）；{@code ctx} 为 {@code null} 时返回 {@code null}。 */
    static File fileOf(Context ctx) {
        return ctx == null ? null : file(ctx);
    }

    /* ---------------- 数据结构 ---------------- */

    static final class Entry {
        final String requestHeader;   // "7E0"
        final String responseHeader;  // "7E8"（可空）
        /**
         * record only ever stores true here; parseVehicle reads a missing "online" field as false.
         */
        final boolean online;
        /**
         * null means unknown: write stores it as JSON null, and parseVehicle maps JSON null, a
         * missing value or a negative or non-numeric value back to null.
         */
        final Integer pidCount;       // 可为 null
        final String note;
        /**
         * Whether the request header is a legislated 7E0–7E7 address; for stored modules without a
         * "standard" field, parseVehicle derives it from the request header.
         */
        final boolean standard;

        Entry(String requestHeader, String responseHeader, boolean online, Integer pidCount, String note,
              boolean standard) {
            this.requestHeader = requestHeader;
            this.responseHeader = responseHeader;
            this.online = online;
            this.pidCount = pidCount;
            this.note = note;
            this.standard = standard;
        }
    }

    /**
     * Mutable holder filled either by record or by parseVehicle; the field defaults match the
     * defaults parseVehicle uses for missing JSON fields.
     */
    static final class Vehicle {
        String key = "unknown";
        String maskedVin = "";
        String powertrain = "";
        String protocol = "";
        String adapterId = "";
        /**
         * Epoch milliseconds from System.currentTimeMillis in record; 0 when the stored entry has
         * no "scanned_at".
         */
        long scannedAt;
        List<Entry> modules = new ArrayList<>();

        /**
         * For vehicles written by record this equals modules.size(), because record stores only
         * online probes.
         */
        int onlineCount() {
            int n = 0;
            for (Entry e : modules) if (e.online) n++;
            return n;
        }

        /** 扫描到的在线地址（请求头）。 */
        List<String> onlineHeaders() {
            List<String> out = new ArrayList<>();
            for (Entry e : modules) if (e.online) out.add(e.requestHeader);
            return out;
        }
    }

    /* ---------------- 公开 API ---------------- */

    /** 列出全部车辆记录（按台账文件中的顺序，最近写入的在前）；读取或解析失败时返回空列表。 */
    static List<Vehicle> all(Context ctx) {
        File f = file(ctx);
        // A missing file (nothing recorded yet, or after clear) is treated as an empty library
        // without logging.
        if (!f.isFile()) return new ArrayList<>();
        String body;
        try {
            body = readText(f);
        } catch (IOException e) {
            Log.w(TAG, "读取模块台账失败：" + e.getMessage());
            return new ArrayList<>();
        }
        List<Vehicle> out = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(body);
            JSONArray vehicles = root.optJSONArray("vehicles");
            // A document without a "vehicles" array parses as empty; the "version" field is not
            // checked.
            if (vehicles == null) return out;
            for (int i = 0; i < vehicles.length(); i++) {
                JSONObject v = vehicles.optJSONObject(i);
                // Array elements that are not JSON objects are skipped individually instead of
                // failing the whole read.
                if (v == null) continue;
                Vehicle vh = parseVehicle(v);
                if (vh != null) out.add(vh);
            }
        } catch (JSONException e) {
            Log.w(TAG, "模块台账解析失败，按空库处理：" + e.getMessage());
            // Any JSON error discards the vehicles already parsed in this call, so the result is
            // all-or-nothing.
            return new ArrayList<>();
        }
        return out;
    }

    /** 按 key 查找车辆。返回 null 表示未记录过。 */
    static Vehicle find(Context ctx, String key) {
        // Blank keys return null without touching the file; key-less scans are stored under
        // "unknown" by record, so only that literal finds them.
        if (key == null || key.isEmpty()) return null;
        List<Vehicle> all = all(ctx);
        // First match wins; because record puts the newest scan first and removes same-key
        // duplicates, this is the latest scan for that key.
        for (Vehicle v : all) if (key.equals(v.key)) return v;
        return null;
    }

    /**
     * 把一次扫描结果（仅在线地址）写入台账；同一 key 自动覆盖。
     *
     * @param key          车辆识别键（拿不到传 null 或空）
     * @param maskedVin    脱敏车架号（仅 UI 展示用）
     * @param powertrain   动力类型
     * @param protocol     ELM 协议名
     * @param adapterId    适配器标识
     * @param probes       模块探测结果（仅在线条目被记录）
     */
    static void record(Context ctx, String key, String maskedVin, Powertrain powertrain, String protocol,
                      String adapterId, List<Elm327Session.ModuleProbe> probes) {
        // A null probe list writes nothing and leaves the existing file unchanged; an empty list
        // still stores a vehicle with no modules.
        if (probes == null) return;
        Vehicle v = new Vehicle();
        // Every scan without a key shares the single "unknown" slot and replaces the previous
        // key-less scan.
        v.key = (key == null || key.isEmpty()) ? "unknown" : key;
        v.maskedVin = maskedVin == null ? "" : maskedVin;
        v.powertrain = powertrain == null ? "" : powertrain.title;
        v.protocol = protocol == null ? "" : protocol;
        v.adapterId = adapterId == null ? "" : adapterId;
        v.scannedAt = System.currentTimeMillis();
        for (Elm327Session.ModuleProbe p : probes) {
            if (!p.isOnline) continue;
            v.modules.add(new Entry(p.requestHeader, p.responseHeader, true, p.supportedPidCount, p.note, p.isStandard));
        }

        List<Vehicle> all = all(ctx);
        List<Vehicle> out = new ArrayList<>();
        // 把当前车放首位；其余保持原顺序，总数最多 MAX_VEHICLES 条
        out.add(v);
        // Counts only the retained older vehicles, so the result holds at most 1 + (MAX_VEHICLES −
        // 1) = 50 entries; e.g. with 50 other stored vehicles, the newest 49 survive and the last
        // one is dropped.
        int kept = 0;
        for (Vehicle old : all) {
            // Skipped duplicates do not count toward kept, so replacing an existing key never
            // evicts another vehicle.
            if (v.key.equals(old.key)) continue; // 同 key 被覆盖
            if (kept >= MAX_VEHICLES - 1) break;
            out.add(old);
            kept++;
        }
        // The whole list is rewritten, not appended.
        write(ctx, out);
    }

    /** 清空台账。 */
    static void clear(Context ctx) {
        File f = file(ctx);
        if (!f.isFile()) return;
        // A failed delete leaves the old file in place and is only logged; the next all call will
        // still read it.
        if (!f.delete()) {
            Log.w(TAG, "删除模块台账失败");
        }
    }

    /* ---------------- 解析 / 写入（手写 org.json，不引入第三方 JSON） ---------------- */

    private static Vehicle parseVehicle(JSONObject v) {
        if (v == null) return null;
        Vehicle vh = new Vehicle();
        // Missing fields fall back to the same defaults as a new Vehicle, so older or partial
        // entries still load.
        vh.key = v.optString("key", "unknown");
        vh.maskedVin = v.optString("masked_vin", "");
        vh.powertrain = v.optString("powertrain", "");
        vh.protocol = v.optString("protocol", "");
        vh.adapterId = v.optString("adapter_id", "");
        vh.scannedAt = v.optLong("scanned_at", 0L);
        JSONArray mods = v.optJSONArray("modules");
        if (mods != null) {
            for (int i = 0; i < mods.length(); i++) {
                JSONObject m = mods.optJSONObject(i);
                if (m == null) continue;
                // optInt with default -1 turns non-numeric values into -1, which the next line
                // turns into null; e.g. "pid_count": "abc" gives null, 52 stays 52.
                Integer pidCount = m.has("pid_count") && !m.isNull("pid_count")
                        ? m.optInt("pid_count", -1) : null;
                if (pidCount != null && pidCount < 0) pidCount = null;
                String reqHeader = m.optString("request", "");
                // Entries saved without "standard" get it from the request header, e.g. "7E0"
                // gives true and "7A0" gives false.
                boolean std = m.has("standard")
                        ? m.optBoolean("standard", false)
                        : ModuleScanPlan.isStandard(reqHeader);
                vh.modules.add(new Entry(
                        reqHeader,
                        m.optString("response", ""),
                        m.optBoolean("online", false),
                        pidCount,
                        m.optString("note", ""),
                        std
                ));
            }
        }
        return vh;
    }

    /**
     * Builds the complete document in memory first, so a serialization error never leaves a
     * half-built file.
     */
    private static void write(Context ctx, List<Vehicle> vehicles) {
        JSONArray arr = new JSONArray();
        for (Vehicle v : vehicles) {
            JSONObject vo = new JSONObject();
            try {
                vo.put("key", v.key);
                vo.put("masked_vin", v.maskedVin);
                vo.put("powertrain", v.powertrain);
                vo.put("protocol", v.protocol);
                vo.put("adapter_id", v.adapterId);
                vo.put("scanned_at", v.scannedAt);
                JSONArray modsArr = new JSONArray();
                for (Entry e : v.modules) {
                    JSONObject mo = new JSONObject();
                    mo.put("request", e.requestHeader);
                    // Null response headers and notes are stored as "", so after a reload they
                    // come back as "" rather than null.
                    mo.put("response", e.responseHeader == null ? "" : e.responseHeader);
                    mo.put("online", e.online);
                    if (e.pidCount == null) mo.put("pid_count", JSONObject.NULL); else mo.put("pid_count", e.pidCount.intValue());
                    mo.put("note", e.note == null ? "" : e.note);
                    mo.put("standard", e.standard);
                    modsArr.put(mo);
                }
                vo.put("modules", modsArr);
            } catch (JSONException e) {
                Log.w(TAG, "组装模块台账失败：" + e.getMessage());
                continue;
            }
            arr.put(vo);
        }
        JSONObject root = new JSONObject();
        try {
            // The schema version is written but never read back by all.
            root.put("version", 1);
            root.put("vehicles", arr);
        } catch (JSONException e) {
            Log.w(TAG, "组装模块台账根节点失败：" + e.getMessage());
            return;
        }
        File f = file(ctx);
        // FileOutputStream truncates the existing file before the single write of the whole UTF-8
        // document.
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(root.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w(TAG, "写入模块台账失败：" + e.getMessage());
        }
    }

    private static String readText(File f) throws IOException {
        try (FileInputStream fis = new FileInputStream(f)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = fis.read(buf)) > 0) bos.write(buf, 0, n);
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** 单行摘要（用于 UI 展示）：{@code "06-13 14:30 扫过 · 8 个在线"} 形式。 */
    static String describe(Vehicle v) {
        // Callers can pass find's null result directly and get the "never scanned" text.
        if (v == null) return "没扫过";
        // A new formatter is built per call and uses the device's default time zone; a vehicle
        // with scanned_at 0 shows the epoch date in that zone.
        SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm",
                Locale.US);
        return df.format(new Date(v.scannedAt)) + " 扫过 · " + v.onlineCount() + " 个在线";
    }
}
