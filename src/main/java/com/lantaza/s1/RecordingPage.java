/*
 * A scrolling page that controls session recording, edits upload settings, and lists saved session
 * files with export, upload, fetch and delete actions. The constructor builds the whole view tree,
 * and a self-reposting ticker on a main-looper Handler redraws the recording status card once a
 * second. Starting, stopping and exporting go through a host-supplied Listener. Enrollment, upload
 * and fetch each run on a new Thread and post their results back through the same Handler, so
 * every view change happens on the main thread. Each refresh reloads UploadConfig and
 * ConsentSettings instead of caching them, which keeps the form, the credential summary, the
 * status line and the per-file upload buttons in line with what was stored.
 */
package com.lantaza.s1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

final class RecordingPage extends ScrollView {
    /**
     * Host callbacks. When onStartRecording returns false, the page shows a toast saying no data
     * is being collected. onStopRecording returns the saved snapshot or null, and only a non-null
     * snapshot produces a toast. The two export callbacks hand a snapshot or raw bytes to the
     * host's save path.
     */
    interface Listener {
        boolean onStartRecording();
        SessionRecorder.Snapshot onStopRecording();
        void onExportRecording(SessionRecorder.Snapshot snapshot);
        void onExportData(String category, String prefix, byte[] data);
    }

    /**
     * Interval for the ticker. The ticker redraws only the recording status card, not the file
     * list or the upload status.
     */
    private static final long REFRESH_MS = 1000L;

    /**
     * Index-aligned with POWERTRAIN_LABELS: POWERTRAINS[i] is the value that is saved, and label i
     * is what the button shows. Both arrays must keep the same length, because the click handler
     * cycles modulo POWERTRAINS.length and then indexes the labels with the result.
     */
    private static final String[] POWERTRAINS = {"gasoline", "hybrid", "electric"};
    private static final String[] POWERTRAIN_LABELS = {"汽油", "混动", "纯电"};
    /**
     * Only printed in the explanatory text. Nothing in this class batches by it, and the batch
     * count shown after an upload comes from UploadClient's result.
     */
    private static final int BATCH_ROWS = 100; // 每批上传的行数，用于说明文字

    /**
     * Main-looper handler. It drives the ticker and is the only route by which the background
     * threads in this class reach the views, so any new post-network UI update must go through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView stateView;
    private final TextView detailView;
    private final Button toggleButton;
    private final LinearLayout fileList;
    private final Listener listener;

    private final EditText activationField;
    private final Button credentialButton;
    private final EditText baseField;
    private final EditText deviceField;
    private final EditText secretField;
    private final EditText brandField;
    private final EditText modelField;
    private final EditText yearField;
    private final Button powertrainButton;
    private final TextView credentialView;
    /**
     * Always within 0..POWERTRAINS.length-1: it starts from indexOfPowertrain, which falls back to
     * 0, and only changes through the modulo cycle.
     */
    private int powertrainIndex;
    private final TextView uploadStateView;
    /**
     * Re-entry guard for fetchCredential. It is set before the thread starts and cleared in the
     * posted runnable, so it is only ever touched on the main thread.
     */
    private boolean fetching;

    /**
     * The sections are added in on-screen order: status card, toggle, notes, upload form, file
     * list. The refresh calls at the end need every view field assigned first.
     */
    RecordingPage(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        setFillViewport(true);
        setBackground(GlassUi.aurora(context));
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);

        LinearLayout page = GlassUi.vertical(context);
        page.setPadding(GlassUi.dp(context, 16), GlassUi.dp(context, 14),
                GlassUi.dp(context, 16), GlassUi.dp(context, 24));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. Together with setFillViewport, the page
        // column fills at least the visible height.
        addView(page, new ViewGroup.LayoutParams(-1, -2));

        page.addView(GlassUi.pageHeader(context, "RECORDING", "记录"));
        TextView hint = SecondaryUi.body(context, "会话逐行落盘 · CSV 可导出");
        hint.setPadding(0, GlassUi.dp(context, 6), 0, 0);
        page.addView(hint, GlassUi.matchWrap());

