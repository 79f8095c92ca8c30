package com.lantaza.s1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Poll planning for Elm327Session: which PIDs a tick asks, in which groups, and in what order. */
final class Elm327Scheduler {
    private Elm327Scheduler() {
    }

    /**
     * A 4-byte bitmap read most significant bit first: bit i set means PID page + i + 1 is
     * supported, so the last bit announces the next page.
     */
    static Set<Integer> supportedPids(byte[] payload, int page) {
        Set<Integer> out = new LinkedHashSet<>();
        for (int i = 0; i < 32 && payload != null && i / 8 < payload.length; i++) {
            if ((payload[i / 8] & (0x80 >> (i % 8))) != 0) out.add(page + i + 1);
        }
        return out;
    }

    static String polledDescription(List<Elm327Pid.Definition> definitions) {
        StringBuilder out = new StringBuilder("轮询通道（" + definitions.size() + "）：");
        for (int i = 0; i < definitions.size(); i++) {
            Elm327Pid.Definition d = definitions.get(i);
            out.append(i == 0 ? "" : "、").append(d.command).append("→").append(d.channelKey);
        }
        return out.toString();
    }

    /** The first tick asks everything once; later ticks ask the hot bucket. */
    static Collection<Elm327Pid.Definition> selectCycle(int cycle, List<Elm327Pid.Definition> hot,
            List<Elm327Pid.Definition> medium, List<Elm327Pid.Definition> cold,
            List<Elm327Pid.Definition> nonStandard) {
        if (cycle != 0) return new ArrayList<>(hot);
        List<Elm327Pid.Definition> all = new ArrayList<>(hot);
        all.addAll(medium);
        all.addAll(cold);
        all.addAll(nonStandard);
        return deduplicated(all);
    }

    /** The first medium, then cold, definition that is due; dueAt is the caller's to update. */
    static Elm327Pid.Definition dueExtra(long now, List<Elm327Pid.Definition> medium,
            List<Elm327Pid.Definition> cold, Map<String, Long> dueAt, long mediumPeriodMs,
            long slowPeriodMs) {
        for (List<Elm327Pid.Definition> bucket : java.util.Arrays.asList(medium, cold)) {
            for (Elm327Pid.Definition d : bucket) {
                Long due = dueAt.get(extraKey(d));
                if (due == null || due <= now) return d;
            }
        }
        return null;
    }

    /** The command with the module it is asked at; the same PID at two modules are two keys. */
    static String extraKey(Elm327Pid.Definition definition) {
        return Elm327Pid.normalize(definition.command) + "@" + moduleOf(definition);
    }

    /** One definition per command, module and channel: a reply read for two channels stays two. */
    static List<Elm327Pid.Definition> deduplicated(List<Elm327Pid.Definition> definitions) {
        Map<String, Elm327Pid.Definition> seen = new LinkedHashMap<>();
        for (Elm327Pid.Definition d : definitions) seen.putIfAbsent(extraKey(d) + "#" + d.channelKey, d);
        return new ArrayList<>(seen.values());
    }

    /** Groups by module header, in order of first appearance; no header and 7E0 are one group. */
    static List<List<Elm327Pid.Definition>> mergeGroups(List<Elm327Pid.Definition> definitions) {
        Map<String, List<Elm327Pid.Definition>> groups = new LinkedHashMap<>();
        for (Elm327Pid.Definition d : definitions) {
            groups.computeIfAbsent(moduleOf(d), k -> new ArrayList<>()).add(d);
        }
        return new ArrayList<>(groups.values());
    }

    /**
     * Per channel, the user's own definitions win over the built-in ones, so an override replaces
     * the standard PID it corrects (even one with the same command but another formula).
     */
    static List<Elm327Pid.Definition> priorityByChannel(List<Elm327Pid.Definition> definitions,
                                                        List<CustomPid> custom) {
        List<Elm327Pid.Definition> own = new ArrayList<>();
        Set<String> customChannels = new LinkedHashSet<>();
        for (CustomPid pid : custom) {
            Elm327Pid.Definition d = pid.definition();
            if (d == null) continue;
            own.add(d);
            customChannels.add(d.channelKey);
        }
        List<Elm327Pid.Definition> out = new ArrayList<>();
        for (Elm327Pid.Definition d : definitions) {
            if (isOwn(d, own)) out.add(d);
        }
        for (Elm327Pid.Definition d : definitions) {
            if (!customChannels.contains(d.channelKey)) out.add(d);
        }
        return deduplicated(out);
    }

    private static boolean isOwn(Elm327Pid.Definition d, List<Elm327Pid.Definition> own) {
        for (Elm327Pid.Definition o : own) {
            if (extraKey(o).equals(extraKey(d)) && o.channelKey.equals(d.channelKey)
                    && o.byteCount == d.byteCount && o.scale == d.scale && o.offset == d.offset
                    && o.service == d.service && o.dataOffset == d.dataOffset) {
                return true;
            }
        }
        return false;
    }

    private static String moduleOf(Elm327Pid.Definition d) {
        return d.needsAddressSwitch() ? d.moduleHeader.toUpperCase(Locale.US) : "";
    }
}
