/*
 * STAND-IN for the HBand (Veepoo) SDK's operate manager: scan, connect and heart rate, part of a small simulated ring SDK: only the classes and members the app's
 * provider reaches by reflection, doing the work with one simulated ring (RingSimulator).
 * Test class path only; named in README.
 */
package com.veepoo.protocol;

import android.content.Context;

import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.lantaza.s1.stubs.RingSimulator;
import com.veepoo.protocol.listener.base.IBleWriteResponse;
import com.veepoo.protocol.listener.base.IConnectResponse;
import com.veepoo.protocol.listener.base.INotifyResponse;
import com.veepoo.protocol.listener.data.IHeartDataListener;

public final class VPOperateManager {
    public static final String RING_ADDRESS = "E1:5D:44:70:18:18";
    public static final String RING_NAME = "HK18-5D44";
    private static final VPOperateManager INSTANCE = new VPOperateManager();
    private volatile boolean scanning;
    private volatile boolean connected;

    public static VPOperateManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
    }

    public void startScanDevice(int seconds, SearchResponse response) {
        scanning = true;
        RingSimulator.later(300, () -> {
            if (scanning) response.onDeviceFounded(new Device());
        });
    }

    public void stopScanDevice() {
        scanning = false;
    }

    public void connectDevice(String address, String name, IConnectResponse connect, INotifyResponse notify) {
        boolean known = RING_ADDRESS.equalsIgnoreCase(address);
        RingSimulator.later(300, () -> connect.connectState(known ? 0 : 1, null, false));
        if (known) {
            RingSimulator.later(500, () -> {
                connected = true;
                notify.notifyState(0);
            });
        }
    }

    /** One reading a call; the app calls again for a continuous measurement. */
    public void startDetectHeart(IBleWriteResponse write, IHeartDataListener listener) {
        RingSimulator.later(50, () -> write.onResponse(connected ? 0 : 1));
        if (connected) RingSimulator.later(700, () -> listener.onDataChange(new HeartData(RingSimulator.heartRate())));
    }

    public void stopDetectHeart(IBleWriteResponse write) {
        RingSimulator.later(50, () -> write.onResponse(0));
    }

    public void disconnectWatch(IBleWriteResponse write) {
        connected = false;
        RingSimulator.later(50, () -> write.onResponse(0));
    }

    public static final class Device {
        public int rssi = -66;

        public String getAddress() {
            return RING_ADDRESS;
        }

        public String getName() {
            return RING_NAME;
        }
    }

    public static final class HeartData {
        private final int bpm;

        HeartData(int bpm) {
            this.bpm = bpm;
        }

        public int getData() {
            return bpm;
        }
    }
}
