/*
 * Chooses the ring model code. A configured value is used when, after trimming and lower-casing,
 * it is in the supported set; otherwise the model is derived from the application id.
 */
package com.lantaza.s1;

import java.util.Locale;

final class RingModelPreference {
    private RingModelPreference() {
    }

    static String resolve(String applicationId, String configuredModel) {
        String model = normalize(configuredModel);
        if (isSupported(model)) return model;
        return defaultForPackage(applicationId);
    }

    /**
     * Only a dotted suffix matches, so "com.x.HK06" gives "hk06" while "com.xhk06" does not. An id
     * ending in ".ring" gives "unknown", and anything else, including null, gives "hk03".
     */
    static String defaultForPackage(String applicationId) {
        String packageName = applicationId == null ? "" : applicationId.trim().toLowerCase(Locale.US);
        for (String knownModel : new String[]{
                "hk01", "hk02", "hk03", "hk06", "hk18"
        }) {
            if (packageName.endsWith("." + knownModel)) return knownModel;
        }
        if (packageName.endsWith(".ring")) {
            return "unknown";
        }
        return "hk03";
    }

    /**
     * Exact comparison, which works because resolve normalises first, so "HK01 " is accepted as
     * "hk01".
     */
    private static boolean isSupported(String model) {
        return "unknown".equals(model)
                || "hk01".equals(model)
                || "hk02".equals(model)
                || "hk03".equals(model)
                || "hk06".equals(model)
                || "hk18".equals(model);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }
}
