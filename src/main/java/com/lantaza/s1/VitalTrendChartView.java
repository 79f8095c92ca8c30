/*
 * Custom View that draws one vital's samples as a line over time: setPoints filters and sorts data
 * and requests a redraw, and onDraw lays out a plot box inside fixed dp margins, then draws dashed
 * gridlines, range labels, the line and start and end time labels. The y-axis is fixed to the
 * type's minimum and maximum rather than the data, and the x-axis spans first to last sample time.
 * One Paint and one Path are reused and reconfigured for each drawing step.
 */
package com.lantaza.s1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Trend chart for one vital sign: samples outside the metric's range are dropped and the y-axis
 * always spans that full range.
 */
final class VitalTrendChartView extends View {
    static final class Point {
        final int value;
        final long sampleTimeMs;

        Point(int value, long sampleTimeMs) {
            this.value = value;
            // Negative sample times are clamped to 0.
            this.sampleTimeMs = Math.max(0L, sampleTimeMs);
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
    private final String emptyLabel;
    private final int accent;
    private final int minimum;
    private final int maximum;
    private List<Point> points = new ArrayList<>();

    VitalTrendChartView(Context context, WearableVitalSample.Type type, int accent) {
        super(context);
        // A null type falls back to BLOOD_OXYGEN's range and title.
        WearableVitalSample.Type safeType = type == null ? WearableVitalSample.Type.BLOOD_OXYGEN : type;
        minimum = safeType.minimum;
        maximum = safeType.maximum;
        this.accent = accent;
        this.emptyLabel = "暂无" + safeType.title + "记录";
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        setMinimumHeight(GlassUi.dp(context, 160));
    }

    /**
     * Drops null points and values outside minimum..maximum inclusive, sorts the rest by time
     * ascending into a new list, and swaps it in, so later changes to the caller's list do not
     * reach the chart.
     */
    void setPoints(List<Point> nextPoints) {
        List<Point> ordered = new ArrayList<>();
        if (nextPoints != null) {
            for (Point point : nextPoints) {
                if (point != null && point.value >= minimum && point.value <= maximum) ordered.add(point);
            }
        }
        Collections.sort(ordered, new Comparator<Point>() {
            @Override public int compare(Point left, Point right) {
                return left.sampleTimeMs < right.sampleTimeMs ? -1 : (left.sampleTimeMs == right.sampleTimeMs ? 0 : 1);
            }
        });
        points = ordered;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        float left = dp(34);
        float right = width - dp(10);
        float top = dp(12);
        float bottom = height - dp(27);
        // A view narrower than 44 dp or shorter than 39 dp draws nothing.
        if (right <= left || bottom <= top) return;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(GlassUi.SEPARATOR);
        paint.setPathEffect(new DashPathEffect(new float[] {dp(2), dp(3)}, 0));
        // Rows 0 to 4 give five lines at 0, 1/4, 1/2, 3/4 and full plot height.
        for (int row = 0; row <= 4; row++) {
            float y = top + (bottom - top) * row / 4f;
            canvas.drawLine(left, y, right, y, paint);
        }
        // Clearing the dash effect keeps the trend line solid.
        paint.setPathEffect(null);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(9));
        paint.setColor(GlassUi.MUTED);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(Integer.toString(maximum), left - dp(5), top + dp(4), paint);
        canvas.drawText(Integer.toString(minimum), left - dp(5), bottom, paint);

        if (points.isEmpty()) {
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(dp(12));
            canvas.drawText(emptyLabel, width / 2f, height / 2f, paint);
            return;
        }

        long first = points.get(0).sampleTimeMs;
        long last = points.get(points.size() - 1).sampleTimeMs;
        // A span of at least 1 avoids division by zero when first equals last; every point then
        // lands on left.
        long span = Math.max(1L, last - first);
        path.reset();
        for (int index = 0; index < points.size(); index++) {
            Point point = points.get(index);
            float x = points.size() == 1 ? (left + right) / 2f
                    : left + (right - left) * (point.sampleTimeMs - first) / span;
            float y = yFor(point.value, top, bottom);
            if (index == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor(accent);
        canvas.drawPath(path, paint);
        // A one-point path holds only moveTo and strokes nothing visible, so a dot marks the
        // value.
        if (points.size() == 1) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle((left + right) / 2f, yFor(points.get(0).value, top, bottom), dp(3), paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(9));
        paint.setColor(GlassUi.MUTED);
        paint.setTextAlign(Paint.Align.LEFT);
        // SimpleDateFormat renders these in the device's default time zone.
        canvas.drawText(timeFormat.format(new Date(first)), left, height - dp(8), paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(timeFormat.format(new Date(last)), right, height - dp(8), paint);
    }

    /**
     * Maps value linearly with minimum at bottom and maximum at top; for a range 70 to 100, value
     * 85 gives fraction 0.5, midway. Clamping and a divisor of at least 1 keep points inside the
     * box.
     */
    private float yFor(int value, float top, float bottom) {
        float fraction = Math.max(0f, Math.min(1f,
                (float) (value - minimum) / Math.max(1, maximum - minimum)));
        return bottom - (bottom - top) * fraction;
    }

    private float dp(float value) {
        return GlassUi.dp(getContext(), value);
    }
}
