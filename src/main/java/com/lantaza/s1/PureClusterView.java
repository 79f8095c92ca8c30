/*
 * Paints a landscape instrument cluster onto whatever size the view has, rebuilding the whole
 * frame from the newest snapshot on every onDraw. onDraw reads the volatile snapshot once, turns
 * the canvas when the view is portrait, and derives the rpm and speed fractions, gear and speed
 * text, and the cell values. It then picks one arrangement by theme.layout and places every
 * element at fractions of the landscape width w and height h. The private helpers share the same
 * fill, line and text paints and the rect scratch, so each sets its own colour and width before
 * drawing.
 */
package com.lantaza.s1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

/**
 * The 纯享 fullscreen cluster, drawn from one TelemetrySnapshot (null shows every reading as --)
 * in the colours of a ClusterTheme, for each of its layouts. The cluster is designed landscape: in
 * a portrait view it is drawn rotated by layoutRotation(). The four data cells come from
 * PureClusterCells, their icons and the face from ClusterGlyph, the car from CarTopView with the
 * tyre readings of TyrePanel, and the layered artwork from LayeredClusterArt.
 */
final class PureClusterView extends View {
    /**
     * Full-scale values for fraction(): 6000 rpm gives 0.75 of the dial, 130 km/h gives 0.5.
     */
    private static final double RPM_MAX = 8000.0;
    private static final double SPEED_MAX = 260.0;
    /**
     * Letters drawn by gearStrip; the one equal to the current gear text is drawn in the accent
     * colour.
     */
    private static final String[] GEAR_STRIP = {"P", "R", "N", "D", "S", "M"};

    private final ClusterGlyph glyph = new ClusterGlyph();
    private final LayeredClusterArt art;
    private final CarTopView car;
    private final OilPressureLampView oilLamp;
    /**
     * The three paints and rect are reused by every helper within one frame, so a helper must not
     * rely on a colour, width or style left by another.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Receives the x and y of one wheel centre from CarSilhouette.wheelCenter.
     */
    private final float[] wheel = new float[2];
    private final Typeface digital;
    private final Typeface rounded = Typeface.create("sans-serif", Typeface.BOLD);

    private ClusterTheme theme = ClusterTheme.fromId(ClusterTheme.TRACK);
    /**
     * Written from any thread by setSnapshot; onDraw copies it into a local once, so a frame never
     * mixes two snapshots.
     */
    private volatile TelemetrySnapshot snapshot;
    private boolean previewLayout;
    /**
     * Zero means no preview scale is set and unit() uses the display density.
     */
    private float previewScale;

    PureClusterView(Context context) {
        super(context);
        art = new LayeredClusterArt(context);
        car = new CarTopView(context);
        oilLamp = new OilPressureLampView(context);
        digital = GlassUi.digitalFont(context);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeCap(Paint.Cap.ROUND);
    }

    void applyTheme(ClusterTheme value) {
        if (value == null) return;
        theme = value;
        invalidate();
    }

    /** Any thread; null clears the readings. */
    void setSnapshot(TelemetrySnapshot value) {
        snapshot = value;
        postInvalidateOnAnimation();
    }

    /** A portrait view shows the landscape cluster turned by layoutRotation(). */
    boolean isLandscapeLayout() {
        // True when onDraw must turn the canvas: a view taller than wide, except in the preview.
        return !previewLayout && getHeight() > getWidth();
    }

    float layoutRotation() {
        return 90f;
    }

    /** The preview is measured landscape already, so it is drawn unturned. */
    void forceLayoutForPreview(boolean preview) {
        previewLayout = preview;
        invalidate();
    }

    /** Strokes and gaps are designed in dp at designWidthDp and scaled to the preview's width. */
    void setPreviewScale(float designWidthDp, int previewWidthPx) {
        // E.g. a 360 dp design shown 720 px wide gives 2 px per dp; a design width of zero or less
        // stores 0, falling back to density.
        previewScale = designWidthDp > 0 ? previewWidthPx / designWidthDp : 0f;
        invalidate();
    }

    void releaseLayeredArtwork() {
        art.release();
    }

