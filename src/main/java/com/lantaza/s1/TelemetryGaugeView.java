/*
 * Draws a circular gauge that eases toward each new reading. setValue records the target, then
 * either jumps straight to it or runs a short ValueAnimator whose frames call updateFrame, which
 * moves the number and the arc fraction together and requests a redraw. The track arc, unit and
 * label do not change per reading, so rebuildStaticLayer paints them once into a view-sized bitmap
 * that onDraw copies before drawing the accent arc and number on top. The bitmap is rebuilt on
 * size change, attach and configure, and recycled on detach.
 */
package com.lantaza.s1;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.Locale;

/**
 * A lightweight telemetry gauge. The static track, unit and label are cached in a bitmap, while
 * the current value and progress arc animate together.
 */
public final class TelemetryGaugeView extends View {

    private static final long ANIMATION_DURATION_MS = 180L;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint primaryTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint secondaryTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();

    private String label = "RPM";
    private String unit = "RPM";
    /**
     * Text shown in the centre; "--" marks the empty state and is also tested by setValue to skip
     * redundant clears.
     */
    private String displayValue = "--";
    private int accent = Color.rgb(68, 209, 122);
    private int decimals;
    private double targetValue;
    /**
     * The value and fraction on screen right now, which can sit between the old and new target
     * mid-animation; a new setValue starts from these, so retargeting mid-flight stays smooth.
     */
    private double displayedValue;
    private float displayedFraction;
    private double maximum = 1.0;
    private boolean hasValue;
    private ValueAnimator animator;
    private Bitmap staticLayer;

    public TelemetryGaugeView(Context context) {
        super(context);
        initializePaints();
    }

