/*
 * STAND-IN for the CRP (MYRing) SDK's CRPStressChangeListener, part of a small simulated ring SDK: only the classes and members the app's
 * provider reaches by reflection, doing the work with one simulated ring (RingSimulator).
 * Test class path only; named in README.
 */
package com.crrepa.ble.conn.listener;

public interface CRPStressChangeListener {
    void onStressChange(int value);
}
