/*
 * Builds a scrolling toolbox page entirely in code: one vertical column holding a header, a
 * subtitle, a card of shelf rows, a two-by-two grid of feature cells and a store card. Each
 * tappable row or cell is passed to SecondaryUi.bindCardRow with a Runnable that forwards to one
 * Listener callback, so the view performs no navigation itself and the host decides what each
 * callback opens. The whole tree is built once in the constructor, and values such as the
 * saved-layout count are read only at that moment. The layout-params helpers create a new object
 * per call, so a margin set for one child never reaches another.
 */
package com.lantaza.s1;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class ToolboxPageView extends ScrollView {
    /**
     * Callbacks invoked from the Runnables given to bindCardRow; onOpenStore is reached from two
     * places, the first shelf row and the store card's link row, so one implementation serves
     * both.
     */
    interface Listener {
        void onOpenStore();
        void onOpenAiLayout();

        void onOpenFullscreen();

        void onOpenSecondary(SecondaryPage page);
    }

    /**
     * Read inside each Runnable when it runs, not at construction, so a null listener goes
     * unnoticed until the first bound row fires, where it throws NullPointerException.
     */
    private final Listener listener;

    ToolboxPageView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        // Fill-viewport stretches the single child column to at least the visible height when its
        // content is shorter than the screen.
        setFillViewport(true);
        setBackground(GlassUi.aurora(context));
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        LinearLayout page = GlassUi.vertical(context);
        page.setPadding(
                GlassUi.dp(context, 16),
                GlassUi.dp(context, 18),
                GlassUi.dp(context, 16),
                GlassUi.dp(context, 24)
        );
        // A ScrollView accepts only one direct child, so every section goes into this column; its
        // wrap-content height lets it grow taller than the viewport and scroll.
        addView(page, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        page.addView(GlassUi.pageHeader(context, "TOOLBOX", "百宝箱"));
        page.addView(SecondaryUi.body(context, "社区 · 功能市场 · AI 自制"));
        // Sections stack in call order, all with SecondaryUi's shared row params; reordering these
        // three calls reorders the page.
        page.addView(shelfSection(context), SecondaryUi.rowParams(context));
        page.addView(pluginSection(context), SecondaryUi.rowParams(context));
        page.addView(marketCard(context), SecondaryUi.rowParams(context));
    }

    /**
     * Builds the shelf card from four icon rows separated by dividers; the first three are bound
     * to a listener callback and the fourth is dimmed and left unbound.
     */
    private LinearLayout shelfSection(Context context) {
        LinearLayout section = GlassUi.vertical(context);
        section.addView(SecondaryUi.sectionHeader(
                context,
                "分区",
                "应用商店形态"
        ), matchWrap());
        LinearLayout card = SecondaryUi.card(context);
        card.setPadding(
                0,
                GlassUi.dp(context, 2),
                0,
                GlassUi.dp(context, 2)
        );
        // The last argument is true for the three rows bound below and false for the dimmed fourth
        // row; what it changes is decided inside SecondaryUi.
        LinearLayout store = SecondaryUi.iconRow(
                context,
                R.drawable.ic_ic_bag,
                "现成商品",
                "官方与第三方功能包",
                "官网",
                true
        );
        SecondaryUi.bindCardRow(
                context,
                store,
                new Runnable() {
                    @Override
                    public void run() {
                        listener.onOpenStore();
                    }
                }
        );
        card.addView(store, matchWrap());
        card.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context));
        // The count is read from LayoutStore once, while the page is built, so a layout saved
        // later leaves this label unchanged until a new ToolboxPageView is created; a count of 3
        // shows as 3 followed by the unit suffix.
        int layouts = new LayoutStore(context).count();
        LinearLayout ai = SecondaryUi.iconRow(
                context,
                R.drawable.ic_ic_palette,
                "AI 自制",
                "用 AI 生成皮肤，本地试用后保存",
                layouts + " 套",
                true
        );
        SecondaryUi.bindCardRow(
                context,
                ai,
                new Runnable() {
                    @Override
                    public void run() {
                        listener.onOpenAiLayout();
                    }
                }
        );
        card.addView(ai, matchWrap());
        card.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context));
        LinearLayout pure = SecondaryUi.iconRow(
                context,
                R.drawable.ic_ic_gauge,
                "纯享仪表",
                "全屏仪表，去掉一切页面元素",
                "全屏",
                true
        );
        SecondaryUi.bindCardRow(
                context,
                pure,
                new Runnable() {
                    @Override
                    public void run() {
                        listener.onOpenFullscreen();
                    }
                }
        );
        card.addView(pure, matchWrap());
        card.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context));
        LinearLayout plugin = SecondaryUi.iconRow(
                context,
                R.drawable.ic_ic_wrench,
                "自制板块",
                "教程筹备中，尚未开放",
                "未开放",
                false
        );
        // Alpha 0.55 dims this row, and unlike the rows above it is never passed to bindCardRow,
        // so this class attaches no action to it.
        plugin.setAlpha(0.55f);
        card.addView(plugin, matchWrap());
        section.addView(card, topMargin(context, 8));
        return section;
    }

    /**
     * Lays out four feature cells as two rows of two; each row pairs a weightedCell with a
     * gappedCell, so both cells split the width left after the 9dp gap equally, e.g. a 300dp row
     * gives each cell 145.5dp.
     */
    private LinearLayout pluginSection(Context context) {
        LinearLayout section = GlassUi.vertical(context);
        section.addView(SecondaryUi.sectionHeader(
                context,
                "我的功能",
                "点进去是具体功能"
        ), matchWrap());
        LinearLayout firstRow = GlassUi.horizontal(context);
        firstRow.addView(pluginCell(context, new Plugin(
                "圈速",
                "GPS 过线计时",
                R.drawable.ic_ic_flag,
                true,
                SecondaryPage.LAP
        )), weightedCell());
        firstRow.addView(pluginCell(context, new Plugin(
                "声浪",
                "蓝牙输出 · 转速驱动",
                R.drawable.ic_ic_wave,
                true,
                SecondaryPage.SOUND
        )), gappedCell(context));
        // The first row sits 8dp below the section header and the second 9dp below the first,
        // matching the 9dp horizontal gap between cells.
        section.addView(firstRow, topMargin(context, 8));
        LinearLayout secondRow = GlassUi.horizontal(context);
        secondRow.addView(pluginCell(context, new Plugin(
                "回放",
                "数据复盘",
                R.drawable.ic_ic_record,
                true,
                SecondaryPage.RECORDING
        )), weightedCell());
        // Marked unavailable, which only adds a badge in pluginCell; the cell is still bound and
        // still calls onOpenSecondary with its page when it fires.
        secondRow.addView(pluginCell(context, new Plugin(
                "导航投屏",
                "画中画未接入",
                R.drawable.ic_ic_nav,
                false,
                SecondaryPage.NAVIGATION_CAST
        )), gappedCell(context));
        section.addView(secondRow, topMargin(context, 9));
        return section;
    }

    /**
     * Builds one grid cell: an accent-tinted icon slot on the left and a text column taking the
     * remaining width, with a badge beside the title only when the plugin is not available.
     */
    private LinearLayout pluginCell(Context context, Plugin plugin) {
        LinearLayout cell = GlassUi.horizontal(context);
        cell.setGravity(Gravity.CENTER_VERTICAL);
        cell.setPadding(
                GlassUi.dp(context, 10),
                GlassUi.dp(context, 9),
                GlassUi.dp(context, 10),
                GlassUi.dp(context, 9)
        );
        cell.setBackground(GlassUi.glass(context, 3));
        cell.addView(GlassUi.iconSlot(context, plugin.iconRes, GlassUi.ACCENT));
        LinearLayout copy = GlassUi.vertical(context);
        LinearLayout titleRow = GlassUi.horizontal(context);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.addView(GlassUi.text(
                context,
                plugin.title,
                13,
                GlassUi.TEXT
        ), wrapWrap());
        if (!plugin.available) {
            LinearLayout.LayoutParams badgeParams = wrapWrap();
            badgeParams.leftMargin = GlassUi.dp(context, 5);
            titleRow.addView(SecondaryUi.badge(
                    context,
                    "未接入",
                    0
            ), badgeParams);
        }
        copy.addView(titleRow, matchWrap());
        LinearLayout.LayoutParams detailParams = matchWrap();
        detailParams.topMargin = GlassUi.dp(context, 2);
        TextView detail = GlassUi.text(
                context,
                plugin.detail,
                11,
                GlassUi.T3
        );
        // Single-line keeps a long detail from wrapping onto extra lines and making one cell
        // taller than its neighbour.
        detail.setSingleLine(true);
        copy.addView(detail, detailParams);
        // Zero width with weight 1 lets the text column absorb whatever width the icon slot and
        // the 6dp left margin leave.
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1
        );
        copyParams.leftMargin = GlassUi.dp(context, 6);
        cell.addView(copy, copyParams);
        // The Runnable reads plugin.page when it runs; plugin is an effectively final parameter,
        // so each cell keeps its own page.
        SecondaryUi.bindCardRow(
                context,
                cell,
                new Runnable() {
                    @Override
                    public void run() {
                        listener.onOpenSecondary(plugin.page);
                    }
                }
        );
        return cell;
    }

    /**
     * Builds the store card: a title row, a note and a link row, where only the link row is bound
     * and it calls onOpenStore just as the first shelf row does.
     */
    private LinearLayout marketCard(Context context) {
        LinearLayout card = SecondaryUi.card(context);
        LinearLayout header = GlassUi.horizontal(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Weight 1 on the title takes all spare width and pushes the badge to the right end of the
        // header.
        header.addView(GlassUi.text(
                context,
                "官方商城",
                13,
                GlassUi.TEXT
        ), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(SecondaryUi.badge(
                context,
                "不内嵌",
                0
        ), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        card.addView(header, matchWrap());
        card.addView(
                SecondaryUi.note(
                        context,
                        "商城在官网，点开跳出 App。"
                ),
                matchWrap()
        );
        LinearLayout link = GlassUi.horizontal(context);
        link.setGravity(Gravity.CENTER_VERTICAL);
        link.setPadding(0, GlassUi.dp(context, 6), 0, 0);
        link.addView(GlassUi.text(
                context,
                "前往官网商城 ›",
                12,
                GlassUi.ACCENT
        ), matchWrap());
        SecondaryUi.bindCardRow(
                context,
                link,
                new Runnable() {
                    @Override
                    public void run() {
                        listener.onOpenStore();
                    }
                }
        );
        card.addView(link, matchWrap());
        return card;
    }

    /**
     * Each helper returns a new params object, which matters because callers such as pluginCell
     * and topMargin set margins on the result; a shared instance would carry one child's margin to
     * every child using it.
     */
    private static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
    }

    private static LinearLayout.LayoutParams weightedCell() {
        return new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1
        );
    }

    private static LinearLayout.LayoutParams wrapWrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
    }

    /**
     * Equal-weight params with a 9dp left margin, used for the right-hand cell of each grid row.
     */
    private static LinearLayout.LayoutParams gappedCell(Context context) {
        LinearLayout.LayoutParams params = weightedCell();
        params.leftMargin = GlassUi.dp(context, 9);
        return params;
    }

    private static LinearLayout.LayoutParams topMargin(Context context, int dp) {
        LinearLayout.LayoutParams params = matchWrap();
        params.topMargin = GlassUi.dp(context, dp);
        return params;
    }

    /**
     * Immutable description of one grid cell: display text, icon resource, an availability flag
     * that only controls the badge, and the page passed to onOpenSecondary.
     */
    private static final class Plugin {
        final String title;
        final String detail;
        final int iconRes;
        final boolean available;
        final SecondaryPage page;

        Plugin(
                String title,
                String detail,
                int iconRes,
                boolean available,
                SecondaryPage page
        ) {
            this.title = title;
            this.detail = detail;
            this.iconRes = iconRes;
            this.available = available;
            this.page = page;
        }
    }
}
