/*
 * Builds an Android view tree that shows telemetry slots in a two-column grid and redraws each
 * slot from incoming snapshots. render groups the model's slots into rows and picks a palette from
 * the model's theme. It creates one SlotView per slot, feeds it the initial snapshot, and returns
 * a Board that holds the views in layout order. Later, Board.update pushes each new snapshot to
 * every view, and each view invalidates itself and redraws according to its slot kind. Spark views
 * also keep a rolling 60-sample history that grows only through setSnapshot, so the render-time
 * snapshot and every update each add a point.
 */
package com.lantaza.s1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 把 {@link LayoutModel} 渲染成原生 View 树（LinearLayout 双列网格）。
 *
 * <p>布局是个简化的双列网格：slot 按 {@code span}(1/2) 从左到右填满 2 列，一行只有一个
 * span=1 的格时由等高空占位补齐右列；行高取该行 {@code size} 最大值对应高度，整行等高。</p>
 */
final class LayoutRenderer {

    /** 一套完整配色（industrial 或默认皮肤）。 */
    static final class Palette {
        /**
         * All seven fields are ARGB color ints. background fills the root layout, card and stroke
         * paint each slot's rounded card and outline, text and dim color primary and secondary
         * text, accent marks live values (arcs, bars, curves, dots), and track is the unlit
         * background of rings, bars, circles and segments.
         */
        final int background;
        final int card;
        final int stroke;
        final int text;
        final int dim;
        final int accent;
        final int track;

        Palette(int background, int card, int stroke, int text, int dim, int accent, int track) {
            this.background = background;
            this.card = card;
            this.stroke = stroke;
            this.text = text;
            this.dim = dim;
            this.accent = accent;
            this.track = track;
        }
    }

    /**
     * Only the exact string "industrial" selects the first set; any other value, including null,
     * falls through to the second set because the equals call is made on the literal.
     */
    static Palette paletteOf(String theme) {
        if ("industrial".equals(theme)) {
            return new Palette(0xFFF3F4F6, 0xFFFFFFFF, 0xFFE1E4E8, 0xFF14181D, 0xFF6B7280, 0xFF2563EB, 0xFFE8EAEE);
        }
        return new Palette(0xFF0D1015, 0xFF181D25, 0xFF2A303A, 0xFFF4F6F9, 0xFF8A93A0, 0xFFFF3B30, 0xFF232932);
    }

    /** 单个 slot 的 View：背景圆角卡 + 按 kind 绘制标题、数值与小图形。 */
    private static final class SlotView extends View {
        private final LayoutModel.Slot slot;
        private final Palette palette;
        /**
         * True in portrait; the constructor shrinks base text sizes to 0.86 and the stat, meter
         * and timer values use smaller fixed sizes.
         */
        private final boolean compact;
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint valuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint unitPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint smallPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Path path = new Path();

        /**
         * The latest snapshot, read on every draw; it is replaced wholesale by setSnapshot.
         */
        private TelemetrySnapshot snapshot;
        /**
         * Ring buffer kept in chronological order: index 0 is the oldest sample and historyCount -
         * 1 is the newest, each stored as the channel's fraction rather than the raw value.
         */
        private final float[] history = new float[60];
        private int historyCount;

        SlotView(Context ctx, LayoutModel.Slot slot, Palette palette, boolean compact) {
            super(ctx);
            this.slot = slot;
            this.palette = palette;
            this.compact = compact;

            float shrink = compact ? 0.86f : 1.0f;

            labelPaint.setColor(palette.dim);
            labelPaint.setTextSize(dp(ctx, 9.5f * shrink));
            labelPaint.setLetterSpacing(0.08f);

            valuePaint.setColor(palette.text);
            valuePaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            valuePaint.setTextSize(dp(ctx, 26f * shrink));

            unitPaint.setColor(palette.dim);
            unitPaint.setTextSize(dp(ctx, 9.5f * shrink));

            smallPaint.setColor(palette.dim);
            smallPaint.setTextSize(dp(ctx, 9f * shrink));
        }

