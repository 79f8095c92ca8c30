/*
 * Draws a dial whose round-capped arc, open at the bottom, shows engine rpm against a configurable
 * maximum. It also draws tick labels, a needle, a six-digit rpm readout, the road speed and the
 * gear. The setters store each reading in a volatile field and post a redraw. onDraw reads each
 * field into a local once and builds the whole frame from those copies and the current view size.
 * configure and applySkin change the scale or colours and request a redraw. Only the paints and
 * arcRect persist between frames.
 */
package com.lantaza.s1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.view.View;

import java.util.Locale;

/**
 * Home's speed + RPM ring: an arc gauge for engine speed with the road speed and the gear. For the
 * arc and the needle, rpm is clamped to the range 0 to max.
 */
final class RingGaugeView extends View {
    /**
     * Angles are Canvas degrees, clockwise from the positive x axis: the arc runs from 145°
     * through 250° to 395° (35°), leaving a 110° gap centred on the bottom at 90°.
     */
    private static final float START_ANGLE = 145f;
    private static final float SWEEP_ANGLE = 250f;
    // 红区起点固定为量程的 80%。
    private static final float RED_ZONE_FROM = 0.80f;

    /**
     * Each paint is set up once and reused every frame; onDraw changes stroke width, alpha, shader
     * or text size on some of them, so those values are set just before each use.
     */
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint redZonePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hubPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint digitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bounding square of the dial circle, reset at the top of each onDraw rather than allocated
     * per frame.
     */
    private final RectF arcRect = new RectF();

    /**
     * Full-scale rpm; only configure writes it, and unlike the readings it is not volatile,
     * matching configure's use of invalidate on the UI thread.
     */
    private double max = 8_000.0;
    /**
     * Latest readings, null when absent; volatile so a write from another thread is seen by the
     * next onDraw.
     */
    private volatile Double rpm;
    private volatile Double speed;
    private volatile String gear = "";

    RingGaugeView(Context context) {
        super(context);

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(GlassUi.FILL);
        trackPaint.setStrokeWidth(dp(11));
        trackPaint.setStrokeCap(Paint.Cap.ROUND);

        redZonePaint.setStyle(Paint.Style.STROKE);
        redZonePaint.setColor(GlassUi.RED);
        redZonePaint.setStrokeWidth(dp(11));
        redZonePaint.setAlpha(215);
        redZonePaint.setStrokeCap(Paint.Cap.ROUND);

        valuePaint.setStyle(Paint.Style.STROKE);
        valuePaint.setStrokeWidth(dp(11));
        valuePaint.setStrokeCap(Paint.Cap.ROUND);

        tickPaint.setStyle(Paint.Style.STROKE);
        // The alpha here is zero, but each tick overwrites it with 235 or 110 before drawing, so
        // only the RGB part takes effect.
        tickPaint.setColor(0x00D9D9DE);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);

        labelPaint.setColor(GlassUi.MUTED);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        labelPaint.setTextSize(dp(10));

        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setColor(GlassUi.PRIMARY);
        needlePaint.setStrokeWidth(dp(4));
        needlePaint.setStrokeCap(Paint.Cap.ROUND);
        needlePaint.setShadowLayer(dp(5), 0, 0, GlassUi.PRIMARY);

        hubPaint.setColor(GlassUi.SURFACE_STRONG);
        hubPaint.setStyle(Paint.Style.FILL);
        hubPaint.setShadowLayer(dp(4), 0, 0, 0x66000000);

        digitPaint.setColor(GlassUi.TEXT);
        digitPaint.setTextAlign(Paint.Align.CENTER);
        digitPaint.setTypeface(GlassUi.digitalFont(context));

        unitPaint.setColor(GlassUi.MUTED);
        unitPaint.setTextAlign(Paint.Align.CENTER);
        unitPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        unitPaint.setLetterSpacing(0.18f);

