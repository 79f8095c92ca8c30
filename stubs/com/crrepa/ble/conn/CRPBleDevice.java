/*
 * STAND-IN for the CRP (MYRing) SDK's ring device, part of a small simulated ring SDK: only the classes and members the app's
 * provider reaches by reflection, doing the work with one simulated ring (RingSimulator).
 * Test class path only; named in README.
 */
package com.crrepa.ble.conn;

public final class CRPBleDevice {
    private final CRPBleConnection connection = new CRPBleConnection();

    public CRPBleDevice(String address) {
    }

    public CRPBleConnection connect() {
        connection.open();
        return connection;
    }

    public Boolean isConnected() {
        return connection.isOpen();
    }

    public void disconnect() {
        connection.close();
    }
}
