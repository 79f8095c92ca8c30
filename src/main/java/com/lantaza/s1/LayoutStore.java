/*
 * Keeps saved layouts as one JSON array in the app's files directory, and keeps the active layout
 * id in SharedPreferences. Each change made by save and delete reads the whole list through
 * list(), edits it in memory, then passes it to persist, which writes a temp file and renames it
 * over the real one. list, save and delete are synchronized on the store, so calls on one instance
 * never interleave their read-modify-write. delete clears the active id when it removed that
 * layout, and active() looks the stored id up in a fresh list on each call.
 */
package com.lantaza.s1;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 布局本地存储：一份 JSON 文件 {@code filesDir/layouts.json}，整文件读改写。
 *
 * <p>列出/保存/删除布局；当前生效布局 id 存在 SharedPreferences 中。</p>
 *
 * <p>容量上限 {@link #MAX_LAYOUTS}：超出时丢弃列表末尾的布局。
 * 每个保存操作都是「读全量 → 改 → 整文件重写」。</p>
 */
final class LayoutStore {

    /** 最多保存布局数。超出时从列表末尾裁掉。*/
    private static final int MAX_LAYOUTS = 20;

    private static final String FILE_NAME = "layouts.json";

    private final Context context;
    private final File file;

    LayoutStore(Context context) {
        // Only the application-wide context is kept; the file path and the preferences lookups
        // below need nothing more.
        this.context = context.getApplicationContext();
        this.file = new File(this.context.getFilesDir(), FILE_NAME);
    }

    /** 全部布局，新增的在前；文件不存在、为空或损坏时返回空列表。*/
    synchronized List<LayoutModel> list() {
        List<LayoutModel> out = new ArrayList<>();
        // A missing file is the normal first-run state, so it gives an empty list without touching
        // anything.
        if (!file.exists()) return out;
        String raw = readText(file);
        if (raw == null || raw.trim().isEmpty()) return out;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                // optJSONObject yields null for array entries that are not objects, so such
                // entries are skipped rather than failing the read.
                JSONObject jo = arr.optJSONObject(i);
                if (jo != null) out.add(LayoutModel.fromJson(jo));
            }
        } catch (JSONException e) {
            // 文件损坏：改名为 .corrupt-<ts> 备份，不阻断读取。
            File corrupt = new File(file.getParentFile(),
                    "layouts.corrupt-" + (System.currentTimeMillis() / 1000) + ".json");
            // The rename result is ignored; when it succeeds, the next save starts from the list
            // returned here instead of hitting the same parse error.
            file.renameTo(corrupt);
        }
        return out;
    }

    /** 新增或覆盖同 id 布局。id 已存在 → 原位覆盖；新 id → 置顶，超出上限时裁掉末尾。*/
    synchronized boolean save(LayoutModel layout) {
        List<LayoutModel> all = list();
        boolean replaced = false;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id.equals(layout.id)) {
                all.set(i, layout);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            all.add(0, layout); // 新建 → 置顶
        }
        while (all.size() > MAX_LAYOUTS) all.remove(all.size() - 1);
        return persist(all);
    }

    synchronized boolean delete(String id) {
        List<LayoutModel> all = list();
        // Walking backwards lets remove(i) drop every entry with this id without shifting indexes
        // still to be visited.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).id.equals(id)) all.remove(i);
        }
        // The file is rewritten even when no entry matched, so deleting an unknown id still
        // returns true if the write succeeds.
        boolean written = persist(all);
        // The active id is cleared only after a successful write, so a failed delete leaves both
        // the stored list and the active pointer unchanged.
        if (written && id.equals(activeId())) clearActive();
        return written;
    }

    /**
     * Parses the whole file on each call, so it costs as much as list().
     */
    int count() { return list().size(); }

    /** False when the file could not be rewritten. */
    private boolean persist(List<LayoutModel> all) {
        try {
            JSONArray arr = new JSONArray();
            for (LayoutModel l : all) arr.put(l.toJson());
            // The temp file sits in the same directory as the target, so the rename below stays
            // within one filesystem.
            File tmp = new File(file.getParentFile(), FILE_NAME + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp);
                 OutputStreamWriter w = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
                w.write(arr.toString());
                w.flush();
            }
            if (!tmp.renameTo(file)) {
                // If the rename cannot overwrite, the old file is deleted and the rename retried.
                // If that also fails, the temp file is removed and the write counts as failed.
                if (!file.delete() || !tmp.renameTo(file)) {
                    tmp.delete();
                    return false;
                }
            }
            return true;
        } catch (IOException | JSONException e) {
            return false; // 写失败不动原文件（先写临时文件再 rename）
        }
    }

    // ---- 当前生效布局 ----

    /** 持久化当前生效布局 id。*/
    private static final String PREFS = "sr.layout";
    private static final String KEY_ACTIVE = "active_id";

    /**
     * Looked up on every call instead of cached; Android hands back the same instance for the same
     * name.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 当前生效的 id（未设置时为 null）。*/
    String activeId() {
        return prefs().getString(KEY_ACTIVE, null);
    }

    void setActive(String id) {
        // apply() updates memory at once and writes to disk in the background, so a later
        // activeId() sees the new value right away.
        prefs().edit().putString(KEY_ACTIVE, id).apply();
    }

    void clearActive() {
        prefs().edit().remove(KEY_ACTIVE).apply();
    }

    /** 活动布局对象。无活动 id 或找不到对应布局 → 返回 null。*/
    LayoutModel active() {
        String id = activeId();
        if (id == null) return null;
        // Reparses the file through list() on every lookup.
        for (LayoutModel l : list()) {
            if (l.id.equals(id)) return l;
        }
        return null; // active 指向已删除的布局
    }

    private static String readText(File f) {
        try (FileInputStream fis = new FileInputStream(f);
             InputStreamReader r = new InputStreamReader(fis, StandardCharsets.UTF_8)) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            int n;
            while ((n = r.read(buf)) > 0) sb.append(buf, 0, n);
            return sb.toString();
        } catch (IOException e) {
            // null signals a failed read, which list() treats like an empty file.
            return null;
        }
    }
}
