package com.lantaza.s1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lantaza.s1.stubs.DeviceStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The smart ring: each SDK family, history, SpO2, forwarding to the device and background monitoring. */
@RunWith(RobolectricTestRunner.class)
public class RingTest {
    private DeviceStandIn device;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View decor;

    @Before
    public void start() throws Exception {
        device = new DeviceStandIn().startDevice();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        decor = activity.getWindow().getDecorView();
        // The first-run consent is accepted before anything else is tapped.
        Ui.clickText(decor, "同意全文");
        activity.onManualDeviceTarget(device.endpoint(), DeviceStandIn.DEVICE_ID);
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        device.stopDevice();
    }

    private TextView waitFor(String part) {
        return Ui.waitForPart(decor, part);
    }

    private List<JSONObject> waitForSamples(String metric, int count) {
        // Polls at most 100 rounds of 100 ms, about ten seconds, and stops as soon as count
        // samples exist. The returned list holds every sample for the metric and may hold more
        // than count.
        for (int i = 0; i < 100 && device.samples(metric).size() < count; i++) Ui.runFor(100);
        assertTrue(metric + " samples", device.samples(metric).size() >= count);
        return device.samples(metric);
    }

    private void connect(String model, String ring) {
        Ui.connectRing(activity, model, ring);
    }

    /** Takes one reading, which makes the n-th heart-rate record kept on the phone. */
    private void measureOnce(int n) {
        Ui.click(waitFor("单次测量"));
        waitFor("本地共 " + n + " 条");
        // Waiting for the button text again keeps the next tap from coming before it is shown once
        // more.
        waitFor("单次测量");
    }

    @Test
    public void eachFamilyConnectsTakesAHeartRateAndForwardsIt() {
        String[][] rings = {{"HK03", "HK03-7C21", "myring_android"}, {"HK06", "HK06-9A30", "yucheng_android"},
                {"HK18", "HK18-5D44", "hband_android"}};
        // Records and samples accumulate across families, so the n-th reading expects n of each;
        // the third ring expects 3. The newest sample's source names the ring's SDK family.
        int sent = 0;
        for (String[] ring : rings) {
            connect(ring[0], ring[1]);
            measureOnce(++sent);
            List<JSONObject> samples = waitForSamples("heart_rate", sent);
            assertEquals(ring[2], samples.get(samples.size() - 1).optString("source"));
            Ui.clickText(decor, "断开");
            // Leaves the ring page; the next connectRing reopens settings itself.
            activity.closeSecondary();
        }
    }

    @Test
    public void historySyncFillsTheStatisticsAndRangesFilterThem() {
        connect("HK03", "HK03-7C21");
        Ui.clickText(decor, "同步指环历史");
        // The synced history fills 24 records. After the range is changed, the in-range count
        // begins with 1 while the stored total stays 24.
        waitFor("当前范围 24 条 · 本地共 24 条");
        Ui.clickText(decor, "最近100条");
        waitFor("最近1小时");
        TextView count = waitFor("当前范围 1");
        assertTrue(count.getText().toString(), count.getText().toString().endsWith("本地共 24 条"));
    }

    @Test
    public void myRingMeasuresSpO2OnceAndHBandSaysItCannot() throws Exception {
        connect("HK03", "HK03-7C21");
        Ui.clickText(decor, "测量血氧");
        JSONObject spo2 = waitForSamples("blood_oxygen", 1).get(0);
        // The SpO2 value must lie within 70 to 100 inclusive, and its mode must be single.
        assertTrue(spo2.getInt("value") >= 70 && spo2.getInt("value") <= 100);
        assertEquals("single", spo2.getString("mode"));
        Ui.clickText(decor, "断开");
        activity.closeSecondary();
        connect("HK18", "HK18-5D44");
        Ui.clickText(decor, "测量血氧");
        // On HK18 the tap shows a not-supported message instead of forwarding a sample.
        waitFor("HK18 当前 SDK 未接入");
    }

    @Test
    public void samplesArriveInOrderAndAStaleSequenceIsRecovered() {
        connect("HK03", "HK03-7C21");
        measureOnce(1);
        measureOnce(2);
        waitForSamples("heart_rate", 2);
        // The phone's counters are lost (app data cleared) while the device keeps its own.
        activity.getSharedPreferences("ring_monitoring_service", 0).edit().clear().commit();
        measureOnce(3);
        measureOnce(4);
        List<JSONObject> samples = waitForSamples("heart_rate", 3);
        assertEquals(3, samples.size());
        for (int i = 0; i < samples.size(); i++) assertEquals(i + 1, samples.get(i).optLong("sequence"));
    }

    @Test
    public void theInstrumentsStrategyCommandRunsOnTheSessionAndIsAcknowledged() throws Exception {
        device.instrumentCommand("racing", true, true, false);
        connect("HK03", "HK03-7C21");
        // Ticks the first CheckBox, the acknowledgement that enabling background monitoring
        // requires.
        Ui.click(Ui.find(decor, CheckBox.class));
        Ui.clickText(decor, "启用后台间隔监测");
        waitFor("停止赛车后台监测");
        waitFor("模式：赛车模式");
        waitForSamples("heart_rate", 2);
        assertEquals("executing", device.strategy().getString("status"));
        // Racing pauses the heart rate for its SpO2 once in 30 minutes; then the command is done.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(30));
        waitForSamples("blood_oxygen", 1);
        for (int i = 0; i < 50 && !"applied".equals(device.strategy().getString("status")); i++) Ui.runFor(100);
        assertEquals("applied", device.strategy().getString("status"));
        int heartRates = device.samples("heart_rate").size();
        waitForSamples("heart_rate", heartRates + 1);

        // Stopping the racing monitoring stops the ring's measurement and frees the page.
        Ui.clickText(decor, "停止赛车后台监测");
        waitFor("启用后台间隔监测");
        // After a 1.5 s settle, the heart-rate count must not grow over the next 3 s, and the mode
        // button must be enabled again.
        Ui.runFor(1500);
        heartRates = device.samples("heart_rate").size();
        Ui.runFor(3000);
        assertEquals(heartRates, device.samples("heart_rate").size());
        assertTrue(waitFor("模式：赛车模式").isEnabled());
    }

    @Test
    public void backgroundMonitoringNeedsConsentAndSurvivesARestart() {
        connect("HK03", "HK03-7C21");
        Ui.clickText(decor, "启用后台间隔监测");
        waitFor("请先确认已阅读安全与能耗提示");
        Ui.click(Ui.find(decor, CheckBox.class));
        Ui.clickText(decor, "启用后台间隔监测");
        waitFor("停止后台间隔监测");
        // The started-service intent shows the monitoring service, not just the screen, was
        // started.
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertNotNull(service);
        assertEquals(RingMonitoringService.class.getName(), service.getComponent().getClassName());
        waitForSamples("heart_rate", 1);

        // After recreate the old activity is destroyed, so activity and decor are fetched again
        // before the ring page is reopened.
        controller.recreate();
        activity = controller.get();
        decor = activity.getWindow().getDecorView();
        activity.onOpenSecondary(SecondaryPage.RING);
        waitFor("已连接：HK03-7C21");
        waitFor("停止后台间隔监测");
        waitForSamples("blood_oxygen", 1);
    }
}
