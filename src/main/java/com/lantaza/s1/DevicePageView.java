/*
 * Builds a scrolling device page with three cards (device details, firmware OTA and startup image)
 * and exposes setters that a controller calls to fill them in. Taps are only forwarded through the
 * Listener, so the view never starts a check, update or image selection itself. Two flags decide
 * together whether the update button is enabled: firmwareAvailable, set by setManifest or
 * setUpdateAvailable, and firmwareBusy, set by setStage. Each setter that shows or hides the
 * local, manifest or progress group ends by recomputing whether the empty-state note should
 * appear.
 */
package com.lantaza.s1;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

final class DevicePageView extends FrameLayout {
    /**
     * Callbacks fired by the page's buttons and rows; each one is skipped while no listener is
     * set.
     */
    interface Listener {
        void onCheckFirmware();

        void onStartFirmwareUpdate();

        void onCancelFirmwareUpdate();

        void onSelectStartupAsset();
    }

    private final View summaryPage;
    private TextView startupStatus;
    private TextView deviceIdValue;
    private TextView macValue;
    private TextView aboutConnectionState;
    private TextView aboutFirmwareValue;
    private TextView currentFirmwareValue;
    private TextView chipValue;
    private TextView updateResultValue;
    private TextView latestFirmwareValue;
    private TextView firmwareSizeValue;
    private TextView releaseNotesValue;
    private TextView progressText;
    private TextView firmwareEmptyNote;
    private LinearLayout localDetails;
    private LinearLayout manifestDetails;
    private LinearLayout progressGroup;
    private ProgressBar progressBar;
    private Button startUpdateButton;
    private Button cancelUpdateButton;
    /**
     * True once a manifest reports an update; combined with firmwareBusy in refreshFirmwareAction.
     */
    private boolean firmwareAvailable;
    /**
     * True while setStage last received one of the in-progress stages; blocks the update button
     * even when an update is available.
     */
    private boolean firmwareBusy;
    private Listener listener;

    DevicePageView(Context context) {
        super(context);
        setBackground(GlassUi.aurora(getContext()));
        summaryPage = buildSummary(context);
        // The summary fills the frame in both directions (-1 is MATCH_PARENT).
        addView(summaryPage, new FrameLayout.LayoutParams(-1, -1));
    }

