/*
 * Builds a scrolling page that shows and controls a sound engine: a status card with a start/stop
 * button, a reading card with rpm, ignition rate and a bar meter, a pitch-source toggle with a
 * volume slider, a preview button and a profile library grouped by family. The constructor builds
 * every view once and ends with refresh(), which copies engine state (running, preview, state
 * text, route, reading, follow mode, active profile) into those views. refresh() runs after each
 * user action and on a 120 ms ticker. A separate 60 ms ticker pushes the engine's level history
 * into the meter. Both tickers run only while the page is attached to a window. Badge colours and
 * follow-cell styles are cached, so their drawables are rebuilt only when their level or mode
 * changes.
 */
package com.lantaza.s1;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 声浪页 -- 引擎声状态与输出路由、跟随读数与电平表、音调来源与音量，
 * 以及按家族分组的音色库。
 */
final class SoundPage extends ScrollView {
    /**
     * Period of refreshTick in milliseconds; each tick re-reads all engine fields into the views.
     */
    private static final int REFRESH_MS = 120;
    /**
     * The meter ticks twice as often as the full refresh (60 vs 120 ms), so the bars move more
     * smoothly than the text readouts.
     */
    private static final int METER_MS = 60;
    private final SoundEngine engine;
    /**
     * Both tickers and every click handler run on the main looper, so all view updates here happen
     * on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Filled by profileRow() while library() builds the rows; refresh() walks it to move the
     * "current" highlight.
     */
    private final List<ProfileRow> rows = new ArrayList<ProfileRow>();

    private TextView stateValue;
    private TextView stateBadge;
    private TextView routeBadge;
    private TextView routeValue;
    private TextView routeNote;
    private TextView errorNote;
    private TextView followBadge;
    private TextView rpmValue;
    private TextView hzValue;
    private TextView readingNote;
    private TextView volumeValue;
    private LevelMeter meter;
    private SeekBar volumeBar;
    private Button toggleButton;
    private Button previewButton;

    // 转速 / 车速 两格，选中项高亮。
    private LinearLayout followRpmCell;
    private LinearLayout followSpeedCell;
    private TextView followRpmLabel;
    private TextView followSpeedLabel;
    private TextView followHint;

    // refresh() runs on the refresh ticker (~120ms). A few cells flip visual
    // state only on transitions, so we keep their last-drawn level and skip
    // rebuilding the same Drawable / colour every tick. Indices: 0 state
    // badge, 1 route badge, 2 reading badge; -1 = not yet decided.
    private final int[] lastBadgeLevel = { -1, -1, -1 };
    /**
     * Starts at -1, so the first refresh() sees a mode change and styles both follow cells, which
     * have no background until then.
     */
    private int lastFollowMode = -1; // 0 = car speed, 1 = engine rpm

    /**
     * Reschedules itself after each refresh, so the loop continues until onDetachedFromWindow
     * removes it.
     */
    private final Runnable refreshTick = new Runnable() {
        @Override public void run() { refresh(); main.postDelayed(this, REFRESH_MS); }
    };
    /**
     * Hands engine.levelHistory to the meter by reference and reposts every METER_MS; the meter
     * redraws on each call.
     */
    private final Runnable meterTick = new Runnable() {
        @Override public void run() { if (meter != null) meter.setLevels(engine.levelHistory); main.postDelayed(this, METER_MS); }
    };

    /**
     * refresh() reads stateValue, toggleButton, previewButton and the other view fields without
     * null checks, so the card builders that assign them must run before the final refresh() call.
     */
    SoundPage(Context context, SoundEngine engine) {
        super(context);
        this.engine = engine;
        setFillViewport(true);
        setBackground(GlassUi.aurora(context));
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);

        LinearLayout root = GlassUi.vertical(context);
        root.setPadding(GlassUi.dp(context, 16), GlassUi.dp(context, 14), GlassUi.dp(context, 16), GlassUi.dp(context, 24));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; with setFillViewport(true) the column is
        // stretched to at least the viewport height.
        addView(root, new ViewGroup.LayoutParams(-1, -2));

