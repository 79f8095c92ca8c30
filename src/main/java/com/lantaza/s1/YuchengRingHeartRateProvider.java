/*
 * Connects the app's RingHeartRateProvider interface to the ring vendor SDK entirely through
 * reflection. Construction loads the SDK client class and its callback interfaces by name, calls
 * the static initClient, and registers two long-lived dynamic proxies: one for connection-state
 * changes and one for real-time data. Scan, connect, measurement and history calls each build a
 * proxy for the matching callback interface and pass it to a static client method looked up with
 * getMethod. Results go either to the Listener (found devices, connection states, live heart
 * rates) or to a per-call completion. The fields connectedRingId, activeMode and connectedModel
 * are shared between the calls and the callbacks, and they are read whenever readings are built.
 */
package com.lantaza.s1;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Yucheng ring SDK accessed through reflection, so the build still runs when
 * the SDK is not on the classpath; the provider then reports itself unavailable.
 */
final class YuchengRingHeartRateProvider implements RingHeartRateProvider {
    /**
     * Passed as the int duration argument of startScanBle; package-visible so other code can match
     * the scan length.
     */
    static final int SCAN_DURATION_SECONDS = 10;

    /**
     * Passed as the long timeout argument of connectBle.
     */
    private static final long CONNECT_TIMEOUT_MS = 15_000L;
    /**
     * Integer codes the SDK delivers to the registered state callback; notifyConnection maps each
     * to a message, and isTerminalConnectionState treats 1, 2 and 3 as ending an attempt.
     */
    private static final int BLE_STATE_TIMEOUT = 1;
    private static final int BLE_STATE_NOT_OPEN = 2;
    private static final int BLE_STATE_DISCONNECT = 3;
    private static final int BLE_STATE_DISCONNECTING = 4;
    private static final int BLE_STATE_CONNECTING = 5;
    private static final int BLE_STATE_CONNECTED = 6;
    private static final int BLE_STATE_SERVICES_DISCOVERED = 7;
    private static final int BLE_STATE_CHARACTERISTIC_DISCOVERED = 8;
    private static final int BLE_STATE_CHARACTERISTIC_NOTIFICATION = 9;
    /**
     * Also reported by notifyConnectCompletion when a connect call succeeds, so listeners see one
     * success code from either path.
     */
    private static final int BLE_STATE_READ_WRITE_OK = 10;
    /**
     * Data-type selector passed to healthHistoryData to request heart history.
     */
    private static final int HISTORY_HEART = 0x0506;
    /**
     * Value of the first onRealDataResponse argument that marks a heart reading; every other data
     * type is ignored.
     */
    private static final int REAL_UPLOAD_HEART = 0x0601;

    /**
     * May be null; every listener call below is guarded.
     */
    private final Listener listener;
    /**
     * Becomes true only after all classes load, initClient returns and both callbacks register;
     * public methods check it before touching the SDK.
     */
    private boolean available;
    /**
     * These class fields stay null unless initialize loads them, so invokeStatic and proxy must
     * not run while available is false.
     */
    private Class<?> clientClass;
    private Class<?> scanResponseClass;
    private Class<?> connectResponseClass;
    private Class<?> dataResponseClass;
    private Class<?> realDataResponseClass;
    /**
     * Held in fields so the registered callback proxies stay strongly referenced for the
     * provider's lifetime.
     */
    private Object connectionStateProxy;
    private Object realDataProxy;
    /**
     * Empty while not connected; set when a connect callback reports state 0, cleared by
     * disconnect, a failed connect, or state 3 or 4.
     */
    private String connectedRingId = "";
    /**
     * Defaults to MONITOR so a stop before any start sends the monitor stop command.
     */
    private HeartRateSample.Mode activeMode = HeartRateSample.Mode.MONITOR;
    /**
     * Model tag stamped on every live and history reading; replaced at the start of each connect.
     */
    private String connectedModel = "hk06";

