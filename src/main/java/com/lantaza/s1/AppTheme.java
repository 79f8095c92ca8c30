/*
 * Holds the theme mode and accent as process-wide static state, read from and written to the
 * ui_theme preferences, and turns them into a Palette of colours. Until load or set runs, mode()
 * reports MODE_SYSTEM and accent() reports index 0. palette first resolves Follow System against
 * the current night-mode configuration, then builds a dark or light palette around the accent
 * colour. Stored and passed indices are clamped to the title arrays, so a bad value never indexes
 * out of range.
 */
package com.lantaza.s1;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;

/**
 * Theme model: the theme mode (Follow System / Dark / Light) and the Accent color.
 */
final class AppTheme {
    static final int MODE_SYSTEM = 0;
    static final int MODE_DARK = 1;
    static final int MODE_LIGHT = 2;

    static final int ACCENT_MINT = 0;
    static final int ACCENT_BLUE = 1;
    static final int ACCENT_AMBER = 2;

    /**
     * Indexed by the MODE_ constants; the array's length also sets the upper bound used when
     * clamping stored or passed modes.
     */
    static final String[] MODE_TITLES = {"跟随系统", "深色 · 液态玻璃", "浅色 · 清新"};
    /**
     * Indexed by the ACCENT_ constants, so index 0 is shown with the first title and drawn with
     * the default case of accentColor.
     */
    static final String[] ACCENT_TITLES = {"赛车红", "深红", "墨黑"};

    private static final String PREFS = "ui_theme";
    private static final String KEY_MODE = "mode";
    private static final String KEY_ACCENT = "accent";

    /**
     * Static, so every screen in the process reads the same selection until load or set changes
     * it.
     */
    private static int mode = MODE_SYSTEM;
    private static int accent = ACCENT_MINT;
    private static boolean loaded;

    private AppTheme() {
    }

