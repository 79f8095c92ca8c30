/*
 * Holds one dashboard layout and converts it to and from JSON. fromServer is strict: theme, kind,
 * size and span are checked against allow-lists or clamped, channels must be known to ChannelMeta,
 * rejected slots are counted in droppedSlots, and a layout left with no slots yields null. toJson
 * and fromJson round-trip the stored form with its metadata; fromJson applies the same allow-lists
 * but never checks channels and never returns null. The label and height helpers map allow-listed
 * strings to display text and dp.
 */
package com.lantaza.s1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dashboard layout: a theme and widget slots, validated against the allow-lists below.
 */
final class LayoutModel {
    /**
     * One grid cell. The no-argument constructor gives defaults that the parsers then overwrite
     * field by field.
     */
    static final class Slot {
        int span;          // 1 or 2
        String size;       // small | medium | large | hero
        String kind;       // see KINDS
        String channel;    // ChannelMeta key, or null
        String label;      // optional custom title

        Slot() { this.span = 1; this.size = "medium"; this.kind = "stat"; }

        Slot(int span, String size, String kind, String channel, String label) {
            this.span = span; this.size = size; this.kind = kind; this.channel = channel; this.label = label;
        }

        /** The title shown on the cell. */
        String displayLabel() {
            // ChannelMeta.titleOf decides between the custom label and the channel's own title.
            return ChannelMeta.titleOf(channel, label);
        }
    }

    /**
     * Matched by allowed() with exact, case-sensitive comparison. asList() hands out copies of
     * these arrays.
     */
    static final String[] KINDS = {"ring", "stat", "meter", "spark", "ggTrace", "shiftLight", "timer", "text"};
    static final String[] SIZES = {"small", "medium", "large", "hero"};
    static final String[] THEMES = {"cockpit", "industrial"};

    String id;
    String name;
    String summary;
    String theme;
    String prompt;
    long createdAt;
    String source;     // llm | rules
    String model;      // model that composed it
    final List<Slot> slots = new ArrayList<>();

    /** Slots rejected by validation. */
    int droppedSlots;

    /**
     * Every new layout gets a fresh random id and the current time. Parsers then replace these
     * when the input supplies them.
     */
    LayoutModel() {
        this.id = UUID.randomUUID().toString();
        this.name = "AI 布局";
        this.summary = "";
        this.theme = "cockpit";
        this.prompt = "";
        this.createdAt = System.currentTimeMillis();
        this.source = "llm";
    }

    /** Parse + validate a server composition. Returns null if it is unusable. */
    static LayoutModel fromServer(JSONObject payload, String prompt) {
        if (payload == null) return null;
        LayoutModel model = new LayoutModel();
        model.prompt = prompt == null ? "" : prompt;
        String name = payload.optString("name", "");
        // An empty name gets the default. Any other name is trimmed and cut to 12 characters, so a
        // 20-character name keeps its first 12.
        model.name = name.length() == 0 ? "AI 布局" : trimTo(name, 12);
        model.summary = payload.optString("summary", "");
        String theme = payload.optString("theme", "cockpit");
        model.theme = allowed(theme, THEMES) ? theme : "cockpit";

        JSONArray slots = payload.optJSONArray("slots");
        if (slots != null) {
            for (int i = 0; i < slots.length(); i++) {
                JSONObject raw = slots.optJSONObject(i);
                if (raw == null) { model.droppedSlots++; continue; }
                // Accepts both a nested "widget" object and flat slot fields. Span and size are
                // always read from the slot object itself, never from the widget.
                JSONObject widget = raw.optJSONObject("widget");
                String kind = widget != null ? widget.optString("kind", "") : raw.optString("kind", "");
                if (!allowed(kind, KINDS)) { model.droppedSlots++; continue; }

                Slot slot = new Slot();
                slot.kind = kind;
                // Any value other than 2, such as 0 or 3, becomes 1.
                slot.span = raw.optInt("span", 1) == 2 ? 2 : 1;
                String size = raw.optString("size", "medium");
                slot.size = allowed(size, SIZES) ? size : "medium";

                String channel = widget != null ? widget.optString("channel", null) : raw.optString("channel", null);
                // A JSON null can come back as the text "null". It is treated like a missing or
                // empty channel, and such slots are kept, as widgets like shiftLight and ggTrace
                // need no channel.
                if (channel == null || "null".equals(channel) || channel.length() == 0) {
                    slot.channel = null;
                } else if (ChannelMeta.of(channel) == null) {
                    model.droppedSlots++;   // unknown channel
                    continue;
                } else {
                    slot.channel = channel;
                }
                String label = widget != null ? widget.optString("label", null) : raw.optString("label", null);
                slot.label = (label != null && !"null".equals(label) && label.length() != 0) ? label : null;
                model.slots.add(slot);
            }
        }
        // Null covers a missing slots array as well as one where every entry was rejected, so
        // callers never receive an empty server layout.
        if (model.slots.isEmpty()) return null;
        return model;
    }

