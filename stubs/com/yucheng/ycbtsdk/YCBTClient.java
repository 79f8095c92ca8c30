/*
 * STAND-IN for the Yucheng SDK's client: scan, connect, measurement and history, all static, part of a small simulated ring SDK: only the classes and members the app's
 * provider reaches by reflection, doing the work with one simulated ring (RingSimulator).
 * Test class path only; named in README.
 */
package com.yucheng.ycbtsdk;

import android.content.Context;

import com.lantaza.s1.stubs.RingSimulator;
import com.yucheng.ycbtsdk.response.BleConnectResponse;
import com.yucheng.ycbtsdk.response.BleDataResponse;
import com.yucheng.ycbtsdk.response.BleRealDataResponse;
import com.yucheng.ycbtsdk.response.BleScanResponse;

import java.util.Collections;

public final class YCBTClient {
    public static final String RING_MAC = "D6:9A:30:41:22:06";
    public static final String RING_NAME = "HK06-9A30";
    private static volatile BleConnectResponse stateListener;
    private static volatile BleRealDataResponse realData;
    private static volatile boolean scanning;
    private static volatile boolean connected;
    private static volatile boolean monitoring;

    private YCBTClient() {
    }

    /**
     * The context and log flag are ignored and nothing is set up in this stub, whereas the Yucheng
     * SDK's initClient prepares its Bluetooth client from the context before any scan or
     * connection.
     */
    public static void initClient(Context context, boolean log) {
    }

    public static void registerBleStateChange(BleConnectResponse listener) {
        stateListener = listener;
    }

    public static void appRegisterRealDataCallBack(BleRealDataResponse listener) {
        realData = listener;
    }

    public static void startScanBle(BleScanResponse callback, int seconds) {
        scanning = true;
        RingSimulator.later(300, () -> {
            if (scanning) callback.onScanResponse(0, new Device());
        });
    }

    public static void stopScanBle() {
        scanning = false;
    }

    public static void connectBle(String mac, String name, long timeoutMs, BleConnectResponse callback) {
        boolean known = RING_MAC.equalsIgnoreCase(mac);
        RingSimulator.later(200, () -> state(5));
        RingSimulator.later(500, () -> {
            connected = known;
            callback.onConnectResponse(known ? 0 : 1);
            if (known) state(10);
        });
    }

    public static void disconnectBle() {
        if (!connected) return;
        connected = false;
        monitoring = false;
        RingSimulator.later(50, () -> state(3));
    }

    private static void state(int code) {
        BleConnectResponse listener = stateListener;
        if (listener != null) listener.onConnectResponse(code);
    }

    /** (1, 1) starts live heart rate every second, (0, 1) stops it. */
    public static void appRealDataFromDevice(int on, int kind, BleDataResponse callback) {
        monitoring = on == 1 && connected;
        RingSimulator.later(50, () -> callback.onDataResponse(connected ? 0 : 1, 0f, null));
        if (monitoring) live();
    }

    private static void live() {
        RingSimulator.later(1000, () -> {
            if (!monitoring) return;
            deliver();
            live();
        });
    }

    /** (1, 0) measures once, (0, 0) stops. */
    public static void appStartMeasurement(int on, int kind, BleDataResponse callback) {
        RingSimulator.later(50, () -> callback.onDataResponse(connected ? 0 : 1, 0f, null));
        if (on == 1 && connected) RingSimulator.later(700, YCBTClient::deliver);
    }

    private static void deliver() {
        BleRealDataResponse listener = realData;
        if (listener != null && connected) {
            listener.onRealDataResponse(0x0601, Collections.singletonMap("heartValue", RingSimulator.heartRate()));
        }
    }

    public static void healthHistoryData(int type, BleDataResponse callback) {
        RingSimulator.later(300, () -> callback.onDataResponse(connected ? 0 : 1, 1f,
                Collections.singletonMap("data", RingSimulator.history("heartValue", "heartStartTime", true))));
    }

    public static final class Device {
        public String getDeviceMac() {
            return RING_MAC;
        }

        public String getDeviceName() {
            return RING_NAME;
        }

        /**
         * Always -58 in this stub, where the real SDK reports the signal strength measured for
         * each ring the scan finds.
         */
        public int getDeviceRssi() {
            return -58;
        }
    }
}
