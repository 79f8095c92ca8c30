/*
 * Builds the scrollable profile page as one vertical column: account row, connection card, vehicle
 * card, career statistics, membership quota card, settings menu and a footer with version and
 * consent text. Values come from the host's Listener and from static loaders (UploadConfig,
 * CareerStats, ConsentSettings), read while the constructor builds each section. Taps are routed
 * back to the host through onOpenAccount or onOpenSecondary. Only the account texts, quota text
 * and bar, and consent line are kept as fields, so refreshAccountState, refreshQuota and
 * refreshConsentState can update them in place. The connection, vehicle and career cards keep the
 * values read at construction.
 */
package com.lantaza.s1;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 我的 · 生涯 */
final class MinePageView extends ScrollView {
    /**
     * Host contract: supplies account, quota and link state and handles
     * navigation out of this page.
     */
    interface Listener {
        /**
         * Called when the account row is tapped.
         */
        void onOpenAccount();
        /**
         * Receives the page bound to the membership card, the connection card or one of the
         * settings menu entries.
         */
        void onOpenSecondary(SecondaryPage page);

        String accountTitle();
        String accountSubtitle();
        String quotaText();
        /**
         * applyQuotaBar clamps this to 0..1, so 1.4 draws a full track and -0.2 an empty one.
         */
        float quotaFraction();

        /**
         * Chooses the status dot colour, badge text and style, and note text of the connection
         * card, and whether the vehicle card counts channels.
         */
        boolean isLive();
        /**
         * May return null; the connection card and validChannelCount check for null before reading
         * the snapshot.
         */
        TelemetrySnapshot currentSnapshot();

        String linkTitle();
        String sourceLabel();
    }

    /**
     * The constructor's builders call this without a null check, starting with accountRow, so
     * construction needs a non-null listener.
     */
    private final Listener listener;
    /**
     * Created empty by footer() and filled by refreshConsentState; null until footer() runs.
     */
    private TextView consentStateView;
    /**
     * Child of the fixed-width quota track; applyQuotaBar sets its pixel width to show the quota
     * fraction.
     */
    private LinearLayout quotaBarFill;
    /**
     * This and the two account views below are kept so the refresh methods can update their text
     * without rebuilding the page.
     */
    private TextView quotaView;
    private TextView accountTitleView;
    private TextView accountSubtitleView;

    MinePageView(Context context, Listener listener) {
        super(context);
        this.listener = listener;

        // Makes the body stretch to the viewport height when the content is shorter than the
        // screen.
        setFillViewport(true);
        setBackground(GlassUi.aurora(context));
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);

        LinearLayout body = GlassUi.vertical(context);
        body.setPadding(GlassUi.dp(context, 16), GlassUi.dp(context, 18),
            GlassUi.dp(context, 16), GlassUi.dp(context, 24));
        // A ScrollView hosts a single child, so every section goes into this body; wrap-content
        // height lets it grow past the screen and scroll.
        addView(body, new android.view.ViewGroup.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

        body.addView(GlassUi.pageHeader(context, "PROFILE", "我的"));
        body.addView(SecondaryUi.body(context, "车辆 · 生涯 · 权益"));

        // The order of these calls is the on-screen order; the top margins of 9 and 14 dp set the
        // spacing between groups.
        body.addView(accountRow(context), SecondaryUi.rowParams(context));
        body.addView(connectionCard(context), topMargin(context, 9));
        body.addView(vehicleCard(context), topMargin(context, 9));
        body.addView(careerCard(context), topMargin(context, 14));
        body.addView(membershipRow(context), topMargin(context, 14));
        body.addView(menuSection(context), topMargin(context, 14));
        body.addView(footer(context), topMargin(context, 14));
        // Must follow footer(), because consentStateView is null until footer() creates it, and
        // the null check would leave the line empty.
        refreshConsentState(context);
    }

    // ---- identity row ----------------------------------------------------

