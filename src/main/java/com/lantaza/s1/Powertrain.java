package com.lantaza.s1;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Vehicle powertrain, either detected from the car's answers or set manually. */
enum Powertrain {
    UNKNOWN("未知"), GASOLINE("汽油"), DIESEL("柴油"), HYBRID("混动"), PLUG_IN_HYBRID("插电混动"), ELECTRIC("纯电");

    /** Result of auto detection: the type, a human-readable reason, and whether it is confident. */
    static final class Detection {
        static final Detection NONE = new Detection(UNKNOWN, "", false);

        final Powertrain type;
        final String evidence;
        final boolean confident;

        Detection(Powertrain type, String evidence, boolean confident) {
            this.type = type;
            this.evidence = evidence;
            this.confident = confident;
        }
    }

    /** Evidence gathered from the car's own answers; {@link #detect} reads only this object. */
    static final class Evidence {
        final Set<String> supportedCommands = new HashSet<>();

        /** Electric DIDs that answered, and how many were probed. */
        final int electricDidHits, electricDidProbes;
        /** Standard PID 015B was answered by this car. */
        final boolean batteryStandardAnswered;

        Evidence(Collection<String> commands, int electricDidHits, int electricDidProbes,
                boolean batteryStandardAnswered) {
            if (commands != null) {
                // Commands are stored normalized, so "01 0c" and "010C" match the same entry in
                // has(); a null command is stored as "".
                for (String command : commands) supportedCommands.add(normalize(command));
            }
            this.electricDidHits = electricDidHits;
            this.electricDidProbes = electricDidProbes;
            this.batteryStandardAnswered = batteryStandardAnswered;
        }

        /** Upper-cases the command and keeps only its hex digits. */
        private static String normalize(String command) {
            if (command == null) return "";
            StringBuilder clean = new StringBuilder();
            String upper = command.toUpperCase(Locale.US);
            for (int i = 0; i < upper.length(); i++) {
                char character = upper.charAt(i);
                // Character.digit with radix 16 keeps 0-9 and A-F and drops spaces, separators and
                // other letters.
                if (Character.digit(character, 16) >= 0) clean.append(character);
            }
            return clean.toString();
        }

        boolean has(String standardPid) { return supportedCommands.contains(normalize(standardPid)); }
    }

    final String title;

    Powertrain(String title) { this.title = title; }

    boolean hasCombustion() {
        return this == GASOLINE || this == DIESEL || this == HYBRID || this == PLUG_IN_HYBRID;
    }

    boolean hasBattery() {
        return this == ELECTRIC || this == HYBRID || this == PLUG_IN_HYBRID;
    }

    /** Coarse name: electric, hybrid or gasoline (diesel maps to gasoline); empty for UNKNOWN. */
    String wireName() {
        switch (this) {
            case ELECTRIC: return "electric";
            case HYBRID: case PLUG_IN_HYBRID: return "hybrid";
            case GASOLINE: case DIESEL: return "gasoline";
            default: return "";
        }
    }

