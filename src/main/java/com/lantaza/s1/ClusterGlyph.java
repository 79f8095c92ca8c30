/*
 * Draws small vector icons and a cartoon face onto an Android Canvas. Icon kinds come from
 * ClusterIconSet through iconFor and autoIconFor. drawIcon sends kinds at or above RADIATOR to
 * stroked outline drawings; for the rest it builds a filled path in a unit box and scales it into
 * place. moodFor turns a nullable reading into one of four mood codes, which drawFace uses to
 * choose the eyes, mouth and blush. The fields path, scratch, rect and outline are reused by every
 * call on an instance, and each drawing step resets or re-sets them before use.
 */
package com.lantaza.s1;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

final class ClusterGlyph
{
    /**
     * These mirror ClusterIconSet so kind codes from iconFor or autoIconFor compare directly
     * against the cases in drawIcon.
     */
    static final int DROP = ClusterIconSet.DROP;
    static final int BOLT = ClusterIconSet.BOLT;
    static final int FLAME = ClusterIconSet.FLAME;
    static final int HEART = ClusterIconSet.HEART;
    static final int STAR = ClusterIconSet.STAR;
    static final int BATTERY = ClusterIconSet.BATTERY;
    static final int DOT = ClusterIconSet.DOT;
    /**
     * Mood codes are a separate numbering from icon kinds; moodFor returns them and drawFace
     * branches on them.
     */
    static final int MOOD_BLANK = 0;
    static final int MOOD_CALM = 1;
    static final int MOOD_HAPPY = 2;
    static final int MOOD_STRAIN = 3;

    static final int RADIATOR = ClusterIconSet.RADIATOR;
    static final int BATTERY_POST = ClusterIconSet.BATTERY_POST;
    static final int THROTTLE = ClusterIconSet.THROTTLE;
    static final int FUEL_TANK = ClusterIconSet.FUEL_TANK;
    static final int BRAKE_DISC = ClusterIconSet.BRAKE_DISC;
    static final int BATTERY_PACK = ClusterIconSet.BATTERY_PACK;