    private LinearLayout accountRow(Context context) {
        LinearLayout row = GlassUi.horizontal(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(GlassUi.dp(context, 12), GlassUi.dp(context, 11),
            GlassUi.dp(context, 12), GlassUi.dp(context, 11));
        row.setBackground(GlassUi.glass(context, 3));

        LinearLayout avatar = GlassUi.vertical(context);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(GlassUi.rounded(context, GlassUi.FILL, 0, 22));
        avatar.addView(GlassUi.icon(context, R.drawable.ic_ic_person, 17, GlassUi.T3));
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(
            GlassUi.dp(context, 44), GlassUi.dp(context, 44));
        avatarParams.rightMargin = GlassUi.dp(context, 11);
        row.addView(avatar, avatarParams);

        LinearLayout text = GlassUi.vertical(context);
        // Assigned here, so refreshAccountState has no effect until the constructor has built this
        // row.
        accountTitleView = GlassUi.text(context, listener.accountTitle(), 15, GlassUi.TEXT);
        accountSubtitleView = GlassUi.text(context, listener.accountSubtitle(), 11, GlassUi.T3);
        text.addView(accountTitleView, matchWrap());
        text.addView(accountSubtitleView, matchWrap());
        // Zero width with weight 1 gives the text column all the space left between the 44 dp
        // avatar and the chevron.
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        row.addView(GlassUi.text(context, "›", 17, GlassUi.T3),
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The whole row is the tap target and hands navigation to the host.
        SecondaryUi.bindCardRow(context, row, new Runnable() {
            @Override
            public void run() {
                listener.onOpenAccount();
            }
        });
        return row;
    }

    /** Re-reads the account title and subtitle from the listener. */
    void refreshAccountState(Context context) {
        if (accountTitleView != null) {
            accountTitleView.setText(listener.accountTitle());
        }
        if (accountSubtitleView != null) {
            accountSubtitleView.setText(listener.accountSubtitle());
        }
    }

    // ---- membership / quota ----------------------------------------------

    private LinearLayout membershipRow(Context context) {
        LinearLayout card = SecondaryUi.card(context);

        LinearLayout title = GlassUi.horizontal(context);
        title.setGravity(Gravity.CENTER_VERTICAL);
        TextView tier = GlassUi.text(context, "LANTAZA PRO", 15, GlassUi.ACCENT);
        tier.setLetterSpacing(0.133f);
        title.addView(tier, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        title.addView(SecondaryUi.badge(context, "免费版", 0),
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        card.addView(title, matchWrap());
        card.addView(GlassUi.text(context, "破解无限 · 全皮肤 · 圈速分析 · 声浪全解锁",
            11, GlassUi.MUTED), topMargin(context, 4));

        LinearLayout quota = GlassUi.horizontal(context);
        quota.setGravity(Gravity.CENTER_VERTICAL);
        quota.setPadding(0, GlassUi.dp(context, 7), 0, 0);
        quota.addView(GlassUi.text(context, "今日 AI 对话", 11, GlassUi.T3),
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout track = GlassUi.horizontal(context);
        track.setBackground(GlassUi.rounded(context, GlassUi.FILL, 0, 3));
        quotaBarFill = GlassUi.horizontal(context);
        quotaBarFill.setBackground(GlassUi.rounded(context, GlassUi.WARN, 0, 3));
        // Added with zero width; applyQuotaBar later sets the real width in pixels.
        track.addView(quotaBarFill, new LinearLayout.LayoutParams(0, GlassUi.dp(context, 4), 0f));
        // The 96 dp track width must match the total used in applyQuotaBar, or the fill no longer
        // lines up with the track.
        LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(
            GlassUi.dp(context, 96), GlassUi.dp(context, 4));
        trackParams.leftMargin = GlassUi.dp(context, 8);
        trackParams.rightMargin = GlassUi.dp(context, 8);
        quota.addView(track, trackParams);

        quotaView = GlassUi.text(context, listener.quotaText(), 11, GlassUi.TEXT);
        quota.addView(quotaView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        quota.addView(GlassUi.text(context, "›", 13, GlassUi.T3),
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        card.addView(quota, matchWrap());
        // Runs after the fill has been added to the track, because applyQuotaBar changes the
        // LayoutParams that addView attached to it.
        applyQuotaBar(context);

        SecondaryUi.bindCardRow(context, card, new Runnable() {
            @Override
            public void run() {
                listener.onOpenSecondary(SecondaryPage.MEMBERSHIP);
            }
        });
        return card;
    }

    /**
     * Turns the listener's fraction into a pixel width of the fill inside the track.
     */
    private void applyQuotaBar(Context context) {
        if (quotaBarFill == null) {
            return;
        }
        // For example, at density 2 the total is 192 px, so a fraction of 0.25 gives a 48 px fill.
        int total = GlassUi.dp(context, 96);
        // A NaN fraction passes through both min and max as NaN, and Math.round then yields 0, so
        // the bar shows empty.
        float fraction = Math.max(0f, Math.min(1f, listener.quotaFraction()));
        android.view.ViewGroup.LayoutParams params = quotaBarFill.getLayoutParams();
        params.width = Math.round(total * fraction);
        params.height = GlassUi.dp(context, 4);
        // Setting the params again asks the fill to be laid out with the new width.
        quotaBarFill.setLayoutParams(params);
    }

    /**
     * Updates the quota text and bar together; uses the context the view was built with.
     */
    void refreshQuota() {
        if (quotaView != null) {
            quotaView.setText(listener.quotaText());
        }
        applyQuotaBar(getContext());
    }

    // ---- connection / device ---------------------------------------------

    private LinearLayout connectionCard(Context context) {
        LinearLayout card = SecondaryUi.card(context);
        // Read once, so the dot, badge and note keep this state until the page is rebuilt.
        boolean live = listener.isLive();

        LinearLayout title = GlassUi.horizontal(context);
        title.setGravity(Gravity.CENTER_VERTICAL);
        View dot = new View(context);
        // A corner radius of 4 on an 8 dp square draws a round dot.
        dot.setBackground(GlassUi.rounded(context, live ? GlassUi.OK : GlassUi.T3, 0, 4));
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
            GlassUi.dp(context, 8), GlassUi.dp(context, 8));
        dotParams.rightMargin = GlassUi.dp(context, 7);
        title.addView(dot, dotParams);
        title.addView(GlassUi.text(context, listener.linkTitle(), 14, GlassUi.TEXT),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // Badge style 1 marks a live link and style 0 a missing one.
        title.addView(SecondaryUi.badge(context, live ? "局域网" : "无来源",
                live ? 1 : 0),
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        card.addView(title, matchWrap());

        TelemetrySnapshot snapshot = listener.currentSnapshot();
        // The sequence number shows only when the link is live and a snapshot exists; a live link
        // with a null snapshot falls back to the not-connected note.
        card.addView(SecondaryUi.note(context, live && snapshot != null
                ? "本机直连 · seq " + snapshot.sequence
                : "尚未连接 · 在仪表页顶部链路条连接"),
            matchWrap());

        LinearLayout otaRow = GlassUi.horizontal(context);
        otaRow.setGravity(Gravity.CENTER_VERTICAL);
        otaRow.setPadding(0, GlassUi.dp(context, 5), 0, 0);
        otaRow.addView(GlassUi.text(context, "设备与 OTA", 12, GlassUi.MUTED),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        otaRow.addView(GlassUi.text(context, "›", 16, GlassUi.T3), wrapWrap());
        card.addView(otaRow, matchWrap());

        SecondaryUi.bindCardRow(context, card, new Runnable() {
            @Override
            public void run() {
                listener.onOpenSecondary(SecondaryPage.DEVICE);
            }
        });
        return card;
    }

    // ---- vehicle profile -------------------------------------------------

    private LinearLayout vehicleCard(Context context) {
        // Loaded fresh every time this card is built.
        UploadConfig config = UploadConfig.load(context);
        // With no brand the fallback label is shown and any model is ignored; with a brand but no
        // model only the brand is shown; brand "X" with model "Y" gives "X Y".
        String name = config.vehicleBrand == null
            ? "未绑定车辆"
            : (config.vehicleModel == null
                ? config.vehicleBrand : config.vehicleBrand + " " + config.vehicleModel);

        LinearLayout card = SecondaryUi.card(context);

        LinearLayout title = GlassUi.horizontal(context);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.addView(GlassUi.text(context, name, 14, GlassUi.TEXT),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        title.addView(SecondaryUi.badge(context,
                config.vehiclePowertrain == null ? "未标注" : config.vehiclePowertrain,
                0),
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        card.addView(title, matchWrap());

        // A year of 0 or below shows the not-recognised label instead of a number.
        card.addView(SecondaryUi.keyValueRow(context, "年款",
                config.vehicleYear > 0
                    ? String.valueOf(config.vehicleYear) : "未识别", false), matchWrap());
        card.addView(SecondaryUi.keyValueRow(context, "字段集", fieldSetText(), false), matchWrap());
        // This is the only listener call in this card with a null guard.
        card.addView(SecondaryUi.keyValueRow(context, "数据源",
            listener == null ? "--" : listener.sourceLabel(), false), matchWrap());
        return card;
    }

    private String fieldSetText() {
        // When the link is not live the not-connected label is shown, whatever the snapshot holds.
        if (listener == null || !listener.isLive()) {
            return "未连接";
        }
        return "适配器上报 " + validChannelCount() + " 通道";
    }

    /**
     * Counts the channels in SessionChannels.ALL whose value accessor returns non-null for the
     * current snapshot; a null snapshot counts 0. If 3 channels have values, the row reads the
     * report label with 3.
     */
    private int validChannelCount() {
        TelemetrySnapshot snapshot = listener.currentSnapshot();
        if (snapshot == null) {
            return 0;
        }
        int count = 0;
        for (SessionChannels.Channel channel : SessionChannels.ALL) {
            if (channel.value.get(snapshot) != null) {
                count++;
            }
        }
        return count;
    }

    // ---- career ----------------------------------------------------------

    private LinearLayout careerCard(Context context) {
        LinearLayout section = GlassUi.vertical(context);
        section.addView(SecondaryUi.sectionHeader(context, "生涯", "能算的才算"), matchWrap());

        LinearLayout grid = GlassUi.horizontal(context);
        // The first stat has no left margin and the other three get a 7 dp gap; with equal weights
        // the four share the row width evenly.
        grid.addView(careerStat(context, "车辆里程",
            CareerStats.odometerText(listener.currentSnapshot()), "km"), weightedStat());
        grid.addView(careerStat(context, "本机录制",
            CareerStats.recordedHoursText(context), "h"), gappedStat(context));
        grid.addView(careerStat(context, "圈速",
            String.valueOf(CareerStats.lapCount(context)), "圈"), gappedStat(context));
        // The empty unit tells careerStat to add no unit text.
        grid.addView(careerStat(context, "最快圈",
            CareerStats.bestLapText(context), ""), gappedStat(context));
        section.addView(grid, topMargin(context, 8));

        section.addView(SecondaryUi.note(context,
                "里程取自 OBD 总里程；圈速只算过线成立的圈，定位断档的圈不计入最快圈。"),
            matchWrap());
        return section;
    }

    /**
     * Builds one tile: a small label over the value, with an optional unit after it.
     */
    private LinearLayout careerStat(Context context, String label, String value, String unit) {
        LinearLayout stat = GlassUi.vertical(context);
        stat.setPadding(GlassUi.dp(context, 8), GlassUi.dp(context, 7),
            GlassUi.dp(context, 8), GlassUi.dp(context, 7));
        stat.setBackground(GlassUi.rounded(context, GlassUi.FILL, 0, 3));
        stat.addView(GlassUi.text(context, label, 10.5f, GlassUi.T3), matchWrap());

        LinearLayout number = GlassUi.horizontal(context);
        // Bottom gravity lines the smaller unit text up with the lower edge of the larger value.
        number.setGravity(Gravity.BOTTOM);
        number.addView(GlassUi.text(context, value, 16, GlassUi.TEXT), wrapWrap());
        // The unit must be non-null; an empty string skips the unit view and its 2 dp margin.
        if (unit.length() > 0) {
            LinearLayout.LayoutParams unitParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            unitParams.leftMargin = GlassUi.dp(context, 2);
            number.addView(GlassUi.text(context, unit, 10.5f, GlassUi.T3), unitParams);
        }
        stat.addView(number, topMargin(context, 2));
        return stat;
    }

    private static LinearLayout.LayoutParams weightedStat() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    }

    private static LinearLayout.LayoutParams gappedStat(Context context) {
        LinearLayout.LayoutParams params = weightedStat();
        params.leftMargin = GlassUi.dp(context, 7);
        return params;
    }

    // ---- settings menu ---------------------------------------------------

    private LinearLayout menuSection(Context context) {
        LinearLayout section = GlassUi.vertical(context);
        section.addView(SecondaryUi.sectionHeader(context, "设置", null), matchWrap());

        LinearLayout card = SecondaryUi.card(context);
        // No side padding, so the entry rows and dividers reach the card edges.
        card.setPadding(0, GlassUi.dp(context, 2), 0, GlassUi.dp(context, 2));
        card.addView(menuEntry(context, R.drawable.ic_ic_shield, "授权节点",
                "6 项独立授权，A3 与 A5 分开", SecondaryPage.PERMISSIONS), matchWrap());
        // Dividers go only between entries, so five entries get four dividers.
        card.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context));
        card.addView(menuEntry(context, R.drawable.ic_ic_info, "关于",
                "版本、字段契约、数据红线", SecondaryPage.ABOUT), matchWrap());
        card.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context));
        card.addView(menuEntry(context, R.drawable.ic_ic_mic, "系统权限",
                "蓝牙 / 麦克风 / 定位的真实状态与跳转", SecondaryPage.SYSTEM_PERMISSIONS), matchWrap());
        card.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context));
        card.addView(menuEntry(context, R.drawable.ic_ic_doc, "隐私政策",
                "版本 2026.10 · 生效 2026-10-24", SecondaryPage.PRIVACY_POLICY), matchWrap());
        card.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context));
        card.addView(menuEntry(context, R.drawable.ic_ic_palette, "外观与主题",
                "浅色 / 深色与强调色", SecondaryPage.SETTINGS), matchWrap());
        section.addView(card, topMargin(context, 8));
        return section;
    }

    /**
     * page is final so the anonymous Runnable below can capture it.
     */
    private LinearLayout menuEntry(Context context,
            int iconRes, String title, String subtitle, final SecondaryPage page) {
        LinearLayout row = SecondaryUi.iconRow(context, iconRes, title, subtitle,
            null, true);
        SecondaryUi.bindCardRow(context, row, new Runnable() {
            @Override
            public void run() {
                listener.onOpenSecondary(page);
            }
        });
        return row;
    }

    // ---- footer ----------------------------------------------------------

    private LinearLayout footer(Context context) {
        LinearLayout footer = GlassUi.vertical(context);
        footer.addView(GlassUi.text(context,
            "LANTAZA Android " + versionName(context) + " · 字段契约 v1 · 遥测位 0–37", 10.5f, GlassUi.T3),
            matchWrap());
        // Starts empty; the constructor fills it by calling refreshConsentState once the footer
        // exists.
        consentStateView = GlassUi.text(context, "", 10.5f, GlassUi.T3);
        footer.addView(consentStateView, matchWrap());
        return footer;
    }

    /**
     * Reads this app's own version name from the package manager.
     */
    private static String versionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException error) {
            // Only a missing-package lookup is caught; the footer then shows "unknown".
            return "unknown";
        }
    }

    // ---- consent ---------------------------------------------------------

    void refreshConsentState(Context context) {
        // A null record shows the not-recorded label; a FULL scope shows the full-consent label,
        // and any other scope shows the local-only label.
        ConsentSettings.Record record = ConsentSettings.loadConsentRecord(context);
        String text = record == null
            ? "隐私同意：未记录"
            : "隐私同意：" + (record.scope == ConsentSettings.Scope.FULL ? "同意全文" : "仅本地使用")
                + " · 2026.10";
        if (consentStateView != null) {
            consentStateView.setText(text);
        }
    }

    // ---- layout helpers --------------------------------------------------

    private static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static LinearLayout.LayoutParams wrapWrap() {
        return new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Converts the margin from dp to pixels on each call, so it follows the current display
     * density.
     */
    private static LinearLayout.LayoutParams topMargin(Context context, int topDp) {
        LinearLayout.LayoutParams params = matchWrap();
        params.topMargin = GlassUi.dp(context, topDp);
        return params;
    }
}
