/*
 * Builds the scrollable Pro membership screen in code: a title, a quota line, a quota card with a
 * progress bar, a benefit list, a subscribe button and a notice. All content is read from the
 * Listener once, in the constructor, so showing new quota values needs a new page. The store
 * action is left to the listener.
 */
package com.lantaza.s1;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class MembershipPage extends ScrollView {
    /**
     * quotaText is called twice during construction (the intro line and the text beside the bar),
     * quotaFraction once; onOpenStore runs only on a button tap.
     */
    interface Listener {
        float quotaFraction();
        String quotaText();
        void onOpenStore();
    }

    /**
     * Each row uses only element [0]. Every entry renders as a label with a check mark, separated
     * by dividers.
     */
    private static final String[][] BENEFITS = {
            {"AI 破解不限次数"},
            {"全部皮肤与主题"},
            {"圈速分段与对比分析"},
            {"声浪全引擎 + 自定义采样"},
            {"跨设备云同步"},
    };

    MembershipPage(Context context, final Listener listener) {
        super(context);
        // Fill viewport stretches the page to full height when its content is shorter than the
        // screen.
        setFillViewport(true);
        setBackground(GlassUi.aurora(context));
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        LinearLayout page = GlassUi.vertical(context);
        page.setPadding(GlassUi.dp(context, 16), GlassUi.dp(context, 14), GlassUi.dp(context, 16), GlassUi.dp(context, 24));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the helpers at the bottom use the same raw
        // values.
        addView(page, new ViewGroup.LayoutParams(-1, -2));
        page.addView(GlassUi.pageTitle(context, "LANTAZA PRO"));

        page.addView(SecondaryUi.body(context, "免费版当前额度：今日 AI 对话 " + listener.quotaText()));

        LinearLayout quotaCard = SecondaryUi.card(context);
        LinearLayout titleRow = GlassUi.horizontal(context);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = GlassUi.text(context, "PRO", 22, GlassUi.ACCENT);
        title.setLetterSpacing(0.16f);
        // Zero width with weight 1 lets the title take the leftover width, which pushes the badge
        // to the right edge.
        titleRow.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        titleRow.addView(SecondaryUi.badge(context, "未订阅", 0), wrapWrap());
        quotaCard.addView(titleRow, matchWrap());

        LinearLayout progressRow = GlassUi.horizontal(context);
        progressRow.setGravity(Gravity.CENTER_VERTICAL);
        progressRow.setPadding(0, GlassUi.dp(context, 9), 0, 0);
        progressRow.addView(GlassUi.text(context, "今日对话额度", 11, GlassUi.T3), new LinearLayout.LayoutParams(-2, -2));
        LinearLayout progress = GlassUi.horizontal(context);
        progress.setBackground(GlassUi.rounded(context, GlassUi.FILL, 0, 3));
        // The fraction is clamped to 0..1 so the fill cannot exceed the 110dp track; 0.5 gives
        // round(110dp × 0.5), i.e. 55dp. NaN passes the clamp, but Math.round turns it into a
        // zero-width fill.
        float fraction = Math.max(0f, Math.min(1f, listener.quotaFraction()));
        LinearLayout filled = GlassUi.horizontal(context);
        filled.setBackground(GlassUi.rounded(context, GlassUi.WARN, 0, 3));
        progress.addView(filled, new LinearLayout.LayoutParams(Math.round(GlassUi.dp(context, 110) * fraction), GlassUi.dp(context, 4)));
        // The track has the same 110dp width the fill was scaled against, plus 9dp margins on each
        // side.
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(GlassUi.dp(context, 110), GlassUi.dp(context, 4));
        progressParams.leftMargin = GlassUi.dp(context, 9);
        progressParams.rightMargin = GlassUi.dp(context, 9);
        progressRow.addView(progress, progressParams);
        // Zero width with weight 1 gives the quota text whatever width remains after the label and
        // bar.
        progressRow.addView(GlassUi.text(context, listener.quotaText(), 12, GlassUi.TEXT), new LinearLayout.LayoutParams(0, -2, 1));
        quotaCard.addView(progressRow, matchWrap());
        page.addView(quotaCard, SecondaryUi.rowParams(context));

        page.addView(SecondaryUi.sectionHeader(context, "PRO 包含", "未订阅不生效"), topMargin(context, 14));
        LinearLayout list = SecondaryUi.card(context);
        list.setPadding(0, GlassUi.dp(context, 2), 0, GlassUi.dp(context, 2));
        for (int index = 0; index < BENEFITS.length; index++) {
            LinearLayout row = GlassUi.horizontal(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(GlassUi.dp(context, 12), GlassUi.dp(context, 10), GlassUi.dp(context, 12), GlassUi.dp(context, 10));
            row.addView(GlassUi.text(context, BENEFITS[index][0], 13, GlassUi.TEXT), new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(GlassUi.text(context, "✓", 11, GlassUi.T3), wrapWrap());
            list.addView(row, matchWrap());
            // The divider is skipped after the last benefit, so it appears only between rows.
            if (index < BENEFITS.length - 1) {
                list.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context));
            }
        }
        page.addView(list, topMargin(context, 8));

        TextView subscribe = GlassUi.filledButton(context, "去官网订阅");
        // A tap only forwards to listener.onOpenStore.
        subscribe.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View unused) { listener.onOpenStore(); }
        });
        LinearLayout.LayoutParams subscribeParams = new LinearLayout.LayoutParams(-1, GlassUi.dp(context, 46));
        subscribeParams.topMargin = GlassUi.dp(context, 14);
        page.addView(subscribe, subscribeParams);

        LinearLayout notice = SecondaryUi.card(context);
        // Replaces the background that SecondaryUi.card set with a different rounded drawable.
        notice.setBackground(GlassUi.rounded(context, 0x22B37400, 0x00B37400, 3));
        notice.addView(SecondaryUi.body(context, "订阅在官网完成，付款后回到 App 刷新即可看到权益变化。"), matchWrap());
        page.addView(notice, topMargin(context, 12));
    }

    /**
     * Each call returns a new params object, since a LayoutParams instance belongs to the single
     * view it is added with.
     */
    private static LinearLayout.LayoutParams matchWrap() { return new LinearLayout.LayoutParams(-1, -2); }
    private static LinearLayout.LayoutParams wrapWrap() { return new LinearLayout.LayoutParams(-2, -2); }
    /**
     * Full width and wrapped height, with a top margin given in dp and converted through
     * GlassUi.dp.
     */
    private static LinearLayout.LayoutParams topMargin(Context context, int value) {
        LinearLayout.LayoutParams params = matchWrap();
        params.topMargin = GlassUi.dp(context, value);
        return params;
    }
}
