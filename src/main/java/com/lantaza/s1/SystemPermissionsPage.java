/*
 * Builds a scrolling settings page with one status row each for Bluetooth, notifications,
 * battery-optimisation exemption and location, plus a button that opens the app's system settings.
 * Each status is read once, in the constructor, so the rows do not refresh on their own after
 * permissions change. Only the battery row carries its own action, which asks the system for the
 * exemption and falls back to the settings page.
 */
package com.lantaza.s1;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** 系统权限页：逐项显示蓝牙、通知、电池优化白名单与定位的授权状态，
 *  并提供打开系统应用设置的统一入口。 */
final class SystemPermissionsPage extends ScrollView {

    SystemPermissionsPage(final Context context) {
        super(context);
        setFillViewport(true);
        setBackground(GlassUi.aurora(context));
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);

        final LinearLayout body = GlassUi.vertical(context);
        body.setPadding(GlassUi.dp(context, 16), GlassUi.dp(context, 18),
                GlassUi.dp(context, 16), GlassUi.dp(context, 24));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the column fills the width and grows
        // with its rows.
        addView(body, new ViewGroup.LayoutParams(-1, -2));

        body.addView(GlassUi.pageTitle(context, "系统权限"));

        // 蓝牙：API31+ 检查 BLUETOOTH_CONNECT，旧系统检查精确定位。
        final boolean bluetooth;
        if (Build.VERSION.SDK_INT >= 31) {
            // On API 31 and later, Bluetooth connections need their own runtime permission;
            // earlier versions are judged by fine location instead.
            bluetooth = context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT")
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            bluetooth = context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION")
                    == PackageManager.PERMISSION_GRANTED;
        }
        body.addView(permissionRow(context, "蓝牙", bluetooth
                ? "已授权 · 连接仪表硬件与指环"
                : "未授权 · 无法读取车辆数据，本地已有数据仍可查看", bluetooth, null),
                SecondaryUi.rowParams(context));

        // 通知：本应用是否允许发通知。
        final NotificationManager notifications =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing service counts as notifications being off.
        final boolean notify = notifications != null && notifications.areNotificationsEnabled();
        body.addView(permissionRow(context, "通知", notify
                ? "已开启 · 固件更新与后台监测提醒"
                : "已关闭 · 不影响功能，只是收不到主动提醒", notify, null),
                SecondaryUi.rowParams(context));

        // 电池优化白名单：可选授权，提供操作按钮请求系统确认。
        final PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The whitelist row is the only one given a Runnable, so it alone gets a 去设置 button.
        final boolean whitelisted = power != null
                && power.isIgnoringBatteryOptimizations(context.getPackageName());
        body.addView(permissionRow(context, "电池优化白名单", whitelisted
                ? "已加入 · 后台指环监测更稳定"
                : "未加入 · 系统可能终止后台监测（可选授权）",
                whitelisted, new Runnable() {
                    @Override
                    public void run() {
                        requestIgnoreBatteryOptimization(context);
                    }
                }), SecondaryUi.rowParams(context));

        // 定位：检查精确定位权限。
        final boolean location = context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION")
                == PackageManager.PERMISSION_GRANTED;
        body.addView(permissionRow(context, "定位（使用期间）", location
                ? "已授权 · 只在圈速页打开时采集，不后台运行、不存轨迹"
                : "未授权 · 圈速不可用；其余功能不受影响", location, null),
                SecondaryUi.rowParams(context));

        body.addView(SecondaryUi.sectionLabel(context, "统一入口"));
        final Button settings = GlassUi.ghostButton(context, "打开系统应用设置");
        settings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { openAppSettings(context); }
        });
        body.addView(settings, SecondaryUi.rowParams(context));
    }

    /** 一项权限行：标题、带色点的状态说明；有操作时再挂「去设置」按钮。 */
    private static LinearLayout permissionRow(final Context ctx, String title, String note,
            boolean granted, final Runnable onGrant) {
        // Green marks a granted status and amber an ungranted one.
        LinearLayout row = SecondaryUi.entryRow(ctx, title, null, true, null);
        SecondaryUi.bindStatusNote(ctx, row, note, granted ? GlassUi.GREEN : GlassUi.AMBER);
        // A null onGrant leaves the row without an action button.
        if (onGrant != null) {
            Button grant = GlassUi.ghostButton(ctx, "去设置");
            grant.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) { onGrant.run(); }
            });
            row.addView(grant, new LinearLayout.LayoutParams(-2, -2));
        }
        return row;
    }

    /** 打开系统应用详情页。 */
    private static void openAppSettings(Context ctx) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", ctx.getPackageName(), null));
        // The caller passes a Context that may not be an Activity, and starting an activity from
        // such a context needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /** 请求系统将本应用加入电池优化白名单；请求被拒时回退到 {@link #openAppSettings}。 */
    private static void requestIgnoreBatteryOptimization(Context ctx) {
        // The direct request can throw if the intent is refused or unsupported; either exception
        // routes the user to the general app settings instead.
        try {
            Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
            intent.setData(Uri.parse("package:" + ctx.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (SecurityException | IllegalArgumentException ignored) {
            openAppSettings(ctx);
        }
    }
}
