/*
 * Runs a two-step export through the system document picker. launch opens a create-document screen
 * that uses the request's MIME type and suggested filename. The Uri the user picks comes back
 * through onActivityResult, and the caller must pass it to write together with the same request.
 * write reports its result as an Outcome whose message is ready to show the user.
 */
package com.lantaza.s1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.OutputStream;

/**
 * 数据导出的 SAF 胶水：走 CreateDocument 让系统文件选择器由用户选目标，再把字节写到选定的位置。
 *
 * <p>{@link #write} 用 "wt"（write + truncate）打开，目标已存在时先清空再写。</p>
 */
final class DataExportSaf {

    private DataExportSaf() {}

    /**
     * 拉起 CreateDocument，把保存位置交给用户；选定后的 uri 由 onActivityResult 交回，再喂给 {@link #write}。
     *
     * @param activity    接收结果的 Activity。
     * @param request     {@link DataExport.Request}；空请求不触发 SAF。
     * @param requestCode 回传结果时用于分发的请求码。
     * @return true = SAF 已拉起；false = 请求空/拉起失败。
     */
    static boolean launch(Activity activity, DataExport.Request request, int requestCode) {
        // Empty requests never open the picker; write would reject them anyway.
        if (activity == null || request == null || request.isEmpty()) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        // CATEGORY_OPENABLE limits the picker to locations that can be opened as a stream, which
        // write depends on.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(request.mime);
        intent.putExtra(Intent.EXTRA_TITLE, request.fileName);
        try {
            // The requestCode comes back with the result so the caller can route the Uri to the
            // matching request.
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (Exception ignored) {
            // 拉起失败时交给调用方提示，而不是崩溃。
            return false;
        }
    }

    /**
     * 把 request 写到 {@code uri}。
     *
     * @return {@link Outcome}——带给用户的成功/失败文案。
     */
    static Outcome write(Context context, Uri uri, DataExport.Request request) {
        if (context == null || uri == null || request == null) {
            return Outcome.fail("没有拿到保存位置。");
        }
        if (request.isEmpty()) {
            return Outcome.fail("这份内容为空，没有可写的东西。");
        }
        try {
            try (OutputStream out = context.getContentResolver()
                    .openOutputStream(uri, "wt")) {
                // openOutputStream may return null for some providers, and that case is reported
                // rather than written.
                if (out == null) {
                    return Outcome.fail("系统没有打开这个位置的写入通道。");
                }
                out.write(request.bytes);
                out.flush();
            }
        } catch (Exception e) {
            // Falls back to the exception's class name when it has no message, so the text is
            // never "null".
            return Outcome.fail("写入失败："
                    + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        }
        // The message shows the requested filename, not a name read back from the Uri.
        return Outcome.ok("已导出 " + request.fileName + " · " + request.sizeText());
    }

    /** {@link #write} 的结果：成功/失败 + 直接可上屏的用户文案。 */
    static final class Outcome {
        final boolean ok;
        final String message;

        private Outcome(boolean ok, String message) {
            this.ok = ok;
            this.message = message;
        }

        static Outcome ok(String message) {
            return new Outcome(true, message);
        }

        static Outcome fail(String message) {
            return new Outcome(false, message);
        }
    }
}