    /**
     * Derives the powertrain from the vehicle's own answers only. Returns {@link Detection#NONE} without
     * evidence; a car with neither engine nor battery evidence remains {@link #UNKNOWN}.
     */
    static Detection detect(Evidence evidence) {
        // An empty command set returns NONE even when electric DIDs answered or 015B was reported,
        // so battery counts alone never produce a detection.
        if (evidence == null || evidence.supportedCommands.isEmpty()) return Detection.NONE;
        final boolean hasIce = evidence.has("010C") || evidence.has("0105") || evidence.has("0104") || evidence.has("0111");
        // Confidence for battery-based results needs either a DID probe run (even with zero hits)
        // or a 015B answer; it only matters once hasBattery is true.
        final boolean confirmed = evidence.electricDidProbes > 0 || evidence.batteryStandardAnswered;
        final boolean hasBattery = evidence.electricDidHits > 0 || evidence.batteryStandardAnswered;
        // Engine plus battery is checked first so hybrids never fall through to the engine-only
        // branches; PLUG_IN_HYBRID is never detected, only chosen manually.
        if (hasIce && hasBattery) {
            return new Detection(HYBRID, "有发动机（"
                    + firstPresent(evidence, new String[]{"010C", "0105", "0104", "0111"}, "发动机量") + "）"
                    + "也有电池（" + batteryEvidence(evidence) + "）", confirmed);
        }
        if (hasIce) {
            // Ignition timing or any oxygen sensor outranks fuel rail pressure, so a car answering
            // both 010E and 0159 is reported as GASOLINE.
            if (evidence.has("010E") || anyOxygenSensor(evidence)) {
                return new Detection(GASOLINE, "有发动机、有点火提前角/氧传感器", true);
            }
            if (evidence.has("0159")) {
                return new Detection(DIESEL, "有发动机、无点火提前角、有燃油轨压力", true);
            }
            return new Detection(GASOLINE, "有发动机，但没探到点火/氧传感器（倾向汽油）", false);
        }
        if (hasBattery) return new Detection(ELECTRIC, "无发动机、有电池（" + batteryEvidence(evidence) + "）", confirmed);
        return new Detection(UNKNOWN, "位图里没有发动机也没有电池的迹象", false);
    }

    private static boolean anyOxygenSensor(Evidence evidence) {
        // A null fallback means "none of these answered", so the result is a plain presence test.
        return firstPresent(evidence, new String[]{
                "0114", "0115", "0116", "0117", "0118", "0119", "011A", "011B"}, null) != null;
    }

    private static String batteryEvidence(Evidence evidence) {
        // DID hits take precedence over 015B in the text, even when both are present.
        if (evidence.electricDidHits > 0) return evidence.electricDidHits + " 条三电 DID 有应答";
        return "015B 有应答";
    }

    private static String firstPresent(Evidence evidence, String[] commands, String fallback) {
        for (String command : commands) if (evidence.has(command)) return command;
        return fallback;
    }

    private static final String PREFS = "powertrain";
    private static final String KEY_MANUAL = "manual";
    private static boolean loaded;
    private static Powertrain manual;

    /** Load the manual override once from prefs. Cheap and idempotent; call before reading {@link #manual}. */
    static void load(Context context) {
        // setManual also sets loaded, so a later load cannot overwrite a newer in-memory override
        // with the stored value.
        if (loaded) return;
        final SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A stored value that no longer matches a constant reads back as no override.
        manual = parse(sp.getString(KEY_MANUAL, null));
        loaded = true;
    }

    /** The user's explicit override, or null if none is set. */
    static Powertrain manual() { return manual; }

    /** Set (or clear, with null) the manual override and persist it. */
    static void setManual(Context context, Powertrain value) {
        manual = value;
        loaded = true;
        final SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (value == null) sp.edit().remove(KEY_MANUAL).apply();
        else sp.edit().putString(KEY_MANUAL, value.name()).apply();
    }

    /** The powertrain actually acted on: the manual override wins, else the detected type (UNKNOWN if none). */
    static Powertrain effective(Detection detection) {
        // A manual override wins even over a confident detection.
        if (manual != null) return manual;
        return (detection == null || detection.type == null) ? UNKNOWN : detection.type;
    }

    /** Parse a persisted enum name; returns null for null, empty, or unrecognized values. */
    static Powertrain parse(String name) {
        if (name == null || name.isEmpty()) return null;
        try {
            // Locale.US keeps upper-casing independent of the device locale, so a lower-case
            // stored name still matches the ASCII constant names.
            return Powertrain.valueOf(name.toUpperCase(Locale.US));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** The selectable set for the override picker, excluding UNKNOWN. */
    static List<Powertrain> selectable() {
        return Arrays.asList(GASOLINE, DIESEL, HYBRID, PLUG_IN_HYBRID, ELECTRIC);
    }
}
