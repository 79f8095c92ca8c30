/*
 * Defines a fixed table of eighteen cluster themes, each bundling a layout kind, six ARGB colours,
 * ring, tick and typeface styles, a lamps value and a bitmask of feature flags. Callers look a
 * theme up by string id through fromId, indexOf and idAt, and each of these falls back to the
 * first table entry, track, instead of failing. DISPLAY_ORDER, displayIdAt and isLibraryTheme give
 * a separate picker order in which the nine layered themes come first. Instances are immutable and
 * are created only in the private ALL table, and static helpers compute WCAG-style luminance and
 * contrast between colours.
 */
package com.lantaza.s1;

// 仪表外观样式。色值为 ARGB int。
final class ClusterTheme {
    static final int LAYOUT_RING = 0;
    static final int LAYOUT_DUAL = 1;
    static final int LAYOUT_BAR = 2;
    static final int LAYOUT_CAR = 3;
    static final int LAYOUT_HUD = 4;
    static final int LAYOUT_LAYERED = 5;

    /**
     * Values for ringStyle; F1, ANIME, NERV and four of the layered themes use the segmented ring.
     */
    static final int RING_CONTINUOUS = 0;
    static final int RING_SEGMENTED = 1;

    static final int TICKS_NORMAL = 0;
    static final int TICKS_DENSE = 1;
    static final int TICKS_NONE = 2;

    static final int TYPE_DIGITAL = 0;
    static final int TYPE_ROUNDED = 1;

    /**
     * Each flag is a distinct bit, so a theme combines them with bitwise OR and each accessor
     * below tests one bit; for example ANIME's flags are 1 | 2 | 4 | 32 = 39.
     */
    static final int FLAG_ICONS = 1;
    static final int FLAG_FACE = 1 << 1;
    static final int FLAG_DOTS = 1 << 2;
    static final int FLAG_AUTO_ICONS = 1 << 3;
    static final int FLAG_GEAR_STRIP = 1 << 4;
    static final int FLAG_WALL_CELLS = 1 << 5;
    static final int FLAG_MASCOT = 1 << 6;

    /**
     * Ids are the keys compared with equals in fromId, indexOf and isLibraryTheme; they must stay
     * unique because each lookup returns the first match.
     */
    static final String TRACK = "track";
    static final String CAR = "car";
    static final String GT3 = "gt3";
    static final String F1 = "f1";
    static final String RETRO = "retro";
    static final String RALLY = "rally";
    static final String ANIME = "anime";
    static final String WHALE = "whale";
    static final String NERV = "nerv";
    static final String LAYERED_JDM = "layered_jdm";
    static final String LAYERED_TURBO = "layered_turbo";
    static final String LAYERED_RALLY = "layered_rally";
    static final String LAYERED_NEON = "layered_neon";
    static final String LAYERED_EVA_00 = "layered_eva00";
    static final String LAYERED_EVA_02 = "layered_eva02";
    static final String LAYERED_RONOVA = "layered_ronova";
    static final String LAYERED_GUNDAM = "layered_gundam";
    static final String LAYERED_ZELDA = "layered_zelda";

    /**
     * Listed in the same order as ALL, so IDS[i] equals ALL[i].id; TITLES and NOTES share that
     * order and ALL reads them by the same index, so a new theme has to go into all four at the
     * same position.
     */
    static final String[] IDS = {
            TRACK, CAR, GT3, F1, RETRO, RALLY, ANIME, WHALE, NERV,
            LAYERED_JDM, LAYERED_TURBO, LAYERED_RALLY, LAYERED_NEON,
            LAYERED_EVA_00, LAYERED_EVA_02, LAYERED_RONOVA, LAYERED_GUNDAM, LAYERED_ZELDA
    };

    static final String[] TITLES = {
            "赛道暗色", "整车视图", "GT3 原型", "F1 座舱",
            "机械复古", "拉力极简", "二次元", "深海鲸歌", "机甲 HUD",
            "午夜 JDM", "涡轮工坊", "泥浪拉力", "霓虹电驭",
            "EVA 零号", "EVA 贰号", "死之执政", "高达整备",
            "森林勇者"
    };

    static final String[] NOTES = {
            "细弧、九条刻度、红区只在末段。默认，也是最好读的一套",
            "两条弧夹住中间那辆车，四轮胎压贴在轮子旁边",
            "左右两个圆表，中央只留车速与挡位",
            "顶部 LED 灯带 + 分段转速条，挡位比车速大",
            "密集刻度与指针，像一块真机械表",
            "去掉刻度只留一个环，数字放到最大",
            "分段环、会变脸的表情、数据墙小格",
            "一条会随转速摆尾喷水的鲸鱼，蓝白配色",
            "反色块、细线分隔、粗体紧排，像机载显示器",
            "街车斜切、湾岸贴纸与粗体速度字",
            "涡轮圆窗、同心刻度与工程等宽数字",
            "泥尘拉力照片与路书号码牌",
            "机车夜景、斜切 HUD 与青色转速段",
            "紫绿同步率与 EVA 角色叠层（非商业）",
            "橙红出击与镜像角色构图（非商业）",
            "黑红赤羽与幻想衬线大数字（非商业）",
            "横滨高达、蓝黄整备框与机械读数（非商业）",
            "森林人物在左，全部仪表数据集中在右（非商业）"
    };