    private float unit() {
        // Pixels per design dp, used for hairline ticks, bar gaps and cell padding.
        return previewScale > 0 ? previewScale : getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int vw = getWidth();
        int vh = getHeight();
        // Before layout the size is zero and there is nothing to draw on.
        if (vw <= 0 || vh <= 0) return;
        boolean turned = isLandscapeLayout();
        // w and h are the landscape design sizes; in a turned view they are the view's height and
        // width.
        float w = turned ? vh : vw;
        float h = turned ? vw : vh;
        canvas.save();
        if (turned) {
            // Moving the origin to the top-right corner and rotating 90° clockwise runs the
            // design's x axis down the view, so a vh by vw design fills the portrait view exactly.
            canvas.translate(vw, 0);
            canvas.rotate(layoutRotation());
        }
        // Outside the preview no background is painted here.
        if (previewLayout) canvas.drawColor(theme.background);
        TelemetrySnapshot s = snapshot;
        // The rpm fraction, clamped to 0..1, drives the shift lamps, dials, arcs and segment bars
        // alike.
        double rpm = fraction(s == null ? null : s.rpm, RPM_MAX);
        String gear = HomePageView.gearText(s == null ? null : s.gear);
        String speed = HomePageView.format(s == null ? null : s.speedKph, 0);
        PureClusterCells.Cell[] cells = PureClusterCells.of(source(s));
        // The lamp band runs along the top of every layout, but only when the theme asks for at
        // least one lamp.
        if (theme.lamps > 0) lamps(canvas, w * 0.2f, h * 0.04f, w * 0.6f, h * 0.05f, rpm);
        switch (theme.layout) {
            case ClusterTheme.LAYOUT_DUAL:
                // Taking the smaller radius keeps the ring inside both sides: w=2000, h=1000 gives
                // min(380, 340) = 340.
                dial(canvas, w * 0.22f, h * 0.46f, Math.min(w * 0.19f, h * 0.34f), rpm, true);
                dial(canvas, w * 0.78f, h * 0.46f, Math.min(w * 0.19f, h * 0.34f),
                        fraction(s == null ? null : s.speedKph, SPEED_MAX), true);
                readout(canvas, w * 0.5f, h * 0.46f, h * 0.2f, speed, gear);
                cellRow(canvas, cells, w * 0.06f, h * 0.84f, w * 0.88f, h * 0.13f);
                break;
            case ClusterTheme.LAYOUT_BAR:
                segmentBar(canvas, w * 0.06f, h * 0.14f, w * 0.88f, h * 0.1f, rpm);
                big(canvas, gear, w * 0.5f, h * 0.6f, h * 0.36f, theme.accent);
                readout(canvas, w * 0.82f, h * 0.5f, h * 0.14f, speed, null);
                cellRow(canvas, cells, w * 0.06f, h * 0.84f, w * 0.88f, h * 0.13f);
                break;
            case ClusterTheme.LAYOUT_CAR:
                arc(canvas, w * 0.2f, h * 0.5f, Math.min(w * 0.16f, h * 0.34f), rpm);
                arc(canvas, w * 0.8f, h * 0.5f, Math.min(w * 0.16f, h * 0.34f),
                        fraction(s == null ? null : s.speedKph, SPEED_MAX));
                big(canvas, speed, w * 0.2f, h * 0.56f, h * 0.14f, theme.text);
                big(canvas, gear, w * 0.8f, h * 0.56f, h * 0.14f, theme.accent);
                carWithTyres(canvas, s, w * 0.5f, h * 0.12f, h * 0.62f);
                if (theme.gearStrip()) gearStrip(canvas, gear, w * 0.5f, h * 0.84f, h * 0.06f);
                cellRow(canvas, cells, w * 0.06f, h * 0.88f, w * 0.88f, h * 0.1f);
                break;
            case ClusterTheme.LAYOUT_HUD:
                fill.setColor(theme.accent);
                rect.set(w * 0.04f, h * 0.14f, w * 0.36f, h * 0.62f);
                canvas.drawRect(rect, fill);
                big(canvas, speed, rect.centerX(), rect.centerY() + h * 0.08f, h * 0.22f, theme.background);
                segmentBar(canvas, w * 0.4f, h * 0.16f, w * 0.56f, h * 0.08f, rpm);
                big(canvas, gear, w * 0.68f, h * 0.5f, h * 0.2f, theme.text);
                if (theme.gearStrip()) gearStrip(canvas, gear, w * 0.68f, h * 0.62f, h * 0.05f);
                cellGrid(canvas, cells, w * 0.04f, h * 0.68f, w * 0.92f, h * 0.28f, false);
                break;
            case ClusterTheme.LAYOUT_LAYERED:
                // The artwork may be null or already recycled; the readouts are then drawn without
                // it.
                Bitmap image = art.get(LayeredClusterSpec.forTheme(theme), (int) w, (int) h);
                if (image != null && !image.isRecycled()) {
                    rect.set(0, 0, w, h);
                    canvas.drawBitmap(image, null, rect, null);
                }
                readout(canvas, w * 0.7f, h * 0.34f, h * 0.2f, speed, gear);
                segmentBar(canvas, w * 0.46f, h * 0.56f, w * 0.5f, h * 0.05f, rpm);
                cellGrid(canvas, cells, w * 0.46f, h * 0.66f, w * 0.5f, h * 0.3f, false);
                break;
            default:
                // Every layout value not handled above falls here: one large rpm ring with the
                // speed inside it.
                float r = Math.min(w * 0.28f, h * 0.4f);
                dial(canvas, w * 0.34f, h * 0.54f, r, rpm, false);
                readout(canvas, w * 0.34f, h * 0.56f, r * 0.5f, speed, gear);
                if (theme.anyMascot()) {
                    glyph.drawFace(canvas, w * 0.8f, h * 0.2f, h * 0.09f,
                            ClusterGlyph.moodFor(s == null ? null : s.rpm, s != null && s.rpm != null),
                            fill, line, theme.surface, theme.text, withAlpha(theme.accent, 120), theme.accent);
                    // drawFace leaves its own styles on the paints.
                    fill.setStyle(Paint.Style.FILL);
                    line.setStyle(Paint.Style.STROKE);
                }
                if (theme.wallCells()) {
                    cellGrid(canvas, cells, w * 0.64f, h * 0.34f, w * 0.32f, h * 0.6f, true);
                } else {
                    cellColumn(canvas, cells, w * 0.66f, h * 0.34f, w * 0.3f, h * 0.6f);
                }
                break;
        }
        // The oil lamp is drawn last so it sits over any layout, in the top-left corner, 10% of h
        // square.
        if (s != null && s.oilPressureState() == TelemetrySnapshot.OilPressureState.LOW) {
            int size = (int) (h * 0.1f);
            // The lamp view is not a child of this view, so it is measured and laid out by hand on
            // each frame before drawing.
            oilLamp.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
            oilLamp.layout(0, 0, size, size);
            canvas.save();
            canvas.translate(w * 0.03f, h * 0.03f);
            oilLamp.draw(canvas);
            canvas.restore();
        }
        // Undoes the rotation set up by the save at the start of the frame.
        canvas.restore();
    }

