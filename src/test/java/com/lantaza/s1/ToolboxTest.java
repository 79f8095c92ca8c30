package com.lantaza.s1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import com.lantaza.s1.stubs.AudioOutputShadow;
import com.lantaza.s1.stubs.Elm327AdapterStandIn;
import com.lantaza.s1.stubs.Elm327GattShadow;
import com.lantaza.s1.stubs.GpsTrackStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The lap timer on a fed GPS track, and the engine sound following the stand-in car. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Elm327GattShadow.class, AudioOutputShadow.class})
public class ToolboxTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View decor;

    @Before
    public void start() {
        Elm327AdapterStandIn.install(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        decor = activity.getWindow().getDecorView();
        Ui.clickText(decor, "同意全文");
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    @Test
    public void lapsOnTheTrackAreTimedSavedAndTheBestSkipsAGap() {
        activity.onOpenSecondary(SecondaryPage.LAP);
        GpsTrackStandIn track = new GpsTrackStandIn(activity);
        double lap = 2 * Math.PI * GpsTrackStandIn.RADIUS_M;
        Ui.clickText(decor, "开始接收定位");
        track.drive(2.5, 20, true);
        Ui.clickText(decor, "点一下建线（车要在动）");
        Ui.waitForPart(decor, "已建线");
        // Round to the line, then a clean lap at 12 m/s and a faster one with a GPS gap.
        track.drive(lap / 25 + 0.5, 25, true);
        Ui.waitForPart(decor, "计时中 · 第 1 圈");
        track.drive(lap / 12, 12, true);
        Ui.waitForPart(decor, "计时中 · 第 2 圈");
        track.drive(4, 15, true);
        track.drive(3, 15, false);
        track.drive(lap / 15 - 7 + 0.5, 15, true);
        Ui.waitForPart(decor, "计时中 · 第 3 圈");

        String[] laps = activity.getSharedPreferences("sr.laps", 0).getString("laps", "").split("\n");
        assertEquals(2, laps.length);
        String[] gapped = laps[0].split(",");
        String[] clean = laps[1].split(",");
        assertEquals("1", gapped[3]);
        assertEquals("0", clean[3]);
        long cleanMs = Long.parseLong(clean[0]);
        assertTrue(cleanMs + " ms", Math.abs(cleanMs - lap / 12 * 1000) < 1200);
        assertTrue(Long.parseLong(gapped[0]) < cleanMs);
        String best = new LapEngine.Lap(0, cleanMs, 0, 0, null, false).display();
        Ui.waitForPart(decor, "圈数 2 · 最快 " + best);
        Ui.waitForPart(decor, "含断档");
        assertEquals(best, CareerStats.bestLapText(activity));
    }

    @Test
    public void aLapCountsTheSegmentThatCrossesTheLineOnce() {
        // Twenty fixes a lap, a second apart, round a 30 m circle; the line is crossed near a fix,
        // then mid-segment, where the part past the line opens the next lap.
        double radius = 30;
        for (double offset : new double[] {17.5, 9}) {
            TrackGate gate = new TrackGate(new GeoMath.GeoPoint(31.2304, 121.4737 + radius / (111_320 * Math.cos(Math.toRadians(31.2304)))),
                    0.0, 15, 75);
            LapEngine engine = new LapEngine(gate, new LapEngine.Config());
            for (int k = 0; k <= 41; k++) {
                double angle = Math.toRadians(18 * k - offset);
                GeoMath.GeoPoint point = new GeoMath.GeoPoint(31.2304 + radius * Math.sin(angle) / 111_320,
                        121.4737 + radius * Math.cos(angle) / (111_320 * Math.cos(Math.toRadians(31.2304))));
                engine.accept(new LocationSample(point, 1_000L * k, 5, 10, -1));
            }
            assertEquals(2, engine.laps().size());
            double chords = 20 * 2 * radius * Math.sin(Math.toRadians(9));
            for (LapEngine.Lap lap : engine.laps()) assertEquals(chords, lap.distanceMeters, 1.0);
        }
    }

    private String hzShown() {
        // The value sits under its label, 点火频率.
        android.view.ViewGroup cell = (android.view.ViewGroup) Ui.findText(decor, "点火频率").getParent();
        return ((android.widget.TextView) cell.getChildAt(1)).getText().toString();
    }

    /** The best correlation within 6 % of the lag, as the shown rate is rounded to whole hertz. */
    private static double peak(float[] x, double lag) {
        double best = -1;
        for (int l = (int) (lag * 0.94); l <= (int) (lag * 1.06); l++) best = Math.max(best, correlation(x, l));
        return best;
    }

    private static double correlation(float[] x, int lag) {
        double xy = 0, xx = 0, yy = 0;
        for (int i = 0; i + lag < x.length; i++) {
            xy += x[i] * x[i + lag];
            xx += x[i] * x[i];
            yy += x[i + lag] * x[i + lag];
        }
        return xx == 0 || yy == 0 ? 0 : xy / Math.sqrt(xx * yy);
    }

    @Test
    public void theEngineSoundFollowsTheCarAtTheSynthsPitch() {
        activity.onOpenSecondary(SecondaryPage.CONNECTION);
        Ui.clickText(decor, "一键连接 OBD2");
        Ui.waitForPart(decor, "已连接");
        activity.closeSecondary();
        activity.onOpenSecondary(SecondaryPage.SOUND);
        Ui.clickText(decor, "开始");
        Ui.runFor(2000);
        Ui.waitForPart(decor, "停止");
        // The played sound repeats at the firing period of the rpm shown (EngineSynth's pitch),
        // not at half of it: an octave high would repeat at both. A gear change may fall between
        // the reading and the samples, so one look in five may miss.
        int onPitch = 0;
        int notOctaveHigh = 0;
        for (int k = 0; k < 5; k++) {
            Ui.runFor(500);
            double period = AudioOutputShadow.playedRate() / Double.parseDouble(hzShown());
            float[] played = AudioOutputShadow.lastFrames(4096);
            if (peak(played, period) > 0.8) onPitch++;
            if (peak(played, period / 2) < 0.5) notOctaveHigh++;
        }
        assertTrue(onPitch + " of 5 on pitch", onPitch >= 4);
        assertTrue(notOctaveHigh + " of 5 not an octave high", notOctaveHigh >= 4);
    }
}
