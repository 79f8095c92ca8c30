/*
 * Provider callbacks are re-posted to the main handler, so most state here is read and changed on
 * the UI thread, while a single-thread io executor does the network and outbox work. A heart-rate
 * or vital reading becomes a sample numbered by sessionStore, is stored in local history, shown,
 * queued for the device by forward and sent by drain, and counted toward a running strategy
 * execution. The heart rate and the vitals share the sensor: evaluateVitals does nothing while
 * measuring is true, and setMeasuring(false) calls it again. While a session exists it chooses the
 * target device, pollStrategy repeats every 10 s, and detach keeps the ring connected.
 */
package com.lantaza.s1;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Joins the ring provider to the 指环监测 page and the 指环连接 settings: scan, model, connect,
 * heart rate, history, SpO2 and stress, activity and sleep, the forwarding of samples to the
 * device through the outbox, and the background session that RingMonitoringService keeps in the
 * foreground. One per process, so a background session outlives the activity; pages attach and
 * detach. Provider callbacks may come on SDK threads and are posted to the UI thread.
 */
final class RingMonitor implements RingHeartRateProvider.Listener, RingPageView.Listener,
        RingPageView.VitalMonitoringListener, RingPageView.BackgroundMonitoringListener,
        RingConnectionSettingsView.Listener, RingConnectionSettingsView.StrategyListener {
    private static final String PREFS = "sr.ring";
    private static final String KEY_MODEL = "model";
    /**
     * Cycle order for onCycleRingModel; after the last entry it wraps to the first, and a model
     * not found here counts as index 0 and moves to "hk01".
     */
    private static final String[] MODELS = {"unknown", "hk01", "hk02", "hk03", "hk06", "hk18"};
    @SuppressLint("StaticFieldLeak") // holds the application context only
    private static RingMonitor instance;

    private final Context app;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so outbox writes, sends, strategy fetches and acknowledgements run one at a
     * time in the order they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final SharedPreferences prefs;
    private final RingHeartRateProvider provider;
    private final RingHeartRateHistoryStore heartStore;
    private final RingVitalHistoryStore vitalStore;
    private final RingActivitySleepStore activityStore;
    private final RingMonitoringSessionStore sessionStore;
    private final RingMonitoringOutbox outbox;
    private final RingMonitoringUploadTransport transport = new RingMonitoringUploadTransport();
    private final WearableMeasurementStrategyClient strategyClient = new WearableMeasurementStrategyClient();
    private final WearableMeasurementStrategyAckStore ackStore;
    /**
     * The strategy command being carried out, or null; finishExecution clears it once every
     * required metric has a sample.
     */
    private WearableMeasurementStrategy.Execution execution;
    /**
     * The metrics racing rotates through; null outside a racing execution, which makes racingVital
     * return and resumeRacing only cancel.
     */
    private WearableMeasurementStrategy.Metrics racingMetrics;
    /**
     * Turn counter that alternates oxygen and stress in racingVital.
     */
    private int racingTurn;
    /**
     * Interval-monitor state for each vital type; a type with no entry has never been started and
     * is skipped by evaluateVitals.
     */
    private final Map<WearableVitalSample.Type, VitalMonitoringPolicy.State> vitalStates =
            new EnumMap<>(WearableVitalSample.Type.class);

    private RingPageView page;
    private RingConnectionSettingsView settings;
    private Runnable openSettings;
    private String model;
    private boolean scanning;
    /**
     * The device being connected; the READY callback promotes it to connected, and lost clears
     * both.
     */
    private RingHeartRateProvider.RingDevice pending;
    private RingHeartRateProvider.RingDevice connected;
    private String stateText = "未连接";
    private boolean racing;
    private boolean measuring;
    private RingMonitoringPolicy.MeasurementPlan plan = RingMonitoringPolicy.MeasurementPlan.SINGLE;
    private RingMonitoringPolicy.AlertState alert = new RingMonitoringPolicy.AlertState();
    /**
     * Time of the last valid heart-rate reading or start result; noSignalCheck measures the quiet
     * time from it.
     */
    private long lastSignalAt;
    private RingHeartRateHistory.Range heartRange = RingHeartRateHistory.Range.RECENT;
    private RingActivitySleepHistory.Range daysRange = RingActivitySleepHistory.Range.DAY;
    private WearableVitalSample.Type activeVital;
    private RingMonitoringSession session;
    private String forwardStatus = "正在转发到仪表";
    private boolean draining;

    /**
     * The singleton is rebuilt if the application context differs, so there is one per process;
     * synchronized for callers on any thread.
     */
    static synchronized RingMonitor get(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) instance = new RingMonitor(app);
        return instance;
    }

    /**
     * The provider is created with this as its listener before the model is read, and its scan
     * family then follows the model. A saved session is only loaded here; sampling for it starts
     * when the service calls resume.
     */
    private RingMonitor(Context app) {
        this.app = app;
        prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        provider = RingHeartRateProviderFactory.create(app, this);
        heartStore = new RingHeartRateHistoryStore(app);
        vitalStore = new RingVitalHistoryStore(app);
        activityStore = new RingActivitySleepStore(app);
        sessionStore = new RingMonitoringSessionStore(app);
        outbox = new RingMonitoringOutbox(app);
        ackStore = new WearableMeasurementStrategyAckStore(app);
        model = RingModelPreference.resolve(app.getPackageName(), prefs.getString(KEY_MODEL, null));
        provider.setScanFamily(RingScanPolicy.sdkFamilyFor(model));
        session = sessionStore.load();
    }

    /** Attaches freshly built pages and pushes the current state into them. */
    void attach(RingPageView page, RingConnectionSettingsView settings, Runnable openSettings) {
        // A null argument keeps the page, settings or opener attached earlier, so a caller can
        // refresh just one of them.
        if (page != null) {
            this.page = page;
            page.setListener(this);
            page.setVitalMonitoringListener(this);
            page.setBackgroundMonitoringListener(this);
        }
        if (settings != null) {
            this.settings = settings;
            settings.setListener(this);
            settings.setStrategyListener(this);
        }
        if (openSettings != null) this.openSettings = openSettings;
        applyModel();
        showConnection();
        if (page != null) {
            page.setMode(racing ? "赛车模式" : "常规模式");
            page.setMeasurement(measuring);
            // The third argument tells the page whether the app has a device id to forward to.
            page.setBridgeState(null, null, !MainActivity.deviceId(app).isEmpty());
            showHistory();
            for (WearableVitalSample.Type type : WearableVitalSample.Type.values()) showVitalHistory(type);
            showActivitySleep();
            page.setBackgroundMonitoringState(session != null, session != null ? "后台监测中" : "未开启");
            refreshPowerProtection();
        }
    }

    /** A scan stops when the app leaves the screen. */
    void pause() {
        if (scanning) stopScan("已停止扫描");
    }

    /** Called when the activity goes: pages are dropped, and the ring stays only for a session. */
    void detach() {
        page = null;
        settings = null;
        openSettings = null;
        pause();
        // Without a session the ring is disconnected; with one it stays connected for
        // RingMonitoringService.
        if (session == null && connected != null) onDisconnectRing();
    }

    // ---- provider callbacks (any thread) -----------------------------------

    @Override
    public void onScanDevice(RingHeartRateProvider.RingDevice device) {
        ui.post(() -> {
            // Runs on the UI thread; with the model "unknown" only devices RingScanPolicy accepts
            // automatically are listed.
            if ("unknown".equals(model) && !RingScanPolicy.isAutomaticCandidate(device)) return;
            if (settings != null) settings.upsertDevice(device);
        });
    }

    @Override
    public void onConnectionState(int state, String message) {
        ui.post(() -> {
            // Every state message replaces the shown text, whatever the state.
            stateText = message;
            if (state == RingHeartRateProvider.STATE_READY) {
                // A ready state promotes the pending device; with no pending device connected
                // stays as it was.
                if (pending != null) connected = pending;
                if (settings != null) settings.setOperationInFlight(false, null);
                // A connection to the session's ring, with ids compared ignoring case, restarts
                // background sampling; this is how resume completes once the connect finishes.
                if (session != null && connected != null && connected.id.equalsIgnoreCase(session.ring.id)) {
                    startBackgroundSampling();
                }
            } else if (RingHeartRateProvider.isTerminalConnectionState(state)) {
                // Terminal states clear connection, pending vital and measurement state through
                // lost.
                lost();
            }
            showConnection();
        });
    }

    @Override
    public void onHeartRate(RingHeartRateProvider.HeartRateReading reading) {
        ui.post(() -> heartRate(reading));
    }

    @Override
    public void onVital(RingHeartRateProvider.VitalReading reading) {
        ui.post(() -> vital(reading));
    }

    @Override
    public void onActivity(RingHeartRateProvider.ActivityReading r) {
        ui.post(() -> {
            // A record its constructor rejects is dropped and the page is not refreshed.
            try {
                activityStore.addActivity(new RingActivitySleepHistory.ActivityRecord(r.dayStartMs, r.steps,
                        r.calories, r.durationMinutes, ringId(), HeartRateSample.sourceFor(r.sdkFamily, r.platform),
                        r.sdkFamily.apiValue, r.platform, r.model));
            } catch (IllegalArgumentException ignored) {
                return;
            }
            showActivitySleep();
        });
    }

    @Override
    public void onSleep(RingHeartRateProvider.SleepReading r) {
        ui.post(() -> {
            try {
                activityStore.addSleep(new RingActivitySleepHistory.SleepRecord(r.dayStartMs, r.totalMinutes,
                        r.deepMinutes, r.lightMinutes, r.remMinutes, r.awakeMinutes, ringId(),
                        HeartRateSample.sourceFor(r.sdkFamily, r.platform), r.sdkFamily.apiValue, r.platform, r.model));
            } catch (IllegalArgumentException ignored) {
                return;
            }
            showActivitySleep();
        });
    }

    private void heartRate(RingHeartRateProvider.HeartRateReading r) {
        HeartRateSample sample;
        try {
            // While a measurement runs, the sample carries the plan's forwarded mode instead of
            // the mode the provider reported; a reading the constructor rejects returns before
            // anything is stored or sent.
            sample = new HeartRateSample(r.bpm, sessionStore.nextSequence(RingMonitoringOutbox.KIND_HEART_RATE),
                    r.sampleTimeMs, HeartRateSample.sourceFor(r.sdkFamily, r.platform),
                    measuring ? plan.forwardedMode : r.mode, ringId(), r.sdkFamily.apiValue, r.platform, r.model);
        } catch (IllegalArgumentException invalid) {
            return;
        }
        // Only valid readings move lastSignalAt, which keeps noSignalCheck from restarting a
        // working measurement.
        lastSignalAt = System.currentTimeMillis();
        heartStore.addAll(Collections.singletonList(new RingHeartRateHistory.Record(sample)));
        showHistory();
        if (page != null) page.setHeartRate(sample.bpm, forwarding(), sample.sampleTimeMs);
        if (plan.supportsAlerts()) {
            // The alert state is fed the bpm and the sample's sequence, and the state it returns
            // replaces the held one.
            RingMonitoringPolicy.AlertResult result =
                    RingMonitoringPolicy.updateAlert(alert, true, sample.bpm, 1L, sample.sequence);
            alert = result.state;
            if (page != null) page.setHeartRateAlert(result);
        }
        forward(RingMonitoringOutbox.KIND_HEART_RATE, sample.toJson());
        // Each reading counts toward the running command; finishExecution acknowledges it once all
        // requested metrics have a sample.
        if (execution != null) {
            execution.recordHeartRate();
            finishExecution();
        }
        // A single measurement ends with its reading; an interval plan takes the next one later.
        if (measuring && !plan.usesContinuousProviderMeasurement()) {
            // The provider is stopped without a callback and measuring is cleared at once, which
            // also lets evaluateVitals run due vitals.
            provider.stopHeartRate(null);
            setMeasuring(false);
            if (plan.usesIntervalScheduler() && session != null) {
                // The next reading waits the session interval, converted from minutes; 5 minutes
                // gives 300,000 ms.
                ui.postDelayed(nextInterval, session.monitorIntervalMinutes * 60_000L);
            }
        }
    }

    private void vital(RingHeartRateProvider.VitalReading r) {
        WearableVitalSample sample;
        try {
            sample = new WearableVitalSample(r.type, r.value, sessionStore.nextSequence(r.type.apiValue),
                    r.sampleTimeMs, HeartRateSample.sourceFor(r.sdkFamily, r.platform), r.mode, ringId(),
                    r.sdkFamily.apiValue, r.platform, r.model);
        } catch (IllegalArgumentException invalid) {
            return;
        }
        // A vital the constructor rejects returns before this, so an invalid value leaves the
        // attempt and its timeout running.
        vitalStore.add(new RingVitalHistory.Record(sample));
        // Cancelling here stops vitalTimeout from reporting a timeout for a reading that did
        // arrive.
        ui.removeCallbacks(vitalTimeout);
        activeVital = null;
        VitalMonitoringPolicy.State state = vitalStates.get(r.type);
        // Marks the attempt finished in the interval state so the policy can schedule the next
        // one.
        if (state != null) vitalStates.put(r.type, VitalMonitoringPolicy.finishAttempt(state, System.currentTimeMillis()));
        if (page != null) {
            page.setVital(r.type, sample.value, forwarding(), sample.sampleTimeMs);
            page.setVitalOperationInFlight(false, null);
        }
        showVitalHistory(r.type);
        // In racing this restarts the heart rate the vital paused and queues the next turn;
        // otherwise it only cancels a pending turn.
        resumeRacing();
        forward(r.type.apiValue, sample.toJson());
        if (execution != null) {
            execution.recordVital(r.type);
            finishExecution();
        }
        // Runs last so the updated states decide when the next vital is due.
        evaluateVitals();
    }

    // ---- settings ------------------------------------------------------------

    @Override
    public void onToggleRingScan() {
        if (scanning) {
            stopScan("已停止扫描");
            return;
        }
        // A new scan clears the device list, then starts at segment 1.
        if (settings != null) settings.clearDevices();
        scanSegment(1);
    }

    /** Each provider scans one segment; the scan runs RingScanPolicy.SEGMENT_COUNT of them. */
    private void scanSegment(int segment) {
        try {
            // A start failure ends the scan with the error message as the shown state.
            provider.startScan();
        } catch (Exception error) {
            stopScan(error.getMessage());
            return;
        }
        scanning = true;
        stateText = "正在扫描（" + segment + "/" + RingScanPolicy.SEGMENT_COUNT + "）";
        showConnection();
        // Kept in scanStep so stopScan can cancel it; it checks scanning again because a stop may
        // have come first. Segments run from 1 to SEGMENT_COUNT, each SEGMENT_DURATION_SECONDS
        // long, and the last ends the scan.
        ui.postDelayed(scanStep = () -> {
            if (!scanning) return;
            if (segment < RingScanPolicy.SEGMENT_COUNT) scanSegment(segment + 1);
            else stopScan("扫描完成");
        }, RingScanPolicy.SEGMENT_DURATION_SECONDS * 1000L);
    }

    private Runnable scanStep;

    private void stopScan(String text) {
        // Cancels a pending step before stopping the provider, so no later segment restarts the
        // scan.
        if (scanStep != null) ui.removeCallbacks(scanStep);
        provider.stopScan();
        scanning = false;
        stateText = text;
        showConnection();
    }

    @Override
    public void onCycleRingModel() {
        int index = 0;
        // The last match wins; with distinct entries that is the only match.
        for (int i = 0; i < MODELS.length; i++) if (MODELS[i].equals(model)) index = i;
        model = MODELS[(index + 1) % MODELS.length];
        // Saved so the constructor restores it on the next start, and the provider's scan family
        // follows right away.
        prefs.edit().putString(KEY_MODEL, model).apply();
        provider.setScanFamily(RingScanPolicy.sdkFamilyFor(model));
        applyModel();
    }

    @Override
    public void onSelectRingDevice(RingHeartRateProvider.RingDevice device) {
        // A running scan is stopped before connecting.
        pause();
        if (settings != null) settings.setOperationInFlight(true, "正在连接 " + device.name);
        // Set before connect so the READY callback can promote it; a throw clears it and shows the
        // error.
        pending = device;
        try {
            provider.connect(device);
        } catch (Exception error) {
            pending = null;
            stateText = error.getMessage();
            if (settings != null) settings.setOperationInFlight(false, null);
            showConnection();
        }
    }

    @Override
    public void onRequestMeasurementStrategy(RingConnectionSettingsView.MeasurementStrategy strategy) {
        // The session's device when a session exists, else the app's; with no device id the
        // request fails before any network call.
        String server = targetServer();
        String id = targetDeviceId();
        if (id.isEmpty()) {
            if (settings != null) settings.setStrategyCommandState(RingConnectionSettingsView.CommandState.FAILED, "尚未连接 LANTAZA 仪表");
            return;
        }
        boolean racingWanted = strategy == RingConnectionSettingsView.MeasurementStrategy.RACING;
        // The interval sent is the session's, or RingMonitoringPolicy's default without a session.
        int minutes = session != null ? session.monitorIntervalMinutes : RingMonitoringPolicy.DEFAULT_INTERVAL_MINUTES;
        // The request runs on io; success shows the returned command and polls on the same thread,
        // and failure shows its message in the settings.
        io.execute(() -> {
            try {
                WearableMeasurementStrategy.Command command = strategyClient.update(server, id,
                        MainActivity.deviceAdminKey(app), new JSONObject()
                                .put("profile", racingWanted ? "racing" : "regular")
                                .put("regular_interval_minutes", minutes)
                                .put("requested_metrics", new WearableMeasurementStrategy.Metrics(true, true, true).toJson()));
                ui.post(() -> showStrategy(command));
                pollStrategy();
            } catch (Exception error) {
                ui.post(() -> {
                    if (settings != null) settings.setStrategyCommandState(RingConnectionSettingsView.CommandState.FAILED, error.getMessage());
                });
            }
        });
    }

    /**
     * Posted on the UI handler but hopping to io, so pollStrategy runs off the UI thread.
     */
    private final Runnable strategyPoll = () -> io.execute(this::pollStrategy);

    /**
     * While a session runs, the device may command its measurement strategy: a stored final
     * acknowledgement is sent first, then the command is fetched and a new one is run (io thread).
     */
    private void pollStrategy() {
        // Removing first keeps a single poll chain when a poll starts from acknowledge or a
        // request while another is scheduled.
        ui.removeCallbacks(strategyPoll);
        // Read once so every step of this poll sees the same session even if the UI thread
        // replaces it.
        RingMonitoringSession current = session;
        // With no session, or one without an upload target, the poll ends and does not reschedule.
        if (current == null || !current.hasDeviceUploadTarget()) return;
        try {
            WearableMeasurementStrategyAckStore.Pending pending = ackStore.load();
            if (pending != null) {
                strategyClient.acknowledge(pending.server, pending.deviceId, pending.adminKey, pending.acknowledgement);
                ackStore.clearIfMatches(pending);
            }
            WearableMeasurementStrategy.Command command =
                    strategyClient.fetch(current.server, current.deviceId, current.adminKey);
            ui.post(() -> {
                showStrategy(command);
                // Only a pending command that the current execution does not match is executed, so
                // repeated polls of the same command do not restart it.
                if (command.status == WearableMeasurementStrategy.Status.PENDING
                        && (execution == null || !execution.matches(command))) {
                    execute(command);
                }
            });
        } catch (IOException error) {
            // A network failure shows in the forward status, and polling still reschedules.
            status(error.getMessage());
        }
        // The next poll comes 10 s after this one ends.
        ui.postDelayed(strategyPoll, 10_000L);
    }

    private void showStrategy(WearableMeasurementStrategy.Command command) {
        if (settings == null) return;
        settings.setMeasurementStrategy(command.profile == WearableMeasurementStrategy.Profile.RACING
                ? RingConnectionSettingsView.MeasurementStrategy.RACING : RingConnectionSettingsView.MeasurementStrategy.REGULAR);
        settings.setRegularIntervalMinutes(command.regularIntervalMinutes);
        WearableMeasurementStrategy.Status status = command.status;
        // APPLIED shows as executed, any other terminal status as failed, and the rest as pending.
        settings.setStrategyCommandState(status == WearableMeasurementStrategy.Status.APPLIED
                ? RingConnectionSettingsView.CommandState.EXECUTED : status.isTerminal()
                ? RingConnectionSettingsView.CommandState.FAILED : RingConnectionSettingsView.CommandState.PENDING, command.ackDetail);
    }

    /** Runs a command on the session: its plan and interval, acknowledged as executing. */
    private void execute(WearableMeasurementStrategy.Command command) {
        // Without a session nothing happens; if the ring supports none of the requested metrics,
        // the command is acknowledged as unsupported and nothing changes.
        if (session == null) return;
        WearableMeasurementStrategy.Metrics metrics = WearableMeasurementStrategy.effectiveMetrics(command, session);
        if (!metrics.containsAny()) {
            acknowledge(command, WearableMeasurementStrategy.Status.UNSUPPORTED, "当前指环不支持所请求的测量项目", metrics);
            return;
        }
        setRacing(command.profile == WearableMeasurementStrategy.Profile.RACING);
        // The session is rebuilt with the command's heart plan and interval, keeping ring, target
        // and enabled flags, and saved so a restart resumes with it.
        session = new RingMonitoringSession(session.ring, session.server, session.deviceId, session.adminKey,
                WearableMeasurementStrategy.effectiveHeartPlan(command, session), command.regularIntervalMinutes,
                session.heartRateEnabled, session.bloodOxygenEnabled, session.stressEnabled);
        sessionStore.save(session);
        // The execution is set before the executing acknowledgement, so readings from here on
        // count toward this command.
        execution = new WearableMeasurementStrategy.Execution(command, metrics);
        acknowledge(command, WearableMeasurementStrategy.Status.EXECUTING, "已开始执行", metrics);
        // Interval monitors the command leaves out stop (racing takes its vitals in turn instead);
        // the heart rate restarts on its plan.
        racingMetrics = racing ? metrics : null;
        // Each monitor that is repeating and must stop is toggled, and onToggleVitalMonitoring
        // turns a repeating monitor off.
        for (WearableVitalSample.Type type : WearableVitalSample.Type.values()) {
            boolean wanted = type == WearableVitalSample.Type.BLOOD_OXYGEN ? metrics.bloodOxygen : metrics.stress;
            VitalMonitoringPolicy.State state = vitalStates.get(type);
            if ((racing || !wanted) && state != null && state.repeating) onToggleVitalMonitoring(type);
        }
        // A running measurement is stopped first and the new plan starts from the stop callback,
        // so the provider is not started twice; the session is checked again because it may have
        // ended by then.
        if (measuring) provider.stopHeartRate(error -> ui.post(() -> {
            if (session != null) startHeartRate(session.heartRatePlan);
        }));
        else startHeartRate(session.heartRatePlan);
        // In racing this queues the first vital turn; otherwise it only cancels one.
        resumeRacing();
    }

    /** Racing measures the heart rate continuously and pauses it for each vital in turn. */
    private final Runnable racingVital = new Runnable() {
        @Override
        public void run() {
            // Stops the rotation when the session, the racing metrics or the ring is gone.
            if (session == null || racingMetrics == null || connected == null) return;
            // With both metrics even turns take oxygen and odd turns stress; with one metric every
            // turn takes it. racingTurn only moves when bloodOxygen is true, because && skips the
            // increment otherwise.
            boolean oxygen = racingMetrics.bloodOxygen && (racingTurn++ % 2 == 0 || !racingMetrics.stress);
            WearableVitalSample.Type type = oxygen ? WearableVitalSample.Type.BLOOD_OXYGEN : WearableVitalSample.Type.STRESS;
            // The heart rate stops first to free the sensor; the vital and its timeout start from
            // the stop callback, and the vital's reading, failure or timeout calls resumeRacing to
            // restart the heart rate.
            provider.stopHeartRate(error -> ui.post(() -> {
                setMeasuring(false);
                startVital(type);
                ui.postDelayed(vitalTimeout, VitalMonitoringPolicy.MEASUREMENT_TIMEOUT_MS);
            }));
        }
    };

    private void resumeRacing() {
        // Cancelling first leaves at most one turn queued.
        ui.removeCallbacks(racingVital);
        if (racingMetrics == null || session == null) return;
        if (!measuring) startHeartRate(session.heartRatePlan);
        // The rotation delay depends on how many metrics take turns, and none means no turn is
        // queued.
        int count = (racingMetrics.bloodOxygen ? 1 : 0) + (racingMetrics.stress ? 1 : 0);
        if (count > 0) ui.postDelayed(racingVital, VitalMonitoringPolicy.racingVitalRotationDelayMs(count));
    }

    /** Once every metric the command asked for has a sample, it is acknowledged as applied. */
    private void finishExecution() {
        // Returns until every required metric has a sample; the command is then acknowledged as
        // applied and cleared, so later readings do not acknowledge it again.
        if (!execution.hasAllRequiredSamples() || session == null) return;
        acknowledge(execution.command, WearableMeasurementStrategy.Status.APPLIED, "已按策略采样",
                execution.requiredMetrics);
        execution = null;
    }

    private void acknowledge(WearableMeasurementStrategy.Command command, WearableMeasurementStrategy.Status status,
                             String detail, WearableMeasurementStrategy.Metrics metrics) {
        // Callers have already checked the session is not null; the captured one is what io uses
        // even if the session changes later.
        RingMonitoringSession current = session;
        WearableMeasurementStrategy.Ack ack = new WearableMeasurementStrategy.Ack(command.commandId, status, detail,
                metrics, current.ring.sdkFamily.apiValue, current.ring.model, ringId());
        io.execute(() -> {
            // A final acknowledgement is kept until the device has it, so a restart sends it again.
            if (status.isTerminal()) ackStore.save(current, command, ack);
            // A terminal acknowledgement saved above is cleared only after the send succeeds, so a
            // failed send leaves it for pollStrategy to resend.
            try {
                strategyClient.acknowledge(current.server, current.deviceId, current.adminKey, ack);
                if (status.isTerminal()) ackStore.clearIfMatches(ackStore.load());
            } catch (IOException error) {
                status(error.getMessage());
            }
            // Each acknowledgement is followed by a poll, so the device's updated status is
            // fetched and shown.
            pollStrategy();
        });
    }

    // ---- page ----------------------------------------------------------------

    @Override
    public void onCycleHistoryRange() {
        heartRange = heartRange.next();
        showHistory();
    }

    @Override
    public void onCycleActivitySleepRange() {
        daysRange = daysRange.next();
        showActivitySleep();
    }

    @Override
    public void onToggleRingMode() {
        // Only the plan and the displays change; a running measurement is not restarted.
        setRacing(!racing);
        if (settings != null) settings.setMeasurementStrategy(racing
                ? RingConnectionSettingsView.MeasurementStrategy.RACING : RingConnectionSettingsView.MeasurementStrategy.REGULAR);
    }

    /** Racing measures continuously with alerts; regular mode takes single readings. */
    private void setRacing(boolean value) {
        racing = value;
        // The plan changes even while measuring; the running measurement keeps its provider mode
        // until it is restarted.
        plan = racing ? RingMonitoringPolicy.MeasurementPlan.CONTINUOUS : RingMonitoringPolicy.MeasurementPlan.SINGLE;
        if (page != null) page.setMode(racing ? "赛车模式" : "常规模式");
    }

    @Override
    public void onToggleRingMeasurement() {
        if (measuring) {
            // The stop shows as in progress, and measuring is cleared only once the provider
            // answers, whatever error it reports.
            if (page != null) page.setOperationInFlight(true, "正在停止…");
            provider.stopHeartRate(error -> ui.post(() -> {
                setMeasuring(false);
                if (page != null) page.setOperationInFlight(false, null);
            }));
            return;
        }
        startHeartRate(plan);
    }

    private void startHeartRate(RingMonitoringPolicy.MeasurementPlan using) {
        // measuring becomes true before the provider answers, which keeps evaluateVitals off the
        // sensor; the callback then sets it to whether the start succeeded.
        plan = using;
        measuring = true;
        if (page != null) page.setOperationInFlight(true, "正在测量…");
        // Plans that measure continuously use MONITOR mode, others SINGLE.
        provider.startHeartRate(using.usesContinuousProviderMeasurement()
                ? HeartRateSample.Mode.MONITOR : HeartRateSample.Mode.SINGLE, error -> ui.post(() -> {
            if (page != null) {
                page.setOperationInFlight(false, null);
                if (error != null) page.setHeartRate(null, error.getMessage());
            }
            // Reset on every start result so the no-signal window counts from the start.
            lastSignalAt = System.currentTimeMillis();
            // A failed start clears measuring, which lets due vitals run, and a session retries
            // after 5 s.
            setMeasuring(error == null);
            // A session keeps trying while the sensor is busy with a vital.
            if (error != null && session != null) ui.postDelayed(nextInterval, 5_000L);
        }));
    }

    private final Runnable nextInterval = () -> {
        // Skipped when the session ended, the ring is gone or a measurement already runs.
        if (session != null && connected != null && !measuring) startHeartRate(session.heartRatePlan);
    };

    private void setMeasuring(boolean value) {
        // Ending a measurement hands the sensor to any due vital, and starting a continuous one
        // arms the no-signal check.
        measuring = value;
        if (page != null) page.setMeasurement(value);
        if (!value) evaluateVitals();
        // Always cancelled first, so at most one check is pending.
        ui.removeCallbacks(noSignalCheck);
        if (value && plan.usesContinuousProviderMeasurement()) {
            ui.postDelayed(noSignalCheck, RingSamplingRecoveryPolicy.CONTINUOUS_NO_SIGNAL_RESTART_MS);
        }
    }

    /** Continuous sampling with no valid reading for 30 s is restarted. */
    private final Runnable noSignalCheck = new Runnable() {
        @Override
        public void run() {
            // A stop since scheduling ends the check.
            if (!measuring) return;
            long quiet = System.currentTimeMillis() - lastSignalAt;
            if (quiet < RingSamplingRecoveryPolicy.CONTINUOUS_NO_SIGNAL_RESTART_MS) {
                // After a recent reading it waits only the rest of the window; with a 30,000 ms
                // window and 12,000 ms of quiet it checks again in 18,000 ms.
                ui.postDelayed(this, RingSamplingRecoveryPolicy.CONTINUOUS_NO_SIGNAL_RESTART_MS - quiet);
                return;
            }
            if (page != null) page.setHeartRate(null, RingSamplingRecoveryPolicy.noSignalMessage(plan.title));
            // The same plan restarts once the provider confirms the stop.
            provider.stopHeartRate(error -> ui.post(() -> startHeartRate(plan)));
        }
    };

    @Override
    public void onDisconnectRing() {
        // State is cleared here without waiting for a provider callback, so the page updates at
        // once.
        provider.disconnect();
        stateText = "已断开";
        lost();
        showConnection();
    }

    private void lost() {
        // setMeasuring(false) below also runs evaluateVitals, which cannot start a vital now that
        // connected is null.
        connected = null;
        pending = null;
        activeVital = null;
        ui.removeCallbacks(vitalTimeout);
        setMeasuring(false);
        if (settings != null) settings.setOperationInFlight(false, null);
    }

    @Override
    public void onMeasureVital(WearableVitalSample.Type type) {
        // UNKNOWN when no ring is connected.
        RingHeartRateProvider.SdkFamily family = family();
        if (!VitalMonitoringPolicy.supportsManualMeasurement(family, type)) {
            if (page != null) page.setVital(type, null, VitalMonitoringPolicy.unsupportedMessage(family, type));
            return;
        }
        startVital(type);
        // The timeout runs whether the start succeeds or not; a failure cancels it in startVital's
        // callback.
        ui.postDelayed(vitalTimeout, VitalMonitoringPolicy.MEASUREMENT_TIMEOUT_MS);
    }

    private void startVital(WearableVitalSample.Type type) {
        activeVital = type;
        if (page != null) page.setVitalOperationInFlight(true, "正在测量" + type.title + "…");
        provider.startVital(type, error -> ui.post(() -> {
            // Success is reported through onVital, so this callback only handles a failed start.
            if (error == null) return;
            activeVital = null;
            VitalMonitoringPolicy.State state = vitalStates.get(type);
            if (state != null) vitalStates.put(type, VitalMonitoringPolicy.finishAttempt(state, System.currentTimeMillis()));
            ui.removeCallbacks(vitalTimeout);
            if (page != null) {
                page.setVitalOperationInFlight(false, null);
                page.setVital(type, null, error.getMessage());
            }
            resumeRacing();
        }));
    }

    private final Runnable vitalTimeout = new Runnable() {
        @Override
        public void run() {
            // Does nothing when the attempt already ended, since activeVital is then null.
            WearableVitalSample.Type type = activeVital;
            if (type == null) return;
            activeVital = null;
            provider.stopVital(type, null);
            if (page != null) {
                page.setVitalOperationInFlight(false, null);
                page.setVital(type, null, "测量超时，未取得有效" + type.title);
            }
            resumeRacing();
        }
    };

    @Override
    public void onToggleVitalMonitoring(WearableVitalSample.Type type) {
        VitalMonitoringPolicy.State state = vitalStates.get(type);
        // A repeating monitor toggles off; starting needs a connected ring.
        if (state != null && state.repeating) {
            vitalStates.put(type, VitalMonitoringPolicy.stop(state));
            if (page != null) page.setVitalMonitoringState(type, false, "已停止间隔监测");
            return;
        }
        if (connected == null) {
            if (page != null) page.setVitalMonitoringState(type, false, "请先连接智能指环");
            return;
        }
        startRepeating(type);
        // Evaluated right away so the first shot can start if the sensor is free.
        evaluateVitals();
    }

    private void startRepeating(WearableVitalSample.Type type) {
        // New monitors use VitalMonitoringPolicy's default interval, replacing any earlier state
        // of the type.
        vitalStates.put(type, VitalMonitoringPolicy.startRepeating(family(), type,
                VitalMonitoringPolicy.DEFAULT_INTERVAL_MINUTES, System.currentTimeMillis()));
        if (page != null) page.setVitalMonitoringState(type, true,
                "每 " + VitalMonitoringPolicy.DEFAULT_INTERVAL_MINUTES + " 分钟测量一次");
    }

    private final Runnable vitalCheck = this::evaluateVitals;

    /**
     * Runs the interval monitors: one single shot at a time, each re-checked when it is due. A
     * heart-rate measurement holds the sensor; its end checks again.
     */
    private void evaluateVitals() {
        // Cancelled first so only one check is pending.
        ui.removeCallbacks(vitalCheck);
        // While the heart rate holds the sensor nothing runs or is scheduled; setMeasuring(false)
        // calls this again.
        if (measuring) return;
        long now = System.currentTimeMillis();
        long next = Long.MAX_VALUE;
        for (WearableVitalSample.Type type : WearableVitalSample.Type.values()) {
            VitalMonitoringPolicy.State state = vitalStates.get(type);
            if (state == null) continue;
            // activeVital tells the policy whether another vital is already running.
            VitalMonitoringPolicy.Decision decision = VitalMonitoringPolicy.evaluate(state, activeVital, now);
            vitalStates.put(type, decision.state);
            // Without a ring a due shot is not started, though the returned state is still stored.
            if (decision.action == VitalMonitoringPolicy.Action.START_SINGLE_SHOT && connected != null) {
                startVital(type);
            } else if (decision.action == VitalMonitoringPolicy.Action.MEASUREMENT_TIMED_OUT) {
                // A timed-out shot is stopped on the provider and marked finished so the type can
                // be retried later.
                provider.stopVital(type, null);
                activeVital = null;
                vitalStates.put(type, VitalMonitoringPolicy.finishAttempt(decision.state, now));
                if (page != null) page.setVitalOperationInFlight(false, null);
            } else if (decision.action == VitalMonitoringPolicy.Action.UNSUPPORTED && page != null) {
                page.setVitalMonitoringState(type, false, VitalMonitoringPolicy.unsupportedMessage(family(), type));
            }
            next = Math.min(next, decision.nextCheckAtMs);
        }
        // Waits at least one second: a check due in 200 ms, or already past, waits 1000 ms, and
        // one due in 5 minutes waits 300,000 ms.
        if (next != Long.MAX_VALUE) ui.postDelayed(vitalCheck, Math.max(1000L, next - now));
    }

    @Override
    public void onSyncRingHistory() {
        if (page != null) page.setOperationInFlight(true, "正在同步心率历史…");
        // Readings are stored with the current ring id and out-of-range ones are dropped; whatever
        // arrived is merged even when an error is also reported.
        provider.syncHeartRateHistory((readings, error) -> ui.post(() -> {
            List<RingHeartRateHistory.Record> records = new ArrayList<>();
            if (readings != null) {
                for (RingHeartRateProvider.HeartRateReading r : readings) {
                    try {
                        records.add(new RingHeartRateHistory.Record(r.bpm, r.sampleTimeMs,
                                HeartRateSample.sourceFor(r.sdkFamily, r.platform), ringId()));
                    } catch (IllegalArgumentException ignored) {
                        // A reading out of range is not kept.
                    }
                }
            }
            heartStore.addAll(records);
            showHistory();
            if (page != null) {
                page.setOperationInFlight(false, null);
                if (error != null) page.setHeartRate(null, error.getMessage());
            }
        }));
    }

    @Override
    public void onSyncActivityAndSleep() {
        provider.syncActivityAndSleep(error -> ui.post(() -> {
            // A successful request only means it was sent; the data comes later through onActivity
            // and onSleep.
            if (page != null) page.setActivitySleepStatus(error == null
                    ? "已发送同步请求，等待指环返回活动与睡眠" : error.getMessage(), error != null);
        }));
    }

    @Override
    public void onOpenRingSettings() {
        if (openSettings != null) openSettings.run();
    }

    // ---- background monitoring -------------------------------------------------

    @Override
    public void onRequestBackgroundMonitoring(boolean enable) {
        // Ending the session clears its command state, timers and saved copy, stops any vital or
        // measurement it started, and stops the foreground service.
        if (!enable) {
            session = null;
            execution = null;
            racingMetrics = null;
            ui.removeCallbacks(racingVital);
            sessionStore.clearSession();
            ui.removeCallbacks(strategyPoll);
            ui.removeCallbacks(nextInterval);
            // The measurement the session started stops with it, and so do its timers.
            ui.removeCallbacks(noSignalCheck);
            ui.removeCallbacks(vitalTimeout);
            if (activeVital != null) {
                provider.stopVital(activeVital, null);
                activeVital = null;
                if (page != null) page.setVitalOperationInFlight(false, null);
            }
            // measuring is cleared once the provider answers.
            if (measuring) provider.stopHeartRate(error -> ui.post(() -> setMeasuring(false)));
            RingMonitoringService.stop(app);
            if (page != null) page.setBackgroundMonitoringState(false, "后台监测已关闭");
            return;
        }
        try {
            // The session takes the connected ring and the app's device; the constructor may
            // reject its arguments with IllegalArgumentException, shown on the page. Racing gives
            // a continuous plan, regular mode an interval plan.
            session = new RingMonitoringSession(connected, MainActivity.deviceEndpoint(app), MainActivity.deviceId(app),
                    MainActivity.deviceAdminKey(app), racing
                    ? RingMonitoringPolicy.MeasurementPlan.CONTINUOUS : RingMonitoringPolicy.MeasurementPlan.INTERVAL,
                    RingMonitoringSession.DEFAULT_VITAL_INTERVAL_MINUTES, true, true, true);
        } catch (IllegalArgumentException error) {
            if (page != null) page.setBackgroundMonitoringState(false, error.getMessage());
            return;
        }
        // Saved before the service starts so resume can load it; sampling then starts and polling
        // begins on io.
        sessionStore.save(session);
        RingMonitoringService.start(app);
        startBackgroundSampling();
        io.execute(this::pollStrategy);
    }

    /** Called by the service: reconnects the session's ring when it is not connected. */
    void resume() {
        // After a process restart the session comes from storage.
        if (session == null) session = sessionStore.load();
        if (session == null) return;
        io.execute(this::pollStrategy);
        if (connected != null) {
            startBackgroundSampling();
        } else if (pending == null) {
            pending = session.ring;
            try {
                provider.connect(session.ring);
            } catch (Exception error) {
                pending = null;
                stateText = error.getMessage();
                showConnection();
            }
        }
    }

    boolean backgroundActive() {
        return session != null;
    }

    private void startBackgroundSampling() {
        // Callers set the session first; each wanted vital the ring can repeat and that is not
        // already repeating gets a monitor.
        if (page != null) page.setBackgroundMonitoringState(true, "后台监测中：" + session.heartRatePlan.title);
        for (WearableVitalSample.Type type : WearableVitalSample.Type.values()) {
            boolean wanted = type == WearableVitalSample.Type.BLOOD_OXYGEN ? session.bloodOxygenEnabled : session.stressEnabled;
            VitalMonitoringPolicy.State state = vitalStates.get(type);
            if (wanted && (state == null || !state.repeating)
                    && VitalMonitoringPolicy.supportsRepeatedMeasurement(family(), type)) {
                startRepeating(type);
            }
        }
        // The vitals follow once the heart rate has freed the sensor.
        if (!measuring && session.heartRateEnabled) startHeartRate(session.heartRatePlan);
        else evaluateVitals();
    }

    @Override
    public void onRequestBackgroundPowerProtection() {
        // Asks for this package's exemption; if no activity handles the request, the general
        // battery settings open instead. NEW_TASK is needed because app is the application
        // context.
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + app.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            app.startActivity(intent);
        } catch (RuntimeException unavailable) {
            app.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        // Checked at once, before the user answers; attach checks again when the pages come back.
        refreshPowerProtection();
    }

    void refreshPowerProtection() {
        if (page == null) return;
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // Before API 23 there is no battery optimization to be exempt from, so it counts as
        // exempt.
        boolean exempt = Build.VERSION.SDK_INT < 23
                || (power != null && power.isIgnoringBatteryOptimizations(app.getPackageName()));
        page.setBackgroundPowerProtection(exempt, exempt ? "已允许后台运行" : "系统可能限制后台监测");
    }

    // ---- forwarding --------------------------------------------------------------

    /** Queues a sample for the device and drains the queue in order, off the UI thread. */
    private void forward(String kind, JSONObject payload) {
        String server = targetServer();
        String id = targetDeviceId();
        // Without a session the app's key is used; with no device id or server the sample stays
        // only on the phone.
        String key = session != null ? session.adminKey : MainActivity.deviceAdminKey(app);
        if (id.isEmpty() || server.isEmpty()) return;
        // Taken on the UI thread, so it records when the sample was queued, not when io gets to
        // it.
        long now = System.currentTimeMillis();
        io.execute(() -> {
            outbox.enqueue(kind, server, id, key, payload.toString(), now);
            drain();
        });
    }

    private final Runnable drainLater = () -> io.execute(this::drain);

    private void drain() {
        // Cancels a scheduled drain, since this run will schedule the next one.
        ui.removeCallbacks(drainLater);
        RingMonitoringOutbox.Record record;
        // Runs on io and sends deliverable records one after another, acknowledging each success.
        while ((record = outbox.peekNextDeliverable(System.currentTimeMillis())) != null) {
            try {
                transport.send(record);
                outbox.acknowledge(record.id);
                status("已转发到仪表");
                continue;
            } catch (RingMonitoringUploadTransport.HttpStatusException error) {
                // A stale-sequence rejection is retried at once if recoverSequence moved the head
                // past this record.
                if (error.isStaleSequence() && recoverSequence(record)) continue;
                status(error.getMessage());
            } catch (java.io.IOException error) {
                // An unreachable route is retried at once if the device was found at a new
                // address.
                if (RingMonitoringEndpointRecovery.isRouteUnreachable(error) && retarget(record)) continue;
                status("转发失败，稍后重试：" + error.getMessage());
            }
            // A failure counts one more attempt and stores the next attempt time from
            // RingMonitoringRetryPolicy.
            int attempts = record.failedAttempts + 1;
            outbox.recordFailure(record.id, attempts,
                    RingMonitoringRetryPolicy.nextAttemptAt(System.currentTimeMillis(), attempts));
        }
        // A negative value means nothing is queued; otherwise a wake-up is posted, at once if
        // already due.
        long next = outbox.nextDeliverableAtMs();
        if (next >= 0) {
            ui.postDelayed(drainLater, Math.max(0L, next - System.currentTimeMillis()));
        }
    }

    /** The device holds a newer sequence: drop what it already has and number on from there. */
    private boolean recoverSequence(RingMonitoringOutbox.Record record) {
        // Reads the device's sequence, discards the queued records it already has and advances
        // local numbering; true only when the head is no longer this record, and errors fall back
        // to the normal retry.
        try {
            long sequence = transport.readServerSequence(record);
            outbox.discardStaleForSession(record, sequence);
            sessionStore.advanceSequence(record.kind, sequence);
            RingMonitoringOutbox.Record head = outbox.peekNextDeliverable(System.currentTimeMillis());
            return head == null || head.id != record.id;
        } catch (java.io.IOException | IllegalArgumentException error) {
            return false;
        }
    }

    /** The device moved: find it again and send what waits to its new address. */
    private boolean retarget(RingMonitoringOutbox.Record record) {
        // Moves queued records and any stored acknowledgement to the new endpoint, then updates
        // the session on the UI thread; finding no address or the same one gives false and the
        // normal retry.
        RingMonitoringEndpointRecovery.Result found =
                RingMonitoringEndpointRecovery.rediscover(record.deviceId, record.server);
        if (found == null || found.endpoint.equals(record.server)) return false;
        outbox.retargetPendingForDevice(record.server, record.deviceId, found.endpoint, record.adminKey);
        ackStore.retargetIfForDevice(record.server, record.deviceId, found.endpoint, record.adminKey);
        ui.post(() -> {
            if (session == null) return;
            session = new RingMonitoringSession(session.ring, found.endpoint, session.deviceId, session.adminKey,
                    session.heartRatePlan, session.monitorIntervalMinutes, session.heartRateEnabled,
                    session.bloodOxygenEnabled, session.stressEnabled);
            sessionStore.save(session);
        });
        return true;
    }

    private String forwarding() {
        // Shows the local-only text when neither a session nor the app has a device; otherwise the
        // last forward status.
        return session == null && MainActivity.deviceId(app).isEmpty() ? "仅保存到手机" : forwardStatus;
    }

    private void status(String text) {
        // Posted because drain and pollStrategy call this on io, while forwardStatus is read on
        // the UI thread.
        ui.post(() -> forwardStatus = text);
    }

    // ---- shown state -------------------------------------------------------------

    private void applyModel() {
        boolean available = provider.isAvailable();
        if (settings != null) {
            settings.setRingModel(model);
            settings.setSdkAvailable(available);
        }
        if (page != null) {
            page.setRingModel(model);
            page.setSdkAvailable(available);
        }
    }

    private void showConnection() {
        // Vital availability is pushed only while connected, since the family is UNKNOWN
        // otherwise.
        boolean on = connected != null;
        if (settings != null) {
            settings.setState(stateText, scanning, on);
            settings.setConnectedDevice(on ? connected.routeKey() : "");
        }
        if (page != null) {
            if (on) page.setConnectedRing(connected.name);
            else page.clearConnectedRing();
            page.setState(stateText, measuring, on);
        }
        RingHeartRateProvider.SdkFamily family = family();
        for (WearableVitalSample.Type type : WearableVitalSample.Type.values()) {
            boolean periodic = VitalMonitoringPolicy.supportsRepeatedMeasurement(family, type);
            // The reason is shown only when repeated measurement is not supported.
            String reason = on ? VitalMonitoringPolicy.unsupportedMessage(family, type) : null;
            if (settings != null && on) settings.setVitalAvailability(type,
                    VitalMonitoringPolicy.supportsManualMeasurement(family, type), periodic, periodic ? null : reason);
            if (page != null && on) page.setVitalMonitoringAvailable(type, periodic, periodic ? null : reason);
        }
    }

    private void showHistory() {
        if (page == null) return;
        List<RingHeartRateHistory.Record> all = heartStore.all();
        // The page gets the filtered window, its range and the total number of stored records.
        page.setHistory(RingHeartRateHistory.filter(all, heartRange, System.currentTimeMillis()), heartRange, all.size());
    }

    private void showVitalHistory(WearableVitalSample.Type type) {
        if (page == null) return;
        // Vitals always show the RECENT range of that type.
        page.setVitalHistory(type, RingVitalHistory.filter(vitalStore.all(), type,
                RingVitalHistory.Range.RECENT, System.currentTimeMillis()));
    }

    private void showActivitySleep() {
        if (page == null) return;
        long now = System.currentTimeMillis();
        List<RingActivitySleepHistory.ActivityRecord> activities = activityStore.activities();
        List<RingActivitySleepHistory.SleepRecord> sleep = activityStore.sleep();
        // Both lists are filtered by the same range and passed with their full counts.
        page.setActivitySleepHistory(RingActivitySleepHistory.filterActivities(activities, daysRange, now),
                RingActivitySleepHistory.filterSleep(sleep, daysRange, now), daysRange, activities.size(), sleep.size());
    }

    private RingHeartRateProvider.SdkFamily family() {
        return connected == null ? RingHeartRateProvider.SdkFamily.UNKNOWN : connected.sdkFamily;
    }

    private String ringId() {
        // Prefers the provider's id, falls back to the connected device's id, and normalizes
        // whichever is used.
        String id = provider.connectedRingId();
        if ((id == null || id.isEmpty()) && connected != null) id = connected.id;
        return HeartRateSample.normalizeRingId(id);
    }

    /** Where samples and strategy requests go: the session's device, else the one the app has. */
    private String targetServer() {
        // A session's target wins over the app's, so a background session keeps sending to its own
        // device.
        return session != null ? session.server : MainActivity.deviceEndpoint(app);
    }

    private String targetDeviceId() {
        return session != null ? session.deviceId : MainActivity.deviceId(app);
    }
}
