package com.lantaza.s1;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.lantaza.s1.stubs.AccountServiceStandIn;
import com.lantaza.s1.stubs.AiGatewayStandIn;
import com.lantaza.s1.stubs.DeviceStandIn;
import com.lantaza.s1.stubs.Elm327AdapterStandIn;
import com.lantaza.s1.stubs.TelemetryGatewayStandIn;
import com.lantaza.s1.stubs.Elm327GattShadow;
import com.lantaza.s1.stubs.GpsTrackStandIn;
import com.lantaza.s1.stubs.AudioOutputShadow;
import com.lantaza.s1.stubs.OtaPreviewStandIn;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app in its host, Robolectric, through MainActivity's real
 * lifecycle, shows the tab or secondary page named by -Dpage (an AppTab or SecondaryPage name;
 * CONSENT leaves the first-run prompt up; FULLSCREEN opens the 纯享 cluster, in the theme titled
 * -Dtheme when given, picked through its sheet), runs the main looper for -Dseconds, and writes
 * the window to target/screenshots/PAGE.png. The simulated ELM327 adapter is in BLE range; with
 * -Dconnect (on unless CONSENT) the person taps 一键连接 first, the Bluetooth permissions already
 * granted and the library holding the car's gear DID, as a driver would have written it.
 * Not part of the test run: -Dtest=StartApp starts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xhdpi", shadows = {Elm327GattShadow.class, AudioOutputShadow.class})
public class StartApp {
    @Test
    public void start() throws Exception {
        String page = System.getProperty("page", "DASHBOARD");
        long seconds = Long.getLong("seconds", 3);
        boolean connect = Boolean.parseBoolean(System.getProperty("connect", String.valueOf(!"CONSENT".equals(page))));
        Application app = RuntimeEnvironment.getApplication();
        Elm327AdapterStandIn.install(app);
        // The servers the app talks to, on loopback; the account address is the app's setting.
        TelemetryGatewayStandIn gateway = new AiGatewayStandIn();
        gateway.start(0);
        AccountServiceStandIn account = new AccountServiceStandIn(gateway);
        account.start(0);
        gateway.setAccount(account);
        AccountStore.get(app).saveBaseURL(account.base());
        System.out.println("telemetry gateway: " + gateway.base() + " · activation code: "
                + account.issueActivationCode());
        DeviceStandIn device = new DeviceStandIn().startDevice();
        OtaPreviewStandIn ota = new OtaPreviewStandIn();
        ota.start(0);
        device.installsFrom(ota);
        // The OTA service setting points at this machine's stand-in.
        app.getSharedPreferences("sr.device", 0).edit().putString(MainActivity.KEY_OTA_BASE, ota.httpsBase()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean drive = "LAP".equals(page);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View decor = activity.getWindow().getDecorView();
        if (!"CONSENT".equals(page)) {
            Ui.clickText(decor, "同意全文");
        }
        // The companion device, entered as the connection page's manual target.
        activity.onManualDeviceTarget(device.endpoint(), DeviceStandIn.DEVICE_ID);
        if (connect) {
            PidOverrideStore.get(app).upsert(CustomPid.fromJson(new JSONObject()
                    .put("id", "gear").put("command", "22" + Elm327AdapterStandIn.GEAR_DID)
                    .put("channel", "gear").put("service", 0x22)));
            activity.onOpenSecondary(SecondaryPage.CONNECTION);
            Ui.clickText(decor, "一键连接 OBD2");
            Ui.runFor(4000);
            activity.closeSecondary();
        }
        if ("FULLSCREEN".equals(page)) {
            activity.onOpenFullscreen();
            String theme = System.getProperty("theme");
            if (theme != null) {
                activity.onBrowseThemes();
                shadowOf(Looper.getMainLooper()).idle();
                Ui.clickText(decor, theme);
                Ui.clickText(decor, "关闭");
            }
        } else if ("RING".equals(page)) {
            // A new user finds the ring in 设置 > 指环连接, connects it and takes a reading.
            String model = System.getProperty("ring", "HK03");
            Ui.connectRing(activity, model, model.equals("HK06") ? "HK06-9A30"
                    : model.equals("HK18") ? "HK18-5D44" : "HK03-7C21");
            Ui.clickText(decor, "单次测量");
        } else if (isTab(page)) {
            Ui.clickDescription(decor, AppTab.valueOf(page).title);
        } else if (!"CONSENT".equals(page)) {
            activity.onOpenSecondary(SecondaryPage.valueOf(page));
        }
        // -Dtap="检查固件更新,…" taps those texts in turn, a second apart; a save-file picker a tap
        // opens is answered with a file under target/exports, as a person picks a place.
        for (String text : System.getProperty("tap", "").split(",")) {
            if (text.isEmpty()) continue;
            Ui.clickText(decor, text);
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            if (picker != null && Intent.ACTION_CREATE_DOCUMENT.equals(picker.intent.getAction())) {
                File saved = new File("target/exports/" + picker.intent.getStringExtra(Intent.EXTRA_TITLE));
                saved.getParentFile().mkdirs();
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
            }
            Ui.runFor(1000);
        }
        if (drive) {
            // The car on the GPS track: the start line is built while moving, then it laps.
            GpsTrackStandIn track = new GpsTrackStandIn(activity);
            Ui.clickText(decor, "开始接收定位");
            track.drive(2.5, 15, true);
            Ui.clickText(decor, "点一下建线（车要在动）");
            track.drive(seconds, 15, true);
        } else {
            Ui.runFor(seconds * 1000);
        }
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + page + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getAbsolutePath() + " · last toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("device stand-in: " + device.samples("heart_rate").size() + " heart-rate, "
                + device.samples("blood_oxygen").size() + " SpO2, " + device.samples("stress").size() + " stress samples");
        controller.pause().stop().destroy();
        account.stop();
        gateway.stop();
        ota.stop();
        device.stopDevice();
    }

    private static boolean isTab(String name) {
        for (AppTab tab : AppTab.values()) {
            if (tab.name().equals(name)) return true;
        }
        return false;
    }
}