        root.addView(GlassUi.pageHeader(context, "SOUND", "声浪"));
        TextView lead = SecondaryUi.body(context, "转速驱动 · 蓝牙输出到车里音响");
        lead.setPadding(0, GlassUi.dp(context, 6), 0, 0);
        root.addView(lead, GlassUi.matchWrap());

        // 引擎声 -- 状态 / 输出路由 + 开关。
        LinearLayout engineCard = engineCard(context);
        root.addView(engineCard, top(context, 14));
        toggleButton = GlassUi.filledButton(context, "开始");
        toggleButton.setOnClickListener(new OnClickListener() {
            // Refreshing right after toggle() flips the button label and badges at once instead of
            // up to 120 ms later on the next tick.
            @Override public void onClick(View v) { engine.toggle(); refresh(); }
        });
        root.addView(toggleButton, button(context, 10));

        // 跟随 -- 转速 / 点火频率读数 + 电平表 + 说明。
        LinearLayout readingCard = readingCard(context);
        root.addView(readingCard, top(context, 16));

        // 音调来源 (转速 / 车速) + 音量。
        LinearLayout rpmCard = controlsCard(context);
        root.addView(rpmCard, top(context, 16));

        previewButton = GlassUi.ghostButton(context, "试听这套音色");
        previewButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { engine.togglePreview(); refresh(); }
        });
        root.addView(previewButton, button(context, 12));
        TextView previewLead =
                SecondaryUi.note(context, "试听在 2600–4400 转之间来回扫，用的是固定转速，不读你的车。");
        previewLead.setPadding(0, GlassUi.dp(context, 6), 0, 0);
        root.addView(previewLead, GlassUi.matchWrap());

        LinearLayout library = library(context);
        root.addView(library, top(context, 16));

        root.addView(
                SecondaryUi.note(context, "蓝牙立体声本身有 0.2–0.3 秒延迟：音调跟着转速走，但耳朵听到的比表盘慢一点。"),
                top(context, 16));
        root.addView(
                SecondaryUi.note(context, "音量以仍能听清车外声音与车内提示音为准。"),
                top(context, 8));

        // First paint from current engine state; the tickers start only once the view is attached.
        refresh();
    }

    /**
     * Builds the status card and assigns stateBadge, stateValue, routeValue, routeBadge, routeNote
     * and errorNote. The subtitle takes the profile name once here; refresh() does not change it.
     */
    private LinearLayout engineCard(Context context) {
        LinearLayout card = GlassUi.vertical(context);
        LinearLayout header = GlassUi.horizontal(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(
                SecondaryUi.sectionHeader(context, "引擎声", engine.profile().name),
                new LinearLayout.LayoutParams(0, -2, 1f));
        // The badge starts with SecondaryUi's styling; lastBadgeLevel[0] is -1, so the first
        // applyBadge call always replaces its background and text colour.
        stateBadge = SecondaryUi.badge(context, "未开启", 0);
        header.addView(stateBadge, GlassUi.wrapWrap());
        card.addView(header, GlassUi.matchWrap());

        LinearLayout body = SecondaryUi.card(context);
        stateValue = SecondaryUi.body(context, "未开启");
        body.addView(stateValue, GlassUi.matchWrap());
        routeValue = SecondaryUi.body(context, "手机扬声器");
        routeValue.setPadding(0, GlassUi.dp(context, 6), 0, 0);
        body.addView(routeValue, GlassUi.matchWrap());
        LinearLayout routeRow = GlassUi.horizontal(context);
        routeRow.setPadding(0, GlassUi.dp(context, 5), 0, 0);
        routeBadge = SecondaryUi.badge(context, "手机", 2);
        routeRow.addView(routeBadge, GlassUi.wrapWrap());
        body.addView(routeRow, GlassUi.matchWrap());
        routeNote = SecondaryUi.note(context, "");
        routeNote.setPadding(0, GlassUi.dp(context, 6), 0, 0);
        body.addView(routeNote, GlassUi.matchWrap());
        // Stays hidden until refresh() finds a non-empty engine.lastError.
        errorNote = SecondaryUi.badge(context, "", 2);
        errorNote.setVisibility(View.GONE);
        LinearLayout errorRow = GlassUi.horizontal(context);
        errorRow.setPadding(0, GlassUi.dp(context, 8), 0, 0);
        errorRow.addView(errorNote, GlassUi.wrapWrap());
        body.addView(errorRow, GlassUi.matchWrap());
        card.addView(body, top(context, 8));
        return card;
    }

    /**
     * Builds the reading card: two equal-weight value cells, the level meter and a note. It
     * assigns followBadge, rpmValue, hzValue, meter and readingNote.
     */
    private LinearLayout readingCard(Context context) {
        LinearLayout card = GlassUi.vertical(context);
        LinearLayout header = GlassUi.horizontal(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(
                SecondaryUi.sectionHeader(context, "跟随", null),
                new LinearLayout.LayoutParams(0, -2, 1f));
        followBadge = SecondaryUi.badge(context, "无数据", 0);
        header.addView(followBadge, GlassUi.wrapWrap());
        card.addView(header, GlassUi.matchWrap());

        LinearLayout body = SecondaryUi.card(context);
        // Rev + ignition-rate cells side by side.
        LinearLayout cells = GlassUi.horizontal(context);
        cells.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout rpmCell = GlassUi.vertical(context);
        rpmCell.addView(SecondaryUi.sectionLabel(context, "转速"), GlassUi.matchWrap());
        // "--" matches what refresh() shows whenever the engine is stopped or reports no positive
        // rpm.
        rpmValue = GlassUi.text(context, "--", 22, GlassUi.TEXT);
        rpmValue.setTypeface(GlassUi.digitalFont(context), Typeface.BOLD);
        rpmCell.addView(rpmValue, GlassUi.matchWrap());
        cells.addView(rpmCell, new LinearLayout.LayoutParams(0, -2, 1f));
        LinearLayout hzCell = GlassUi.vertical(context);
        hzCell.addView(SecondaryUi.sectionLabel(context, "点火频率"), GlassUi.matchWrap());
        hzValue = GlassUi.text(context, "--", 22, GlassUi.TEXT);
        hzValue.setTypeface(GlassUi.digitalFont(context), Typeface.BOLD);
        hzCell.addView(hzValue, GlassUi.matchWrap());
        cells.addView(hzCell, new LinearLayout.LayoutParams(0, -2, 1f));
        body.addView(cells, GlassUi.matchWrap());

        meter = new LevelMeter(context);
        // The meter is a fixed 34 dp tall. onDraw reserves 8 dp, leaving roughly 26 dp of bar
        // travel.
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-1, GlassUi.dp(context, 34));
        mp.topMargin = GlassUi.dp(context, 10);
        body.addView(meter, mp);

        readingNote = SecondaryUi.note(context, "");
        readingNote.setPadding(0, GlassUi.dp(context, 8), 0, 0);
        body.addView(readingNote, GlassUi.matchWrap());
        card.addView(body, top(context, 8));
        return card;
    }

    // 转速 / 车速 两格并排，点选其一；下方是音量读数 + slider。
    private LinearLayout controlsCard(Context context) {
        LinearLayout card = GlassUi.vertical(context);
        card.addView(
                SecondaryUi.sectionHeader(context, "音调来源", "没有转速时用哪一路"),
                GlassUi.matchWrap());

        LinearLayout body = SecondaryUi.card(context);
        LinearLayout pair = GlassUi.horizontal(context);
        followRpmCell = new LinearLayout(context);
        configureFollowCell(followRpmCell, "转速");
        // getChildAt(0) relies on configureFollowCell adding the title label as the cell's first
        // child.
        followRpmLabel = (TextView) followRpmCell.getChildAt(0);
        followRpmCell.setOnClickListener(new OnClickListener() {
            // After the mode changes, refresh() sees followMode differ from lastFollowMode and
            // restyles both cells and the hint.
            @Override public void onClick(View v) { engine.setFollowRpm(true); refresh(); }
        });
        pair.addView(followRpmCell, new LinearLayout.LayoutParams(0, -2, 1f));

        followSpeedCell = new LinearLayout(context);
        configureFollowCell(followSpeedCell, "车速");
        followSpeedLabel = (TextView) followSpeedCell.getChildAt(0);
        followSpeedCell.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { engine.setFollowRpm(false); refresh(); }
        });
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, -2, 1f);
        sp.leftMargin = GlassUi.dp(context, 8);
        pair.addView(followSpeedCell, sp);
        body.addView(pair, GlassUi.matchWrap());
        TextView hint = SecondaryUi.note(context, "直接用发动机转速");
        hint.setPadding(0, GlassUi.dp(context, 7), 0, 0);
        body.addView(hint, GlassUi.matchWrap());
        followHint = hint;

        body.addView(SecondaryUi.divider(context), top(context, 10));
        LinearLayout volumeHeader = GlassUi.horizontal(context);
        volumeHeader.setGravity(Gravity.CENTER_VERTICAL);
        volumeHeader.setPadding(0, GlassUi.dp(context, 8), 0, 0);
        volumeHeader.addView(SecondaryUi.sectionLabel(context, "音量"),
                new LinearLayout.LayoutParams(0, -2, 1f));
        // Placeholder text, overwritten a few lines below with the slider's actual progress.
        volumeValue = GlassUi.text(context, "62%", 11, GlassUi.T3);
        volumeHeader.addView(volumeValue, GlassUi.wrapWrap());
        body.addView(volumeHeader, GlassUi.matchWrap());
        volumeBar = new SeekBar(context);
        volumeBar.setMax(100);
        // Maps engine volume to a 0–100 slider by rounding, e.g. 0.625 → 62.5 → 63. SeekBar clamps
        // values outside 0..max.
        volumeBar.setProgress((int) Math.round(engine.volume() * 100.0));
        volumeValue.setText(volumeBar.getProgress() + "%");
        volumeBar.setPadding(0, GlassUi.dp(context, 4), 0, 0);
        volumeBar.setProgressTintList(ColorStateList.valueOf(GlassUi.SPARK));
        volumeBar.setThumbTintList(ColorStateList.valueOf(GlassUi.SPARK));
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                volumeValue.setText(value + "%");
                // Only user drags reach the engine; value 37 becomes 0.37. Programmatic progress
                // changes update the label only.
                if (fromUser) engine.setVolume(value / 100.0);
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { }
        });
        body.addView(volumeBar, GlassUi.matchWrap());
        TextView volumeHint = SecondaryUi.note(context, "手机音量与车机音量是两级，两边都要开。");
        volumeHint.setPadding(0, GlassUi.dp(context, 4), 0, 0);
        body.addView(volumeHint, GlassUi.matchWrap());
        card.addView(body, top(context, 8));
        return card;
    }

    /**
     * Sets layout and padding and adds the label; the selected/unselected background comes later
     * from applyFollowStyle.
     */
    private void configureFollowCell(LinearLayout cell, String title) {
        Context context = getContext();
        cell.setOrientation(LinearLayout.HORIZONTAL);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(GlassUi.dp(context, 10), GlassUi.dp(context, 9), GlassUi.dp(context, 10), GlassUi.dp(context, 9));
        TextView label = GlassUi.text(context, title, 13, GlassUi.T3);
        cell.addView(label, GlassUi.wrapWrap());
    }

    /**
     * Walks family indices up to FAMILY_TITLES.length. Families whose inFamily() array is empty
     * are skipped, so they get no header. rows is cleared first so a rebuild does not leave stale
     * entries for refresh().
     */
    private LinearLayout library(Context context) {
        LinearLayout root = GlassUi.vertical(context);
        rows.clear();
        int families = SoundProfile.FAMILY_TITLES.length;
        for (int f = 0; f < families; f++) {
            final SoundProfile[] profiles = SoundProfile.inFamily(f);
            if (profiles.length == 0) continue;
            LinearLayout section = GlassUi.vertical(context);
            section.addView(
                    SecondaryUi.sectionHeader(context, SoundProfile.FAMILY_TITLES[f], SoundProfile.FAMILY_DETAILS[f]),
                    GlassUi.matchWrap());
            LinearLayout box = SecondaryUi.card(context);
            box.setPadding(0, GlassUi.dp(context, 2), 0, GlassUi.dp(context, 2));
            for (int i = 0; i < profiles.length; i++) {
                // Dividers go only between rows, so a family of n profiles gets n-1 dividers.
                if (i > 0) box.addView(SecondaryUi.divider(context), SecondaryUi.dividerParams(context));
                final SoundProfile profile = profiles[i];
                box.addView(profileRow(context, profile), GlassUi.matchWrap());
            }
            section.addView(box, top(context, 8));
            LinearLayout.LayoutParams sp = GlassUi.matchWrap();
            // Uses the number of sections already added, not f, so the first non-empty family gets
            // 0 margin even when earlier families were skipped. Example: family 0 empty, family 1
            // present → family 1 gets 0 dp, family 2 gets 16 dp.
            sp.topMargin = GlassUi.dp(context, root.getChildCount() == 0 ? 0 : 16);
            root.addView(section, sp);
        }
        return root;
    }

    private LinearLayout profileRow(Context context, final SoundProfile profile) {
        LinearLayout row = GlassUi.horizontal(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(GlassUi.dp(context, 12), GlassUi.dp(context, 11), GlassUi.dp(context, 12), GlassUi.dp(context, 11));

        LinearLayout text = GlassUi.vertical(context);
        TextView nameView = GlassUi.text(context, profile.name, 13, GlassUi.TEXT);
        nameView.setTypeface(Typeface.DEFAULT_BOLD);
        text.addView(nameView, GlassUi.matchWrap());
        TextView spec = GlassUi.text(context, profile.spec, 11, GlassUi.MUTED);
        spec.setPadding(0, GlassUi.dp(context, 2), 0, 0);
        text.addView(spec, GlassUi.matchWrap());
        TextView blurb = GlassUi.text(context, profile.blurb, 11, GlassUi.T3);
        blurb.setPadding(0, GlassUi.dp(context, 1), 0, 0);
        text.addView(blurb, GlassUi.matchWrap());
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView check = GlassUi.text(context, "当前", 10.5f, GlassUi.SPARK);
        check.setVisibility(View.GONE);
        row.addView(check, GlassUi.wrapWrap());
        // The tap action selects this profile and refreshes immediately, so the "当前" marker moves
        // without waiting for the ticker.
        SecondaryUi.bindCardRow(context, row, new Runnable() {
            @Override public void run() { engine.selectProfile(profile); refresh(); }
        });
        // The id is what refresh() compares against engine.profile().id; the name view and check
        // view are the parts it recolours and shows.
        rows.add(new ProfileRow(profile.id, nameView, check));
        return row;
    }

    /**
     * Removing before posting keeps a second attach from starting a second copy of each loop,
     * which would double the update rate.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        main.removeCallbacks(refreshTick);
        main.removeCallbacks(meterTick);
        main.post(refreshTick);
        main.post(meterTick);
    }

    /**
     * Stops both loops so a detached page no longer polls the engine or invalidates the meter.
     */
    @Override protected void onDetachedFromWindow() {
        main.removeCallbacks(refreshTick);
        main.removeCallbacks(meterTick);
        super.onDetachedFromWindow();
    }

    private void refresh() {
        boolean running = engine.isRunning();
        // A preview flag is ignored while the engine is not running, so a stopped engine always
        // shows "未开启" and the normal button labels.
        boolean previewing = running && engine.isPreviewing();
        // Precedence: stopped → "未开启"; running and previewing → "试听中"; otherwise the engine's own
        // stateText, which levelFor then maps to a badge colour.
        String state = running ? (previewing ? "试听中" : engine.stateText) : "未开启";
        stateValue.setText(state);
        applyBadge(0, stateBadge, state, levelFor(state));
        toggleButton.setText(running ? "停止" : "开始");
        previewButton.setText(previewing ? "结束试听" : "试听这套音色");

        String route = engine.routeLabel == null ? "手机扬声器" : engine.routeLabel;
        routeValue.setText("输出 · " + route);
        // Car stereo uses level 1 (OK colour); phone output uses level 2 (warning colour).
        applyBadge(1, routeBadge, engine.routeIsCarStereo ? "车里音响" : "手机", engine.routeIsCarStereo ? 1 : 2);
        String note = engine.routeNote;
        routeNote.setText(note == null ? "" : note);
        // An empty or null note is hidden, so its top padding does not leave a blank gap.
        routeNote.setVisibility(note == null || note.length() == 0 ? View.GONE : View.VISIBLE);
        String error = engine.lastError;
        errorNote.setVisibility(error == null || error.length() == 0 ? View.GONE : View.VISIBLE);
        // Text is set only for a non-null error; a null error just hides the badge, which keeps
        // its previous text.
        if (error != null) errorNote.setText(error);

        boolean hasReading = engine.readingLive;
        boolean derived = engine.readingDerived;
        // Preview wins over live data, then live data is labelled derived ("推算") or from the car
        // ("实车"). Badge levels are 2, 1 and 0 respectively.
        String status = previewing ? "试听"
                : hasReading ? (derived ? "推算" : "实车") : "无数据";
        applyBadge(2, followBadge, status, previewing ? 2 : (hasReading ? 1 : 0));
        // Readouts need both a running engine and rpm above zero; otherwise both show "--", even
        // if readingHz is non-zero. "%.0f" rounds, e.g. 3456.7 → "3457". Locale.US keeps plain
        // ASCII digits.
        boolean audible = running && engine.readingRpm > 0;
        rpmValue.setText(audible ? String.format(Locale.US, "%.0f", engine.readingRpm) : "--");
        hzValue.setText(audible ? String.format(Locale.US, "%.0f", engine.readingHz) : "--");
        String reading = engine.readingNote;
        readingNote.setText(reading == null ? "" : reading);
        readingNote.setVisibility(reading == null || reading.length() == 0 ? View.GONE : View.VISIBLE);

        // 跟随模式：两格中选中的一格高亮。
        boolean followRpm = engine.followRpm();
        if (followHint != null) {
            followHint.setText(followRpm ? "直接用发动机转速" : "没有转速时按车速换算");
        }
        // 只在模式切换时重新着色两格。
        int followMode = followRpm ? 1 : 0;
        // applyFollowStyle builds new drawables, so both cells are restyled only on the tick where
        // the mode actually changes.
        if (followMode != lastFollowMode) {
            lastFollowMode = followMode;
            applyFollowStyle(followRpmCell, followRpmLabel, followRpm);
            applyFollowStyle(followSpeedCell, followSpeedLabel, !followRpm);
        }

        // Every row is reset on each tick. Rows whose id equals the active id get the SPARK title
        // and visible marker, and all others revert.
        String activeId = engine.profile().id;
        for (ProfileRow row : rows) {
            boolean active = row.id.equals(activeId);
            row.title.setTextColor(active ? GlassUi.SPARK : GlassUi.TEXT);
            row.check.setVisibility(active ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps state text to a badge level by prefix: "发声…" → 1; "试听…", "等转速…" or "打不开…" → 2; anything
     * else → 0. The "试听中" set by refresh() therefore lands on level 2.
     */
    private static int levelFor(String state) {
        return state.startsWith("发声") ? 1
                : (state.startsWith("试听") || state.startsWith("等转速") || state.startsWith("打不开")) ? 2 : 0;
    }

    /**
     * Level 2 → WARN, 1 → OK, and any other value → T3.
     */
    private static int colorFor(int level) {
        return level == 2 ? GlassUi.WARN : (level == 1 ? GlassUi.OK : GlassUi.T3);
    }

    private Drawable badgeBackground(int level) {
        int color = colorFor(level);
        // Alpha 36 of 255 (about 14%) gives a faint tint of the same colour that is used for the
        // badge text.
        int fill = Color.argb(36, Color.red(color), Color.green(color), Color.blue(color));
        return GlassUi.rounded(getContext(), fill, 0, 99);
    }

    /**
     * The text is written on every call. The background and colour are rebuilt only when the level
     * for this cache slot (0 state, 1 route, 2 reading) changes.
     */
    private void applyBadge(int index, TextView badge, String text, int level) {
        if (badge == null) return;
        badge.setText(text);
        if (lastBadgeLevel[index] == level) return;
        lastBadgeLevel[index] = level;
        badge.setBackground(badgeBackground(level));
        badge.setTextColor(colorFor(level));
    }

    // 选中 = ACCENT_SOFT 底 + SPARK 描边与字; 未选 = 透明底 + BORDER 描边 + T3 字.
    private void applyFollowStyle(LinearLayout cell, TextView label, boolean selected) {
        if (cell == null || label == null) return;
        Context context = getContext();
        if (selected) {
            cell.setBackground(GlassUi.rounded(context, GlassUi.ACCENT_SOFT, GlassUi.SPARK, 1));
            label.setTextColor(GlassUi.SPARK);
        } else {
            cell.setBackground(GlassUi.rounded(context, Color.TRANSPARENT, GlassUi.BORDER, 1));
            label.setTextColor(GlassUi.T3);
        }
    }

    /**
     * Full-width, wrap-height params with the given top margin in dp; used for most stacked cards
     * and notes.
     */
    private LinearLayout.LayoutParams top(Context context, int dp) {
        LinearLayout.LayoutParams p = GlassUi.matchWrap();
        p.topMargin = GlassUi.dp(context, dp);
        return p;
    }

    private LinearLayout.LayoutParams button(Context context, int topDp) {
        // Full-width button params with a fixed 46 dp height and the given top margin.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, GlassUi.dp(context, 46));
        p.topMargin = GlassUi.dp(context, topDp);
        return p;
    }

    /**
     * Draws one rounded bar per entry of levels, spread evenly across the width and standing on a
     * 1 dp baseline 2 dp above the bottom edge.
     */
    private static final class LevelMeter extends View {
        private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float[] levels = new float[0];

        LevelMeter(Context context) {
            super(context);
            barPaint.setColor(GlassUi.SPARK);
            basePaint.setColor(GlassUi.BORDER);
            basePaint.setStrokeWidth(GlassUi.dp(context, 1));
        }

        /**
         * Keeps the array passed in and schedules a redraw; the 60 ms meterTick calls this.
         */
        void setLevels(float[] levels) { this.levels = levels; invalidate(); }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            // Skips drawing before layout has given the view a size.
            if (width <= 0 || height <= 0) return;
            float baseline = height - GlassUi.dp(getContext(), 2);
            canvas.drawLine(0, baseline, width, baseline, basePaint);
            if (levels == null || levels.length == 0) return;
            boolean quiet = true;
            // The meter counts as quiet only if every entry is below 0.01. All bars are then drawn
            // at 0.04 in the border colour as a flat idle strip.
            for (float level : levels) if (level >= 0.01f) { quiet = false; break; }
            barPaint.setColor(quiet ? GlassUi.BORDER : GlassUi.SPARK);
            float columns = levels.length;
            // Example: a width of 300 px and 20 levels give 15 px columns. Each bar is at least 2
            // dp wide or 58% of its column (8.7 px), centred in the column.
            float columnWidth = width / columns;
            float barWidth = Math.max(GlassUi.dp(getContext(), 2), columnWidth * 0.58f);
            for (int i = 0; i < levels.length; i++) {
                float value = quiet ? 0.04f : levels[i];
                // Bar height scales with the height less 8 dp. With a 34 dp view, a value of 0.5
                // gives a 13 dp bar rising from the baseline.
                float barHeight = value * (height - GlassUi.dp(getContext(), 8));
                float left = i * columnWidth + (columnWidth - barWidth) / 2f;
                float top = baseline - barHeight;
                float right = left + barWidth;
                float bottom = baseline;
                // A corner radius of half the bar width gives each bar rounded, pill-shaped ends.
                canvas.drawRoundRect(left, top, right, bottom, barWidth / 2f, barWidth / 2f, barPaint);
            }
        }
    }

    /**
     * Links a library row's profile id to the two views that refresh() restyles when the active
     * profile changes.
     */
    private static final class ProfileRow {
        final String id;
        final TextView title;
        final TextView check;
        ProfileRow(String id, TextView title, TextView check) {
            this.id = id;
            this.title = title;
            this.check = check;
        }
    }
}