    /**
     * The current layout as a payload in the shape {@link #fromServer} reads.
     */
    JSONObject toCurrentPayload() throws JSONException {
        // Writes the flat slot shape without a widget wrapper, which fromServer reads through its
        // raw-field path. Summary, id and other metadata are left out.
        JSONObject o = new JSONObject();
        o.put("name", name);
        o.put("theme", theme);
        JSONArray arr = new JSONArray();
        for (Slot s : slots) {
            JSONObject w = new JSONObject();
            w.put("kind", s.kind);
            // JSONObject.NULL keeps the key present. On reading back it arrives as "null", which
            // both parsers treat as no channel.
            w.put("channel", s.channel == null ? JSONObject.NULL : s.channel);
            w.put("size", s.size);
            w.put("span", s.span);
            if (s.label != null) w.put("label", s.label);
            arr.put(w);
        }
        o.put("slots", arr);
        return o;
    }

    /** Persistence form — richer than the server payload (keeps metadata). */
    JSONObject toJson() throws JSONException {
        // The slot shape matches toCurrentPayload, with id, prompt, timestamp, source and optional
        // model added.
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("name", name);
        o.put("summary", summary);
        o.put("theme", theme);
        o.put("prompt", prompt);
        o.put("created_at", createdAt);
        o.put("source", source);
        if (model != null) o.put("model", model);
        JSONArray arr = new JSONArray();
        for (Slot s : slots) {
            JSONObject w = new JSONObject();
            w.put("kind", s.kind);
            w.put("channel", s.channel == null ? JSONObject.NULL : s.channel);
            w.put("size", s.size);
            w.put("span", s.span);
            if (s.label != null) w.put("label", s.label);
            arr.put(w);
        }
        o.put("slots", arr);
        return o;
    }

    /**
     * Missing fields fall back to the constructor defaults, so an absent id gets a new random one
     * and an absent created_at becomes the current time. Slots with an unknown kind are skipped
     * without counting, and channels are not checked against ChannelMeta.
     */
    static LayoutModel fromJson(JSONObject o) {
        LayoutModel m = new LayoutModel();
        m.id = o.optString("id", m.id);
        m.name = o.optString("name", m.name);
        m.summary = o.optString("summary", "");
        String theme = o.optString("theme", "cockpit");
        m.theme = allowed(theme, THEMES) ? theme : "cockpit";
        m.prompt = o.optString("prompt", "");
        m.createdAt = o.optLong("created_at", m.createdAt);
        m.source = o.optString("source", "llm");
        String model = o.optString("model", null);
        m.model = (model == null || model.length() == 0) ? null : model;
        JSONArray arr = o.optJSONArray("slots");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject raw = arr.optJSONObject(i);
                if (raw == null) continue;
                String kind = raw.optString("kind", "");
                if (!allowed(kind, KINDS)) continue;
                Slot s = new Slot();
                s.kind = kind;
                s.span = raw.optInt("span", 1) == 2 ? 2 : 1;
                String size = raw.optString("size", "medium");
                s.size = allowed(size, SIZES) ? size : "medium";
                String channel = raw.optString("channel", null);
                s.channel = (channel == null || "null".equals(channel) || channel.length() == 0) ? null : channel;
                String label = raw.optString("label", null);
                s.label = (label == null || "null".equals(label) || label.length() == 0) ? null : label;
                m.slots.add(s);
            }
        }
        return m;
    }

    /**
     * Null is never allowed; otherwise the method does a linear, exact-match scan.
     */
    static boolean allowed(String value, String[] set) {
        if (value == null) return false;
        for (String s : set) if (s.equals(value)) return true;
        return false;
    }

    static String sizeLabel(String size) {
        // A string switch throws NullPointerException on null, so the argument must be non-null.
        // "medium" and any unrecognised size share the default label.
        switch (size) {
            case "small": return "小";
            case "large": return "大";
            case "hero": return "主视觉";
            default: return "中";
        }
    }

    static String kindLabel(String kind) {
        // The default covers "text" as well as any unrecognised kind.
        switch (kind) {
            case "ring": return "环形表";
            case "stat": return "指标";
            case "meter": return "条形";
            case "spark": return "曲线";
            case "ggTrace": return "G 值";
            case "shiftLight": return "换挡灯";
            case "timer": return "计时";
            default: return "说明";
        }
    }

    /** Row height per size, in dp. */
    static int heightDp(String size) {
        // "medium" and any unrecognised size both give 108 dp.
        switch (size) {
            case "small": return 74;
            case "large": return 168;
            case "hero": return 236;
            default: return 108;
        }
    }

    static List<String> asList(String[] set) {
        // Copies into a new ArrayList, because the Arrays.asList view writes through to the shared
        // static array.
        return new ArrayList<>(Arrays.asList(set));
    }

    private static String trimTo(String s, int max) {
        // Trims before measuring, so the 12-character limit counts only characters that remain,
        // measured in UTF-16 units.
        s = s.trim();
        return s.length() > max ? s.substring(0, max) : s;
    }

    /** One-line description: slot count and theme. */
    String describe() {
        // Locale.US keeps the count in ASCII digits. For example, four slots with the industrial
        // theme gives "4 块 · 工业浅色", and any other theme shows the dark label.
        return String.format(Locale.US, "%d 块 · %s", slots.size(),
                "industrial".equals(theme) ? "工业浅色" : "座舱深色");
    }
}