    // 展示顺序，元素为 ALL 的下标；前 9 项视为主题库主题。
    static final int[] DISPLAY_ORDER = {
            9, 10, 11, 12, 13, 14, 15, 16, 17,
            0, 1, 2, 3, 4, 5, 6, 7, 8
    };

    /**
     * Equals 18, the size of ALL, because DISPLAY_ORDER names every table index exactly once.
     */
    static int displayCount() { return DISPLAY_ORDER.length; }

    /**
     * Maps a picker position to an id through DISPLAY_ORDER; an out-of-range position yields the
     * first displayed theme (DISPLAY_ORDER[0] is 9, so layered_jdm), not the track default that
     * fromId and idAt use.
     */
    static String displayIdAt(int index) {
        if (index < 0 || index >= DISPLAY_ORDER.length) return idAt(DISPLAY_ORDER[0]);
        return idAt(DISPLAY_ORDER[index]);
    }

    /**
     * Checks only the first nine picker positions, which with the current DISPLAY_ORDER are table
     * indices 9 to 17, so this is true for exactly the nine layered_* ids and false for the
     * classic ones and for null, since equals(null) is false.
     */
    static boolean isLibraryTheme(String id) {
        for (int i = 0; i < 9 && i < DISPLAY_ORDER.length; i++) {
            if (displayIdAt(i).equals(id)) return true;
        }
        return false;
    }

    /**
     * id, title and note come from the parallel arrays; layout, ringStyle, ticks and typeface hold
     * values from the matching constant groups above.
     */
    final String id;
    final String title;
    final String note;
    final int layout;
    /**
     * Colours are packed ARGB ints; every table entry uses full alpha 0xFF, and the luminance
     * helpers ignore the alpha byte.
     */
    final int background;
    final int surface;
    final int text;
    final int muted;
    final int accent;
    final int warning;
    final int ringStyle;
    final int ticks;
    final int typeface;
    final int lamps;
    /**
     * Bitmask of FLAG_* bits, read through the accessors below.
     */
    final int flags;

    /**
     * Private, so the ALL table is the only source of instances and lookups hand out the same
     * shared objects.
     */
    private ClusterTheme(String id, String title, String note, int layout,
                         int background, int surface, int text, int muted,
                         int accent, int warning, int ringStyle, int ticks,
                         int typeface, int lamps, int flags) {
        this.id = id;
        this.title = title;
        this.note = note;
        this.layout = layout;
        this.background = background;
        this.surface = surface;
        this.text = text;
        this.muted = muted;
        this.accent = accent;
        this.warning = warning;
        this.ringStyle = ringStyle;
        this.ticks = ticks;
        this.typeface = typeface;
        this.lamps = lamps;
        this.flags = flags;
    }

    boolean icons() { return (flags & FLAG_ICONS) != 0; }
    boolean face() { return (flags & FLAG_FACE) != 0; }
    boolean lampDots() { return (flags & FLAG_DOTS) != 0; }
    boolean autoIcons() { return (flags & FLAG_AUTO_ICONS) != 0; }
    boolean gearStrip() { return (flags & FLAG_GEAR_STRIP) != 0; }
    boolean wallCells() { return (flags & FLAG_WALL_CELLS) != 0; }
    boolean mascot() { return (flags & FLAG_MASCOT) != 0; }
    /**
     * With the current table, anyMascot is true only for ANIME (face) and WHALE (mascot), and
     * anyIcons for CAR, ANIME, WHALE and NERV.
     */
    boolean anyMascot() { return face() || mascot(); }
    boolean anyIcons() { return icons() || autoIcons(); }

    // 按 id 取主题；未知/缺失落回默认（赛道暗色）。
    static ClusterTheme fromId(String id) {
        // Linear scan over the 18 entries; a null or unknown id never matches because equals is
        // called on the stored id, so it falls through to ALL[0].
        for (ClusterTheme theme : ALL) {
            if (theme.id.equals(id)) return theme;
        }
        return ALL[0];
    }

    /**
     * Returns 0 for an unknown id, the same value as a real match on track, so the result alone
     * does not tell whether the id was found.
     */
    static int indexOf(String id) {
        for (int i = 0; i < ALL.length; i++) {
            if (ALL[i].id.equals(id)) return i;
        }
        return 0;
    }

