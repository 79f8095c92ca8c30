/*
 * STAND-IN for the Yucheng SDK's BleScanResponse, part of a small simulated ring SDK: only the classes and members the app's
 * provider reaches by reflection, doing the work with one simulated ring (RingSimulator).
 * Test class path only; named in README.
 */
package com.yucheng.ycbtsdk.response;

public interface BleScanResponse {
    void onScanResponse(int code, Object device);
}
