/*
 * Runs a lap timer on a scrolling page. The user starts GPS updates, then taps build while
 * driving, which places a timing line from the last two fixes. Each later fix goes to a LapEngine,
 * whose events become on-screen notices and saved laps. Location callbacks, the 100 ms ticker and
 * every view update run on the main looper, so the fields are shared without locking. Tracking
 * must be on, and two valid moving fixes must exist, before a line can be built. Only finished
 * laps are written to SharedPreferences; the line, the engine and the samples live in memory.
 */
package com.lantaza.s1;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 圈速页：GPS 精确定位驱动的自建计时线。
 *
 * 计时状态只在内存里；只有每圈成绩落盘。
 */
final class LapPage extends ScrollView {
    /**
     * Host callbacks. hasLocationPermission is checked before tracking or building starts, and
     * onRequestLocation is called whenever that check fails.
     */
    interface Listener {
        boolean hasLocationPermission();

        void onRequestLocation();
    }

    /**
     * Minimum speed, in km/h, of the newest fix when a line is built; it is compared against
     * speedKph().
     */
    private static final double BUILD_LINE_MIN_SPEED_KPH = 10;
    /**
     * Largest accuracy value, in metres, that the newest fix may report when a line is built.
     */
    private static final double BUILD_LINE_MAX_ACCURACY = 20;
    /**
     * SharedPreferences file that holds the saved laps under the key "laps".
     */
    private static final String PREFS = "sr.laps";
    private static final long UI_TICK_MS = 100;

    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView stateView;
    private final TextView currentView;
    private final TextView statsView;
    private final Button startButton;
    private final Button buildButton;
    private final TextView noticeView;
    private final LinearLayout historyList;

    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * True only after requestLocationUpdates succeeded, and until stopTracking runs.
     */
    private boolean tracking;

    /**
     * gate and engine are created together in buildLine and are never cleared, so stopping
     * tracking keeps the line and its in-memory laps.
     */
    private TrackGate gate;
    private LapEngine engine;
    /**
     * The two most recent fixes, newest in lastSample; buildLine derives the line's position and
     * heading from this pair.
     */
    private LocationSample lastSample;
    private LocationSample previousSample;
    /**
     * Message that refreshState puts back into noticeView. Text set directly on noticeView only
     * lasts until the next refreshState call, for example at the next GPS fix.
     */
    private String lastNotice = "";

    /**
     * Redraws the running lap time and reposts itself, so it repeats every UI_TICK_MS until a
     * detach removes it.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            refreshCurrent();
            handler.postDelayed(this, UI_TICK_MS);
        }
    };

    LapPage(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        setFillViewport(true);
        setBackground(GlassUi.aurora(context));
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);

        LinearLayout page = GlassUi.vertical(context);
        page.setPadding(GlassUi.dp(context, 16), GlassUi.dp(context, 14),
                GlassUi.dp(context, 16), GlassUi.dp(context, 24));
        addView(page, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        page.addView(GlassUi.pageHeader(context, "CIRCUIT", "圈速"));
        TextView lead = SecondaryUi.body(context, "GPS 过线计时 · 自建计时线");
        lead.setPadding(0, GlassUi.dp(context, 6), 0, 0);
        page.addView(lead, GlassUi.matchWrap());

        page.addView(SecondaryUi.sectionHeader(context, "计时", "GPS 自动过线"), top(14));
        LinearLayout timerCard = SecondaryUi.card(context);
        stateView = GlassUi.heading(context, "未建计时线", 15);
        timerCard.addView(stateView, GlassUi.matchWrap());
        currentView = GlassUi.heading(context, "--:--.--", 34);
        currentView.setPadding(0, GlassUi.dp(context, 8), 0, 0);
        timerCard.addView(currentView, GlassUi.matchWrap());
        statsView = SecondaryUi.body(context, "圈数 0 · 最快 --:--.--");
        statsView.setPadding(0, GlassUi.dp(context, 4), 0, 0);
        timerCard.addView(statsView, GlassUi.matchWrap());
        page.addView(timerCard, top(8));

        buildButton = GlassUi.filledButton(context, "点一下建线（车要在动）");
        buildButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildLine();
            }
        });
        page.addView(buildButton, button(10));

        startButton = GlassUi.ghostButton(context, "开始接收定位");
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTracking();
            }
        });
        page.addView(startButton, button(8));

        noticeView = SecondaryUi.body(context, "");
        noticeView.setPadding(0, GlassUi.dp(context, 10), 0, 0);
        page.addView(noticeView, GlassUi.matchWrap());

        page.addView(SecondaryUi.sectionHeader(context, "怎么用", null), top(16));
        LinearLayout howCard = SecondaryUi.card(context);
        TextView how = SecondaryUi.body(context,
                "开车经过起点时点一下「建线」，之后每次通过这条线算一圈。"
                        + "反向通过、里程明显不够一圈都不会记成绩；"
                        + "定位中断的圈不计入最快圈。");
        howCard.addView(how, GlassUi.matchWrap());
        page.addView(howCard, top(8));

        page.addView(SecondaryUi.sectionHeader(context, "本节成绩", "只存结果，不存轨迹"), top(16));
        historyList = GlassUi.vertical(context);
        page.addView(historyList, top(8));

        refreshState();
        refreshHistory();
        handler.postDelayed(ticker, UI_TICK_MS);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attached again after a detach: the loop resumes; removing first keeps it single.
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, UI_TICK_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The ticker is removed and GPS updates are stopped, so a detached page neither redraws
        // nor keeps receiving location.
        handler.removeCallbacks(ticker);
        stopTracking();
        super.onDetachedFromWindow();
    }

    /**
     * A tap stops tracking if it is running; otherwise it starts tracking only when the host
     * reports location permission.
     */
    private void toggleTracking() {
        if (tracking) {
            stopTracking();
            refreshState();
            return;
        }
        if (!listener.hasLocationPermission()) {
            noticeView.setText("缺少定位权限：圈速需要「使用期间」的精确定位");
            listener.onRequestLocation();
            return;
        }
        startTracking();
    }