    /**
     * Range-checked reverse of indexOf: any index outside 0..17 maps to TRACK, so idAt(18) and
     * idAt(-1) both give track.
     */
    static String idAt(int index) {
        return (index >= 0 && index < ALL.length) ? ALL[index].id : TRACK;
    }

    // 进度条色：重点色与警戒色相同时改用文字色，避免非警戒态也显示成警戒色。
    int barTint() { return accent == warning ? text : accent; }

    /**
     * Computes WCAG relative luminance from the RGB bytes, shifting each channel into the low byte
     * and letting channel mask it, so alpha never counts; pure white gives 0.2126 + 0.7152 +
     * 0.0722 = 1.0 and black gives 0.
     */
    static double relativeLuminance(int color) {
        return 0.2126 * channel(color >> 16)
                + 0.7152 * channel(color >> 8)
                + 0.0722 * channel(color);
    }

    /**
     * Converts one sRGB byte to linear light: bytes 0 to 10 fall at or below 0.03928 and are
     * divided by 12.92, larger ones use the 2.4 power curve; masking with 0xFF discards the sign
     * bits left by the arithmetic shift.
     */
    private static double channel(int value) {
        double c = (value & 0xFF) / 255.0;
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    // WCAG 对比度比值。
    static double contrast(int a, int b) {
        // The 0.05 offset keeps the ratio finite for black and bounds it to 1..21; max and min
        // make argument order irrelevant, so contrast(white, black) and contrast(black, white) are
        // both 1.05 / 0.05 = 21.
        double last = relativeLuminance(a);
        double current = relativeLuminance(b);
        return (Math.max(last, current) + 0.05) / (Math.min(last, current) + 0.05);
    }

    /**
     * Must stay declared after TITLES and NOTES: static fields initialise in text order, and these
     * constructors read TITLES[i] and NOTES[i], which would still be null if ALL came first.
     * ALL[0] is the fallback for fromId, indexOf and idAt; its accent and warning are the same
     * red, so its barTint is the text white.
     */
    private static final ClusterTheme[] ALL = {
            new ClusterTheme(TRACK, TITLES[0], NOTES[0],
                    LAYOUT_RING, 0xFF000000, 0xFF0E0E10, 0xFFFFFFFF, 0xFF8A8A8E,
                    0xFFFF3B30, 0xFFFF3B30, RING_CONTINUOUS, TICKS_NORMAL,
                    TYPE_DIGITAL, 0, 0),

            new ClusterTheme(CAR, TITLES[1], NOTES[1],
                    LAYOUT_CAR, 0xFF07080A, 0xFF101216, 0xFFF5F7FA, 0xFF7E8794,
                    0xFFFF8A3D, 0xFFFF3B30, RING_CONTINUOUS, TICKS_NORMAL,
                    TYPE_DIGITAL, 16, FLAG_ICONS | FLAG_AUTO_ICONS | FLAG_GEAR_STRIP),

            new ClusterTheme(GT3, TITLES[2], NOTES[2],
                    LAYOUT_DUAL, 0xFF05070A, 0xFF0B1016, 0xFFF2F7FA, 0xFF6F8494,
                    0xFF2FD6C6, 0xFFFF3B30, RING_CONTINUOUS, TICKS_NORMAL,
                    TYPE_DIGITAL, 0, 0),

            new ClusterTheme(F1, TITLES[3], NOTES[3],
                    LAYOUT_BAR, 0xFF08090B, 0xFF111317, 0xFFFFFFFF, 0xFF7E8492,
                    0xFFC8FF3C, 0xFFFF2D2D, RING_SEGMENTED, TICKS_NORMAL,
                    TYPE_DIGITAL, 0, 0),

            new ClusterTheme(RETRO, TITLES[4], NOTES[4],
                    LAYOUT_DUAL, 0xFF0E0C09, 0xFF17130D, 0xFFF0E3C4, 0xFF9A8B6C,
                    0xFFE8A33D, 0xFFD2724A, RING_CONTINUOUS, TICKS_DENSE,
                    TYPE_DIGITAL, -1, 0),

            new ClusterTheme(RALLY, TITLES[5], NOTES[5],
                    LAYOUT_RING, 0xFF0A0A0A, 0xFF141414, 0xFFFAFAFA, 0xFF8E8E8E,
                    0xFFFF7A1A, 0xFFFF3B30, RING_CONTINUOUS, TICKS_NONE,
                    TYPE_DIGITAL, 12, 0),

            new ClusterTheme(ANIME, TITLES[6], NOTES[6],
                    LAYOUT_RING, 0xFF140A1E, 0xFF221334, 0xFFFFF0FA, 0xFFB79BD0,
                    0xFFFF5C9E, 0xFFFF5252, RING_SEGMENTED, TICKS_NORMAL,
                    TYPE_ROUNDED, 0, FLAG_ICONS | FLAG_FACE | FLAG_DOTS | FLAG_WALL_CELLS),

            new ClusterTheme(WHALE, TITLES[7], NOTES[7],
                    LAYOUT_RING, 0xFF04060F, 0xFF0B1226, 0xFFEAF0FF, 0xFF8FA2CE,
                    0xFF4D6BFE, 0xFFFF3B30, RING_CONTINUOUS, TICKS_NORMAL,
                    TYPE_ROUNDED, 12, FLAG_ICONS | FLAG_DOTS | FLAG_MASCOT),

            new ClusterTheme(NERV, TITLES[8], NOTES[8],
                    LAYOUT_HUD, 0xFF080B18, 0xFF11162B, 0xFFF7F9FF, 0xFF8C97B8,
                    0xFFFF7A1A, 0xFFFF3B30, RING_SEGMENTED, TICKS_NORMAL,
                    TYPE_DIGITAL, 16, FLAG_AUTO_ICONS | FLAG_GEAR_STRIP),

            new ClusterTheme(LAYERED_JDM, TITLES[9], NOTES[9],
                    LAYOUT_LAYERED, 0xFF08090D, 0xFF101116, 0xFFF7F4E8, 0xFFA7A9AF,
                    0xFFF2D34C, 0xFFFF4C4C, RING_CONTINUOUS, TICKS_NONE,
                    TYPE_DIGITAL, -1, 0),

            new ClusterTheme(LAYERED_TURBO, TITLES[10], NOTES[10],
                    LAYOUT_LAYERED, 0xFF100D0C, 0xFF171311, 0xFFEEE9DF, 0xFFA7A09A,
                    0xFFF1974E, 0xFFFF4C4C, RING_CONTINUOUS, TICKS_DENSE,
                    TYPE_DIGITAL, -1, 0),

            new ClusterTheme(LAYERED_RALLY, TITLES[11], NOTES[11],
                    LAYOUT_LAYERED, 0xFF15110B, 0xFF17130E, 0xFFF3E7C6, 0xFFD2C5A5,
                    0xFFFFD05C, 0xFFFF4C4C, RING_SEGMENTED, TICKS_NONE,
                    TYPE_DIGITAL, -1, 0),

            new ClusterTheme(LAYERED_NEON, TITLES[12], NOTES[12],
                    LAYOUT_LAYERED, 0xFF090A1A, 0xFF12132B, 0xFFE9FCFF, 0xFFA6A4C8,
                    0xFF6FF4F0, 0xFFFF4C4C, RING_SEGMENTED, TICKS_NONE,
                    TYPE_DIGITAL, -1, 0),

            new ClusterTheme(LAYERED_EVA_00, TITLES[13], NOTES[13],
                    LAYOUT_LAYERED, 0xFF0D0818, 0xFF140D21, 0xFFEFF5E7, 0xFFB2A8CB,
                    0xFFA9F24D, 0xFFFF4C4C, RING_SEGMENTED, TICKS_NONE,
                    TYPE_DIGITAL, -1, 0),

            new ClusterTheme(LAYERED_EVA_02, TITLES[14], NOTES[14],
                    LAYOUT_LAYERED, 0xFF15080C, 0xFF210C12, 0xFFFFF0E8, 0xFFC5A5A4,
                    0xFFFF704F, 0xFFFF4C4C, RING_SEGMENTED, TICKS_NONE,
                    TYPE_DIGITAL, -1, 0),

            new ClusterTheme(LAYERED_RONOVA, TITLES[15], NOTES[15],
                    LAYOUT_LAYERED, 0xFF0E070B, 0xFF190A10, 0xFFF7EDF0, 0xFFC0A7B2,
                    0xFFF03556, 0xFFFF3B30, RING_CONTINUOUS, TICKS_NONE,
                    TYPE_DIGITAL, -1, 0),

            new ClusterTheme(LAYERED_GUNDAM, TITLES[16], NOTES[16],
                    LAYOUT_LAYERED, 0xFF080E1B, 0xFF0E1728, 0xFFEFF2F4, 0xFFB0B6C8,
                    0xFFFFD949, 0xFFFF4C4C, RING_CONTINUOUS, TICKS_DENSE,
                    TYPE_DIGITAL, -1, 0),

            new ClusterTheme(LAYERED_ZELDA, TITLES[17], NOTES[17],
                    LAYOUT_LAYERED, 0xFF07150F, 0xFF0C1C13, 0xFFEFF0CF, 0xFFC1C9AD,
                    0xFFD8D78A, 0xFFFF4C4C, RING_CONTINUOUS, TICKS_NONE,
                    TYPE_DIGITAL, -1, 0)
    };
}
