/*
 * Builds and checks the query URL for the phone-side firmware preview. build accepts only an HTTPS
 * base with no user info, query or fragment and keeps its host and port. It replaces any path with
 * the fixed check endpoint and appends four required, trimmed, percent-encoded parameters.
 * containsOnlyPreviewParameters tests whether a query carries exactly those four names.
 */
package com.lantaza.s1;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class FirmwarePreviewRequest {
    private FirmwarePreviewRequest() {
    }

    static URL build(String serviceUrl,
                     String deviceId,
                     String currentVersion,
                     String chip,
                     String channel) throws IOException {
        URL base = new URL(require(serviceUrl, "OTA 服务地址"));
        if (!"https".equalsIgnoreCase(base.getProtocol())
                || base.getUserInfo() != null
                || base.getQuery() != null
                || base.getRef() != null) {
            throw new IOException("OTA 手机预览必须使用无凭据的固定 HTTPS 地址");
        }
        String query = "device_id=" + encode(require(deviceId, "设备 ID"))
                + "&current_version=" + encode(require(currentVersion, "当前版本"))
                + "&chip=" + encode(require(chip, "设备芯片"))
                + "&channel=" + encode(require(channel, "更新通道"));
        // Any path on the base is dropped; getPort is -1 when none was given, which keeps the
        // scheme's default port.
        return new URL(base.getProtocol(), base.getHost(), base.getPort(),
                "/api/v1/mobile/firmware/check?" + query);
    }

    static boolean containsOnlyPreviewParameters(URL url) {
        if (url == null || url.getQuery() == null) {
            return false;
        }
        // A limit of -1 keeps trailing empty pieces, so "chip=a&" splits into two parts and fails
        // the count.
        String[] parts = url.getQuery().split("&", -1);
        if (parts.length != 4) {
            return false;
        }
        Set<String> names = new HashSet<>();
        for (String part : parts) {
            int separator = part.indexOf('=');
            if (separator <= 0 || separator == part.length() - 1) {
                return false;
            }
            names.add(part.substring(0, separator).toLowerCase(Locale.US));
        }
        // Names are lower-cased but not decoded; a repeated name, such as two chip parts, leaves
        // three distinct names and fails.
        return names.size() == 4
                && names.contains("device_id")
                && names.contains("current_version")
                && names.contains("chip")
                && names.contains("channel");
    }

    private static String encode(String value) throws IOException {
        // URLEncoder writes a space as '+', turned here into %20, so "1.2 beta" becomes
        // 1.2%20beta.
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20");
    }

    private static String require(String value, String label) throws IOException {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty()) {
            throw new IOException(label + "不能为空");
        }
        return trimmed;
    }
}
