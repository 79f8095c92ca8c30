/*
 * Custom View that draws the car silhouette across its full bounds and colours all four wheels
 * with one warning colour. The six Paints are set up once in the constructor and passed to
 * CarSilhouette on each onDraw. setWarnColor stores the colour and requests a redraw only when the
 * value changes.
 */
package com.lantaza.s1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * 俯视车身组件：车头朝上、四轮落在四角，轮廓来自 {@link CarSilhouette}。
 *
 * <p>四个轮胎按告警色染色；未设告警色时用默认深色。
 */
final class CarTopView extends View {

    private final Paint bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glassPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint roofPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wheelStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint lampPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** 四轮共色；0 表示无告警。 */
    private int warnColor = 0;

    CarTopView(Context context) {
        super(context);
        bodyPaint.setStyle(Paint.Style.STROKE);
        bodyPaint.setStrokeWidth(1.2f);
        // Body, glass and roof share one red hue at different low alphas.
        bodyPaint.setColor(Color.argb(26, 0xD9, 0x1E, 0x12));
        glassPaint.setColor(Color.argb(18, 0xD9, 0x1E, 0x12));
        roofPaint.setColor(Color.argb(34, 0xD9, 0x1E, 0x12));
        wheelPaint.setColor(Color.argb(210, 18, 18, 18));
        wheelStroke.setStyle(Paint.Style.STROKE);
        wheelStroke.setStrokeWidth(1f);
        lampPaint.setStyle(Paint.Style.STROKE);
        lampPaint.setStrokeCap(Paint.Cap.ROUND);
        lampPaint.setStrokeWidth(1.8f);
        lampPaint.setColor(Color.argb(220, 0xD9, 0x1E, 0x12));
    }

    void setWarnColor(int warnColor) {
        // Skips invalidate when the colour is unchanged, so repeated updates don't cause redraws.
        if (this.warnColor == warnColor) {
            return;
        }
        this.warnColor = warnColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int viewW = getWidth();
        int viewH = getHeight();
        // Width and height are zero before layout, and nothing is drawn then.
        if (viewW <= 0 || viewH <= 0) {
            return;
        }
        // The car fills the whole view, so it is stretched to the view's aspect ratio instead of
        // keeping 92:176.
        CarSilhouette.drawBody(canvas, 0, 0, viewW, viewH,
                bodyPaint, glassPaint, roofPaint, lampPaint);

        // 0 means no warning, so fully transparent black can't be used as a warning colour. The
        // fallback repeats wheelPaint's initial colour because drawWheel overwrites that paint on
        // every call.
        int color = warnColor == 0 ? Color.argb(210, 18, 18, 18) : warnColor;
        for (int corner = 0; corner < 4; corner++) {
            CarSilhouette.drawWheel(canvas, corner, 0, 0, viewW, viewH,
                    wheelPaint, wheelStroke, color);
        }
    }
}
