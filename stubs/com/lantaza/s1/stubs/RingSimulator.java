/*
 * STAND-IN plumbing for the three simulated ring SDKs (CRP/MYRing, Yucheng, HBand): one ring each,
 * whose heart rate, SpO2 and stress drift around a resting value, with a stored history and a day
 * of steps and sleep; callbacks come later on the SDK's own thread, as a real SDK's do.
 * Test class path only.
 */
package com.lantaza.s1.stubs;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class RingSimulator {
    private static final ScheduledExecutorService SDK_THREAD = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "ring-sdk");
        thread.setDaemon(true);
        return thread;
    });
    private static final long STARTED = System.currentTimeMillis();

    private RingSimulator() {
    }

    public static void later(long ms, Runnable work) {
        SDK_THREAD.schedule(work, ms, TimeUnit.MILLISECONDS);
    }

    public static int heartRate() {
        double t = (System.currentTimeMillis() - STARTED) / 1000.0;
        return (int) Math.round(72 + 6 * Math.sin(t / 7) + 3 * Math.sin(t * 1.3));
    }

    public static int bloodOxygen() {
        return 97 + (int) ((System.currentTimeMillis() / 3000) % 3);
    }

    public static int stress() {
        return 30 + (int) ((System.currentTimeMillis() / 2000) % 20);
    }

    /** The ring's stored readings: one every five minutes over the last two hours. */
    public static List<Map<String, Object>> history(String bpmKey, String timeKey, boolean seconds) {
        List<Map<String, Object>> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int i = 24; i >= 1; i--) {
            long at = now - i * 5 * 60_000L;
            Map<String, Object> entry = new HashMap<>();
            entry.put(bpmKey, 64 + (i * 7) % 19);
            entry.put(timeKey, seconds ? (Object) (at / 1000) : new Date(at));
            out.add(entry);
        }
        return out;
    }
}