        /**
         * Only spark slots record history, and only for finite values, so a missing or NaN reading
         * leaves the curve unchanged instead of adding a gap or a zero.
         */
        void setSnapshot(TelemetrySnapshot snapshot) {
            this.snapshot = snapshot;
            if ("spark".equals(slot.kind)) {
                Double value = ChannelMeta.valueOf(snapshot, slot.channel);
                if (value != null && !value.isNaN() && !value.isInfinite()) {
                    ChannelMeta.Meta meta = ChannelMeta.of(slot.channel);
                    // Without channel metadata every sample is stored as 0, which draws a flat
                    // line along the bottom of the plot.
                    float p = meta == null ? 0f : (float) meta.fraction(value);
                    // While fewer than 60 samples exist, append; once full, shift everything left
                    // by one and put the new sample last. For example, the 61st sample drops
                    // history[0] and lands in history[59].
                    if (historyCount < history.length) {
                        history[historyCount++] = p;
                    } else {
                        System.arraycopy(history, 1, history, 0, history.length - 1);
                        history[history.length - 1] = p;
                    }
                }
            }
            // Requests a redraw even for non-spark kinds, because every other kind reads the
            // snapshot directly in onDraw.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float radius = dp(getContext(), 12);
            rect.set(0, 0, getWidth(), getHeight());
            fill.setColor(palette.card);
            // The card is filled first and then outlined with the same rect and radius, so the
            // stroke sits on top of the card edge.
            canvas.drawRoundRect(rect, radius, radius, fill);
            fill.setStyle(Paint.Style.STROKE);
            fill.setStrokeWidth(Math.max(1, dp(getContext(), 0.6f)));
            fill.setColor(palette.stroke);
            canvas.drawRoundRect(rect, radius, radius, fill);
            // The kind-specific draw methods below rely on fill being in FILL style for bars and
            // segments, so the style is restored here after the outline.
            fill.setStyle(Paint.Style.FILL);

            // Any unknown or unlisted kind falls back to the big-number stat layout.
            switch (slot.kind) {
                case "ring": drawRing(canvas); break;
                case "meter": drawMeter(canvas); break;
                case "spark": drawSpark(canvas); break;
                case "text": drawText(canvas); break;
                case "shiftLight": drawShiftLight(canvas); break;
                case "ggTrace": drawGG(canvas); break;
                case "timer": drawTimer(canvas); break;
                default: drawStat(canvas); break;
            }
        }

        /** 环形仪表：按通道比例画弧，中心显示数值、标签与单位。 */
        private void drawRing(Canvas canvas) {
            Double value = ChannelMeta.valueOf(snapshot, slot.channel);
            ChannelMeta.Meta meta = ChannelMeta.of(slot.channel);
            double fraction = meta == null ? 0 : meta.fraction(value);

            float padding = dp(getContext(), 12);
            // The ring fits the smaller of the padded width and height, so it stays circular in
            // wide or tall cells.
            float size = Math.min(getWidth() - padding * 2, getHeight() - padding * 2);
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float stroke = Math.max(dp(getContext(), 8f), size * 0.10f);

            // The arc rect is inset by half the stroke width, so the thick stroke stays inside the
            // square of side size instead of being clipped at the edges.
            rect.set(cx - size / 2f + stroke / 2f, cy - size / 2f + stroke / 2f,
                    cx + size / 2f - stroke / 2f, cy + size / 2f - stroke / 2f);

            arc.setStyle(Paint.Style.STROKE);
            arc.setStrokeWidth(stroke);
            arc.setStrokeCap(Paint.Cap.ROUND);
            // 底弧从 140° 起扫 260°，开口朝下
            float start = 140f;
            float sweep = 260f;
            arc.setColor(palette.track);
            canvas.drawArc(rect, start, sweep, false, arc);
            // With a fraction of 0.5, the accent arc sweeps 130 of the 260 degrees from the same
            // start. A missing value or a fraction of zero or less shows only the track.
            if (value != null && fraction > 0) {
                arc.setColor(palette.accent);
                canvas.drawArc(rect, start, (float) (fraction * sweep), false, arc);
            }

            // 中心数值 + 单位 + 标签
            String text = formatValue(value, slot.channel);
            // The value size is taken as 30% of the ring size and clamped between 16 and 46 before
            // dp conversion, so small rings stay legible and large ones do not overflow.
            valuePaint.setTextSize(dp(getContext(), Math.max(16f, Math.min(46f, size * 0.30f))));
            String label = slot.displayLabel();
            labelPaint.setTextSize(dp(getContext(), Math.max(8f, Math.min(11f, size * 0.075f))));
            unitPaint.setTextSize(labelPaint.getTextSize());

            float textWidth = valuePaint.measureText(text);
            // Shifting the baseline down by about a third of the text size roughly centers the
            // digits vertically on the ring's center.
            float baseline = cy + valuePaint.getTextSize() * 0.34f;
            canvas.drawText(text, cx - textWidth / 2f, baseline, valuePaint);
            String unit = ChannelMeta.unitOf(slot.channel);
            float labelWidth = labelPaint.measureText(label);
            // The label sits about one value-height above the digits and the unit sits below them,
            // each centered horizontally on cx.
            canvas.drawText(label, cx - labelWidth / 2f, baseline - valuePaint.getTextSize() * 0.95f, labelPaint);
            if (unit.length() > 0) {
                float unitWidth = unitPaint.measureText(unit);
                canvas.drawText(unit, cx - unitWidth / 2f, baseline + unitPaint.getTextSize() * 1.4f, unitPaint);
            }
        }

