/*
 * Defines the five bottom tabs in display order, each with a title and an icon resource; only AI
 * reports itself as highlighted.
 */
package com.lantaza.s1;

enum AppTab {
    DASHBOARD("仪表", R.drawable.ic_tab_dashboard),
    ECOSYSTEM("生态", R.drawable.ic_tab_ecosystem),
    AI("AI", R.drawable.ic_tab_ai_outline),
    TOOLBOX("百宝箱", R.drawable.ic_tab_toolbox),
    MINE("我的", R.drawable.ic_tab_mine);

    final String title;
    final int iconRes;

    AppTab(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }

    boolean isHighlighted() {
        return this == AI;
    }
}
