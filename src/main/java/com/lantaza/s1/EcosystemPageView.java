/*
 * Builds a scrollable ecosystem page with three stacked cards: a screen-casting card showing the
 * active layout name, an external-sensor card, and a closing note. The constructor builds
 * everything once. The ringFeaturesEnabled flag is fixed at construction and decides whether the
 * ring row can be tapped and which header and note text appear. While building the sensor card,
 * the page keeps the tyre row's state and detail views in fields, which refreshLive and
 * updateTyres later rewrite from the listener's live flag and from telemetry snapshots.
 */
package com.lantaza.s1;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

final class EcosystemPageView extends ScrollView {
    /**
     * Host callbacks: isLive is read while building the sensor card and again on every
     * refreshLive, and onOpenSecondary is the only navigation this page triggers.
     */
    interface Listener {
        boolean isLive();
        void onOpenSecondary(SecondaryPage page);
    }

    private final Listener listener;
    private final boolean ringFeaturesEnabled;

    /** 胎压行右侧状态字，随遥测刷新；离线显示“未连接”。 */
    private TextView tyreStateView;

    /** 内置 TPMS 的 secondary 第二行（详情），随 OBD 包刷新。 */
    private TextView tyreDetailView;

    EcosystemPageView(Context context, Listener listener, boolean ringFeaturesEnabled) {
        super(context);
        this.listener = listener;
        this.ringFeaturesEnabled = ringFeaturesEnabled;
        // Stretches the single child to at least the viewport height when the cards are shorter
        // than the screen.
        setFillViewport(true);
        setBackground(GlassUi.aurora(context));
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);