    /**
     * Copies only the readings the data cells use; a null snapshot is passed on as null.
     */
    private static PureClusterCells.Source source(TelemetrySnapshot s) {
        if (s == null) return null;
        PureClusterCells.Source source = new PureClusterCells.Source();
        source.coolantTempC = s.coolantTempC;
        source.batteryVoltageV = s.batteryVoltageV;
        source.fuelLevelPercent = s.fuelLevelPercent;
        source.engineLoadPercent = s.engineLoadPercent;
        source.planarG = s.planarG;
        source.evSocPercent = s.evSocPercent;
        source.evPackVoltageV = s.evPackVoltageV;
        source.evPowerKw = s.evPowerKw;
        source.evBatteryTempC = s.evBatteryTempC;
        return source;
    }

    private static double fraction(Double value, double max) {
        // Missing, NaN or infinite input reads as zero; the ratio is clamped, so 9000 rpm over
        // 8000 gives 1.
        if (value == null || value.isNaN() || value.isInfinite()) return 0;
        return Math.max(0, Math.min(1, value / max));
    }

    private static int withAlpha(int color, int alpha) {
        // Keeps the colour's RGB and replaces its alpha, e.g. 120 of 255 for the face's
        // translucent fill.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    private void big(Canvas canvas, String value, float x, float baseline, float size, int color) {
        label(canvas, value, x, baseline, size, color, Paint.Align.CENTER, face());
    }

