package com.lantaza.s1;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The view kit every page builds with. The colours are not constants: apply() copies the current
 * AppTheme palette into them, and AuroraDrawable and GlassCardDrawable read them at draw time.
 * Views built earlier keep the colours they were built with, so a theme change rebuilds pages.
 */
final class GlassUi {
    // Light palette values until apply() runs.
    static boolean DARK = false;
    static int BG = 0xFFFBFAF7;
    static int BACKGROUND = BG;
    static int BG_TOP = 0xFFFBFAF7;
    static int BG_BOTTOM = 0xFFFBFAF7;
    static int CARD_TOP_RGB = 0x00FFFFFF;
    static int CARD_TOP_ALPHA = 0xFF;
    static int CARD_BOTTOM_ALPHA = 0xFF;
    static int CARD_SHEEN_ALPHA = 0x00;
    static int SURFACE = 0xFFFFFFFF;
    static int SURFACE_STRONG = 0xFFFFFFFF;
    static int FILL = 0xFFF1EEE7;
    static int BORDER = 0xFFE6E2D9;
    static int LINE = BORDER;
    static int SEPARATOR = 0xFFF1EEE7;
    static int TEXT = 0xFF121212;
    static int T1 = TEXT;
    static int MUTED = 0xFF565656;
    static int T2 = MUTED;
    static int T3 = 0xFF9C9C9C;
    static int SPARK = 0xFFD91E12;
    static int ACCENT = 0xFFD91E12;
    static int PRIMARY = ACCENT;
    static int ACCENT_SOFT = 0x13D91E12;
    static int OK = 0xFF565656;
    static int WARN = 0xFFB37400;
    static int BAD = 0xFFD91E12;
    static int[] AURORA_COLORS = {0};
    static float[] AURORA_ALPHAS = {0f};

    // Not in the palette: fixed colours that read on both the light and the dark background.
    static int RED = 0xFFD91E12;
    static int GREEN = 0xFF2E9E5B;
    static int AMBER = 0xFFB37400;
    static int BLUE = 0xFF2F6FD6;
    static int MINT = 0xFF16A085;
    // Dark enough that T3 text stays readable on it in both themes.
    static int DISABLED_FILL = 0xFF262626;
    static int BUTTON_FG = Color.WHITE;

    private GlassUi() {
    }

    /** Copies the current theme's palette into the colours; the start calls it before building pages. */
    static void apply(Context context) {
        AppTheme.Palette p = AppTheme.palette(context);
        DARK = p.dark;
        BG = p.bg;
        BACKGROUND = p.bg;
        BG_TOP = p.bgTop;
        BG_BOTTOM = p.bgBottom;
        CARD_TOP_RGB = p.cardTopRgb;
        CARD_TOP_ALPHA = p.cardTopAlpha;
        CARD_BOTTOM_ALPHA = p.cardBottomAlpha;
        CARD_SHEEN_ALPHA = p.sheenAlpha;
        SURFACE = p.surface;
        SURFACE_STRONG = p.surfaceStrong;
        FILL = p.fill;
        BORDER = p.border;
        LINE = p.border;
        SEPARATOR = p.separator;
        TEXT = p.text;
        T1 = p.text;
        MUTED = p.muted;
        T2 = p.muted;
        T3 = p.t3;
        SPARK = p.spark;
        ACCENT = p.accent;
        PRIMARY = p.accent;
        // Text and icons on the accent stay readable on a light accent too.
        BUTTON_FG = Color.luminance(p.accent) > 0.5f ? p.bg : Color.WHITE;
        ACCENT_SOFT = p.accentSoft;
        OK = p.ok;
        WARN = p.warn;
        BAD = p.bad;
        AURORA_COLORS = p.auroraColors;
        AURORA_ALPHAS = p.auroraAlphas;
    }