    public TelemetryGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializePaints();
    }

    private void initializePaints() {
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        // dp rounds to whole pixels, e.g. 9 at density 2.625 gives 23.625 and then 24.
        trackPaint.setStrokeWidth(dp(9f));
        trackPaint.setColor(Color.rgb(214, 214, 219));

        valuePaint.setStyle(Paint.Style.STROKE);
        valuePaint.setStrokeCap(Paint.Cap.ROUND);
        valuePaint.setStrokeWidth(dp(9f));
        valuePaint.setColor(accent);

        primaryTextPaint.setStyle(Paint.Style.FILL);
        primaryTextPaint.setTextAlign(Paint.Align.CENTER);
        primaryTextPaint.setColor(GlassUi.TEXT);
        primaryTextPaint.setTextSize(dp(29f));
        primaryTextPaint.setFakeBoldText(true);

        secondaryTextPaint.setStyle(Paint.Style.FILL);
        secondaryTextPaint.setTextAlign(Paint.Align.CENTER);
        secondaryTextPaint.setColor(GlassUi.MUTED);
        secondaryTextPaint.setTextSize(dp(11f));

        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(GlassUi.TEXT);
        labelPaint.setTextSize(dp(12f));
    }

    public void configure(String label, String unit, int accentColor) {
        this.label = label;
        this.unit = unit;
        this.accent = accentColor;
        valuePaint.setColor(accentColor);
        // Unit and label live only in the cached bitmap, so they appear only after this rebuild;
        // before layout the rebuild returns early and onSizeChanged paints them later.
        rebuildStaticLayer();
        invalidate();
    }

    public void setValue(Double value, double gaugeMaximum, int gaugeDecimals) {
        if (value == null || value.isNaN() || value.isInfinite()) {
            cancelAnimator();
            // Already blank, so nothing is redrawn for a repeated null or non-finite reading.
            if (!hasValue && "--".equals(displayValue)) {
                return;
            }
            hasValue = false;
            displayValue = "--";
            displayedFraction = 0f;
            postInvalidateOnAnimation();
            return;
        }

        // Skips work when reading, maximum and precision all match the current target.
        if (hasValue
            && Double.compare(targetValue, value) == 0
            && Double.compare(maximum, gaugeMaximum) == 0
            && decimals == gaugeDecimals) {
            return;
        }

        // A zero or negative maximum becomes 1.0 so fractionFor never divides by zero.
        final double safeMaximum = gaugeMaximum > 0 ? gaugeMaximum : 1.0;
        // On the first reading start equals end, so it appears without animating.
        final double startValue = hasValue ? displayedValue : value;
        final double endValue = value;
        final float startFraction = hasValue ? displayedFraction : fractionFor(value, safeMaximum);
        final float endFraction = fractionFor(value, safeMaximum);
        targetValue = endValue;
        maximum = safeMaximum;
        decimals = gaugeDecimals;
        hasValue = true;

        cancelAnimator();
        // Before layout there is nothing to animate on screen, so the final frame is applied at
        // once.
        if (!isLaidOut() || Double.compare(startValue, endValue) == 0) {
            updateFrame(endValue, endFraction);
            return;
        }

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIMATION_DURATION_MS);
        animator.setInterpolator(new DecelerateInterpolator());
        // Each frame interpolates both value and fraction by the eased progress, e.g. from 40 to
        // 80 at progress 0.5 shows 60.
        animator.addUpdateListener(current -> {
            float progress = (float) current.getAnimatedValue();
            updateFrame(
                startValue + (endValue - startValue) * progress,
                startFraction + (endFraction - startFraction) * progress);
        });
        animator.start();
    }

    private void updateFrame(double value, float fraction) {
        displayedValue = value;
        displayedFraction = fraction;
        // Any nonzero decimals formats with exactly one decimal place; Locale.US keeps the dot
        // separator.
        String nextValue = decimals == 0
            ? Long.toString(Math.round(value))
            : String.format(Locale.US, "%.1f", value);
        if (!nextValue.equals(displayValue)) {
            displayValue = nextValue;
        }
        postInvalidateOnAnimation();
    }

    private static float fractionFor(double value, double maximum) {
        // Clamped to 0..1, e.g. 75 of 150 gives 0.5, so the accent arc sweeps 120 of the 240
        // degrees.
        return (float) Math.max(0.0, Math.min(1.0, value / maximum));
    }

    private void cancelAnimator() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width takes whatever the parent offers, while height asks for 132dp within the parent's
        // limit.
        int desiredHeight = dp(132f);
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        float centerX = width / 2f;
        // Radius is 34% of the width, capped at 44dp; a 200 px wide view at density 2 gets 68 px
        // rather than 88.
        float radius = Math.min(width * 0.34f, dp(44f));
        float centerY = dp(57f);
        // The arc bounds must be set before the static layer is rebuilt, since both arcs draw
        // inside them.
        arc.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        rebuildStaticLayer();
    }

    private void rebuildStaticLayer() {
        int width = getWidth();
        int height = getHeight();
        // Without a size there is nothing to paint; onSizeChanged calls this again once one
        // exists.
        if (width <= 0 || height <= 0) return;
        // Frees the old bitmap's pixels before replacing it.
        if (staticLayer != null) staticLayer.recycle();
        staticLayer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas layerCanvas = new Canvas(staticLayer);
        float centerX = width / 2f;
        float centerY = dp(57f);
        // Starts at 150 degrees and sweeps 240 clockwise to 30 degrees, leaving a 120-degree gap
        // at the bottom.
        layerCanvas.drawArc(arc, 150f, 240f, false, trackPaint);
        layerCanvas.drawText(unit, centerX, centerY + dp(27f), secondaryTextPaint);
        layerCanvas.drawText(label, centerX, height - dp(18f), labelPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = dp(57f);
        // The bitmap may be absent or recycled after detach or before sizing, so only the dynamic
        // parts are drawn then.
        if (staticLayer != null && !staticLayer.isRecycled()) {
            canvas.drawBitmap(staticLayer, 0, 0, null);
        }
        canvas.drawArc(arc, 150f, 240f * displayedFraction, false, valuePaint);
        canvas.drawText(displayValue, centerX, centerY + dp(8f), primaryTextPaint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detach recycled the bitmap, so it is repainted when the view returns to a window.
        rebuildStaticLayer();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Finishes the animator at its end frame, then stops it, so its updates no longer change
        // state or request redraws after detach.
        if (animator != null) animator.end();
        cancelAnimator();
        if (staticLayer != null) {
            staticLayer.recycle();
            staticLayer = null;
        }
        super.onDetachedFromWindow();
    }

    private int dp(float value) {
        // Converts density-independent units to rounded pixels using the current display density.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
