/*
 * Decides which device URLs may be sent an admin credential. mayReceiveAdminCredential classifies
 * a URL, and requireAdminCredentialTarget turns a rejection into an IOException so a caller can
 * use the returned URL directly.
 */
package com.lantaza.s1;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

final class LocalDeviceEndpointPolicy {
    private LocalDeviceEndpointPolicy() {
    }

    // Only plain HTTP to the device's mDNS name or a private/link-local IPv4 address qualifies.
    static boolean mayReceiveAdminCredential(URL url) {
        if (url == null || !"http".equalsIgnoreCase(url.getProtocol())) return false;
        // The host is trimmed and lowercased, so " Tachometer.LOCAL " still matches; a null host
        // becomes empty and then fails the four-part check.
        String host = url.getHost() == null ? "" : url.getHost().trim().toLowerCase(Locale.US);
        if ("tachometer.local".equals(host)) return true;
        // A limit of -1 keeps trailing empty parts, so "10.0.0." splits into four parts and the
        // empty last one makes parseInt throw.
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) return false;
        int[] octets = new int[4];
        try {
            for (int i = 0; i < parts.length; i++) {
                octets[i] = Integer.parseInt(parts[i]);
                if (octets[i] < 0 || octets[i] > 255) return false;
            }
        } catch (NumberFormatException ignored) {
            return false;
        }
        return octets[0] == 10
                || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
                || (octets[0] == 192 && octets[1] == 168)
                || (octets[0] == 169 && octets[1] == 254);
    }

    static URL requireAdminCredentialTarget(URL url) throws IOException {
        if (!mayReceiveAdminCredential(url)) {
            throw new IOException("设备地址必须是受信任的局域网 HTTP 地址");
        }
        return url;
    }
}
