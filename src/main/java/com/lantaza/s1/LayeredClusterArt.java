/*
 * Callers ask get() for the art each time they need it. A cached bitmap comes back while the
 * spec's path is unchanged; otherwise the old one is recycled and the asset is decoded in two
 * passes, first reading only its size, then decoding at a power-of-two downscale. A bitmap from an
 * earlier call must not be drawn after a path change, a null spec, or release().
 */
package com.lantaza.s1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/** Decodes and owns one asset bitmap, decoding again only when the asset path changes. */
final class LayeredClusterArt {
    private final Context context;
    private String loadedPath;
    private Bitmap bitmap;

    LayeredClusterArt(Context context) {
        // The application context is kept, so this object does not hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    Bitmap get(LayeredClusterSpec spec, int targetWidth, int targetHeight) {
        if (spec == null) {
            release();
            return null;
        }
        // A bitmap that was recycled elsewhere, or a failed earlier decode, misses the cache and
        // is decoded again.
        if (bitmap != null && !bitmap.isRecycled() && spec.assetPath.equals(loadedPath)) {
            return bitmap;
        }

        release();
        loadedPath = spec.assetPath;
        // Clamping targets to at least 1 keeps the halving loop in sampleSize finite; with a
        // target of 0, its condition would always hold.
        bitmap = decode(spec.assetPath, Math.max(1, targetWidth), Math.max(1, targetHeight));
        return bitmap;
    }

    private Bitmap decode(String assetPath, int targetWidth, int targetHeight) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream input = context.getAssets().open(assetPath)) {
                BitmapFactory.decodeStream(input, null, bounds);
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight,
                    targetWidth, targetHeight);
            try (InputStream input = context.getAssets().open(assetPath)) {
                return BitmapFactory.decodeStream(input, null, options);
            }
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Doubles the sample size while the halved image still covers the target. Example: a 4000x3000
     * source with a 1000x750 target reaches 4, since 4000/8 = 500 falls short of the target.
     */
    private static int sampleSize(int sourceWidth, int sourceHeight,
                                  int targetWidth, int targetHeight) {
        int size = 1;
        while (sourceWidth / (size * 2) >= targetWidth
                && sourceHeight / (size * 2) >= targetHeight) {
            size *= 2;
        }
        return Math.max(1, size);
    }

    void release() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
        loadedPath = null;
    }
}