        LinearLayout root = GlassUi.vertical(context);
        root.setPadding(
                GlassUi.dp(context, 16),
                GlassUi.dp(context, 18),
                GlassUi.dp(context, 16),
                GlassUi.dp(context, 24)
        );
        // ScrollView takes one direct child, so every card goes into root; its wrap-content height
        // lets it grow past the screen and scroll.
        addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        root.addView(GlassUi.pageHeader(context, "ECOSYSTEM", "生态"));
        root.addView(SecondaryUi.body(context, "投屏 · 外接传感器"));
        root.addView(castCard(context), SecondaryUi.rowParams(context));
        root.addView(sensorSection(context), SecondaryUi.rowParams(context));
        root.addView(noteCard(context), SecondaryUi.rowParams(context));
    }

    private LinearLayout castCard(Context context) {
        LinearLayout wrap = GlassUi.vertical(context);
        wrap.addView(SecondaryUi.sectionHeader(context, "数据投屏", "未接入"), matchWrap());
        LinearLayout card = SecondaryUi.card(context);
        LinearLayout row = GlassUi.horizontal(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(GlassUi.iconBlock(context, R.drawable.ic_ic_cast));
        LinearLayout body = GlassUi.vertical(context);
        body.addView(GlassUi.text(context, "把仪表投到更大的屏", 14.5f, GlassUi.TEXT), matchWrap());
        body.addView(GlassUi.text(context, "车机 / 平板 / 副屏，同一份布局", 11f, GlassUi.T3), matchWrap());
        LinearLayout.LayoutParams bodyP = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        bodyP.leftMargin = GlassUi.dp(context, 10);
        row.addView(body, bodyP);
        row.addView(SecondaryUi.badge(context, "未接入", 0), wrapWrap());
        card.addView(row, matchWrap());
        card.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context));

        LayoutModel active = new LayoutStore(context).active();
        String layoutName = active == null ? "自动生成" : active.name;
        card.addView(SecondaryUi.keyValueRow(context, "当前布局", layoutName, false), matchWrap());
        card.addView(SecondaryUi.keyValueRow(context, "目标屏幕", "未确定（无投屏通道）", false), matchWrap());
        card.addView(SecondaryUi.note(context, "投屏需要固件侧开放外部屏通道，当前尚未接入。"), matchWrap());
        wrap.addView(card, topMargin(context, 8));
        return wrap;
    }

    private LinearLayout sensorSection(Context context) {
        LinearLayout wrap = GlassUi.vertical(context);
        wrap.addView(SecondaryUi.sectionHeader(
                context, "外接传感器", ringFeaturesEnabled ? "戒指 + 胎压" : "仅胎压随车"), matchWrap());
        LinearLayout card = SecondaryUi.card(context);
        // Liveness is sampled once for the initial badge text and level; after that, refreshLive
        // keeps the state text current.
        boolean live = listener.isLive();

        // 1) 智能戒指
        if (ringFeaturesEnabled) {
            // Only this branch binds a tap that opens the ring page; the disabled variant below is
            // display-only with a level-0 badge.
            LinearLayout ringRow = SecondaryUi.iconBadgeRow(context, R.drawable.ic_ic_ring, "智能戒指",
                    "心率 / 血氧 / 压力 · BLE", "已支持", 1, null);
            SecondaryUi.bindCardRow(context, ringRow, new Runnable() {
                @Override public void run() {
                    listener.onOpenSecondary(SecondaryPage.RING);
                }
            });
            card.addView(ringRow, matchWrap());
        } else {
            card.addView(SecondaryUi.iconBadgeRow(context, R.drawable.ic_ic_ring, "智能戒指",
                    "心率 / 血氧 / 压力 · BLE", "本包不含", 0, null), matchWrap());
        }
        card.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context));

        // 2) 内置 TPMS（随 OBD 接入）
        final TextView[] stateOut = new TextView[1];
        final TextView[] detailOut = new TextView[1];
        card.addView(SecondaryUi.iconBadgeRow(context, R.drawable.ic_ic_tpms, "胎压 TPMS",
                "四轮胎压 / 温度 · 走 OBD 通道",
                live ? "随车数据" : "未连接",
                live ? 1 : 0,
                stateOut, detailOut), matchWrap());
        // These fields stay null if the slots were not filled, which is why refreshLive and
        // updateTyres return early on null.
        tyreStateView = stateOut[0];
        tyreDetailView = detailOut[0];
        card.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context));

        // 3) 外接 25Hz GPS（不支持配对）
        card.addView(SecondaryUi.iconBadgeRow(context, R.drawable.ic_ic_gps, "25Hz GPS",
                "高频定位 · 圈速与轨迹", "不支持配对", 0, null), matchWrap());
        wrap.addView(card, topMargin(context, 8));
        return wrap;
    }

    /** 随 OBD 遥测刷新胎压行状态字：在线 = 随车数据，离线 = 未连接。 */
    void refreshLive() {
        if (tyreStateView == null) return;
        boolean live = listener.isLive();
        tyreStateView.setText(live ? "随车数据" : "未连接");
        tyreStateView.setTextColor(live ? GlassUi.OK : GlassUi.T3);
    }

    /** 解析四轮胎压 bar 填入次行；无胎压（离线 / 帧未带）时保留默认枚举话术。 */
    void updateTyres(TelemetrySnapshot snapshot) {
        if (tyreDetailView == null) return;
        String summary = tyreSummary(snapshot);
        // A null summary restores the subtitle the row was built with, so a frame without
        // pressures replaces previously shown values.
        tyreDetailView.setText(summary == null ? "四轮胎压 / 温度 · 走 OBD 通道" : summary);
    }

    /**
     * Lists the wheels in FL, FR, RL, RR order; for example, FL 2.3, FR null, RL 0.0 and RR 2.5
     * give "2.3 / -- / -- / 2.5" between the prefix and "bar". The result is null for a null
     * snapshot or when no wheel has a positive reading.
     */
    private static String tyreSummary(TelemetrySnapshot snapshot) {
        if (snapshot == null) return null;
        Double[] tyres = {
                snapshot.tyrePressureFlBar,
                snapshot.tyrePressureFrBar,
                snapshot.tyrePressureRlBar,
                snapshot.tyrePressureRrBar
        };
        StringBuilder sb = new StringBuilder();
        boolean any = false;
        for (int i = 0; i < tyres.length; i++) {
            Double v = tyres[i];
            // Every iteration appends something, so the buffer is non-empty after the first wheel
            // and the separator goes before each later entry only.
            if (sb.length() > 0) sb.append(" / ");
            if (v != null && !(v <= 0.0)) {
                // Locale.US keeps a dot as the decimal separator whatever the device locale, with
                // one decimal place.
                sb.append(String.format(Locale.US, "%.1f", v));
                any = true;
            } else {
                sb.append("--");
            }
        }
        return any ? "四轮 " + sb + " bar" : null;
    }

    private LinearLayout noteCard(Context context) {
        LinearLayout card = SecondaryUi.card(context);
        card.addView(GlassUi.text(context, "生态 ≠ 仪表", 13f, GlassUi.TEXT), matchWrap());
        // The closing clause switches with ringFeaturesEnabled so the note matches the ring row's
        // badge.
        card.addView(SecondaryUi.note(context,
                "仪表看「这台车现在怎么样」，生态看「还能接什么设备」。目前只有胎压随 OBD 进来"
                        + (ringFeaturesEnabled ? "，戒指需要你主动配对。" : "，戒指不在这个包里。")), matchWrap());
        return card;
    }

    private static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static LinearLayout.LayoutParams wrapWrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Each call builds new params from matchWrap, so no two views share one LayoutParams instance.
     */
    private static LinearLayout.LayoutParams topMargin(Context c, int dp) {
        LinearLayout.LayoutParams p = matchWrap();
        p.topMargin = GlassUi.dp(c, dp);
        return p;
    }
}