    private void small(Canvas canvas, String value, float x, float baseline, float size, int color,
                       Paint.Align align) {
        label(canvas, value, x, baseline, size, color, align, Typeface.DEFAULT_BOLD);
    }

    /** Draws one text and returns its width. */
    private float label(Canvas canvas, String value, float x, float baseline, float size, int color,
                        Paint.Align align, Typeface face) {
        text.setTypeface(face);
        text.setTextAlign(align);
        text.setTextSize(size);
        text.setColor(color);
        canvas.drawText(value, x, baseline, text);
        // Measured with the settings just used to draw, so cell() can place the unit right after
        // the value.
        return text.measureText(value);
    }

    private Typeface face() {
        // Large numbers use the rounded sans face for TYPE_ROUNDED themes and the digital font
        // otherwise.
        return theme.typeface == ClusterTheme.TYPE_ROUNDED ? rounded : digital;
    }

    /** Speed over km/h, and the gear under it when given. */
    private void readout(Canvas canvas, float cx, float baseline, float size, String speed, String gear) {
        big(canvas, speed, cx, baseline, size, theme.text);
        // Offsets scale with size: at size 100 the unit baseline sits 32 px lower at 18 px, and
        // the gear 80 px lower at 42 px.
        small(canvas, "km/h", cx, baseline + size * 0.32f, size * 0.18f, theme.muted, Paint.Align.CENTER);
        if (gear != null) big(canvas, gear, cx, baseline + size * 0.8f, size * 0.42f, theme.accent);
    }

    /** A 270° ring: track, ticks, the warning zone and the value, continuous or in segments. */
    private void dial(Canvas canvas, float cx, float cy, float r, double value, boolean needle) {
        // Canvas angles run clockwise from three o'clock, so the ring starts at 135° (lower left)
        // and sweeps 270° to 45° (lower right); the warning zone is the last 20%, 54° from 351°.
        float stroke = Math.max(2f, r * 0.08f);
        rect.set(cx - r, cy - r, cx + r, cy + r);
        line.setStrokeWidth(stroke);
        line.setColor(theme.surface);
        canvas.drawArc(rect, 135, 270, false, line);
        line.setColor(withAlpha(theme.warning, 140));
        canvas.drawArc(rect, 135 + 270 * 0.8f, 270 * 0.2f, false, line);
        line.setColor(theme.accent);
        if (theme.ringStyle == ClusterTheme.RING_SEGMENTED) {
            // Thirty 6° segments are laid every 9°, filling exactly 270°; a value of 0.5 lights
            // 15, and segments 24 to 29, the last 20%, take the warning colour.
            int lit = (int) Math.round(value * 30);
            for (int i = 0; i < lit; i++) {
                line.setColor(i >= 24 ? theme.warning : theme.accent);
                canvas.drawArc(rect, 135 + 9f * i, 6f, false, line);
            }
        } else if (value > 0.005) {
            canvas.drawArc(rect, 135, (float) (270 * value), false, line);
        }
        // 40 ticks when dense, 8 otherwise, none for TICKS_NONE; the loop draws ticks + 1 marks so
        // both ends are marked.
        int ticks = theme.ticks == ClusterTheme.TICKS_NONE ? 0 : theme.ticks == ClusterTheme.TICKS_DENSE ? 40 : 8;
        line.setColor(theme.muted);
        line.setStrokeWidth(Math.max(1f, unit()));
        for (int i = 0; i <= ticks && ticks > 0; i++) {
            double angle = Math.toRadians(135 + 270.0 * i / ticks);
            // In the dense scale every fifth tick is twice as long; with 8 ticks all are long.
            float inner = r - stroke - (i % 5 == 0 || ticks == 8 ? r * 0.12f : r * 0.06f);
            canvas.drawLine(cx + (float) Math.cos(angle) * inner, cy + (float) Math.sin(angle) * inner,
                    cx + (float) Math.cos(angle) * (r - stroke), cy + (float) Math.sin(angle) * (r - stroke), line);
        }
        if (needle) {
            // Same angle mapping as the ring: value 1 gives 405°, the needle pointing at the
            // ring's end.
            double angle = Math.toRadians(135 + 270 * value);
            line.setColor(theme.warning);
            line.setStrokeWidth(Math.max(2f, r * 0.03f));
            canvas.drawLine(cx, cy, cx + (float) Math.cos(angle) * r * 0.8f,
                    cy + (float) Math.sin(angle) * r * 0.8f, line);
        }
    }