        /** 大数字 + 单位（默认样式）。 */
        private void drawStat(Canvas canvas) {
            Double value = ChannelMeta.valueOf(snapshot, slot.channel);
            float padding = dp(getContext(), 11);
            String label = slot.displayLabel();
            // 标题靠左上，单位紧贴数值基线，给值留足空间，避免标题/单位与数值重叠。
            canvas.drawText(ellipsize(label, labelPaint, getWidth() - padding * 2),
                    padding, padding + labelPaint.getTextSize(), labelPaint);

            String text = formatValue(value, slot.channel);
            // The size is reset on every draw because the shrink step below may have reduced it on
            // the previous frame.
            valuePaint.setTextSize(dp(getContext(), compact ? 22f : 28f));
            // 数值太宽就等比收缩字号塞进去，宁可略小也不互相压叠。
            float maxValueWidth = getWidth() - padding * 2;
            float natural = valuePaint.measureText(text);
            // Shrinks proportionally. For example, with 100 px available and text measuring 150
            // px, the size becomes two thirds of the original, so the text fits exactly. The
            // natural > 0 guard avoids dividing by zero for empty text.
            if (natural > maxValueWidth && natural > 0) {
                valuePaint.setTextSize(valuePaint.getTextSize() * maxValueWidth / natural);
            }
            String unit = ChannelMeta.unitOf(slot.channel);
            float unitWidth = unit.length() == 0 ? 0 : unitPaint.measureText(unit);

            // The value baseline sits just above the bottom padding, leaving room for the unit's
            // descent.
            float baseline = getHeight() - padding - unitPaint.getTextSize() * 0.6f;
            canvas.drawText(text, padding, baseline, valuePaint);
            if (unit.length() > 0) {
                float valueWidth = valuePaint.measureText(text);
                // The unit is measured after any shrink, so it follows the value's actual width
                // with a 4 dp gap and sits 1 dp higher.
                canvas.drawText(unit, padding + valueWidth + dp(getContext(), 4f),
                        baseline - dp(getContext(), 1f), unitPaint);
            }
        }

