package com.lantaza.s1;

import static org.junit.Assert.assertEquals;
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
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View decor;

    @Before
    public void connect() {
        Application app = RuntimeEnvironment.getApplication();
        Elm327AdapterStandIn.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        decor = activity.getWindow().getDecorView();
        Ui.clickText(decor, "同意全文");
        activity.onOpenSecondary(SecondaryPage.CONNECTION);
        Ui.clickText(decor, "一键连接 OBD2");
        for (int i = 0; i < 40 && Ui.findText(decor, "断开适配器") == null; i++) Ui.runFor(200);
        assertNotNull("the stand-in adapter was not connected", Ui.findText(decor, "断开适配器"));
        Ui.runFor(1500);
        activity.closeSecondary();
    }

    @After
    public void disconnect() {
        // The session's threads stop with the activity.
        controller.pause().stop().destroy();
    }

    /** The value shown beside a field's label on the data page. */
    private String dataValue(String label) {
        ViewGroup row = (ViewGroup) Ui.findText(Ui.find(decor, DataPageView.class), label).getParent().getParent();
        return ((TextView) ((ViewGroup) row.getChildAt(2)).getChildAt(0)).getText().toString();
    }

    private static String rpmReadout(RingGaugeView gauge) {
        for (String text : DashboardTest.texts(gauge)) {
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
        assertTrue(first, first.matches("\\d{6}") && !first.equals("000000"));
        assertNotEquals("the rpm readout should move", first, rpmReadout(gauge));

        activity.onOpenSecondary(SecondaryPage.DATA);
        // Coolant is on the first bitmap page, fuel level on 0x20, oil temperature on 0x40 and
        // the odometer on 0xA0: every page was read.
        assertNotEquals("--", dataValue("冷却液温度"));
        assertNotEquals("--", dataValue("燃油液位"));
        assertNotEquals("--", dataValue("机油温度"));
        assertNotEquals("--", dataValue("里程"));
        activity.closeSecondary();

        activity.onOpenSecondary(SecondaryPage.OBD_TRACE);
        Ui.runFor(1600);
        boolean tx = false;
        for (TextView line : GlassUiTest.all(decor, TextView.class)) {
            tx |= line.getText().toString().contains(" TX 010C");
        }
        assertTrue(tx);
    }

    @Test
    public void theDataPageReadsAndClearsTroubleCodes() {
        activity.onOpenSecondary(SecondaryPage.DATA);
        Ui.clickText(decor, "读故障码");
        for (int i = 0; i < 20 && Ui.findText(decor, "P0133") == null; i++) Ui.runFor(100);
        assertNotNull(Ui.findText(decor, "P0133"));
        assertNotNull(Ui.findText(decor, "P0420"));

        Ui.clickText(decor, "清码");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String done = "清码已被 ECU 接受，复核未再读到故障码。";
        for (int i = 0; i < 20 && Ui.findText(decor, done) == null; i++) Ui.runFor(100);
        assertNotNull(Ui.findText(decor, done));
        assertEquals(null, Ui.findText(decor, "P0133"));
    }
}
