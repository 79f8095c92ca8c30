/*
 * Adapts a ring SDK, reached only through reflection and dynamic proxies, to the
 * RingHeartRateProvider interface. The constructor loads the SDK classes and its singleton
 * manager. If that fails, the provider stays unavailable, and calls that need the SDK either throw
 * or complete with an error. Each SDK callback interface is implemented by a Proxy whose handler
 * reacts to one method name and forwards results through post, so Listener and Completion calls
 * run on the main thread. The expected order is startScan, connect, then startHeartRate once
 * notifyState has marked the ring connected; in monitor mode each accepted reading schedules a
 * fresh detector start one second later.
 */
package com.lantaza.s1;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;

final class HBandRingHeartRateProvider implements RingHeartRateProvider {
    /**
     * Result code the SDK callbacks report for success; any other code, or -1 when none can be
     * read, is treated as failure.
     */
    private static final int REQUEST_SUCCESS = 0;
    /**
     * Scan length passed to startScanDevice; stopScan, which connect also calls, ends it earlier.
     */
    private static final int SCAN_DURATION_SECONDS = 10;
    /**
     * Quiet time after a monitor-mode reading before monitorRestartRunnable starts the detector
     * again.
     */
    private static final long MONITOR_RESTART_DELAY_MS = 1_000L;

    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Class<?> managerClass;
    private Class<?> searchResponseClass;
    private Class<?> connectResponseClass;
    private Class<?> notifyResponseClass;
    private Class<?> writeResponseClass;
    private Class<?> heartListenerClass;
    /**
     * SDK singleton set by initialize; null whenever the SDK could not be loaded or initialized.
     */
    private Object manager;
    /**
     * Each callback field holds the proxy most recently handed to the SDK and is replaced on every
     * call that builds a new one.
     */
    private Object scanCallback;
    private Object connectCallback;
    private Object notifyCallback;
    private Object writeCallback;
    private Object heartCallback;
    /**
     * True only after initialize loaded every class and initialized the manager; nothing else sets
     * it.
     */
    private boolean available;
    /**
     * Set true only by a successful notifyState; connect, disconnect and failure callbacks clear
     * it.
     */
    private boolean connected;
    /**
     * Gates both the reading handler and monitorRestartRunnable, so clearing it stops readings
     * from reaching the listener.
     */
    private boolean measuring;
    /**
     * Normalized ring address, non-empty only while connected; startHeartRate refuses to run when
     * it is empty.
     */
    private String connectedRingId = "";
    /**
     * Model label stamped on every reading; connect replaces it with the normalized model of the
     * chosen device.
     */
    private String connectedModel = "hk18";
    private HeartRateSample.Mode activeMode = HeartRateSample.Mode.MONITOR;

    HBandRingHeartRateProvider(Context context, Listener listener) {
        this.listener = listener;
        // The SDK singleton is initialized with the application context rather than the caller's
        // context; a null context leaves the provider unavailable.
        initialize(context == null ? null : context.getApplicationContext());
    }

    @Override
    public String sdkName() {
        return "HBand";
    }

