/*
 * Shows the account screen in a scroll view. With a fresh stored session it shows plan, quota,
 * signal tier, device binding and security actions; otherwise it shows a sign-in form or an
 * activation-code registration form. Each network action runs AccountClient on a new background
 * thread and saves session data through AccountStore. It then posts back to the UI thread to
 * update the page fields and call rebuild, which discards and recreates the whole view tree from
 * those fields. Progress and errors share one note line, and busy lets a rebuild during an
 * operation still show a progress note. Logout, deletion and dead-session failures clear the store
 * and the page fields, then call the Listener.
 */
package com.lantaza.s1;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lantaza.s1.AccountClient.BoundDevice;
import com.lantaza.s1.AccountClient.Entitlements;
import com.lantaza.s1.AccountClient.Failure;
import com.lantaza.s1.AccountClient.Profile;

import java.util.List;

/** 账号与设备页：登录 / 注册（用激活码）/ 已登录后的套餐、设备、改密、退出、注销。 */
final class AccountPage extends ScrollView {

    /**
     * Called on the UI thread, from click handlers or posted runnables, after the stored session
     * is saved, replaced or cleared, so the host can refresh views that depend on it.
     */
    interface Listener {
        /** 登录状态变化，主界面刷新 */
        void onAccountChanged();
    }

    private final Listener listener;
    private final AccountStore store;
    /**
     * One client per page, called only from the background threads started by the network actions
     * below.
     */
    private final AccountClient client = new AccountClient();

    // 页面活状态
    private AccountClient.Profile profile;
    /**
     * Server entitlements for this page, null until refreshAccount succeeds; while null, the
     * labels fall back to "未获取" or to the cached plan.
     */
    private AccountClient.Entitlements entitlements;
    private List<AccountClient.BoundDevice> devices;     // null = 未取到，不拿它判定绑定状态
    /**
     * Message from the last failed device-list fetch, shown in the device card instead of the
     * device-count hint; each successful refresh resets it to null.
     */
    private String devicesError;
    /**
     * Chooses which form signInForm builds; the toggle button flips it, and it survives rebuilds.
     */
    private boolean registerMode;
    /**
     * Set by startWork and cleared by finishWork, fail or the logout/delete success paths;
     * syncNote reads it so a rebuild during an operation still shows a progress note.
     */
    private boolean busy;
    /**
     * A fresh instance is made on every rebuild, and setNote always writes to the current one.
     */
    private TextView noteView;

    /**
     * Builds the page at once from stored state. Only when a fresh session exists does it also
     * start a background refresh, which rebuilds the page again when server data arrives.
     */
    AccountPage(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        this.store = AccountStore.get(context);
        setFillViewport(true);
        setBackground(GlassUi.aurora(context));
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        rebuild();
        if (store.isSignedIn() && store.tokenFresh()) {
            refreshAccount();
        }
    }

    // ── 构建 ──

    private void rebuild() {
        // Dropping every child also drops anything typed into the fields, so any rebuild clears
        // email and password inputs as well.
        removeAllViews();
        Context context = getContext();
        LinearLayout root = GlassUi.vertical(context);
        root.setPadding(GlassUi.dp(context, 16), GlassUi.dp(context, 14),
                GlassUi.dp(context, 16), GlassUi.dp(context, 24));
        addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        root.addView(GlassUi.pageTitle(context, "账号"));

        // 登录后只显示邮箱
        boolean live = store.isSignedIn() && store.tokenFresh();
        // Live requires a session that is both signed in and fresh. A stale session falls through
        // to the expired message or the generic prompt, and the sign-in form is shown below it.
        if (live) {
            String email = store.email();
            // A null or empty stored email shows "已登录" instead of a blank line.
            root.addView(SecondaryUi.body(context, email == null || email.length() == 0 ? "已登录" : email));
        } else if (store.expired()) {
            root.addView(SecondaryUi.body(context, "登录已过期，重新登录一次即可。过期期间 AI 按设备额度计。"));
        } else {
            root.addView(SecondaryUi.body(context, "登录后 AI 额度与信号档位按账号算；不登录也能用，按设备额度计。"));
        }

        // 状态提示条，默认隐藏
        noteView = new TextView(context);
        noteView.setTextSize(11.5F);
        noteView.setTextColor(GlassUi.WARN);
        noteView.setVisibility(View.GONE);
        // Added before the body so progress and error messages sit above the form or the cards.
        root.addView(noteView, topMargin(context, 8));

        // 已登录显示账号主体，否则显示登录 / 注册表单
        root.addView(live ? signedInBody(context) : signInForm(context), topMargin(context, 10));

        // The new note view starts hidden, so a running operation's progress text would disappear
        // without this call.
        syncNote();
    }

