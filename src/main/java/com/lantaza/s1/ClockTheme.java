/*
 * Models a clock face theme for three renderers and converts it to and from a versioned JSON form.
 * The catalog factories take a theme id, colors and font style, add fixed layout and content
 * objects, and derive the analog palette from a background color. fromJson rejects any document
 * whose versions, request id, renderer, layout id, colors or required fields do not match. It then
 * rebuilds the analog palette, so stored colors must agree with what the derivation yields.
 * Layout, content and colors are deep-copied by serializing and reparsing whenever they enter or
 * leave an instance.
 */
package com.lantaza.s1;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Built only through the static factories and fromJson, since the constructor is private.
 */
final class ClockTheme {
    /**
     * fromJson accepts only this exact value, so a theme stored under any other value fails to
     * load.
     */
    static final int THEME_ABI_VERSION = 0x0001_0001;
    /**
     * Must also match exactly on import.
     */
    static final int SCHEMA_VERSION = 2;

    static final String CLASSIC = "classic";
    static final String ROMAN = "roman";
    static final String NEON = "neon";
    static final String ROMAN_NUMERAL_MODE_SOLID = "solid";
    static final String ROMAN_NUMERAL_MODE_RAINBOW = "rainbow";
    static final String FONT_STYLE_REGULAR = "regular";
    static final String FONT_STYLE_ITALIC = "italic";

    final int schemaVersion;
    final int themeAbiVersion;
    final String requestId;
    final long revision;
    final String themeId;
    final String renderer;
    final String fontStyle;
    /**
     * The three JSON members are private and never handed out directly; toJson and
     * withFreshRequestId pass copies.
     */
    private final JSONObject layout;
    private final JSONObject content;
    private final JSONObject colors;

    private ClockTheme(int schemaVersion, int themeAbiVersion, String requestId, long revision,
            String themeId, String renderer, String fontStyle, JSONObject layout, JSONObject content, JSONObject colors) {
        this.schemaVersion = schemaVersion;
        this.themeAbiVersion = themeAbiVersion;
        this.requestId = requestId;
        this.revision = revision;
        this.themeId = themeId;
        this.renderer = renderer;
        // Anything other than italic becomes regular here, in any case and with surrounding
        // spaces, even when a caller skipped validation.
        this.fontStyle = normalizeFontStyle(fontStyle);
        this.layout = layout;
        this.content = content;
        this.colors = colors;
    }

    /**
     * Classic face with a light background, black numerals and regular font at revision 1.
     */
    static ClockTheme defaultTheme() {
        return catalog(CLASSIC, "#EFF3F8", "#000000", FONT_STYLE_REGULAR, 1L);
    }

    /** Builds a theme from one background color, using a contrasting foreground. */
    static ClockTheme catalog(String themeId, String visibleColor, long revision) {
        // An invalid or null color falls back to #1A1D21 first, so contrastingForeground always
        // gets a parseable value; #EFF3F8 yields black text.
        String background = normalizeColor(visibleColor);
        return catalog(themeId, background, contrastingForeground(background), FONT_STYLE_REGULAR, revision);
    }

    /**
     * The foreground is passed on unnormalized; analogColors normalizes it, while the neon branch
     * ignores both colors.
     */
    static ClockTheme catalog(String themeId, String backgroundColor, String foregroundColor, long revision) {
        String background = normalizeColor(backgroundColor);
        return catalog(themeId, background, foregroundColor, FONT_STYLE_REGULAR, revision);
    }

