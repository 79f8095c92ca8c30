package com.lantaza.s1;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本机自定义 PID 库（{@code files/pid-overrides.json}）的存取入口。
 *
 * <ul>
 *   <li><b>存储</b>：单文件 {@code pid-overrides.json}，每次变更整体重写。</li>
 *   <li><b>读</b>：{@link #definitions()} / {@link #customDefinition(String)} 走内存列表；
 *       {@link #generation()} 在增删改后自增，供调用方判断是否变化。</li>
 *   <li><b>读失败安全退化</b>：文件读不出 / 解析失败 → 当空库，文件保留原样，记错误日志。</li>
 * </ul>
 *
 * <p>并发：单例，内存列表的读写都经 {@code lock} 同步；写盘也在锁内用快照进行。
 */
final class PidOverrideStore {

    private static final String TAG = "SROBD";

    private static final String FILE_NAME = "pid-overrides.json";

    /** 单一实例：进程级唯一。 */
    private static PidOverrideStore INSTANCE;

    /** 保护 {@link #entries} 与 {@link #generation} 的锁。 */
    private final Object lock = new Object();

    /** 当前内存中的自定义 PID 列表。 */
    private final List<CustomPid> entries = new ArrayList<>();

    /** 单调 generation，每次增删改后加一。 */
    private int generation;

    /** 库文件；无 Context 时为 {@code null}，只存内存。 */
    private final File file;

    /** 懒取单例。 */
    static synchronized PidOverrideStore get() {
        // Whichever get call runs first fixes the instance. If this overload runs first, a later
        // get(ctx) returns the same memory-only store.
        if (INSTANCE == null) INSTANCE = new PidOverrideStore(null);
        return INSTANCE;
    }

    /**
     * 用指定 {@link Context} 建单例。只持有 application context，避免持有 Activity 泄漏。
     *
     * <p>首次建库：读文件失败 → 空库 + 记错误日志。
     */
    static synchronized PidOverrideStore get(Context ctx) {
        if (INSTANCE == null) {
            Context app = ctx == null ? null : ctx.getApplicationContext();
            INSTANCE = new PidOverrideStore(app);
        }
        return INSTANCE;
    }

    private PidOverrideStore(Context ctx) {
        File base;
        if (ctx == null) {
            base = null; // 无 Context 实例化：纯内存，不落盘。
        } else {
            base = ctx.getFilesDir();
        }
        this.file = base == null ? null : new File(base, FILE_NAME);
        load();
    }

    /** 库文件本身；无 Context 的实例返回 {@code null}。 */
    File fileOf() {
        return file;
    }

    /** 全量拷贝快照。 */
    List<CustomPid> all() {
        synchronized (lock) {
            // This is a shallow copy: the CustomPid objects are shared with the store.
            return new ArrayList<>(entries);
        }
    }

    /**
     * <b>轮询用</b>：能生成 {@link Elm327Pid.Definition} 的自定义 PID 定义列表。
     */
    List<Elm327Pid.Definition> definitions() {
        List<Elm327Pid.Definition> out = new ArrayList<>();
        synchronized (lock) {
            for (CustomPid p : entries) {
                Elm327Pid.Definition d = p.definition();
                // Entries that cannot yield a definition are left out of polling.
                if (d != null) out.add(d);
            }
        }
        return out;
    }

    /**
     * 按命令精确查本机库（命令归一化对比）。返回 {@code null} 表示本机库里没有这条。
     */
    Elm327Pid.Definition customDefinition(String command) {
        String key = Elm327Pid.normalize(command);
        // A blank command matches nothing, so the scan is skipped.
        if (key.isEmpty()) return null;
        synchronized (lock) {
            // 末项优先：重复 command 取最后登记的那条。
            for (int i = entries.size() - 1; i >= 0; i--) {
                CustomPid p = entries.get(i);
                if (Elm327Pid.normalize(p.command).equals(key)) {
                    return p.definition();
                }
            }
            return null;
        }
    }

    /** 单调 generation；upsert / remove / rename 时自增。 */
    int generation() {
        synchronized (lock) {
            return generation;
        }
    }

    /** 库文件绝对路径（写诊断 / 错误信息用）；无 Context 时给占位。 */
    String path() {
        return file == null ? "（未落盘）" : file.getAbsolutePath();
    }

    // ==========================================================================
    //  写
    // ==========================================================================

    /**
     * 插入或覆盖一条（按 {@code command} 忽略大小写匹配）。内存更新 + 写盘。
     *
     * @return 存入的实体（补全 {@link CustomPid#createdAt} / {@link CustomPid#id}）；入参为 null 返回 null。
     */
    CustomPid upsert(CustomPid cpid) {
        if (cpid == null) return null;
        if (cpid.createdAt <= 0) cpid.createdAt = System.currentTimeMillis();
        if (cpid.id == null || cpid.id.isEmpty()) cpid.id = UUID.randomUUID().toString();

        List<CustomPid> copy;
        synchronized (lock) {
            int found = -1;
            for (int i = 0; i < entries.size(); i++) {
                // Matches the raw command ignoring case only. customDefinition compares normalized
                // commands and takes the last match instead.
                if (entries.get(i).command.equalsIgnoreCase(cpid.command)) {
                    found = i;
                    break;
                }
            }
            if (found >= 0) {
                // 复用现有 id。
                cpid.id = entries.get(found).id;
                entries.set(found, cpid);
            } else {
                entries.add(cpid);
            }
            generation++;
            // The snapshot is taken and written under the lock, so concurrent changes reach the
            // file in the same order as the list.
            copy = new ArrayList<>(entries);
            persist(copy);
        }
        return cpid;
    }

    /** 删除（按 id）。找不到也照常写盘，不抛错。 */
    void remove(String id) {
        List<CustomPid> copy;
        synchronized (lock) {
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).id.equals(id)) {
                    entries.remove(i);
                    break;
                }
            }
            // generation is bumped and the file rewritten even when no entry has this id.
            generation++;
            copy = new ArrayList<>(entries);
            persist(copy);
        }
    }

    /**
     * 标记"已验真"——设置 verified/verificationNote 后经 {@link #upsert} 保存。
     */
    void markVerified(String id, String verificationNote) {
        CustomPid p = findById(id);
        if (p == null) return;
        p.verified = true;
        p.verificationNote = verificationNote;
        // The entry was changed in place above. upsert then finds it again by its own command,
        // keeps its id and bumps generation.
        upsert(p);
    }

    /** 重命名（只改 {@link CustomPid#label}）。 */
    void rename(String id, String newLabel) {
        List<CustomPid> copy;
        synchronized (lock) {
            CustomPid p = null;
            for (CustomPid e : entries) if (e.id.equals(id)) { p = e; break; }
            if (p == null) return;
            p.label = CustomPid.normalizeLabel(newLabel);
            // generation is bumped here, so a rename shows up as a change through generation().
            generation++;
            copy = new ArrayList<>(entries);
            persist(copy);
        }
    }

    private CustomPid findById(String id) {
        synchronized (lock) {
            for (CustomPid p : entries) if (p.id.equals(id)) return p;
            return null;
        }
    }

    // ==========================================================================
    //  私：文件读写
    // ==========================================================================

    /**
     * 从文件读到内存。
     *
     * <p><b>读失败安全</b>：文件不存在 / 内容为空 → 空库；读不出 / JSON 解析失败 → 空库 + 记错误日志。
     * 不向上层抛异常。
     */
    private void load() {
        if (file == null || !file.exists()) return;
        String raw = read(file);
        if (raw == null || raw.trim().isEmpty()) return;
        try {
            JSONArray arr = new JSONArray(raw);
            List<CustomPid> out = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                // Elements that are not objects, or that come back null from fromJson, are
                // dropped.
                CustomPid e = CustomPid.fromJson(arr.optJSONObject(i));
                if (e != null) out.add(e);
            }
            // The list is replaced only after the whole array has parsed, so a parse failure
            // leaves it empty rather than half filled.
            synchronized (lock) {
                entries.clear();
                entries.addAll(out);
            }
        } catch (Exception e) {
            Log.e(TAG, "自定义 PID 库解析失败，本次按空库启动（文件保留原样）", e);
        }
    }

    private void persist(List<CustomPid> snapshot) {
        if (file == null) return;
        JSONArray arr = new JSONArray();
        for (CustomPid p : snapshot) {
            JSONObject j = p.toJson();
            // An entry whose toJson is null is left out of the file but stays in memory.
            if (j != null) arr.put(j);
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            OutputStreamWriter w = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
            w.write(arr.toString(2));
            w.flush();
        } catch (Exception e) {
            Log.e(TAG, "自定义 PID 库写入失败：" + e.getMessage());
        } finally {
            if (fos != null) try { fos.close(); } catch (Exception ignore) {}
        }
    }

    private static String read(File f) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            // 最多读 512 KiB。
            byte[] b = new byte[(int) Math.min(f.length(), 512 * 1024)];
            int n = fis.read(b);
            // An empty file gives "", which load treats as an empty library.
            if (n <= 0) return "";
            return new String(b, 0, n, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // On a read error, null makes load keep the empty list.
            return null;
        } finally {
            if (fis != null) try { fis.close(); } catch (Exception ignore) {}
        }
    }

    /**
     * 诊断用列表摘要（一行）。
     *
     * @return {@code 本机库 N 条，其中 x 条能进轮询}；空库时 {@code 本机库为空}
     */
    String summaryText() {
        List<CustomPid> rows = all();
        int valid = 0;
        for (CustomPid c : rows) {
            if (c.definition() != null) valid++;
        }
        if (rows.isEmpty()) return "本机库为空";
        return String.format(Locale.US, "本机库 %d 条，其中 %d 条能进轮询", rows.size(), valid);
    }
}
