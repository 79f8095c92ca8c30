/*
 * Connects the app's ring heart-rate interface to a Bluetooth ring SDK that is reached only
 * through reflection. initialize loads the SDK classes and client, and every SDK callback
 * interface is implemented with a dynamic Proxy whose handler turns SDK events into RingDevice,
 * heart-rate, vital, activity, sleep and history reading objects. startScan reports devices,
 * connect builds a device and connection, then registers listener proxies tagged with a connection
 * generation, and a connected state marks the ring ready for commands. All listener and completion
 * callbacks reach the main thread through post. Heart rate (measuring) and a vital measurement
 * (activeVitalType) exclude each other on the shared PPG sensor, and at most one history sync can
 * be pending, guarded by historyLock and a timeout.
 */
package com.lantaza.s1;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class MyRingHeartRateProvider implements RingHeartRateProvider {
    private static final String TAG = "LantazaMYRing";
    /**
     * Delay before monitorRestartRunnable sends startMeasureHeartRate again after a one-shot
     * result in monitor mode.
     */
    private static final long MONITOR_RESTART_DELAY_MS = 1_000L;
    /**
     * startScan multiplies this by 1000, so scanDevice receives 10000 ms.
     */
    static final int SCAN_DURATION_SECONDS = 10;
    /**
     * UI_STATE codes are what the listener gets through onConnectionState;
     * isTerminalConnectionState counts TIMEOUT, BLUETOOTH_OFF and DISCONNECTED as terminal.
     */
    private static final int UI_STATE_TIMEOUT = 1;
    private static final int UI_STATE_BLUETOOTH_OFF = 2;
    private static final int UI_STATE_DISCONNECTED = 3;
    private static final int UI_STATE_DISCONNECTING = 4;
    private static final int UI_STATE_CONNECTING = 5;
    private static final int UI_STATE_READY = 10;
    /**
     * SDK_STATE codes are matched against the first argument of onConnectionStateChange in
     * handleConnectionState; any other value is reported with UI_STATE_TIMEOUT.
     */
    private static final int SDK_STATE_DISCONNECTED = 0;
    private static final int SDK_STATE_CONNECTING = 1;
    private static final int SDK_STATE_CONNECTED = 2;
    private static final int SDK_STATE_DISCONNECTING = 3;
    /**
     * How long a history request may wait for onHistoryHeartRate before historyTimeoutRunnable
     * fails it.
     */
    private static final long HISTORY_TIMEOUT_MS = 15_000L;

    private final Handler mainHandler;
    private final Listener listener;
    /**
     * Guards pendingHistoryCompletion, which is set on the caller's thread and taken by the SDK
     * callback, the timeout, a failed query or a disconnect.
     */
    private final Object historyLock = new Object();

    /**
     * Set only by initialize; it stays false when the context is null or any SDK class lookup or
     * client creation fails.
     */
    private boolean available;
    private Object bleClient;
    /**
     * Listener interface classes resolved in initialize; proxy() builds callback objects against
     * them.
     */
    private Class<?> scanCallbackClass;
    private Class<?> connectionStateListenerClass;
    private Class<?> heartRateListenerClass;
    private Class<?> bloodOxygenListenerClass;
    private Class<?> stressListenerClass;
    private Class<?> stepsListenerClass;
    private Class<?> sleepListenerClass;

    private Object scanCallbackProxy;
    /**
     * Volatile because the main-thread restart runnable and SDK callback threads read it as well
     * as the caller.
     */
    private volatile Object bleConnection;
    private Object connectionStateProxy;
    private Object heartRateProxy;
    private Object bloodOxygenProxy;
    private Object stressProxy;
    private Object stepsProxy;
    private Object sleepProxy;
    private Object bleDevice;
    /**
     * Null when no history sync is outstanding; a non-null value makes a second
     * syncHeartRateHistory fail at once.
     */
    private HistoryCompletion pendingHistoryCompletion;
    /**
     * connectingRingId holds the normalized id during a connect and is copied into connectedRingId
     * only when the SDK reports connected; an empty connectedRingId makes the commands below
     * reject.
     */
    private String connectingRingId = "";
    private String connectedRingId = "";
    /**
     * True between a successful startHeartRate and stopHeartRate, disconnect or a disconnected
     * state; handleHeartRate drops samples while it is false.
     */
    private volatile boolean measuring;
    private volatile HeartRateSample.Mode activeMode = HeartRateSample.Mode.MONITOR;
    /**
     * Non-null while a blood-oxygen or stress measurement runs; it blocks heart rate and any
     * second vital.
     */
    private volatile WearableVitalSample.Type activeVitalType;
    private String connectedModel = "unknown";
    /**
     * Incremented by connect and disconnect; callbacks registered for an older value are ignored
     * by handleConnectionState.
     */
    private volatile long connectionGeneration;

    /**
     * Posted by syncHeartRateHistory; if no history arrives in time it fails the pending
     * completion with an empty list, and does nothing if finishHistory already ran.
     */
    private final Runnable historyTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            finishHistory(
                    Collections.<HeartRateReading>emptyList(),
                    new IllegalStateException("MYRing 历史心率同步超时"));
        }
    };

    /**
     * Runs 1 s after a one-shot result; it returns without action if monitoring was stopped, the
     * mode changed to SINGLE, or the connection was dropped during the delay.
     */
    private final Runnable monitorRestartRunnable = new Runnable() {
        @Override
        public void run() {
            if (!measuring
                    || activeMode != HeartRateSample.Mode.MONITOR
                    || bleConnection == null) {
                return;
            }
            try {
                invoke(
                        bleConnection,
                        "startMeasureHeartRate",
                        new Class<?>[0]);
            }
            catch (Exception e) {
                // A failed restart ends monitoring and reports a disconnected state with the error
                // text to the listener.
                measuring = false;
                notifyConnection(
                        UI_STATE_DISCONNECTED,
                        "连续心率重新启动失败：" + message(e));
            }
        }
    };

    /**
     * The handler is bound to the main looper so post can hand work to the UI thread; a null
     * context leaves the provider unavailable.
     */
    MyRingHeartRateProvider(
            Context context,
            Listener listener) {
        this.listener = listener;
        this.mainHandler = new Handler(Looper.getMainLooper());
        initialize(context == null ? null : context.getApplicationContext());
    }

    @Override
    public String sdkName() {
        return "CRP / MYRing";
    }

    @Override
    public SdkFamily sdkFamily() {
        return SdkFamily.MYRING;
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public String connectedRingId() {
        return connectedRingId;
    }

    @Override
    public void startScan() throws Exception {
        // Throws IllegalStateException when the SDK could not be loaded.
        requireAvailable();

        Log.d(TAG, "starting MYRing SDK scan");
        // A new callback proxy is built per scan; only onScanning with a non-null first argument
        // is handled, every other SDK call returns null.
        scanCallbackProxy = proxy(
                scanCallbackClass,
                new InvocationHandler() {
                    @Override
                    public Object invoke(
                            Object proxy,
                            Method method,
                            Object[] args) throws Throwable {
                        // hashCode, equals and toString are answered locally so the SDK can store
                        // and compare the proxy.
                        if (isObjectMethod(method)) {
                            return objectMethod(proxy, method, args);
                        }
                        if (!"onScanning".equals(method.getName())
                                || args == null
                                || args.length == 0
                                || args[0] == null) {
                            return null;
                        }

                        Object result = args[0];
                        // call returns null on any missing method or error and stringValue maps
                        // null to "", so a result without a device ends with an empty id and is
                        // dropped below.
                        Object device = call(result, "getDevice");
                        String sdkName = stringValue(call(device, "getName"));
                        byte[] scanRecordForName = byteArrayValue(
                                call(result, "getScanRecord"));
                        // The raw scan record is read twice: by the SDK parser for the device
                        // profile and by parseAdvertisementName for the advertised name.
                        CrpScanProfile crpProfile = parseCrpScanProfile(
                                scanRecordForName);
                        String advertisedName = parseAdvertisementName(
                                scanRecordForName);
                        // RingScanPolicy chooses between the SDK-reported name and the name from
                        // the advertising data.
                        String name = RingScanPolicy
                                .resolveCompatibilityName(
                                        sdkName,
                                        advertisedName);
                        final RingDevice ringDevice = new RingDevice(
                                stringValue(call(device, "getAddress")),
                                name,
                                intValue(call(result, "getRssi"), 0),
                                SdkFamily.MYRING,
                                "android",
                                name,
                                crpProfile);
                        // Results without an address are not reported, because the address becomes
                        // the ring id used by connect.
                        if (ringDevice.id.isEmpty()) {
                            return null;
                        }
                        Log.d(
                                TAG,
                                "MYRing SDK result name="
                                        + name
                                        + " id="
                                        + ringDevice.id
                                        + " rssi="
                                        + ringDevice.rssi);
                        // Delivered to the listener on the main thread.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onScanDevice(ringDevice);
                                }
                            }
                        });
                        return null;
                    }
                });
        // Calls scanDevice(callback, durationMs) on the client.
        Object scanResult = invoke(
                bleClient,
                "scanDevice",
                new Class<?>[]{
                        scanCallbackClass,
                        long.class
                },
                scanCallbackProxy,
                (long) SCAN_DURATION_SECONDS * 1_000L);
        // Only an explicit false return counts as a failed start; null or any non-Boolean result
        // is taken as started.
        if (scanResult instanceof Boolean
                && !((Boolean) scanResult).booleanValue()) {
            throw new IllegalStateException(
                    "MYRing SDK 无法启动扫描，请检查蓝牙和权限");
        }
    }

    @Override
    public void stopScan() {
        // Returns quietly when the SDK is missing, so connect and disconnect can call it
        // unconditionally.
        if (!available || bleClient == null) {
            return;
        }
        Log.d(TAG, "stopping MYRing SDK scan");
        try {
            // Errors from cancelScan are ignored and the callback proxy is dropped anyway.
            invoke(bleClient, "cancelScan", new Class<?>[0]);
        }
        catch (Exception ignored) {
        }
        scanCallbackProxy = null;
    }

    @Override
    public void connect(RingDevice device) throws Exception {
        requireAvailable();

        // A null device gives an empty id and the IllegalArgumentException below.
        String id = device == null ? "" : device.id;
        String name = device == null ? "" : device.name;
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("指环标识不能为空");
        }
        stopScan();
        // The generation is bumped before tearing down the old connection, so state callbacks from
        // the old connection arriving during teardown are ignored.
        connectionGeneration += 1L;
        disconnectDeviceSilently();
        closeConnectionSilently();
        // Cleared so commands are refused until the new connection reports connected.
        connectedRingId = "";
        // Captured after the increment and closed over by every proxy registered below.
        long generation = connectionGeneration;

        connectingRingId = HeartRateSample.normalizeRingId(id);
        connectedModel = HeartRateSample.normalizeModel(
                SdkFamily.MYRING,
                name);
        // The trimmed id is passed to getBleDevice(String); a null result aborts the connect.
        bleDevice = invoke(
                bleClient,
                "getBleDevice",
                new Class<?>[]{String.class},
                id.trim());
        if (bleDevice == null) {
            throw new IllegalStateException("MYRing SDK 无法创建指环连接");
        }

        bleConnection = invoke(
                bleDevice,
                "connect",
                new Class<?>[0]);
        if (bleConnection == null) {
            throw new IllegalStateException("MYRing SDK 未返回连接对象");
        }

        // Listeners are registered after connect returns, so a state change that happened earlier
        // would be missed; the isConnected check below covers that.
        registerConnectionCallbacks(generation);

        // A device that is already connected is handled at once as if the SDK had reported the
        // connected state.
        if (Boolean.TRUE.equals(call(bleDevice, "isConnected"))) {
            handleConnectionState(
                    generation,
                    SDK_STATE_CONNECTED);
        }
    }

    @Override
    public void startHeartRate(
            HeartRateSample.Mode mode,
            Completion completion) {
        // Only SINGLE and MONITOR are accepted; any other mode fails through the completion.
        if (mode != HeartRateSample.Mode.SINGLE
                && mode != HeartRateSample.Mode.MONITOR) {
            complete(
                    completion,
                    new IllegalArgumentException("不支持的心率测量模式"));
            return;
        }
        if (!available
                || bleConnection == null
                || connectedRingId.isEmpty()) {
            complete(
                    completion,
                    new IllegalStateException("请先连接 MYRing 智能指环"));
            return;
        }
        // The PPG sensor is shared, so a running vital measurement blocks heart rate.
        if (activeVitalType != null) {
            complete(
                    completion,
                    new IllegalStateException(
                            "血氧或压力测量正在占用 PPG 传感器"));
            return;
        }
        // Cancels a pending restart so one from an earlier run cannot fire after this start.
        mainHandler.removeCallbacks(monitorRestartRunnable);
        // Mode and flag are set before the SDK call because readings may arrive immediately; the
        // flag is reset if the call throws.
        activeMode = mode;
        measuring = true;
        try {
            Log.d(TAG, "PPG start heart rate mode=" + mode);
            invoke(
                    bleConnection,
                    "startMeasureHeartRate",
                    new Class<?>[0]);
            // Success here only means the command was sent; readings arrive later through the
            // listener.
            complete(completion, null);
        }
        catch (Exception e) {
            measuring = false;
            complete(completion, e);
        }
    }

    @Override
    public void stopHeartRate(Completion completion) {
        // Cleared first so late callbacks are dropped even if the SDK stop fails or there is no
        // connection.
        measuring = false;
        mainHandler.removeCallbacks(monitorRestartRunnable);
        // With no connection there is nothing to stop, so this counts as success.
        if (!available || bleConnection == null) {
            complete(completion, null);
            return;
        }
        try {
            Log.d(TAG, "PPG stop heart rate");
            invoke(
                    bleConnection,
                    "stopMeasureHeartRate",
                    new Class<?>[0]);
            complete(completion, null);
        }
        catch (Exception e) {
            complete(completion, e);
        }
    }

    @Override
    public void syncHeartRateHistory(
            HistoryCompletion completion) {
        if (!available
                || bleConnection == null
                || connectedRingId.isEmpty()) {
            completeHistory(
                    completion,
                    Collections.<HeartRateReading>emptyList(),
                    new IllegalStateException(
                            "请先连接 MYRing 智能指环"));
            return;
        }

        // Check and set happen under the lock so two concurrent callers cannot both register; the
        // second gets an in-progress error.
        synchronized (historyLock) {
            if (pendingHistoryCompletion != null) {
                completeHistory(
                        completion,
                        Collections.<HeartRateReading>emptyList(),
                        new IllegalStateException(
                                "历史心率正在同步"));
                return;
            }
            pendingHistoryCompletion = completion;
        }
        // The timeout is armed after registering the completion; finishHistory removes it again.
        mainHandler.removeCallbacks(historyTimeoutRunnable);
        mainHandler.postDelayed(
                historyTimeoutRunnable,
                HISTORY_TIMEOUT_MS);
        try {
            // Readings come back asynchronously through onHistoryHeartRate in heartRateProxy.
            invoke(
                    bleConnection,
                    "queryHistoryHeartRate",
                    new Class<?>[0]);
        }
        catch (Exception e) {
            // A failed query completes the pending request with the error at once.
            finishHistory(
                    Collections.<HeartRateReading>emptyList(),
                    e);
        }
    }

    @Override
    public void startVital(WearableVitalSample.Type type, Completion completion) {
        if (type == null) {
            complete(completion, new IllegalArgumentException("请选择生命体征类型"));
            return;
        }
        if (!available || bleConnection == null || connectedRingId.isEmpty()) {
            complete(completion, new IllegalStateException("请先连接 MYRing 智能指环"));
            return;
        }
        // An active heart-rate measurement holds the PPG sensor.
        if (measuring) {
            complete(completion, new IllegalStateException("心率测量正在占用 PPG 传感器"));
            return;
        }
        if (activeVitalType != null) {
            complete(completion, new IllegalStateException("另一项生命体征测量正在进行"));
            return;
        }
        // Set before the command so other starts are refused; it is cleared again if the command
        // throws.
        activeVitalType = type;
        try {
            Log.d(TAG, "PPG start vital type=" + type.apiValue);
            // Every type other than BLOOD_OXYGEN is sent as a stress measurement.
            invoke(bleConnection,
                    type == WearableVitalSample.Type.BLOOD_OXYGEN
                            ? "startMeasureBloodOxygen"
                            : "startMeasureStress",
                    new Class<?>[0]);
            complete(completion, null);
        } catch (Exception e) {
            activeVitalType = null;
            complete(completion, e);
        }
    }

    @Override
    public void stopVital(WearableVitalSample.Type type, Completion completion) {
        if (type == null) {
            complete(completion, new IllegalArgumentException("请选择生命体征类型"));
            return;
        }
        // Without a connection there is nothing to stop, so this completes with success.
        if (!available || bleConnection == null || connectedRingId.isEmpty()) {
            complete(completion, null);
            return;
        }
        // Stopping a type other than the running one is refused; when nothing is running, the stop
        // command is still sent.
        if (activeVitalType != null && activeVitalType != type) {
            complete(completion, new IllegalStateException("另一项生命体征测量正在进行"));
            return;
        }
        try {
            Log.d(TAG, "PPG stop vital type=" + type.apiValue);
            invoke(bleConnection,
                    type == WearableVitalSample.Type.BLOOD_OXYGEN
                            ? "stopMeasureBloodOxygen"
                            : "stopMeasureStress",
                    new Class<?>[0]);
            // Cleared only after the stop command succeeds.
            activeVitalType = null;
            complete(completion, null);
        } catch (Exception e) {
            complete(completion, e);
        }
    }

    @Override
    public void syncActivityAndSleep(Completion completion) {
        if (!available || bleConnection == null || connectedRingId.isEmpty()) {
            complete(completion, new IllegalStateException("请先连接 MYRing 智能指环"));
            return;
        }
        try {
            // Results arrive later through stepsProxy and sleepProxy; the completion only reports
            // that both queries were sent.
            invoke(bleConnection, "queryCurrentSteps", new Class<?>[0]);
            invoke(bleConnection, "querySleepInfo", new Class<?>[]{int.class}, 0);
            complete(completion, null);
        } catch (Exception e) {
            complete(completion, e);
        }
    }

    @Override
    public void disconnect() {
        // Teardown order: bump the generation, clear measurement state, cancel runnables, fail
        // pending history, stop heart rate, disconnect the device, close the connection.
        stopScan();
        // Callbacks from the current connection are ignored from here on, so its later
        // disconnected event sends no state notification to the listener.
        connectionGeneration += 1L;
        measuring = false;
        activeVitalType = null;
        mainHandler.removeCallbacks(monitorRestartRunnable);
        mainHandler.removeCallbacks(historyTimeoutRunnable);
        // Fails a pending history sync with an error; does nothing when none is pending.
        finishHistory(
                Collections.<HeartRateReading>emptyList(),
                new IllegalStateException("指环连接已断开"));
        if (bleConnection != null) {
            try {
                invoke(
                        bleConnection,
                        "stopMeasureHeartRate",
                        new Class<?>[0]);
            }
            catch (Exception ignored) {
            }
        }
        disconnectDeviceSilently();
        closeConnectionSilently();
        connectedRingId = "";
        connectingRingId = "";
    }

    /**
     * Every SDK class below must be present; a missing one leaves the provider unavailable.
     */
    private void initialize(Context context) {
        if (context == null) {
            return;
        }
        try {
            Class<?> clientClass = Class.forName(
                    "com.crrepa.ble.CRPBleClient");
            scanCallbackClass = Class.forName(
                    "com.crrepa.ble.scan.callback.CRPScanCallback");
            connectionStateListenerClass =
                    Class.forName(
                            "com.crrepa.ble.conn.listener.CRPBleConnectionStateListener");
            heartRateListenerClass = Class.forName(
                    "com.crrepa.ble.conn.listener.CRPHeartRateChangeListener");
            bloodOxygenListenerClass = Class.forName(
                    "com.crrepa.ble.conn.listener.CRPBloodOxygenChangeListener");
            stressListenerClass = Class.forName(
                    "com.crrepa.ble.conn.listener.CRPStressChangeListener");
            stepsListenerClass = Class.forName(
                    "com.crrepa.ble.conn.listener.CRPStepsChangeListener");
            sleepListenerClass = Class.forName(
                    "com.crrepa.ble.conn.listener.CRPSleepChangeListener");
            Method create = clientClass.getMethod(
                    "create",
                    Context.class);
            // Static create(Context) on the client class builds the SDK client.
            bleClient = create.invoke(null, context);
            available = bleClient != null;
        }
        catch (Throwable e) {
            Log.w(TAG, "MYRing SDK initialization failed", e);
            available = false;
            bleClient = null;
        }
    }

    /**
     * Every proxy closes over the generation of the connect call that created it.
     */
    private void registerConnectionCallbacks(final long generation)
            throws Exception {
        connectionStateProxy = proxy(
                connectionStateListenerClass,
                new InvocationHandler() {
                    @Override
                    public Object invoke(
                            Object proxy,
                            Method method,
                            Object[] args) throws Throwable {
                        if (isObjectMethod(method)) {
                            return objectMethod(proxy, method, args);
                        }
                        // The first argument is the SDK connection state code.
                        if ("onConnectionStateChange"
                                .equals(method.getName())
                                && args != null
                                && args.length != 0) {
                            handleConnectionState(
                                    generation,
                                    intValue(args[0], -1));
                        }
                        return null;
                    }
                });
        heartRateProxy = proxy(
                heartRateListenerClass,
                new InvocationHandler() {
                    @Override
                    public Object invoke(
                            Object proxy,
                            Method method,
                            Object[] args) throws Throwable {
                        if (isObjectMethod(method)) {
                            return objectMethod(proxy, method, args);
                        }
                        String name = method.getName();
                        // Both callbacks feed handleHeartRate, which uses the name to tell a
                        // one-shot result from a realtime sample.
                        if (("onRealtimeHeartRate".equals(name)
                                || "onHeartRate".equals(name))
                                && args != null
                                && args.length > 0) {
                            handleHeartRate(
                                    name,
                                    intValue(args[0], -1));
                        } else if ("onHistoryHeartRate".equals(name)) {
                            Object historyData = args == null || args.length == 0
                                    ? null
                                    : args[0];
                            // parseHistoryReadings builds bare readings and withMetadata adds the
                            // SDK family and connected model.
                            finishHistory(
                                    withMetadata(parseHistoryReadings(historyData)),
                                    null);
                        }
                        return null;
                    }
                });

        bloodOxygenProxy = proxy(bloodOxygenListenerClass, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (isObjectMethod(method)) return objectMethod(proxy, method, args);
                if ("onBloodOxygen".equals(method.getName())
                        && args != null && args.length > 0) {
                    handleVital(WearableVitalSample.Type.BLOOD_OXYGEN,
                            intValue(args[0], -1));
                }
                return null;
            }
        });
        stressProxy = proxy(stressListenerClass, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (isObjectMethod(method)) return objectMethod(proxy, method, args);
                if ("onStressChange".equals(method.getName())
                        && args != null && args.length > 0) {
                    handleVital(WearableVitalSample.Type.STRESS,
                            intValue(args[0], -1));
                }
                return null;
            }
        });
        stepsProxy = proxy(stepsListenerClass, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (isObjectMethod(method)) return objectMethod(proxy, method, args);
                if ("onCurrentSteps".equals(method.getName())
                        && args != null && args.length > 0) {
                    // The day start is taken from the time the callback arrives, not from the SDK
                    // data.
                    handleActivity(args[0], RingActivitySleepHistory.dayStart(System.currentTimeMillis()));
                }
                return null;
            }
        });
        sleepProxy = proxy(sleepListenerClass, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (isObjectMethod(method)) return objectMethod(proxy, method, args);
                if ("onSleepInfo".equals(method.getName())
                        && args != null && args.length > 0) {
                    handleSleep(args[0], RingActivitySleepHistory.dayStart(System.currentTimeMillis()));
                }
                return null;
            }
        });
        // Setters run only after all proxies exist; if any setter throws, the exception propagates
        // out of connect.
        invoke(
                bleConnection,
                "setConnectionStateListener",
                new Class<?>[]{connectionStateListenerClass},
                connectionStateProxy);
        invoke(
                bleConnection,
                "setHeartRateChangeListener",
                new Class<?>[]{heartRateListenerClass},
                heartRateProxy);
        invoke(bleConnection, "setBloodOxygenChangeListener",
                new Class<?>[]{bloodOxygenListenerClass}, bloodOxygenProxy);
        invoke(bleConnection, "setStressChangeListener",
                new Class<?>[]{stressListenerClass}, stressProxy);
        invoke(bleConnection, "setStepsChangeListener",
                new Class<?>[]{stepsListenerClass}, stepsProxy);
        invoke(bleConnection, "setSleepChangeListener",
                new Class<?>[]{sleepListenerClass}, sleepProxy);
    }

    private void handleConnectionState(long generation, int state) {
        // Events for an older generation are ignored.
        if (generation != connectionGeneration) return;
        if (state == SDK_STATE_CONNECTED) {
            // Promotes the pending id so commands become allowed.
            connectedRingId = connectingRingId;
            try {
                // A failed time sync is ignored and the ring is still reported ready.
                invoke(bleConnection, "syncTime", new Class<?>[0]);
            } catch (Exception ignored) {}
            notifyConnection(UI_STATE_READY, "已连接");
        } else if (state == SDK_STATE_CONNECTING) {
            notifyConnection(UI_STATE_CONNECTING, "正在连接 MYRing 指环");
        } else if (state == SDK_STATE_DISCONNECTING) {
            // Cleared so new commands are refused while disconnecting.
            connectedRingId = "";
            notifyConnection(UI_STATE_DISCONNECTING, "正在断开连接");
        } else if (state == SDK_STATE_DISCONNECTED) {
            // A disconnect resets all measurement state, cancels a pending restart and fails any
            // history sync.
            measuring = false;
            activeVitalType = null;
            connectedRingId = "";
            mainHandler.removeCallbacks(monitorRestartRunnable);
            finishHistory(Collections.<HeartRateReading>emptyList(),
                    new IllegalStateException("指环连接已断开"));
            notifyConnection(UI_STATE_DISCONNECTED, "已断开");
        } else {
            // Unknown states are reported with the timeout code and the raw number in the message.
            notifyConnection(
                    UI_STATE_TIMEOUT,
                    "未知 MYRing 连接状态（" + state + "）");
        }
    }

    private void handleHeartRate(String callbackName, int bpm) {
        // Samples outside 30–240 bpm, or arriving while not measuring, are dropped.
        if (!measuring || bpm < 30 || bpm > 240) return;
        Log.d(TAG, "PPG heart callback=" + callbackName + " bpm=" + bpm);
        // onHeartRate is treated as a one-shot result; onRealtimeHeartRate as a streaming sample.
        boolean oneShot = "onHeartRate".equals(callbackName);
        // In SINGLE mode only onHeartRate yields a reading: onRealtimeHeartRate with 72 is
        // dropped, onHeartRate with 72 is delivered; in MONITOR mode both are delivered.
        if (activeMode == HeartRateSample.Mode.MONITOR || oneShot) {
            final HeartRateReading reading = new HeartRateReading(
                    bpm,
                    System.currentTimeMillis(),
                    activeMode,
                    SdkFamily.MYRING,
                    "android",
                    connectedModel);
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onHeartRate(reading);
                    }
                }
            });
        }
        // A one-shot result ends the SDK measurement, so monitor mode restarts it.
        if (oneShot && activeMode == HeartRateSample.Mode.MONITOR && measuring) {
            // Removing first keeps at most one restart queued when several one-shot results arrive
            // within the delay.
            mainHandler.removeCallbacks(monitorRestartRunnable);
            mainHandler.postDelayed(
                    monitorRestartRunnable,
                    MONITOR_RESTART_DELAY_MS);
        }
    }

    private void handleVital(WearableVitalSample.Type type, int value) {
        // Values for a type that is not running, or outside that type's minimum–maximum range, are
        // ignored.
        if (activeVitalType != type || value < type.minimum || value > type.maximum) {
            return;
        }
        Log.d(TAG, "PPG vital callback type=" + type.apiValue + " value=" + value);
        // Cleared before the stop command so duplicate callbacks are dropped; one accepted value
        // ends the measurement and is reported as SINGLE mode.
        activeVitalType = null;
        try {
            invoke(bleConnection,
                    type == WearableVitalSample.Type.BLOOD_OXYGEN
                            ? "stopMeasureBloodOxygen"
                            : "stopMeasureStress",
                    new Class<?>[0]);
        } catch (Exception ignored) {}
        final VitalReading reading = new VitalReading(type, value,
                System.currentTimeMillis(), HeartRateSample.Mode.SINGLE,
                SdkFamily.MYRING, "android", connectedModel);
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onVital(reading);
            }
        });
    }

    private void handleActivity(Object entity, long dayStartMs) {
        // value() reads a Map key, a getter or a declared field; a missing or non-numeric value
        // becomes -1 and rejects the reading.
        int steps = intValue(value(entity, "steps"), -1);
        int calories = intValue(value(entity, "calories"), -1);
        int activeTime = intValue(value(entity, "time"), -1);
        // A non-positive day start is also rejected.
        if (steps < 0 || calories < 0 || activeTime < 0 || dayStartMs <= 0L) {
            return;
        }
        final ActivityReading reading = new ActivityReading(dayStartMs,
                steps, calories, activeTime,
                SdkFamily.MYRING, "android", connectedModel);
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onActivity(reading);
            }
        });
    }

    private void handleSleep(Object entity, long dayStartMs) {
        // All five sleep durations must be present and non-negative, or nothing is reported.
        int total = intValue(value(entity, "totalTime"), -1);
        int deep = intValue(value(entity, "deepTime"), -1);
        int light = intValue(value(entity, "lightTime"), -1);
        int rem = intValue(value(entity, "remTime"), -1);
        int awake = intValue(value(entity, "awakeTime"), -1);
        if (total < 0 || deep < 0 || light < 0 || rem < 0
                || awake < 0 || dayStartMs <= 0L) {
            return;
        }
        final SleepReading reading = new SleepReading(dayStartMs, total,
                deep, light, rem, awake,
                SdkFamily.MYRING, "android", connectedModel);
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onSleep(reading);
            }
        });
    }

    /**
     * Connection states reach the listener on the main thread.
     */
    private void notifyConnection(final int state, final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConnectionState(state, message);
                }
            }
        });
    }

    /**
     * Take-and-clear under the lock ensures exactly one of the result, timeout, failed query or
     * disconnect completes a request; later calls find null and return.
     */
    private void finishHistory(
            List<HeartRateReading> readings,
            Exception error) {
        HistoryCompletion completion;
        synchronized (historyLock) {
            completion = pendingHistoryCompletion;
            pendingHistoryCompletion = null;
        }
        if (completion == null) {
            return;
        }
        // The completed request no longer needs its timeout.
        mainHandler.removeCallbacks(historyTimeoutRunnable);
        completeHistory(completion, readings, error);
    }

    /**
     * Sends close, then drops every connection reference and proxy; the old proxies stay
     * registered only on the discarded connection object.
     */
    private void closeConnectionSilently() {
        if (bleConnection != null) {
            try {
                invoke(
                        bleConnection,
                        "close",
                        new Class<?>[0]);
            }
            catch (Exception ignored) {
            }
        }
        // References are cleared even when close throws.
        bleConnection = null;
        bleDevice = null;
        connectionStateProxy = null;
        heartRateProxy = null;
        bloodOxygenProxy = null;
        stressProxy = null;
        stepsProxy = null;
        sleepProxy = null;
        activeVitalType = null;
    }

    /**
     * Asks the device to disconnect only; the connection object is released separately by
     * closeConnectionSilently.
     */
    private void disconnectDeviceSilently() {
        if (bleDevice == null) {
            return;
        }
        try {
            invoke(bleDevice, "disconnect", new Class<?>[0]);
        }
        catch (Exception ignored) {
        }
    }

    /**
     * True for the UI codes after which no further connection progress is expected.
     */
    static boolean isTerminalConnectionState(int state) {
        return state == UI_STATE_TIMEOUT
                || state == UI_STATE_BLUETOOTH_OFF
                || state == UI_STATE_DISCONNECTED;
    }

    /**
     * Accepts an iterable of entries, an object whose "data" value is iterable, or a single entry,
     * and returns readings sorted by sample time; entries at 2000 and 1000 ms come back as 1000
     * then 2000.
     */
    static List<HeartRateReading> parseHistoryReadings(
            Object historyData) {
        ArrayList<HeartRateReading> readings =
                new ArrayList<HeartRateReading>();
        if (historyData instanceof Iterable<?>) {
            for (Object item : (Iterable<?>) historyData) {
                addHistoryReading(readings, item);
            }
        }
        else {
            // value() returns null for a null input, so null history falls to the single-entry
            // branch, where addHistoryReading drops it.
            Object nested = value(historyData, "data");
            if (nested instanceof Iterable<?>) {
                for (Object item : (Iterable<?>) nested) {
                    addHistoryReading(readings, item);
                }
            }
            else {
                addHistoryReading(readings, historyData);
            }
        }
        // Collections.sort is stable, so readings with equal times keep their input order.
        Collections.sort(
                readings,
                new Comparator<HeartRateReading>() {
                    @Override
                    public int compare(
                            HeartRateReading left,
                            HeartRateReading right) {
                        return Long.compare(
                                left.sampleTimeMs,
                                right.sampleTimeMs);
                    }
                });
        return readings;
    }

    /**
     * Copies bpm, time and mode into new readings carrying the SDK family and connected model;
     * null entries are skipped and a null list gives an empty result.
     */
    private List<HeartRateReading> withMetadata(List<HeartRateReading> readings) {
        List<HeartRateReading> result = new ArrayList<HeartRateReading>();
        if (readings == null) return result;
        for (HeartRateReading reading : readings) {
            if (reading == null) continue;
            result.add(new HeartRateReading(reading.bpm,
                    reading.sampleTimeMs, reading.mode,
                    SdkFamily.MYRING, "android", connectedModel));
        }
        return result;
    }

    // Reads the local name from BLE advertising data: type 9 (complete) wins, else type 8 (shortened).
    static String parseAdvertisementName(byte[] scanRecord) {
        if (scanRecord == null) {
            return "";
        }
        String shortened = "";
        int offset = 0;
        // Each advertising structure is a length byte, a type byte and length−1 value bytes; for
        // [3, 8, 'A', 'B', 4, 9, 'X', 'Y', 'Z'] the first gives shortened "AB", the second returns
        // "XYZ".
        while (offset < scanRecord.length) {
            int itemLength = scanRecord[offset] & 0xff;
            // A zero length marks the padding after the last structure.
            if (itemLength == 0) {
                break;
            }
            int end = offset + itemLength + 1;
            // A structure running past the array end stops parsing and keeps whatever shortened
            // name was found.
            if (end > scanRecord.length || itemLength < 1) {
                break;
            }
            int type = scanRecord[offset + 1] & 0xff;
            int valueLength = itemLength - 1;
            if ((type == 8 || type == 9) && valueLength > 0) {
                String value = new String(
                        scanRecord,
                        offset + 2,
                        valueLength,
                        StandardCharsets.UTF_8)
                        .trim();
                if (type == 9) {
                    return value;
                }
                // An empty shortened name does not overwrite an earlier one; a later non-empty one
                // replaces it.
                if (!value.isEmpty()) {
                    shortened = value;
                }
            }
            offset = end;
        }
        return shortened;
    }

    /**
     * The SDK parser is looked up on every call; a missing parser, any exception or a null result
     * gives the unknown profile.
     */
    private static CrpScanProfile parseCrpScanProfile(byte[] scanRecord) {
        if (scanRecord == null || scanRecord.length == 0) {
            return CrpScanProfile.unknown();
        }
        try {
            Class<?> parserClass = Class.forName(
                    "com.crrepa.ble.scan.CRPScanRecordParser");
            Method parseScanRecord = parserClass.getMethod(
                    "parseScanRecord",
                    byte[].class);
            Object result = parseScanRecord.invoke(
                    null,
                    new Object[]{scanRecord});
            // Getter names are used exactly as the SDK result class exposes them.
            return result == null
                    ? CrpScanProfile.unknown()
                    : CrpScanProfile.fromSdkValues(
                    stringValue(call(result, "getPlatform")),
                    stringValue(call(result, "getFirmwareType")),
                    intValue(call(result, "getChipId"), 0),
                    booleanValue(call(result, "isVisable")));
        }
        catch (Exception ignored) {
            return CrpScanProfile.unknown();
        }
    }

    private static void addHistoryReading(
            List<HeartRateReading> readings,
            Object entity) {
        // Reads "hr" and applies the same 30–240 bpm range as live samples.
        int bpm = intValue(
                value(entity, "hr"),
                -1);
        if (bpm < 30 || bpm > 240) {
            return;
        }
        long sampleTime = 0L;
        Object date = value(entity, "date");
        if (date instanceof Date) {
            sampleTime = ((Date) date).getTime();
        }
        // A missing Date, or one at or before the epoch, falls back to "rawTime", which
        // normalizeTimestamp converts from seconds when small.
        if (sampleTime <= 0L) {
            sampleTime = normalizeTimestamp(
                    longValue(
                            value(entity, "rawTime"),
                            0L));
        }
        // Entries without a usable time are skipped.
        if (sampleTime <= 0L) {
            return;
        }
        // Only bpm, time and HISTORY mode are set here; withMetadata adds the rest.
        readings.add(new HeartRateReading(
                bpm,
                sampleTime,
                HeartRateSample.Mode.HISTORY));
    }

    private void requireAvailable() {
        if (!available) {
            throw new IllegalStateException(
                    "当前构建未集成 MYRing Android SDK");
        }
    }

    /**
     * Runs inline when already on the main thread, otherwise posts; either way listener and
     * completion code runs on the main thread.
     */
    private void post(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        }
        else {
            mainHandler.post(runnable);
        }
    }

    /**
     * getMethod finds only public methods, including inherited ones; errors thrown by the SDK
     * method propagate wrapped in InvocationTargetException.
     */
    private static Object invoke(
            Object target,
            String methodName,
            Class<?>[] parameterTypes,
            Object... arguments) throws Exception {
        if (target == null) {
            throw new IllegalStateException(
                    "MYRing SDK 尚未初始化");
        }
        Method method = target.getClass().getMethod(
                methodName,
                parameterTypes);
        return method.invoke(target, arguments);
    }

    /**
     * Every failure, including a missing method or an SDK exception, turns into null.
     */
    private static Object call(
            Object target,
            String methodName) {
        if (target == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Lookup order is Map key, public getter with a capitalized key (for "hr", getHr), then the
     * class's own declared field; a getter returning null also falls through to the field.
     */
    private static Object value(Object entity, String key) {
        if (entity instanceof Map<?, ?>) return ((Map<?, ?>) entity).get(key);
        if (entity == null) return null;
        Object value = call(entity, "get" + Character.toUpperCase(key.charAt(0))
                + key.substring(1));
        if (value != null) return value;
        try {
            Field field = entity.getClass().getDeclaredField(key);
            field.setAccessible(true);
            return field.get(entity);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The proxy is created in the listener class's loader so the SDK sees it as an instance of its
     * own interface.
     */
    private static Object proxy(
            Class<?> listenerClass,
            InvocationHandler handler) {
        return Proxy.newProxyInstance(
                listenerClass.getClassLoader(),
                new Class<?>[]{listenerClass},
                handler);
    }

    private static boolean isObjectMethod(Method method) {
        return method.getDeclaringClass() == Object.class;
    }

    /**
     * Gives the proxy identity semantics: equal only to itself, hashed by identity.
     */
    private static Object objectMethod(
            Object proxy,
            Method method,
            Object[] arguments) {
        if ("hashCode".equals(method.getName())) {
            return System.identityHashCode(proxy);
        }
        if ("equals".equals(method.getName())) {
            return arguments != null
                    && arguments.length > 0
                    && proxy == arguments[0];
        }
        if ("toString".equals(method.getName())) {
            return "LantazaMyRingCallback";
        }
        return null;
    }

    private static String stringValue(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    private static byte[] byteArrayValue(Object value) {
        return value instanceof byte[] ? (byte[]) value : null;
    }

    /**
     * Numbers are truncated (72.9 gives 72), strings are parsed ("72" gives 72, "72.5" gives the
     * fallback), anything else gives the fallback.
     */
    private static int intValue(Object value, int fallback) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(String.valueOf(value));
            }
            catch (NumberFormatException ignored) {
            }
        }
        return fallback;
    }

    /**
     * Non-Boolean values are compared as text, so only "true" in any letter case gives true.
     */
    private static boolean booleanValue(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        return value == null
                ? false
                : Boolean.parseBoolean(String.valueOf(value));
    }

    private static long longValue(Object value, long fallback) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null) {
            return fallback;
        }
        try {
            return Long.parseLong(String.valueOf(value));
        }
        catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    // Values up to 1e11 are taken as seconds and converted to milliseconds.
    private static long normalizeTimestamp(long value) {
        // Zero or negative means no timestamp; for example 1000000 is taken as seconds and becomes
        // 1000000000 ms, while larger values pass through as milliseconds.
        if (value <= 0L) {
            return 0L;
        }
        if (value <= 100_000_000_000L) {
            return value * 1_000L;
        }
        return value;
    }

    /**
     * Prefers the trimmed exception message and falls back to the exception's simple class name.
     */
    private static String message(Exception e) {
        if (e != null
                && e.getMessage() != null
                && !e.getMessage().trim().isEmpty()) {
            return e.getMessage().trim();
        }
        return e == null ? "未知错误" : e.getClass().getSimpleName();
    }

    /**
     * A null completion is ignored; otherwise the result is delivered on the main thread.
     */
    private void complete(
            final Completion completion,
            final Exception error) {
        if (completion == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                completion.onComplete(error);
            }
        });
    }

    /**
     * Same as complete, carrying the readings list along with the error.
     */
    private void completeHistory(
            final HistoryCompletion completion,
            final List<HeartRateReading> readings,
            final Exception error) {
        if (completion == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                completion.onComplete(readings, error);
            }
        });
    }
}