    static ClockTheme catalog(String themeId, String backgroundColor, String foregroundColor, String fontStyle,
            long revision) {
        // Null, blank or unknown ids all become classic, so this factory never fails on the id.
        String normalizedThemeId = normalizeThemeId(themeId);
        // Revisions below one are raised to one, e.g. 0 or -5 become 1, because fromJson rejects
        // revision < 1.
        long safeRevision = Math.max(1L, revision);
        String safeFontStyle = normalizeFontStyle(fontStyle);
        try {
            // Only the neon branch fills this object; the other two branches replace it with a
            // derived analog palette.
            JSONObject colors = new JSONObject();
            if (ROMAN.equals(normalizedThemeId)) {
                colors = analogColors(backgroundColor, foregroundColor, true);
                return new ClockTheme(SCHEMA_VERSION, THEME_ABI_VERSION, requestId(), safeRevision,
                        ROMAN, "analog", safeFontStyle, romanLayout(), romanContent(), colors);
            } else if (NEON.equals(normalizedThemeId)) {
                // Neon uses a fixed palette and ignores the background and foreground arguments.
                colors.put("background", "#000000")
                        .put("primary", "#FF3030")
                        .put("bright", "#FF4040")
                        .put("dim", "#B82020")
                        .put("faint", "#3A0A0A");
                return new ClockTheme(SCHEMA_VERSION, THEME_ABI_VERSION, requestId(), safeRevision,
                        NEON, "neon", safeFontStyle, neonLayout(), neonContent(), colors);
            } else {
                colors = analogColors(backgroundColor, foregroundColor, false);
                return new ClockTheme(SCHEMA_VERSION, THEME_ABI_VERSION, requestId(), safeRevision,
                        CLASSIC, "builtin", safeFontStyle, new JSONObject().put("id", "classic_v1"), new JSONObject(), colors);
            }
        } catch (Exception e) {
            // The JSON builders can throw, and any such failure is rethrown unchecked, so callers
            // of catalog handle no checked exception.
            throw new IllegalStateException("无法创建时钟主题", e);
        }
    }

    /**
     * Keeps every value except the request id, which gets a new random UUID. The three JSON
     * objects are copied, so the two instances share no mutable state.
     */
    ClockTheme withFreshRequestId() {
        return new ClockTheme(schemaVersion, themeAbiVersion, requestId(), revision, themeId,
                renderer, fontStyle, copyObject(layout), copyObject(content), copyObject(colors));
    }

    /**
     * Returns an empty string when the key is absent, e.g. "numeral" on a neon theme.
     */
    String color(String key) {
        return colors.optString(key, "");
    }

    /**
     * Absent or unknown modes read as solid; only rainbow, in any case, is returned as rainbow.
     */
    String romanNumeralMode() {
        return normalizeRomanNumeralMode(colors.optString("numeral_mode", ROMAN_NUMERAL_MODE_SOLID));
    }

    /**
     * Writes the same keys fromJson reads, with copies of the JSON members, so the caller can edit
     * the result without touching this theme.
     */
    JSONObject toJson() {
        try {
            return new JSONObject()
                    .put("schema_version", schemaVersion)
                    .put("theme_abi_version", themeAbiVersion)
                    .put("request_id", requestId)
                    .put("revision", revision)
                    .put("theme_id", themeId)
                    .put("font_style", fontStyle)
                    .put("renderer", renderer)
                    .put("layout", copyObject(layout))
                    .put("content", copyObject(content))
                    .put("colors", copyObject(colors));
        } catch (Exception e) {
            throw new IllegalStateException("无法编码时钟主题", e);
        }
    }