        /** 数值 + 底部细进度条。 */
        private void drawMeter(Canvas canvas) {
            Double value = ChannelMeta.valueOf(snapshot, slot.channel);
            ChannelMeta.Meta meta = ChannelMeta.of(slot.channel);
            // The fraction is computed even when value is null; the bar-drawing branch below
            // checks value itself before using it.
            double fraction = meta == null ? 0 : meta.fraction(value);
            float padding = dp(getContext(), 11);
            String label = slot.displayLabel();
            canvas.drawText(ellipsize(label, labelPaint, getWidth() - padding * 2), padding, padding + labelPaint.getTextSize(), labelPaint);

            String text = formatValue(value, slot.channel);
            valuePaint.setTextSize(dp(getContext(), compact ? 17f : 21f));
            float textWidth = valuePaint.measureText(text);
            float unitWidth = ChannelMeta.unitOf(slot.channel).length() == 0 ? 0 : unitPaint.measureText(ChannelMeta.unitOf(slot.channel));
            // 数值与单位右对齐，放在底部进度条之上的这一行；进度条高 6dp。
            float baseline = getHeight() - padding - dp(getContext(), 12);
            // The unit is drawn flush against the right padding and the value directly to its
            // left, with no gap between them.
            canvas.drawText(text, getWidth() - padding - textWidth - unitWidth, baseline, valuePaint);
            if (unitWidth > 0) {
                canvas.drawText(ChannelMeta.unitOf(slot.channel), getWidth() - padding - unitWidth, baseline, unitPaint);
            }

            float barHeight = dp(getContext(), 6);
            float top = getHeight() - padding - barHeight;
            rect.set(padding, top, getWidth() - padding, top + barHeight);
            fill.setColor(palette.track);
            canvas.drawRoundRect(rect, barHeight / 2f, barHeight / 2f, fill);
            if (value != null && fraction > 0) {
                // The accent bar's width is the inner width times the fraction. For example, with
                // 200 px inside the padding and a fraction of 0.25, the bar is 50 px wide.
                rect.set(padding, top, padding + (getWidth() - padding * 2) * (float) fraction, top + barHeight);
                fill.setColor(palette.accent);
                canvas.drawRoundRect(rect, barHeight / 2f, barHeight / 2f, fill);
            }
        }