    /**
     * path holds the current icon or face part and is appended to by the build methods. scratch is
     * used by the small face helpers, so their shapes never touch path.
     */
    private final Path path = new Path();
    private final Path scratch = new Path();
    private final RectF rect = new RectF();
    /**
     * Stroke paint used only by drawAutoIcon; it takes the caller paint's color on every call.
     */
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);

    static int iconFor(String label)
    {
        return ClusterIconSet.kindOf(label);
    }

    static int autoIconFor(String label)
    {
        return ClusterIconSet.kindOfAuto(label);
    }

    /**
     * Divides the reading by 8000 and clamps it to 0..1 before testing thresholds. For example,
     * 4000 gives 0.5, which is HAPPY; 3000 gives 0.375, which is CALM; 6560 gives exactly 0.82,
     * which is STRAIN. Any negative value clamps to 0 and gives CALM. A null reading, or hasGForce
     * false, gives BLANK.
     */
    static int moodFor(Double gForce, boolean hasGForce)
    {
        if (!hasGForce || gForce == null)
        {
            return MOOD_BLANK;
        }
        double value = Math.max(0.0, Math.min(1.0, gForce / 8000.0));
        if (value >= 0.82)
        {
            return MOOD_STRAIN;
        }
        if (value >= 0.45)
        {
            return MOOD_HAPPY;
        }
        return MOOD_CALM;
    }

    /**
     * Shapes are defined in a 0..1 unit box. The canvas is translated to (cx, cy) and then scaled
     * by size, so (cx, cy) is the box's top-left corner and size is its side length in pixels.
     */
    void drawIcon(Canvas canvas, int kind, float cx, float cy, float size, Paint paint)
    {
        // Relies on outline kinds being numbered from RADIATOR upward. Any larger unknown int also
        // lands here and falls to the BATTERY_PACK default.
        if (kind >= RADIATOR)
        {
            drawAutoIcon(canvas, kind, cx, cy, size, paint);
            return;
        }
        // Build methods append to path, so it must be cleared first or the previous icon would be
        // drawn again.
        path.reset();
        switch (kind)
        {
            case DROP:
                buildDrop();
                break;
            case BOLT:
                buildBolt();
                break;
            case FLAME:
                buildFlame();
                break;
            case HEART:
                buildHeart();
                break;
            case STAR:
                buildStar();
                break;
            case BATTERY:
                buildBattery();
                break;
            case DOT:
            // Unknown kinds below RADIATOR, including negative values, draw a dot.
            default:
                buildDot();
                break;
        }
        // save and restore keep the translate and scale from leaking into the caller's canvas
        // state.
        canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(size, size);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    /**
     * The stroke width of 0.10 is in unit-box space, so it scales with size; at size 40 it becomes
     * a 4 px line. Solid details such as posts and bolt holes use the caller's paint, whose style
     * is not changed here.
     */
    private void drawAutoIcon(Canvas canvas, int kind, float cx, float cy, float size, Paint paint)
    {
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeCap(Paint.Cap.ROUND);
        outline.setStrokeJoin(Paint.Join.ROUND);
        outline.setColor(paint.getColor());
        canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(size, size);
        outline.setStrokeWidth(0.10f);
        switch (kind)
        {
            case RADIATOR:
                rect.set(0.12f, 0.28f, 0.88f, 0.82f);
                canvas.drawRoundRect(rect, 0.08f, 0.08f, outline);
                for (int i = 0; i < 3; i++)
                {
                    // Three fins are placed at x = 0.32, 0.50 and 0.68.
                    float x = 0.32f + i * 0.18f;
                    canvas.drawLine(x, 0.38f, x, 0.72f, outline);
                }
                canvas.drawLine(0.30f, 0.28f, 0.30f, 0.12f, outline);
                canvas.drawLine(0.70f, 0.28f, 0.70f, 0.12f, outline);
                break;
            case BATTERY_POST:
                rect.set(0.08f, 0.30f, 0.92f, 0.84f);
                canvas.drawRoundRect(rect, 0.08f, 0.08f, outline);
                rect.set(0.22f, 0.16f, 0.36f, 0.32f);
                canvas.drawRect(rect, paint);
                rect.set(0.64f, 0.16f, 0.78f, 0.32f);
                canvas.drawRect(rect, paint);
                break;
            case THROTTLE:
                canvas.drawCircle(0.50f, 0.50f, 0.30f, outline);
                canvas.drawLine(0.28f, 0.34f, 0.72f, 0.66f, outline);
                canvas.drawLine(0.02f, 0.50f, 0.18f, 0.50f, outline);
                canvas.drawLine(0.82f, 0.50f, 0.98f, 0.50f, outline);
                break;
            case FUEL_TANK:
                rect.set(0.14f, 0.34f, 0.86f, 0.86f);
                canvas.drawRoundRect(rect, 0.10f, 0.10f, outline);
                canvas.drawLine(0.62f, 0.34f, 0.62f, 0.18f, outline);
                canvas.drawLine(0.62f, 0.18f, 0.80f, 0.18f, outline);
                break;
            case BRAKE_DISC:
                canvas.drawCircle(0.50f, 0.50f, 0.46f, outline);
                canvas.drawCircle(0.50f, 0.50f, 0.17f, outline);
                for (int i = 0; i < 5; i++)
                {
                    // Five holes sit 72° apart on a 0.30 radius, starting straight up at -90°. For
                    // i = 0 the hole is at (0.50, 0.20).
                    double rad = Math.toRadians(-90 + i * 72);
                    float x = 0.50f + (float) Math.cos(rad) * 0.30f;
                    float y = 0.50f + (float) Math.sin(rad) * 0.30f;
                    canvas.drawCircle(x, y, 0.05f, paint);
                }
                break;
            case BATTERY_PACK:
            default:
                for (int i = 0; i < 3; i++)
                {
                    // Three cells, each 0.26 wide, are spaced 0.30 apart. Their left edges are
                    // 0.08, 0.38 and 0.68, so the last one ends at 0.94.
                    float left = 0.08f + i * 0.30f;
                    rect.set(left, 0.34f, left + 0.26f, 0.86f);
                    canvas.drawRoundRect(rect, 0.05f, 0.05f, outline);
                }
                canvas.drawLine(0.20f, 0.22f, 0.80f, 0.22f, outline);
                canvas.drawLine(0.20f, 0.22f, 0.20f, 0.34f, outline);
                canvas.drawLine(0.80f, 0.22f, 0.80f, 0.34f, outline);
                break;
        }
        canvas.restore();
    }

    /**
     * A closed teardrop made of four cubics, with its tip at the top (0.50, 0.04) and its widest
     * point at y = 0.64.
     */
    private void buildDrop()
    {
        path.moveTo(0.50f, 0.04f);
        path.cubicTo(0.50f, 0.04f, 0.14f, 0.44f, 0.14f, 0.64f);
        path.cubicTo(0.14f, 0.82f, 0.30f, 0.95f, 0.50f, 0.95f);
        path.cubicTo(0.70f, 0.95f, 0.86f, 0.82f, 0.86f, 0.64f);
        path.cubicTo(0.86f, 0.44f, 0.50f, 0.04f, 0.50f, 0.04f);
        path.close();
    }

    private void buildBolt()
    {
        path.moveTo(0.60f, 0.02f);
        path.lineTo(0.20f, 0.56f);
        path.lineTo(0.45f, 0.56f);
        path.lineTo(0.40f, 0.98f);
        path.lineTo(0.80f, 0.42f);
        path.lineTo(0.54f, 0.42f);
        path.close();
    }

    private void buildFlame()
    {
        path.moveTo(0.50f, 0.02f);
        path.cubicTo(0.62f, 0.22f, 0.86f, 0.34f, 0.86f, 0.60f);
        path.cubicTo(0.86f, 0.82f, 0.70f, 0.96f, 0.50f, 0.96f);
        path.cubicTo(0.30f, 0.96f, 0.14f, 0.82f, 0.14f, 0.60f);
        path.cubicTo(0.14f, 0.44f, 0.26f, 0.34f, 0.36f, 0.20f);
        path.cubicTo(0.38f, 0.34f, 0.44f, 0.42f, 0.50f, 0.46f);
        path.cubicTo(0.54f, 0.34f, 0.52f, 0.16f, 0.50f, 0.02f);
        path.close();
    }

    private void buildHeart()
    {
        path.moveTo(0.50f, 0.90f);
        path.cubicTo(0.50f, 0.90f, 0.05f, 0.60f, 0.05f, 0.32f);
        path.cubicTo(0.05f, 0.15f, 0.18f, 0.04f, 0.32f, 0.04f);
        path.cubicTo(0.42f, 0.04f, 0.48f, 0.11f, 0.50f, 0.17f);
        path.cubicTo(0.52f, 0.11f, 0.58f, 0.04f, 0.68f, 0.04f);
        path.cubicTo(0.82f, 0.04f, 0.95f, 0.15f, 0.95f, 0.32f);
        path.cubicTo(0.95f, 0.60f, 0.50f, 0.90f, 0.50f, 0.90f);
        path.close();
    }

    /**
     * Ten vertices, 36° apart, alternate between an outer radius of 0.50 and an inner radius of
     * 0.21. For i = 0 the angle is -90°, giving the top point (0.50, 0.00).
     */
    private void buildStar()
    {
        for (int i = 0; i < 10; i++)
        {
            double angle = Math.toRadians(-90 + i * 36);
            float radius = i % 2 == 0 ? 0.50f : 0.21f;
            float x = 0.50f + (float) Math.cos(angle) * radius;
            float y = 0.50f + (float) Math.sin(angle) * radius;
            if (i == 0)
            {
                path.moveTo(x, y);
            }
            else
            {
                path.lineTo(x, y);
            }
        }
        path.close();
    }

    /**
     * Body and terminal are two clockwise round-rect contours in one path, so both are filled
     * together.
     */
    private void buildBattery()
    {
        rect.set(0.04f, 0.24f, 0.84f, 0.80f);
        path.addRoundRect(rect, 0.10f, 0.10f, Path.Direction.CW);
        rect.set(0.86f, 0.40f, 0.98f, 0.64f);
        path.addRoundRect(rect, 0.04f, 0.04f, Path.Direction.CW);
    }

    private void buildDot()
    {
        path.addCircle(0.50f, 0.50f, 0.34f, Path.Direction.CW);
    }

    /**
     * Unlike drawIcon, the coordinates here are absolute. (cx, cy) is the face center and drawSize
     * scales offsets; the face spans about ±1.06 × drawSize horizontally and from -1.24 to +0.98 ×
     * drawSize vertically. The method changes the color, style and stroke width of both paints and
     * leaves them changed. It draws the body, side lines and shell cap first, then the
     * mood-specific features.
     */
    void drawFace(Canvas canvas, float cx, float cy, float drawSize, int mood,
        Paint fillPaint, Paint linePaint, int core, int eyes, int blush, int shell)
    {
        path.reset();
        path.moveTo(cx - drawSize * 0.94f, cy - drawSize * 0.12f);
        path.cubicTo(cx - drawSize * 0.94f, cy - drawSize * 0.88f, cx - drawSize * 0.46f, cy - drawSize * 1.04f, cx, cy - drawSize * 1.04f);
        path.cubicTo(cx + drawSize * 0.46f, cy - drawSize * 1.04f, cx + drawSize * 0.94f, cy - drawSize * 0.88f, cx + drawSize * 0.94f, cy - drawSize * 0.12f);
        path.cubicTo(cx + drawSize * 0.94f, cy + drawSize * 0.58f, cx + drawSize * 0.50f, cy + drawSize * 0.98f, cx, cy + drawSize * 0.98f);
        path.cubicTo(cx - drawSize * 0.50f, cy + drawSize * 0.98f, cx - drawSize * 0.94f, cy + drawSize * 0.58f, cx - drawSize * 0.94f, cy - drawSize * 0.12f);
        path.close();
        fillPaint.setColor(core);
        canvas.drawPath(path, fillPaint);

        // The 1.4 px floor keeps side lines visible on small faces. At drawSize 10, 0.10 ×
        // drawSize would be 1.0 px, so 1.4 px is used.
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(shell);
        linePaint.setStrokeWidth(Math.max(1.4f, drawSize * 0.10f));
        canvas.drawLine(cx - drawSize * 0.96f, cy - drawSize * 0.30f, cx - drawSize * 1.02f, cy + drawSize * 0.42f, linePaint);
        canvas.drawLine(cx + drawSize * 0.96f, cy - drawSize * 0.30f, cx + drawSize * 1.02f, cy + drawSize * 0.42f, linePaint);

        // path is rebuilt as the shell cap, with a zigzag lower edge, and drawn over the top of
        // the body.
        path.reset();
        path.moveTo(cx - drawSize * 1.00f, cy - drawSize * 0.18f);
        path.cubicTo(cx - drawSize * 1.06f, cy - drawSize * 1.02f, cx - drawSize * 0.50f, cy - drawSize * 1.24f, cx, cy - drawSize * 1.24f);
        path.cubicTo(cx + drawSize * 0.50f, cy - drawSize * 1.24f, cx + drawSize * 1.06f, cy - drawSize * 1.02f, cx + drawSize * 1.00f, cy - drawSize * 0.18f);
        path.lineTo(cx + drawSize * 0.74f, cy - drawSize * 0.34f);
        path.lineTo(cx + drawSize * 0.58f, cy - drawSize * 0.62f);
        path.lineTo(cx + drawSize * 0.30f, cy - drawSize * 0.30f);
        path.lineTo(cx + drawSize * 0.10f, cy - drawSize * 0.66f);
        path.lineTo(cx - drawSize * 0.18f, cy - drawSize * 0.32f);
        path.lineTo(cx - drawSize * 0.42f, cy - drawSize * 0.68f);
        path.lineTo(cx - drawSize * 0.68f, cy - drawSize * 0.30f);
        path.lineTo(cx - drawSize * 0.86f, cy - drawSize * 0.56f);
        path.lineTo(cx - drawSize * 1.02f, cy - drawSize * 0.24f);
        path.close();
        fillPaint.setColor(shell);
        canvas.drawPath(path, fillPaint);

        float eyeY = cy + drawSize * 0.06f;
        float spread = drawSize * 0.40f;
        linePaint.setColor(eyes);
        fillPaint.setColor(eyes);
        // BLANK draws curved stroke eyes and a flat mouth, then returns early, so no blush is
        // drawn.
        if (mood == MOOD_BLANK)
        {
            linePaint.setStrokeWidth(Math.max(1.6f, drawSize * 0.055f));
            float eyeLen = drawSize * 0.15f;
            path.reset();
            path.moveTo(cx - spread - eyeLen, eyeY); path.quadTo(cx - spread, eyeY + drawSize * 0.13f, cx - spread + eyeLen, eyeY);
            path.moveTo(cx + spread - eyeLen, eyeY); path.quadTo(cx + spread, eyeY + drawSize * 0.13f, cx + spread + eyeLen, eyeY);
            canvas.drawPath(path, linePaint);
            drawMouthLine(canvas, cx, cy + drawSize * 0.52f, drawSize * 0.10f, linePaint);
            return;
        }
        // STRAIN draws slanted brows, chevron eyes and a jagged mouth, then blush, and returns
        // before the shared eye code below.
        if (mood == MOOD_STRAIN)
        {
            linePaint.setStrokeWidth(Math.max(1.6f, drawSize * 0.06f));
            canvas.drawLine(cx - spread - drawSize * 0.20f, eyeY - drawSize * 0.22f, cx - spread + drawSize * 0.16f, eyeY - drawSize * 0.10f, linePaint);
            canvas.drawLine(cx + spread + drawSize * 0.20f, eyeY - drawSize * 0.22f, cx + spread - drawSize * 0.16f, eyeY - drawSize * 0.10f, linePaint);
            drawAngleEye(canvas, cx - spread, eyeY + drawSize * 0.02f, drawSize, -1.0f, linePaint);
            drawAngleEye(canvas, cx + spread, eyeY + drawSize * 0.02f, drawSize, 1.0f, linePaint);
            drawJaggedMouth(canvas, cx, cy + drawSize * 0.54f, drawSize, linePaint);
            drawBlush(canvas, cx, cy, drawSize, blush, fillPaint);
            return;
        }

        // CALM and HAPPY share filled oval eyes and the arc lids below; they differ only in the
        // highlight and mouth.
        fillPaint.setColor(eyes);
        for (int dir = -1; dir <= 1; dir += 2)
        {
            float ex = cx + dir * spread;
            canvas.drawOval(ex - drawSize * 0.15f, eyeY - drawSize * 0.24f, ex + drawSize * 0.15f, eyeY + drawSize * 0.22f, fillPaint);
        }
        if (mood == MOOD_HAPPY)
        {
            // withAlphaInt forces the core color fully opaque for the highlight, whatever alpha
            // core carries.
            int highlight = withAlphaInt(core, 0xFF);
            drawSparkleEye(canvas, cx - spread, eyeY, drawSize * 0.16f, fillPaint, highlight);
            drawSparkleEye(canvas, cx + spread, eyeY, drawSize * 0.16f, fillPaint, withAlphaInt(core, 0xFF));
        }
        else
        {
            fillPaint.setColor(core);
            canvas.drawCircle(cx - spread + drawSize * 0.06f, eyeY - drawSize * 0.10f, drawSize * 0.055f, fillPaint);
            canvas.drawCircle(cx + spread + drawSize * 0.06f, eyeY - drawSize * 0.10f, drawSize * 0.055f, fillPaint);
        }

        linePaint.setColor(eyes);
        linePaint.setStrokeWidth(Math.max(1.8f, drawSize * 0.065f));
        for (int dir = -1; dir <= 1; dir += 2)
        {
            float ex = cx + dir * spread;
            rect.set(ex - drawSize * 0.17f, eyeY - drawSize * 0.29f, ex + drawSize * 0.17f, eyeY + drawSize * 0.09f);
            // A 148° sweep starting at 196° traces the upper part of each eye's box, forming a lid
            // over the oval.
            canvas.drawArc(rect, 196.0f, 148.0f, false, linePaint);
        }
        float mouthY = cy + drawSize * 0.48f;
        if (mood == MOOD_HAPPY)
        {
            drawOpenMouth(canvas, cx, cy + drawSize * 0.50f, drawSize, fillPaint, eyes);
        }
        else
        {
            drawSmile(canvas, cx, mouthY, drawSize * 0.13f, linePaint);
        }
        drawBlush(canvas, cx, cy, drawSize, blush, fillPaint);
    }

    /**
     * side flips the sign of width, so the chevron's vertex (ex + width, ey) points right when
     * side is 1 and left when it is -1. drawFace passes -1 for the left eye and 1 for the right,
     * so both vertices point away from the center.
     */
    private void drawAngleEye(Canvas canvas, float ex, float ey, float size, float side, Paint paint)
    {
        float len = size * 0.16f;
        float width = size * 0.20f * side;
        canvas.drawLine(ex - width, ey - len, ex + width, ey, paint);
        canvas.drawLine(ex + width, ey, ex - width, ey + len, paint);
    }

    /**
     * Four quads with control points pulled in to 0.20 × size form a four-pointed sparkle reaching
     * size in each direction. This overwrites the paint's color.
     */
    private void drawSparkleEye(Canvas canvas, float ex, float ey, float size, Paint paint, int highlight)
    {
        scratch.reset();
        scratch.moveTo(ex, ey - size);
        scratch.quadTo(ex + size * 0.20f, ey - size * 0.20f, ex + size, ey);
        scratch.quadTo(ex + size * 0.20f, ey + size * 0.20f, ex, ey + size);
        scratch.quadTo(ex - size * 0.20f, ey + size * 0.20f, ex - size, ey);
        scratch.quadTo(ex - size * 0.20f, ey - size * 0.20f, ex, ey - size);
        scratch.close();
        paint.setColor(highlight);
        canvas.drawPath(scratch, paint);
    }

    private void drawSmile(Canvas canvas, float cx, float cy, float radius, Paint paint)
    {
        rect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(rect, 20.0f, 140.0f, false, paint);
    }

    private void drawMouthLine(Canvas canvas, float cx, float cy, float half, Paint paint)
    {
        canvas.drawLine(cx - half, cy, cx + half, cy, paint);
    }

    /**
     * The straight top edge runs from -width to +width. The quad returns through a control point
     * 1.8 × height below it, or 0.36 × size, giving a filled half-moon in the eyes color.
     */
    private void drawOpenMouth(Canvas canvas, float cx, float cy, float size, Paint paint, int eyes)
    {
        float width = size * 0.26f;
        float height = size * 0.20f;
        scratch.reset();
        scratch.moveTo(cx - width, cy);
        scratch.lineTo(cx + width, cy);
        scratch.quadTo(cx, cy + height * 1.8f, cx - width, cy);
        scratch.close();
        paint.setColor(eyes);
        canvas.drawPath(scratch, paint);
    }

    /**
     * Draws four teeth across 2 × half as an open polyline with the stroke paint. At size 100,
     * half is 26 and step is 13. Peaks fall at cx-19.5, -6.5, 6.5 and 19.5, with valleys at cx-13,
     * 0, 13 and 26 on the baseline.
     */
    private void drawJaggedMouth(Canvas canvas, float cx, float cy, float size, Paint paint)
    {
        float half = size * 0.26f;
        float h = size * 0.10f;
        scratch.reset();
        scratch.moveTo(cx - half, cy);
        float step = (half * 2) / 4.0f;
        for (int i = 0; i < 4; i++)
        {
            float x = cx - half + step * (i + 0.5f);
            scratch.lineTo(x, cy - h);
            scratch.lineTo(x + step / 2.0f, cy);
        }
        canvas.drawPath(scratch, paint);
    }

    /**
     * The canvas is rotated -18° about the face center, so both cheek ovals tilt and shift
     * together. Before rotation they sit 0.58 × size left and right of center and 0.40 × size
     * below it.
     */
    private void drawBlush(Canvas canvas, float cx, float cy, float size, int blush, Paint paint)
    {
        paint.setColor(blush);
        canvas.save();
        canvas.rotate(-18.0f, cx, cy);
        float radiusX = size * 0.17f;
        float radiusY = size * 0.072f;
        float x = size * 0.58f;
        float y = cy + size * 0.40f;
        canvas.drawOval(cx - x - radiusX, y - radiusY, cx - x + radiusX, y + radiusY, paint);
        canvas.drawOval(cx + x - radiusX, y - radiusY, cx + x + radiusX, y + radiusY, paint);
        canvas.restore();
    }

    /**
     * Replaces the top byte with alpha and keeps RGB. For example, 0x80FF0000 with alpha 0xFF
     * gives 0xFFFF0000.
     */
    private static int withAlphaInt(int color, int alpha)
    {
        return (alpha & 0xFF) << 24 | (color & 0x00FFFFFF);
    }
}