    /**
     * Validation runs in a fixed order: common fields, then renderer and layout id, then per-theme
     * colors, then required layout and content fields. The first failure throws IOException.
     */
    static ClockTheme fromJson(JSONObject root) throws IOException {
        if (root == null) throw new IOException("时钟主题不能为空");
        // Missing numbers read as -1, which the check below rejects.
        int schemaVersion = root.optInt("schema_version", -1);
        int abiVersion = root.optInt("theme_abi_version", -1);
        long revision = root.optLong("revision", -1L);
        String requestId = root.optString("request_id", "").trim();
        // Lowercased, so "ROMAN" and " roman " load as roman; unlike catalog, an unknown id is not
        // turned into classic.
        String themeId = root.optString("theme_id", "").trim().toLowerCase(Locale.US);
        // A missing font_style defaults to regular, but a present unknown value throws instead of
        // being normalized as the constructor would.
        String fontStyle = root.optString("font_style", FONT_STYLE_REGULAR).trim().toLowerCase(Locale.US);
        if (!isFontStyle(fontStyle)) throw new IOException("时钟字体样式无效");
        String renderer = root.optString("renderer", "").trim();
        JSONObject layout = root.optJSONObject("layout");
        JSONObject content = root.optJSONObject("content");
        JSONObject colors = root.optJSONObject("colors");

        // The request id must be 1 to 36 letters, digits, hyphens or underscores; a generated UUID
        // string is exactly 36 characters.
        if (schemaVersion != SCHEMA_VERSION || abiVersion != THEME_ABI_VERSION || revision < 1L
                || requestId.isEmpty() || !isValidRequestId(requestId) || layout == null || content == null || colors == null) {
            throw new IOException("时钟主题公共字段无效");
        }
        // Unknown ids map to the neon expectations here. They pass this check only with a neon
        // renderer and layout, and the final else below then rejects them.
        String expectedRenderer = CLASSIC.equals(themeId) ? "builtin"
                : ROMAN.equals(themeId) ? "analog" : "neon";
        String expectedLayoutId = CLASSIC.equals(themeId) ? "classic_v1"
                : ROMAN.equals(themeId) ? "analog_v1" : "neon_v1";
        if (!expectedRenderer.equals(renderer) || !expectedLayoutId.equals(layout.optString("id", ""))) {
            throw new IOException("时钟主题渲染器或布局无效");
        }
        final JSONObject palette;
        if (ROMAN.equals(themeId)) {
            requireColors(colors, "background", "tick_minor", "tick_major", "numeral", "hour_hand",
                    "minute_hand", "second_hand", "sync_text");
            // A missing numeral_mode counts as solid. The checked mode is carried into the palette
            // that is rebuilt below.
            String numeralMode = colors.optString("numeral_mode", ROMAN_NUMERAL_MODE_SOLID);
            if (!isRomanNumeralMode(numeralMode)) {
                throw new IOException("罗马数字颜色模式无效");
            }
            // Rebuilds all eight analog keys from background and numeral; #F7F9FC is the
            // background accepted as the roman legacy value.
            palette = normalizeAnalogColors(colors, "#F7F9FC", true);
            try {
                // analogColors always writes solid, so the checked stored mode replaces it here.
                palette.put("numeral_mode", numeralMode);
            } catch (Exception e) {
                throw new IOException("无法生成表盘颜色", e);
            }
        } else if (NEON.equals(themeId)) {
            requireColors(colors, "background", "primary", "bright", "dim", "faint");
            // Neon colors need only be valid hex codes; they are neither derived nor limited to
            // the palette.
            palette = copyObject(colors);
        } else if (CLASSIC.equals(themeId)) {
            requireColors(colors, "background", "tick_minor", "tick_major", "numeral", "hour_hand",
                    "minute_hand", "second_hand", "sync_text");
            // #05070A is the background accepted as the classic legacy value.
            palette = normalizeAnalogColors(colors, "#05070A", false);
        } else {
            throw new IOException("不支持的时钟主题");
        }
        // Runs after the palette step, so color errors are reported before missing layout fields.
        requirePackage(themeId, layout, content);
        // Stores the rebuilt palette, not the input colors, and copies layout and content so later
        // edits to root do not reach the theme.
        return new ClockTheme(schemaVersion, abiVersion, requestId, revision, themeId, renderer,
                fontStyle, copyObject(layout), copyObject(content), palette);
    }

    /**
     * Accepts '#' followed by exactly six hex digits in either case: "#1a1D21" passes, while
     * "#FFF" and "1A1D21A" fail.
     */
    static boolean isHexColor(String value) {
        if (value == null || value.length() != 7 || value.charAt(0) != '#') return false;
        for (int index = 1; index < value.length(); index++) {
            char character = value.charAt(index);
            boolean digit = character >= '0' && character <= '9';
            boolean lower = character >= 'a' && character <= 'f';
            boolean upper = character >= 'A' && character <= 'F';
            if (!digit && !lower && !upper) return false;
        }
        return true;
    }

