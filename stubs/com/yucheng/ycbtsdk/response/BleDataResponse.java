/*
 * STAND-IN for the Yucheng SDK's BleDataResponse, part of a small simulated ring SDK: only the classes and members the app's
 * provider reaches by reflection, doing the work with one simulated ring (RingSimulator).
 * Test class path only; named in README.
 */
package com.yucheng.ycbtsdk.response;

public interface BleDataResponse {
    void onDataResponse(int code, float ratio, Object data);
}