        /** 近 60 个采样的迷你曲线。 */
        private void drawSpark(Canvas canvas) {
            float padding = dp(getContext(), 11);
            String label = slot.displayLabel();
            canvas.drawText(ellipsize(label, labelPaint, getWidth() - padding * 2), padding, padding + labelPaint.getTextSize(), labelPaint);

            // The plot area starts 6 dp below the label and ends at the bottom padding.
            float top = padding + labelPaint.getTextSize() + dp(getContext(), 6);
            float bottom = getHeight() - padding;
            // A line needs at least two points, so until then a placeholder is shown centered in
            // the plot area.
            if (historyCount < 2) {
                canvas.drawText("累积中…", padding, (top + bottom) / 2f, smallPaint);
                return;
            }
            float width = getWidth() - padding * 2;
            // The width is divided into 59 steps, one between each pair of the 60 slots, so a full
            // history spans the whole width.
            float step = width / (history.length - 1);
            path.reset();
            // Samples are right-aligned so the newest point is always at the right edge. For
            // example, with 10 samples the offset is 50, and the points occupy x positions 50
            // through 59.
            int offset = history.length - historyCount;
            for (int i = 0; i < historyCount; i++) {
                float x = padding + (offset + i) * step;
                // A fraction of 0 maps to the bottom and 1 maps to the top, because canvas y grows
                // downward.
                float y = bottom - (bottom - top) * history[i];
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            arc.setStyle(Paint.Style.STROKE);
            arc.setStrokeWidth(dp(getContext(), 1.8f));
            arc.setStrokeCap(Paint.Cap.ROUND);
            arc.setColor(palette.accent);
            canvas.drawPath(path, arc);
        }

        /** G-G 图：当前点 (lateral,longitudinal) 按 ±1.5g 归一落在圆里。 */
        private void drawGG(Canvas canvas) {
            Double lat = ChannelMeta.valueOf(snapshot, "g_force_lateral_g");
            Double lon = ChannelMeta.valueOf(snapshot, "g_force_longitudinal_g");
            Double planar = ChannelMeta.valueOf(snapshot, "g_force_planar_g");
            float padding = dp(getContext(), 11);
            String label = slot.displayLabel();
            canvas.drawText(ellipsize(label, labelPaint, getWidth() - padding * 2), padding, padding + labelPaint.getTextSize(), labelPaint);

            float cx = getWidth() / 2f;
            // The circle's area lies below the label. cy is the midpoint between that top and the
            // bottom padding, and the radius fits the smaller of the area's width and height,
            // minus 2 dp.
            float top = labelPaint.getTextSize() + padding + dp(getContext(), 4);
            float cy = (getHeight() + top - padding) / 2f;
            float radius = Math.min(getWidth() - padding * 2, getHeight() - padding - top) / 2f - dp(getContext(), 2);
            fill.setStyle(Paint.Style.STROKE);
            fill.setStrokeWidth(Math.max(1, dp(getContext(), 0.6f)));
            fill.setColor(palette.track);
            canvas.drawCircle(cx, cy, radius, fill);
            canvas.drawLine(cx - radius, cy, cx + radius, cy, fill);
            canvas.drawLine(cx, cy - radius, cx, cy + radius, fill);
            fill.setStyle(Paint.Style.FILL);

            if (lat != null && lon != null && radius > 0) {
                // Both axes are clamped to ±1.5 g, then the combined vector is limited to one
                // radius so the dot never leaves the circle.
                float scale = (float) Math.max(-1, Math.min(1, lat / 1.5));
                float scaleY = (float) Math.max(-1, Math.min(1, lon / 1.5));
                float len = (float) Math.hypot(scale, scaleY);
                if (len > 1) {
                    scale /= len;
                    scaleY /= len;
                }
                float dotX = cx + scale * radius;
                // Positive longitudinal g moves the dot up, which is why the value is subtracted
                // from cy. For example, lat 1.2 and lon 1.2 give 0.8 on each axis, a length of
                // about 1.13, and therefore about 0.707 each after normalizing.
                float dotY = cy - scaleY * radius;
                fill.setColor(palette.accent);
                canvas.drawCircle(dotX, dotY, dp(getContext(), 3.4f), fill);
            }
            // The planar value is shown as is, without the ±1.5 g clamp applied to the dot.
            String text = planar == null ? "--" : String.format(Locale.US, "%.2f g", planar);
            // 合成 G 值画在左下角，画完恢复暗色
            smallPaint.setColor(palette.text);
            canvas.drawText(text, padding, getHeight() - padding, smallPaint);
            // smallPaint is shared with the spark, shift-light and timer placeholders, so its dim
            // color must be restored.
            smallPaint.setColor(palette.dim);
        }

        /** 换挡灯：按转速点亮 7 格（绿→黄→红）。 */
        private void drawShiftLight(Canvas canvas) {
            Double rpm = ChannelMeta.valueOf(snapshot, "rpm");
            float padding = dp(getContext(), 11);
            String label = slot.displayLabel();
            canvas.drawText(ellipsize(label, labelPaint, getWidth() - padding * 2), padding, padding + labelPaint.getTextSize(), labelPaint);

            float gap = dp(getContext(), 3);
            int segments = 7;
            float segWidth = (getWidth() - padding * 2 - gap * (segments - 1)) / segments;
            float top = padding + labelPaint.getTextSize() + dp(getContext(), 7);
            float segHeight = Math.max(dp(getContext(), 8), getHeight() - top - padding);
            int lit = 0;
            // Segments start lighting above 4000 rpm, and all 7 are lit at 7200 rpm. Because of
            // ceil, 4001 rpm already lights one. For example, 5600 rpm gives 7 × 0.5 = 3.5, which
            // rounds up to 4 lit, all green.
            if (rpm != null && rpm > 4000) {
                lit = (int) Math.ceil(segments * Math.min(1, (rpm - 4000) / 3200));
            }
            for (int i = 0; i < segments; i++) {
                float x = padding + i * (segWidth + gap);
                rect.set(x, top, x + segWidth, top + segHeight);
                int color;
                if (i < lit) {
                    // 绿→黄→红
                    color = i < 4 ? 0xFF35C759 : (i < 6 ? 0xFFFFB020 : 0xFFFF3B30);
                } else {
                    color = palette.track;
                }
                fill.setColor(color);
                canvas.drawRoundRect(rect, dp(getContext(), 2f), dp(getContext(), 2f), fill);
            }
            // With no rpm reading, a "--" is placed right after the label text, while all segments
            // stay unlit.
            if (rpm == null) {
                canvas.drawText("--", padding + labelPaint.measureText(label) + dp(getContext(), 6), padding + labelPaint.getTextSize(), smallPaint);
            }
        }

        /** 计时器占位：只画静态"--:--.--"和提示文字。 */
        private void drawTimer(Canvas canvas) {
            float padding = dp(getContext(), 11);
            canvas.drawText(ellipsize(slot.label == null ? "圈速" : slot.label, labelPaint, getWidth() - padding * 2), padding, padding + labelPaint.getTextSize(), labelPaint);
            valuePaint.setTextSize(dp(getContext(), compact ? 20f : 26f));
            // The dim color is set only for the placeholder digits and then restored to the
            // palette's text color.
            valuePaint.setColor(palette.dim);
            canvas.drawText("--:--.--", padding, getHeight() / 2f + valuePaint.getTextSize() * 0.3f, valuePaint);
            valuePaint.setColor(palette.text);
            canvas.drawText("在「圈速」页开始计时", padding, getHeight() - padding * 0.6f, smallPaint);
        }

        /** 文字说明块：标题 + 正文。 */
        private void drawText(Canvas canvas) {
            float padding = dp(getContext(), 11);
            String title = slot.label == null ? "" : slot.label;
            // This kind restyles labelPaint for the title and then the body on every draw, so both
            // color and size are set explicitly each time.
            labelPaint.setColor(palette.text);
            labelPaint.setTextSize(dp(getContext(), 12f));
            float y = padding + labelPaint.getTextSize();
            if (title.length() > 0) {
                canvas.drawText(ellipsize(title, labelPaint, getWidth() - padding * 2), padding, y, labelPaint);
                y += dp(getContext(), 15);
            }
            labelPaint.setColor(palette.dim);
            labelPaint.setTextSize(dp(getContext(), 9.5f));
            String body = slot.channel == null ? "说明块" : slot.displayLabel();
            // The body is clamped so its baseline never falls below the bottom padding in short
            // cells.
            canvas.drawText(ellipsize(body, labelPaint, getWidth() - padding * 2), padding, Math.min(y, getHeight() - padding), labelPaint);
        }

        private String formatValue(Double value, String channel) {
            // Missing, NaN or infinite values all render as "--", so every draw path shows the
            // same placeholder.
            if (value == null || value.isNaN() || value.isInfinite()) {
                return "--";
            }
            int digits = ChannelMeta.digitsOf(channel);
            return SessionChannels.format(value, digits);
        }

        /** 从尾部逐字缩短，直到加上省略号后放得下。 */
        private static String ellipsize(String text, TextPaint paint, float maxWidth) {
            if (text == null) {
                return "";
            }
            if (paint.measureText(text) <= maxWidth) {
                return text;
            }
            int length = text.length();
            // Each iteration measures the shortened text plus "…". If even the first character
            // does not fit, the loop stops at length 0 and returns just "…".
            while (length > 0 && paint.measureText(text.substring(0, length) + "…") > maxWidth) {
                length--;
            }
            return text.substring(0, length) + "…";
        }

        /**
         * Unlike the int version at the bottom, this one returns an unrounded float for sub-pixel
         * drawing.
         */
        private float dp(Context ctx, float dp) {
            return dp * ctx.getResources().getDisplayMetrics().density;
        }
    }