    /**
     * Rejects null, empty and anything longer than 36 characters, then any character outside ASCII
     * letters, digits, '-' and '_'.
     */
    private static boolean isValidRequestId(String value) {
        if (value == null || value.isEmpty() || value.length() > 36) return false;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            boolean lower = character >= 'a' && character <= 'z';
            boolean upper = character >= 'A' && character <= 'Z';
            boolean digit = character >= '0' && character <= '9';
            if (!lower && !upper && !digit && character != '-' && character != '_') return false;
        }
        return true;
    }

    /**
     * Trims, falls back to #1A1D21 for anything that is not a valid hex color, and uppercases: "
     * #abcdef " becomes "#ABCDEF", and "red" becomes "#1A1D21".
     */
    static String normalizeColor(String value) {
        String normalized = value == null ? "" : value.trim();
        if (!isHexColor(normalized)) normalized = "#1A1D21";
        return normalized.toUpperCase(Locale.US);
    }

    /**
     * Null and blank input map to solid.
     */
    static String normalizeRomanNumeralMode(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.US);
        return ROMAN_NUMERAL_MODE_RAINBOW.equals(normalized)
                ? ROMAN_NUMERAL_MODE_RAINBOW : ROMAN_NUMERAL_MODE_SOLID;
    }

    static String normalizeFontStyle(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.US);
        return FONT_STYLE_ITALIC.equals(normalized) ? FONT_STYLE_ITALIC : FONT_STYLE_REGULAR;
    }

    private static boolean isFontStyle(String value) {
        return FONT_STYLE_REGULAR.equals(value) || FONT_STYLE_ITALIC.equals(value);
    }

    private static boolean isRomanNumeralMode(String value) {
        return ROMAN_NUMERAL_MODE_SOLID.equals(value)
                || ROMAN_NUMERAL_MODE_RAINBOW.equals(value);
    }

    /**
     * Null maps to classic, as does any id other than roman or neon.
     */
    private static String normalizeThemeId(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.US);
        return ROMAN.equals(normalized) || NEON.equals(normalized) ? normalized : CLASSIC;
    }

    /**
     * Each key must hold a valid hex color; a missing key reads as "" and fails, and the message
     * names the key.
     */
    private static void requireColors(JSONObject colors, String... keys) throws IOException {
        for (String key : keys) {
            if (!isHexColor(colors.optString(key, ""))) {
                throw new IOException("时钟主题颜色无效：" + key);
            }
        }
    }

    /**
     * Derives an eight-key analog palette. Ticks and hands use black or white contrasting with the
     * background, while numeral and sync_text take the given text color.
     */
    private static JSONObject analogColors(String backgroundValue, String numeralValue,
            boolean includeNumeralMode) throws Exception {
        String background = normalizeColor(backgroundValue);
        // The contrast color is chosen from the background alone, never from numeralValue.
        String numeral = contrastingForeground(background);
        String visibleText = normalizeColor(numeralValue);
        // tick_minor lies 55 percent of the way from the background to the contrast color: #EFF3F8
        // with black gives #6C6D70.
        JSONObject palette = new JSONObject()
                .put("background", background)
                .put("tick_minor", mixColor(background, numeral, 55))
                .put("tick_major", numeral)
                .put("numeral", visibleText)
                .put("hour_hand", numeral)
                .put("minute_hand", numeral)
                .put("second_hand", numeral)
                .put("sync_text", visibleText);
        // Roman palettes start as solid; fromJson later replaces this with the stored mode.
        if (includeNumeralMode) palette.put("numeral_mode", ROMAN_NUMERAL_MODE_SOLID);
        return palette;
    }

    /**
     * Accepts stored analog colors in one of two shapes. If the background is one of the thirty
     * palette colors, the numeral must be too, and all eight derived keys must match the stored
     * ones. If the background equals the theme's legacy value and the numeral is a palette color,
     * the background is replaced with #EFF3F8 for roman or #000000 for classic, with no match
     * check. Anything else throws.
     */
    private static JSONObject normalizeAnalogColors(JSONObject colors, String legacyBackground,
            boolean includeNumeralMode) throws IOException {
        String storedBackground = normalizeColor(colors.optString("background"));
        String storedText = normalizeColor(colors.optString("numeral"));
        final String background;
        final String visibleText;
        if (isPaletteColor(storedBackground)) {
            background = storedBackground;
            visibleText = storedText;
            if (!isPaletteColor(visibleText)) throw new IOException("字体颜色必须来自 30 色色盘");
        } else if (legacyBackground.equalsIgnoreCase(storedBackground) && isPaletteColor(storedText)) {
            background = includeNumeralMode ? "#EFF3F8" : "#000000";
            visibleText = storedText;
        } else {
            throw new IOException("表盘颜色必须来自 30 色色盘");
        }
        try {
            JSONObject derived = analogColors(background, visibleText, includeNumeralMode);
            // Only the palette branch is compared; in the legacy branch the background was
            // replaced, so stored keys would not match.
            if (isPaletteColor(storedBackground) && !sameAnalogColors(colors, derived)) {
                throw new IOException("表盘或字体颜色与主题规则不一致");
            }
            return derived;
        } catch (IOException e) {
            // Rethrows the mismatch IOException unchanged, so only other failures get wrapped.
            throw e;
        } catch (Exception e) {
            throw new IOException("无法生成表盘颜色", e);
        }
    }

    /**
     * Compares the eight keys case-insensitively; numeral_mode is left out and fromJson checks it
     * separately.
     */
    private static boolean sameAnalogColors(JSONObject stored, JSONObject derived) {
        String[] keys = new String[] {
                "background", "tick_minor", "tick_major", "numeral",
                "hour_hand", "minute_hand", "second_hand", "sync_text"
        };
        for (String key : keys) {
            if (!derived.optString(key).equalsIgnoreCase(stored.optString(key))) return false;
        }
        return true;
    }

    /**
     * Case-insensitive membership in a fixed list of thirty colors; null never matches.
     */
    private static boolean isPaletteColor(String value) {
        String[] palette = new String[] {
                "#EFF3F8", "#FFFFFF", "#9CA3AF", "#1A1D21", "#000000",
                "#FF3B30", "#FF453A", "#FF9500", "#FFCC00", "#FFD60A",
                "#34C759", "#30D158", "#00C7BE", "#64D2FF", "#0A84FF",
                "#007AFF", "#5856D6", "#5E5CE6", "#AF52DE", "#BF5AF2",
                "#FF2D55", "#FF375F", "#C81E32", "#C68A00", "#8E5A2B",
                "#00A86B", "#008080", "#4169E1", "#6A5ACD", "#D4AF37"
        };
        for (String candidate : palette) if (candidate.equalsIgnoreCase(value)) return true;
        return false;
    }

    /**
     * Expects '#' plus six hex digits, as normalizeColor guarantees; otherwise parseInt throws.
     * The weights sum to 1000, so luminance ranges from 0 to 255000, and the threshold sits at 150
     * on a 0 to 255 scale. #EFF3F8 gives 242374 and black; #1A1D21 gives 28559 and white.
     */
    private static String contrastingForeground(String backgroundColor) {
        int rgb = Integer.parseInt(backgroundColor.substring(1), 16);
        int red = (rgb >> 16) & 0xFF;
        int green = (rgb >> 8) & 0xFF;
        int blue = rgb & 0xFF;
        int luminance = red * 299 + green * 587 + blue * 114;
        return luminance >= 150_000 ? "#000000" : "#FFFFFF";
    }

    /**
     * Blends each channel separately, weighting the accent by accentPercent and the base by the
     * rest; both inputs must be parseable hex colors.
     */
    private static String mixColor(String baseColor, String accentColor, int accentPercent) {
        int base = Integer.parseInt(baseColor.substring(1), 16);
        int accent = Integer.parseInt(accentColor.substring(1), 16);
        int basePercent = 100 - accentPercent;
        int red = mixChannel((base >> 16) & 0xFF, (accent >> 16) & 0xFF, basePercent, accentPercent);
        int green = mixChannel((base >> 8) & 0xFF, (accent >> 8) & 0xFF, basePercent, accentPercent);
        int blue = mixChannel(base & 0xFF, accent & 0xFF, basePercent, accentPercent);
        return String.format(Locale.US, "#%02X%02X%02X", red, green, blue);
    }

    private static int mixChannel(int base, int accent, int basePercent, int accentPercent) {
        // Adding 50 before dividing rounds to the nearest integer: accent 255 at 55 percent over
        // base 0 gives (14025 + 50) / 100 = 140.
        return (base * basePercent + accent * accentPercent + 50) / 100;
    }

    /**
     * Fixed roman geometry; when a layout is loaded, requirePackage demands every key here except
     * id.
     */
    private static JSONObject romanLayout() throws Exception {
        // The arguments are length, tail and width, in that order.
        JSONObject hour = hand(96, 26, 9);
        JSONObject minute = hand(150, 26, 6);
        JSONObject second = hand(170, 40, 3);
        return new JSONObject()
                .put("id", "analog_v1").put("dial_size", 408).put("tick_count", 60)
                .put("tick_outer_radius", 190)
                .put("tick_minor_inner_radius", 178).put("tick_major_inner_radius", 166)
                .put("tick_minor_width", 3).put("tick_major_width", 7)
                .put("numeral_radius", 132).put("numeral_font_px", 32)
                .put("hour_hand", hour).put("minute_hand", minute).put("second_hand", second)
                .put("cap_radius", 9)
                .put("marker", new JSONObject().put("enabled", true).put("half_width", 11)
                        .put("outer_radius", 200).put("inner_radius", 182))
                .put("sync_y_offset", 44).put("sync_font_px", 14);
    }

    /**
     * Twelve numerals, with XII at index 0; requirePackage requires exactly twelve.
     */
    private static JSONObject romanContent() throws Exception {
        return new JSONObject()
                .put("numerals", new JSONArray().put("XII").put("I").put("II").put("III")
                        .put("IIII").put("V").put("VI").put("VII").put("VIII")
                        .put("IX").put("X").put("XI"))
                .put("sync_text", "SYNC");
    }

    /**
     * Fixed neon geometry with eight blobs; a loaded layout needs at least one blob and every key
     * listed in requirePackage.
     */
    private static JSONObject neonLayout() throws Exception {
        JSONArray mapBlobs = new JSONArray()
                .put(blob(150, 280, 42, 14)).put(blob(148, 296, 16, 8))
                .put(blob(196, 298, 13, 16)).put(blob(250, 272, 15, 11))
                .put(blob(256, 292, 17, 18)).put(blob(302, 276, 50, 14))
                .put(blob(352, 296, 8, 6)).put(blob(334, 292, 13, 7));
        return new JSONObject()
                .put("id", "neon_v1").put("center_x", 233).put("center_y", 233)
                .put("tick_count", 60)
                .put("tick_minor_inner_radius", 205).put("tick_major_inner_radius", 178)
                .put("tick_outer_radius", 217).put("tick_minor_width", 2)
                .put("tick_major_width", 4)
                .put("map_x0", 108).put("map_x1", 358).put("map_y0", 264)
                .put("map_y1", 300).put("map_step", 3).put("map_blobs", mapBlobs)
                .put("sine_x0", 96).put("sine_x1", 370).put("sine_mid_y", 282)
                .put("sine_amplitude", 14).put("sine_cycles_x2", 3).put("baseline_y", 305)
                .put("sun_size", 12).put("sun_shadow_width", 16)
                .put("time_label", label(0, 136, 466, 120, 96))
                .put("zone_label", label(0, 238, 466, 24, 16))
                .put("weekday_label", label(0, 336, 466, 24, 16))
                .put("date_label", label(0, 360, 466, 44, 32))
                .put("refresh_ms", 50);
    }

    /**
     * Seven weekday names starting with SUN. requirePackage requires exactly seven and a non-empty
     * second_zone, but it does not check the offset.
     */
    private static JSONObject neonContent() throws Exception {
        return new JSONObject()
                .put("second_zone", "NYC").put("second_zone_offset_minutes", 0)
                .put("weekdays", new JSONArray().put("SUN").put("MON").put("TUE")
                        .put("WED").put("THU").put("FRI").put("SAT"));
    }

    private static JSONObject hand(int length, int tail, int width) throws Exception {
        return new JSONObject().put("length", length).put("tail", tail).put("width", width);
    }

    private static JSONObject label(int x, int y, int width, int height, int fontPx) throws Exception {
        return new JSONObject().put("x", x).put("y", y).put("width", width)
                .put("height", height).put("font_px", fontPx);
    }

    private static JSONObject blob(int cx, int cy, int rx, int ry) throws Exception {
        return new JSONObject().put("cx", cx).put("cy", cy).put("rx", rx).put("ry", ry);
    }

    /**
     * Classic needs nothing here, and roman has its own branch. Every other id is checked as neon,
     * which relies on fromJson having already rejected unsupported ids.
     */
    private static void requirePackage(String themeId, JSONObject layout, JSONObject content) throws IOException {
        if (CLASSIC.equals(themeId)) return;
        if (ROMAN.equals(themeId)) {
            requireFields(layout, "dial_size", "tick_count", "tick_outer_radius",
                    "tick_minor_inner_radius", "tick_major_inner_radius", "tick_minor_width",
                    "tick_major_width", "numeral_radius", "numeral_font_px", "hour_hand",
                    "minute_hand", "second_hand", "cap_radius", "marker", "sync_y_offset",
                    "sync_font_px");
            // numerals must be an array of exactly twelve entries, and sync_text must be
            // non-empty.
            JSONArray numerals = content.optJSONArray("numerals");
            if (numerals == null || numerals.length() != 12
                    || content.optString("sync_text", "").isEmpty()) {
                throw new IOException("罗马时钟主题包不完整");
            }
            return;
        }
        requireFields(layout, "center_x", "center_y", "tick_count",
                "tick_minor_inner_radius", "tick_major_inner_radius", "tick_outer_radius",
                "tick_minor_width", "tick_major_width", "map_x0", "map_x1", "map_y0", "map_y1",
                "map_step", "map_blobs", "sine_x0", "sine_x1", "sine_mid_y", "sine_amplitude",
                "sine_cycles_x2", "baseline_y", "sun_size", "sun_shadow_width", "time_label",
                "zone_label", "weekday_label", "date_label", "refresh_ms");
        JSONArray mapBlobs = layout.optJSONArray("map_blobs");
        JSONArray weekdays = content.optJSONArray("weekdays");
        if (mapBlobs == null || mapBlobs.length() == 0 || weekdays == null
                || weekdays.length() != 7 || content.optString("second_zone", "").isEmpty()) {
            throw new IOException("霓虹时钟主题包不完整");
        }
    }

    /**
     * Checks presence only, with has, so a field of the wrong type still passes.
     */
    private static void requireFields(JSONObject object, String... fields) throws IOException {
        for (String field : fields) {
            if (!object.has(field)) throw new IOException("时钟布局缺少字段：" + field);
        }
    }

    /**
     * Serializes and reparses, giving a deep copy that shares no nested objects or arrays with the
     * source.
     */
    private static JSONObject copyObject(JSONObject source) {
        try {
            return new JSONObject(source.toString());
        } catch (Exception e) {
            throw new IllegalStateException("无法复制时钟主题包", e);
        }
    }

    /**
     * A random UUID string is 36 characters of hex digits and hyphens, so it always passes
     * isValidRequestId.
     */
    private static String requestId() {
        return UUID.randomUUID().toString();
    }
}
