/*
 * Drives MainActivity against a DeviceStandIn endpoint and an OtaPreviewStandIn service, both run
 * locally in the test. It covers the firmware check and install, a cancelled check, telemetry
 * polling with the bus release, and the startup animation upload. start() makes the device install
 * from the OTA service, accepts consent, stores the OTA base URL and targets the device; stop()
 * tears these down in reverse. Replies arrive on other threads, so the tests look at the view tree
 * between rounds of Ui.runFor and then assert on the texts the pages show.
 */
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The companion device: OTA check, install and cancel, telemetry polling and the bus release. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceTest {
    private DeviceStandIn device;
    private OtaPreviewStandIn ota;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View decor;

    @Before
    public void start() throws Exception {
        // Both servers start before the activity is built, and they are stopped only after it is
        // destroyed in stop().
        device = new DeviceStandIn().startDevice();
        ota = new OtaPreviewStandIn();
        ota.start(0);
        // The device fetches firmware from this OTA service, so an install ends at the 1.5.0 the
        // first test checks.
        device.installsFrom(ota);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        decor = activity.getWindow().getDecorView();
        Ui.clickText(decor, "同意全文");
        // The settings that point the app at this machine: the device as a manual target, and
        // the OTA service.
        activity.getSharedPreferences("sr.device", 0).edit()
                .putString(MainActivity.KEY_OTA_BASE, ota.httpsBase()).commit();
        // commit() has already written the OTA URL synchronously; the device is then set as the
        // manual target by its endpoint and id.
        activity.onManualDeviceTarget(device.endpoint(), DeviceStandIn.DEVICE_ID);
    }

    @After
    public void stop() {
        // The activity is destroyed first, then the OTA service and the device it talked to.
        controller.pause().stop().destroy();
        ota.stop();
        device.stopDevice();
    }

    private void waitFor(String text) {
        // Allows up to 80 rounds of Ui.runFor(100); if the text is still missing, the assertion
        // fails with that text as its message.
        for (int i = 0; i < 80 && Ui.findText(decor, text) == null; i++) Ui.runFor(100);
        assertNotNull(text, Ui.findText(decor, text));
    }

    @Test
    public void firmwareCheckThenInstallToCompletion() {
        activity.onOpenSecondary(SecondaryPage.DEVICE);
        Ui.clickText(decor, "检查固件更新");
        waitFor("有新版本 1.5.0");
        Ui.clickText(decor, "更新设备");
        // The install asks for confirmation first; the newest dialog is taken as that prompt, and
        // its positive button accepts.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("已装好 1.5.0，设备重启后生效");
        // The device's own firmware record confirms the install, beyond the page text.
        assertEquals("1.5.0", device.firmware());
    }

    @Test
    public void aCancelledCheckEndsQuietly() {
        // Each check reply is held back 1500 ms, leaving time to cancel while the check is still
        // open.
        ota.delayChecks(1500);
        activity.onOpenSecondary(SecondaryPage.DEVICE);
        Ui.clickText(decor, "检查固件更新");
        // Waits up to 30 rounds of 50 for the cancel button, then 400 more so the request is under
        // way before the click.
        for (int i = 0; i < 30 && Ui.findText(decor, "取消更新") == null; i++) Ui.runFor(50);
        Ui.runFor(400);
        Ui.clickText(decor, "取消更新");
        // 2500 is longer than the 1500 delay, so a reply that still arrived would have had time to
        // show.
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
            // A six-digit text is the rpm readout, in the form of 004230 in DashboardTest, so
            // finding one shows a sample reached the gauge.
            for (String text : DashboardTest.texts(gauge)) if (text.matches("\\d{6}")) readout = text;
            if (readout != null) break;
        }
        assertNotNull(readout);
        assertTrue(activity.deviceOnline());
        // Off and on again within one poll cycle leaves one poller.
        activity.onTogglePolling();
        activity.onTogglePolling();
        // After a second, threads are counted by name across the whole JVM, so a second poller
        // left running would make the count 2.
        Ui.runFor(1000);
        int pollers = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("device-telemetry")) pollers++;
        }
        assertEquals(1, pollers);

        activity.onOpenSecondary(SecondaryPage.CONNECTION);
        // Asks the device to release the bus; the connection page must then report it.
        Ui.clickText(decor, "让设备让出（60 秒）");
        waitFor("设备已让出总线");
    }

    /** An animated GIF of solid frames, each shown delayMs. */
    static byte[] gif(int size, int delayMs, int... colors) throws Exception {
        // Uses the JDK's ImageIO GIF writer, so this helper runs on the test JVM rather than
        // through Android graphics.
        javax.imageio.ImageWriter writer = javax.imageio.ImageIO.getImageWritersByFormatName("gif").next();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.stream.ImageOutputStream stream = javax.imageio.ImageIO.createImageOutputStream(out);
        writer.setOutput(stream);
        writer.prepareWriteSequence(null);
        for (int color : colors) {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
            // Every pixel gets the one colour, so each frame is a solid block.
            for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) image.setRGB(x, y, color);
            javax.imageio.metadata.IIOMetadata meta = writer.getDefaultImageMetadata(
                    javax.imageio.ImageTypeSpecifier.createFromRenderedImage(image), null);
            String format = meta.getNativeMetadataFormatName();
            javax.imageio.metadata.IIOMetadataNode root = (javax.imageio.metadata.IIOMetadataNode) meta.getAsTree(format);
            javax.imageio.metadata.IIOMetadataNode control = new javax.imageio.metadata.IIOMetadataNode("GraphicControlExtension");
            control.setAttribute("disposalMethod", "none");
            control.setAttribute("userInputFlag", "FALSE");
            control.setAttribute("transparentColorFlag", "FALSE");
            // GIF delay is stored in hundredths of a second: 200 ms becomes 20, and 20 ms becomes
            // 2.
            control.setAttribute("delayTime", String.valueOf(delayMs / 10));
            control.setAttribute("transparentColorIndex", "0");
            // A graphic control extension is appended to the default metadata so each frame
            // carries its own delay.
            root.appendChild(control);
            meta.setFromTree(format, root);
            writer.writeToSequence(new javax.imageio.IIOImage(image, null, meta), null);
        }
        writer.endWriteSequence();
        stream.close();
        return out.toByteArray();
    }

    private void pick(byte[] image) throws Exception {
        // The picker answers with a file URI, so the bytes go into a temporary file first.
        java.io.File file = java.io.File.createTempFile("startup", ".gif");
        java.nio.file.Files.write(file.toPath(), image);
        Ui.clickText(decor, "选择图片");
        // Clicking the pick button must start a document picker; its intent is then answered with
        // RESULT_OK and the file as data.
        android.content.Intent picker = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        org.robolectric.Shadows.shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(file)));
    }

    @Test
    public void aGifIsPlannedEncodedAndAcceptedAndABadOneRefused() throws Exception {
        byte[] gif = gif(96, 200, 0xD91E12, 0x2F6FD6, 0x16A085);
        // Parsed here so the expected frame count and upload size come from the same plan the app
        // builds.
        StartupAnimationFormat.Metadata plan = StartupAnimationFormat.parseGif(new java.io.ByteArrayInputStream(gif));
        activity.onOpenSecondary(SecondaryPage.DEVICE);
        pick(gif);
        // Waits up to 80 rounds for the device to receive an upload header.
        for (int i = 0; i < 80 && device.startupHeader() == null; i++) Ui.runFor(100);
        byte[] header = device.startupHeader();
        assertNotNull(header);
        // The header is little-endian. The short at offset 12 is the frame count, 3 here. The
        // unsigned int at 24, plus a 32-byte header, equals uploadSize.
        java.nio.ByteBuffer le = java.nio.ByteBuffer.wrap(header).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        assertEquals(plan.frames.size(), le.getShort(12));
        assertEquals(StartupAnimationFormat.uploadSize(plan), 32 + (le.getInt(24) & 0xFFFFFFFFL));
        Ui.runFor(300);
        // The page reports the sent size as formatted by DataExport.sizeText.
        assertTrue(Ui.findText(decor, "已发送 · " + DataExport.sizeText((int) StartupAnimationFormat.uploadSize(plan))) != null);

        // 20 ms frames are stored as a delay of 2 hundredths, and parseGif refuses them with an
        // IllegalArgumentException.
        byte[] tooFast = gif(96, 20, 0xD91E12, 0x2F6FD6);
        String refusal = null;
        try {
            StartupAnimationFormat.parseGif(new java.io.ByteArrayInputStream(tooFast));
        } catch (IllegalArgumentException e) {
            refusal = e.getMessage();
        }
        assertNotNull(refusal);
        // Picking the same file must show that refusal message on the page.
        pick(tooFast);
        for (int i = 0; i < 30 && Ui.findText(decor, refusal) == null; i++) Ui.runFor(100);
        assertNotNull(Ui.findText(decor, refusal));
    }
}
