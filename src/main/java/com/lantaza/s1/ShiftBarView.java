/*
 * Draws a horizontal strip of fourteen rounded segments whose lit count follows an RPM fraction.
 * set rescales the input to the strip's range, stores it with a live flag and requests a redraw
 * only when either changes. onDraw lights each segment whose position lies below the stored
 * fraction and colours it by that position.
 */
package com.lantaza.s1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Fourteen-segment RPM shift strip. Fills over the 82-100 % range of the
 * input fraction; segments are OK green below 0.55 of the strip, warn amber
 * from 0.55 and bad red from 0.85.
 */
final class ShiftBarView extends View {

    private static final int SEGMENTS = 14;
    private static final int UNLIT = 0xFFD3CCBE;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF segment = new RectF();
    private double fraction;
    private boolean live;

    ShiftBarView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.FILL);
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    void set(double rpmFraction, boolean dataLive) {
        // Example: 0.91 gives (0.91 - 0.82) / 0.18 = 0.5, which lights segments 0 to 6, whose
        // positions i/13 are below 0.5; inputs at or below 0.82 light none.
        double f = Math.max(0, Math.min(1, (rpmFraction - 0.82) / 0.18));
        if (f == fraction && dataLive == live) {
            return;
        }
        fraction = f;
        live = dataLive;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), GlassUi.dp(getContext(), 5));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float gap = GlassUi.dp(getContext(), 3);
        float radius = GlassUi.dp(getContext(), 2);
        // Fourteen segments share the width with thirteen gaps; a view too narrow for positive
        // widths draws nothing.
        float segWidth = (getWidth() - gap * (SEGMENTS - 1)) / SEGMENTS;
        if (segWidth <= 0) {
            return;
        }
        paint.setAlpha(live ? 255 : 115);
        for (int i = 0; i < SEGMENTS; i++) {
            double position = i / (double) (SEGMENTS - 1);
            boolean lit = live && fraction > position;
            paint.setColor(lit ? litColor(position) : UNLIT);
            float x = i * (segWidth + gap);
            segment.set(x, 0, x + segWidth, getHeight());
            canvas.drawRoundRect(segment, radius, radius, paint);
        }
    }

    /**
     * With positions i/13, segments 0 to 7 are green, 8 to 11 amber and 12 to 13 red.
     */
    private static int litColor(double position) {
        if (position < 0.55) {
            return GlassUi.OK;
        }
        if (position < 0.85) {
            return GlassUi.WARN;
        }
        return GlassUi.BAD;
    }
}
