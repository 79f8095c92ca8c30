/*
 * STAND-IN for the Yucheng SDK's BleRealDataResponse, part of a small simulated ring SDK: only the classes and members the app's
 * provider reaches by reflection, doing the work with one simulated ring (RingSimulator).
 * Test class path only; named in README.
 */
package com.yucheng.ycbtsdk.response;

public interface BleRealDataResponse {
    void onRealDataResponse(int type, Object data);
}