    /** The open arc beside the car: the value grows from the bottom. */
    private void arc(Canvas canvas, float cx, float cy, float r, double value) {
        rect.set(cx - r, cy - r, cx + r, cy + r);
        line.setStrokeWidth(Math.max(2f, r * 0.07f));
        line.setColor(theme.surface);
        // Starts at 150° and sweeps 240° clockwise over the top to 30°, leaving the gap at the
        // bottom; the value fills from the lower-left end.
        canvas.drawArc(rect, 150, 240, false, line);
        line.setColor(theme.barTint());
        if (value > 0.005) canvas.drawArc(rect, 150, (float) (240 * value), false, line);
    }

    private void segmentBar(Canvas canvas, float left, float top, float width, float height, double value) {
        int count = 24;
        float gap = Math.max(1f, unit() * 2);
        // 24 cells share the width less 23 gaps of two dp, at least 1 px each.
        float cell = (width - gap * (count - 1)) / count;
        int lit = (int) Math.round(value * count);
        for (int i = 0; i < count; i++) {
            // The warning colour starts at 80% of 24, i.e. cells 20 to 23.
            fill.setColor(i < lit ? (i >= count * 0.8 ? theme.warning : theme.barTint()) : theme.surface);
            float x = left + i * (cell + gap);
            canvas.drawRect(x, top, x + cell, top + height, fill);
        }
    }

    /** The shift lamps: the theme's count, as dots or bars, lighting with rpm. */
    private void lamps(Canvas canvas, float left, float top, float width, float height, double value) {
        int count = theme.lamps;
        float step = width / count;
        // Rounded, so with 8 lamps an rpm fraction of 0.5 lights 4; lamps from 75% of the count (6
        // and 7 of 8) light in the warning colour.
        int lit = (int) Math.round(value * count);
        for (int i = 0; i < count; i++) {
            int color = i >= lit ? theme.surface : i >= count * 0.75 ? theme.warning : theme.accent;
            fill.setColor(color);
            float cx = left + step * (i + 0.5f);
            if (theme.lampDots()) {
                // Dots take 40% of the smaller of slot width and band height, so they stay round
                // in a flat band.
                canvas.drawCircle(cx, top + height / 2, Math.min(step, height) * 0.4f, fill);
            } else {
                canvas.drawRect(cx - step * 0.4f, top, cx + step * 0.4f, top + height, fill);
            }
        }
    }

    private void gearStrip(Canvas canvas, String gear, float cx, float baseline, float size) {
        float step = size * 1.6f;
        // The first letter sits 2.5 steps left of cx, centring the six letters on it.
        float x = cx - step * (GEAR_STRIP.length - 1) / 2f;
        for (String g : GEAR_STRIP) {
            small(canvas, g, x, baseline, size, g.equals(gear) ? theme.accent : theme.muted, Paint.Align.CENTER);
            x += step;
        }
    }

