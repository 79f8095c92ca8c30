/*
 * Builds the About screen in the constructor as a scrolling column of cards on a themed
 * background. A version card shows the installed version name, a fixed contract line, a build
 * stamp and a data-source label. A short note follows on how unread channels are shown, and then a
 * links card. Taps on the link rows go out through the Listener, which may be null; in that case
 * the source label shows "--" and taps do nothing. The source label is read only once, here, so a
 * later change of source does not update a page that already exists.
 */
package com.lantaza.s1;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class AboutPage extends ScrollView {

    /**
     * Callbacks the page uses to open other screens and to read the current source label.
     */
    interface Listener {
        void onOpenSecondary(SecondaryPage page);

        void onOpenStore();

        /** 当前遥测来源的标签。 */
        String sourceLabel();
    }

    AboutPage(Context context, final Listener listener) {
        super(context);
        // Stretches the content column to the viewport height when the content is shorter than the
        // screen.
        setFillViewport(true);
        setBackground(GlassUi.aurora(context));
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);

        LinearLayout root = GlassUi.vertical(context);
        root.setPadding(GlassUi.dp(context, 16), GlassUi.dp(context, 14),
                GlassUi.dp(context, 16), GlassUi.dp(context, 24));
        addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        root.addView(GlassUi.pageTitle(context, "关于"));
        root.addView(SecondaryUi.body(context, "DEMOAPP · 示例科技（Example Tech）"));

        LinearLayout versionCard = SecondaryUi.card(context);
        versionCard.addView(SecondaryUi.keyValueRow(context, "版本", versionName(context), true),
                matchWrap());
        versionCard.addView(SecondaryUi.keyValueRow(context, "契约", "字段契约 v1 · 遥测位 0–37",
                false), matchWrap());
        versionCard.addView(SecondaryUi.keyValueRow(context, "构建", buildStamp(context), true),
                matchWrap());
        versionCard.addView(SecondaryUi.keyValueRow(context, "数据源",
                listener == null ? "--" : listener.sourceLabel(), false), matchWrap());
        root.addView(versionCard, SecondaryUi.rowParams(context));

        root.addView(SecondaryUi.sectionHeader(context, "数据红线", null), topMargin(context, 14));
        LinearLayout redLine = SecondaryUi.card(context);
        redLine.addView(SecondaryUi.body(context,
                "没读到的通道显示 --，不会用 0 顶替。车没报的数就是没有，"
                        + "界面上不存在「看起来是 0 其实没读到」的格子。"),
                matchWrap());
        root.addView(redLine, topMargin(context, 8));

        root.addView(SecondaryUi.sectionHeader(context, "链接", null), topMargin(context, 14));
        LinearLayout links = SecondaryUi.card(context);
        links.setPadding(0, GlassUi.dp(context, 2), 0, GlassUi.dp(context, 2));
        // The row shows fixed text but, when tapped, only calls onOpenStore; where that leads is
        // up to the listener.
        links.addView(linkRow(context, "官网", "vendor.example", new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onOpenStore();
                }
            }
        }), matchWrap());
        links.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context));
        // Opens the privacy policy as a secondary page through the listener.
        links.addView(linkRow(context, "隐私政策", "版本 2026.10", new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onOpenSecondary(SecondaryPage.PRIVACY_POLICY);
                }
            }
        }), matchWrap());
        links.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context));
        // The license row is built by hand rather than through linkRow, so it is never given a tap
        // action.
        LinearLayout licenseRow = GlassUi.horizontal(context);
        licenseRow.setPadding(GlassUi.dp(context, 12), GlassUi.dp(context, 10),
                GlassUi.dp(context, 12), GlassUi.dp(context, 10));
        licenseRow.setGravity(Gravity.CENTER_VERTICAL);
        licenseRow.addView(GlassUi.text(context, "开源许可", 13, GlassUi.TEXT),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        licenseRow.addView(GlassUi.text(context, "AndroidX · 自研 UI", 11, GlassUi.T3),
                wrapWrap());
        links.addView(licenseRow, matchWrap());
        root.addView(links, topMargin(context, 8));
    }

    /**
     * Builds a padded label-value row. The label takes the spare width through a zero width with
     * weight 1, which pushes the value to the right, and SecondaryUi.bindCardRow attaches the tap
     * action.
     */
    private LinearLayout linkRow(Context context, String label, String value,
                                 final Runnable action) {
        LinearLayout row = GlassUi.horizontal(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(GlassUi.dp(context, 12), GlassUi.dp(context, 10),
                GlassUi.dp(context, 12), GlassUi.dp(context, 10));
        row.addView(GlassUi.text(context, label, 13, GlassUi.TEXT),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(GlassUi.text(context, value, 11, GlassUi.T3), wrapWrap());
        SecondaryUi.bindCardRow(context, row, action);
        return row;
    }

    /**
     * Reads the version name of this app's own package, returning "unknown" only if the package
     * lookup fails.
     */
    private static String versionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }

    /**
     * Shows the package's last update time, so the stamp reflects install or update time rather
     * than build time. The time is formatted as yyyy-MM-dd HH:mm in the device's default time
     * zone. A zero time falls back to the current clock, and a failed lookup shows "--".
     */
    private static String buildStamp(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long stamp = info.lastUpdateTime > 0 ? info.lastUpdateTime : System.currentTimeMillis();
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(stamp));
        } catch (PackageManager.NameNotFoundException e) {
            return "--";
        }
    }

    private static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static LinearLayout.LayoutParams wrapWrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Full-width, content-height params whose top margin is the given value passed through
     * GlassUi.dp.
     */
    private static LinearLayout.LayoutParams topMargin(Context context, int top) {
        LinearLayout.LayoutParams params = matchWrap();
        params.topMargin = GlassUi.dp(context, top);
        return params;
    }
}