    private View buildSummary(Context context) {
        ScrollView scroll = GlassUi.scrollPage(context);
        LinearLayout layout = GlassUi.vertical(context);
        layout.setPadding(dp(16), dp(14), dp(16), dp(24));
        // The content column matches the scroll width but wraps its height (-2 is WRAP_CONTENT),
        // so the ScrollView can scroll it.
        scroll.addView(layout, new FrameLayout.LayoutParams(-1, -2));

        layout.addView(GlassUi.pageHeader(context, "DEVICE", "设备"));
        TextView intro = SecondaryUi.body(context, "硬件 · 固件 · 开机画面");
        intro.setPadding(0, dp(6), 0, 0);
        layout.addView(intro, GlassUi.matchWrap());

        layout.addView(SecondaryUi.sectionHeader(context, "关于设备", null), matchWrapTop(dp(14)));
        LinearLayout about = SecondaryUi.card(context);
        LinearLayout aboutHead = GlassUi.horizontal(context);
        aboutHead.setGravity(Gravity.CENTER_VERTICAL);
        TextView chip = GlassUi.text(context, "▰", 22, GlassUi.GREEN);
        chip.setGravity(Gravity.CENTER);
        chip.setBackground(GlassUi.rounded(context, GlassUi.SURFACE_STRONG, 0, 22));
        aboutHead.addView(chip, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout aboutTitles = GlassUi.vertical(context);
        aboutTitles.addView(GlassUi.heading(context, "LANTAZA", 15), GlassUi.matchWrap());
        aboutConnectionState = GlassUi.text(context, "未连接", 11, GlassUi.MUTED);
        aboutTitles.addView(aboutConnectionState, GlassUi.topMargin(GlassUi.matchWrap(), dp(3)));
        // Zero width with weight 1 lets the titles take all the row width left beside the fixed
        // 44dp chip.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1);
        titleParams.leftMargin = dp(10);
        aboutHead.addView(aboutTitles, titleParams);
        about.addView(aboutHead, GlassUi.matchWrap());
        addDivider(about);
        // valueRow returns the value TextView it adds to the card, and later setters update the
        // text through these fields.
        deviceIdValue = SecondaryUi.valueRow(context, about, "设备 ID", "--", GlassUi.T3, true);
        addDivider(about);
        macValue = SecondaryUi.valueRow(context, about, "MAC", "--", GlassUi.T3, true);
        addDivider(about);
        aboutFirmwareValue = SecondaryUi.valueRow(context, about, "固件版本", "--", GlassUi.T3, false);
        layout.addView(about, GlassUi.topMargin(GlassUi.matchWrap(), dp(8)));

        layout.addView(SecondaryUi.sectionHeader(context, "固件 OTA", "设备自己下载校验"), matchWrapTop(dp(16)));
        LinearLayout update = SecondaryUi.card(context);
        localDetails = GlassUi.vertical(context);
        currentFirmwareValue = SecondaryUi.valueRow(context, localDetails, "当前固件", "--", GlassUi.T3, false);
        addDivider(localDetails);
        chipValue = SecondaryUi.valueRow(context, localDetails, "设备芯片", "--", GlassUi.T3, true);
        // Local firmware details start hidden and are shown by setLocalStatus or setVersions.
        localDetails.setVisibility(View.GONE);
        update.addView(localDetails, GlassUi.matchWrap());

        manifestDetails = GlassUi.vertical(context);
        updateResultValue = SecondaryUi.valueRow(context, manifestDetails, "检查结果", "--", GlassUi.T3, false);
        addDivider(manifestDetails);
        latestFirmwareValue = SecondaryUi.valueRow(context, manifestDetails, "新版本", "--", GlassUi.T3, false);
        addDivider(manifestDetails);
        firmwareSizeValue = SecondaryUi.valueRow(context, manifestDetails, "大小", "--", GlassUi.T3, false);
        releaseNotesValue = GlassUi.text(context, "", 11, GlassUi.MUTED);
        releaseNotesValue.setPadding(0, dp(8), 0, dp(2));
        releaseNotesValue.setLineSpacing(dp(2), 1.0f);
        manifestDetails.addView(releaseNotesValue, GlassUi.matchWrap());
        // Manifest details stay hidden until setManifest, or setVersions with a usable latest
        // version.
        manifestDetails.setVisibility(View.GONE);
        update.addView(manifestDetails, GlassUi.matchWrap());

        progressGroup = GlassUi.vertical(context);
        progressGroup.setPadding(0, dp(8), 0, dp(4));
        progressText = GlassUi.text(context, "等待检查", 12.5f, GlassUi.MUTED);
        progressGroup.addView(progressText, GlassUi.matchWrap());
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // The bar's range is 0..1000, and setStage clamps incoming progress to the same range.
        progressBar.setMax(1000);
        progressGroup.addView(progressBar, matchWrapTopFixed(dp(7), dp(4)));
        // The progress group is shown only for stages other than IDLE.
        progressGroup.setVisibility(View.GONE);
        update.addView(progressGroup, GlassUi.matchWrap());

        // This note is visible only while the local, manifest and progress groups are all hidden;
        // refreshFirmwareEmpty keeps it in sync.
        firmwareEmptyNote = SecondaryUi.body(context, "还没查过这台仪表。点下面的「检查固件更新」查有没有新固件。");
        firmwareEmptyNote.setPadding(0, dp(6), 0, dp(2));
        update.addView(firmwareEmptyNote, GlassUi.matchWrap());
        layout.addView(update, GlassUi.topMargin(GlassUi.matchWrap(), dp(8)));

        Button check = GlassUi.ghostButton(context, "检查固件更新");
        check.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCheckFirmware();
                }
            }
        });
        layout.addView(check, buttonParams(dp(10)));

        startUpdateButton = GlassUi.filledButton(context, "更新设备");
        startUpdateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listener != null) {
                    listener.onStartFirmwareUpdate();
                }
            }
        });
        // Starts in the same disabled, 0.45-alpha state that refreshFirmwareAction uses when not
        // ready.
        startUpdateButton.setEnabled(false);
        startUpdateButton.setAlpha(0.45f);
        layout.addView(startUpdateButton, buttonParams(dp(8)));

        cancelUpdateButton = GlassUi.ghostButton(context, "取消更新");
        cancelUpdateButton.setTextColor(GlassUi.RED);
        cancelUpdateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCancelFirmwareUpdate();
                }
            }
        });
        // The cancel button is shown only during the CHECKING stage.
        cancelUpdateButton.setVisibility(View.GONE);
        layout.addView(cancelUpdateButton, buttonParams(dp(8)));
        layout.addView(SecondaryUi.note(context, "手机只查版本，不下载也不下发固件。固件由仪表自己下载、校验、写入。"), GlassUi.matchWrap());

        layout.addView(SecondaryUi.sectionHeader(context, "开机画面", "自定义图片"), matchWrapTop(dp(16)));
        LinearLayout startupCard = SecondaryUi.card(context);
        LinearLayout selectRow = SecondaryUi.cardRow(context, "选择图片", "PNG、JPEG 或 GIF", null, true);
        SecondaryUi.bindCardRow(context, selectRow, new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onSelectStartupAsset();
                }
            }
        });
        startupCard.addView(selectRow, GlassUi.matchWrap());
        addDivider(startupCard);
        startupStatus = GlassUi.text(context, "等待操作", 12.5f, GlassUi.MUTED);
        startupStatus.setPadding(0, dp(6), 0, dp(2));
        startupCard.addView(startupStatus, GlassUi.matchWrap());
        layout.addView(startupCard, GlassUi.topMargin(GlassUi.matchWrap(), dp(8)));
        return scroll;
    }

    /**
     * Clicks made before a listener is set are dropped, not queued.
     */
    void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Null, empty or blank input becomes "--", and anything else is returned trimmed; for example
     * "  1.2 " gives "1.2".
     */
    private static String emptyAsDash(String value) {
        return value == null || value.trim().isEmpty() ? "--" : value.trim();
    }

    /**
     * Uses binary units with one decimal place; for example 1023 gives "1023 B", 1536 gives "1.5
     * KB" and 3145728 gives "3.0 MB". Locale.US keeps the decimal point a dot.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024L) {
            return bytes + " B";
        }
        double kb = bytes / 1024.0;
        if (kb < 1024.0) {
            return String.format(Locale.US, "%.1f KB", kb);
        }
        return String.format(Locale.US, "%.1f MB", kb / 1024.0);
    }

    void setDeviceID(String value) {
        // Blank or null input is normalised to an empty string before both the ID row and the MAC
        // lookup use it.
        String trimmed = value == null || value.trim().isEmpty() ? "" : value.trim();
        GlassUi.setText(deviceIdValue, trimmed.isEmpty() ? "--" : trimmed);
        GlassUi.setText(macValue, DeviceIdentity.hardwareMac(trimmed));
    }

    void setConnectionState(String state, int color) {
        GlassUi.setText(aboutConnectionState, emptyAsDash(state));
        aboutConnectionState.setTextColor(color);
    }

    /**
     * Showing the local group hides the empty-state note. The version fills both the OTA card and
     * the about card.
     */
    void setLocalStatus(String version, String chip) {
        localDetails.setVisibility(View.VISIBLE);
        GlassUi.setText(currentFirmwareValue, emptyAsDash(version));
        GlassUi.setText(chipValue, emptyAsDash(chip));
        GlassUi.setText(aboutFirmwareValue, emptyAsDash(version));
        refreshFirmwareEmpty();
    }

    /**
     * Resets the firmware card to its empty state: all three groups are hidden, values go back to
     * "--", and the update flag is cleared, so the empty note reappears. Connection state, startup
     * status and firmwareBusy are left as they are.
     */
    void clearDeviceStatus() {
        localDetails.setVisibility(View.GONE);
        manifestDetails.setVisibility(View.GONE);
        progressGroup.setVisibility(View.GONE);
        GlassUi.setText(currentFirmwareValue, "--");
        GlassUi.setText(chipValue, "--");
        GlassUi.setText(updateResultValue, "--");
        GlassUi.setText(latestFirmwareValue, "--");
        GlassUi.setText(firmwareSizeValue, "--");
        GlassUi.setText(releaseNotesValue, "");
        setDeviceID("");
        setUpdateAvailable(false);
        refreshFirmwareEmpty();
    }

    void setVersions(String current, String latest) {
        localDetails.setVisibility(View.VISIBLE);
        GlassUi.setText(currentFirmwareValue, emptyAsDash(current));
        GlassUi.setText(aboutFirmwareValue, emptyAsDash(current));
        // A blank latest version or a literal "--" leaves the manifest group and its version row
        // untouched, so a value shown earlier stays visible.
        if (latest != null && !latest.trim().isEmpty() && !"--".equals(latest)) {
            manifestDetails.setVisibility(View.VISIBLE);
            GlassUi.setText(latestFirmwareValue, latest.trim());
        }
        refreshFirmwareEmpty();
    }

    /**
     * A size of zero or less shows "--". When no update is available, the new-version row shows
     * "--" even if a version is passed. Null notes become empty text.
     */
    void setManifest(boolean available, String version, long size, String notes) {
        manifestDetails.setVisibility(View.VISIBLE);
        GlassUi.setText(updateResultValue, available ? "发现更新" : "已是最新");
        GlassUi.setText(latestFirmwareValue, available ? emptyAsDash(version) : "--");
        GlassUi.setText(firmwareSizeValue, size > 0L ? formatBytes(size) : "--");
        GlassUi.setText(releaseNotesValue, notes == null ? "" : notes.trim());
        setUpdateAvailable(available);
        refreshFirmwareEmpty();
    }

    void setUpdateAvailable(boolean available) {
        firmwareAvailable = available;
        refreshFirmwareAction();
    }

    /**
     * For example, DOWNLOADING with progress 1200 shows the group, sets the bar to 1000 and marks
     * the page busy, while IDLE hides the group but still stores the message and progress.
     */
    void setStage(UpdatePageView.Stage stage, int progress, String message) {
        boolean hidden = stage == UpdatePageView.Stage.IDLE;
        progressGroup.setVisibility(hidden ? View.GONE : View.VISIBLE);
        GlassUi.setText(progressText, emptyAsDash(message));
        progressBar.setProgress(Math.max(0, Math.min(1000, progress)));
        // Only these five stages count as busy; any other stage, IDLE included, clears the flag
        // and can re-enable the update button.
        firmwareBusy = stage == UpdatePageView.Stage.CHECKING
                || stage == UpdatePageView.Stage.DOWNLOADING
                || stage == UpdatePageView.Stage.VERIFYING
                || stage == UpdatePageView.Stage.PUSHING
                || stage == UpdatePageView.Stage.DEVICE_VERIFYING;
        boolean canCancel = stage == UpdatePageView.Stage.CHECKING;
        cancelUpdateButton.setVisibility(canCancel ? View.VISIBLE : View.GONE);
        refreshFirmwareAction();
        refreshFirmwareEmpty();
    }

    void setStartupStatus(String status, int color) {
        GlassUi.setText(startupStatus, emptyAsDash(status));
        startupStatus.setTextColor(color);
    }

    private void refreshFirmwareEmpty() {
        // Returns early if the note has not been created yet.
        if (firmwareEmptyNote == null) {
            return;
        }
        boolean anyVisible = localDetails.getVisibility() == View.VISIBLE
                || manifestDetails.getVisibility() == View.VISIBLE
                || progressGroup.getVisibility() == View.VISIBLE;
        firmwareEmptyNote.setVisibility(anyVisible ? View.GONE : View.VISIBLE);
    }

    /**
     * The button is ready only when an update is known and no stage is in progress. Text and
     * colour are reset on every call as well as the enabled state.
     */
    private void refreshFirmwareAction() {
        startUpdateButton.setText("更新设备");
        boolean ready = firmwareAvailable && !firmwareBusy;
        startUpdateButton.setEnabled(ready);
        startUpdateButton.setAlpha(ready ? 1.0f : 0.45f);
        startUpdateButton.setTextColor(GlassUi.BUTTON_FG);
    }

    private void addDivider(LinearLayout parent) {
        parent.addView(SecondaryUi.divider(getContext()), SecondaryUi.dividerParams(getContext()));
    }

    private LinearLayout.LayoutParams matchWrapTop(int top) {
        LinearLayout.LayoutParams params = GlassUi.matchWrap();
        params.topMargin = top;
        return params;
    }

    /**
     * Like matchWrapTop, but with a fixed pixel height; the progress bar uses it to get a 4dp
     * track.
     */
    private LinearLayout.LayoutParams matchWrapTopFixed(int top, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, height);
        params.topMargin = top;
        return params;
    }

    private LinearLayout.LayoutParams buttonParams(int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(46));
        params.topMargin = top;
        return params;
    }

    /**
     * Converts density-independent units to pixels with this view's context.
     */
    private int dp(float value) {
        return GlassUi.dp(getContext(), value);
    }
}
