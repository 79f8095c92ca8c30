/*
 * Builds a scrolling firmware-update page with current and latest version rows, a status line over
 * a progress bar, a fixed list of four steps, and check, update and cancel buttons. Each button
 * forwards its click to the one Listener given to setListener, and clicks do nothing while none is
 * set. The host drives the page through setVersions, setUpdateAvailable and setStage. setStage
 * reuses the flag stored by setUpdateAvailable to decide whether the update button can be pressed,
 * so that flag must be set first.
 */
package com.lantaza.s1;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

final class UpdatePageView extends ScrollView {
    /**
     * setStage treats CHECKING, DOWNLOADING, VERIFYING, PUSHING and DEVICE_VERIFYING as busy.
     * IDLE, AVAILABLE, COMPLETE and FAILED leave the check button usable.
     */
    enum Stage {
        IDLE, CHECKING, AVAILABLE, DOWNLOADING, VERIFYING, PUSHING, DEVICE_VERIFYING, COMPLETE, FAILED
    }

    interface Listener {
        void onCheckForUpdate();
        void onStartDeviceInstall();
        void onCancelUpdate();
    }

    private final TextView currentVersion;
    private final TextView latestVersion;
    private final TextView status;
    private final ProgressBar progress;
    private final Button checkButton;
    private final Button pushButton;
    private final Button cancelButton;
    private Listener listener;
    /**
     * Kept so setStage can work out the update button's state again. Leaving a busy stage
     * re-enables the button only if this is true.
     */
    private boolean updateAvailable;

