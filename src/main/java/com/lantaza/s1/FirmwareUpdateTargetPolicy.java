/*
 * Decides whether two server-and-device pairs name the same update target, and whether the target
 * may change.
 */
package com.lantaza.s1;

final class FirmwareUpdateTargetPolicy {
    private FirmwareUpdateTargetPolicy() {
    }

    static boolean matches(String serverA, String deviceA, String serverB, String deviceB) {
        return normalizeServer(serverA).equals(normalizeServer(serverB))
                && normalizeDevice(deviceA).equals(normalizeDevice(deviceB));
    }

    static boolean canChangeTarget(boolean deviceBusy) {
        return !deviceBusy;
    }

    /**
     * Strips every trailing slash after trimming, so "host/ " and "host//" both match "host"; the
     * comparison stays case-sensitive.
     */
    private static String normalizeServer(String value) {
        String server = value == null ? "" : value.trim();
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server;
    }

    private static String normalizeDevice(String value) {
        return value == null ? "" : value.trim();
    }
}
