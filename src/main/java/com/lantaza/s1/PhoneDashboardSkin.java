/*
 * Provides the three phone colour presets and maps between skin ids and selector positions. fromId
 * builds a new immutable skin on each call and falls back to the dark track skin for an unknown or
 * null id. indexOf and idAt convert between ids and positions in IDS. Both fall back to track,
 * which sits at position 0.
 */
package com.lantaza.s1;

import android.graphics.Color;

/**
 * 手机端界面皮肤预设配色 (背景/表面/文字/次要文字/强调/表盘指针)。
 */
final class PhoneDashboardSkin {
    static final String TRACK = "track";
    static final String CLASSIC = "classic";
    static final String HUD = "hud";

    /**
     * IDS and TITLES are parallel arrays: position i in each refers to the same skin, so they must
     * be reordered together.
     */
    static final String[] IDS = { TRACK, CLASSIC, HUD };
    static final String[] TITLES = { "赛道暗色", "经典浅色", "高对比 HUD" };

    final String id;
    final int background;
    final int surface;
    final int text;
    final int muted;
    final int accent;
    /** 表盘指针颜色。 */
    final int dialNeedle;

    private PhoneDashboardSkin(String id, int background, int surface, int text, int muted, int accent, int dialNeedle) {
        this.id = id;
        this.background = background;
        this.surface = surface;
        this.text = text;
        this.muted = muted;
        this.accent = accent;
        this.dialNeedle = dialNeedle;
    }

    static PhoneDashboardSkin fromId(String id) {
        if (CLASSIC.equals(id)) {
            return new PhoneDashboardSkin(CLASSIC, Color.rgb(242, 242, 247), Color.WHITE,
                    Color.rgb(28, 28, 30), Color.rgb(110, 110, 120),
                    Color.rgb(0, 122, 255), Color.rgb(0, 122, 255));
        }
        if (HUD.equals(id)) {
            return new PhoneDashboardSkin(HUD, Color.rgb(0, 0, 0), Color.rgb(12, 18, 12),
                    Color.rgb(80, 255, 120), Color.rgb(40, 160, 80),
                    Color.rgb(80, 255, 120), Color.rgb(255, 220, 0));
        }
        // 默认及未知 id → 赛道暗色
        return new PhoneDashboardSkin(TRACK, GlassUi.BACKGROUND, GlassUi.SURFACE,
                GlassUi.TEXT, GlassUi.MUTED,
                GlassUi.PRIMARY, GlassUi.PRIMARY);
    }

    static int indexOf(String id) {
        // A null or unknown id matches no entry, so the result is 0, the track skin.
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return i;
        return 0;
    }

    static String idAt(int index) {
        // For example, idAt(3) and idAt(-1) both return "track".
        if (index < 0 || index >= IDS.length) return TRACK;
        return IDS[index];
    }
}