    private void carWithTyres(Canvas canvas, TelemetrySnapshot s, float cx, float top, float height) {
        // The car is given the silhouette grid's aspect ratio at the requested height.
        float width = height * CarSilhouette.GRID_W / CarSilhouette.GRID_H;
        float left = cx - width / 2;
        TyrePanel.Reading[] tyres = s == null ? TyrePanel.all(null, null, null, null, null, null)
                : TyrePanel.all(s.tyrePressureFlBar, s.tyrePressureFrBar, s.tyrePressureRlBar,
                s.tyrePressureRrBar, s.tyrePressureLowBar, s.tyrePressureWarnBar);
        int worst = TyrePanel.worst(tyres);
        // A low or warning tyre tints the car with the warning colour; otherwise 0 is passed.
        car.setWarnColor(worst == TyrePanel.LOW || worst == TyrePanel.WARN ? theme.warning : 0);
        // Like the oil lamp, the car view is measured and laid out each frame, then drawn at the
        // car's position.
        car.measure(MeasureSpec.makeMeasureSpec((int) width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) height, MeasureSpec.EXACTLY));
        car.layout(0, 0, (int) width, (int) height);
        canvas.save();
        canvas.translate(left, top);
        car.draw(canvas);
        canvas.restore();
        // Each wheel's pressure sits beside it, outside the body.
        for (int corner = 0; corner < 4; corner++) {
            CarSilhouette.wheelCenter(corner, left, top, width, height, wheel);
            boolean leftSide = corner == TyrePanel.FL || corner == TyrePanel.RL;
            int state = tyres[corner].state;
            int color = state == TyrePanel.MISSING ? theme.muted
                    : tyres[corner].alarming() ? theme.warning : theme.text;
            // Each pressure sits 30% of the car width outward from its wheel, aligned toward the
            // car so the text grows away from the body.
            small(canvas, tyres[corner].text, wheel[0] + (leftSide ? -width * 0.3f : width * 0.3f),
                    wheel[1] + height * 0.03f, height * 0.08f, color,
                    leftSide ? Paint.Align.RIGHT : Paint.Align.LEFT);
        }
    }

    private void cellColumn(Canvas canvas, PureClusterCells.Cell[] cells, float left, float top,
                            float width, float height) {
        // Cells split the height into equal rows.
        float rowHeight = height / cells.length;
        for (int i = 0; i < cells.length; i++) {
            cell(canvas, cells[i], left, top + rowHeight * i, width, rowHeight);
        }
    }

    private void cellRow(Canvas canvas, PureClusterCells.Cell[] cells, float left, float top,
                         float width, float height) {
        // Cells split the width into equal columns.
        float cellWidth = width / cells.length;
        for (int i = 0; i < cells.length; i++) {
            cell(canvas, cells[i], left + cellWidth * i, top, cellWidth, height);
        }
    }

    /** Two by two; boxed cells make the anime theme's data wall. */
    private void cellGrid(Canvas canvas, PureClusterCells.Cell[] cells, float left, float top,
                          float width, float height, boolean boxed) {
        float cw = width / 2;
        float ch = height / 2;
        for (int i = 0; i < cells.length; i++) {
            float x = left + cw * (i % 2);
            // Cell i goes to column i % 2 and row i / 2; cells beyond four continue in further
            // rows below the given height.
            float y = top + ch * (i / 2);
            if (boxed) {
                fill.setColor(theme.surface);
                // Boxes are inset three dp from each quarter and rounded with twice that radius.
                float pad = unit() * 3;
                canvas.drawRoundRect(x + pad, y + pad, x + cw - pad, y + ch - pad, pad * 2, pad * 2, fill);
            }
            // The content is inset 6% of the quarter's width on each side.
            cell(canvas, cells[i], x + cw * 0.06f, y, cw * 0.88f, ch);
        }
    }

    /** Icon and label, the value with its unit, and a bar of the value on the cell's scale. */
    private void cell(Canvas canvas, PureClusterCells.Cell cell, float left, float top, float width,
                      float height) {
        float size = height * 0.2f;
        float x = left;
        if (theme.anyIcons()) {
            int kind = theme.autoIcons() ? ClusterGlyph.autoIconFor(cell.label) : ClusterGlyph.iconFor(cell.label);
            fill.setColor(theme.accent);
            glyph.drawIcon(canvas, kind, x, top + height * 0.1f, size, fill);
            // An icon moves only the label right by 1.3 icon sizes; the value and unit still start
            // at the cell's left edge.
            x += size * 1.3f;
        }
        small(canvas, cell.label, x, top + height * 0.28f, size * 0.9f, theme.muted, Paint.Align.LEFT);
        // The returned width places the unit just after the value, whatever its length.
        float valueWidth = label(canvas, HomePageView.format(cell.value, cell.decimals), left,
                top + height * 0.7f, height * 0.4f, theme.text, Paint.Align.LEFT, face());
        small(canvas, cell.unit, left + valueWidth + size * 0.3f, top + height * 0.7f, size * 0.8f,
                theme.muted, Paint.Align.LEFT);
        double f = cell.fraction();
        fill.setColor(theme.surface);
        canvas.drawRect(left, top + height * 0.8f, left + width * 0.9f, top + height * 0.86f, fill);
        // A negative fraction() leaves just the empty track; otherwise the tint covers that share
        // of its 90% width.
        if (f >= 0) {
            fill.setColor(theme.barTint());
            canvas.drawRect(left, top + height * 0.8f, left + (float) (width * 0.9f * f), top + height * 0.86f, fill);
        }
    }
}
