package com.lantaza.s1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantaza.s1.stubs.Elm327AdapterStandIn;
import com.lantaza.s1.stubs.Elm327GattShadow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The ELM327 link through the connection page, live data, trouble codes and the raw trace. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Elm327GattShadow.class)
public class VehicleLinkTest {
    /**
     * Kept so teardown can take the activity through pause, stop and destroy.
     */
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View decor;

    @Before
    public void connect() {
        Application app = RuntimeEnvironment.getApplication();
        // The PID library is a process-wide store: each test starts with it empty.
        for (CustomPid pid : PidOverrideStore.get(app).all()) PidOverrideStore.get(app).remove(pid.id);
        Elm327AdapterStandIn.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        decor = activity.getWindow().getDecorView();
        Ui.clickText(decor, "同意全文");
        activity.onOpenSecondary(SecondaryPage.CONNECTION);
        connectFromTheConnectionPage();
        activity.closeSecondary();
    }

    /** Taps 一键连接 on the open connection page and waits for the link and its first readings. */
    private void connectFromTheConnectionPage() {
        Ui.clickText(decor, "一键连接 OBD2");
        // Waits up to 40 times 200 ms, 8 seconds in all, for the disconnect button, which only
        // shows once the adapter is linked. The 1.5 seconds after give the first readings time to
        // arrive.
        for (int i = 0; i < 40 && Ui.findText(decor, "断开适配器") == null; i++) Ui.runFor(200);
        assertNotNull("the stand-in adapter was not connected", Ui.findText(decor, "断开适配器"));
        Ui.runFor(1500);
    }

    @After
    public void disconnect() {
        // The session's threads stop with the activity.
        controller.pause().stop().destroy();
    }

    /** The value shown beside a field's label on the data page. */
    private String dataValue(String label) {
        // Climbs two parents from the label to its row and reads the first child of the row's
        // third child, so any change to the data page's row layout breaks this lookup. A field
        // with no reading shows --.
        ViewGroup row = (ViewGroup) Ui.findText(Ui.find(decor, DataPageView.class), label).getParent().getParent();
        return ((TextView) ((ViewGroup) row.getChildAt(2)).getChildAt(0)).getText().toString();
    }

    private static String rpmReadout(RingGaugeView gauge) {
        for (String text : DashboardTest.texts(gauge)) {
            // Six digits is a reading and six dashes an empty gauge; null means the gauge showed
            // neither.
            if (text.matches("\\d{6}|-{6}")) return text;
        }
        return null;
    }

    @Test
    public void liveValuesReachHomeAndTheDataPageAndFramesAreTraced() {
        HomePageView home = Ui.find(decor, HomePageView.class);
        assertNotNull(Ui.findText(home, "已连接"));
        RingGaugeView gauge = Ui.find(home, RingGaugeView.class);
        String first = rpmReadout(gauge);
        Ui.runFor(1500);
        // The first readout must be a real reading, for example 000850 rather than 000000. The
        // readout taken 1.5 seconds later must differ from it.
        assertTrue(first, first.matches("\\d{6}") && !first.equals("000000"));
        assertNotEquals("the rpm readout should move", first, rpmReadout(gauge));

        activity.onOpenSecondary(SecondaryPage.DATA);
        // Coolant is on the first bitmap page, fuel level on 0x20, oil temperature on 0x40 and
        // the odometer on 0xA0: every page was read.
        for (String label : new String[]{"冷却液温度", "燃油液位", "机油温度", "里程"}) {
            // Slow channels are asked one per tick, so the last ones can take a few seconds.
            for (int i = 0; i < 50 && "--".equals(dataValue(label)); i++) Ui.runFor(100);
            assertNotEquals(label, "--", dataValue(label));
        }
        // 01A6 counts tenths of a kilometre: the car has run 48,211.4 km.
        assertTrue(dataValue("里程"), dataValue("里程").replace(",", "").matches("4821\\d"));
        activity.closeSecondary();

        // The trace page gets 1.6 seconds to fill. A line holding TX 010C shows the OBD mode 01
        // engine-rpm request was sent.
        activity.onOpenSecondary(SecondaryPage.OBD_TRACE);
        Ui.runFor(1600);
        boolean tx = false;
        for (TextView line : GlassUiTest.all(decor, TextView.class)) {
            tx |= line.getText().toString().contains(" TX 010C");
        }
        assertTrue(tx);
    }

    @Test
    public void theDataPageBeneathTheConnectionPageIsFedAfterAReconnect() {
        // The data page is opened first and the connection page over it, so after the reconnect
        // the data page is uncovered rather than reopened. The test then allows up to 3 seconds
        // for the coolant value.
        activity.onOpenSecondary(SecondaryPage.DATA);
        activity.onOpenSecondary(SecondaryPage.CONNECTION);
        Ui.clickText(decor, "断开适配器");
        // Half a second for the disconnect to settle before connecting again.
        Ui.runFor(500);
        connectFromTheConnectionPage();
        activity.closeSecondary();
        for (int i = 0; i < 30 && "--".equals(dataValue("冷却液温度")); i++) Ui.runFor(100);
        assertNotEquals("--", dataValue("冷却液温度"));
    }

