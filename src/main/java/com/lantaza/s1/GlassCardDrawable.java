/*
 * Draws a rounded card with GlassUi colors: a vertical translucent gradient fill, a hairline
 * border, and a white sheen along the top of the border. The gradients are built in onBoundsChange
 * from the current bounds and alpha overrides, then reused by draw until the bounds change again.
 * brighter and noSheen return this so they can be chained after construction.
 */
package com.lantaza.s1;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Reusable frosted-glass card surface: translucent fill + hairline border + sheen. */
final class GlassCardDrawable extends Drawable {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hairlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sheenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float radius;
    private final float strokeWidth;
    private int topAlpha = -1; // -1 → GlassUi defaults
    private int bottomAlpha = -1;
    /**
     * Shaders are created only in onBoundsChange; brighter clears fillShader, but its new alphas
     * are read only when the bounds next change.
     */
    private Shader fillShader;
    private Shader sheenShader;
    private boolean sheen = true;
    /**
     * The drawable's alpha, kept so draw can scale the hairline's own alpha by it.
     */
    private int alpha = 255;

    GlassCardDrawable(float radiusPx, float strokePx) {
        radius = radiusPx;
        strokeWidth = strokePx;
        fillPaint.setStyle(Paint.Style.FILL);
        hairlinePaint.setStyle(Paint.Style.STROKE);
        hairlinePaint.setStrokeWidth(strokePx);
        hairlinePaint.setColor(GlassUi.LINE);
        sheenPaint.setStyle(Paint.Style.STROKE);
        sheenPaint.setStrokeWidth(strokePx);
    }

    GlassCardDrawable brighter(int top, int bottom) {
        topAlpha = top; bottomAlpha = bottom; fillShader = null; invalidateSelf(); return this;
    }

    GlassCardDrawable noSheen() { sheen = false; invalidateSelf(); return this; }

    @Override protected void onBoundsChange(Rect bounds) {
        rect.set(bounds);
        // The rect is inset by half the stroke so the border stroke, which is centered on the
        // path, stays inside the bounds.
        rect.inset(strokeWidth / 2f, strokeWidth / 2f);
        int rgb = GlassUi.CARD_TOP_RGB;
        int r = Color.red(rgb), g = Color.green(rgb), b = Color.blue(rgb);
        int top = topAlpha < 0 ? GlassUi.CARD_TOP_ALPHA : topAlpha;
        int bottom = bottomAlpha < 0 ? GlassUi.CARD_BOTTOM_ALPHA : bottomAlpha;
        fillShader = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                Color.argb(top, r, g, b), Color.argb(bottom, r, g, b),
                Shader.TileMode.CLAMP);
        // The sheen fades from white at CARD_SHEEN_ALPHA to transparent over the top 42 percent of
        // the height, and a stroke paint draws it, so it lights only the upper border.
        sheenShader = new LinearGradient(rect.left, rect.top, rect.left,
                rect.top + rect.height() * 0.42f,
                Color.argb(GlassUi.CARD_SHEEN_ALPHA, 255, 255, 255), Color.TRANSPARENT,
                Shader.TileMode.CLAMP);
        fillPaint.setShader(fillShader);
        sheenPaint.setShader(sheenShader);
    }

    @Override public void draw(Canvas canvas) {
        // The rect is empty before bounds are set, or when the bounds are no wider or taller than
        // the stroke.
        if (rect.isEmpty()) return;
        // LINE carries its own alpha, which the drawable's alpha scales.
        hairlinePaint.setColor(GlassUi.LINE);
        // setColor resets the alpha each frame; a LINE alpha of 80 at drawable alpha 128 gives
        // 80*128/255 = 40.
        hairlinePaint.setAlpha(Color.alpha(GlassUi.LINE) * alpha / 255);
        // Fill first, then hairline, then sheen, so the border and sheen lie over the fill.
        canvas.drawRoundRect(rect, radius, radius, fillPaint);
        canvas.drawRoundRect(rect, radius, radius, hairlinePaint);
        if (sheen && GlassUi.CARD_SHEEN_ALPHA > 0) {
            canvas.drawRoundRect(rect, radius, radius, sheenPaint);
        }
    }

    @Override public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        this.alpha = alpha;
        sheenPaint.setAlpha(alpha);
    }
    /**
     * Only the fill takes the color filter; the hairline and sheen keep their colors.
     */
    @Override public void setColorFilter(ColorFilter cf) { fillPaint.setColorFilter(cf); }
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
}
