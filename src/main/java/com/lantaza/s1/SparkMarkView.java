/*
 * Draws a four-pointed star scaled to the view's shorter side and filled with a vertical orange
 * gradient. Each onDraw rebuilds the shared path and attaches a freshly built shader to the
 * reusable paint, then detaches it after drawing.
 */
package com.lantaza.s1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

/** 橙色渐变的四角火花标志。 */
final class SparkMarkView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    SparkMarkView(Context context) {
        super(context);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // Skips drawing before layout gives the view a size, so the gradient never spans zero
        // height.
        if (w <= 0 || h <= 0) return;

        float cx = w / 2f;
        float cy = h / 2f;
        float r = Math.min(w, h) / 2f;
        // Control points sit only 0.13 r from the center, so each edge bows inward; in a 100 by
        // 100 view r is 50 and wave is 6.5.
        float wave = r * 0.13f;

        path.reset();
        // Starts at the top tip and runs clockwise through the right, bottom and left tips back to
        // the top.
        path.moveTo(cx, cy - r);
        path.quadTo(cx + wave, cy - wave, cx + r, cy);
        path.quadTo(cx + wave, cy + wave, cx, cy + r);
        path.quadTo(cx - wave, cy + wave, cx - r, cy);
        path.quadTo(cx - wave, cy - wave, cx, cy - r);
        path.close();

        // The gradient runs across the full view height, not just the star, so in a tall view the
        // star shows only its middle colors.
        paint.setShader(new LinearGradient(
                0, 0, 0, h,
                Color.rgb(255, 176, 103),
                Color.rgb(255, 107, 26),
                Shader.TileMode.CLAMP));
        canvas.drawPath(path, paint);
        paint.setShader(null);
    }
}