    /**
     * 把模型渲染成一棵 View 树。双列网格：同一 row 内 slot 按 span 顺序填满两列，
     * 一行只有一个 span=1 的格时用空占位补齐。行高按本行最大 size 给出，整行等高。
     *
     * @param portrait 为 true 时行高与字号收紧到 0.86 倍
     */
    static Board render(Context ctx, LayoutModel model, TelemetrySnapshot snapshot, boolean portrait) {
        // Each render builds a fresh tree; the returned Board is the only handle for pushing later
        // snapshots into it.
        Palette palette = paletteOf(model.theme);
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(ctx, 10);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(palette.background);

        Board board = new Board(root);
        List<List<LayoutModel.Slot>> rows = new ArrayList<>();
        List<LayoutModel.Slot> row = new ArrayList<>();
        // Slots are packed greedily, in model order. For example, spans 1, 2, 1, 1 give the rows
        // [A], [B] and [C, D]: B does not fit beside A, so A's row is closed early.
        int cols = 2;
        int used = 0;
        for (LayoutModel.Slot slot : model.slots) {
            // Spans outside 1..2 are clamped, so 0 or negative counts as one column and anything
            // larger counts as two.
            int span = Math.max(1, Math.min(2, slot.span));
            if (used + span > cols) {
                // The isEmpty check prevents an empty row from being added when the row was
                // already closed just before this slot.
                if (!row.isEmpty()) rows.add(row);
                row = new ArrayList<>();
                used = 0;
            }
            row.add(slot);
            used += span;
            // A row is closed as soon as both columns are filled, so the next slot always starts a
            // new row.
            if (used == cols) {
                rows.add(row);
                row = new ArrayList<>();
                used = 0;
            }
        }
        // A trailing row that only has its left column filled is still kept.
        if (!row.isEmpty()) rows.add(row);

        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            List<LayoutModel.Slot> rowSlots = rows.get(rowIndex);
            LinearLayout rowView = new LinearLayout(ctx);
            rowView.setOrientation(LinearLayout.HORIZONTAL);
            // 行高 = 本行最大 size；portrait 时整体收紧
            int rowDp = 0;
            for (LayoutModel.Slot slot : rowSlots) {
                // Every cell in a row gets the tallest slot's height, which keeps the row's cards
                // aligned.
                rowDp = Math.max(rowDp, LayoutModel.heightDp(slot.size));
            }
            if (portrait) {
                // For example, a 120 dp row becomes 103 dp in portrait, since 103.2 rounds to 103.
                rowDp = Math.round(rowDp * 0.86f);
            }
            int rowHeight = dp(ctx, rowDp);
            for (LayoutModel.Slot slot : rowSlots) {
                SlotView view = new SlotView(ctx, slot, palette, portrait);
                view.setSnapshot(snapshot);
                board.views.add(view);
                int span = Math.max(1, Math.min(2, slot.span));
                // A zero width with the span as weight makes a span-2 slot take both columns and
                // two span-1 slots split the row in half.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, rowHeight, span);
                rowView.addView(view, params);
            }
            // 只有一格且 span=1 时，用等高空占位补齐右列，让它左对齐（保持网格感）
            if (rowSlots.size() == 1 && Math.max(1, Math.min(2, rowSlots.get(0).span)) == 1) {
                View filler = new View(ctx);
                rowView.addView(filler, new LinearLayout.LayoutParams(0, rowHeight, 1f));
            }
            // -1 and -2 are LinearLayout.LayoutParams.MATCH_PARENT and WRAP_CONTENT: full width,
            // with height following the fixed-height cells.
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            if (rowIndex > 0) {
                // Spacing goes only between rows, so the root's padding alone frames the first and
                // last rows.
                rowParams.topMargin = dp(ctx, 10);
            }
            rowView.setPadding(0, 0, 0, 0);
            root.addView(rowView, rowParams);
        }
        return board;
    }

    /** 已渲染的看板：持有 root view 与逐 slot 的 view，用于刷新快照。 */
    static final class Board {
        final View root;
        /**
         * Views are added in the same row-by-row order as the layout, and slotCount reports how
         * many were created.
         */
        private final List<SlotView> views = new ArrayList<>();

        Board(View root) {
            this.root = root;
        }

        /**
         * Each call feeds every view and triggers a redraw. For spark slots, each call also
         * appends one history sample, so the curve's time scale follows how often update is
         * called.
         */
        void update(TelemetrySnapshot snapshot) {
            for (SlotView view : views) {
                view.setSnapshot(snapshot);
            }
        }

        int slotCount() {
            return views.size();
        }
    }

    /**
     * Rounds to whole pixels for padding, margins and row heights, which take int values.
     */
    private static int dp(Context ctx, int dp) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }
}
