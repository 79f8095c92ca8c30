/*
 * STAND-IN for the CRP (MYRing) SDK's ring connection: measurements, history, steps and sleep, part of a small simulated ring SDK: only the classes and members the app's
 * provider reaches by reflection, doing the work with one simulated ring (RingSimulator).
 * Test class path only; named in README.
 */
package com.crrepa.ble.conn;

import com.crrepa.ble.conn.listener.CRPBleConnectionStateListener;
import com.crrepa.ble.conn.listener.CRPBloodOxygenChangeListener;
import com.crrepa.ble.conn.listener.CRPHeartRateChangeListener;
import com.crrepa.ble.conn.listener.CRPSleepChangeListener;
import com.crrepa.ble.conn.listener.CRPStepsChangeListener;
import com.crrepa.ble.conn.listener.CRPStressChangeListener;
import com.lantaza.s1.stubs.RingSimulator;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers every call from RingSimulator after fixed delays (150 and 400 ms for connecting and
 * connected, 600 to 800 ms for a measurement), where the SDK's connection works with a real ring
 * over Bluetooth; the stop methods and syncTime do nothing here.
 */
public final class CRPBleConnection {
    private volatile boolean open;
    private volatile CRPBleConnectionStateListener state;
    private volatile CRPHeartRateChangeListener heart;
    private volatile CRPBloodOxygenChangeListener oxygen;
    private volatile CRPStressChangeListener stress;
    private volatile CRPStepsChangeListener steps;
    private volatile CRPSleepChangeListener sleep;

    void open() {
        open = true;
        // Connecting, then connected, reported once the listener is set.
        RingSimulator.later(150, () -> {
            if (state != null) state.onConnectionStateChange(1);
        });
        RingSimulator.later(400, () -> {
            if (open && state != null) state.onConnectionStateChange(2);
        });
    }

    boolean isOpen() {
        return open;
    }

    public void setConnectionStateListener(CRPBleConnectionStateListener listener) { state = listener; }
    public void setHeartRateChangeListener(CRPHeartRateChangeListener listener) { heart = listener; }
    public void setBloodOxygenChangeListener(CRPBloodOxygenChangeListener listener) { oxygen = listener; }
    public void setStressChangeListener(CRPStressChangeListener listener) { stress = listener; }
    public void setStepsChangeListener(CRPStepsChangeListener listener) { steps = listener; }
    public void setSleepChangeListener(CRPSleepChangeListener listener) { sleep = listener; }

    public void syncTime() {
    }

    /** One measurement a call: the value comes a moment later. */
    public void startMeasureHeartRate() {
        RingSimulator.later(600, () -> {
            if (open && heart != null) heart.onHeartRate(RingSimulator.heartRate());
        });
    }

    public void stopMeasureHeartRate() {
    }

    public void queryHistoryHeartRate() {
        RingSimulator.later(300, () -> {
            if (open && heart != null) heart.onHistoryHeartRate(RingSimulator.history("hr", "date", false));
        });
    }

    public void startMeasureBloodOxygen() {
        RingSimulator.later(800, () -> {
            if (open && oxygen != null) oxygen.onBloodOxygen(RingSimulator.bloodOxygen());
        });
    }

    public void stopMeasureBloodOxygen() {
    }

    public void startMeasureStress() {
        RingSimulator.later(800, () -> {
            if (open && stress != null) stress.onStressChange(RingSimulator.stress());
        });
    }

    public void stopMeasureStress() {
    }

    public void queryCurrentSteps() {
        // Steps, calories and time are the same fixed numbers on every call, unlike a ring's own
        // counts, and querySleepInfo likewise ignores its day argument and always sends the same
        // night.
        Map<String, Object> today = new HashMap<>();
        today.put("steps", 6420);
        today.put("calories", 241);
        today.put("time", 58);
        RingSimulator.later(200, () -> {
            if (open && steps != null) steps.onCurrentSteps(today);
        });
    }

    public void querySleepInfo(int day) {
        Map<String, Object> night = new HashMap<>();
        night.put("totalTime", 412);
        night.put("deepTime", 96);
        night.put("lightTime", 221);
        night.put("remTime", 78);
        night.put("awakeTime", 17);
        RingSimulator.later(250, () -> {
            if (open && sleep != null) sleep.onSleepInfo(night);
        });
    }

    public void close() {
        if (!open) return;
        open = false;
        RingSimulator.later(50, () -> {
            if (state != null) state.onConnectionStateChange(0);
        });
    }
}
