/*
 * Builds a four-segment AI page as a FrameLayout and runs a streamed cloud chat through AIClient.
 * send adds a user turn and calls startChat, whose background thread posts each callback to the
 * main Handler to grow the streaming bubble, queue proposed actions and finish in onAssistantDone.
 * That step saves the conversation and runs at most one action: the AIActionGate check, an
 * optional confirmation card, host execution on an "ai-action" thread, then appendActionResult
 * audits it and feeds the result back for another round, capped by MAX_ACTION_ROUNDS. Chat state
 * lives in fields, not views, so rebuild and segment switches recreate the views from it. A
 * background probe fills lastStatus, which the badge, hints, send gating and capability segment
 * read.
 */
package com.lantaza.s1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * AI 中枢页。
 *
 * <p>四个分段：
 * <ul>
 *   <li>对话（聊车、问故障码）</li>
 *   <li>破解（用 AI 解析厂商专有报文）</li>
 *   <li>皮肤（生成布局，复用 {@link LayoutStudioPage}）</li>
 *   <li>能力（引擎状态、授权、AI 动作记录）</li>
 * </ul>
 */
final class AiPageView extends FrameLayout {
    /**
     * Host contract for the page. executeAiAction is called on the "ai-action" background thread.
     * onAiStatus is called directly on the probe thread in refreshStatus, not posted to the UI
     * thread. The other methods are called from UI-thread code.
     */
    interface Listener {
        void onAiStatus(AIClient.Status status);

        /** 当前遥测快照；没有就是 null。 */
        TelemetrySnapshot currentSnapshot();

        /** 当前直连会话 id；没有在用的直连会话就是 null。 */
        String liveSessionId();

        /** 直连实车链路是否在用。 */
        boolean directLinkUp();

        /** 普通 OBD 总线有没有在读。 */
        boolean deviceOnline();

        /** 现在这一刻的闸门状态（车速、OBD 连接等）。 */
        AIActionGate.Context aiGateContext();

        /** 经过闸门放行的一次动作由宿主执行；在后台线程调用。 */
        AIActionCatalog.Outcome executeAiAction(AIActionCatalog.Call call);

        /** 把导出内容交给宿主。 */
        void onExportData(String fileBaseName, String folder, byte[] utf8);

        /** 打开本机 PID 库。 */
        void onOpenPidLibrary();

        /**
         * Forwarded unchanged from the LayoutStudioPage that the skin segment creates.
         */
        void onApplyLayout(LayoutModel model);
    }

    /**
     * Used without a null check by refreshScope and the probe thread during construction, so the
     * page cannot be built with a null listener even though some later paths test for null.
     */
    private final Listener listener;
    /**
     * Every background thread here (probe, chat, action) hands its view updates to this
     * main-looper Handler, so views and the lists below are only touched on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One client serves both the status probe and each chat round for the page's lifetime.
     */
    private final AIClient client = new AIClient();

    /**
     * View fields are reassigned by every build and every selectSection call, so they always point
     * at the most recently built views.
     */
    private LinearLayout body;
    private TextView badgeDot;
    private TextView badgeText;
    private LinearLayout segmentRow;
    private FrameLayout contentHost;

    // 对话内容
    private final List<TextView> segmentButtons = new ArrayList<>();
    /**
     * Survives rebuild because build ends with selectSection(section). Values 0–2 pick chat, crack
     * and skin; 3 or any other value falls to the capability branch.
     */
    private int section = 0; // 0对话 1破解 2皮肤 3能力
    /**
     * The chat views stay assigned after another segment is selected. Bubbles rendered meanwhile
     * go into that detached layout, and on return the chat is rebuilt from turns and streamingText
     * instead.
     */
    private ScrollView messageScroll;
    private View overlay; // 历史抽屉，见 {@link #openHistory}
    private LinearLayout messages;
    private EditText input;
    private Button sendButton;
    private TextView statusView;
    private TextView scopeView;
    private View statusDot;
    private TextView historyButton;

    // 当前会话。null = 全新对话，第一次落盘时才建；空会话不落盘（见 {@link #persistConversation}）。
    private ChatHistory.Session session;
    /** 模型在 meta 帧里回报的实际 id，审计日志记它。 */
    private volatile String currentModel = "";
    /**
     * The full conversation sent to the model. It holds the user's messages, the model's raw
     * replies including action markup, and action results, which are added with role "user". It is
     * copied before each round so the chat thread works on a fixed snapshot.
     */
    private final List<AIClient.Turn> turns = new ArrayList<>();

    // 流式输出：模型边生成，气泡边长。
    private StringBuilder streamingText;

    /**
     * Body TextView of the AI bubble currently streaming; it is reassigned when the chat is
     * rebuilt mid-stream, so later deltas land in the visible copy.
     */
    private TextView streamingBubble;
    /**
     * True from startChat until finishSend. While it is true the send button is disabled and both
     * send and startChat return early, including while a confirmation card waits for a tap.
     */
    private boolean sending;
    /** 一次用户发言后，最多自动续几轮动作结果。 */
    private static final int MAX_ACTION_ROUNDS = 2;

    /**
     * Reset to 0 per user message and raised once per continued round. With the cap at 2, actions
     * A and B each start a new round (0→1, 1→2). A third action C is still executed or declined,
     * shown, audited and added to turns, but 2 >= 2 stops any further round.
     */
    private int actionRounds;

    /** 模型这一帧提出的动作队列，只在 UI 线程读写；只执行第一条。 */
    private final List<AIActionCatalog.Call> pendingActions = new ArrayList<>();

