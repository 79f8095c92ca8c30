package com.lantaza.s1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.lantaza.s1.stubs.AccountServiceStandIn;
import com.lantaza.s1.stubs.AiGatewayStandIn;
import com.lantaza.s1.stubs.Elm327AdapterStandIn;
import com.lantaza.s1.stubs.Elm327GattShadow;
import com.lantaza.s1.stubs.TelemetryGatewayStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Account, enrolment, recording upload and fetch-back, and live upload, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Elm327GattShadow.class)
public class CloudTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private TelemetryGatewayStandIn gateway;
    private AccountServiceStandIn account;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View decor;

    @Before
    public void start() throws Exception {
        gateway = new AiGatewayStandIn();
        gateway.start(0);
        account = new AccountServiceStandIn(gateway);
        account.start(0);
        gateway.setAccount(account);
        Application app = RuntimeEnvironment.getApplication();
        // The stores are process-wide singletons: each test starts signed out and empty.
        AccountStore.get(app).clear();
        ChatHistory.get(app).clear();
        for (CustomPid pid : PidOverrideStore.get(app).all()) PidOverrideStore.get(app).remove(pid.id);
        AccountStore.get(app).saveBaseURL(account.base());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        decor = activity.getWindow().getDecorView();
        Ui.clickText(decor, "同意全文");
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        account.stop();
        gateway.stop();
    }

    private void type(String hint, String text) {
        for (EditText field : GlassUiTest.all(decor, EditText.class)) {
            if (field.getHint() != null && field.getHint().toString().startsWith(hint)) {
                field.setText(text);
                return;
            }
        }
        throw new AssertionError("no field " + hint);
    }

    private void waitFor(String text) {
        for (int i = 0; i < 60 && Ui.findText(decor, text) == null; i++) Ui.runFor(100);
        assertNotNull(text, Ui.findText(decor, text));
    }

    @Test
    public void registerSignOutAndSignInAgain() {
        String code = account.issueActivationCode();
        activity.onOpenAccount();
        Ui.clickText(decor, "还没有账号，用激活码注册");
        type("邮箱", "driver@example.com");
        type("密码", "correct-horse");
        type("激活码", code);
        Ui.clickText(decor, "注册");
        for (int i = 0; i < 50 && !AccountStore.get(activity).isSignedIn(); i++) Ui.runFor(100);
        assertEquals("driver@example.com", AccountStore.get(activity).email());
        Ui.clickText(decor, "退出登录");
        Ui.runFor(300);
        assertTrue(!AccountStore.get(activity).isSignedIn());
        // Signing out clears the whole store, the service address with it: set it again.
        AccountStore.get(activity).saveBaseURL(account.base());

        // A wrong password is refused; the right one signs in again.
        if (Ui.findText(decor, "已有账号，去登录") != null) Ui.clickText(decor, "已有账号，去登录");
        type("邮箱", "driver@example.com");
        type("密码", "wrong-password");
        Ui.clickText(decor, "登录");
        Ui.runFor(1500);
        assertTrue(!AccountStore.get(activity).isSignedIn());
        type("邮箱", "driver@example.com");
        type("密码", "correct-horse");
        Ui.clickText(decor, "登录");
        for (int i = 0; i < 50 && !AccountStore.get(activity).isSignedIn(); i++) Ui.runFor(100);
        assertTrue(AccountStore.get(activity).isSignedIn());
        activity.closeSecondary();
        Ui.clickDescription(decor, AppTab.MINE.title);
        assertNotNull(Ui.findText(decor, "driver@example.com"));
    }

    @Test
    public void enrolRecordUploadFetchBackAndStreamLive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Elm327AdapterStandIn.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        activity.onOpenSecondary(SecondaryPage.CONNECTION);
        Ui.clickText(decor, "一键连接 OBD2");
        waitFor("断开适配器");
        Ui.runFor(1000);
        activity.closeSecondary();

        activity.onOpenSecondary(SecondaryPage.RECORDING);
        type("服务端地址", gateway.base());
        type("激活码", account.issueActivationCode());
        Ui.clickText(decor, "从服务器取凭据（免手填）");
        for (int i = 0; i < 50 && !UploadConfig.load(activity).hasCredential(); i++) Ui.runFor(100);
        assertTrue(UploadConfig.load(activity).serverIssued);
        type("车辆品牌", "Volkswagen");
        type("车辆型号", "Golf");
        Ui.clickText(decor, "保存上传配置");
        assertTrue(UploadConfig.load(activity).isReady());

        Ui.clickText(decor, "开始录制");
        Ui.runFor(2000);
        Ui.clickText(decor, "停止并保存");

        // A3 off: the upload is refused before any request.
        Ui.clickText(decor, "上传");
        waitFor("上传");
        Ui.runFor(300);
        assertEquals(0, gateway.sessionCount());

        ConsentSettings consent = ConsentSettings.load(activity);
        consent.uploadEnabled = true;
        consent.save(activity);
        activity.onConsentChanged();
        activity.closeSecondary();
        activity.onOpenSecondary(SecondaryPage.RECORDING);
        Ui.clickText(decor, "上传");
        for (int i = 0; i < 50 && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已上传"); i++) Ui.runFor(100);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("已上传"));
        assertTrue(gateway.rowsOf("s1") > 5);

        Ui.clickText(decor, "取回");
        for (int i = 0; i < 50 && shadowOf(activity).peekNextStartedActivityForResult() == null; i++) Ui.runFor(100);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        File picked = folder.newFile("fetched.csv");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        String csv = new String(Files.readAllBytes(picked.toPath()), StandardCharsets.UTF_8);
        assertTrue(csv, csv.startsWith("ts_ms,seq,") && csv.contains("rpm") && csv.split("\n").length > 5);

        // A second activation code renews the credential; the gateway drops the old tokens.
        type("激活码", account.issueActivationCode());
        ShadowToast.reset();
        Ui.clickText(decor, "从服务器取凭据（免手填）");
        for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) Ui.runFor(100);
        ShadowToast.reset();
        Ui.clickText(decor, "上传");
        for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) Ui.runFor(100);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("已上传"));
        activity.closeSecondary();

        // Live upload streams rows while connected.
        activity.onOpenSecondary(SecondaryPage.DATA);
        Ui.clickText(decor, "开始实时上行");
        for (int i = 0; i < 80 && gateway.rowsOf("s2") < 10; i++) Ui.runFor(100);
        assertTrue(gateway.rowsOf("s2") >= 10);
    }

    /** A credential from the gateway, as the recording page's 从服务器取凭据 gets it, and the AI status refreshed. */
    private void enrolAndOpenChat() {
        assertTrue(new DeviceEnrollment().enroll(activity, gateway.base(), account.issueActivationCode()).ok);
        activity.onAccountChanged();
        Ui.clickDescription(decor, AppTab.AI.title);
        for (int i = 0; i < 50 && Ui.findText(decor, "↑") == null; i++) Ui.runFor(100);
        for (int i = 0; i < 50; i++) {
            EditText input = null;
            for (EditText field : GlassUiTest.all(decor, EditText.class)) input = field;
            if (input != null && "问点什么（不连车也能问）".contentEquals(input.getHint())) return;
            Ui.runFor(100);
        }
        throw new AssertionError("the AI status never became ready");
    }

    private void say(String text) {
        type("问点什么", text);
        Ui.clickText(decor, "↑");
    }

    @Test
    public void aChatReplyIsKeptAndAConfirmedActionRunsIntoTheAuditLog() {
        enrolAndOpenChat();
        say("你好，现在车怎么样");
        for (int i = 0; i < 50 && ChatHistory.get(activity).list().isEmpty(); i++) Ui.runFor(100);
        Ui.runFor(500);
        ChatHistory.Session kept = ChatHistory.get(activity).list().get(0);
        assertEquals(2, kept.messages.size());
        assertTrue(kept.messages.get(1).text.startsWith("收到：「你好，现在车怎么样」"));

        // Without A5 the gate refuses it, and the audit log says so.
        say("写入数据源定义 identifier=5C channel=oil_temp_c byteCount=1 offset=-40");
        for (int i = 0; i < 50 && AIActionLog.read(AIActionLog.fileIn(activity.getFilesDir()), 0).records.isEmpty(); i++) {
            Ui.runFor(100);
        }
        assertEquals("拒绝：未授权", AIActionLog.read(AIActionLog.fileIn(activity.getFilesDir()), 0).records.get(0).outcomeText());
        waitFor("↑");

        ConsentSettings consent = ConsentSettings.load(activity);
        consent.aiCrackEnabled = true;
        consent.save(activity);
        say("写入数据源定义 identifier=5C channel=oil_temp_c byteCount=1 offset=-40");
        waitFor("执行");
        Ui.clickText(decor, "执行");
        for (int i = 0; i < 50 && AIActionLog.read(AIActionLog.fileIn(activity.getFilesDir()), 0).records.size() < 2; i++) {
            Ui.runFor(100);
        }
        AIActionLog.Record row = AIActionLog.read(AIActionLog.fileIn(activity.getFilesDir()), 0).records.get(0);
        assertEquals("pid.register", row.name);
        assertTrue(row.message, row.ok);
        assertEquals("015C", PidOverrideStore.get(activity).all().get(0).command);
    }

    @Test
    public void theStudioMakesSavesAndAppliesASkinThatHomeShows() {
        enrolAndOpenChat();
        activity.onOpenAiLayout();
        Ui.clickText(decor, LayoutComposer.presets().get(0));
        Ui.clickText(decor, "生成");
        waitFor("保存并应用");
        Ui.clickText(decor, "保存并应用");
        assertEquals(1, new LayoutStore(activity).list().size());
        HomePageView home = Ui.find(decor, HomePageView.class);
        assertTrue(home.isShown());
        assertTrue(home.hasLayoutSkin());
    }
}
