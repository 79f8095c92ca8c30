/*
 * Draws a top-down car outline from fixed path data on a 92×176 grid, scaled into any target
 * rectangle. The paths are built once in the static initializer and shared by every call. drawBody
 * scales the canvas itself, while wheelCenter and drawWheel scale the wheel rectangles by hand
 * from the same per-corner offsets. Corners are numbered 0 top-left, 1 top-right, 2 bottom-left
 * and 3 bottom-right, and drawWheel rewrites the one shared WHEEL rectangle on each call.
 */
package com.lantaza.s1;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * 俯视车身轮廓。
 *
 * <p>坐标是固定的 92×176 网格，绘制时按目标矩形缩放
 * （{@link #GRID_W}×{@link #GRID_H}），不依赖画布尺寸。
 */
final class CarSilhouette {

    /** 网格宽度（单位）。车身路径坐标以此为基准，缩放时 sx = dstW / GRID_W。 */
    static final float GRID_W = 92f;
    /** 网格高度（单位）。 */
    static final float GRID_H = 176f;

    private static final float WHEEL_W = 10f;
    private static final float WHEEL_H = 30f;

    /**
     * Static paths shared by all callers; after the static block they are only drawn, never
     * changed.
     */
    private static final Path BODY = new Path();
    private static final Path WINDSHIELD = new Path();
    private static final Path ROOF = new Path();
    private static final Path REAR_GLASS = new Path();
    private static final Path HEADLAMP = new Path();
    /**
     * Scratch rectangle that drawWheel overwrites on every call.
     */
    private static final RectF WHEEL = new RectF();

    static {
        // The body outline is mirror-symmetric about x=46, e.g. 30 on the left matches 62 on the
        // right.
        BODY.moveTo(46f, 5f);
        BODY.cubicTo(35f, 5f, 31f, 10f, 30f, 19f);
        BODY.lineTo(27f, 44f);
        BODY.cubicTo(26f, 54f, 26f, 60f, 27f, 70f);
        BODY.lineTo(28f, 104f);
        BODY.cubicTo(27f, 116f, 27f, 126f, 28f, 136f);
        BODY.lineTo(30f, 157f);
        BODY.cubicTo(31f, 166f, 36f, 171f, 46f, 171f);
        BODY.cubicTo(56f, 171f, 61f, 166f, 62f, 157f);
        BODY.lineTo(64f, 136f);
        BODY.cubicTo(65f, 126f, 65f, 116f, 64f, 104f);
        BODY.lineTo(65f, 70f);
        BODY.cubicTo(66f, 60f, 66f, 54f, 65f, 44f);
        BODY.lineTo(62f, 19f);
        BODY.cubicTo(61f, 10f, 57f, 5f, 46f, 5f);
        BODY.close();

        WINDSHIELD.moveTo(32f, 40f);
        WINDSHIELD.quadTo(46f, 33f, 60f, 40f);
        WINDSHIELD.lineTo(59f, 48f);
        WINDSHIELD.lineTo(33f, 48f);
        WINDSHIELD.close();

        ROOF.moveTo(33f, 50f);
        ROOF.lineTo(59f, 50f);
        ROOF.lineTo(58f, 92f);
        ROOF.quadTo(46f, 96f, 34f, 92f);
        ROOF.close();

        REAR_GLASS.moveTo(34f, 95f);
        REAR_GLASS.quadTo(46f, 99f, 58f, 95f);
        REAR_GLASS.lineTo(59f, 106f);
        REAR_GLASS.lineTo(33f, 106f);
        REAR_GLASS.close();

        // The headlamp is an open curve with no close, drawn with a stroke paint.
        HEADLAMP.moveTo(37f, 9f);
        HEADLAMP.quadTo(46f, 6f, 55f, 9f);
    }

    private CarSilhouette() {}

    /**
     * 画车身轮廓——挡风、后窗、车顶、车身、前灯，一步到位。
     *
     * <p>四支 Paint 由调用方持有，这里只管路径缩放与画。
     */
    static void drawBody(Canvas canvas, float dstX, float dstY, float dstW, float dstH,
            Paint bodyFill, Paint glassFill, Paint roofFill, Paint lampStroke) {
        // A zero or negative target size draws nothing, which avoids a zero or flipped scale.
        if (dstW <= 0 || dstH <= 0) {
            return;
        }
        // save and restore keep the translate and scale from affecting the caller's later drawing.
        // Stroke widths are scaled as well, so the paint widths are in grid units here.
        canvas.save();
        canvas.translate(dstX, dstY);
        canvas.scale(scaleX(dstW), scaleY(dstH));
        // Glass and roof are painted first and the body last, so whatever the body paint draws
        // ends up on top of them.
        canvas.drawPath(WINDSHIELD, glassFill);
        canvas.drawPath(REAR_GLASS, glassFill);
        canvas.drawPath(ROOF, roofFill);
        canvas.drawPath(BODY, bodyFill);
        canvas.drawPath(HEADLAMP, lampStroke);
        canvas.restore();
    }

    /** 某角轮胎中心点（目标画布坐标），写进调用方复用的 float[2]，省 PointF 分配。 */
    static void wheelCenter(int corner, float dstX, float dstY, float dstW, float dstH,
            float[] outXy) {
        // 轮胎框左上角：角 0/2 在左、1/3 在右；角 0/1 在上、2/3 在下；再加半个轮胎宽/高得到中心
        float tx = ((corner == 0) || (corner == 2)) ? 15f : 15f + 52f;
        // E.g. corner 3 gives tx=67 and ty=118, so the grid centre is (72, 133); with a 184×352
        // target the scale is 2 and the centre is (144, 266) plus dstX and dstY.
        float ty = ((corner == 0) || (corner == 1)) ? 26f : 26f + 92f;
        outXy[0] = dstX + (tx + WHEEL_W / 2f) * scaleX(dstW);
        outXy[1] = dstY + (ty + WHEEL_H / 2f) * scaleY(dstH);
    }

    /**
     * 画某角轮胎。wheelFill/wheelStroke 由调用方持有，color 由调用方传入。
     */
    static void drawWheel(Canvas canvas, int corner, float dstX, float dstY, float dstW, float dstH,
            Paint wheelFill, Paint wheelStroke, int color) {
        float tx = ((corner == 0) || (corner == 2)) ? 15f : 15f + 52f;
        float ty = ((corner == 0) || (corner == 1)) ? 26f : 26f + 92f;
        float sX = scaleX(dstW);
        float sY = scaleY(dstH);
        // The rectangle is mapped straight into target coordinates instead of scaling the canvas,
        // so the wheel stroke width stays in pixels.
        WHEEL.set(dstX + tx * sX, dstY + ty * sY,
                dstX + (tx + WHEEL_W) * sX, dstY + (ty + WHEEL_H) * sY);

        // The corner radius is 30% of the shorter side; e.g. a 10-unit-wide wheel at scale 1 gets
        // a radius of 3.
        float r = Math.min(WHEEL.width(), WHEEL.height()) * 0.30f;
        // This changes the caller's Paint color, and the change persists after the call.
        wheelFill.setColor(color);
        canvas.drawRoundRect(WHEEL, r, r, wheelFill);

        // The outline uses the same RGB at alpha 110 of 255.
        wheelStroke.setColor(withAlpha(color, 110));
        canvas.drawRoundRect(WHEEL, r, r, wheelStroke);
    }

    static float scaleX(float dstW) {
        return dstW / GRID_W;
    }

    static float scaleY(float dstH) {
        return dstH / GRID_H;
    }

    private static int withAlpha(int color, int alpha) {
        // Keeps the RGB bits and puts alpha in the top byte; e.g. 0xFF123456 with alpha 110 gives
        // 0x6E123456.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
