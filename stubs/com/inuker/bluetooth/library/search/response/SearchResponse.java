/*
 * STAND-IN for the HBand (Veepoo) SDK's scan callback, part of a small simulated ring SDK: only the classes and members the app's
 * provider reaches by reflection, doing the work with one simulated ring (RingSimulator).
 * Test class path only; named in README.
 */
package com.inuker.bluetooth.library.search.response;

public interface SearchResponse {
    void onDeviceFounded(Object device);
}