        // 录制状态卡：状态 + 一个开始/停止按钮，点控制。
        page.addView(SecondaryUi.sectionHeader(context, "录制", null), top(14));
        LinearLayout control = SecondaryUi.card(context);
        stateView = GlassUi.heading(context, "未录制", 15);
        control.addView(stateView, GlassUi.matchWrap());
        detailView = SecondaryUi.body(context, "");
        detailView.setPadding(0, GlassUi.dp(context, 6), 0, 0);
        control.addView(detailView, GlassUi.matchWrap());
        page.addView(control, top(8));

        toggleButton = GlassUi.filledButton(context, "开始录制");
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toggleRecording(); }
        });
        page.addView(toggleButton, buttonParams(10));

        page.addView(SecondaryUi.sectionHeader(context, "口径", null), top(16));
        LinearLayout contract = SecondaryUi.card(context);
        // The channel count comes from SessionChannels.ALL when the page is built, so the text
        // follows that array's length.
        contract.addView(SecondaryUi.body(context,
                "共 " + SessionChannels.ALL.length + " 个数据通道，没读到的留空、不写 0"
                + "；信号断开超过 2 秒会标一行 #gap。文件存在应用私有目录，卸载即删，"
                + "要留档请在这里上传或导出。"), GlassUi.matchWrap());
        TextView replayNote = SecondaryUi.body(context,
                "回放曲线尚未接入；上传按服务端契约分批（每批 " + BATCH_ROWS
                + " 行），任一批被拒都会原样报出来。");
        replayNote.setPadding(0, GlassUi.dp(context, 6), 0, 0);
        contract.addView(replayNote, GlassUi.matchWrap());
        page.addView(contract, top(8));

        page.addView(SecondaryUi.sectionHeader(context, "上传服务端", "受 A3 授权把关"),
                top(16));
        LinearLayout upload = SecondaryUi.card(context);

        // 主路径：激活码换凭据，密钥由服务器签发。
        UploadConfig config = UploadConfig.load(context);
        // This config is loaded once here and only seeds the manual fields. The secret field is
        // never prefilled with a stored value.
        activationField = field(context, "激活码（首次接入需要，包装盒上的 SR-… 那串）",
                null);
        // Forces upper-case entry of the activation code.
        activationField.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        upload.addView(activationField, SecondaryUi.rowParams(context));
        credentialButton = GlassUi.filledButton(context, "从服务器取凭据（免手填）");
        credentialButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { fetchCredential(); }
        });
        // Full width with a fixed height of 46 dp, matching buttonParams.
        upload.addView(credentialButton, new LinearLayout.LayoutParams(
                -1, GlassUi.dp(context, 46)));
        credentialView = SecondaryUi.body(context, credentialText(config));
        credentialView.setPadding(0, GlassUi.dp(context, 8), 0, GlassUi.dp(context, 4));
        upload.addView(credentialView, GlassUi.matchWrap());

        upload.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context));
        TextView manual = SecondaryUi.body(context, "手动填写（服务器取不到时的降级路径）");
        manual.setPadding(0, GlassUi.dp(context, 8), 0, 0);
        upload.addView(manual, GlassUi.matchWrap());
        // If this field is left empty, saveUploadConfig substitutes
        // AppServiceConfiguration.TELEMETRY_SERVICE_BASE.
        baseField = field(context, "服务端地址（留空用内置网关）", config.baseURL);
        deviceField = field(context, "设备 ID", config.deviceId);
        secretField = field(context, "设备密钥（只存 Keystore 加密后的密文）", null);
        secretField.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        brandField = field(context, "车辆品牌", config.vehicleBrand);
        modelField = field(context, "车辆型号", config.vehicleModel);
        // A stored year of 0 or below shows as an empty field. Saving an empty field writes 0
        // back, so "no year" round-trips as 0.
        yearField = field(context, "年款（可空）",
                config.vehicleYear > 0 ? String.valueOf(config.vehicleYear) : null);
        yearField.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        upload.addView(baseField, SecondaryUi.rowParams(context));
        upload.addView(deviceField, SecondaryUi.rowParams(context));
        upload.addView(secretField, SecondaryUi.rowParams(context));
        upload.addView(brandField, SecondaryUi.rowParams(context));
        upload.addView(modelField, SecondaryUi.rowParams(context));
        upload.addView(yearField, SecondaryUi.rowParams(context));

        // powertrain 是受控词表，自由输入肯定输错大小写；点一下循环切，不让人打字。
        powertrainIndex = indexOfPowertrain(config.vehiclePowertrain);
        // A stored powertrain that is null or not an exact match shows the first label, and the
        // next save will store "gasoline".
        powertrainButton = GlassUi.ghostButton(context,
                "动力：" + POWERTRAIN_LABELS[powertrainIndex]);
        powertrainButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Cycles through the values, for example index 2 + 1 = 3, and 3 % 3 = 0 wraps back
                // to the first. Only the saved config changes on save; clicking alone stores
                // nothing.
                powertrainIndex = (powertrainIndex + 1) % POWERTRAINS.length;
                powertrainButton.setText("动力：" + POWERTRAIN_LABELS[powertrainIndex]);
            }
        });
        upload.addView(powertrainButton, SecondaryUi.rowParams(context));

        Button saveUpload = GlassUi.ghostButton(context, "保存上传配置");
        saveUpload.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { saveUploadConfig(); }
        });
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(
                -1, GlassUi.dp(context, 44));
        saveParams.topMargin = GlassUi.dp(context, 10);
        upload.addView(saveUpload, saveParams);
        uploadStateView = SecondaryUi.body(context, "");
        uploadStateView.setPadding(0, GlassUi.dp(context, 8), 0, 0);
        upload.addView(uploadStateView, GlassUi.matchWrap());
        page.addView(upload, top(8));

        page.addView(SecondaryUi.sectionHeader(context, "已保存的场次", "本机文件"), top(16));
        fileList = GlassUi.vertical(context);
        page.addView(fileList, top(8));

        // Initial fill before the first tick. After this, the upload status and the file list
        // change only through the explicit refresh calls made after user actions.
        refreshState();
        refreshUploadState();
        refreshFiles();
        // Starts the status loop. onAttachedToWindow removes and reposts it, so constructing and
        // then attaching does not run two loops.
        handler.postDelayed(ticker, REFRESH_MS);
    }

    /**
     * Reposts itself after each run. Only removeCallbacks in the attach and detach hooks stops it.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            refreshState();
            handler.postDelayed(this, REFRESH_MS);
        }
    };

    /** The margin is given in dp, as in buttonParams. */
    private LinearLayout.LayoutParams top(int topMargin) {
        LinearLayout.LayoutParams params = GlassUi.matchWrap();
        params.topMargin = GlassUi.dp(getContext(), topMargin);
        return params;
    }

    /**
     * Full-width button row with a fixed height of 46 dp.
     */
    private LinearLayout.LayoutParams buttonParams(int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                -1, GlassUi.dp(getContext(), 46));
        params.topMargin = GlassUi.dp(getContext(), topMargin);
        return params;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attached again after a detach: the loop resumes; removing first keeps it single.
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, REFRESH_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the once-a-second loop while the page is off-window. Without this, the handler
        // would keep the detached page referenced and keep redrawing it.
        handler.removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }

    /**
     * Linear, case-sensitive search that calls equals on the constant, so a null value just falls
     * through. For example, "electric" gives 2, while "Electric" or null gives 0.
     */
    private static int indexOfPowertrain(String value) {
        for (int i = 0; i < POWERTRAINS.length; i++) {
            if (POWERTRAINS[i].equals(value)) return i;
        }
        return 0;
    }

    /**
     * Builds one single-line glass-styled input. A null value leaves the hint showing.
     */
    private static EditText field(Context context, String hint, String value) {
        EditText edit = new EditText(context);
        edit.setHint(hint);
        edit.setHintTextColor(GlassUi.T3);
        edit.setTextColor(GlassUi.TEXT);
        edit.setTextSize(13);
        edit.setSingleLine(true);
        if (value != null) edit.setText(value);
        edit.setBackground(GlassUi.glass(context, 10));
        edit.setPadding(GlassUi.dp(context, 12), GlassUi.dp(context, 10),
                GlassUi.dp(context, 12), GlassUi.dp(context, 10));
        return edit;
    }

    /**
     * Both fields are read on the main thread before the worker starts, because the worker must
     * not touch views. A second tap while a request is running is ignored until the posted result
     * clears fetching.
     */
    private void fetchCredential() {
        if (fetching) return;
        final Context context = getContext();
        fetching = true;
        credentialButton.setEnabled(false);
        credentialButton.setText("正在向服务器取凭据…");
        final String typedBase = baseField.getText().toString().trim();
        final String activationCode = activationField.getText().toString().trim();
        new Thread(new Runnable() {
            @Override public void run() {
                DeviceEnrollment.Result outcome = new DeviceEnrollment().enroll(
                        context, typedBase, activationCode);
                handler.post(new Runnable() {
                    @Override public void run() {
                        fetching = false;
                        credentialButton.setEnabled(true);
                        credentialButton.setText("从服务器取凭据（免手填）");
                        // The outcome message is shown for both success and failure. On failure,
                        // the form is left exactly as it was.
                        toast(outcome.message);
                        if (!outcome.ok) return;
                        // Reloads the stored config rather than reading fields from the outcome,
                        // so the form shows what enrollment actually saved.
                        UploadConfig fresh = UploadConfig.load(context);
                        // 服务器签发的密钥不回填，输入框直接留空；显示一个状态字样代替它。
                        baseField.setText(fresh.baseURL);
                        deviceField.setText(fresh.deviceId);
                        // Leaving the secret empty also steers saveUploadConfig onto its
                        // vehicle-only branch, so a later save will not overwrite the issued
                        // secret.
                        secretField.setText("");
                        secretField.setHint("已由服务器签发（Keystore 加密保存）");
                        credentialView.setText(credentialText(fresh));
                        // 激活成功后清掉激活码。
                        activationField.setText("");
                        activationField.setHint("已激活 · 换机才需要新的激活码");
                        // Only the status line and credential summary are redrawn here. The
                        // per-file upload buttons keep their enabled state until refreshFiles runs
                        // again.
                        refreshUploadState();
                    }
                });
            }
        }).start();
    }

    /**
     * Shows only the last six characters of the device ID. For example, an ID of "ABCDEFGH12"
     * (length 10) gives substring(4) = "EFGH12", while a null ID or one shorter than six
     * characters shows a dash.
     */
    private static String credentialText(UploadConfig config) {
        if (!config.hasCredential()) {
            return "当前没有凭据：先填上面的激活码，再点按钮从服务器取（不需要填密钥）。";
        }
        String id = config.deviceId == null || config.deviceId.length() < 6
                ? "—"
                : config.deviceId.substring(config.deviceId.length() - 6);
        String origin = config.serverIssued ? "凭据来源：服务器签发" : "凭据来源：手动填写";
        return origin + " · 设备 …" + id + "\n网关：" + config.endpointLabel();
    }

    /**
     * The year is validated before anything is stored, so a bad year aborts the whole save. For
     * example, "2021" gives 2021, "" gives 0, and "20a1" shows a toast and saves nothing. A
     * negative number parses and is passed on.
     */
    private void saveUploadConfig() {
        Context context = getContext();
        int year = 0;
        String yearText = yearField.getText().toString().trim();
        if (yearText.length() > 0) {
            try {
                year = Integer.parseInt(yearText);
            } catch (NumberFormatException e) {
                toast("年款要是数字，或留空");
                return;
            }
        }
        String brand = brandField.getText().toString();
        String model = modelField.getText().toString();
        String powertrain = POWERTRAINS[powertrainIndex];

        UploadConfig current = UploadConfig.load(context);
        // 从服务器取到凭据后密钥框是空的；此时只改车辆信息，不能拿空串覆盖已签发的密钥。
        if (secretField.getText().toString().trim().length() == 0 && current.hasCredential()) {
            if (!UploadConfig.saveVehicle(context, brand, model, year, powertrain)) {
                toast("保存失败：品牌、型号、动力都要填");
                return;
            }
            refreshUploadState();
            refreshFiles();
            toast("车型已保存（凭据未改动）");
            return;
        }

        String base = baseField.getText().toString().trim();
        // The full save replaces the base, device ID and secret together with the vehicle fields.
        // A false result means nothing is reported as saved and the typed secret stays in the
        // field.
        boolean saved = UploadConfig.save(context,
                base.length() == 0 ? AppServiceConfiguration.TELEMETRY_SERVICE_BASE : base,
                deviceField.getText().toString(),
                secretField.getText().toString(),
                brand, model, year, powertrain);
        if (!saved) {
            toast("保存失败：设备 ID/密钥/品牌/型号都要填，密钥不能为空");
            return;
        }
        // 已经加密落盘了就把明文从输入框抹掉。
        secretField.setText("");
        // This runs only after a successful save, so a failed save never clears what the user
        // typed.
        secretField.setHint("设备密钥已加密保存（重填可覆盖）");
        // Re-reads the stored config so the summary reflects the saved state, including whether
        // the credential was entered by hand.
        credentialView.setText(credentialText(UploadConfig.load(context)));
        refreshUploadState();
        refreshFiles();
        toast("已保存");
    }

    /**
     * Combines consent and config into three cases: no credential, credential but an incomplete
     * vehicle, or ready. The text turns green only when upload is enabled and the config is ready.
     */
    private void refreshUploadState() {
        Context context = getContext();
        ConsentSettings consent = ConsentSettings.load(context);
        UploadConfig config = UploadConfig.load(context);
        StringBuilder text = new StringBuilder();
        text.append(consent.uploadEnabled ? "A3 已授权"
                : "A3 未授权 —— 上传会被拒绝，去「我的 → 授权节点」开启");
        if (!config.hasCredential()) {
            text.append("\n凭据：未取得 —— 点上方『从服务器取凭据』，不用填密钥");
        } else if (!config.isReady()) {
            text.append("\n凭据已就绪；上传还缺车型：").append(config.missing());
        } else {
            text.append("\n配置就绪：").append(config.endpointLabel())
                    .append(" · ").append(config.vehicleBrand).append(' ')
                    .append(config.vehicleModel).append(" · ").append(config.vehiclePowertrain);
        }
        uploadStateView.setText(text.toString());
        uploadStateView.setTextColor(consent.uploadEnabled && config.isReady()
                ? GlassUi.GREEN : GlassUi.AMBER);
        if (credentialView != null) credentialView.setText(credentialText(config));
    }

    /**
     * Branches on the recorder's own state rather than on the button label. The refreshes
     * afterwards make a newly saved file appear at once and switch the label.
     */
    private void toggleRecording() {
        SessionRecorder recorder = SessionRecorder.get();
        if (recorder.isRecording()) {
            SessionRecorder.Snapshot saved = listener.onStopRecording();
            if (saved != null) {
                toast("已保存 " + saved.name + " · " + saved.rows + " 行");
            }
        } else if (!listener.onStartRecording()) {
            toast("没有在采集数据，先在「连接」页开始轮询");
        }
        refreshState();
        refreshFiles();
    }

    /**
     * A null current snapshot means not recording. Because this runs every second, the label and
     * counters also follow recordings started or stopped from outside this page.
     */
    private void refreshState() {
        Context context = getContext();
        SessionRecorder.Snapshot current = SessionRecorder.get().current();
        if (current == null) {
            stateView.setText("未录制");
            detailView.setText("开始后每次新采样写一行；没有连接仪表时不会有数据。");
            toggleButton.setText("开始录制");
            return;
        }
        stateView.setText("录制中 · " + current.name);
        detailView.setText(current.rows + " 行 · " + current.sizeText()
                + " · 断链 " + current.gapRows + " 次"
                + " · 来源 " + current.source
                + " · 写到 " + SessionRecorder.directory(context));
        toggleButton.setText("停止并保存");
    }

    /**
     * Rebuilds every row from scratch. canUpload is computed once per rebuild, which is why each
     * action that changes consent-relevant config or the ledger calls this afterwards.
     */
    private void refreshFiles() {
        final Context context = getContext();
        ConsentSettings consent = ConsentSettings.load(context);
        UploadConfig config = UploadConfig.load(context);
        final boolean canUpload = consent.uploadEnabled && config.isReady();

        fileList.removeAllViews();
        List<SessionRecorder.Snapshot> files = SessionRecorder.list(context);
        if (files.isEmpty()) {
            fileList.addView(SecondaryUi.body(context, "还没有录制文件。录一场就会出现在这里。"),
                    SecondaryUi.rowParams(context));
            return;
        }
        for (final SessionRecorder.Snapshot file : files) {
            // The gap suffix is added only when the file has at least one gap row.
            LinearLayout row = SecondaryUi.entryRow(context, file.name,
                    file.dateText() + " · " + file.rows + " 行 · " + file.sizeText()
                            + (file.gapRows > 0 ? " · 断链 " + file.gapRows : ""), true, null);
            Button exportButton = GlassUi.compactGhostButton(context, "导出");
            exportButton.setTextColor(GlassUi.TEXT);
            exportButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Guards a missing host, because export is done entirely by the listener.
                    if (listener == null) { toast("导出入口没有接上，这是我们的配置问题。"); return; }
                    listener.onExportRecording(file);
                }
            });
            LinearLayout.LayoutParams exportParams = new LinearLayout.LayoutParams(
                    GlassUi.dp(context, 52), GlassUi.dp(context, 36));
            exportParams.gravity = android.view.Gravity.CENTER_VERTICAL;
            exportParams.rightMargin = GlassUi.dp(context, 6);
            row.addView(exportButton, exportParams);

            final Button upload = GlassUi.compactGhostButton(context, "上传");
            // A disabled button does not fire its click listener, so no upload request starts when
            // the preconditions fail.
            upload.setEnabled(canUpload);
            upload.setTextColor(canUpload ? GlassUi.SPARK : GlassUi.T3);
            upload.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    startUpload(context, file, upload);
                }
            });
            LinearLayout.LayoutParams uploadParams = new LinearLayout.LayoutParams(
                    GlassUi.dp(context, 56), GlassUi.dp(context, 36));
            uploadParams.gravity = android.view.Gravity.CENTER_VERTICAL;
            uploadParams.rightMargin = GlassUi.dp(context, 6);
            row.addView(upload, uploadParams);

            // 传过才有的按钮。
            final UploadLedger.Entry uploaded = UploadLedger.find(
                    UploadLedger.fileIn(context.getFilesDir()), file.name);
            // The ledger is looked up by file name, so "fetch" appears only for files that a
            // successful upload recorded. It needs the stored sessionId to ask the server.
            if (uploaded != null) {
                Button fetch = GlassUi.compactGhostButton(context, "取回");
                fetch.setTextColor(GlassUi.T3);
                fetch.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        startFetch(context, file, uploaded);
                    }
                });
                LinearLayout.LayoutParams fetchParams = new LinearLayout.LayoutParams(
                        GlassUi.dp(context, 44), GlassUi.dp(context, 36));
                fetchParams.gravity = android.view.Gravity.CENTER_VERTICAL;
                fetchParams.rightMargin = GlassUi.dp(context, 6);
                row.addView(fetch, fetchParams);
            }

            // Deletion goes through a confirmation dialog and never happens directly on tap.
            Button delete = GlassUi.compactGhostButton(context, "删除");
            delete.setTextColor(GlassUi.RED);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    confirmDelete(file);
                }
            });
            LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(
                    GlassUi.dp(context, 52), GlassUi.dp(context, 36));
            deleteParams.gravity = android.view.Gravity.CENTER_VERTICAL;
            row.addView(delete, deleteParams);
            fileList.addView(row, SecondaryUi.rowParams(context));
        }
        // Explains the grey upload buttons once, below the list, whenever the preconditions fail.
        if (!canUpload) {
            fileList.addView(SecondaryUi.body(context,
                    "上传按钮灰着是因为前置条件没满足：A3 未授权或上传配置不完整，点下去也不会发请求——这里先把它说明白，而不是让你试。"),
                    SecondaryUi.rowParams(context));
        }
    }

    // 取回服务端保存的 CSV，交给导出入口落盘。
    private void startFetch(final Context context, final SessionRecorder.Snapshot file,
                            final UploadLedger.Entry entry) {
        // Refused and every other exception are caught separately only to pick the message prefix.
        // A missing exception message falls back to the class name.
        toast("正在从服务端取回…");
        new Thread(new Runnable() {
            @Override public void run() {
                byte[] csv = null;
                String problem = null;
                try {
                    csv = new UploadClient().downloadCsv(context, entry.sessionId);
                } catch (UploadClient.Refused e) {
                    problem = "未取回：" + e.getMessage();
                } catch (Exception e) {
                    problem = "取回失败：" + (e.getMessage() == null
                            ? e.getClass().getSimpleName() : e.getMessage());
                }
                final byte[] data = csv;
                final String note = problem;
                handler.post(new Runnable() {
                    @Override public void run() {
                        // data is null either when an exception set note, or when downloadCsv
                        // returned null without throwing, in which case the generic text is shown.
                        if (data == null) {
                            Toast.makeText(context,
                                    note == null ? "取回失败，没有拿到内容。" : note,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // 落盘走现成的导出入口。
                        if (listener == null) {
                            toast("导出入口没有接上，这是我们的配置问题。");
                            return;
                        }
                        // Saved under the "recording" category with the suffix "-server", so the
                        // file "abc" exports as prefix "abc-server" and stays distinct from the
                        // local copy.
                        listener.onExportData("recording", file.name + "-server", data);
                    }
                });
            }
        }, "obd-fetch").start();
    }

    /**
     * Deletion and the list rebuild happen only on the positive button. Cancel does nothing.
     */
    private void confirmDelete(final SessionRecorder.Snapshot file) {
        new AlertDialog.Builder(getContext())
                .setTitle("删除录制")
                .setMessage("删除 " + file.name + " 后不可恢复（应用不保留副本）。确定？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        SessionRecorder.delete(getContext(), file);
                        refreshFiles();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * The button is disabled for the duration so the same row cannot start a second upload. The
     * ledger entry is written only after upload returns normally, so a refused or failed upload
     * leaves no entry and no fetch button.
     */
    private void startUpload(final Context context, final SessionRecorder.Snapshot file,
                             final Button button) {
        button.setEnabled(false);
        button.setText("上传中…");
        new Thread(new Runnable() {
            @Override public void run() {
                String message;
                try {
                    UploadClient.Result result = new UploadClient().upload(context, file);
                    // 记到上传台账，「取回」按钮靠它找到会话。
                    UploadLedger.record(UploadLedger.fileIn(context.getFilesDir()), file.name,
                            result.sessionId, result.rowsSent, System.currentTimeMillis());
                    // The warning from the result is appended only when present.
                    message = "已上传 " + result.rowsSent + " 行 / " + result.batches
                            + " 批 · 会话 " + result.sessionId
                            + (result.warning == null ? "" : " · " + result.warning);
                } catch (UploadClient.Refused refused) {
                    message = "未上传：" + refused.getMessage();
                } catch (Exception e) {
                    message = "上传失败：" + (e.getMessage() == null
                            ? e.getClass().getSimpleName() : e.getMessage());
                }
                final String result = message;
                handler.post(new Runnable() {
                    @Override public void run() {
                        // This re-enables the old button, but refreshFiles right after replaces
                        // every row with fresh buttons whose state follows the current config and
                        // ledger.
                        button.setEnabled(true);
                        button.setText("上传");
                        Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                        refreshUploadState();
                        refreshFiles();
                    }
                });
            }
        }).start();
    }

    /**
     * Short toast for local feedback. Network results use LENGTH_LONG directly so longer server
     * messages stay readable.
     */
    private void toast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }
}
