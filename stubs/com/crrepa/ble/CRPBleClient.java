/*
 * STAND-IN for the CRP (MYRing) SDK's client: scan and device lookup, part of a small simulated ring SDK: only the classes and members the app's
 * provider reaches by reflection, doing the work with one simulated ring (RingSimulator).
 * Test class path only; named in README.
 */
package com.crrepa.ble;

import android.content.Context;

import com.crrepa.ble.conn.CRPBleDevice;
import com.crrepa.ble.scan.callback.CRPScanCallback;
import com.lantaza.s1.stubs.RingSimulator;

public final class CRPBleClient {
    public static final String RING_ADDRESS = "C3:7C:21:0A:11:03";
    public static final String RING_NAME = "HK03-7C21";
    private volatile boolean scanning;

    public static CRPBleClient create(Context context) {
        return new CRPBleClient();
    }

    public boolean scanDevice(CRPScanCallback callback, long durationMs) {
        scanning = true;
        RingSimulator.later(300, () -> {
            if (scanning) callback.onScanning(new ScanResult());
        });
        return true;
    }

    public void cancelScan() {
        scanning = false;
    }

    public CRPBleDevice getBleDevice(String address) {
        return RING_ADDRESS.equalsIgnoreCase(address) ? new CRPBleDevice(address) : null;
    }

    public static final class ScanResult {
        public Device getDevice() {
            return new Device();
        }

        public byte[] getScanRecord() {
            byte[] name = RING_NAME.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            byte[] record = new byte[name.length + 2];
            record[0] = (byte) (name.length + 1);
            record[1] = 0x09;
            System.arraycopy(name, 0, record, 2, name.length);
            return record;
        }

        public int getRssi() {
            return -61;
        }
    }

    public static final class Device {
        public String getName() {
            return RING_NAME;
        }

        public String getAddress() {
            return RING_ADDRESS;
        }
    }
}
