/*
 * A mutable record of one user-defined PID. It round-trips through JSON with toJson and fromJson,
 * and definition() converts it into a runtime Elm327Pid.Definition. fromJson accepts any entry
 * that has an id and a normalised command of at least 4 characters. definition() is stricter: it
 * also needs an even command length, a known channel and 1 to 4 bytes. A loaded entry can
 * therefore still yield no definition.
 */
package com.lantaza.s1;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 用户自建的 PID 条目。这一层的职责是让一条 {@link Elm327Pid.Definition} 能从库里查到并持久化。
 *
 * <p>字段都跟 {@link Elm327Pid.Definition} 一一对应，多出来的只是管理用的元数据
 * （id/标签/来源/时间戳/验证信息）。</p>
 */
final class CustomPid {

    String id;
    String command;
    String channelKey;
    /** 用户填的名称；可为 null。 */
    String label;
    int byteCount;
    double scale;
    double offset;
    int digits;
    int service;
    int pidBytes;
    int dataOffset;
    /** 标识符作用的模块头；null=广播。 */
    String moduleHeader;
    /** 该条目的来源，默认 manual。 */
    String source;
    long createdAt;
    /** 这条坐标是不是拿别的工具验证过。 */
    boolean verified;
    /** 验证来源说明，仅展示用。 */
    String verificationNote;

    /**
     * 转成运行期定义。命令形状、通道、字节数不合规时返回 null；
     * moduleHeader 空串/null 一律归为 null。
     */
    Elm327Pid.Definition definition() {
        String clean = Elm327Pid.normalize(command);
        // For example, a normalised command of 5 characters, or of 2 characters, is rejected.
        if (clean.length() < 4 || clean.length() % 2 != 0) {
            return null;
        }
        // 通道查不到的条目直接拒掉。
        if (Elm327Pid.channel(channelKey) == null) {
            return null;
        }
        // Only the byte count is range-checked; scale, offset, digits, service, pidBytes and
        // dataOffset pass through as stored.
        if (byteCount < 1 || byteCount > 4) {
            return null;
        }
        // A blank header means broadcast; a set one is trimmed and upper-cased, so " 7e0 " becomes
        // "7E0".
        String header = moduleHeader == null || moduleHeader.trim().isEmpty()
                ? null : moduleHeader.trim().toUpperCase(Locale.US);
        return new Elm327Pid.Definition(clean, channelKey, byteCount, scale, offset,
                digits, service, pidBytes, dataOffset, header);
    }

    /**
     * Blank and null labels collapse to null, so an empty name is stored the same way as no name.
     */
    static String normalizeLabel(String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("command", command);
            json.put("channel", channelKey);
            // JSONObject.NULL keeps the key present with an explicit null, where putting a plain
            // null would drop the key.
            json.put("label", label == null ? JSONObject.NULL : label);
            json.put("byteCount", byteCount);
            json.put("scale", scale);
            json.put("offset", offset);
            json.put("digits", digits);
            json.put("service", service);
            json.put("pidBytes", pidBytes);
            json.put("dataOffset", dataOffset);
            json.put("module", moduleHeader == null ? JSONObject.NULL : moduleHeader);
            json.put("source", source == null ? "manual" : source);
            json.put("createdAt", createdAt);
            json.put("verified", verified);
            json.put("note", verificationNote == null ? JSONObject.NULL : verificationNote);
        } catch (Exception ignored) {
            return null;
        }
        return json;
    }

    static CustomPid fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        CustomPid pid = new CustomPid();
        pid.id = json.optString("id", "");
        pid.command = json.optString("command", "");
        pid.channelKey = json.optString("channel", "");
        // isNull is true both for a missing key and for a JSON null, so both read back as a null
        // label.
        pid.label = json.isNull("label") ? null : json.optString("label", null);
        pid.byteCount = json.optInt("byteCount", 1);
        pid.scale = json.optDouble("scale", 1.0);
        pid.offset = json.optDouble("offset", 0.0);
        pid.digits = json.optInt("digits", 0);
        pid.service = json.optInt("service", 1);
        // Mode 22 默认两字节 PID，其余默认一字节。
        pid.pidBytes = json.optInt("pidBytes", pid.service == 0x22 ? 2 : 1);
        pid.dataOffset = json.optInt("dataOffset", 0);
        pid.moduleHeader = json.isNull("module") ? null : json.optString("module", null);
        pid.source = json.optString("source", "manual");
        pid.createdAt = json.optLong("createdAt", 0);
        pid.verified = json.optBoolean("verified", false);
        pid.verificationNote = json.isNull("note") ? null : json.optString("note", null);
        // Entries without an id are dropped, since id is what identifies an entry.
        if (pid.id == null || pid.id.isEmpty()) {
            return null;
        }
        // Only the minimum length is enforced at load time; the rest of the shape is checked later
        // in definition().
        if (Elm327Pid.normalize(pid.command).length() < 4) {
            return null;
        }
        return pid;
    }
}