    YuchengRingHeartRateProvider(Context context, Listener listener) {
        this.listener = listener;
        // A null context leaves the provider unavailable without throwing, because initialize
        // returns early.
        Context applicationContext = context == null ? null : context.getApplicationContext();
        initialize(applicationContext);
    }

    @Override
    public String sdkName() {
        return "宇诚";
    }

    @Override
    public SdkFamily sdkFamily() {
        return SdkFamily.YUCHENG;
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
        // Throws IllegalStateException before any proxy is built when the SDK did not load.
        requireAvailable();
        // The scan callback acts only on onScanResponse with at least two arguments and a non-null
        // second one, which is read as the device record through its getters; a missing getter
        // yields "" or 0.
        Object callback = proxy(scanResponseClass, (InvocationHandler) (self, method, args) -> {
            if (isObjectMethod(method)) return objectMethod(self, method, args);
            if (!"onScanResponse".equals(method.getName()) || args == null || args.length < 2 || args[1] == null) {
                return null;
            }
            Object response = args[1];
            String id = stringValue(call(response, "getDeviceMac"));
            // Records without a MAC are dropped, since the MAC becomes the device id.
            if (id.isEmpty()) return null;
            String name = stringValue(call(response, "getDeviceName"));
            int rssi = intValue(call(response, "getDeviceRssi"), 0);
            if (listener != null) {
                listener.onScanDevice(new RingDevice(
                        id,
                        name,
                        rssi,
                        SdkFamily.YUCHENG,
                        "android",
                        name));
            }
            return null;
        });
        // Parameter types must match the SDK signature exactly, because getMethod does no
        // widening.
        invokeStatic("startScanBle", new Class<?>[]{scanResponseClass, int.class}, callback, SCAN_DURATION_SECONDS);
    }

