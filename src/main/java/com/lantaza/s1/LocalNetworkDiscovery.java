/*
 * Builds an ordered list of plain-HTTP port-8080 endpoints to probe on the phone's local IPv4
 * networks. currentSubnets walks up, non-loopback, non-mobile interfaces and keeps one private
 * address per distinct /24 prefix. It sorts those by interfacePriority and caps them at
 * MAX_SUBNETS. candidateEndpoints then expands each subnet through candidatesForIpv4 and drops
 * excluded or repeated endpoints, keeping first-seen order.
 */
package com.lantaza.s1;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class LocalNetworkDiscovery {
    /**
     * Caps how many /24 subnets are scanned after sorting; each one adds up to 253 endpoints.
     */
    private static final int MAX_SUBNETS = 4;

    private LocalNetworkDiscovery() {
    }

    static List<String> candidateEndpoints(Set<String> excludedEndpoints) {
        List<Subnet> subnets = currentSubnets();
        List<String> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Subnet subnet : subnets) {
            for (String endpoint : candidatesForIpv4(subnet.address)) {
                // A null exclusion set excludes nothing, and seen.add keeps only the first
                // occurrence of an endpoint.
                if ((excludedEndpoints == null || !excludedEndpoints.contains(endpoint))
                        && seen.add(endpoint)) {
                    out.add(endpoint);
                }
            }
        }
        return out;
    }

    // Hosts of the /24 ordered by distance from our own address, alternating below and above.
    static List<String> candidatesForIpv4(String localAddress) {
        int[] local = parseIpv4(localAddress);
        // parseIpv4 rejects unparseable addresses and those ending in .0 or .255, so these yield
        // an empty list.
        if (local == null) return Collections.emptyList();
        String prefix = local[0] + "." + local[1] + "." + local[2] + ".";
        int selfHost = local[3];
        // Capacity 253 covers every host from 1 to 254 except our own, which distance starting at
        // 1 never emits.
        List<String> out = new ArrayList<>(253);
        // With own host .3 the order is .2, .4, .1, .5, then .6 up to .254. At distance 252 both
        // sides are out of range, so the loop breaks.
        for (int distance = 1; distance < 255; distance++) {
            int lower = selfHost - distance;
            int higher = selfHost + distance;
            if (lower > 0) out.add(endpoint(prefix, lower));
            if (higher < 255) out.add(endpoint(prefix, higher));
            if (lower <= 0 && higher >= 255) break;
        }
        return out;
    }

    // Lower is preferred: hotspot, Wi-Fi, USB tethering, Ethernet, other, then mobile data.
    static int interfacePriority(String name) {
        String lower = name == null ? "" : name.toLowerCase(Locale.US);
        // Checks run in order, so "wlan2" is caught by the hotspot rule before the generic wlan
        // rule. A null name ends up at 10.
        if (lower.equals("wlan2") || lower.contains("softap") || lower.contains("swlan") || lower.startsWith("ap")) return 0;
        if (lower.startsWith("wlan") || lower.contains("wifi")) return 1;
        if (lower.startsWith("rndis") || lower.startsWith("usb")) return 2;
        if (lower.startsWith("eth") || lower.startsWith("en")) return 3;
        // Priority 20 marks mobile-data interfaces; isUsable rejects anything at 20 or above, so
        // these are never scanned.
        if (lower.startsWith("rmnet")
                || lower.startsWith("ccmni")
                || lower.startsWith("pdp")
                || lower.startsWith("wwan")) return 20;
        return 10;
    }

    private static List<Subnet> currentSubnets() {
        List<Subnet> out = new ArrayList<>();
        Set<String> prefixes = new HashSet<>();
        try {
            // getNetworkInterfaces can return null when no interfaces exist; the loop condition
            // then yields an empty list.
            for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                 interfaces != null && interfaces.hasMoreElements();) {
                NetworkInterface nif = interfaces.nextElement();
                if (!isUsable(nif)) continue;
                for (Enumeration<InetAddress> addrs = nif.getInetAddresses(); addrs.hasMoreElements();) {
                    InetAddress addr = addrs.nextElement();
                    // Only site-local IPv4 passes (10/8, 172.16/12, 192.168/16), so 169.254
                    // addresses are never scanned even though the credential policy accepts them.
                    if (!(addr instanceof Inet4Address)
                            || addr.isLoopbackAddress()
                            || addr.isLinkLocalAddress()
                            || !addr.isSiteLocalAddress()) {
                        continue;
                    }
                    String host = addr.getHostAddress();
                    int[] parsed = parseIpv4(host);
                    if (parsed != null
                            && prefixes.add(parsed[0] + "." + parsed[1] + "." + parsed[2])) {
                        out.add(new Subnet(nif.getName(), host));
                    }
                }
            }
        } catch (SocketException ignored) {
            // A failure anywhere in enumeration discards partial results and returns an empty
            // list.
            return Collections.emptyList();
        }
        // Collections.sort is stable, so subnets with equal priority keep their enumeration order.
        Collections.sort(out, new Comparator<Subnet>() {
            @Override
            public int compare(Subnet left, Subnet right) {
                return Integer.compare(interfacePriority(left.interfaceName), interfacePriority(right.interfaceName));
            }
        });
        // Copying the subList detaches the result from the longer backing list.
        if (out.size() > MAX_SUBNETS) out = new ArrayList<>(out.subList(0, MAX_SUBNETS));
        return out;
    }

    /**
     * If isUp or isLoopback throws, the interface counts as unusable instead of failing the whole
     * scan.
     */
    private static boolean isUsable(NetworkInterface nif) {
        try {
            return nif != null
                    && nif.isUp()
                    && !nif.isLoopback()
                    && interfacePriority(nif.getName()) < 20;
        } catch (SocketException ignored) {
            return false;
        }
    }

    private static String endpoint(String prefix, int host) {
        return "http://" + prefix + host + ":8080";
    }

    private static int[] parseIpv4(String address) {
        if (address == null) return null;
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) return null;
        int[] out = new int[4];
        try {
            for (int i = 0; i < parts.length; i++) {
                out[i] = Integer.parseInt(parts[i]);
                if (out[i] < 0 || out[i] > 255) return null;
            }
        } catch (NumberFormatException ignored) {
            return null;
        }
        // A last octet of 0 or 255 is treated as not a host, because the scan assumes a /24.
        if (out[3] == 0 || out[3] == 255) return null;
        return out;
    }

    private static final class Subnet {
        final String interfaceName;
        final String address;

        Subnet(String interfaceName, String address) {
            this.interfaceName = interfaceName;
            this.address = address;
        }
    }
}
