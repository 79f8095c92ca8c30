package com.lantaza.s1;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * The skin studio in the AI tab: a prompt (or one of LayoutComposer's presets) is composed into a
 * layout by the AI gateway, or by LayoutComposer's local rules when the model can't; the result is
 * previewed with LayoutRenderer on the current snapshot, and saved, applied and deleted through
 * LayoutStore. Applying hands the layout to the listener, which puts it on Home.
 */
final class LayoutStudioPage extends ScrollView {
    interface Listener {
        TelemetrySnapshot currentSnapshot();

        void onApplyLayout(LayoutModel m);
    }

    private final Listener listener;
    private final LayoutStore store;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final EditText prompt;
    private final Button generate;
    private final TextView status;
    private final LinearLayout preview;
    private final LinearLayout saved;
    private LayoutModel draft;

    LayoutStudioPage(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        this.store = new LayoutStore(context);
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);
        LinearLayout page = GlassUi.vertical(context);
        page.setPadding(GlassUi.dp(context, 16), GlassUi.dp(context, 8), GlassUi.dp(context, 16), GlassUi.dp(context, 24));
        addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        page.addView(SecondaryUi.sectionHeader(context, "用 AI 生成皮肤", "本地试用后保存"), GlassUi.matchWrap());
        LinearLayout card = SecondaryUi.card(context);
        prompt = new EditText(context);
        prompt.setHint("想要什么样的仪表，比如：赛道模式，大转速表加换挡灯");
        prompt.setHintTextColor(GlassUi.T3);
        prompt.setTextColor(GlassUi.TEXT);
        prompt.setTextSize(14);
        card.addView(prompt, GlassUi.matchWrap());
        for (final String preset : LayoutComposer.presets()) {
            Button chip = GlassUi.compactGhostButton(context, preset);
            chip.setOnClickListener(v -> prompt.setText(preset));
            card.addView(chip, GlassUi.topMargin(GlassUi.matchWrap(), GlassUi.dp(context, 6)));
        }
        generate = GlassUi.filledButton(context, "生成");
        generate.setOnClickListener(v -> generate());
        card.addView(generate, GlassUi.topMargin(GlassUi.matchWrap(), GlassUi.dp(context, 10)));
        status = SecondaryUi.note(context, "");
        card.addView(status, GlassUi.matchWrap());
        page.addView(card, SecondaryUi.rowParams(context));

        preview = GlassUi.vertical(context);
        page.addView(preview, SecondaryUi.rowParams(context));

        page.addView(SecondaryUi.sectionHeader(context, "已保存", null), SecondaryUi.rowParams(context));
        saved = SecondaryUi.card(context);
        page.addView(saved, SecondaryUi.rowParams(context));
        renderSaved();
    }

    private void generate() {
        final String text = prompt.getText().toString().trim();
        if (text.isEmpty()) {
            status.setText("先写一句想要的样子，或点一个例子。");
            return;
        }
        generate.setEnabled(false);
        status.setText("正在生成…");
        final Context context = getContext();
        final TelemetrySnapshot snapshot = listener.currentSnapshot();
        new Thread(() -> {
            LayoutModel model = null;
            String note;
            try {
                JSONArray channels = new JSONArray();
                for (String[] channel : ChannelMeta.liveChannels(snapshot)) channels.put(channel[0]);
                LayoutModel active = store.active();
                JSONObject current = active == null ? null : active.toCurrentPayload();
                String powertrain = Powertrain.effective(null).wireName();
                AIClient.LayoutResult result = new AIClient().requestLayout(context, text,
                        powertrain.isEmpty() ? null : powertrain, channels, current);
                if (result.fromModel()) model = LayoutModel.fromServer(result.layout, text);
                if (model != null) model.model = result.model;
                note = model != null ? "由 " + (result.model == null ? "云端模型" : result.model) + " 生成"
                        : "模型没给出可用布局，改用本地规则";
            } catch (AIClient.Refused | java.io.IOException | org.json.JSONException e) {
                note = "云端不可用（" + e.getMessage() + "），改用本地规则";
            }
            if (model == null) model = LayoutComposer.compose(text, snapshot);
            final LayoutModel result = model;
            final String line = note;
            handler.post(() -> {
                generate.setEnabled(true);
                status.setText(line);
                showDraft(result);
            });
        }, "layout-studio").start();
    }

    private void showDraft(final LayoutModel model) {
        draft = model;
        Context context = getContext();
        preview.removeAllViews();
        preview.addView(SecondaryUi.sectionHeader(context, "预览 · " + model.name, model.describe()), GlassUi.matchWrap());
        LayoutRenderer.Board board = LayoutRenderer.render(context, model, listener.currentSnapshot(), true);
        preview.addView(board.root, GlassUi.topMargin(GlassUi.matchWrap(), GlassUi.dp(context, 8)));
        if (model.droppedSlots > 0) {
            preview.addView(SecondaryUi.note(context, "有 " + model.droppedSlots + " 块不合规，已丢掉。"), GlassUi.matchWrap());
        }
        LinearLayout actions = GlassUi.horizontal(context);
        Button save = GlassUi.ghostButton(context, "保存");
        save.setOnClickListener(v -> {
            status.setText(store.save(model) ? "已保存「" + model.name + "」" : "保存失败：本地存储写不进去");
            renderSaved();
        });
        Button apply = GlassUi.filledButton(context, "保存并应用");
        apply.setOnClickListener(v -> {
            if (store.save(model)) apply(model);
            else status.setText("保存失败：本地存储写不进去");
        });
        actions.addView(save, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout.LayoutParams applyParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        applyParams.leftMargin = GlassUi.dp(context, 8);
        actions.addView(apply, applyParams);
        preview.addView(actions, GlassUi.topMargin(GlassUi.matchWrap(), GlassUi.dp(context, 8)));
    }

    private void apply(LayoutModel model) {
        store.setActive(model.id);
        renderSaved();
        listener.onApplyLayout(model);
    }

    private void renderSaved() {
        Context context = getContext();
        saved.removeAllViews();
        List<LayoutModel> all = store.list();
        if (all.isEmpty()) {
            saved.addView(SecondaryUi.body(context, "还没有保存的皮肤。"), GlassUi.matchWrap());
            return;
        }
        String activeId = store.activeId();
        for (final LayoutModel model : all) {
            LinearLayout row = GlassUi.horizontal(context);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            LinearLayout copy = GlassUi.vertical(context);
            copy.addView(GlassUi.text(context, model.name, 13, GlassUi.TEXT), GlassUi.matchWrap());
            copy.addView(GlassUi.text(context, model.describe()
                    + (model.id.equals(activeId) ? " · 使用中" : ""), 11, GlassUi.T3), GlassUi.matchWrap());
            row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            Button use = GlassUi.compactGhostButton(context, "应用");
            use.setOnClickListener(v -> apply(model));
            row.addView(use, GlassUi.wrapWrap());
            Button delete = GlassUi.compactGhostButton(context, "删除");
            delete.setTextColor(GlassUi.RED);
            delete.setOnClickListener(v -> {
                if (!store.delete(model.id)) status.setText("删除失败：本地存储写不进去");
                renderSaved();
            });
            LinearLayout.LayoutParams deleteParams = GlassUi.wrapWrap();
            deleteParams.leftMargin = GlassUi.dp(context, 6);
            row.addView(delete, deleteParams);
            saved.addView(row, SecondaryUi.rowParams(context));
        }
    }
}
