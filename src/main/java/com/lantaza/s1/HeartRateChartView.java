/*
 * Draws a heart-rate line chart of history records on a canvas. setRecords copies the list and
 * triggers a redraw. onDraw then picks a bpm range from the records, draws dashed gridlines and
 * range labels, and plots the records as one path. Time runs along x from the first record's
 * timestamp to the last one's, and yFor maps bpm onto the vertical space.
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
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class HeartRateChartView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Labels are shown as 24-hour HH:mm.
     */
    private final SimpleDateFormat timeFormat =
            new SimpleDateFormat("HH:mm", Locale.CHINA);
    private List<RingHeartRateHistory.Record> records = new ArrayList<>();

    HeartRateChartView(Context context) {
        super(context);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        setMinimumHeight(GlassUi.dp(context, 220));
    }

    void setRecords(List<RingHeartRateHistory.Record> source) {
        // The list is copied, so later changes to the caller's list do not affect the chart until
        // setRecords is called again.
        records = source == null ? new ArrayList<>() : new ArrayList<>(source);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth(), height = getHeight();
        float left = dp(34), right = width - dp(10), top = dp(14), bottom = height - dp(28);
        // Drawing stops when the view is too small for the plot area, for example narrower than
        // 44dp.
        if (right <= left || bottom <= top) return;
        // The range starts at 40..180 and widens to 10 bpm beyond the extreme records, then is
        // clamped to 30..240; records of 25 and 200 give 30..210.
        int minimum = 40, maximum = 180;
        for (RingHeartRateHistory.Record record : records) {
            minimum = Math.min(minimum, record.bpm - 10);
            maximum = Math.max(maximum, record.bpm + 10);
        }
        minimum = Math.max(30, minimum);
        maximum = Math.min(240, maximum);
        if (maximum - minimum < 40) maximum = minimum + 40;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(GlassUi.SEPARATOR);
        paint.setPathEffect(new DashPathEffect(new float[]{dp(2), dp(3)}, 0));
        // Five dashed gridlines divide the plot height into quarters.
        for (int index = 0; index <= 4; index++) {
            float y = top + (bottom - top) * index / 4f;
            canvas.drawLine(left, y, right, y, paint);
        }
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(9));
        paint.setColor(GlassUi.MUTED);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(Integer.toString(maximum), left - dp(5), top + dp(4), paint);
        canvas.drawText(Integer.toString(minimum), left - dp(5), bottom, paint);

        if (records.isEmpty()) {
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(dp(12));
            canvas.drawText("暂无心率信息", width / 2f, height / 2f, paint);
            return;
        }

        // The records are assumed to be in time order: the first and last records set the time
        // span, and x is scaled within it.
        long start = records.get(0).sampleTimeMs;
        long end = records.get(records.size() - 1).sampleTimeMs;
        // A span of at least 1ms prevents division by zero when every record has the same
        // timestamp.
        long span = Math.max(1L, end - start);
        path.reset();
        for (int index = 0; index < records.size(); index++) {
            RingHeartRateHistory.Record record = records.get(index);
            float x = records.size() == 1
                    ? (left + right) / 2f
                    : left + (right - left) * (record.sampleTimeMs - start) / (float) span;
            float y = yFor(record.bpm, minimum, maximum, top, bottom);
            if (index == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor(GlassUi.RED);
        canvas.drawPath(path, paint);
        // A single record makes a path with only a starting point, which draws nothing, so a dot
        // marks it.
        if (records.size() == 1) {
            RingHeartRateHistory.Record record = records.get(0);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle((left + right) / 2f, yFor(record.bpm, minimum, maximum, top, bottom),
                    dp(3), paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(9));
        paint.setColor(GlassUi.MUTED);
        paint.setTextAlign(Paint.Align.LEFT);
        // Start and end times are drawn under the left and right edges of the plot.
        canvas.drawText(timeFormat.format(new Date(start)), left, height - dp(8), paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(timeFormat.format(new Date(end)), right, height - dp(8), paint);
    }

    /**
     * bpm is mapped linearly, with the ratio clamped to 0..1: in range 40..180, 110 gives the
     * midpoint and 200 sits on the top edge.
     */
    private static float yFor(int bpm, int minimum, int maximum, float top, float bottom) {
        float ratio = (bpm - minimum) / (float) Math.max(1, maximum - minimum);
        return bottom - (bottom - top) * Math.max(0f, Math.min(1f, ratio));
    }

    private float dp(float value) { return GlassUi.dp(getContext(), value); }
}
