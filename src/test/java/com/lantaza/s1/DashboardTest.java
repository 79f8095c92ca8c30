/*
 * Checks that one fixed telemetry snapshot reaches the home ring gauge and the fullscreen cluster
 * in each display theme, and that a theme picked in the sheet is kept across activity restarts.
 * snapshot() builds the JSON input. draw() measures and lays out a view at an exact size, then
 * renders it into TextCanvas. The tests assert on the recorded strings rather than on pixels.
 * texts() renders at whatever size the view already has, which suits views laid out by an
 * activity, and DeviceTest uses it that way.
 */
package com.lantaza.s1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Home's ring gauge, the fullscreen cluster in every layout, and the theme sheet. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A canvas that keeps every text drawn on it. */
    static final class TextCanvas extends Canvas {
        /**
         * Strings are kept in draw order and duplicates stay, so the tests check membership with
         * contains rather than position.
         */
        final List<String> texts = new ArrayList<>();

        TextCanvas(int w, int h) {
            super(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        }

        /**
         * Only this String overload is overridden, so text drawn through the other drawText
         * overloads does not reach the list.
         */
        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            super.drawText(text, x, y, paint);
        }
    }

    static TelemetrySnapshot snapshot() throws Exception {
        JSONObject values = new JSONObject();
        // Each listed channel sets its bit in valid_mask; the two tyre threshold keys put below
        // are not in the list.
        long mask = 0;
        for (String key : new String[]{"rpm", "speed_kph", "gear", "coolant_temp_c",
                "tyre_pressure_fl_bar", "tyre_pressure_fr_bar", "tyre_pressure_rl_bar", "tyre_pressure_rr_bar"}) {
            mask |= ChannelContract.maskOf(key);
        }
        values.put("valid_mask", mask);
        // The assertions expect these drawn as text: rpm 4230 as the six-digit 004230, speed 128
        // as 128, gear 4 as D and coolant 88 as 88.
        values.put("rpm", 4230);
        values.put("speed_kph", 128);
        values.put("gear", 4);
        values.put("coolant_temp_c", 88);
        // Car layouts draw pressures in hundredths, so 2.45 bar appears as 245 and 1.80 as 180;
        // 1.80 is below the 1.90 low value and 2.18 below the 2.30 warn value.
        values.put("tyre_pressure_fl_bar", 2.45);
        values.put("tyre_pressure_fr_bar", 2.38);
        values.put("tyre_pressure_rl_bar", 1.80);
        values.put("tyre_pressure_rr_bar", 2.18);
        values.put("tyre_pressure_low_bar", 1.90);
        values.put("tyre_pressure_warn_bar", 2.30);
        return TelemetrySnapshot.fromJson(values, 0L);
    }

    /** What the view draws at its laid-out size. */
    static List<String> texts(View view) {
        // A zero width or height would make Bitmap.createBitmap throw, so each side is at least
        // one pixel.
        TextCanvas canvas = new TextCanvas(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
        view.draw(canvas);
        return canvas.texts;
    }

    private static List<String> draw(View view, int w, int h) {
        // EXACTLY specs and a layout at the origin fix the size, so the result does not depend on
        // a parent.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        TextCanvas canvas = new TextCanvas(w, h);
        view.draw(canvas);
        return canvas.texts;
    }

    @Test
    public void homeAndEveryClusterLayoutShowTheSnapshot() throws Exception {
        TelemetrySnapshot s = snapshot();
        HomePageView home = new HomePageView(context);
        home.update(s);
        RingGaugeView gauge = Ui.find(home, RingGaugeView.class);
        List<String> gaugeTexts = draw(gauge, 700, 460);
        assertTrue(gaugeTexts.toString(), gaugeTexts.contains("128"));
        assertTrue(gaugeTexts.contains("004230"));
        assertTrue(gaugeTexts.contains("D"));
        // A null snapshot must leave the gauge drawing the placeholder instead of the old numbers.
        home.update(null);
        assertTrue(draw(gauge, 700, 460).contains("--"));

        // Each display theme gets a new cluster, so one theme's state cannot carry into the next.
        for (int i = 0; i < ClusterTheme.displayCount(); i++) {
            ClusterTheme theme = ClusterTheme.fromId(ClusterTheme.displayIdAt(i));
            PureClusterView cluster = new PureClusterView(context);
            cluster.applyTheme(theme);
            cluster.setSnapshot(s);
            // Portrait: the landscape cluster is turned into it.
            List<String> texts = draw(cluster, 720, 1280);
            assertTrue(cluster.isLandscapeLayout());
            assertTrue(theme.id + " " + texts, texts.contains("128"));
            assertTrue(theme.id, texts.contains("D"));
            assertTrue(theme.id, texts.contains("88"));
            if (theme.layout == ClusterTheme.LAYOUT_CAR) {
                assertTrue(texts.contains("245"));
                assertTrue(texts.contains("180"));
            }
            // Frees this theme's artwork before the next cluster is built.
            cluster.releaseLayeredArtwork();
        }
        // A cluster given no snapshot, drawn landscape, must still draw the placeholder.
        PureClusterView empty = new PureClusterView(context);
        empty.setSnapshot(null);
        assertTrue(draw(empty, 1280, 720).contains("--"));
    }

    @Test
    public void themePickedInTheSheetAppliesAndSurvivesARestart() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        View decor = first.get().getWindow().getDecorView();
        Ui.clickText(decor, "同意全文");
        first.get().onBrowseThemes();
        // Runs the work posted to the main looper so the theme sheet is showing before its entry
        // is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        Ui.clickText(decor, ClusterTheme.fromId(ClusterTheme.CAR).title);
        FullscreenDashboardView full = Ui.find(decor, FullscreenDashboardView.class);
        assertEquals(ClusterTheme.CAR, full.theme().id);
        // The sheet is hidden first so the click below lands on the cluster itself.
        full.hideThemeSheet();
        // A tap on the cluster closes it.
        full.performClick();
        assertEquals(View.GONE, full.getVisibility());
        first.pause().stop().destroy();

        // A new activity must read the saved theme back and open with the sheet closed.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        FullscreenDashboardView restored = Ui.find(second.get().getWindow().getDecorView(),
                FullscreenDashboardView.class);
        assertNotNull(restored);
        assertEquals(ClusterTheme.CAR, restored.theme().id);
        assertFalse(restored.isThemeSheetVisible());
    }
}
