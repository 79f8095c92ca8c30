/*
 * Draws an outlined warning-lamp icon that scales with the view's current size. The constructor
 * sets up one red, stroked, round-capped paint. onDraw then rebuilds two reusable paths from
 * fractions of the width and height, and draws them together with four straight lines.
 */
package com.lantaza.s1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class OilPressureLampView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path body = new Path();
    private final Path drop = new Path();

    OilPressureLampView(Context context) {
        super(context);
        paint.setColor(GlassUi.RED);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 3 dp converted to pixels through GlassUi.dp. Line thickness therefore
        // stays constant across screen densities, while the shape itself scales with the view.
        paint.setStrokeWidth(dp(3));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // The paths are fields that are reset on every draw rather than allocated. Every
        // coordinate is a fraction of the current size, so on a 100×100 view the closed body
        // outline starts at (16, 40) and its bottom edge lies at y = 72.
        body.reset();
        body.moveTo(w * 0.16f, h * 0.40f);
        body.lineTo(w * 0.54f, h * 0.40f);
        body.lineTo(w * 0.68f, h * 0.57f);
        body.lineTo(w * 0.68f, h * 0.72f);
        body.lineTo(w * 0.18f, h * 0.72f);
        body.close();
        canvas.drawPath(body, paint);
        canvas.drawLine(w * 0.21f, h * 0.31f, w * 0.48f, h * 0.31f, paint);
        canvas.drawLine(w * 0.28f, h * 0.31f, w * 0.28f, h * 0.40f, paint);
        // These two lines leave the body's right corner at (0.68w, 0.57h), rise to (0.83w, 0.48h),
        // then turn slightly downward.
        canvas.drawLine(w * 0.68f, h * 0.57f, w * 0.83f, h * 0.48f, paint);
        canvas.drawLine(w * 0.83f, h * 0.48f, w * 0.90f, h * 0.51f, paint);
        drop.reset();
        // The drop is two cubic curves that both start or end at the top point (0.86w, 0.62h) and
        // meet at the bottom point (0.86w, 0.84h). Each curve bulges to one side.
        drop.moveTo(w * 0.86f, h * 0.62f);
        drop.cubicTo(w * 0.78f, h * 0.73f, w * 0.80f, h * 0.84f, w * 0.86f, h * 0.84f);
        drop.cubicTo(w * 0.94f, h * 0.84f, w * 0.95f, h * 0.73f, w * 0.86f, h * 0.62f);
        canvas.drawPath(drop, paint);
    }

    private int dp(float value) {
        return GlassUi.dp(getContext(), value);
    }
}
