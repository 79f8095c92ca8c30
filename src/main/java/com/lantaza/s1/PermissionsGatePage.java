/*
 * Builds a scrolling page listing six consent items. Four rows only show status, while two
 * switches persist the upload and AI-analysis flags through ConsentSettings. Each switch change
 * reloads the stored settings, sets one flag, saves, and then calls Listener.onConsentChanged. The
 * withdraw button asks for confirmation in a dialog, calls ConsentSettings.withdraw, and then
 * calls Listener.onWithdrawConsent. The policy button only forwards to onViewPolicy. Apart from
 * its context and listener, the page keeps no state of its own.
 */
package com.lantaza.s1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;

final class PermissionsGatePage extends ScrollView {
    /**
     * These are the host's callbacks. onConsentChanged fires only after the new value has been
     * saved, and onWithdrawConsent fires only after ConsentSettings.withdraw has run.
     */
    interface Listener {
        void onViewPolicy();
        void onConsentChanged();
        void onWithdrawConsent();
    }

    private final Context context;
    private final Listener listener;

    PermissionsGatePage(Context context, Listener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        // Fill-viewport lets the single root child stretch to the visible height when the content
        // is shorter than the screen.
        setFillViewport(true);
        setBackground(GlassUi.aurora(context));
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);

        LinearLayout root = GlassUi.vertical(context);
        root.setPadding(GlassUi.dp(context, 16), GlassUi.dp(context, 18), GlassUi.dp(context, 16), GlassUi.dp(context, 24));
        // The root uses wrap-content height because ScrollView measures its child without a height
        // limit.
        addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(GlassUi.pageHeader(context, "PERMISSIONS", "授权节点"));
        root.addView(SecondaryUi.body(context,
                "六个节点各自独立。上传（A3）与 AI 解析（A5）默认关闭，互不隐含，随时可改。"));

        root.addView(SecondaryUi.sectionLabel(context, "基本前提（接受隐私政策后生效）"));
        root.addView(statusRow("A1 本地连接设备", "已启用 · 蓝牙 / 局域网发现并连接仪表硬件"),
                SecondaryUi.rowParams(context));
        root.addView(statusRow("A2 读取实时遥测", "已启用 · 经仪表轮询车辆标准通道"),
                SecondaryUi.rowParams(context));

        root.addView(SecondaryUi.sectionLabel(context, "独立授权（默认关闭）"));
        // The third argument is the key that toggleRow compares against. Only the exact string
        // "sr.consent.uploadEnabled" selects the upload flag, and any other key edits
        // aiCrackEnabled.
        root.addView(toggleRow("A3 上传车辆数据",
                "开启后录制文件才会发送到你配置的服务端；关闭时在发出任何网络请求前拒绝",
                "sr.consent.uploadEnabled"),
                SecondaryUi.rowParams(context));
        root.addView(toggleRow("A5 允许 AI 解析行车数据",
                "开启后 AI 才能接触你的行车数据；勾选 A3 不等于允许 A5",
                "sr.consent.aiCrackEnabled"),
                SecondaryUi.rowParams(context));

        root.addView(SecondaryUi.sectionLabel(context, "当前状态"));
        root.addView(statusRow("A4 云端账号", "可选 · 未登录按设备计额度，登录后按账号计（我的 › 账号）"),
                SecondaryUi.rowParams(context));
        root.addView(statusRow("A6 诊断写操作", "仅本机手动 · 清码在数据总览里手动点；AI 无下发写命令的通道"),
                SecondaryUi.rowParams(context));

        LinearLayout actions = GlassUi.vertical(context);
        Button policy = GlassUi.ghostButton(context, "查看完整隐私政策");
        policy.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { listener.onViewPolicy(); }
        });
        actions.addView(policy, SecondaryUi.rowParams(context));
        Button withdraw = GlassUi.ghostButton(context, "撤回隐私同意");
        withdraw.setTextColor(GlassUi.RED);
        withdraw.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Withdrawal runs only from the positive button. The negative button has no
                // listener, so it just closes the dialog.
                new AlertDialog.Builder(context)
                        .setTitle("撤回隐私同意")
                        .setMessage("将清除同意记录并关闭 A3 / A5，下次启动会重新询问。确定撤回？")
                        .setPositiveButton("撤回", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // Stored consent is cleared before the host is notified, so the
                                // host reads the withdrawn state. The switches on this page are
                                // not reset here.
                                ConsentSettings.withdraw(context);
                                listener.onWithdrawConsent();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });
        actions.addView(withdraw, SecondaryUi.rowParams(context));
        root.addView(actions, SecondaryUi.rowParams(context));
    }

    private LinearLayout statusRow(String title, String detail) {
        return SecondaryUi.entryRow(context, title, detail, true, null);
    }

    private LinearLayout unavailableRow(String title, String reason) {
        return SecondaryUi.entryRow(context, title, null, false, reason);
    }

    private LinearLayout toggleRow(String title, String detail, final String prefKey) {
        // Settings are loaded and saved through the application context, while the views are still
        // built with the page context.
        final Context appContext = context.getApplicationContext();
        LinearLayout row = SecondaryUi.entryRow(context, title, detail, true, null);
        Switch toggle = new Switch(context);
        // The initial state is read once while the row is built. setChecked is called before the
        // change listener is attached, so this initial call neither saves nor notifies.
        ConsentSettings settings = ConsentSettings.load(appContext);
        toggle.setChecked(prefKey.equals("sr.consent.uploadEnabled")
                ? settings.uploadEnabled : settings.aiCrackEnabled);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                // The settings are reloaded on every change rather than reusing the copy above.
                // This way, a value saved elsewhere for the other flag is not overwritten with a
                // stale one.
                ConsentSettings next = ConsentSettings.load(appContext);
                if (prefKey.equals("sr.consent.uploadEnabled")) {
                    next.uploadEnabled = checked;
                } else {
                    next.aiCrackEnabled = checked;
                }
                next.save(appContext);
                listener.onConsentChanged();
            }
        });
        row.addView(toggle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }
}