    static void load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // An out-of-range stored value is clamped: a saved mode of 7 becomes 2 (light), and -1
        // becomes 0.
        mode = clamp(prefs.getInt(KEY_MODE, MODE_SYSTEM), MODE_SYSTEM, MODE_TITLES.length - 1);
        accent = clamp(prefs.getInt(KEY_ACCENT, ACCENT_MINT), ACCENT_MINT, ACCENT_TITLES.length - 1);
        loaded = true;
    }

    static void set(Context context, int themeMode, int themeAccent) {
        mode = clamp(themeMode, MODE_SYSTEM, MODE_TITLES.length - 1);
        accent = clamp(themeAccent, ACCENT_MINT, ACCENT_TITLES.length - 1);
        loaded = true;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(KEY_MODE, mode)
                .putInt(KEY_ACCENT, accent)
                .apply();
    }

    /**
     * Before load or set has run this returns MODE_SYSTEM; resolvedMode reads the field directly
     * and skips this check.
     */
    static int mode() {
        if (!loaded) {
            mode = MODE_SYSTEM;
        }
        return mode;
    }

    static int accent() {
        return accent;
    }

    static boolean isDark(Context context) {
        return resolvedMode(context) == MODE_DARK;
    }

    /**
     * Never returns MODE_SYSTEM, because Follow System becomes dark when the configuration's night
     * bits say yes and light otherwise, so summary never shows the first mode title.
     */
    static int resolvedMode(Context context) {
        if (mode != MODE_SYSTEM) {
            return mode;
        }
        boolean systemDark = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        return systemDark ? MODE_DARK : MODE_LIGHT;
    }

    static String summary(Context context) {
        return MODE_TITLES[resolvedMode(context)] + " · " + ACCENT_TITLES[accent];
    }

    static Palette palette(Context context) {
        int accentColor = accentColor();
        return isDark(context) ? darkPalette(accentColor, context) : lightPalette(accentColor, context);
    }

    private static Palette darkPalette(int accentColor, Context context) {
        Palette p = new Palette();
        p.dark = true;
        p.bg = 0xFF0E0E0E;
        p.bgTop = 0xFF0E0E0E;
        p.bgBottom = 0xFF121212;

        // Opaque card: cardTopRgb at full alpha, no sheen.
        p.cardTopRgb = 0x00161616;
        p.cardTopAlpha = 0xFF;
        p.cardBottomAlpha = 0xFF;
        p.sheenAlpha = 0x00;

        p.surface = 0xFF161616;
        p.surfaceStrong = 0xFF1D1D1D;
        p.fill = 0xFF1A1A1A;
        p.border = 0xFF2A2A2A;
        p.separator = 0xFF1F1F1F;
        p.popupBg = 0xFF161616;

        p.text = 0xFFF2F2F2;
        p.muted = 0xFF9C9C9C;
        p.t3 = 0xFF6E6E6E;

        p.spark = 0xFFD91E12;
        // 墨黑 would vanish on this background, so the dark theme inks it light.
        p.accent = accent == ACCENT_AMBER ? 0xFFE0E0E0 : accentColor;
        // 0x26 is 38 of 255, about 15% opacity of the dark accent; the light palette uses 0x13,
        // about 7%.
        p.accentSoft = argb(0x26, p.accent);
        p.ringStart = 0xFFF0806F;
        p.ringMid = 0xFFE43728;
        p.ringEnd = 0xFFC4150A;

        p.ok = 0xFF9C9C9C;
        p.warn = 0xFFB37400;
        p.bad = 0xFFE43728;

        // A single transparent aurora entry.
        p.auroraColors = new int[]{0};
        p.auroraAlphas = new float[]{0f};
        return p;
    }

    private static Palette lightPalette(int accentColor, Context context) {
        Palette p = new Palette();
        p.dark = false;
        p.bg = 0xFFFBFAF7;
        p.bgTop = 0xFFFBFAF7;
        p.bgBottom = 0xFFFBFAF7;

        // Opaque white card, no sheen.
        p.cardTopRgb = 0x00FFFFFF;
        p.cardTopAlpha = 0xFF;
        p.cardBottomAlpha = 0xFF;
        p.sheenAlpha = 0x00;

        p.surface = 0xFFFFFFFF;
        p.surfaceStrong = 0xFFFFFFFF;
        p.fill = 0xFFF1EEE7;
        p.border = 0xFFE6E2D9;
        p.separator = 0xFFF1EEE7;
        p.popupBg = 0xFFFFFFFF;

        p.text = 0xFF121212;
        p.muted = 0xFF565656;
        p.t3 = 0xFF9C9C9C;

        p.spark = 0xFFD91E12;
        p.accent = accentColor;
        p.accentSoft = argb(0x13, accentColor);
        p.ringStart = 0xFFF0806F;
        p.ringMid = 0xFFE43728;
        p.ringEnd = 0xFFC4150A;

        p.ok = 0xFF565656;
        p.warn = 0xFFB37400;
        p.bad = 0xFFD91E12;

        // A single transparent aurora entry.
        p.auroraColors = new int[]{0};
        p.auroraAlphas = new float[]{0f};
        return p;
    }

    /**
     * Maps the accent index to an opaque colour; any value outside the three cases gets the same
     * colour as index 0.
     */
    private static int accentColor() {
        switch (accent) {
            case ACCENT_BLUE:
                return 0xFFC8150B;
            case ACCENT_AMBER:
                return 0xFF121212;
            case ACCENT_MINT:
            default:
                return 0xFFD91E12;
        }
    }

    /**
     * Keeps the RGB of color and replaces only its alpha, e.g. argb(0x26, 0xFFD91E12) gives
     * 0x26D91E12.
     */
    static int argb(int alpha, int color) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Mixes each channel linearly, with amount clamped to 0..1, and always returns an opaque
     * colour because Color.rgb drops both inputs' alpha. Example: 0xFF000000 to 0xFFFFFFFF at 0.5
     * gives 127.5 per channel, rounded to 128, so 0xFF808080.
     */
    static int blend(int from, int to, float amount) {
        float clamped = Math.max(0f, Math.min(1f, amount));
        int r = Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * clamped);
        int g = Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * clamped);
        int b = Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * clamped);
        return Color.rgb(r, g, b);
    }

    private static int clamp(int value, int minValue, int maxValue) {
        if (value < minValue) {
            return minValue;
        }
        if (value > maxValue) {
            return maxValue;
        }
        return value;
    }

    /**
     * Mutable set of colours filled by darkPalette or lightPalette; each palette() call builds a
     * new instance.
     */
    static final class Palette {
        boolean dark;
        int bg;
        int bgTop;
        int bgBottom;
        // Card colour and alphas.
        int cardTopRgb;
        /**
         * cardTopRgb is stored with a zero alpha byte, and these fields hold the card alphas
         * separately.
         */
        int cardTopAlpha;
        int cardBottomAlpha;
        int sheenAlpha;

        int surface;
        int surfaceStrong;
        int fill;
        int border;
        int separator;
        int popupBg;

        int text;
        int muted;
        int t3;
        int spark;
        int accent;
        int accentSoft;
        int ringStart;
        int ringMid;
        int ringEnd;
        int ok;
        int warn;
        int bad;
        // Aurora blob colours and alphas.
        int[] auroraColors;
        float[] auroraAlphas;
    }
}