    static int dp(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    static LinearLayout.LayoutParams wrapWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    static LinearLayout.LayoutParams topMargin(LinearLayout.LayoutParams params, int px) {
        params.topMargin = px;
        return params;
    }

    static LinearLayout vertical(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    static LinearLayout horizontal(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    static ScrollView scrollPage(Context context) {
        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        return scroll;
    }

    /** Telemetry updates call this every frame: a null view or an unchanged text is skipped. */
    static void setText(TextView view, CharSequence text) {
        if (view == null || TextUtils.equals(view.getText(), text)) {
            return;
        }
        view.setText(text);
    }

    static TextView text(Context context, CharSequence s, float sp, int color) {
        TextView view = new TextView(context);
        view.setText(s);
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }

    static TextView heading(Context context, String s, float sp) {
        TextView view = text(context, s, sp, TEXT);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    static TextView headline(Context context, String s) {
        return heading(context, s, 16);
    }

    static TextView largeTitle(Context context, String s) {
        TextView view = heading(context, s, 26);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    static TextView pageTitle(Context context, String s) {
        TextView view = heading(context, s, 24);
        view.setPadding(0, dp(context, 4), 0, dp(context, 12));
        return view;
    }

    /** A tracked uppercase English eyebrow over the page's title; callers may append lines. */
    static LinearLayout pageHeader(Context context, String eyebrow, String title) {
        LinearLayout header = vertical(context);
        TextView small = text(context, eyebrow, 11, T3);
        small.setAllCaps(true);
        small.setLetterSpacing(0.14f);
        small.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        header.addView(small, matchWrap());
        header.addView(heading(context, title, 28), matchWrap());
        return header;
    }

    static TextView meta(Context context, String s) {
        return text(context, s, 11, T3);
    }

    static TextView valueText(Context context, String s, float sp, int color) {
        TextView view = text(context, s, sp, color);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setSingleLine(true);
        return view;
    }

    static TextView rowLabel(Context context, String s) {
        return text(context, s, 13, TEXT);
    }

    static TextView rowValue(Context context, String s, int color) {
        return text(context, s, 12, color);
    }

    /** Digits for the RPM and Hz readouts and the dial: the bundled condensed face. */
    static Typeface digitalFont(Context context) {
        return EditorialType.anton(context);
    }

    /** A plain button without the platform look; callers style it. */
    static Button button(Context context, String s) {
        Button button = new Button(context);
        button.setText(s);
        button.setAllCaps(false);
        button.setBackground(null);
        button.setStateListAnimator(null);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setGravity(Gravity.CENTER);
        return button;
    }

    static Button ghostButton(Context context, String s) {
        Button button = button(context, s);
        button.setTextColor(TEXT);
        button.setTextSize(13);
        button.setMinHeight(dp(context, 40));
        button.setMinimumHeight(dp(context, 40));
        button.setPadding(dp(context, 14), 0, dp(context, 14), 0);
        button.setBackground(rounded(context, SURFACE, BORDER, 10));
        return button;
    }

    static Button compactGhostButton(Context context, String s) {
        Button button = ghostButton(context, s);
        button.setTextSize(12);
        button.setMinHeight(dp(context, 30));
        button.setMinimumHeight(dp(context, 30));
        button.setPadding(dp(context, 10), 0, dp(context, 10), 0);
        return button;
    }

    static Button filledButton(Context context, String s) {
        Button button = ghostButton(context, s);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{}},
                new int[]{BUTTON_FG, T3}));
        GradientDrawable fill = new GradientDrawable();
        fill.setCornerRadius(dp(context, 10));
        fill.setColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{}},
                new int[]{ACCENT, DISABLED_FILL}));
        button.setBackground(fill);
        return button;
    }

    /** The stroke is drawn only when it is not 0; the radius is in dp. */
    static Drawable rounded(Context context, int fill, int stroke, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radiusDp));
        if (stroke != 0) {
            drawable.setStroke(Math.max(1, dp(context, 1)), stroke);
        }
        return drawable;
    }

    static Drawable glass(Context context, int radiusDp) {
        return new GlassCardDrawable(dp(context, radiusDp), Math.max(1, dp(context, 1)));
    }

    static Drawable aurora(Context context) {
        return new AuroraDrawable();
    }

    static LinearLayout panel(Context context) {
        LinearLayout panel = vertical(context);
        int pad = dp(context, 14);
        panel.setPadding(pad, pad, pad, pad);
        panel.setBackground(glass(context, 6));
        return panel;
    }

    static LinearLayout smallPanel(Context context) {
        LinearLayout panel = vertical(context);
        panel.setBackground(rounded(context, SURFACE, BORDER, 8));
        return panel;
    }

    static ImageView icon(Context context, int drawableRes, int sizeDp, int tint) {
        ImageView icon = new ImageView(context);
        icon.setImageResource(drawableRes);
        icon.setImageTintList(ColorStateList.valueOf(tint));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(context, sizeDp), dp(context, sizeDp)));
        return icon;
    }

    static View iconSlot(Context context, int drawableRes, int tint) {
        return iconTile(context, drawableRes, tint, AppTheme.argb(0x22, tint), 32, 18, 8);
    }

    static View iconBlock(Context context, int drawableRes) {
        return iconTile(context, drawableRes, ACCENT, FILL, 44, 24, 12);
    }

    private static View iconTile(Context context, int drawableRes, int tint, int fill,
                                 int sizeDp, int iconDp, int radiusDp) {
        LinearLayout tile = vertical(context);
        tile.setGravity(Gravity.CENTER);
        tile.setBackground(rounded(context, fill, 0, radiusDp));
        tile.addView(icon(context, drawableRes, iconDp, tint));
        tile.setLayoutParams(new LinearLayout.LayoutParams(dp(context, sizeDp), dp(context, sizeDp)));
        return tile;
    }

    static View divider(Context context) {
        View line = new View(context);
        line.setBackgroundColor(SEPARATOR);
        line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, dp(context, 1))));
        return line;
    }
}