    UpdatePageView(Context context) {
        super(context);
        setFillViewport(true); setBackground(GlassUi.aurora(getContext())); setVerticalScrollBarEnabled(false); setOverScrollMode(OVER_SCROLL_NEVER);
        // A ScrollView holds a single child, so all sections go into this one vertical layout.
        LinearLayout page = GlassUi.vertical(context); page.setPadding(dp(16), dp(14), dp(16), dp(24)); addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        page.addView(GlassUi.pageHeader(context, "FIRMWARE", "固件更新"));
        TextView preview = SecondaryUi.body(context, "手机只读预览 · 仪表自己刷写"); preview.setPadding(0, dp(6), 0, 0); page.addView(preview, GlassUi.matchWrap());

        page.addView(SecondaryUi.sectionHeader(context, "版本", null), top(dp(14)));
        LinearLayout versions = SecondaryUi.card(context); currentVersion = SecondaryUi.valueRow(context, versions, "当前固件", "--", GlassUi.T3, false); versions.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context)); latestVersion = SecondaryUi.valueRow(context, versions, "最新固件", "--", GlassUi.T3, false); page.addView(versions, top(dp(8)));

        page.addView(SecondaryUi.sectionHeader(context, "更新进度", "状态由仪表回报"), top(dp(16)));
        LinearLayout progressCard = SecondaryUi.card(context); status = GlassUi.text(context, "等待检查", 12.5f, GlassUi.MUTED); progressCard.addView(status, GlassUi.matchWrap());
        // A maximum of 1000 makes the bar's value a permille, matching the clamp in setStage.
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(1000); progress.setProgress(0); progressCard.addView(progress, top(dp(8)));
        progressCard.addView(SecondaryUi.note(context, "进度来自仪表回报，手机不参与写入。"), GlassUi.matchWrap()); page.addView(progressCard, top(dp(8)));

        page.addView(SecondaryUi.sectionHeader(context, "更新流程", null), top(dp(16)));
        LinearLayout steps = SecondaryUi.card(context); addStep(steps, "1", "手机读取设备当前版本并查询公开预览"); addStep(steps, "2", "用户确认后，手机仅发送设备更新命令"); addStep(steps, "3", "ESP32 使用自身凭据下载并校验固件"); addStep(steps, "4", "手机只读取设备进度和更新结果"); page.addView(steps, top(dp(8)));
        checkButton = GlassUi.ghostButton(context, "检查更新"); checkButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { if (listener != null) listener.onCheckForUpdate(); } }); page.addView(checkButton, button(dp(14)));
        // Starts disabled and dimmed until setUpdateAvailable(true) is called.
        pushButton = GlassUi.filledButton(context, "更新设备"); pushButton.setEnabled(false); pushButton.setAlpha(0.45f); pushButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { if (listener != null) listener.onStartDeviceInstall(); } }); page.addView(pushButton, button(dp(8)));
        // Starts disabled and is enabled only while the stage is CHECKING.
        cancelButton = GlassUi.ghostButton(context, "取消"); cancelButton.setTextColor(GlassUi.RED); cancelButton.setEnabled(false); cancelButton.setAlpha(0.45f); cancelButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { if (listener != null) listener.onCancelUpdate(); } }); page.addView(cancelButton, button(dp(8)));
    }

    void setListener(Listener listener) { this.listener = listener; }
    /**
     * Blank or null values show as a dash, so clearing a version resets its row rather than
     * showing empty text.
     */
    void setVersions(String current, String latest) { GlassUi.setText(currentVersion, emptyAsDash(current)); GlassUi.setText(latestVersion, emptyAsDash(latest)); }
    /**
     * Applies at once, whatever the current stage. A later setStage with a busy stage disables the
     * button again even when available is true.
     */
    void setUpdateAvailable(boolean available) { updateAvailable = available; pushButton.setEnabled(available); pushButton.setAlpha(available ? 1f : .45f); }
    void setStage(Stage stage, int permille, String detail) {
        // A null or whitespace-only detail falls back to the stage's default text. Other details
        // are shown trimmed.
        GlassUi.setText(status, detail == null || detail.trim().isEmpty() ? stageText(stage) : detail.trim());
        // Out-of-range input is clamped: 1250 shows a full bar, -5 shows an empty one, and 420
        // fills 42%.
        progress.setProgress(Math.max(0, Math.min(1000, permille)));
        boolean busy = stage == Stage.CHECKING || stage == Stage.DOWNLOADING || stage == Stage.VERIFYING || stage == Stage.PUSHING || stage == Stage.DEVICE_VERIFYING; boolean checking = stage == Stage.CHECKING;
        // For example, DOWNLOADING with updateAvailable true disables check, update and cancel.
        // AVAILABLE with the same flag enables check and update and disables cancel.
        checkButton.setEnabled(!busy); checkButton.setAlpha(busy ? .45f : 1f); pushButton.setEnabled(updateAvailable && !busy); pushButton.setAlpha(updateAvailable && !busy ? 1f : .45f); cancelButton.setEnabled(checking); cancelButton.setAlpha(checking ? 1f : .45f);
        // Red marks FAILED, green marks COMPLETE, and every other stage uses the muted colour.
        status.setTextColor(stage == Stage.FAILED ? GlassUi.RED : stage == Stage.COMPLETE ? GlassUi.GREEN : GlassUi.MUTED);
    }

    private void addStep(LinearLayout parent, String number, String label) {
        // The number badge is a fixed 22dp square. The label has zero width and weight 1, so it
        // takes the rest of the row and wraps inside it.
        LinearLayout row = GlassUi.horizontal(getContext()); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, dp(5), 0, dp(5)); TextView n = GlassUi.text(getContext(), number, 11f, GlassUi.T3); n.setGravity(Gravity.CENTER); n.setTypeface(Typeface.MONOSPACE); n.setBackground(GlassUi.rounded(getContext(), Color.argb(18, 90, 90, 90), GlassUi.BORDER, 3)); row.addView(n, new LinearLayout.LayoutParams(dp(22), dp(22))); TextView text = GlassUi.text(getContext(), label, 11.5f, GlassUi.MUTED); LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f); tp.leftMargin = dp(10); row.addView(text, tp); parent.addView(row, GlassUi.matchWrap());
    }
    /**
     * Full width and wrap-content height, with only the top margin changed, for spacing stacked
     * sections.
     */
    private LinearLayout.LayoutParams top(int value) { LinearLayout.LayoutParams p = GlassUi.matchWrap(); p.topMargin = value; return p; }
    /**
     * Buttons are full width with a fixed height of 46dp. The argument sets only the gap above.
     */
    private LinearLayout.LayoutParams button(int value) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)); p.topMargin = value; return p; }
    /**
     * For example, " 1.2.0 " becomes "1.2.0", while null or "   " becomes "--".
     */
    private static String emptyAsDash(String value) { return value == null || value.trim().isEmpty() ? "--" : value.trim(); }
    /**
     * The default branch covers IDLE and returns the same text the status shows before any stage
     * is set.
     */
    private static String stageText(Stage stage) { switch (stage) { case CHECKING: return "正在检查更新"; case AVAILABLE: return "发现可用更新"; case DOWNLOADING: return "设备正在下载固件"; case VERIFYING: return "设备正在校验固件"; case PUSHING: return "设备正在准备更新"; case DEVICE_VERIFYING: return "设备正在执行更新"; case COMPLETE: return "更新完成"; case FAILED: return "更新失败"; default: return "等待检查"; } }
    /**
     * Converts density-independent units to pixels through the view's own context.
     */
    private int dp(float value) { return GlassUi.dp(getContext(), value); }
}