    @Override
    public void stopScan() {
        // Does nothing when unavailable, and it swallows any failure from stopScanBle so that
        // stopScan never throws.
        if (!available) return;
        try {
            invokeStatic("stopScanBle", new Class<?>[0]);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void connect(RingDevice device) throws Exception {
        requireAvailable();
        String id = device == null ? "" : device.id;
        String name = device == null ? "" : device.name;
        // A null device or a blank id fails here; a blank name instead falls back to a fixed
        // default label.
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("指环标识不能为空");
        }
        String ringId = id.trim();
        String ringName = name == null || name.trim().isEmpty() ? "宇诚智能指环" : name.trim();
        // The model is set before the connect result is known, so it changes even when the
        // connection later fails.
        connectedModel = HeartRateSample.normalizeModel(SdkFamily.YUCHENG, ringName);
        // Per-call connect callback: state 0 records the trimmed id through normalizeRingId, and
        // any other value, including -1 for a missing or unparsable state, counts as failure. It
        // runs alongside the registered state proxy, so the listener can get both the step-by-step
        // states and this result.
        Object callback = proxy(connectResponseClass, (InvocationHandler) (self, method, args) -> {
            if (isObjectMethod(method)) return objectMethod(self, method, args);
            if ("onConnectResponse".equals(method.getName()) && args != null && args.length != 0) {
                int state = intValue(args[0], -1);
                if (state == 0) connectedRingId = HeartRateSample.normalizeRingId(ringId);
                notifyConnectCompletion(state);
            }
            return null;
        });
        invokeStatic("connectBle", new Class<?>[]{
                String.class, String.class, long.class, connectResponseClass
        }, ringId, ringName, CONNECT_TIMEOUT_MS, callback);
    }

    @Override
    public void startHeartRate(HeartRateSample.Mode mode, Completion completion) {
        // Only SINGLE and MONITOR are accepted; other modes fail through the completion instead of
        // throwing.
        if (mode != HeartRateSample.Mode.SINGLE && mode != HeartRateSample.Mode.MONITOR) {
            complete(completion, new IllegalArgumentException("不支持的心率测量模式"));
            return;
        }
        // Recorded before the command result arrives, so a failed start still decides which stop
        // command runs later.
        activeMode = mode;
        if (mode == HeartRateSample.Mode.MONITOR) {
            // Monitor mode sends (1, 1); live values then arrive through the real-data proxy, not
            // this callback. Single mode sends (1, 0) to appStartMeasurement.
            runCommand("appRealDataFromDevice",
                    new Class<?>[]{int.class, int.class, dataResponseClass},
                    new Object[]{1, 1},
                    completion);
        } else {
            runCommand("appStartMeasurement",
                    new Class<?>[]{int.class, int.class, dataResponseClass},
                    new Object[]{1, 0},
                    completion);
        }
    }

    @Override
    public void stopHeartRate(Completion completion) {
        // When unavailable, stop completes successfully with a null error instead of reporting a
        // failure.
        if (!available) {
            complete(completion, null);
            return;
        }
        // Sends the same method as the matching start, with the first argument changed from 1 to
        // 0.
        if (activeMode == HeartRateSample.Mode.MONITOR) {
            runCommand("appRealDataFromDevice",
                    new Class<?>[]{int.class, int.class, dataResponseClass},
                    new Object[]{0, 1},
                    completion);
        } else {
            runCommand("appStartMeasurement",
                    new Class<?>[]{int.class, int.class, dataResponseClass},
                    new Object[]{0, 0},
                    completion);
        }
    }

    @Override
    public void syncHeartRateHistory(HistoryCompletion completion) {
        // When unavailable, the completion still fires, with an empty list and an error.
        if (!available) {
            completeHistory(completion,
                    Collections.emptyList(),
                    new IllegalStateException("当前构建未集成宇诚 Android SDK"));
            return;
        }
        try {
            // Expects at least three arguments: state in args[0] and the payload in args[2]. A
            // non-zero state completes with an error that contains the code.
            Object callback = proxy(dataResponseClass, (InvocationHandler) (self, method, args) -> {
                if (isObjectMethod(method)) return objectMethod(self, method, args);
                if ("onDataResponse".equals(method.getName()) && args != null && args.length >= 3) {
                    int state = intValue(args[0], -1);
                    if (state != 0) {
                        completeHistory(completion,
                                Collections.emptyList(),
                                new IllegalStateException("历史心率同步失败，错误码 " + state));
                        return null;
                    }
                    // parseHistoryReadings filters and sorts the readings; withMetadata then
                    // stamps the SDK family and current model on each one.
                    List<HeartRateReading> readings = withMetadata(parseHistoryReadings(args[2]));
                    completeHistory(completion, readings, null);
                }
                return null;
            });
            invokeStatic("healthHistoryData",
                    new Class<?>[]{int.class, dataResponseClass},
                    HISTORY_HEART,
                    callback);
        } catch (Exception exception) {
            // Reflection failures, such as a missing method or an exception thrown inside the SDK
            // call, complete with an empty list.
            completeHistory(completion, Collections.emptyList(), exception);
        }
    }

    @Override
    public void disconnect() {
        if (!available) return;
        // Stops any scan first; errors from disconnectBle are swallowed, and the id is cleared
        // either way.
        stopScan();
        try {
            invokeStatic("disconnectBle", new Class<?>[0]);
        } catch (Exception ignored) {
        }
        connectedRingId = "";
    }

    private void initialize(Context context) {
        if (context == null) return;
        // Catches Throwable so that missing SDK classes (ClassNotFoundException,
        // NoClassDefFoundError) leave the provider unavailable instead of crashing. clientClass
        // must load before invokeStatic runs, and the response classes must load before
        // registerCallbacks. available is set last, so any failure part-way leaves it false.
        try {
            clientClass = Class.forName("com.yucheng.ycbtsdk.YCBTClient");
            scanResponseClass = Class.forName("com.yucheng.ycbtsdk.response.BleScanResponse");
            connectResponseClass = Class.forName("com.yucheng.ycbtsdk.response.BleConnectResponse");
            dataResponseClass = Class.forName("com.yucheng.ycbtsdk.response.BleDataResponse");
            realDataResponseClass = Class.forName("com.yucheng.ycbtsdk.response.BleRealDataResponse");
            invokeStatic("initClient", new Class<?>[]{Context.class, boolean.class}, context, true);
            registerCallbacks();
            available = true;
        } catch (Throwable throwable) {
            available = false;
        }
    }

    private void registerCallbacks() throws Exception {
        // Long-lived state proxy that forwards every connection-state code the SDK reports to
        // notifyConnection.
        connectionStateProxy = proxy(connectResponseClass, (InvocationHandler) (self, method, args) -> {
            if (isObjectMethod(method)) return objectMethod(self, method, args);
            if ("onConnectResponse".equals(method.getName()) && args != null && args.length > 0) {
                notifyConnection(intValue(args[0], -1));
            }
            return null;
        });
        invokeStatic("registerBleStateChange", new Class<?>[]{connectResponseClass}, connectionStateProxy);

        realDataProxy = proxy(realDataResponseClass, (InvocationHandler) (self, method, args) -> {
            if (isObjectMethod(method)) return objectMethod(self, method, args);
            if (!"onRealDataResponse".equals(method.getName()) || args == null || args.length < 2) {
                return null;
            }
            int dataType = intValue(args[0], -1);
            if (dataType != REAL_UPLOAD_HEART) return null;
            // bpm is read from the second argument by getter or field "heartValue"; only 30 to 240
            // is passed on. The timestamp is the time of receipt, and the mode is the current
            // activeMode.
            int bpm = intValue(value(args[1], "heartValue"), -1);
            if (bpm >= 30 && bpm <= 240 && listener != null) {
                listener.onHeartRate(new HeartRateReading(
                        bpm,
                        System.currentTimeMillis(),
                        activeMode,
                        SdkFamily.YUCHENG,
                        "android",
                        connectedModel));
            }
            return null;
        });
        invokeStatic("appRegisterRealDataCallBack", new Class<?>[]{realDataResponseClass}, realDataProxy);
    }

    /**
     * Appends the callback after prefixArguments, so parameterTypes must list the callback type
     * last; for example, prefix {1, 1} becomes {1, 1, callback}. Every path, including
     * unavailability and reflection errors, ends in exactly one completion call.
     */
    private void runCommand(String method,
                            Class<?>[] parameterTypes,
                            Object[] prefixArguments,
                            Completion completion) {
        if (!available) {
            complete(completion, new IllegalStateException("当前构建未集成宇诚 Android SDK"));
            return;
        }
        try {
            Object callback = proxy(dataResponseClass, new InvocationHandler() {
                // Guards against a second completion if the SDK calls onDataResponse more than
                // once for one command.
                private boolean finished;

                @Override
                public Object invoke(Object self, Method callbackMethod, Object[] callbackArgs)
                        throws Throwable {
                    if (isObjectMethod(callbackMethod)) {
                        return objectMethod(self, callbackMethod, callbackArgs);
                    }
                    if (!finished && "onDataResponse".equals(callbackMethod.getName())
                            && callbackArgs != null && callbackArgs.length != 0) {
                        finished = true;
                        int code = intValue(callbackArgs[0], -1);
                        // Code 0 means success and completes with a null error; any other code, or
                        // -1 when unparsable, becomes an error.
                        complete(completion, code == 0
                                ? null
                                : new IllegalStateException("宇诚指环命令失败，错误码 " + code));
                    }
                    return null;
                }
            });
            Object[] arguments = new Object[prefixArguments.length + 1];
            System.arraycopy(prefixArguments, 0, arguments, 0, prefixArguments.length);
            arguments[arguments.length - 1] = callback;
            invokeStatic(method, parameterTypes, arguments);
        } catch (Exception exception) {
            complete(completion, exception);
        }
    }

    /**
     * Maps each SDK state code to a fixed status message for the listener; codes 3 and 4 also
     * clear connectedRingId, and unknown codes include their number in the message.
     */
    private void notifyConnection(int state) {
        if (state == BLE_STATE_READ_WRITE_OK) {
            if (listener != null) listener.onConnectionState(state, "已连接");
        } else if (state == BLE_STATE_TIMEOUT) {
            if (listener != null) listener.onConnectionState(state, "连接超时");
        } else if (state == BLE_STATE_NOT_OPEN) {
            if (listener != null) listener.onConnectionState(state, "系统蓝牙未开启");
        } else if (state == BLE_STATE_DISCONNECT) {
            connectedRingId = "";
            if (listener != null) listener.onConnectionState(state, "已断开");
        } else if (state == BLE_STATE_DISCONNECTING) {
            connectedRingId = "";
            if (listener != null) listener.onConnectionState(state, "正在断开连接");
        } else if (state == BLE_STATE_CONNECTING) {
            if (listener != null) listener.onConnectionState(state, "正在连接蓝牙");
        } else if (state == BLE_STATE_CONNECTED) {
            if (listener != null) listener.onConnectionState(state, "蓝牙已连接，正在发现服务");
        } else if (state == BLE_STATE_SERVICES_DISCOVERED) {
            if (listener != null) listener.onConnectionState(state, "已发现服务，正在初始化");
        } else if (state == BLE_STATE_CHARACTERISTIC_DISCOVERED) {
            if (listener != null) listener.onConnectionState(state, "正在配置指环通信");
        } else if (state == BLE_STATE_CHARACTERISTIC_NOTIFICATION) {
            if (listener != null) listener.onConnectionState(state, "正在开启指环数据通知");
        } else {
            if (listener != null) listener.onConnectionState(state, "未知连接状态（" + state + "）");
        }
    }

    /**
     * Turns the per-call connect result into the same codes the state proxy uses: 0 becomes
     * READ_WRITE_OK, and anything else becomes DISCONNECT and clears the id.
     */
    private void notifyConnectCompletion(int state) {
        if (state == 0) {
            if (listener != null) listener.onConnectionState(BLE_STATE_READ_WRITE_OK, "已连接");
        } else {
            connectedRingId = "";
            if (listener != null) listener.onConnectionState(BLE_STATE_DISCONNECT, "连接失败");
        }
    }

    /**
     * Reads the response's "data" value; if it is Iterable, each item is a record. Otherwise,
     * including when "data" is missing, the response itself is treated as one record. The result
     * is sorted by ascending sample time.
     */
    static List<HeartRateReading> parseHistoryReadings(Object response) {
        ArrayList<HeartRateReading> readings = new ArrayList<>();
        Object data = value(response, "data");
        if (data instanceof Iterable) {
            for (Object item : (Iterable<?>) data) addHistoryReading(readings, item);
        } else {
            addHistoryReading(readings, response);
        }
        Collections.sort(readings, Comparator.comparingLong(r -> r.sampleTimeMs));
        return readings;
    }

    /**
     * Null input gives an empty list and null entries are skipped; bpm, time and mode are kept,
     * while family, platform and model are replaced.
     */
    private List<HeartRateReading> withMetadata(List<HeartRateReading> readings) {
        List<HeartRateReading> enriched = new ArrayList<>();
        if (readings == null) return enriched;
        for (HeartRateReading reading : readings) {
            if (reading == null) continue;
            enriched.add(new HeartRateReading(
                    reading.bpm,
                    reading.sampleTimeMs,
                    reading.mode,
                    SdkFamily.YUCHENG,
                    "android",
                    connectedModel));
        }
        return enriched;
    }

    private static void addHistoryReading(List<HeartRateReading> readings, Object item) {
        // Records outside 30 to 240 bpm, or with no readable heart value, are dropped.
        int bpm = intValue(value(item, "heartValue"), -1);
        if (bpm < 30 || bpm > 240) return;
        // A missing start time becomes 0; for example, 200000000 becomes 200000000000 ms, and
        // negative results are clamped to 0.
        long startedAt = longValue(value(item, "heartStartTime"), 0L);
        // Values up to 1e11 are taken as seconds and scaled to milliseconds.
        long sampleTime = startedAt > 100_000_000_000L ? startedAt : startedAt * 1000L;
        readings.add(new HeartRateReading(bpm, Math.max(0L, sampleTime), HeartRateSample.Mode.HISTORY));
    }

    private void requireAvailable() {
        if (!available) throw new IllegalStateException("当前构建未集成宇诚 Android SDK");
    }

    /**
     * Passes a null receiver because the SDK entry points are static; only public methods are
     * found. An exception thrown inside the SDK arrives wrapped in InvocationTargetException.
     */
    private Object invokeStatic(String method, Class<?>[] parameterTypes, Object... args)
            throws Exception {
        Method invokeMethod = clientClass.getMethod(method, parameterTypes);
        return invokeMethod.invoke(null, args);
    }

    /**
     * Each proxy is defined in the callback interface's own class loader, so the SDK sees an
     * instance of its own type.
     */
    private static Object proxy(Class<?> interfaceClass, InvocationHandler handler) {
        return Proxy.newProxyInstance(
                interfaceClass.getClassLoader(),
                new Class<?>[]{interfaceClass},
                handler);
    }

    /**
     * Calls a public no-argument method; a missing method or any exception it throws yields null.
     */
    private static Object call(Object target, String method) {
        if (target == null) return null;
        try {
            return target.getClass().getMethod(method).invoke(target);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Looks the name up in order: as a Map key, then through the getter (for example, heartValue
     * becomes getHeartValue), then through a field declared on the exact class. A getter that
     * returns null falls through to the field. name must not be empty.
     */
    private static Object value(Object source, String name) {
        if (source instanceof Map) return ((Map<?, ?>) source).get(name);
        if (source == null) return null;
        Object value = call(source, "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
        if (value != null) return value;
        try {
            Field field = source.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(source);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Lets proxies answer Object methods themselves instead of treating them as SDK callbacks.
     */
    private static boolean isObjectMethod(Method method) {
        return method.getDeclaringClass() == Object.class;
    }

    /**
     * Gives proxies identity-based hashCode and equals and a fixed toString label.
     */
    private static Object objectMethod(Object self, Method method, Object[] args) {
        if ("hashCode".equals(method.getName())) return System.identityHashCode(self);
        if ("equals".equals(method.getName())) {
            return args != null && args.length > 0 && self == args[0];
        }
        if ("toString".equals(method.getName())) return "LantazaYuchengCallback";
        return null;
    }

    private static String stringValue(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    /**
     * Numbers are truncated (72.9 becomes 72); strings are parsed as they are, so " 72" with a
     * leading space gives the fallback.
     */
    private static int intValue(Object value, int fallback) {
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return value == null ? fallback : Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static long longValue(Object value, long fallback) {
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            return value == null ? fallback : Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * A null completion is ignored.
     */
    private static void complete(Completion completion, Exception error) {
        if (completion != null) completion.onComplete(error);
    }

    private static void completeHistory(
            HistoryCompletion completion,
            List<HeartRateReading> readings,
            Exception error) {
        if (completion != null) completion.onComplete(readings, error);
    }

    /** Whether the SDK connection state code ends a connection attempt. */
    static boolean isTerminalConnectionState(int state) {
        // DISCONNECTING (4) and the in-progress states are not terminal, and neither is success
        // (10).
        return state == BLE_STATE_TIMEOUT
                || state == BLE_STATE_NOT_OPEN
                || state == BLE_STATE_DISCONNECT;
    }
}
