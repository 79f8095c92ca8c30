/*
 * Shows the stored chat sessions as a scrolling page. It rebuilds its whole view tree from a fresh
 * ChatHistory snapshot on creation, after setOnClose, and after each delete or clear. Opening a
 * session and starting a new one are passed to the Listener; the page itself only deletes, clears
 * and exports through the shared ChatHistory instance. Both the delete and the clear-all actions
 * go through a confirmation dialog before they touch the store.
 */
package com.lantaza.s1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * 管理 - 对话历史：浏览本机保存的聊天，新建会话、打开接着聊，导出或删除。
 * 历史只存在本机（filesDir/chat-sessions.json），不上云。
 */
final class ChatHistoryPage extends ScrollView {

    /**
     * Implemented by the host. The page never opens or creates a session itself; it only reports
     * the tap.
     */
    interface Listener {
        /** 打开一段已有对话。 */
        void onOpenSession(ChatHistory.Session session);

        /** 新建会话。 */
        void onNewSession();
    }

    private final Listener listener;
    private final LinearLayout column;
    /**
     * Null until setOnClose is called; rebuild checks it to decide whether the header gets a close
     * button.
     */
    private Runnable onClose;

    /**
     * The first rebuild runs here, before a close callback can be set, so the first header has no
     * close button.
     */
    ChatHistoryPage(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        setVerticalScrollBarEnabled(false);
        setBackgroundColor(GlassUi.BG);
        column = GlassUi.vertical(context);
        addView(column, new ViewGroup.LayoutParams(-1, -2));
        rebuild();
    }

    /** 设置关闭回调；设置后页头带「关闭」按钮。 */
    void setOnClose(Runnable onClose) {
        // Rebuilds at once so the close button appears, or disappears when null is passed.
        this.onClose = onClose;
        rebuild();
    }

