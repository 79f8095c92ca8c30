package com.lantaza.s1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.lantaza.s1.stubs.DeviceStandIn;
import com.lantaza.s1.stubs.OtaPreviewStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The companion device: OTA check, install and cancel, telemetry polling and the bus release. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private DeviceStandIn device;
    private OtaPreviewStandIn ota;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View decor;

    @Before
    public void start() throws Exception {
        device = new DeviceStandIn().startDevice();
        ota = new OtaPreviewStandIn();
        ota.start(0);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        decor = activity.getWindow().getDecorView();
        Ui.clickText(decor, "同意全文");
        // The settings that point the app at this machine: the device as a manual target, and
        // the OTA service.
        activity.getSharedPreferences("sr.device", 0).edit()
                .putString(MainActivity.KEY_OTA_BASE, ota.httpsBase()).commit();
        activity.onManualDeviceTarget(device.endpoint(), DeviceStandIn.DEVICE_ID);
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        ota.stop();
        device.stopDevice();
    }

    private void waitFor(String text) {
        for (int i = 0; i < 80 && Ui.findText(decor, text) == null; i++) Ui.runFor(100);
        assertNotNull(text, Ui.findText(decor, text));
    }

    @Test
    public void firmwareCheckThenInstallToCompletion() {
        activity.onOpenSecondary(SecondaryPage.DEVICE);
        Ui.clickText(decor, "检查固件更新");
        waitFor("有新版本 1.5.0");
        Ui.clickText(decor, "更新设备");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("已装好 1.5.0，设备重启后生效");
        assertEquals("1.5.0", device.firmware());
    }

    @Test
    public void aCancelledCheckEndsQuietly() {
        ota.delayChecks(1500);
        activity.onOpenSecondary(SecondaryPage.DEVICE);
        Ui.clickText(decor, "检查固件更新");
        for (int i = 0; i < 30 && Ui.findText(decor, "取消更新") == null; i++) Ui.runFor(50);
        Ui.runFor(400);
        Ui.clickText(decor, "取消更新");
        Ui.runFor(2500);
        assertNull(Ui.findText(decor, "有新版本 1.5.0"));
        assertNull(Ui.findText(decor, "取消更新"));
    }

    @Test
    public void pollingFeedsHomeAndTheBusReleaseReportsTheDevice() {
        activity.onTogglePolling();
        RingGaugeView gauge = Ui.find(decor, RingGaugeView.class);
        String readout = null;
        for (int i = 0; i < 30; i++) {
            Ui.runFor(100);
            for (String text : DashboardTest.texts(gauge)) if (text.matches("\\d{6}")) readout = text;
            if (readout != null) break;
        }
        assertNotNull(readout);
        assertTrue(activity.deviceOnline());

        activity.onOpenSecondary(SecondaryPage.CONNECTION);
        Ui.clickText(decor, "让设备让出（60 秒）");
        waitFor("设备已让出总线");
    }
}