    @Override
    public SdkFamily sdkFamily() {
        return SdkFamily.HBAND;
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
        requireAvailable();
        // A new proxy is built for every scan, replacing any earlier one.
        scanCallback = proxy(searchResponseClass, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (isObjectMethod(method)) return objectMethod(proxy, method, args);
                if ("onDeviceFounded".equals(method.getName())
                        && args != null
                        && args.length != 0
                        && args[0] != null) {
                    Object device = args[0];
                    String id = stringValue(call(device, "getAddress"));
                    // Devices without an address are skipped, because the address becomes the ring
                    // id that connect requires.
                    if (id.isEmpty()) return null;
                    String name = stringValue(call(device, "getName"));
                    // rssi is read as a public field, not a getter; 0 is used when it is absent or
                    // unreadable.
                    int signal = intValue(value(device, "rssi"), 0);
                    emitDevice(new RingDevice(id, name, signal, SdkFamily.HBAND, "android", name));
                }
                return null;
            }
        });
        // int.class is required because getMethod matches declared parameter types exactly, and
        // Integer.class would not find the method.
        invoke(manager, "startScanDevice",
                new Class<?>[]{int.class, searchResponseClass}, SCAN_DURATION_SECONDS, scanCallback);
    }

    @Override
    public void stopScan() {
        // When the SDK was never loaded there is nothing to stop, so this returns quietly instead
        // of throwing.
        if (!available) return;
        try {
            invoke(manager, "stopScanDevice", new Class<?>[0]);
        } catch (Exception ignored) {
            // Failures while stopping the scan are ignored.
        }
        scanCallback = null;
    }

    @Override
    public void connect(RingDevice device) throws Exception {
        requireAvailable();
        if (device == null || device.id.isEmpty()) {
            throw new IllegalArgumentException("指环标识不能为空");
        }
        // Scanning is stopped first, and connection state is reset so startHeartRate refuses to
        // run until notifyState reports success.
        stopScan();
        connected = false;
        connectedRingId = "";
        final String address = device.id.trim();
        connectedModel = HeartRateSample.normalizeModel(SdkFamily.HBAND, device.model);
        notifyConnection(5, "正在连接 HBand 指环");
        connectCallback = proxy(connectResponseClass, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (isObjectMethod(method)) return objectMethod(proxy, method, args);
                // connectState only handles failures; success is not final until notifyState
                // confirms that notifications are set up.
                if ("connectState".equals(method.getName())
                        && args != null
                        && args.length != 0) {
                    int code = intValue(args[0], -1);
                    if (code != REQUEST_SUCCESS) {
                        connected = false;
                        notifyConnection(3, "HBand 连接失败，错误码 " + code);
                    }
                }
                return null;
            }
        });
        notifyCallback = proxy(notifyResponseClass, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (isObjectMethod(method)) return objectMethod(proxy, method, args);
                if ("notifyState".equals(method.getName())
                        && args != null
                        && args.length != 0) {
                    int code = intValue(args[0], -1);
                    // This callback alone decides the connected state: code 0 stores the
                    // normalized address as the ring id, and any other code clears it.
                    connected = code == REQUEST_SUCCESS;
                    connectedRingId = connected ? HeartRateSample.normalizeRingId(address) : "";
                    notifyConnection(connected ? 10 : 3,
                            connected ? "已连接 HBand 指环" : "HBand 通知初始化失败，错误码 " + code);
                }
                return null;
            }
        });
        // Both proxies go into one call; its result arrives only through them, so connect returns
        // before the ring is connected.
        invoke(manager, "connectDevice",
                new Class<?>[]{String.class, String.class,
                        connectResponseClass, notifyResponseClass},
                address, device.name, connectCallback, notifyCallback);
    }

    @Override
    public void startHeartRate(HeartRateSample.Mode mode, Completion completion) {
        // Any other mode is rejected through the completion, not thrown.
        if (mode != HeartRateSample.Mode.SINGLE && mode != HeartRateSample.Mode.MONITOR) {
            complete(completion, new IllegalArgumentException("不支持的心率测量模式"));
            return;
        }
        if (!available || !connected || connectedRingId.isEmpty()) {
            complete(completion, new IllegalStateException("请先连接 HBand 智能指环"));
            return;
        }
        activeMode = mode;
        measuring = true;
        // Cancels a restart left over from an earlier monitor session before starting a new
        // detector.
        mainHandler.removeCallbacks(monitorRestartRunnable);
        try {
            startDetectHeart(completion);
        } catch (Exception error) {
            // If the SDK call throws synchronously, measuring is cleared so no readings or
            // restarts are accepted for this failed start.
            measuring = false;
            complete(completion, error);
        }
    }

    @Override
    public void stopHeartRate(Completion completion) {
        // Cleared before the SDK call, so readings still in flight are dropped and any restart
        // already queued returns without doing anything.
        measuring = false;
        mainHandler.removeCallbacks(monitorRestartRunnable);
        // Without an SDK there is no detector running, so stopping counts as a success.
        if (!available || manager == null) {
            complete(completion, null);
            return;
        }
        try {
            invoke(manager, "stopDetectHeart",
                    new Class<?>[]{writeResponseClass}, writeResponse(completion));
        } catch (Exception error) {
            complete(completion, error);
        }
    }

    @Override
    public void syncHeartRateHistory(HistoryCompletion completion) {
        // Always completes with an empty list and an error, without calling the SDK.
        completeHistory(completion, Collections.<HeartRateReading>emptyList(),
                new IllegalStateException("HBand 当前 SDK 的稳定心率历史回调需要设备型号专用配置"));
    }

    @Override
    public void disconnect() {
        stopScan();
        measuring = false;
        connected = false;
        connectedRingId = "";
        // Any pending monitor restart is cancelled as well, so the detector is not restarted after
        // disconnecting.
        mainHandler.removeCallbacks(monitorRestartRunnable);
        if (available && manager != null) {
            try {
                // A null completion means the disconnect result is never reported.
                invoke(manager, "disconnectWatch",
                        new Class<?>[]{writeResponseClass}, writeResponse(null));
            } catch (Exception ignored) {
                // Failures while disconnecting are ignored.
            }
        }
    }

    private void initialize(Context context) {
        if (context == null) return;
        try {
            // Any missing class throws here; the Throwable catch turns it, or a linkage error,
            // into an unavailable provider rather than a failed constructor.
            managerClass = Class.forName("com.veepoo.protocol.VPOperateManager");
            searchResponseClass = Class.forName("com.inuker.bluetooth.library.search.response.SearchResponse");
            connectResponseClass = Class.forName("com.veepoo.protocol.listener.base.IConnectResponse");
            notifyResponseClass = Class.forName("com.veepoo.protocol.listener.base.INotifyResponse");
            writeResponseClass = Class.forName("com.veepoo.protocol.listener.base.IBleWriteResponse");
            heartListenerClass = Class.forName("com.veepoo.protocol.listener.data.IHeartDataListener");
            // getInstance is called with a null target, so it must be a static method.
            manager = managerClass.getMethod("getInstance").invoke(null);
            invoke(manager, "init", new Class<?>[]{Context.class}, context);
            available = manager != null;
        } catch (Throwable error) {
            available = false;
            manager = null;
        }
    }

    private void startDetectHeart(Completion completion) throws Exception {
        // A fresh write callback is built on every start; monitor restarts pass a null completion,
        // so their result is discarded by complete.
        writeCallback = writeResponse(completion);
        heartCallback = proxy(heartListenerClass, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (isObjectMethod(method)) return objectMethod(proxy, method, args);
                if ("onDataChange".equals(method.getName())
                        && args != null
                        && args.length != 0
                        && args[0] != null) {
                    // bpm is read through a getData getter on the event object; -1 is used when it
                    // cannot be read.
                    int bpm = intValue(call(args[0], "getData"), -1);
                    // Values outside 30..240 are dropped: 25 or 250 reach no listener and schedule
                    // no restart, while 72 does both.
                    if (!measuring || bpm < 30 || bpm > 240) return null;
                    final HeartRateReading reading = new HeartRateReading(
                            bpm,
                            System.currentTimeMillis(),
                            activeMode,
                            SdkFamily.HBAND,
                            "android",
                            connectedModel);
                    // The reading was created before posting, so its timestamp is the time it
                    // arrived, not the time the listener ran.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) listener.onHeartRate(reading);
                        }
                    });
                    // Restarting the same detector keeps monitor mode continuous.
                    if (activeMode == HeartRateSample.Mode.MONITOR && measuring) {
                        // Removing before posting keeps at most one restart queued, so steady
                        // readings keep pushing it back and it fires one second after the last
                        // reading.
                        mainHandler.removeCallbacks(monitorRestartRunnable);
                        mainHandler.postDelayed(monitorRestartRunnable,
                                MONITOR_RESTART_DELAY_MS);
                    }
                }
                return null;
            }
        });
        invoke(manager, "startDetectHeart",
                new Class<?>[]{writeResponseClass, heartListenerClass}, writeCallback, heartCallback);
    }

    private Object writeResponse(final Completion completion) {
        return proxy(writeResponseClass, new InvocationHandler() {
            // Only the first onResponse completes; later responses on the same proxy are ignored,
            // so a completion runs at most once.
            private boolean completed;

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (isObjectMethod(method)) return objectMethod(proxy, method, args);
                if ("onResponse".equals(method.getName()) && !completed) {
                    completed = true;
                    // A missing or non-numeric code becomes -1 and is reported as a failure.
                    int code = args == null || args.length == 0 ? -1 : intValue(args[0], -1);
                    complete(completion, code == REQUEST_SUCCESS
                            ? null
                            : new IllegalStateException("HBand 指环命令失败，错误码 " + code));
                }
                return null;
            }
        });
    }

    /**
     * All scan results go through post, so listeners see them on the main thread.
     */
    private void emitDevice(final RingDevice device) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onScanDevice(device);
            }
        });
    }

    private void notifyConnection(final int state, final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onConnectionState(state, message);
            }
        });
    }

    private void requireAvailable() {
        if (!available) {
            throw new IllegalStateException("当前构建未集成 HBand Android SDK");
        }
    }

    /**
     * Runs the action at once when already on the main thread and queues it otherwise, so every
     * listener and completion call made through here runs on the main thread.
     */
    private void post(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    /**
     * Exceptions from reflection or from the SDK method itself reach the caller; a null target
     * throws before any lookup.
     */
    private static Object invoke(
            Object target, String methodName, Class<?>[] types, Object... arguments)
            throws Exception {
        if (target == null) {
            throw new IllegalStateException("HBand SDK 尚未初始化");
        }
        // getMethod finds only public methods, and the types array must match the declared
        // signature exactly.
        return target.getClass().getMethod(methodName, types).invoke(target, arguments);
    }

    /**
     * Unlike invoke, any failure returns null, so callers fall back to defaults through
     * stringValue or intValue.
     */
    private static Object call(Object target, String methodName) {
        try {
            return target == null
                    ? null
                    : target.getClass().getMethod(methodName).invoke(target);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Object value(Object target, String fieldName) {
        try {
            return target == null
                    ? null
                    : target.getClass().getField(fieldName).get(target);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The proxy is defined in the interface's own class loader, so it can be passed where the SDK
     * expects that interface.
     */
    private static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(
                type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    private static boolean isObjectMethod(Method method) {
        return method.getDeclaringClass() == Object.class;
    }

    /**
     * Object methods are answered by identity, so a callback proxy equals only itself and hashes
     * the same way as its identity.
     */
    private static Object objectMethod(Object proxy, Method method, Object[] args) {
        if ("hashCode".equals(method.getName())) return System.identityHashCode(proxy);
        if ("equals".equals(method.getName())) {
            return args != null && args.length > 0 && proxy == args[0];
        }
        if ("toString".equals(method.getName())) return "LantazaHBandCallback";
        return null;
    }

    /**
     * Numbers are truncated and strings parsed: 72.9 gives 72, "72" gives 72, and "n/a" or null
     * gives the fallback.
     */
    private static int intValue(Object value, int fallback) {
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return value == null ? fallback : Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static String stringValue(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    /**
     * A null error gives a fixed text, a blank message gives the exception's simple class name
     * such as IllegalStateException, and any other message is returned trimmed.
     */
    private static String message(Exception error) {
        return error == null || error.getMessage() == null || error.getMessage().trim().isEmpty()
                ? error == null ? "未知错误" : error.getClass().getSimpleName()
                : error.getMessage().trim();
    }

    /**
     * A null completion is skipped, so results of restarts and disconnects are dropped here.
     */
    private void complete(final Completion completion, final Exception error) {
        if (completion == null) return;
        post(new Runnable() {
            @Override
            public void run() { completion.onComplete(error); }
        });
    }

    private void completeHistory(
            final HistoryCompletion completion,
            final List<HeartRateReading> readings,
            final Exception error) {
        if (completion == null) return;
        post(new Runnable() {
            @Override
            public void run() { completion.onComplete(readings, error); }
        });
    }

    /**
     * Restarts the detector in monitor mode; it is scheduled only by the reading handler and
     * cancelled by start, stop and disconnect.
     */
    private final Runnable monitorRestartRunnable = new Runnable() {
        @Override
        public void run() {
            // State is checked again when the runnable fires, because stop or disconnect may have
            // run during the one-second delay.
            if (!measuring
                    || !connected
                    || activeMode != HeartRateSample.Mode.MONITOR) {
                return;
            }
            try {
                startDetectHeart(null);
            } catch (Exception error) {
                // A failed restart ends measuring and is reported as a connection-state message,
                // since no completion exists for restarts.
                measuring = false;
                notifyConnection(3,
                        "HBand 连续心率重新启动失败：" + message(error));
            }
        }
    };
}