    // ── 套餐 + 设备 + 安全：已登录主体 ──

    private LinearLayout signedInBody(Context context) {
        LinearLayout body = signInBodyWrap(context);

        LinearLayout entitlement = SecondaryUi.card(context);
        entitlement.addView(SecondaryUi.keyValueRow(context, "档位", planLabel(), false), matchWrap());
        entitlement.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context));
        entitlement.addView(SecondaryUi.keyValueRow(context, "AI 每日额度", quotaLabel(), false), matchWrap());
        entitlement.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context));
        entitlement.addView(SecondaryUi.keyValueRow(context, "信号档位", tierLabel(), false), matchWrap());
        entitlement.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context));
        // Read from the stored session, not from the fetched profile, so it reflects the last
        // saved session.
        entitlement.addView(SecondaryUi.keyValueRow(context, "邮箱验证",
                store.emailVerified() ? "已验证" : "未验证", false), matchWrap());
        // The activation-code row appears only after a successful refresh returns a profile that
        // carries a code.
        if (profile != null && profile.activationCode != null) {
            entitlement.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context));
            entitlement.addView(SecondaryUi.keyValueRow(context, "激活码",
                    profile.activationCode, true), matchWrap());
        }
        body.addView(entitlement, matchWrap());

        body.addView(SecondaryUi.sectionHeader(context, "设备", "上传按设备、额度按账号"),
                topMargin(context, 16));
        body.addView(deviceCard(context), topMargin(context, 8));

        body.addView(SecondaryUi.sectionHeader(context, "安全", "改密会让所有旧登录失效"),
                topMargin(context, 16));
        body.addView(securityCard(context), topMargin(context, 8));

        TextView refresh = GlassUi.ghostButton(context, "刷新权益");
        // refreshAccount does not call startWork, so a manual refresh neither sets busy nor shows
        // a progress note.
        refresh.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) { refreshAccount(); }
        });
        body.addView(refresh, topMargin(context, 12));
        return body;
    }

    private LinearLayout signInBodyWrap(Context context) {
        return GlassUi.vertical(context);
    }

    private LinearLayout deviceCard(Context context) {
        LinearLayout card = SecondaryUi.card(context);
        // A null device id means this phone has no upload credentials; the card then offers
        // neither a bind nor an unbind button.
        String localId = UploadConfig.load(context).deviceId;
        card.addView(SecondaryUi.keyValueRow(context, "本机设备",
                localId == null ? "还没有设备凭据" : localId, true), matchWrap());

        // 在已绑定列表里找本机
        BoundDevice mine = null;
        // Matching runs only when the list was fetched. The loop does not stop at the first hit,
        // so if several entries share the id, the last one wins.
        if (devices != null && localId != null) {
            for (BoundDevice d : devices) {
                if (localId.equals(d.deviceId)) { mine = d; }
            }
        }
        card.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context));
        card.addView(SecondaryUi.keyValueRow(context, "绑定状态", bindingLabel(mine, localId),
                false), matchWrap());
        // mine also stays null when the device list could not be fetched, so the bind button
        // appears in that case too, while the status row reads "未获取".
        if (localId != null) {
            if (mine == null) {
                TextView bind = GlassUi.ghostButton(context, "绑定这台设备");
                bind.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View view) { bindCurrentDevice(); }
                });
                card.addView(bind, topMargin(context, 10));
            } else {
                // Copied into a final local so the anonymous listener can capture it.
                final String deviceId = mine.deviceId;
                TextView unbind = GlassUi.ghostButton(context, "解绑这台设备");
                unbind.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View view) { unbind(deviceId); }
                });
                card.addView(unbind, topMargin(context, 10));
            }
        }

        // A fetch error takes priority over the count. The count shows only for more than one
        // device: three devices give "这个账号下共 3 台设备", while one or zero give no note.
        String hint = devicesError;
        if (hint == null && devices != null && devices.size() > 1) {
            hint = "这个账号下共 " + devices.size() + " 台设备";
        }
        if (hint != null) { card.addView(SecondaryUi.note(context, hint), matchWrap()); }
        return card;
    }

    private LinearLayout securityCard(Context context) {
        LinearLayout card = SecondaryUi.card(context);
        final EditText old = field(context, "当前密码");
        // The password variation masks the typed characters.
        old.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final EditText next = field(context, "新密码（至少 8 位）");
        next.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        card.addView(old, matchWrap());
        card.addView(next, topMargin(context, 8));
        TextView changePw = GlassUi.ghostButton(context, "改密码");
        changePw.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                String from = old.getText().toString(), to = next.getText().toString();
                // Checked on the client before any request: the current password must be non-empty
                // and the new one at least 8 characters. A 7-character new password stops here,
                // and so does an empty current password, even though the note mentions only
                // length.
                if (from.length() == 0 || to.length() < 8) {
                    setNote("新密码至少 8 位", true);
                    return;
                }
                changePassword(from, to);
            }
        });
        card.addView(changePw, topMargin(context, 8));

        // 退出：全设备 / 只登出本机，各一行可点的行
        card.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context));
        card.addView(actionRow(context, "退出所有设备", "所有手机上的登录都会失效，包括这台",
                GlassUi.TEXT, new Runnable() {
            // Goes to the server, which ends the session on every phone.
            @Override public void run() { logoutEverywhere(); }
        }), matchWrap());
        card.addView(actionRow(context, "退出登录", "只影响这台手机，权益仍在账号上",
                GlassUi.TEXT, new Runnable() {
            @Override public void run() {
                // A local sign-out with no network call. The page fields are cleared before
                // rebuild so the signed-out form is built; the listener is called afterwards.
                store.clear(); profile = null; entitlements = null; devices = null;
                rebuild(); listener.onAccountChanged();
            }
        }), matchWrap());

        // 注销：密码 + 原样输入「注销」双确认
        card.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context));
        final EditText deletePw = field(context, "密码");
        deletePw.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final EditText deleteConfirm = field(context, "输入「注销」两个字确认");
        card.addView(deletePw, matchWrap());
        card.addView(deleteConfirm, topMargin(context, 8));
        card.addView(actionRow(context, "注销账号",
                "账号删除后设备解绑、云端数据按隐私政策清除，不可恢复",
                GlassUi.BAD, new Runnable() {
            @Override public void run() {
                String pw = deletePw.getText().toString();
                // Only the confirmation is trimmed, so " 注销 " passes; the password is taken
                // exactly as typed.
                String confirm = deleteConfirm.getText().toString().trim();
                if (pw.length() == 0) { setNote("注销要输入密码", true); return; }
                if (!"注销".equals(confirm)) {
                    setNote("确认框里要原样输入「注销」", true); return;
                }
                // The trimmed confirmation text is what gets sent as consent.
                deleteAccount(pw, confirm);
            }
        }), matchWrap());
        return card;
    }

    private LinearLayout actionRow(Context context, String title, String subtitle,
                                   int titleColor, Runnable action) {
        LinearLayout row = GlassUi.horizontal(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(GlassUi.dp(context, 11), GlassUi.dp(context, 11),
                GlassUi.dp(context, 11), GlassUi.dp(context, 11));
        LinearLayout texts = GlassUi.vertical(context);
        texts.addView(GlassUi.text(context, title, 13, titleColor), matchWrap());
        texts.addView(GlassUi.text(context, subtitle, 11, GlassUi.T3), matchWrap());
        // A width of 0 with weight 1 lets the text column take all the space the chevron leaves;
        // -2 is WRAP_CONTENT.
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(GlassUi.text(context, "›", 17, GlassUi.T3),
                new LinearLayout.LayoutParams(-2, -2));
        SecondaryUi.bindCardRow(context, row, action);
        return row;
    }

    // ── 登录 / 注册表单 ──

    private View signInForm(Context context) {
        LinearLayout card = SecondaryUi.card(context);
        final EditText email = field(context, "邮箱");
        email.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText password = field(context, "密码（至少 8 位）");
        password.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final EditText activation = field(context, "激活码（形如 SR-XXXX-…）");
        // The activation field is always created but set to GONE in login mode, so it takes no
        // space; its text is read on click but used only when registering.
        activation.setVisibility(registerMode ? View.VISIBLE : View.GONE);
        card.addView(email, matchWrap());
        card.addView(password, topMargin(context, 8));
        card.addView(activation, topMargin(context, 8));

        TextView primary = GlassUi.filledButton(context, registerMode ? "注册" : "登录");
        primary.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                // The email is trimmed, but the password is not, so leading or trailing spaces
                // stay part of it.
                String from = email.getText().toString().trim();
                String pw = password.getText().toString();
                String code = activation.getText().toString().trim();
                // Both modes check email and password first; only registration then requires a
                // non-empty activation code.
                if (from.length() == 0 || pw.length() == 0) {
                    setNote("邮箱和密码都要填", true);
                    return;
                }
                if (registerMode) {
                    if (code.length() == 0) {
                        setNote("注册需要激活码（包装盒上那串 SR-…）", true);
                        return;
                    }
                    register(from, pw, code);
                } else {
                    login(from, pw);
                }
            }
        });
        card.addView(primary, topMargin(context, 12));

        TextView toggle = GlassUi.ghostButton(context, registerMode ? "已有账号，去登录"
                : "还没有账号，用激活码注册");
        toggle.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                // The flip rebuilds the page, which discards whatever was typed into the form.
                registerMode = !registerMode;
                rebuild();
            }
        });
        card.addView(toggle, topMargin(context, 8));
        return card;
    }

    // ── 网络动作 ──

    private void login(final String email, final String password) {
        // The session is saved on the worker thread before anything is posted. On success,
        // finishWork runs before rebuild so busy is false and syncNote adds no progress note.
        // refreshAccount runs last to load profile, entitlements and devices.
        startWork("正在登录…");
        final android.content.Context context = getContext();
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    AccountStore.Session session = client.login(context, email, password);
                    store.saveSession(session.userId, session.email, session.token,
                            session.expiresAtMs, session.emailVerified);
                    post(new Runnable() { @Override public void run() {
                        finishWork(null); rebuild(); listener.onAccountChanged(); refreshAccount();
                    }});
                } catch (Failure failure) { fail(failure); }
            }
        }).start();
    }

    private void register(final String email, final String password, final String code) {
        startWork("正在注册…");
        final android.content.Context context = getContext();
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // Same flow as login: on success the returned session is saved and the page
                    // switches to the signed-in body.
                    AccountClient.RegisterResult result = client.register(context, email, password,
                            code, null);
                    store.saveSession(result.session.userId, result.session.email,
                            result.session.token, result.session.expiresAtMs,
                            result.session.emailVerified);
                    post(new Runnable() { @Override public void run() {
                        finishWork(null); rebuild(); listener.onAccountChanged(); refreshAccount();
                    }});
                } catch (Failure failure) { fail(failure); }
            }
        }).start();
    }

    /**
     * Returns silently when no usable token exists. The profile and entitlements calls must both
     * succeed, while a device-list failure only sets devicesError and leaves devices null.
     */
    private void refreshAccount() {
        final String token = store.usableToken();
        if (token == null) { return; }
        final android.content.Context context = getContext();
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // profile 和 entitlements 任一失败都按整体失败处理
                    Profile p = client.me(context, token);
                    Entitlements e = client.entitlements(context, token);

                    // 设备列表取不到不影响登录状态：留 null，露一条说明即可
                    List<BoundDevice> list = null;
                    String deviceErr = null;
                    try {
                        list = client.devices(context, token);
                    } catch (Failure failure) {
                        deviceErr = "设备列表取不到：" + failure.userMessage;
                    }

                    // Saved on the worker thread before the UI update, so the store's cached plan
                    // matches what the page is about to show.
                    store.saveEntitlements(e.plan, e.aiDailyQuota, e.signalTier, e.proExpiresAt);
                    final List<BoundDevice> finalList = list;
                    final String finalDeviceErr = deviceErr;
                    post(new Runnable() { @Override public void run() {
                        // All four fields are assigned together on the UI thread, followed by a
                        // single rebuild.
                        profile = p; entitlements = e;
                        devices = finalList; devicesError = finalDeviceErr;
                        rebuild();
                    }});
                } catch (final Failure failure) {
                    post(new Runnable() { @Override public void run() {
                        // For a dead session, rebuild runs before setNote because rebuild replaces
                        // noteView; a note set earlier would land on the discarded view.
                        if (failure.sessionDead()) {
                            store.clear(); profile = null; entitlements = null; devices = null;
                            rebuild(); setNote(failure.userMessage, true);
                            listener.onAccountChanged();
                        } else {
                            setNote(failure.userMessage, true);
                        }
                    }});
                }
            }
        }).start();
    }

    /**
     * Only the error paths go through fail. On success the note reflects whether the server
     * reports the binding as synced, and refreshAccount reloads the list so the card switches to
     * the unbind button.
     */
    private void bindCurrentDevice() {
        final String token = store.usableToken();
        if (token == null) { return; }
        startWork("正在绑定这台设备…");
        final android.content.Context context = getContext();
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    BoundDevice bound = client.bindCurrentDevice(context, token);
                    post(new Runnable() { @Override public void run() {
                        // This note lasts until the refresh's rebuild replaces noteView with a
                        // hidden one.
                        finishWork(bound.synced ? "已绑定并同步到广州"
                                : "绑定已建立，但广州还没收到（同步前上传会被拦）");
                        refreshAccount();
                    }});
                } catch (Failure failure) { fail(failure); }
            }
        }).start();
    }

    /**
     * After a successful unbind, refreshAccount reloads the list, so the card shows the bind
     * button again.
     */
    private void unbind(final String deviceId) {
        final String token = store.usableToken();
        if (token == null) { return; }
        startWork("正在解绑…");
        final android.content.Context context = getContext();
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    client.unbindDevice(context, token, deviceId);
                    post(new Runnable() { @Override public void run() {
                        finishWork("已解绑"); refreshAccount();
                    }});
                } catch (Failure failure) { fail(failure); }
            }
        }).start();
    }

    private void changePassword(final String current, final String fresh) {
        final String token = store.usableToken();
        if (token == null) { return; }
        startWork("正在改密码…");
        final android.content.Context context = getContext();
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // The server returns a new session, and it replaces the stored token. The
                    // rebuild that follows also clears both password fields.
                    AccountStore.Session session = client.changePassword(context, token, current, fresh);
                    store.saveSession(session.userId, session.email, session.token,
                            session.expiresAtMs, session.emailVerified);
                    post(new Runnable() { @Override public void run() {
                        finishWork("密码已更新"); rebuild(); listener.onAccountChanged();
                    }});
                } catch (Failure failure) { fail(failure); }
            }
        }).start();
    }

    private void logoutEverywhere() {
        final String token = store.usableToken();
        if (token == null) { return; }
        startWork("正在退出…");
        final android.content.Context context = getContext();
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    client.logoutAll(context, token);
                    post(new Runnable() { @Override public void run() {
                        // busy is cleared here because this path skips finishWork. Clearing it
                        // before rebuild keeps syncNote from adding a progress note, and setNote
                        // then runs on the new note view.
                        store.clear(); profile = null; entitlements = null; devices = null; busy = false;
                        rebuild(); setNote("已退出所有设备，重新登录一次", false);
                        listener.onAccountChanged();
                    }});
                } catch (Failure failure) { fail(failure); }
            }
        }).start();
    }

    private void deleteAccount(final String password, final String consent) {
        final String token = store.usableToken();
        if (token == null) { return; }
        startWork("正在注销…");
        final android.content.Context context = getContext();
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    client.deleteAccount(context, token, password, consent);
                    post(new Runnable() { @Override public void run() {
                        // Same teardown as logging out everywhere: store and fields are cleared,
                        // busy reset, then rebuild, then the note, then the listener.
                        store.clear(); profile = null; entitlements = null; devices = null; busy = false;
                        rebuild(); setNote("账号已注销", false);
                        listener.onAccountChanged();
                    }});
                } catch (Failure failure) { fail(failure); }
            }
        }).start();
    }

    // ── 反馈 ──

    private void startWork(String message) { busy = true; setNote(message, false); }

    /**
     * A null message hides the note line.
     */
    private void finishWork(String message) {
        busy = false;
        if (message != null) { setNote(message, false); } else { setNote(null, false); }
    }

    /**
     * Runs on the worker thread, where it only logs; the UI work is posted. busy is cleared before
     * any rebuild, so syncNote stays quiet and the failure text is what remains visible.
     */
    private void fail(final AccountClient.Failure failure) {
        android.util.Log.d("SRAccount", "fail code=" + failure.code + " msg=" + failure.userMessage);
        post(new Runnable() { @Override public void run() {
            busy = false;
            if (failure.sessionDead()) {
                store.clear(); profile = null; entitlements = null; devices = null;
                rebuild(); setNote(failure.userMessage, true); listener.onAccountChanged();
            } else {
                setNote(failure.userMessage, true);
            }
        }});
    }

    /**
     * Null or empty text hides the line. Errors use the BAD colour and progress or success
     * messages use T3, overriding the WARN colour set in rebuild.
     */
    private void setNote(String text, boolean error) {
        android.util.Log.d("SRAccount", "setNote " + (error ? "err " : "info ") + (text == null ? "null" : text));
        // noteView is null only before the first rebuild has run.
        if (noteView == null) { return; }
        if (text == null || text.length() == 0) {
            noteView.setVisibility(View.GONE);
            return;
        }
        noteView.setText(text);
        noteView.setTextColor(error ? GlassUi.BAD : GlassUi.T3);
        noteView.setVisibility(View.VISIBLE);
    }

    /**
     * The specific message from startWork was lost with the old view, so a generic progress text
     * stands in for it.
     */
    private void syncNote() { if (busy) { setNote("正在连接账号服务…", false); } }

    // ── 标签 ──

    private String planLabel() {
        // Prefers live entitlements, showing "免费版" for a null or empty plan. Without them it shows
        // the store's plan with a "（缓存）" suffix when signed in, or "未获取" otherwise.
        if (entitlements != null) {
            return entitlements.plan == null || entitlements.plan.length() == 0 ? "免费版" : entitlements.plan;
        }
        return store.isSignedIn() ? store.planLabel() + "（缓存）" : "未获取";
    }

    private String quotaLabel() {
        if (entitlements == null) { return "未获取"; }
        // A quota of 0 or less means the default allowance; 50 renders as "每日 50 次".
        return entitlements.aiDailyQuota <= 0 ? "按默认额度（未单买）"
                : "每日 " + entitlements.aiDailyQuota + " 次";
    }

    private String tierLabel() {
        if (entitlements == null) { return "未获取"; }
        // A null or empty tier is shown as the public layer only.
        return entitlements.signalTier == null || entitlements.signalTier.length() == 0
                ? "仅公开层（L0）" : entitlements.signalTier;
    }

    // mine 由页面活数据（devices）判定，不是账号活数据（entitlements）
    private String bindingLabel(BoundDevice mine, String localId) {
        // The checks run in a fixed order: missing local id, then an unfetched list, then no
        // match, then the synced flag. An unfetched list therefore reads "未获取" rather than "未绑定".
        if (localId == null) { return "本机没有设备凭据，无法绑定"; }
        if (devices == null) { return "未获取"; }
        if (mine == null) { return "未绑定（上传会被拦）"; }
        return mine.synced ? "已绑定 · 已同步" : "已绑定 · 广州未同步";
    }

    /**
     * Builds a styled single-line field; callers set the input type afterwards.
     */
    private EditText field(Context context, String hint) {
        EditText edit = new EditText(context);
        edit.setHint(hint);
        edit.setHintTextColor(GlassUi.T3);
        edit.setTextColor(GlassUi.TEXT);
        edit.setTextSize(12.5F);
        edit.setSingleLine(true);
        edit.setBackground(GlassUi.glass(context, 6));
        edit.setPadding(GlassUi.dp(context, 10), GlassUi.dp(context, 8),
                GlassUi.dp(context, 10), GlassUi.dp(context, 8));
        return edit;
    }

    private static LinearLayout.LayoutParams matchWrap() {
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT. A new instance is returned each time because
        // topMargin changes the one it gets.
        return new LinearLayout.LayoutParams(-1, -2);
    }

    private static LinearLayout.LayoutParams topMargin(Context context, int dp) {
        LinearLayout.LayoutParams params = matchWrap();
        params.topMargin = GlassUi.dp(context, dp);
        return params;
    }
}