    /**
     * Clears the column and redraws the header, list, manage section and note from one snapshot,
     * so every count on the page comes from the same read. The page does not redraw by itself:
     * changes made to the store elsewhere show only after the next rebuild.
     */
    private void rebuild() {
        Context context = getContext();
        column.removeAllViews();
        List<ChatHistory.Session> sessions = ChatHistory.get(context).list();

        // 页头：标题、数量 + 新对话操作。
        LinearLayout header = GlassUi.horizontal(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titleColumn = GlassUi.vertical(context);
        titleColumn.addView(GlassUi.pageTitle(context, "对话历史"), matchWrap());
        titleColumn.addView(GlassUi.text(context,
                sessions.size() + " 段 · 标题取首句前 20 字", 11, GlassUi.T3), matchWrap());
        header.addView(titleColumn, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button newButton = GlassUi.filledButton(context, "新对话");
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No rebuild here; showing the new session is left to the listener.
                listener.onNewSession();
            }
        });
        header.addView(newButton, new LinearLayout.LayoutParams(
                GlassUi.dp(context, 78), GlassUi.dp(context, 38)));
        // 有关闭回调时，页头带内联关闭按钮。
        if (onClose != null) {
            TextView close = GlassUi.text(context, "关闭", 11.5f, GlassUi.T3);
            close.setPadding(GlassUi.dp(context, 10), 0, GlassUi.dp(context, 2), 0);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing is left entirely to the callback; the page does not remove itself.
                    onClose.run();
                }
            });
            header.addView(close, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        column.addView(header, matchWrap());

        // With no sessions, an explanatory card takes the place of the list and the section header
        // reads zero.
        if (sessions.isEmpty()) {
            column.addView(SecondaryUi.sectionHeader(context, "记录", "0 段"),
                    topMargin(context, 12));
            LinearLayout empty = SecondaryUi.card(context);
            empty.addView(SecondaryUi.body(context,
                    "还没有对话记录。问过 AI 之后，会话会自动存到本机（不上云）。"), matchWrap());
            column.addView(empty, topMargin(context, 8));
        } else {
            column.addView(SecondaryUi.sectionHeader(context, "记录", sessions.size() + " 段"),
                    topMargin(context, 12));
            LinearLayout list = SecondaryUi.listColumn(context);
            // The cards hold the snapshot's Session objects, which are the stored ones, so the
            // listener receives the live session.
            for (final ChatHistory.Session session : sessions) {
                list.addView(sessionCard(context, session), SecondaryUi.rowParams(context));
            }
            column.addView(list, topMargin(context, 2));
        }

        // 管理段：导出 + 清空；清空必须二次确认。
        column.addView(SecondaryUi.sectionHeader(context, "管理", "文件级操作"),
                topMargin(context, 16));
        LinearLayout manage = SecondaryUi.card(context);
        // The export and clear rows get click handlers only when at least one session exists;
        // otherwise they are added but left unbound.
        LinearLayout export = SecondaryUi.cardRow(context, "导出全部",
                "生成一段纯文本，走系统分享", sessions.size() + " 段", sessions.size() > 0);
        if (sessions.size() > 0) {
            SecondaryUi.bindCardRow(context, export, new Runnable() {
                @Override
                public void run() {
                    exportAll();
                }
            });
        }
        manage.addView(export, matchWrap());
        manage.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context));
        LinearLayout clear = SecondaryUi.cardRow(context, "清空全部记录",
                "删掉本机所有对话，不可恢复", "", sessions.size() > 0);
        if (sessions.size() > 0) {
            SecondaryUi.bindCardRow(context, clear, new Runnable() {
                @Override
                public void run() {
                    confirmClear();
                }
            });
        }
        manage.addView(clear, matchWrap());
        column.addView(manage, topMargin(context, 8));

        column.addView(SecondaryUi.note(context,
                "只存本机，不上云：对话里会出现车辆读数、车型、故障码，上传对话没有对应的授权项。"
                        + "删除是文件级删除，删掉的内容不可恢复；导出后再删更稳妥。"),
                topMargin(context, 10));
    }

    /** 一段对话的卡片：标题 + 预览 + 时间/条数，点开继续聊；长按删除。 */
    private LinearLayout sessionCard(Context context, final ChatHistory.Session session) {
        LinearLayout card = SecondaryUi.card(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(GlassUi.dp(context, 13), GlassUi.dp(context, 11),
                GlassUi.dp(context, 13), GlassUi.dp(context, 11));

        LinearLayout titleRow = GlassUi.horizontal(context);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.addView(GlassUi.text(context, session.title, 13.5f, GlassUi.TEXT),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Only the modes "layout" and "crack" get a badge; "chat" and any other mode show none.
        if ("layout".equals(session.mode)) {
            titleRow.addView(SecondaryUi.badge(context, "皮肤", 0), wrapWrap());
        } else if ("crack".equals(session.mode)) {
            titleRow.addView(SecondaryUi.badge(context, "破解", 0), wrapWrap());
        }
        card.addView(titleRow, matchWrap());

        card.addView(SecondaryUi.body(context, session.preview()), topMargin(context, 4));

        StringBuilder meta = new StringBuilder();
        // The time shown is the last update, and the count skips empty messages, so it can differ
        // from the raw message list size.
        meta.append(session.timeLabel()).append(" · ").append(session.messageCount()).append(" 条");
        if (session.vehicleName != null && session.vehicleName.length() > 0) {
            meta.append(" · ").append(session.vehicleName);
        }
        card.addView(GlassUi.text(context, meta.toString(), 10.5f, GlassUi.T3),
                topMargin(context, 5));

        card.setClickable(true);
        card.setForeground(SecondaryUi.ripple(context, null));
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOpenSession(session);
            }
        });
        // Returning true consumes the long press, so it does not also fire the click that opens
        // the session.
        card.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                confirmDelete(session);
                return true;
            }
        });
        return card;
    }

    /**
     * Deletes by id and then rebuilds, so the card and every count update together. Cancel only
     * dismisses the dialog.
     */
    private void confirmDelete(final ChatHistory.Session session) {
        new AlertDialog.Builder(getContext())
                .setTitle("删除这段对话？")
                .setMessage("「" + session.title + "」及其中的 " + session.messageCount()
                        + " 条消息会从本机移除，无法恢复。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChatHistory.get(getContext()).delete(session.id);
                        rebuild();
                    }
                })
                .show();
    }

    private void confirmClear() {
        // Read from the store when the dialog opens, not from the page snapshot, so the message
        // states the current total.
        final int count = ChatHistory.get(getContext()).count();
        new AlertDialog.Builder(getContext())
                .setTitle("清空全部对话记录？")
                .setMessage("共 " + count + " 段对话会从本机移除，无法恢复。导出后再删更稳妥。")
                .setNegativeButton("取消", null)
                .setPositiveButton("全部删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChatHistory.get(getContext()).clear();
                        rebuild();
                    }
                })
                .show();
    }

    /** 导出走系统分享。 */
    private void exportAll() {
        String text = ChatHistory.get(getContext()).exportText();
        // exportText is empty only when nothing is stored. The rows are unbound in that case, but
        // the store may have been cleared after the last rebuild.
        if (text.length() == 0) {
            Toast.makeText(getContext(), "没有可导出的对话", Toast.LENGTH_SHORT).show();
            return;
        }
        // Shares the whole dump as EXTRA_TEXT through a chooser. Any failure to start it, such as
        // no app that can receive it, becomes a long toast instead of a crash.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "LANTAZA 对话记录");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            getContext().startActivity(Intent.createChooser(intent, "导出对话记录"));
        } catch (Exception error) {
            Toast.makeText(getContext(),
                    "没有可用的分享目标：" + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
     */
    private static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(-1, -2);
    }

    private static LinearLayout.LayoutParams wrapWrap() {
        return new LinearLayout.LayoutParams(-2, -2);
    }

    /**
     * Full-width, wrap-height params whose top margin is the given value passed through
     * GlassUi.dp.
     */
    private static LinearLayout.LayoutParams topMargin(Context context, int dp) {
        LinearLayout.LayoutParams params = matchWrap();
        params.topMargin = GlassUi.dp(context, dp);
        return params;
    }
}