        // Software rendering makes the shadow layers on the needle and hub paints draw on shapes,
        // which hardware acceleration on older Android versions supports only for text.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    void configure(double max) {
        this.max = max;
        invalidate();
    }

    void setRpm(Double rpm) {
        this.rpm = rpm;
        // postInvalidateOnAnimation may be called from a non-UI thread and schedules the redraw
        // for the next animation frame.
        postInvalidateOnAnimation();
    }

    /** Null when there is no speed reading; any thread, as setRpm. */
    void setSpeed(Double kph) {
        this.speed = kph;
        postInvalidateOnAnimation();
    }

    /** "" when the gear is unknown. */
    void setGear(String gear) {
        // Null is stored as "" so onDraw can test isEmpty without a null check.
        this.gear = gear == null ? "" : gear;
        postInvalidateOnAnimation();
    }

    void applySkin(PhoneDashboardSkin skin) {
        // A null skin leaves every current colour untouched.
        if (skin == null) {
            return;
        }
        digitPaint.setColor(skin.text);
        unitPaint.setColor(skin.muted);
        // Tick labels and gear use the channel-wise mean of muted and text, e.g. muted
        // (100,100,100) and text (200,200,200) give (150,150,150).
        labelPaint.setColor(Color.rgb(
                (Color.red(skin.muted) + Color.red(skin.text)) / 2,
                (Color.green(skin.muted) + Color.green(skin.text)) / 2,
                (Color.blue(skin.muted) + Color.blue(skin.text)) / 2));
        needlePaint.setColor(skin.dialNeedle);
        needlePaint.setShadowLayer(dp(5), 0f, 0f, skin.dialNeedle);
        // The track becomes the muted colour at alpha 80; the red zone, value gradient and hub
        // keep their colours.
        trackPaint.setColor(Color.argb(80,
                Color.red(skin.muted), Color.green(skin.muted), Color.blue(skin.muted)));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        float centerX = width / 2f;
        // The centre sits below mid-height because the arc's gap is at the bottom, leaving room
        // for the upper text.
        float centerY = height * 0.56f;
        // E.g. width 400 and height 300 give min(400, 450) / 2 = 200, minus a 26 dp margin for
        // strokes and ticks.
        float radius = Math.min(width, height * 1.5f) / 2f - dp(26);
        arcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        // With these constants the red band starts at 145 + 250 × 0.8 = 345° and sweeps the last
        // 50°.
        canvas.drawArc(arcRect, START_ANGLE + SWEEP_ANGLE * RED_ZONE_FROM,
                SWEEP_ANGLE * (1f - RED_ZONE_FROM), false, redZonePaint);

        // Rebuilt each frame because the centre depends on view size. A SweepGradient starts at
        // 0°, so rotating by START_ANGLE puts its first colour at the arc start. Its stop
        // positions span the full 360°, of which the 250° arc covers about the first 0.69.
        SweepGradient gradient = new SweepGradient(centerX, centerY,
                new int[]{0xFF22C55E, 0xFF22C55E, 0xFFFFB300, 0xFFFF3B30},
                new float[]{0f, 0.44000003f, 0.71999997f, 1f});
        gradient.setLocalMatrix(new Matrix());
        Matrix matrix = new Matrix();
        matrix.postRotate(START_ANGLE, centerX, centerY);
        gradient.setLocalMatrix(matrix);
        valuePaint.setShader(gradient);

        Double displayedRpm = rpm;
        // Example: rpm 6000 with max 8000 gives 0.75, a 187.5° value arc; 10000 clamps to 1, −200
        // to 0, and null, NaN or infinity give 0.
        float fraction = displayedRpm == null || displayedRpm.isNaN() || displayedRpm.isInfinite()
                ? 0f
                : (float) Math.max(0, Math.min(1, displayedRpm / max));
        // Below 0.5 % no value arc is drawn, so an almost-zero sweep does not leave a dot from its
        // round caps.
        if (fraction > 0.005f) {
            canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE * fraction, false, valuePaint);
        }

        float tickRadius = radius - dp(17);
        float labelRadius = radius - dp(33);
        // Nine ticks at eighths of the sweep; even indices are major and get a label. Labels are
        // the digits 0, 2, 4, 6 and 8 whatever max is, with the unit line below giving the
        // multiplier.
        for (int i = 0; i <= 8; i++) {
            double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * (i / 8.0));
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            boolean major = i % 2 == 0;
            tickPaint.setStrokeWidth(dp(major ? 2.5f : 1.5f));
            tickPaint.setAlpha(major ? 235 : 110);
            canvas.drawLine(
                    centerX + cos * (tickRadius - dp(major ? 6 : 3)),
                    centerY + sin * (tickRadius - dp(major ? 6 : 3)),
                    centerX + cos * tickRadius,
                    centerY + sin * tickRadius,
                    tickPaint);
            if (major) {
                // The dp(4) baseline shift makes the digit sit roughly centred on labelRadius.
                canvas.drawText(Integer.toString(i), centerX + cos * labelRadius,
                        centerY + sin * labelRadius + dp(4), labelPaint);
            }
        }

        // The needle appears whenever rpm is non-null, so NaN or infinity still show it, at the
        // start angle, since fraction is then 0.
        if (displayedRpm != null) {
            double needleAngle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * fraction);
            float needleLength = radius - dp(30);
            // The needle extends 14 dp behind the centre as a tail, ending 30 dp inside the arc
            // radius.
            canvas.drawLine(
                    centerX - (float) Math.cos(needleAngle) * dp(14),
                    centerY - (float) Math.sin(needleAngle) * dp(14),
                    centerX + (float) Math.cos(needleAngle) * needleLength,
                    centerY + (float) Math.sin(needleAngle) * needleLength,
                    needlePaint);
            // The hub disc covers the needle's middle, then a small dot in the needle colour is
            // drawn on top.
            canvas.drawCircle(centerX, centerY, dp(7), hubPaint);
            canvas.drawCircle(centerX, centerY, dp(2.6f), needlePaint);
        }

        digitPaint.setTextSize(radius * 0.26f);
        // E.g. 6543.7 becomes "006544" and 9000 with max 8000 shows "008000"; only the upper end
        // is clamped here.
        String number = displayedRpm == null || displayedRpm.isNaN() || displayedRpm.isInfinite()
                ? "------"
                : String.format(Locale.US, "%06d", (int) Math.round(Math.min(displayedRpm, max)));
        canvas.drawText(number, centerX, centerY + radius * 0.38f, digitPaint);
        unitPaint.setTextSize(dp(10));
        // max 8000 gives majorTick 1000 and "RPM ×1000". 12000 gives 1500, truncated to "RPM
        // ×1000", and 6000 gives 750, so just "RPM".
        long majorTick = Math.round(max / 8.0);
        String unitText = majorTick >= 1_000L ? "RPM ×" + ((majorTick / 1_000L) * 1_000L) : "RPM";
        canvas.drawText(unitText, centerX, centerY + radius * 0.38f + dp(14), unitPaint);

        // Road speed over the hub and the gear under the unit line.
        Double kph = speed;
        // Same paint as the rpm number, so its larger size is set again here each frame.
        digitPaint.setTextSize(radius * 0.34f);
        // Math.round rounds half up, so 87.5 km/h shows as 88.
        canvas.drawText(kph == null || kph.isNaN() || kph.isInfinite() ? "--"
                : Long.toString(Math.round(kph)), centerX, centerY - radius * 0.30f, digitPaint);
        canvas.drawText("km/h", centerX, centerY - radius * 0.30f + dp(14), unitPaint);
        String shownGear = gear;
        if (!shownGear.isEmpty()) {
            // labelPaint also draws the tick digits, so its 10 dp size is restored for the next
            // frame.
            labelPaint.setTextSize(dp(14));
            canvas.drawText(shownGear, centerX, centerY + radius * 0.38f + dp(32), labelPaint);
            labelPaint.setTextSize(dp(10));
        }
    }

    private float dp(float value) {
        // E.g. at density 2.75, dp(11) is 30.25 px.
        return value * getResources().getDisplayMetrics().density;
    }
}
