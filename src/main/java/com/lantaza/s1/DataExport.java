/*
 * Builds export requests. The kind picks the MIME type and the file extension, and the raw name is
 * cleaned into a filename. It also provides human-readable size text and a whole-file byte read.
 * Request computes its filename, MIME type and byte array in its constructor, so a built request
 * is ready to hand to the save layer. Any kind that is not a recording or an AI audit is treated
 * as JSON.
 */
package com.lantaza.s1;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

/**
 * 数据导出的打包层：把"一份要落盘的原始字节"和它的建议文件名/MIME 绑成一份请求。
 *
 * <p>这里只管"给定 kind + 原始名 + 字节 → 安全文件名 + mime"，不读写存储（{@link #readBytes} 除外）。</p>
 */
final class DataExport {

    private DataExport() {}

    // ---- 文件名 ----------------------------------------------------------------

    /** 文件名主体的长度上限（不含追加的扩展名）。 */
    private static final int MAX_NAME = 64;

    /** 文件系统不安全字符。 */
    private static final String ILLEGAL = "\\/:*?\"<>|";

    /** 文件名为空/全非法时的回退名。 */
    private static final String FALLBACK = "export";

    static final String KIND_RECORDING = "recording";
    static final String KIND_AI_AUDIT = "ai-audit";
    static final String KIND_PID_OVERRIDES = "pid-overrides";
    static final String KIND_MODULE_LIBRARY = "module-library";

    // ---- 请求 ------------------------------------------------------------------

    /** 一次导出的完整描述：清洗后的文件名 + mime + 原始字节。 */
    static final class Request {
        final String kind;
        /** 已清洗、带正确扩展名的文件名。 */
        final String fileName;
        final String mime;
        /** 原始字节；null 视为空内容。 */
        final byte[] bytes;

        Request(String kind, String rawName, byte[] bytes) {
            // A null kind becomes the empty string, which maps to JSON.
            this.kind = kind == null ? "" : kind;
            this.fileName = fileName(this.kind, rawName);
            this.mime = mimeOf(this.kind);
            // Null bytes become an empty array, so isEmpty and sizeText never see null.
            this.bytes = bytes == null ? new byte[0] : bytes;
        }

        /** 内容为空（没有可导出的东西）。 */
        boolean isEmpty() {
            return bytes.length == 0;
        }

        /** 人读大小，用于导出成功反馈。 */
        String sizeText() {
            return DataExport.sizeText(bytes.length);
        }
    }

    /**
     * kind → mime 类型。
     * <ul>
     *   <li>{@code recording} → {@code text/csv}。</li>
     *   <li>{@code ai-audit} → {@code application/x-ndjson}：一行一个 JSON 对象。</li>
     *   <li>其余 → {@code application/json}。</li>
     * </ul>
     */
    static String mimeOf(String kind) {
        if (KIND_RECORDING.equals(kind)) {
            return "text/csv";
        }
        if (KIND_AI_AUDIT.equals(kind)) {
            return "application/x-ndjson";
        }
        return "application/json";
    }

    /** 扩展名，含前导点。 */
    static String extensionOf(String kind) {
        if (KIND_RECORDING.equals(kind)) {
            return ".csv";
        }
        if (KIND_AI_AUDIT.equals(kind)) {
            return ".jsonl";
        }
        return ".json";
    }

    /**
     * 清洗 → 安全文件名（移除控制字符、替换文件系统非法字符 → 修剪 → 替换 `..` → 限长 → 追扩展名）。
     */
    static String fileName(String kind, String rawName) {
        String ext = extensionOf(kind);
        String base = rawName == null ? "" : rawName.trim();

        StringBuilder sb = new StringBuilder(base.length());
        for (int i = 0; i < base.length(); i++) {
            char c = base.charAt(i);
            // Control characters are dropped outright rather than replaced, so "a\nb" becomes
            // "ab".
            if (c < 0x20 || c == 0x7F) {
                continue; // 控制字符整个丢
            }
            sb.append(ILLEGAL.indexOf(c) >= 0 ? '_' : c); // 文件系统非法 → 下划线
        }
        String s = sb.toString().trim();

        // 去尾部的点/空格。
        while (s.endsWith(".") || s.endsWith(" ")) {
            s = s.substring(0, s.length() - 1);
        }
        // 替换路径穿越序列，避免 `..` 出现在最终名里。
        if (s.contains("..")) {
            s = s.replace("..", "_");
        }
        if (s.isEmpty()) {
            s = FALLBACK;
        }
        // The cap applies to the body before the extension is added, so the final name can run to
        // 64 characters plus the extension.
        if (s.length() > MAX_NAME) {
            s = s.substring(0, MAX_NAME);
        }
        // 已带匹配扩展名则不重复追加。
        if (s.toLowerCase(Locale.US).endsWith(ext)) {
            return s;
        }
        return s + ext;
    }

    // ---- 大小 / 字节 -----------------------------------------------------------

    /** 字节数 → 人读（B / KB / MB），一位小数。 */
    static String sizeText(int bytes) {
        // For example, 1536 gives "1.5 KB" and 1048576 gives "1.0 MB".
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /** 读 File 的全部字节；null/不是文件/读取异常 → null。 */
    static byte[] readBytes(File file) {
        // A directory, a missing file and a read failure all give null, so callers cannot tell
        // them apart.
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException ignored) {
            return null;
        }
    }
}
