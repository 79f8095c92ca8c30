/*
 * STAND-IN plumbing: lets the stand-ins in com.lantaza.s1.stubs read the telemetry field contract
 * (the valid-mask bit of each channel), which the device firmware and the app share.
 * Test class path only.
 */
package com.lantaza.s1;

public final class ChannelContractAccess {
    private ChannelContractAccess() {
    }

    public static long maskOf(String key) {
        return ChannelContract.maskOf(key);
    }
}