    /**
     * Builds the views at once, which also starts the first status probe.
     */
    AiPageView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        build(context);
    }

    /**
     * Builds the page in the theme's current colours. A re-theme builds it again on the same
     * instance, so the conversation and a round under way stay with it.
     */
    void rebuild() {
        // removeAllViews drops the history drawer too, so overlay must be cleared. segmentButtons
        // is cleared because build appends four new buttons, and stale entries would shift the
        // indexes selectSection styles.
        removeAllViews();
        segmentButtons.clear();
        overlay = null;
        build(getContext());
    }

    /**
     * Lays out header, badge, segment row and content host, then restores the selected segment and
     * starts a probe. The probe runs on every build, without the 3-second throttle.
     */
    private void build(Context context) {
        setBackground(GlassUi.aurora(context));
        setPadding(GlassUi.dp(context, 16), GlassUi.dp(context, 14),
                GlassUi.dp(context, 16), GlassUi.dp(context, 10));

        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        addView(body, matchMatch());

        // 标题 + AI 状态徽章
        LinearLayout header = GlassUi.horizontal(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titles = GlassUi.vertical(context);
        titles.addView(GlassUi.pageHeader(context, "AI CONTROL", "AI 中枢"), matchWrap());
        titles.addView(GlassUi.text(context, "对话 · 破解 · 皮肤 · 能力", 11.5f, GlassUi.T3), matchWrap());
        header.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout badge = GlassUi.horizontal(context);
        badge.setGravity(Gravity.CENTER_VERTICAL);
        badge.setPadding(GlassUi.dp(context, 9), GlassUi.dp(context, 6),
                GlassUi.dp(context, 9), GlassUi.dp(context, 6));
        badge.setBackground(GlassUi.glass(context, 3));
        // Starts as a BAD-coloured dot with "读取中" until the first probe result is posted back in
        // refreshStatus.
        badgeDot = GlassUi.text(context, "●", 9f, GlassUi.BAD);
        badge.addView(badgeDot, new LinearLayout.LayoutParams(-2, -2));
        badgeText = GlassUi.text(context, "读取中", 11f, GlassUi.MUTED);
        LinearLayout.LayoutParams badgeLabel = new LinearLayout.LayoutParams(-2, -2);
        badgeLabel.leftMargin = GlassUi.dp(context, 4);
        badge.addView(badgeText, badgeLabel);
        header.addView(badge, new LinearLayout.LayoutParams(-2, -2));
        body.addView(header, matchWrap());

        // 分段控件：对话 · 破解 · 皮肤 · 能力
        segmentRow = GlassUi.horizontal(context);
        int pad = GlassUi.dp(context, 3);
        segmentRow.setPadding(pad, pad, pad, pad);
        segmentRow.setBackground(GlassUi.rounded(context, GlassUi.FILL, GlassUi.BORDER, 3));
        // Button index i is the same number selectSection switches on, so SECTION_TITLES order
        // must match those cases.
        for (int i = 0; i < SECTION_TITLES.length; i++) {
            final TextView seg = GlassUi.text(context, SECTION_TITLES[i], 12.5f, GlassUi.MUTED);
            seg.setGravity(Gravity.CENTER);
            seg.setPadding(0, GlassUi.dp(context, 7), 0, GlassUi.dp(context, 7));
            final int target = i;
            seg.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    selectSection(target);
                }
            });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
            // Only the first segment has no left margin, so the three 3dp gaps sit between
            // buttons.
            p.leftMargin = i == 0 ? 0 : GlassUi.dp(context, 3);
            segmentRow.addView(seg, p);
            segmentButtons.add(seg);
        }
        LinearLayout.LayoutParams segMargin = matchWrap();
        segMargin.topMargin = GlassUi.dp(context, 10);
        body.addView(segmentRow, segMargin);

        contentHost = new FrameLayout(context);
        // Zero height with weight 1 makes the content host take all vertical space left below
        // header and segment row.
        LinearLayout.LayoutParams hostParams = new LinearLayout.LayoutParams(-1, 0, 1);
        hostParams.topMargin = GlassUi.dp(context, 8);
        body.addView(contentHost, hostParams);

        selectSection(section);
        refreshStatus();
    }

    /**
     * Order must match the switch in selectSection: chat, crack, skin, capability.
     */
    private static final String[] SECTION_TITLES = {"对话", "破解", "皮肤", "能力"};

    /** 切到「皮肤」分段。 */
    void selectSkinSection() {
        selectSection(2);
    }

    /**
     * Restyles the buttons and rebuilds the chosen segment from scratch. Because of that, calling
     * it with the current section is how refreshStatus, audit and the clear dialog refresh the
     * capability page in place.
     */
    private void selectSection(int next) {
        section = next;
        Context context = getContext();
        for (int i = 0; i < segmentButtons.size(); i++) {
            TextView seg = segmentButtons.get(i);
            boolean active = i == next;
            seg.setTextColor(active ? GlassUi.TEXT : GlassUi.T3);
            seg.setTypeface(Typeface.create(
                    active ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
            seg.setBackground(active
                    ? GlassUi.rounded(context, GlassUi.SURFACE, GlassUi.BORDER, 3) : null);
        }
        contentHost.removeAllViews();
        overlay = null; // 切分段时抽屉不该还挂着
        switch (next) {
            case 0: contentHost.addView(buildChatSection(), matchMatch()); break;
            case 1: contentHost.addView(buildCrackSection(), matchMatch()); break;
            case 2: {
                // A new LayoutStudioPage is created on each selection, so nothing it holds
                // outlives a switch to another segment. Its two callbacks go straight to the host
                // listener.
                contentHost.addView(new LayoutStudioPage(getContext(), new LayoutStudioPage.Listener() {
                    public TelemetrySnapshot currentSnapshot() {
                        return listener.currentSnapshot();
                    }

                    public void onApplyLayout(LayoutModel m) {
                        listener.onApplyLayout(m);
                    }
                }), matchMatch());
            }
                break;
            default: contentHost.addView(buildCapabilitySection(), matchMatch());
        }
    }

    // ===== 分段 1：对话 =====

    private LinearLayout buildChatSection() {
        // Rebuilt on every selection. It replays turns, restores a streaming reply and reassigns
        // all chat view fields, so text typed into the old input box is not carried over.
        Context context = getContext();
        LinearLayout chat = GlassUi.vertical(context);

        // 历史入口 + AI 状态
        LinearLayout statusRow = GlassUi.horizontal(context);
        statusRow.setGravity(Gravity.CENTER_VERTICAL);
        statusDot = new View(context);
        statusDot.setBackground(GlassUi.rounded(context, GlassUi.T3, 0, 22));
        statusRow.addView(statusDot, new LinearLayout.LayoutParams(GlassUi.dp(context, 7), GlassUi.dp(context, 7)));
        // lastStatus is written by the probe thread, so it is read once into a local and the null
        // test and description use the same object.
        AIClient.Status seenStatus = lastStatus;
        // 徽章与状态行要说同一件事。
        statusView = GlassUi.text(context,
                seenStatus == null ? "正在读取服务端 AI 配置…" : describeStatus(seenStatus),
                11.5f, GlassUi.T3);
        // One line with an ending ellipsis keeps long status or quota text from pushing the
        // message list down.
        statusView.setMaxLines(1);
        statusView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams statusTextParams = new LinearLayout.LayoutParams(0, -2, 1);
        statusTextParams.leftMargin = GlassUi.dp(context, 7);
        statusRow.addView(statusView, statusTextParams);
        historyButton = GlassUi.text(context, "历史", 11.5f, GlassUi.ACCENT);
        historyButton.setPadding(GlassUi.dp(context, 10), 0, GlassUi.dp(context, 2), 0);
        historyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openHistory();
            }
        });
        statusRow.addView(historyButton, new LinearLayout.LayoutParams(-2, -2));
        chat.addView(statusRow, matchWrap());
        scopeView = GlassUi.text(context, "", 11f, GlassUi.T3);
        LinearLayout.LayoutParams scopeParams = matchWrap();
        scopeParams.topMargin = GlassUi.dp(context, 4);
        chat.addView(scopeView, scopeParams);

        // 聊天内容（滚动）
        messageScroll = new ScrollView(context);
        // fillViewport lets the message column fill the scroll area even when there are few
        // bubbles.
        messageScroll.setFillViewport(true);
        messageScroll.setVerticalScrollBarEnabled(false);
        messages = GlassUi.vertical(context);
        messageScroll.addView(messages, new ViewGroup.LayoutParams(-1, -2));
        LinearLayout messageSurface = GlassUi.vertical(context);
        messageSurface.setBackground(GlassUi.glass(context, 3));
        int messageSurfacePad = GlassUi.dp(context, 10);
        messageSurface.setPadding(messageSurfacePad, messageSurfacePad, messageSurfacePad, messageSurfacePad);
        messageSurface.addView(messageScroll, new LinearLayout.LayoutParams(-1, 0, 1));

        chat.addView(messageSurface, new LinearLayout.LayoutParams(-1, 0, 1));

        // 恢复会话里之前已聊过的轮次
        for (AIClient.Turn t : turns) {
            // Every role other than "user" renders as AI. Action results are stored as user turns,
            // so they come back as 你 bubbles. Notes, errors and confirmation cards are never in
            // turns and do not reappear.
            boolean user = "user".equals(t.role);
            renderBubble(user ? "你" : "AI", t.text, user ? GlassUi.MUTED : GlassUi.TEXT);
        }

        // The welcome bubble is only a view; it is never added to turns, so it is neither sent nor
        // saved.
        if (turns.isEmpty()) messages.addView(welcomeBubble(context), matchWrap());
        // A reply still streaming gets its bubble back here.
        if (streamingText != null) {
            // The bubble shows only the visible part of the buffer, and streamingBubble is pointed
            // at it so onDelta keeps growing this new copy.
            streamingBubble = renderBubble("AI", AIActionParser.visible(streamingText.toString()), GlassUi.TEXT);
        }

        // 快捷问法：点了只是把字填进输入框，可以再改。
        chat.addView(quickPromptsRow(context), matchWrap());

        // 输入框 + 发送
        LinearLayout inputRow = GlassUi.horizontal(context);
        // The send button's label and colour are derived from sending, so a rebuild in the middle
        // of a round keeps it disabled.
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        inputRow.setPadding(0, GlassUi.dp(context, 6), 0, 0);
        input = new EditText(context);
        // 提示语随云端模型是否可用而变。
        AIClient.Status cstat = lastStatus;
        // The hint is chosen from lastStatus. A null status, meaning no probe result yet, gets the
        // "needs cloud model" hint.
        boolean canChat = cstat != null && cstat.chatAvailable();
        input.setHint(canChat ? "问点什么（不连车也能问）" : "对话需要云端模型 —— 点「能力」看还缺什么");
        input.setHintTextColor(GlassUi.T3);
        input.setTextColor(GlassUi.TEXT);
        input.setTextSize(13f);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setBackground(GlassUi.glass(context, 3));
        int inputPadding = GlassUi.dp(context, 12);
        input.setPadding(inputPadding, GlassUi.dp(context, 10), inputPadding, GlassUi.dp(context, 10));
        input.setMaxLines(4);
        inputRow.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        sendButton = GlassUi.button(context, sending ? "…" : "↑");
        sendButton.setTextSize(19);
        sendButton.setTextColor(GlassUi.BUTTON_FG);
        sendButton.setPadding(0, 0, 0, 0);
        styleSendButton(context, !sending);
        sendButton.setContentDescription("发送");
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                send();
            }
        });
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(
                GlassUi.dp(context, 44), GlassUi.dp(context, 44));
        sendParams.leftMargin = GlassUi.dp(context, 8);
        inputRow.addView(sendButton, sendParams);
        chat.addView(inputRow, matchWrap());

        // Fills the scope line, status dot colour and hint, all from current consent and
        // lastStatus.
        refreshScope();
        return chat;
    }

    /**
     * A static greeting row with avatar and text. It reflects nothing about the actual link state.
     */
    private LinearLayout welcomeBubble(Context context) {
        LinearLayout row = GlassUi.horizontal(context);
        row.setGravity(Gravity.TOP);
        LinearLayout avatar = GlassUi.vertical(context);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(GlassUi.rounded(context, GlassUi.ACCENT_SOFT, 0, 22));
        avatar.addView(GlassUi.icon(context, R.drawable.ic_tab_ai_outline, 11, GlassUi.ACCENT));
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(GlassUi.dp(context, 18), GlassUi.dp(context, 18));
        avatarParams.topMargin = GlassUi.dp(context, 4);
        row.addView(avatar, avatarParams);

        LinearLayout bubble = GlassUi.vertical(context);
        int padding = GlassUi.dp(context, 11);
        bubble.setPadding(padding, GlassUi.dp(context, 9), padding, GlassUi.dp(context, 9));
        bubble.setBackground(GlassUi.rounded(context, GlassUi.FILL, GlassUi.BORDER, 3));
        TextView msg = GlassUi.text(context,
                "我是你的车辆工程师。可以问水温是否正常、故障码含义、还能挖出哪些厂商私有数据，"

                        + "或者让我按一句话生成一套仪表。",
                12.5f, GlassUi.TEXT);
        msg.setLineSpacing(GlassUi.dp(context, 3), 1.0f);
        bubble.addView(msg, matchWrap());
        TextView detail = GlassUi.text(context, "已接入实时遥测", 10.5f, GlassUi.T3);
        LinearLayout.LayoutParams detailParams = matchWrap();
        detailParams.topMargin = GlassUi.dp(context, 5);
        bubble.addView(detail, detailParams);

        LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(0, -2, 1);
        bubbleParams.leftMargin = GlassUi.dp(context, 8);
        row.addView(bubble, bubbleParams);
        return row;
    }

    // ===== 快捷 prompt 行 =====
    private HorizontalScrollView quickPromptsRow(Context context) {
        // Each chip only puts its prompt into the input and moves the cursor to the end; nothing
        // is sent until the user taps send.
        HorizontalScrollView chipScroll = new HorizontalScrollView(context);
        chipScroll.setHorizontalScrollBarEnabled(false);
        chipScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout.LayoutParams chipScrollParams = matchWrap();
        chipScrollParams.topMargin = GlassUi.dp(context, 6);
        chipScroll.setLayoutParams(chipScrollParams);
        LinearLayout chips = GlassUi.horizontal(context);
        for (int i = 0; i < QUICK_PROMPTS.length; i++) {
            final String prompt = QUICK_PROMPTS[i];
            TextView chip = GlassUi.text(context, prompt, 11f, GlassUi.T2);
            chip.setSingleLine(true);
            int hp = GlassUi.dp(context, 10);
            chip.setPadding(hp, GlassUi.dp(context, 7), hp, GlassUi.dp(context, 7));
            chip.setBackground(GlassUi.rounded(context, GlassUi.SURFACE, GlassUi.BORDER, 99));
            chip.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (input != null) {
                        input.setText(prompt);
                        input.setSelection(prompt.length());
                        input.requestFocus();
                    }
                }
            });
            LinearLayout.LayoutParams chipParams = wrapWrap();
            // The first chip has no left margin and the others have 7dp, matching the segment
            // row's spacing rule.
            chipParams.leftMargin = i == 0 ? 0 : GlassUi.dp(context, 7);
            chips.addView(chip, chipParams);
        }
        chipScroll.addView(chips, new ViewGroup.LayoutParams(-2, -2));
        return chipScroll;
    }

    private static final String[] QUICK_PROMPTS = {
            "现在水温正常吗",
            "P0420 是什么意思",
            "这台车还有哪些隐藏数据",
            "帮我生成一套赛道仪表",
    };

    /** 上次探测 AI 状态的时间，用于节流。 */
    private long statusFetchedAt;

    /**
     * Null until the first probe returns. send treats null as "unknown" and lets the message
     * through; only a known status with chat unavailable blocks it.
     */
    private AIClient.Status lastStatus;

    /**
     * Reloads consent on each call. Each of its three parts is guarded separately because the chat
     * views exist only after the chat segment was built.
     */
    void refreshScope() {
        ConsentSettings consent = ConsentSettings.load(getContext());
        if (scopeView != null) {
            if (!consent.uploadEnabled) {
                scopeView.setText("本次发送：不发车辆数据（A3 未开启）");
                scopeView.setTextColor(GlassUi.WARN);
            } else {
                // Counts the readings that would be sent. A snapshot giving 5 readings shows
                // "本次发送：5 通道读数" in T3; a null snapshot or 0 readings shows the 0-channel warning
                // in WARN.
                TelemetrySnapshot snap = listener.currentSnapshot();
                Map<String, String> readings = snap == null ? null : AIClient.readingsOf(snap);
                int count = readings == null ? 0 : readings.size();
                scopeView.setText(count == 0
                        ? "本次发送：0 通道（未连车或读数无效）"
                        : "本次发送：" + count + " 通道读数");
                scopeView.setTextColor(count == 0 ? GlassUi.WARN : GlassUi.T3);
            }
            // The linked-session suffix is appended after either branch and depends only on
            // whether the host reports a live session.
            if (listener.liveSessionId() != null) {
                scopeView.setText(scopeView.getText() + " · 关联本次上行会话");
            }
        }
        if (statusDot != null) {
            AIClient.Status s = lastStatus;
            // Grey while no status is known, OK when chat is available, BAD otherwise.
            int color = s == null ? GlassUi.T3
                    : (s.chatAvailable() ? GlassUi.OK : GlassUi.BAD);
            statusDot.setBackground(GlassUi.rounded(getContext(), color, 0, 4));
        }
        // Same hint rule as buildChatSection, so the hint follows a probe result without
        // rebuilding the chat.
        if (input != null) {
            AIClient.Status s = lastStatus;
            boolean canChat = s != null && s.chatAvailable();
            input.setHint(canChat ? "问点什么（不连车也能问）"
                    : "对话需要云端模型 —— 点「能力」看还缺什么");
        }
    }

    /** 距上次探测不到 3 秒就不再探测。 */
    void refreshStatusIfStale() {
        // Example: last probe at 8000 ms and a call at 10000 ms gives 2000 < 3000, so nothing
        // happens; at 11000 ms a new probe starts.
        if (System.currentTimeMillis() - statusFetchedAt < 3000) return;
        refreshStatus();
    }

    /** 忽略节流，立即重新探测。 */
    void refreshStatusForce() {
        statusFetchedAt = 0;
        refreshStatus();
    }

    /**
     * The timestamp is set before the thread starts, so calls to refreshStatusIfStale during a
     * slow probe do not start a second one. client.probe blocks on the new thread; only the view
     * updates are posted to the UI thread.
     */
    private void refreshStatus() {
        statusFetchedAt = System.currentTimeMillis();
        final Context context = getContext();
        new Thread(new Runnable() {
            public void run() {
                final AIClient.Status status = client.probe(context);
                lastStatus = status;
                listener.onAiStatus(status);
                main.post(new Runnable() {
                    public void run() {
                        badgeText.setText(status.badge());
                        int level = status.badgeLevel();
                        // Badge level 2 maps to OK, 1 to WARN and anything else to BAD.
                        badgeDot.setTextColor(level == 2 ? GlassUi.OK : level == 1 ? GlassUi.WARN : GlassUi.BAD);
                        if (statusView != null) statusView.setText(describeStatus(status));
                        refreshScope();
                        // 能力页显示引擎状态，停在那页时就地重建
                        if (section == 3) selectSection(3);
                    }
                });
            }
        }).start();
    }

    /**
     * Example: not ready with summary "S" and detail "D" gives "S · D"; a null or empty detail
     * gives just "S".
     */
    private String describeStatus(AIClient.Status status) {
        // 就绪时只给对外摘要；否则摘要后接细节。
        if (status.state == AIClient.Status.State.READY) return status.publicSummary();
        String detail = status.detail();
        return detail == null || detail.length() == 0 ? status.summary() : status.summary() + " · " + detail;
    }

    /**
     * Ignores taps while a round runs, before the chat exists, and for blank text after trimming.
     */
    private void send() {
        if (sending) return;
        final EditText box = input;
        if (box == null) return;
        String text = box.getText().toString().trim();
        if (text.length() == 0) return;
        // 云端对话不可用就先说一声，不发请求。
        AIClient.Status now = lastStatus;
        // The refusal bubble leaves the typed text in the box, and nothing is added to turns, so
        // the same message can be sent once the status allows it.
        if (now != null && !now.chatAvailable()) {
            renderBubble("未发送", lastStatus.summary() + " —— " + lastStatus.detail()
                    + "\n对话需要云端模型。规则引擎不知道你的车，拼出来的话会被当成维修建议，所以这里宁可不可用。",
                    GlassUi.RED);
            return;
        }
        // Clears the box, shows and records the user turn, then resets the action-round count for
        // this new user message.
        box.setText("");
        renderBubble("你", text, GlassUi.MUTED);
        turns.add(new AIClient.Turn("user", text));
        actionRounds = 0;
        startChat();
    }

    /** 发起一轮流式对话；用户发言和动作结果回传都走这里。 */
    private void startChat() {
        // appendActionResult clears sending right before calling here, since this guard would
        // otherwise swallow the continued round.
        if (sending) return;
        final Context context = getContext();
        ConsentSettings consent = ConsentSettings.load(context);

        // Consent is read fresh each round, so a consent change between action rounds applies to
        // the next request. With uploads off, neither readings nor the live session id leave the
        // device.
        TelemetrySnapshot snap = consent.uploadEnabled ? listener.currentSnapshot() : null;
        final Map<String, String> readings = snap == null ? null : AIClient.readingsOf(snap);
        final String liveId = consent.uploadEnabled ? listener.liveSessionId() : null;

        // 说明这次发出去的数据范围
        if (actionRounds == 0) {
            // Scope notes appear only on the first round of a user message, not on each action
            // continuation.
            if (!consent.uploadEnabled) {
                renderBubble("说明", "A3 未开启：本次请求不包含任何车辆数据。", GlassUi.AMBER);
            } else if (readings == null || readings.isEmpty()) {
                renderBubble("说明", "A3 已开启，但当前没有可用的车辆读数（未连接或读数无效）。", GlassUi.AMBER);
            }
        }

        // Locks sending before any background work so a second tap or a nested startChat cannot
        // overlap this round.
        sending = true;
        styleSendButton(getContext(), false);
        sendButton.setText("…");

        streamingText = new StringBuilder();
        streamingBubble = renderBubble("AI", "", GlassUi.TEXT);
        // Without this clear, leftover calls from an earlier round could be executed in this one.
        pendingActions.clear(); // 上一轮没轮到的，不能拖进这一轮执行
        // The action catalogue's wire description goes out with every round, so the model can
        // propose actions in continuations too.
        final String wire = AIActionCatalog.wireJson();
        // turns keeps changing on the UI thread, so the request gets a copy taken now.
        final List<AIClient.Turn> sentTurns = new ArrayList<>(turns);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Each callback below only posts work to the main Handler, except that onMeta
                    // writes the volatile currentModel directly, so UI state is touched on the UI
                    // thread whichever thread AIClient calls them on.
                    client.chat(context, sentTurns, readings, liveId, wire, new AIClient.Callback() {
                        // Example: usedToday 3 and dailyLimit 50 give "云端模型 · 今日已用 3 / 50"; a
                        // dailyLimit of 0 or less gives only "… 3".
                        public void onMeta(String provider, String model, int usedToday, int dailyLimit) {
                            if (model != null && !model.isEmpty()) currentModel = model;
                            final String line = "云端模型 · 今日已用 " + usedToday
                                    + (dailyLimit > 0 ? " / " + dailyLimit : "");
                            main.post(new Runnable() {
                                public void run() {
                                    if (statusView != null) statusView.setText(line);
                                }
                            });
                        }

                        public void onDelta(final String chunk) {
                            main.post(new Runnable() {
                                public void run() {
                                    // After onAssistantDone or finishSend has nulled the buffer,
                                    // late chunks are dropped instead of reviving a finished
                                    // bubble.
                                    if (streamingText == null || streamingBubble == null) return;
                                    // The bubble text is recomputed from the whole buffer on each
                                    // chunk, so AIActionParser.visible sees any action text in
                                    // full rather than split across chunks.
                                    streamingText.append(chunk);
                                    streamingBubble.setText(
                                            AIActionParser.visible(streamingText.toString()));
                                    if (messageScroll != null) {
                                        messageScroll.post(new Runnable() {
                                            public void run() {
                                                messageScroll.fullScroll(ScrollView.FOCUS_DOWN);
                                            }
                                        });
                                    }
                                }
                            });
                        }

                        // Only adds an error bubble. sending stays true here; it is cleared only
                        // by finishSend or by the action-result path.
                        public void onError(final String message) {
                            main.post(new Runnable() {
                                public void run() {
                                    renderBubble("错误", message, GlassUi.RED);
                                }
                            });
                        }

                        // Calls are queued on the UI thread in arrival order, and onAssistantDone
                        // later takes only the first.
                        public void onAction(final AIActionCatalog.Call call) {
                            main.post(new Runnable() {
                                public void run() {
                                    pendingActions.add(call);
                                }
                            });
                        }

                        public void onDone() {
                            // Read on the UI thread, after the deltas posted before it have run.
                            main.post(new Runnable() {
                                public void run() {
                                    onAssistantDone(streamingText == null ? "" : streamingText.toString());
                                }
                            });
                        }
                    });
                } catch (final Exception e) {
                    // Covers a thrown failure from client.chat. A null message shows the
                    // exception's simple class name instead, the conversation so far is saved, and
                    // the send button is released.
                    main.post(new Runnable() {
                        public void run() {
                            renderBubble("未发送", e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(), GlassUi.RED);
                            persistConversation();
                            finishSend();
                        }
                    });
                }
            }
        }).start();
    }

    /** onDone 之后的收口：存下回话，起本轮唯一的动作执行。 */
    private void onAssistantDone(String full) {
        // The raw reply, including any action markup, is stored so the model sees its own proposal
        // in the next round; only the visible part is shown.
        String shown = AIActionParser.visible(full);
        if (full.length() > 0) turns.add(new AIClient.Turn("assistant", full));
        // A reply that was only an action has nothing visible left, so its empty bubble is hidden
        // rather than left blank.
        if (shown.trim().isEmpty() && streamingBubble != null) {
            hideBubble(streamingBubble);
        } else if (streamingBubble != null) {
            streamingBubble.setText(shown);
        }
        // Persisted before the action runs, so the reply survives even if the action never comes
        // back. The reply is in turns now, so a rebuilt chat shows it from there.
        persistConversation();
        // Ends the stream before the action starts, so the next round's startChat begins from a
        // fresh buffer.
        streamingText = null;

        // Example: three queued calls give the first as the action and extra = 2, and the note
        // then says 3 were proposed.
        AIActionCatalog.Call action = pendingActions.isEmpty() ? null : pendingActions.get(0);
        int extra = Math.max(0, pendingActions.size() - 1);
        pendingActions.clear();
        // If no call arrived through onAction, the first action parsed from the reply text is
        // used; extra stays 0 in that case.
        if (action == null) action = AIActionParser.first(full);
        if (extra > 0) {
            // 多提的动作不执行，告诉用户为什么
            int proposed = extra + 1;
            renderBubble("说明",
                    "模型一次提了 " + proposed + " 个动作，只执行第一个：一次只做一个，"
                    + "有先后依赖就分多轮，没有中间校验的批量执行最容易把车搞坏。",
                    GlassUi.MUTED);
        }
        // With no action the round ends here; otherwise the round's end is decided by
        // appendActionResult.
        if (action == null) {
            finishSend();
        } else {
            runAction(action);
        }
    }

    /**
     * renderBubble returns the body TextView, so hiding its parent removes the whole panel, label
     * included. The bubble itself is hidden only when it has no ViewGroup parent.
     */
    private void hideBubble(TextView bubble) {
        if (bubble == null) return;
        ViewGroup parent = bubble.getParent() instanceof ViewGroup
                ? (ViewGroup) bubble.getParent() : null;
        if (parent != null) {
            parent.setVisibility(View.GONE);
        } else {
            bubble.setVisibility(View.GONE);
        }
    }

    /**
     * 模型要执行动作：先过闸门，被拒就直接回报结果；需要确认的先弹确认卡，其余直接执行。
     */
    private void runAction(AIActionCatalog.Call call) {
        // spec may be null for a name the catalogue does not know; it is passed to the gate as is,
        // and the confirmation test below guards for null.
        AIActionCatalog.Spec spec = AIActionCatalog.spec(call.name);
        // The gate context is taken once and reused for the card, execution and audit, so the
        // audited speed is the one at proposal time, not at the moment "执行" is tapped.
        AIActionGate.Context ctx = listener == null ? null : listener.aiGateContext();
        AIActionGate.Verdict verdict = AIActionGate.check(spec, call, ctx);
        // A refused call is never executed but still goes through appendActionResult, so it is
        // shown, audited and reported back to the model.
        if (!verdict.isAllowed()) {
            appendActionResult(call,
                    AIActionCatalog.Outcome.fail(call.id, call.name, verdict.code, verdict.reason), ctx);
            return;
        }
        if (spec != null && spec.needsConfirmation()) {
            renderActionConfirm(call, spec, ctx);
            return;
        }
        // Actions that need no confirmation run immediately on a background thread.
        executeAction(call, ctx);
    }

    /**
     * 在对话里插一张确认卡，由人点「执行」或「取消」。界面不在时按未执行回报。
     */
    private void renderActionConfirm(final AIActionCatalog.Call call, AIActionCatalog.Spec spec,
                                     final AIActionGate.Context ctx) {
        final Context context = getContext();
        // Without the chat's message list there is nowhere to ask, so the call is reported as not
        // executed with code "no_ui".
        if (context == null || messages == null) {
            appendActionResult(call, AIActionCatalog.Outcome.fail(call.id, call.name,
                    "no_ui", "这一步需要人工确认，但确认界面不在了，所以没有执行。"), ctx);
            return;
        }
        LinearLayout card = GlassUi.smallPanel(context);
        card.setOrientation(LinearLayout.VERTICAL);
        int pad = GlassUi.dp(context, 12);
        card.setPadding(pad, GlassUi.dp(context, 10), pad, GlassUi.dp(context, 10));
        card.addView(GlassUi.text(context, "需要确认 · " + spec.title, 13f, GlassUi.WARN), matchWrap());
        card.addView(SecondaryUi.body(context, spec.summary), matchWrap());
        String argsText = describeArgs(call);
        if (!argsText.isEmpty()) {
            card.addView(SecondaryUi.bodyMono(context, argsText, 11f), topMargin(context, 4));
        }
        if (!call.reason.isEmpty()) {
            card.addView(SecondaryUi.note(context, "模型给的理由：" + call.reason),
                    topMargin(context, 4));
        }
        // The round stays open while the card waits: sending is still true, so the user cannot
        // send until one of the two buttons is tapped.
        final Button confirmButton = GlassUi.filledButton(context, "执行");
        final Button cancelButton = GlassUi.ghostButton(context, "取消");
        LinearLayout buttons = GlassUi.horizontal(context);
        buttons.setGravity(Gravity.END);
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                GlassUi.dp(context, 84), GlassUi.dp(context, 36));
        cancelParams.rightMargin = GlassUi.dp(context, 8);
        buttons.addView(cancelButton, cancelParams);
        buttons.addView(confirmButton,
                new LinearLayout.LayoutParams(GlassUi.dp(context, 96), GlassUi.dp(context, 36)));
        card.addView(buttons, topMargin(context, 8));
        // The card goes into the message list but not into turns, so it is gone after a rebuild.
        messages.addView(card, SecondaryUi.rowParams(context));
        if (messageScroll != null) {
            messageScroll.post(new Runnable() {
                public void run() {
                    messageScroll.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both buttons are disabled first, so a double tap cannot run the action twice or
                // report a cancel after it ran.
                confirmButton.setEnabled(false);
                cancelButton.setEnabled(false);
                confirmButton.setText("执行中…");
                executeAction(call, ctx);
            }
        });
        // A decline is reported as a failed outcome with code "user_declined" and continues the
        // round like any other result.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmButton.setEnabled(false);
                cancelButton.setEnabled(false);
                appendActionResult(call, AIActionCatalog.Outcome.fail(call.id, call.name,
                        "user_declined", "用户取消了这一步，没有执行。"), ctx);
            }
        });
    }

    /** 把非空参数拼成一行 key=value 给人看。 */
    private static String describeArgs(AIActionCatalog.Call call) {
        // Example: args {pid=" 22F101 ", note=""} give "pid=22F101"; blank values are skipped and
        // entries follow the map's iteration order.
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : call.args.entrySet()) {
            String value = entry.getValue();
            if (value == null || value.trim().isEmpty()) continue;
            if (builder.length() > 0) builder.append(" · ");
            builder.append(entry.getKey()).append('=').append(value.trim());
        }
        return builder.toString();
    }

    /**
     * The host's executor runs off the UI thread; its outcome, or a substitute failure, always
     * comes back through appendActionResult on the UI thread.
     */
    private void executeAction(final AIActionCatalog.Call call, final AIActionGate.Context ctx) {
        // 在后台线程执行，结果回主线程
        new Thread(new Runnable() {
            public void run() {
                AIActionCatalog.Outcome outcome;
                try {
                    outcome = listener == null ? null : listener.executeAiAction(call);
                    // A null outcome means no executor took the call and is turned into a
                    // "no_executor" failure.
                    if (outcome == null) {
                        outcome = AIActionCatalog.Outcome.fail(call.id, call.name,
                                "no_executor", "这一端没有注册这个动作的执行器。");
                    }
                } catch (RuntimeException e) {
                    // RuntimeExceptions from the executor become an "exception" outcome with the
                    // message, or the class's simple name when there is no message.
                    outcome = AIActionCatalog.Outcome.fail(call.id, call.name, "exception",
                            "执行时出错：" + (e.getMessage() == null
                                    ? e.getClass().getSimpleName() : e.getMessage()));
                }
                final AIActionCatalog.Outcome done = outcome;
                main.post(new Runnable() {
                    public void run() {
                        appendActionResult(call, done, ctx);
                    }
                });
            }
        }, "ai-action").start();
    }

    /** 把这次动作（成功或未执行）写进本机审计日志；写不进去就提示用户。 */
    private void audit(AIActionCatalog.Call call, AIActionCatalog.Outcome outcome, AIActionGate.Context ctx) {
        // One record per outcome, successes and refusals alike. Speed is null and the OBD flag
        // false when there was no gate context. The model id is the last one reported in a meta
        // frame, and the live session id is read at audit time.
        Context context = getContext();
        if (context == null) return;
        AIActionLog.Record record = new AIActionLog.Record(call.id, System.currentTimeMillis(),
                call.name, call.args, outcome.ok, outcome.code, outcome.message,
                ctx == null ? null : ctx.speedKph,
                ctx != null && ctx.obdConnected,
                currentModel,
                listener == null ? null : listener.liveSessionId());
        // A failed append leaves the action's effect in place and only warns, because the record
        // cannot be written after the fact.
        if (!AIActionLog.append(AIActionLog.fileIn(context.getFilesDir()), record)) {
            renderBubble("审计未写入",
                    "这条动作已经" + (outcome.ok ? "执行了" : "处理了")
                            + "，但本机审计日志写不进去（可能是存储已满）。事后将无法证明这次动作发生过。",
                    GlassUi.AMBER);
        }
        if (section == 3) selectSection(3); // 审计区在能力分段里，停在那页时就地刷新
    }

    /**
     * 显示动作结果、记审计，并把结果回传给模型续一轮（有轮数上限）。
     */
    private void appendActionResult(AIActionCatalog.Call call, AIActionCatalog.Outcome outcome,
                                    AIActionGate.Context ctx) {
        // The title and colour are chosen from outcome.ok alone: "动作完成" in OK, otherwise "动作未执行"
        // in WARN.
        String title = (outcome.ok ? "动作完成 · " : "动作未执行 · ") + call.name;
        String reason = call.reason.isEmpty() ? "" : "\n（模型给的理由：" + call.reason + "）";
        renderBubble(title, outcome.message + reason, outcome.ok ? GlassUi.OK : GlassUi.WARN);
        // Audit comes before the cap check, so the last action past the cap is logged as well.
        audit(call, outcome, ctx);
        // The result goes back to the model as a user turn with the 【客户端动作结果】 prefix, which is how
        // the next round learns what happened.
        turns.add(new AIClient.Turn("user", "【客户端动作结果】" + call.name + "：" + outcome.message));
        // At the cap the result is still kept in turns and saved, but no further request is made
        // until the user speaks.
        if (actionRounds >= MAX_ACTION_ROUNDS) {
            // 到上限就停，等用户再说话
            renderBubble("说明", "这一轮已经执行了 " + actionRounds + " 个动作，先停在这里。需要继续就再说一句。", GlassUi.MUTED);
            persistConversation();
            finishSend();
            return;
        }
        actionRounds++;
        // 把结果回传给模型续一轮
        sending = false;
        // sending was cleared just above, because startChat returns at once while it is true.
        startChat();
    }

    /**
     * Releases the send button and drops the streaming state; it does not save anything, so
     * callers persist first where needed.
     */
    private void finishSend() {
        sending = false;
        if (sendButton != null) {
            styleSendButton(getContext(), true);
            sendButton.setText("↑");
        }
        streamingBubble = null;
        streamingText = null;
    }

    /** 发送钮两态：能发时是品牌色，在发时退成灰色。 */
    private void styleSendButton(Context c, boolean enabled) {
        // Disabling here is what blocks taps during a round, in addition to the sending flag.
        sendButton.setEnabled(enabled);
        sendButton.setTextColor(enabled ? GlassUi.BUTTON_FG : GlassUi.T3);
        sendButton.setBackground(GlassUi.rounded(c, enabled ? GlassUi.ACCENT : GlassUi.FILL, 0, 22));
    }

    /**
     * Appends a labelled panel and returns its body TextView, or null when the chat was never
     * built. Bubbles are view-only; only turns are saved and resent.
     */
    private TextView renderBubble(String label, String text, int color) {
        if (messages == null) return null;
        Context context = getContext();
        LinearLayout bubble = GlassUi.smallPanel(context);
        bubble.setOrientation(LinearLayout.VERTICAL);
        int padding = GlassUi.dp(context, 12);
        bubble.setPadding(padding, GlassUi.dp(context, 10), padding, GlassUi.dp(context, 10));
        TextView labelView = SecondaryUi.body(context, label);
        labelView.setTextColor(GlassUi.T3);
        bubble.addView(labelView, matchWrap());
        TextView body = GlassUi.text(context, text, 13.5f, color);
        // Selectable so replies and error text can be copied.
        body.setTextIsSelectable(true);
        body.setPadding(0, GlassUi.dp(context, 4), 0, 0);
        bubble.addView(body, matchWrap());
        messages.addView(bubble, SecondaryUi.rowParams(context));
        if (messageScroll != null) {
            messageScroll.post(new Runnable() {
                public void run() {
                    messageScroll.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
        return body;
    }

    // ===== 分段 2：破解 =====

    private ScrollView buildCrackSection() {
        // A one-time snapshot of link state and consent; it changes only when the segment is built
        // again.
        Context ctx = getContext();
        ScrollView scroll = new ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout col = GlassUi.vertical(ctx);
        col.setPadding(0, 0, 0, GlassUi.dp(ctx, 24));
        scroll.addView(col, new ViewGroup.LayoutParams(-1, -2));

        ConsentSettings consent = ConsentSettings.load(ctx);
        // 普通总线读取与直连共用一条总线，由 ObdBusArbiter 决定谁让路。
        boolean directUp = listener != null && listener.directLinkUp();
        boolean reading = listener != null && listener.deviceOnline();
        boolean vehicleTasking = directUp;
        ObdBusArbiter.Decision arbiter = ObdBusArbiter.decide(reading, vehicleTasking,
                ObdBusArbiter.Purpose.CRACK);
        // Ready requires no yield, no conflict and no blocker from CrackReadiness for the current
        // direct-link and A5 state.
        boolean ready = !arbiter.needsYield && !arbiter.conflict()
                && CrackReadiness.blocker(vehicleTasking, consent.aiCrackEnabled) == null;

        // 现状（是否就绪）
        col.addView(SecondaryUi.sectionHeader(ctx, "能否开始", null), matchWrap());
        LinearLayout now = SecondaryUi.card(ctx);
        // When the arbiter wants a yield, its headline and detail replace the readiness summary.
        TextView line = SecondaryUi.body(ctx, arbiter.needsYield
                ? arbiter.headline + "。" + arbiter.detail
                : CrackReadiness.summary(vehicleTasking, consent.aiCrackEnabled));
        // Colour priority: yield or conflict gives WARN, then ready gives TEXT, else MUTED.
        line.setTextColor(arbiter.needsYield || arbiter.conflict() ? GlassUi.WARN
                : ready ? GlassUi.TEXT : GlassUi.MUTED);
        now.addView(line, matchWrap());
        col.addView(now, topMargin(ctx, 8));

        // With no direct link, the hint says either that the dashboard holds the adapter or that
        // one must be connected first.
        String needDirect = reading ? "仪表正在用发射器，先让它让出" : "要先直连一台 OBD 适配器";

        // 四步链路：哪步通、哪步不通，一眼看清
        col.addView(SecondaryUi.sectionHeader(ctx, "破解链路", "四步都在 App 里"),
                topMargin(ctx, 16));
        LinearLayout chain = SecondaryUi.card(ctx);
        // Steps ① and ② follow the direct link. Steps ③ and ④ happen on the diagnostics page, so
        // they always carry a positive badge.
        chain.addView(chainRow(ctx, "① 发探测命令",
                directUp ? "直连中：可向适配器发 010C / 22F101 这类命令"
                        : needDirect,
                directUp ? "可用" : "未连接", directUp), matchWrap());
        chain.addView(SecondaryUi.divider(ctx), SecondaryUi.dividerParams(ctx));
        chain.addView(chainRow(ctx, "② 读十六进制回帧",
                directUp ? "直连中：原始帧在「原始报文」页逐条可看"
                        : "未直连时没有原始帧",
                directUp ? "可用" : "未连接", directUp), matchWrap());
        chain.addView(SecondaryUi.divider(ctx), SecondaryUi.dividerParams(ctx));
        // 后两步在诊断页完成，这里只指路。
        chain.addView(chainRow(ctx, "③ 认这段字节是什么",
                "点「猜通道」让模型给 1–3 个候选（带置信度与建议公式）；它只给推测，写库仍要你自己点",
                "在诊断页", true), matchWrap());
        chain.addView(SecondaryUi.divider(ctx), SecondaryUi.dividerParams(ctx));
        chain.addView(chainRow(ctx, "④ 写入并回读验证",
                "写进本机库后立刻用同一条命令再问一次，把「车不支持」和「公式不对」分开",
                "在诊断页", true), matchWrap());
        col.addView(chain, topMargin(ctx, 8));

        // Points to the chat path, where writing to the local library goes through the
        // confirmation card.
        col.addView(SecondaryUi.note(ctx,
                "也可以在对话里直接让 AI 做：它会先弹一张确认卡，把命令和公式摊开给你看，"
                        + "点「执行」才真的写库。写数据源定义失败是静默的（数字悄悄变错），所以这一步"
                        + "不能由模型自己决定。"),
                topMargin(ctx, 6));

        // Only delegates to the host; without a listener the button does nothing.
        Button go = GlassUi.ghostButton(ctx, "打开本机 PID 库");
        go.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) listener.onOpenPidLibrary();
            }
        });
        col.addView(go, topMargin(ctx, 8));

        col.addView(SecondaryUi.sectionHeader(ctx, "当前授权", "A3 / A5 独立"),
                topMargin(ctx, 14));
        // Shows only A5 here, with a note that A3, not A5, decides whether chat carries readings.
        LinearLayout perm = SecondaryUi.card(ctx);
        perm.addView(SecondaryUi.keyValueRow(ctx, "A5 AI 解析行车数据",
                consent.aiCrackEnabled ? "已开启" : "关闭", false), matchWrap());
        perm.addView(SecondaryUi.note(ctx,
                consent.aiCrackEnabled
                        ? "A5 已开：允许用 AI 解析专有报文。探测与回读仍只在你手动点的时候发命令。"
                        : "A5 关闭：不做任何 AI 解析破解。注：对话里带不带读数由 A3 决定，不是这里。"),
                matchWrap());
        col.addView(perm, topMargin(ctx, 6));
        return scroll;
    }

    // ===== 分段 4：能力 =====

    private ScrollView buildCapabilitySection() {
        // Rebuilt from scratch whenever it is selected again, which is how probe results, new
        // audit records and a cleared log appear.
        Context ctx = getContext();
        ScrollView scroll = new ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout col = GlassUi.vertical(ctx);
        col.setPadding(0, 0, 0, GlassUi.dp(ctx, 24));
        scroll.addView(col, new ViewGroup.LayoutParams(-1, -2));

        // 引擎状态：来自最近一次探测 {@link #lastStatus}
        col.addView(SecondaryUi.sectionHeader(ctx, "引擎", "服务端自述"), matchWrap());
        LinearLayout status = SecondaryUi.card(ctx);
        // Before any probe result there is only a hint about where credentials are entered.
        if (lastStatus == null) {
            status.addView(SecondaryUi.body(ctx, "还没读到配置。凭据在「百宝箱 › 回放 › 上传配置」里填，AI 与上传共用同一套。"), matchWrap());
        } else {
            LinearLayout head = GlassUi.horizontal(ctx);
            head.setGravity(Gravity.CENTER_VERTICAL);
            head.addView(GlassUi.text(ctx, lastStatus.summary(), 13f, GlassUi.TEXT),
                    new LinearLayout.LayoutParams(0, -2, 1));
            // Badge level 2 shows with style 1, any other level with style 2.
            head.addView(SecondaryUi.badge(ctx, lastStatus.badge(),
                            lastStatus.badgeLevel() == 2 ? 1 : 2),
                    new LinearLayout.LayoutParams(-2, -2));
            status.addView(head, matchWrap());
            status.addView(SecondaryUi.keyValueRow(ctx, "服务商",
                    lastStatus.provider == null ? "--" : lastStatus.provider, false), topMargin(ctx, 4));
            status.addView(SecondaryUi.keyValueRow(ctx, "模型",
                    lastStatus.model == null ? "--" : lastStatus.model, true), matchWrap());
            status.addView(SecondaryUi.keyValueRow(ctx, "今日额度", lastStatus.quotaText(), false), matchWrap());
            status.addView(SecondaryUi.keyValueRow(ctx, "对话可用",
                    lastStatus.chatAvailable() ? "是 · 云端模型" : "否 · 本地规则模式不生成回答", false), matchWrap());
            String hint = lastStatus.detail();
            if (hint != null && hint.length() > 0) status.addView(SecondaryUi.note(ctx, hint), matchWrap());
        }
        col.addView(status, topMargin(ctx, 8));

        // 两种授权分开：上传（A3）与 AI 解析破解（A5）
        col.addView(SecondaryUi.sectionHeader(ctx, "授权", "两项独立"), topMargin(ctx, 14));
        // Consent is reloaded here so the two switches show their current values.
        ConsentSettings consent = ConsentSettings.load(ctx);
        LinearLayout perms = SecondaryUi.card(ctx);
        perms.addView(SecondaryUi.keyValueRow(ctx, "A3 上传车辆数据",
                consent.uploadEnabled ? "已开启" : "关闭", false), matchWrap());
        perms.addView(SecondaryUi.keyValueRow(ctx, "A5 解析行车数据",
                !consent.aiCrackEnabled ? "关闭" : "已开启", false), matchWrap());
        perms.addView(SecondaryUi.note(ctx,
                "A3 关闭时，对话不会带上你的车辆读数。"
                        + "A5 管的是用 AI 解析厂商专有报文（破解），与对话无关。两项都在「我的 › 授权节点」里单独开关。"), matchWrap());
        col.addView(perms, topMargin(ctx, 8));

        // AI 动作审计：最近的记录、导出与清空
        col.addView(SecondaryUi.sectionHeader(ctx, "AI 动作记录", "只在本机"), topMargin(ctx, 14));
        LinearLayout audit = SecondaryUi.card(ctx);
        Context auditCtx = getContext();
        // Reads at most the 8 most recent records from the local audit file for display.
        AIActionLog.Read read = AIActionLog.read(
                AIActionLog.fileIn(auditCtx.getFilesDir()), 8);
        LinearLayout auditHead = GlassUi.horizontal(ctx);
        auditHead.setGravity(Gravity.CENTER_VERTICAL);
        auditHead.addView(GlassUi.text(ctx, "最近动作", 12f, GlassUi.TEXT),
                new LinearLayout.LayoutParams(0, -2, 1));
        // Example: 8 records with read.rejected() of 3 give 5 here and the badge "5 成功 · 3 未执行".
        int rejected = read.records.size() - read.rejected();
        auditHead.addView(SecondaryUi.badge(ctx,
                read.records.isEmpty() ? "无记录" : rejected + " 成功 · " + read.rejected() + " 未执行", 0), GlassUi.wrapWrap());
        audit.addView(auditHead, matchWrap());
        if (read.isEmpty()) {
            audit.addView(SecondaryUi.note(ctx, "还没有动作记录。AI 在这台车上执行的每个动作、以及被门禁拒掉的那些，"
                    + "都会记在这里。"), matchWrap());
        } else {
            for (AIActionLog.Record r : read.records) audit.addView(auditRow(ctx, r), matchWrap());
            // Lines that could not be parsed are counted and reported in a note rather than shown.
            if (read.unparsable > 0) {
                audit.addView(SecondaryUi.note(ctx, "另有 " + read.unparsable + " 行读不出来（文件可能被截断）。它们没有被跳过，只是无法显示。"), matchWrap());
            }
        }
        audit.addView(SecondaryUi.note(ctx, "只写本机、不上云：记录里有车速与操作理由，传上去等于在 A3 之外"
                + "又开一条数据出境通道。允许整份删，不许逐条删——一份「只剩成功记录」的审计表和没有审计表一样没用。"),
                matchWrap());
        col.addView(audit, topMargin(ctx, 6));

        LinearLayout auditActions = GlassUi.horizontal(ctx);
        auditActions.setGravity(Gravity.CENTER_VERTICAL);
        // Export reads the whole file, not only the 8 rows shown.
        Button export = GlassUi.ghostButton(ctx, "导出记录");
        export.setTextColor(GlassUi.TEXT);
        export.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                exportAuditLog();
            }
        });
        auditActions.addView(export, new LinearLayout.LayoutParams(0,
                GlassUi.dp(ctx, 38), 1));
        // Clearing goes through a confirmation dialog; there is no way to delete a single record.
        Button clearAll = GlassUi.ghostButton(ctx, "清空");
        clearAll.setTextColor(GlassUi.RED);
        clearAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmClearAudit();
            }
        });
        LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(
                GlassUi.dp(ctx, 76), GlassUi.dp(ctx, 38));
        clearParams.leftMargin = GlassUi.dp(ctx, 8);
        auditActions.addView(clearAll, clearParams);
        col.addView(auditActions, topMargin(ctx, 8));
        return scroll;
    }

    /**
     * One line of name, coloured by success, with time, outcome text and the speed when one was
     * recorded.
     */
    private LinearLayout auditRow(Context ctx, AIActionLog.Record r) {
        LinearLayout row = GlassUi.horizontal(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, GlassUi.dp(ctx, 5), 0, GlassUi.dp(ctx, 5));
        LinearLayout texts = GlassUi.vertical(ctx);
        texts.addView(GlassUi.text(ctx, r.name, 11.5f, r.ok ? GlassUi.TEXT : GlassUi.WARN), matchWrap());
        StringBuilder sub = new StringBuilder();
        sub.append(shortTime(r.atMs)).append(" · ").append(r.outcomeText());
        // Speed is rounded to whole km/h, e.g. 87.6 becomes "88 km/h".
        if (r.speedKph != null) sub.append(" · ").append(Math.round(r.speedKph)).append(" km/h");
        texts.addView(GlassUi.text(ctx, sub.toString(), 10.5f, GlassUi.T3), matchWrap());
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        return row;
    }

    private static String shortTime(long atMs) {
        // A timestamp of 0 or less shows "时间不明"; otherwise month-day and hour:minute in the
        // default locale and time zone.
        if (atMs <= 0) return "时间不明";
        return new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(atMs));
    }

    /** 读出本机审计日志，交给宿主导出。 */
    private void exportAuditLog() {
        if (listener == null) { toast("导出入口没有接上，这是我们的配置问题。"); return; }
        Context ctx = getContext();
        if (ctx == null) return;
        // The raw file bytes are handed over as they are; a null or empty read means there is
        // nothing to export.
        byte[] bytes = DataExport.readBytes(AIActionLog.fileIn(ctx.getFilesDir()));
        if (bytes == null || bytes.length == 0) {
            toast("还没有动作记录，没有可导出的。");
            return;
        }
        // The host receives a base name, a folder name and the bytes and decides where they go.
        listener.onExportData("ai-audit", "ai-actions", bytes);
    }

    private void confirmClearAudit() {
        Context ctx = getContext();
        if (ctx == null) return;
        // Nothing is deleted unless "清空" is tapped; "取消" only dismisses the dialog.
        new AlertDialog.Builder(ctx)
                .setTitle("清空动作记录")
                .setMessage("本机所有 AI 动作记录都会被删除，且无法恢复。删除后将无法再证明这些动作发生过。"
                        + "建议先导出。")
                .setNegativeButton("取消", null)
                .setPositiveButton("清空", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Context c = getContext();
                        if (c == null) return;
                        // Deletes the whole log, then refreshes the capability segment if it is
                        // showing.
                        AIActionLog.clearAll(AIActionLog.fileIn(c.getFilesDir()));
                        toast("动作记录已清空。");
                        if (section == 3) selectSection(3);
                    }
                })
                .show();
    }

    private void toast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * One row of the crack chain: title and hint on the left, status badge on the right, using
     * level 1 when ok and 0 otherwise.
     */
    private LinearLayout chainRow(Context ctx, String title, String hint, String status, boolean ok) {
        LinearLayout r = GlassUi.horizontal(ctx);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, GlassUi.dp(ctx, 10), 0, GlassUi.dp(ctx, 10));
        LinearLayout left = GlassUi.vertical(ctx);
        left.addView(GlassUi.text(ctx, title, 13f, GlassUi.TEXT), matchWrap());
        left.addView(GlassUi.text(ctx, hint, 10.5f, GlassUi.T3), matchWrap());
        r.addView(left, new LinearLayout.LayoutParams(0, -2, 1));
        r.addView(SecondaryUi.badge(ctx, status, ok ? 1 : 0), new LinearLayout.LayoutParams(-2, -2));
        return r;
    }

    // ===== 历史 抽屉 + 会话续接 =====

    private void openHistory() {
        // Logs the host state and screen width on entry, for checking the drawer's size on a
        // device.
        Log.i("SRAI", "openHistory 进入, contentHost=" + contentHost
                + " 屏宽=" + getResources().getDisplayMetrics().widthPixels);
        if (contentHost == null) return;
        final Context ctx = getContext();
        // 列表页只管铺内容，抽屉才是容器
        ChatHistoryPage page = new ChatHistoryPage(ctx, new ChatHistoryPage.Listener() {
            // The drawer is removed before loading, so the chat rebuilt by loadSession is not left
            // under a stale overlay.
            public void onOpenSession(ChatHistory.Session s) {
                closeOverlay();
                loadSession(s);
            }

            public void onNewSession() {
                closeOverlay();
                startNewSession();
            }
        });
        page.setOnClose(new Runnable() {
            public void run() {
                closeOverlay();
            }
        });
        page.setBackgroundColor(Color.TRANSPARENT); // 底色交给外层 sheet
        int hp = GlassUi.dp(ctx, 14);
        page.setPadding(hp, hp, hp, GlassUi.dp(ctx, 8));
        FrameLayout host = new FrameLayout(ctx);
        // 遮罩：压暗背景，点抽屉外就关
        View scrim = new View(ctx);
        // A semi-transparent black scrim; tapping it closes the drawer.
        scrim.setBackgroundColor(0x8C000000);
        scrim.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeOverlay();
            }
        });
        host.addView(scrim, matchMatch());

        // sheet 用实心主题底色，不透出下面的对话页；右侧竖挂，宽为屏宽的 86%。
        int m = GlassUi.dp(ctx, 6);
        // Example: a 1080 px wide screen gives round(928.8) = 929 px for the sheet.
        int w = Math.round(getResources().getDisplayMetrics().widthPixels * 0.86f);
        final FrameLayout sheet = new FrameLayout(ctx);
        sheet.setBackground(GlassUi.rounded(ctx, GlassUi.BG, GlassUi.BORDER, 3));
        sheet.setClipToOutline(true); // 内容按圆角裁切
        sheet.addView(page, matchMatch());
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(w, -1);
        sp.gravity = Gravity.END; // 右贴窗、竖直填满
        sp.rightMargin = m;
        sp.topMargin = m;
        sp.bottomMargin = m;
        host.addView(sheet, sp);
        // Recorded so closeOverlay and the drawer's own close callbacks can find and remove it.
        overlay = host;
        addView(host, matchMatch());
        // 右滑入：sheet 先推到屏外一个宽度，下一帧再动画归位
        sheet.setTranslationX(w);
        // Posted so the animation starts after the host is laid out; the sheet starts one width
        // off to the right and slides in over 180 ms.
        host.post(new Runnable() {
            public void run() {
                Log.i("SRAI", "抽屉 host=" + host.getWidth() + "x" + host.getHeight()
                        + " panel=" + sheet.getWidth() + "x" + sheet.getHeight()
                        + " tx=" + sheet.getTranslationX() + " page=" + page.getWidth() + "x" + page.getHeight());
                sheet.animate().translationX(0f).setDuration(180).start();
            }
        });
    }

    boolean closeOverlay() {
        // 抽屉开着就关掉它、返回 true，否则返回 false。
        if (overlay == null) return false;
        // The overlay was added to this view, not to contentHost, so it is removed from here.
        removeView(overlay);
        overlay = null;
        return true;
    }

    private void loadSession(ChatHistory.Session s) {
        // Keeping the loaded session means later saves overwrite that record instead of creating a
        // new one.
        this.session = s;
        turns.clear();
        for (ChatHistory.Message m : s.messages) turns.add(new AIClient.Turn(m.role, m.text));
        // The chat is rebuilt from the replaced turns.
        selectSection(0);
    }

    private void startNewSession() {
        // With session null, the next persistConversation creates a new record.
        this.session = null;
        turns.clear();
        selectSection(0);
    }

    /** 落盘当前会话。空会话不建——欢迎语不值得占一条记录。 */
    private void persistConversation() {
        // Nothing is written until there is at least one turn, so a fresh chat with only the
        // welcome bubble leaves no record.
        if (turns.isEmpty()) return;
        try {
            ChatHistory store = ChatHistory.get(getContext());
            if (session == null) {
                UploadConfig cfg = UploadConfig.load(getContext());
                StringBuilder veh = new StringBuilder();
                // Vehicle label example: brand "Foo" and model "Bar" give "Foo Bar"; only a model
                // gives "Bar"; neither gives "".
                if (cfg.vehicleBrand != null) veh.append(cfg.vehicleBrand);
                if (cfg.vehicleModel != null) {
                    if (veh.length() > 0) veh.append(' ');
                    veh.append(cfg.vehicleModel);
                }
                session = store.create("chat", veh.toString());
            }
            // The stored message list is replaced by the whole current turns list each time, then
            // upserted, so repeated saves do not duplicate messages.
            session.messages.clear();
            for (AIClient.Turn t : turns) {
                session.messages.add(new ChatHistory.Message(t.role, t.text));
            }
            store.upsert(session);
        } catch (Exception ignored) {
            // 落盘是尽力而为，写失败不该打断对话
        }
    }

    /**
     * A generic placeholder page: section header, status line, an "未接入" badge at level 2 and an
     * explanatory note.
     */
    private ScrollView buildUnavailableSection(String title, String status, String subtitle, String body) {
        Context ctx = getContext();
        ScrollView scroll = new ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout col = GlassUi.vertical(ctx);
        col.setPadding(0, 0, 0, GlassUi.dp(ctx, 24));
        scroll.addView(col, new ViewGroup.LayoutParams(-1, -2));

        col.addView(SecondaryUi.sectionHeader(ctx, title, subtitle), matchWrap());
        LinearLayout card = SecondaryUi.card(ctx);
        LinearLayout head = GlassUi.horizontal(ctx);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(GlassUi.text(ctx, status, 14f, GlassUi.TEXT), new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(SecondaryUi.badge(ctx, "未接入", 2), new LinearLayout.LayoutParams(-2, -2));
        card.addView(head, matchWrap());
        card.addView(SecondaryUi.note(ctx, body), matchWrap());
        col.addView(card, topMargin(ctx, 8));
        return scroll;
    }

    // ===== layout helpers =====

    private static LinearLayout.LayoutParams matchWrap() {
        // -1 and -2 are ViewGroup.LayoutParams MATCH_PARENT and WRAP_CONTENT.
        return new LinearLayout.LayoutParams(-1, -2);
    }

    private static LinearLayout.LayoutParams wrapWrap() {
        return new LinearLayout.LayoutParams(-2, -2);
    }

    private static FrameLayout.LayoutParams matchMatch() {
        return new FrameLayout.LayoutParams(-1, -1);
    }

    /**
     * Full-width, wrap-height params with a top margin given in dp.
     */
    private static LinearLayout.LayoutParams topMargin(Context context, int dp) {
        LinearLayout.LayoutParams p = matchWrap();
        p.topMargin = GlassUi.dp(context, dp);
        return p;
    }
}