    /**
     * locationManager is stored before the provider check. If GPS is disabled, the method returns
     * with tracking still false and listener still null, so stopTracking has nothing to remove.
     */
    private void startTracking() {
        LocationManager manager = (LocationManager) getContext()
                .getSystemService(Context.LOCATION_SERVICE);
        locationManager = manager;
        if (manager == null || !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            noticeView.setText("GPS 未开启：去系统设置打开定位后再试");
            return;
        }
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                ingest(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
                noticeView.setText("GPS 已开启");
            }

            @Override
            public void onProviderDisabled(String provider) {
                noticeView.setText("GPS 被关闭，计时暂停接收");
            }
        };
        try {
            // Asks for fixes at most about once a second, with no minimum distance, and delivered
            // on the main looper, so ingest runs on the UI thread.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f,
                    locationListener, Looper.getMainLooper());
            tracking = true;
            startButton.setText("停止接收定位");
            lastNotice = "正在接收 GPS（关掉这个页面就停）";
        } catch (SecurityException e) {
            lastNotice = "定位权限被拒，无法开始";
        }
        refreshState();
    }

    /**
     * The samples are cleared so that, after a restart, a line can only be built from two fresh
     * fixes. The gate and engine stay untouched.
     */
    private void stopTracking() {
        if (locationManager != null && locationListener != null) {
            try {
                locationManager.removeUpdates(locationListener);
            } catch (SecurityException ignored) {
            }
        }
        locationManager = null;
        locationListener = null;
        previousSample = null;
        lastSample = null;
        tracking = false;
        startButton.setText("开始接收定位");
    }

    private void ingest(Location location) {
        if (location == null) {
            return;
        }
        // The wall-clock time is used instead of the fix time, so lap timing and refreshCurrent's
        // elapsedMs share one clock. Missing accuracy, speed or bearing is passed as -1.0.
        LocationSample sample = new LocationSample(
                new GeoMath.GeoPoint(location.getLatitude(), location.getLongitude()),
                System.currentTimeMillis(),
                location.hasAccuracy() ? location.getAccuracy() : -1.0,
                location.hasSpeed() ? location.getSpeed() : -1.0,
                location.hasBearing() ? location.getBearing() : -1.0);
        previousSample = lastSample;
        lastSample = sample;
        if (engine != null) {
            // One fix can yield several events. Each event overwrites lastNotice, so the last
            // event's message is the one shown.
            for (LapEngine.Event event : engine.accept(sample)) {
                switch (event.kind) {
                    case LAP_COMPLETED:
                        lastNotice = "第 " + event.lap.index + " 圈 " + event.lap.display()
                                + (event.lap.degraded ? " · 含定位断档" : "")
                                + " · " + Math.round(event.lap.distanceMeters) + " m";
                        // A finished lap is saved before the history is redrawn, so the new row
                        // appears at the top right away.
                        saveLap(event.lap);
                        refreshHistory();
                        break;
                    case LAP_STARTED:
                        lastNotice = "已过线，开始计时";
                        break;
                    case REJECTED:
                        lastNotice = explain(event.reason);
                        break;
                    default:
                        break;
                }
            }
        }
        refreshState();
    }

    /**
     * Turns an engine rejection into a notice. Reasons without a case here give an empty notice.
     */
    private static String explain(LapEngine.RejectReason reason) {
        switch (reason) {
            case TOO_SOON:
                return "过线被拒：距上一圈太近（15 s 内），可能在门口挪车";
            case TOO_SHORT:
                return "过线被拒：这一圈里程不足 150 m，计时已重新起算";
            case BACKWARDS:
                return "过线被拒：方向相反（走反或倒车），已忽略";
            default:
                return "";
        }
    }

    /**
     * Checks run in this order: permission, tracking, two valid fixes, speed, accuracy, then
     * distance between the fixes. The first failure shows a message and builds nothing. For
     * example, a newest fix at 8 km/h stops at the speed check, with a message naming 8 and 10.
     */
    private void buildLine() {
        if (!listener.hasLocationPermission()) {
            noticeView.setText("缺少定位权限：建线也需要定位");
            listener.onRequestLocation();
            return;
        }
        // When tracking is off, this first tap only starts it. The direct notice set afterwards
        // overrides the one that startTracking's refreshState just showed.
        if (!tracking) {
            startTracking();
            noticeView.setText("已开始接收定位；开车走起来后再点一次建线");
            return;
        }
        LocationSample a = previousSample;
        LocationSample b = lastSample;
        if (a == null || b == null || !a.isValid() || !b.isValid()) {
            noticeView.setText("还没有两个有效定位点，等几秒再建线");
            return;
        }
        Double speed = b.speedKph();
        if (speed == null || speed < BUILD_LINE_MIN_SPEED_KPH) {
            noticeView.setText(String.format(Locale.US,
                    "建线需要行驶中取点：当前速度 %s km/h，低于 %.0f km/h",
                    speed == null ? "未知" : String.format(Locale.US, "%.0f", speed),
                    BUILD_LINE_MIN_SPEED_KPH));
            return;
        }
        if (b.accuracy > BUILD_LINE_MAX_ACCURACY) {
            noticeView.setText(String.format(Locale.US,
                    "建线需要精度 ≤%.0f m：当前 %s m",
                    BUILD_LINE_MAX_ACCURACY, String.format(Locale.US, "%.0f", b.accuracy)));
            return;
        }
        // The heading comes from these two points, so fixes closer than 3 m apart are refused.
        double movement = GeoMath.distance(a.point, b.point);
        if (movement < 3) {
            noticeView.setText("两个采样太近（" + Math.round(movement) + " m），开快一点再建线");
            return;
        }
        double heading = GeoMath.bearing(a.point, b.point);
        // The line is centred on the newer fix and oriented along the travel direction from a to
        // b. Building again replaces both gate and engine, which drops the in-memory laps but not
        // the saved ones.
        gate = new TrackGate(b.point, heading, 15, 75);
        engine = new LapEngine(gate, new LapEngine.Config());
        lastNotice = String.format(Locale.US,
                "计时线已建：方向 %.0f°，线宽 ±15 m。下一次正向过线开始计时",
                heading);
        refreshState();
    }

    /**
     * Picks one of three states. With no gate, the page asks for a line. While the engine is past
     * WAITING, the page shows the lap in progress and disables building so the line cannot move
     * mid-lap. Otherwise it waits for the first crossing.
     */
    private void refreshState() {
        if (gate == null) {
            stateView.setText("未建计时线");
            buildButton.setEnabled(true);
            startButton.setText(tracking ? "停止接收定位" : "开始接收定位");
        } else if (engine != null && engine.phase() != LapEngine.Phase.WAITING) {
            // The lap in progress is numbered one more than the laps already completed.
            stateView.setText("计时中 · 第 " + (engine.laps().size() + 1) + " 圈");
            buildButton.setEnabled(false);
        } else {
            stateView.setText("已建线 · 等待第一次过线");
            buildButton.setEnabled(true);
        }
        int count = engine == null ? 0 : engine.laps().size();
        LapEngine.Lap best = engine == null ? null : engine.bestLap();
        String stats = "圈数 " + count + " · 最快 "
                + (best == null ? "--:--.--" : best.display());
        if (engine != null && !engine.laps().isEmpty()) {
            LapEngine.Lap last = engine.laps().get(engine.laps().size() - 1);
            stats += " · 上圈 " + last.display();
        }
        statsView.setText(stats);
        noticeView.setText(lastNotice);
        refreshCurrent();
        if (engine == null || gate == null) {
            currentView.setText("--:--.--");
        }
    }

    /** 10 Hz 刷新：当前圈实时耗时。 */
    private void refreshCurrent() {
        if (engine == null) {
            currentView.setText("--:--.--");
            return;
        }
        Long ms = engine.elapsedMs(System.currentTimeMillis());
        if (ms == null) {
            currentView.setText("--:--.--");
            return;
        }
        // Worked example: ms = 83456 gives hundredths = round(8345.6) = 8346. The minutes are 8346
        // / 6000 = 1, the seconds are 2346 / 100 = 23, and the hundredths are 46, so the text is
        // "01:23.46".
        long hundredths = Math.round(ms / 10.0);
        currentView.setText(String.format(Locale.US, "%02d:%02d.%02d",
                hundredths / 6000, (hundredths % 6000) / 100, hundredths % 100));
    }

    /** 每行一圈："durationMs,distanceM,maxSpeedKph,degraded,epochMs"，最多存 20 圈。 */
    private void saveLap(LapEngine.Lap lap) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String old = prefs.getString("laps", "");
        String entry = lap.durationMs + "," + Math.round(lap.distanceMeters) + ","
                + (lap.maxSpeedKph == null ? "-" : String.format(Locale.US, "%.1f", lap.maxSpeedKph))
                + "," + (lap.degraded ? "1" : "0") + "," + System.currentTimeMillis();
        // Keeps newest first. The new entry is followed by at most 19 earlier non-empty lines, so
        // the stored list never exceeds 20 laps and the oldest ones drop off.
        List<String> lines = new ArrayList<>();
        lines.add(entry);
        int kept = 0;
        for (String line : old.split("\n")) {
            if (line.length() != 0) {
                lines.add(line);
                if (++kept >= 19) {
                    break;
                }
            }
        }
        prefs.edit().putString("laps", String.join("\n", lines)).apply();
    }

    private void refreshHistory() {
        Context context = getContext();
        historyList.removeAllViews();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String raw = prefs.getString("laps", "");
        int shown = 0;
        // Lines are stored newest first, so the first 10 well-formed rows are the 10 most recent
        // laps. Rows with fewer than 5 comma fields are skipped and do not count toward the 10.
        for (String line : raw.split("\n")) {
            if (line.length() == 0) {
                continue;
            }
            String[] parts = line.split(",");
            if (parts.length < 5) {
                continue;
            }
            shown++;
            // A Lap is built from the stored duration and degraded flag only so that display() can
            // produce the time text. Distance and top speed are read straight from the row text
            // instead.
            LapEngine.Lap lap = new LapEngine.Lap(0, Long.parseLong(parts[0]), 0L,
                    0.0, null, "1".equals(parts[3]));
            String detail = parts[1] + " m"
                    + ("-".equals(parts[2]) ? "" : " · 最高 " + parts[2] + " km/h")
                    + ("1".equals(parts[3]) ? " · 含断档" : "");
            historyList.addView(SecondaryUi.entryRow(context, lap.display(), detail, true, null),
                    SecondaryUi.rowParams(context));
            if (shown >= 10) {
                break;
            }
        }
        if (shown == 0) {
            historyList.addView(SecondaryUi.body(context, "还没有成绩。建线后完成第一圈就会出现。"),
                    SecondaryUi.rowParams(context));
        }
    }

    /**
     * Called by the host after a permission change. It only writes a notice when permission is
     * still missing, and that notice lasts until the next refreshState.
     */
    void refreshPermissionState() {
        if (!listener.hasLocationPermission()) {
            noticeView.setText("缺少定位权限：圈速不可用（不会用模拟数据代替）");
        }
    }

    private LinearLayout.LayoutParams top(int dp) {
        LinearLayout.LayoutParams params = GlassUi.matchWrap();
        params.topMargin = GlassUi.dp(getContext(), dp);
        return params;
    }

    /**
     * Full-width button params with a fixed 46 dp height and the given top margin.
     */
    private LinearLayout.LayoutParams button(int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, GlassUi.dp(getContext(), 46));
        params.topMargin = GlassUi.dp(getContext(), topDp);
        return params;
    }

    private static String permissionName() {
        return Manifest.permission.ACCESS_FINE_LOCATION;
    }
}
