/*
 * Paints its whole bounds as a background of soft radial colour blobs, using the colours, alphas
 * and background values held in GlassUi's static fields. In dark mode it fills the background
 * colour and, given at least four colours, draws four blobs, three of which drift with the phase.
 * In light mode it paints a cached diagonal gradient and then two or three fixed blobs. setPhase
 * does nothing until setAnimated(true) has been called.
 */
package com.lantaza.s1;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class AuroraDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int width;
    private int height;
    private Shader baseShader;
    /**
     * -1 means no gradient has been built yet; basePaint compares these with width and height so
     * it rebuilds only after a size change.
     */
    private int baseWidth = -1;
    private int baseHeight = -1;
    /**
     * Animation position in turns; drift multiplies it by 2π.
     */
    private float phase;
    private boolean animatedAllowed;

    @Override
    public void draw(Canvas canvas) {
        int[] colors = GlassUi.AURORA_COLORS;
        float[] alphas = GlassUi.AURORA_ALPHAS;
        if (colors == null || alphas == null) {
            return;
        }
        if (GlassUi.DARK) {
            canvas.drawColor(GlassUi.BG);
            if (width <= 0 || height <= 0 || colors.length < 4) {
                return;
            }
            blob(canvas, colors[0], alphas[0], -0.06f + drift(0.012f, 0f), 0.05f + drift(0f, 0.010f), 0.46f);
            blob(canvas, colors[1], alphas[1], 1.02f + drift(-0.014f, 0f), 0.30f + drift(0f, 0.012f), 0.40f);
            blob(canvas, colors[2], alphas[2], 0.06f + drift(0.010f, 0f), 1.00f + drift(0f, -0.008f), 0.48f);
            blob(canvas, colors[3], alphas[3], 0.94f, -0.02f, 0.34f);
            return;
        }

        if (width <= 0 || height <= 0) {
            return;
        }
        canvas.drawRect(0, 0, width, height, basePaint());
        if (colors.length < 2) {
            return;
        }
        blob(canvas, colors[0], alphas[0], -0.10f, -0.04f, 0.72f);
        blob(canvas, colors[1], alphas[1], 0.96f, 0.02f, 0.66f);
        if (colors.length > 2) {
            blob(canvas, colors[2], alphas[2], 0.50f, 1.04f, 0.78f);
        }
    }

    /**
     * Reuses the one shared Paint and forces its alpha to 255 so the gradient draws at full
     * strength.
     */
    private Paint basePaint() {
        if (baseShader == null || baseWidth != width || baseHeight != height) {
            baseShader = new LinearGradient(
                    0, 0,
                    width * 0.35f, height,
                    GlassUi.BG_TOP,
                    GlassUi.BG_BOTTOM,
                    Shader.TileMode.CLAMP);
            baseWidth = width;
            baseHeight = height;
        }
        paint.setShader(baseShader);
        paint.setAlpha(255);
        return paint;
    }

    private float drift(float sinFactor, float cosFactor) {
        if (!animatedAllowed) {
            return 0f;
        }
        // At phase 0 each blob stays at its resting spot; without this check the cosine term would
        // shift it, e.g. drift(0f, 0.010f) would return 0.010.
        if (phase == 0f) {
            return 0f;
        }
        // Example: phase 0.25 gives an angle of π/2, so drift(0.012f, 0f) moves a blob by 1.2% of
        // the width.
        double angle = phase * Math.PI * 2.0;
        return (float) (Math.sin(angle) * sinFactor + Math.cos(angle) * cosFactor);
    }

    private void blob(Canvas canvas, int color, float alpha, float fx, float fy, float rf) {
        float cx = width * fx;
        float cy = height * fy;
        // The radius scales from the larger of width and 72% of height; 1080×2400 with rf 0.46
        // gives 0.46 × 1728 ≈ 795 px.
        float r = rf * Math.max(width, height * 0.72f);
        int centerAlpha = Math.round(alpha * 255f);
        // With alpha 0.5 the centre gets 128 and the 0.48 stop gets 54, fading to transparent at
        // the edge.
        int midAlpha = Math.round(alpha * 0.42f * 255f);
        int centerColor = Color.argb(centerAlpha, Color.red(color), Color.green(color), Color.blue(color));
        int midColor = Color.argb(midAlpha, Color.red(color), Color.green(color), Color.blue(color));
        Shader shader = new RadialGradient(
                cx, cy, r,
                new int[]{centerColor, midColor, Color.TRANSPARENT},
                new float[]{0f, 0.48f, 1f},
                Shader.TileMode.CLAMP);
        paint.setShader(shader);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setShader(null);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        width = bounds.width();
        height = bounds.height();
        // Forces basePaint to build a new gradient for the new size.
        baseShader = null;
    }

    void setPhase(float newPhase) {
        if (!animatedAllowed) {
            return;
        }
        phase = newPhase;
        invalidateSelf();
    }

    /**
     * Does not redraw; the change shows on the next setPhase or invalidation.
     */
    void setAnimated(boolean allowed) {
        animatedAllowed = allowed;
    }

    /**
     * Alpha and colour filters have no effect; drawing always uses the colours' own alpha.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
