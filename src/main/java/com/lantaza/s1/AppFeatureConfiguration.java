package com.lantaza.s1;

import android.content.Context;

/**
 * Feature declarations for optional hardware tiers. A missing lantaza_supports_ring resource
 * counts as supported.
 */
final class AppFeatureConfiguration {
    private AppFeatureConfiguration() {
    }

    static boolean supportsRing(Context context) {
        android.content.res.Resources resources = context.getResources();
        int resource = resources.getIdentifier(
                "lantaza_supports_ring", "bool", context.getPackageName());
        // getIdentifier returns 0 when the bool resource is not defined, and that case counts as
        // supported.
        return resource == 0 || resources.getBoolean(resource);
    }
}