    @Test
    public void aReadAtAnotherModuleLeavesPollingOnTheEngine() {
        java.util.Map<String, String> args = new java.util.HashMap<>();
        args.put("command", "22" + Elm327AdapterStandIn.GEAR_DID);
        args.put("module", "7E1");
        // The action runs on its own thread while this thread keeps advancing the main looper in
        // 100 ms steps, until the action returns.
        Thread identify = new Thread(() -> activity.executeAiAction(
                new AIActionCatalog.Call("a1", "pid.identify", args, "")));
        identify.start();
        while (identify.isAlive()) Ui.runFor(100);
        Ui.runFor(1500);
        RingGaugeView gauge = Ui.find(Ui.find(decor, HomePageView.class), RingGaugeView.class);
        String first = rpmReadout(gauge);
        Ui.runFor(1500);
        assertTrue(first, first.matches("\\d{6}"));
        // If polling had stayed on 7E1, the rpm would freeze; a readout that changes over 1.5
        // seconds shows the engine is being asked again.
        assertNotEquals("polling asks the engine again", first, rpmReadout(gauge));
    }

    @Test
    public void theDataPageReadsAndClearsTroubleCodes() {
        activity.onOpenSecondary(SecondaryPage.DATA);
        Ui.clickText(decor, "读故障码");
        for (int i = 0; i < 20 && Ui.findText(decor, "P0133") == null; i++) Ui.runFor(100);
        assertNotNull(Ui.findText(decor, "P0133"));
        assertNotNull(Ui.findText(decor, "P0420"));

        Ui.clickText(decor, "清码");
        // Clearing asks for confirmation first, and the positive button of the latest dialog sends
        // the clear.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String done = "清码已被 ECU 接受，复核未再读到故障码。";
        // This text reports that the ECU accepted the clear and a re-read found no codes; P0133
        // must then be gone from the page.
        for (int i = 0; i < 20 && Ui.findText(decor, done) == null; i++) Ui.runFor(100);
        assertNotNull(Ui.findText(decor, done));
        assertEquals(null, Ui.findText(decor, "P0133"));
    }

    /**
     * Polls in 100 ms steps, so tenths is the wait in tenths of a second (150 means 15 seconds).
     * It returns without failing and leaves the assertion to the caller.
     */
    private void waitFor(String text, int tenths) {
        for (int i = 0; i < tenths && Ui.findText(decor, text) == null; i++) Ui.runFor(100);
    }

    @Test
    public void checkUpListsModulesCodesAndReadinessKeepsTheLedgerAndMasksTheVin() {
        activity.onOpenSecondary(SecondaryPage.DIAGNOSTICS);
        Ui.clickText(decor, "车架号（VIN）");
        Ui.clickText(decor, "读取车架号");
        waitFor("重新读取", 30);
        String vin = Elm327AdapterStandIn.VIN;
        // No TextView anywhere may hold the full VIN; only the masked form from VinReader may be
        // shown.
        for (TextView view : GlassUiTest.all(decor, TextView.class)) {
            assertFalse(view.getText().toString().contains(vin));
        }
        assertNotNull(Ui.findText(decor, VinReader.masked(vin)));

        Ui.clickText(decor, "排放自检就绪状态");
        Ui.clickText(decor, "开始体检");
        // The check-up gets up to 15 seconds, the longest wait in this class, before its
        // evaporative-system readiness line must show.
        waitFor("未就绪：蒸发系统", 150);
        assertNotNull(Ui.findText(decor, "P0133"));
        assertNotNull(Ui.findText(decor, "未就绪：蒸发系统"));
        // The module ledger is read from the app's files folder, and both 7E0 and 7E1 must have
        // been written to it.
        String ledger = read(new java.io.File(activity.getFilesDir(), "obd-module-library.json"));
        assertTrue(ledger, ledger.contains("7E0") && ledger.contains("7E1"));
    }

    @Test
    public void aPidWrittenToTheLibraryReadsBackAndTheAiProbeNeedsA5() {
        activity.onOpenSecondary(SecondaryPage.DIAGNOSTICS);
        Ui.clickText(decor, "本机 PID 库");
        android.widget.EditText command = null;
        for (android.widget.EditText field : GlassUiTest.all(decor, android.widget.EditText.class)) {
            // The command field is picked by its hint; if no field has that hint, command stays
            // null and the next line fails the test.
            if ("如 010C 或 22F101".contentEquals(field.getHint())) command = field;
        }
        command.setText("0105");
        Ui.clickText(decor, "写入本机库");
        // Exactly one entry is expected, which holds only because setup emptied the process-wide
        // PID store.
        assertEquals(1, PidOverrideStore.get(activity).all().size());
        Ui.clickText(decor, "回读");
        // Reading back queries the adapter with 0105, and up to 3 seconds are allowed for the
        // entry to be marked verified.
        for (int i = 0; i < 30 && !PidOverrideStore.get(activity).all().get(0).verified; i++) Ui.runFor(100);
        assertTrue(PidOverrideStore.get(activity).all().get(0).verified);

        Ui.clickText(decor, "AI 探测");
        Ui.clickText(decor, "让 AI 找下一个模块");
        Ui.runFor(200);
        boolean refused = false;
        for (TextView view : GlassUiTest.all(decor, TextView.class)) {
            // Without the A5 authorisation the probe is refused, and 200 ms is enough for the
            // refusal line to appear.
            refused |= view.getText().toString().startsWith("还没开 A5 授权");
        }
        assertTrue(refused);
    }

    private static String read(java.io.File file) {
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // A missing or unreadable file gives an empty string, so the ledger check fails on its
            // assertion with an empty message instead of throwing.
            return "";
        }
    }
}
