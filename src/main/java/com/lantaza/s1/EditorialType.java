/*
 * Lazily loads two display typefaces from bundled font assets and caches each in a static field,
 * so later calls for either font reuse the first result.
 */
package com.lantaza.s1;

import android.content.Context;
import android.graphics.Typeface;

final class EditorialType {
    private static Typeface anton;
    private static Typeface yellowtail;

    private EditorialType() {
    }

    static Typeface anton(Context context) {
        if (anton == null) {
            anton = load(context, "fonts/Anton-Regular.ttf", Typeface.create("sans-serif-black", Typeface.NORMAL));
        }
        return anton;
    }

    static Typeface yellowtail(Context context) {
        if (yellowtail == null) {
            yellowtail = load(context, "fonts/Yellowtail-Regular.ttf", Typeface.create("cursive", Typeface.ITALIC));
        }
        return yellowtail;
    }

    /**
     * Any RuntimeException from asset loading yields the fallback, which the callers then cache,
     * so a failed load is not retried.
     */
    private static Typeface load(Context context, String assetPath, Typeface fallback) {
        try {
            return Typeface.createFromAsset(context.getAssets(), assetPath);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
