/*
 * Connects to an ELM327-style Bluetooth LE adapter and wraps it in a blocking request/response
 * link. connect opens a GATT connection, then waits on a shared lock while the GATT callbacks
 * discover services, pick a write and a notify characteristic, and enable notifications. send
 * writes one ASCII command ending in a carriage return, then blocks until the notification text
 * contains the '>' prompt. The caller threads and the callbacks coordinate through one monitor,
 * which guards the connecting flag, the pending command and the response buffer. Token counters
 * let delayed retries on the main looper detect that a newer discovery or descriptor write has
 * replaced them.
 */
package com.lantaza.s1;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * ELM327 BLE 适配器的 GATT 链路。
 */
final class Elm327Link implements ObdTransport {

    /**
     * Receives readable status text and whether the link is usable; it is called from the threads
     * running connect and disconnect and also from GATT callbacks.
     */
    interface Listener { void onLinkState(String state, boolean ready); }

    /** 适配器蓝牙名的常见前缀。 */
    static final String[] NAME_PREFIXES = new String[] {
            "OBD", "ELM", "V-LINK", "VLINK", "VGATE", "KONNWEI", "ICAR", "OBDII",
    };

    /**
     * The standard Client Characteristic Configuration descriptor; writing it is what turns on
     * notifications or indications at the adapter.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * These 16-bit IDs are expanded onto the Bluetooth base UUID by uuid16; onServicesDiscovered
     * tries FFF2 in FFF0 for writing and FFF1 in FFF0 for notifications before it searches
     * elsewhere.
     */
    private static final UUID SERVICE_FFF0 = uuid16("FFF0");
    private static final UUID CHAR_FFF1 = uuid16("FFF1");
    private static final UUID CHAR_FFF2 = uuid16("FFF2");

    private final Context context;
    private final Listener listener;
    /**
     * Monitor for every wait/notifyAll here; it guards buffer, pendingCommand and connecting, and
     * ready and lastError are updated under it as well.
     */
    private final Object lock = new Object();
    /**
     * Collects notification text for the command in flight; it is cleared before each send, and on
     * timeout, flush and disconnect.
     */
    private final StringBuilder buffer = new StringBuilder();
    /**
     * Runs the delayed discovery retries, the CCCD fallback and the MTU request on the main
     * looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;

    private volatile boolean ready;
    private volatile String lastError = "";
    /** 发现一轮的令牌，防止旧回调混进新连接。 */
    private volatile int discoveryToken;
    /** CCCD 写入的令牌，同理。 */
    private volatile int descriptorToken;

    /**
     * Non-null while a send is waiting for its reply; append clears it when '>' arrives, so only
     * one command can be outstanding at a time.
     */
    private String pendingCommand;
    /**
     * True from the start of connect until finishConnect runs or the wait in connect ends; a
     * second connect during that time is rejected.
     */
    private boolean connecting;
    /**
     * 上一条 GATT 关闭时刻。{@link #connect} 里在真正建连前会等到至少过了
     * {@link #RECONNECT_COOLDOWN_MS}。
     */
    private volatile long lastClosedAt;
    private static final long RECONNECT_COOLDOWN_MS = 350L;

    Elm327Link(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    public boolean isReady() { return ready; }

    String lastError() { return lastError; }

    /**
     * 建立 GATT 连接并阻塞等待链路就绪，至少等 2 秒；没就绪则断开并抛出最后的错误。
     */
    @Override
    public void connect(String address, long timeoutMs) throws IOException {
        // These checks run before connecting is claimed, so throwing here needs no cleanup.
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) throw new IOException("这台设备不支持蓝牙");
        if (!adapter.isEnabled()) throw new IOException("蓝牙未开启，请先在系统设置里打开蓝牙");
        final BluetoothDevice device;
        try { device = adapter.getRemoteDevice(address); }
        catch (SecurityException e) { throw new IOException("没有蓝牙权限，请在系统设置里允许「附近的设备」"); }
        catch (IllegalArgumentException e) { throw new IOException("适配器地址无效：" + address); }

        // Clearing lastError here means a failure from an earlier attempt is not reported for this
        // one.
        synchronized (lock) {
            if (connecting) throw new IOException("正在连接中");
            connecting = true;
            lastError = "";
        }
        // GATT 关闭后立刻再开并不容易成功。在最短间隔未到前先等一下冷却期。
        long sinceClose = lastClosedAt == 0 ? Long.MAX_VALUE : System.currentTimeMillis() - lastClosedAt;
        // Example: if the last close was 100 ms ago, this sleeps 250 ms. A lastClosedAt of 0
        // (never closed) becomes MAX_VALUE and skips the wait, and a negative gap skips it too.
        if (sinceClose >= 0 && sinceClose < RECONNECT_COOLDOWN_MS) {
            try { Thread.sleep(RECONNECT_COOLDOWN_MS - sinceClose); }
            catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                // connecting must be released here, or every later connect would fail with
                // "already connecting".
                synchronized (lock) { connecting = false; }
                throw new IOException("连接被中断");
            }
        }
        pushState("正在连接 " + safeName(device), false);
        // autoConnect is false and LE transport is forced; from here on, the callback drives
        // discovery and notification setup.
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) {
            finishConnect(false, "无法建立 GATT 连接（设备不在范围或被占用）");
            throw new IOException("无法建立 GATT 连接");
        }
        // The wait is never shorter than 2000 ms; with timeoutMs 500 it waits 2000 ms, and the
        // timeout message says "2 秒".
        long waitMs = Math.max(2000L, timeoutMs);
        boolean linked;
        synchronized (lock) {
            long deadline = System.currentTimeMillis() + waitMs;
            // The loop absorbs spurious wakeups, and also a notifyAll from disconnect, which
            // leaves connecting set; it ends only when finishConnect clears the flag or the
            // deadline passes.
            while (connecting) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) break;
                try { lock.wait(left); }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Clearing connecting here also makes the delayed CCCD fallback and the discovery
            // fallback do nothing if they fire later.
            linked = ready;
            connecting = false;
        }
        if (!linked) {
            // disconnect closes the GATT and stamps lastClosedAt, so the next connect observes the
            // cooldown. The thrown text prefers the reason a callback recorded and uses a generic
            // hint when none was recorded.
            disconnect();
            throw new IOException(lastError.isEmpty()
                    ? waitMs / 1000L + " 秒内没连上这台适配器。BLE 同一时刻只接受一条连接：如果仪表正在用它，它会停止广播，手机就既扫不到也连不上——先把仪表断开或断电再试。"
                    : lastError);
        }
        pushState("链路就绪", true);
    }

    /**
     * 结束连接过程：记下失败原因、设置就绪状态并唤醒等待中的 {@link #connect}。
     */
    private void finishConnect(boolean success, String message) {
        // ready and connecting change together under the lock, so the loop in connect reads a
        // consistent pair.
        synchronized (lock) {
            if (!success) lastError = message;
            ready = success;
            connecting = false;
            lock.notifyAll();
        }
        // The listener is called outside the lock.
        if (!success) pushState(message, false);
    }

    @Override
    public void disconnect() {
        // Wakes any thread blocked in send or connect.
        synchronized (lock) {
            ready = false;
            buffer.setLength(0);
            pendingCommand = null;
            lock.notifyAll();
        }
        // Bumping both tokens makes every delayed discovery runnable and CCCD fallback that is
        // still queued return early.
        ++discoveryToken;
        ++descriptorToken;
        BluetoothGatt g = gatt;
        if (g != null) {
            // Exceptions are swallowed so teardown finishes; lastClosedAt is set only when a GATT
            // object actually existed.
            try {
                g.disconnect();
                g.close();
            } catch (Exception ignored) {}
            gatt = null;
            lastClosedAt = System.currentTimeMillis();
        }
        writeCharacteristic = null;
        notifyCharacteristic = null;
        pushState("未连接", false);
    }

    @Override
    public String send(String command, long timeoutMs) throws IOException {
        // Fields are copied into locals so that a concurrent disconnect, which nulls them, cannot
        // change them during this call.
        BluetoothGattCharacteristic w = writeCharacteristic;
        BluetoothGatt g = gatt;
        if (!ready || g == null || w == null) throw new IOException("适配器未连接");
        // ELM327 commands end with a carriage return; for example, "ATZ" is sent as the four ASCII
        // bytes of "ATZ\r".
        byte[] data = (command + "\r").getBytes(StandardCharsets.US_ASCII);
        // 特征支持无应答写入时用无应答写，否则用默认写。
        int type = (w.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        // The buffer is cleared before the command is registered, so text left over from an
        // earlier reply is not mixed into this one.
        synchronized (lock) {
            if (pendingCommand != null) throw new IOException("上一条命令还在等应答");
            buffer.setLength(0);
            pendingCommand = command;
        }
        if (writeBytes(g, w, data, type)) {
            synchronized (lock) {
                // The wait is at least 200 ms. It ends when append sees '>', or when flushStalled,
                // disconnect or a disconnection callback clears pendingCommand.
                long deadline = System.currentTimeMillis() + Math.max(200, timeoutMs);
                while (pendingCommand != null) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        pendingCommand = null;
                        buffer.setLength(0);
                        throw new IOException("等待 " + command + " 应答超时");
                    }
                    try { lock.wait(left); }
                    catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        pendingCommand = null;
                        throw new IOException("等待应答被中断");
                    }
                }
                // The reply is read and cleared while the lock is still held, then normalize
                // strips the prompt.
                String response = buffer.toString();
                buffer.setLength(0);
                return normalize(response);
            }
        }
        // Reached only after both write attempts fail; the pending slot is released so the next
        // send is not rejected.
        synchronized (lock) { pendingCommand = null; buffer.setLength(0); }
        throw new IOException("命令没能写入适配器（蓝牙栈忙）");
    }

    /**
     * 写入特征，第一次失败时隔 30ms 再试一次。Android 13 起 {@code writeCharacteristic}
     * 返回状态码（0 为成功），所以这里两版 API 都处理。
     */
    private boolean writeBytes(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                               byte[] data, int type) {
        // There are at most two attempts, with a 30 ms pause only after the first failure; an
        // interrupt during the pause gives up at once.
        for (int i = 0; i < 2; i++) {
            boolean ok;
            try {
                if (Build.VERSION.SDK_INT >= 33) {
                    ok = gatt.writeCharacteristic(characteristic, data, type)
                            == android.bluetooth.BluetoothStatusCodes.SUCCESS;
                } else {
                    // Before API 33 the value and write type are set on the shared characteristic
                    // object and then written, and the call returns a boolean.
                    characteristic.setWriteType(type);
                    characteristic.setValue(data);
                    ok = gatt.writeCharacteristic(characteristic);
                }
            } catch (Exception e) { ok = false; }
            if (ok) return true;
            if (i == 0) {
                try { Thread.sleep(30); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
            }
        }
        return false;
    }

    /** 丢弃进行中的请求并唤醒等待方。 */
    @Override
    public void flushStalled() {
        // A send blocked on the lock then exits its loop and returns an empty string, because the
        // buffer was just cleared.
        synchronized (lock) {
            pendingCommand = null;
            buffer.setLength(0);
            lock.notifyAll();
        }
    }

    private static String normalize(String response) {
        // Example: "41 0C 1A F8\r\r>" becomes "41 0C 1A F8\n\n", is cut before the last '>', and
        // trims to "41 0C 1A F8". Text with no '>' is kept whole.
        String raw = response.replace("\r\n", "\n").replace('\r', '\n');
        int prompt = raw.lastIndexOf('>');
        String body = prompt >= 0 ? raw.substring(0, prompt) : raw;
        return body.trim();
    }

    private void startServiceDiscovery(BluetoothGatt gatt) {
        // A fresh token invalidates earlier retry chains. The 3-second fallback passes attempt =
        // DISCOVERY_RETRIES, so it makes one try with no further retries.
        int token = ++discoveryToken;
        discoverWithRetry(gatt, token, 0);
        // 3 秒后仍在连接且没拿到可写特征，就再发起一次服务发现。
        mainHandler.postDelayed(new Runnable() {
            @Override public void run() {
                // onServicesDiscovered bumps discoveryToken, so a discovery that has already
                // answered cancels this fallback.
                if (token != discoveryToken) return;
                synchronized (lock) { if (!connecting || writeCharacteristic != null) return; }
                discoverWithRetry(gatt, token, DISCOVERY_RETRIES);
            }
        }, 3000L);
    }

    private void discoverWithRetry(BluetoothGatt gatt, int token, int attempt) {
        // Each time discoverServices returns false, it is retried 150 ms later; attempts 0, 1 and
        // 2 give three tries before the connect fails. An exception fails the connect at once.
        if (token != discoveryToken) return;
        boolean started;
        try { started = gatt.discoverServices(); } catch (Exception e) {
            finishConnect(false, "发现服务失败：" + message(e));
            return;
        }
        if (started) return;
        if (attempt >= DISCOVERY_RETRIES) {
            finishConnect(false, "服务发现无法发起（适配器拒绝）");
            return;
        }
        mainHandler.postDelayed(new Runnable() {
            @Override public void run() { discoverWithRetry(gatt, token, attempt + 1); }
        }, 150L);
    }

    private static final int DISCOVERY_RETRIES = 2;

    /**
     * Plain write and write-without-response both count; send later picks the write type from
     * these same property bits.
     */
    private static boolean isWritable(BluetoothGattCharacteristic characteristic) {
        int props = characteristic.getProperties();
        return (props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                || (props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
    }

    /**
     * Indicate counts as well, and onServicesDiscovered then writes the indication value to the
     * CCCD.
     */
    private static boolean isNotifiable(BluetoothGattCharacteristic characteristic) {
        int props = characteristic.getProperties();
        return (props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                || (props & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
    }

    /**
     * Returns the first match in the order the service reports its characteristics, or null for a
     * null service.
     */
    private static BluetoothGattCharacteristic firstWritable(BluetoothGattService service) {
        if (service == null) return null;
        for (BluetoothGattCharacteristic item : service.getCharacteristics())
            if (isWritable(item)) return item;
        return null;
    }

    private static BluetoothGattCharacteristic firstNotifiable(BluetoothGattService service) {
        if (service == null) return null;
        for (BluetoothGattCharacteristic item : service.getCharacteristics())
            if (isNotifiable(item)) return item;
        return null;
    }

    /**
     * Example: uuid16("FFF0") gives "0000fff0-0000-1000-8000-00805f9b34fb".
     */
    private static UUID uuid16(String hex16) {
        return UUID.fromString("0000" + hex16.toLowerCase(Locale.US) + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Called from the notification callbacks. '>' marks the end of a reply, and text that arrives
     * with no command pending stays in the buffer until the next send clears it.
     */
    private void append(String incoming) {
        synchronized (lock) {
            buffer.append(incoming);
            if (buffer.indexOf(">") >= 0 && pendingCommand != null) {
                pendingCommand = null;
                lock.notifyAll();
            }
        }
    }

    private void pushState(String message, boolean linkReady) {
        // This path only sets ready to true; ready is cleared by disconnect, finishConnect and the
        // disconnection callback.
        if (linkReady) ready = true;
        if (listener == null) return;
        listener.onLinkState(message, linkReady);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // A disconnection after the link was ready also goes through finishConnect, which
            // records lastError and reports the reason to the listener.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                pushState("已连接，正在发现服务", false);
                startServiceDiscovery(g);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                ready = false;
                synchronized (lock) { pendingCommand = null; lock.notifyAll(); }
                finishConnect(false, describeDisconnect(status));
            }
        }

        /** 把 GATT 状态码翻成人话。 */
        private String describeDisconnect(int status) {
            // The numeric cases follow the GATT status names noted beside them; any other code is
            // shown as a number.
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    return "适配器已断开";
                case 8: // GATT_CONN_TIMEOUT
                    return "连接超时（GATT 8）：设备没应答，确认适配器已上电、在范围内。";
                case 19: // GATT_CONN_TERMINATE_PEER_USER
                    return "适配器主动断开了连接：可能被另一台主机接走，或发射器进入了休眠。";
                case 22: // GATT_CONN_TERMINATE_LOCAL_HOST
                    return "链路被本机系统终止（GATT 22）。";
                case 133: // GATT_ERROR
                    return "连不上（GATT 133）：多半是它正被另一台主机占着，或信号太弱。发射器同一时刻只接受一条连接，被连着时也不再广播。";
                default:
                    return "适配器已断开（GATT 状态 " + status + "）";
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                finishConnect(false, "服务发现失败（状态 " + status + "）");
                return;
            }
            // Bumping the token cancels the 3-second fallback and any retries still queued.
            ++discoveryToken;

            // 优先 FFF0 服务下的 FFF2（写）/FFF1（通知），找不到再遍历所有服务。
            BluetoothGattService standard = g.getService(SERVICE_FFF0);
            // Selection order: FFF2 and FFF1 in FFF0 if their properties fit, then the first
            // suitable characteristic in FFF0, then the first one across all services for
            // whichever is still missing.
            BluetoothGattCharacteristic writable = null;
            BluetoothGattCharacteristic notifiable = null;
            if (standard != null) {
                BluetoothGattCharacteristic candidate = standard.getCharacteristic(CHAR_FFF2);
                if (candidate != null && isWritable(candidate)) writable = candidate;
                candidate = standard.getCharacteristic(CHAR_FFF1);
                if (candidate != null && isNotifiable(candidate)) notifiable = candidate;
                if (writable == null) writable = firstWritable(standard);
                if (notifiable == null) notifiable = firstNotifiable(standard);
            }
            if (writable == null || notifiable == null) {
                for (BluetoothGattService service : g.getServices()) {
                    if (writable == null) writable = firstWritable(service);
                    if (notifiable == null) notifiable = firstNotifiable(service);
                }
            }
            if (writable == null) {
                finishConnect(false, "这台适配器没有可写特征（不是 ELM327？）");
                return;
            }
            // A notify characteristic from the write characteristic's own service is preferred; if
            // that service has none, the one from another service is kept.
            if (notifiable != null && writable.getService() != null
                    && !writable.getService().getUuid().equals(notifiable.getService().getUuid())) {
                // 写/读不在同一个服务时，尽量改用写特征所在服务里的通知特征。
                BluetoothGattCharacteristic sameService = firstNotifiable(writable.getService());
                if (sameService != null) notifiable = sameService;
            }
            writeCharacteristic = writable;
            // When nothing is notifiable, the write characteristic itself is subscribed.
            notifyCharacteristic = notifiable != null ? notifiable : writable;

            // This only enables delivery on the phone side; the CCCD write below enables it at the
            // adapter.
            try { g.setCharacteristicNotification(notifyCharacteristic, true); }
            catch (Exception e) {
                finishConnect(false, "订阅通知失败：" + message(e));
                return;
            }
            try { g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH); }
            catch (Exception ignored) {}
            requestMtuWhenIdle(g);

            // Indication is chosen whenever the characteristic supports it, even if it also
            // supports notify; with no CCCD, the link is declared ready at once.
            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CCCD);
            boolean indicate = (notifyCharacteristic.getProperties()
                    & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
            if (descriptor == null) { finishConnect(true, "链路就绪"); return; }
            // The token lets onDescriptorWrite or disconnect cancel the 2.5-second fallback.
            final int token = ++descriptorToken;
            boolean started;
            try {
                byte[] value = indicate
                        ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                if (Build.VERSION.SDK_INT >= 33) {
                    started = g.writeDescriptor(descriptor, value)
                            == android.bluetooth.BluetoothStatusCodes.SUCCESS;
                } else {
                    descriptor.setValue(value);
                    started = g.writeDescriptor(descriptor);
                }
            } catch (Exception e) { started = false; }
            if (!started) {
                // 描述符写不出去时仍按链路就绪处理。
                finishConnect(true, "链路就绪");
                return;
            }
            // CCCD 回调 2.5 秒内没到，也按链路就绪处理。
            mainHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    if (token != descriptorToken) return;
                    // Skips if the link is already ready or connect has stopped waiting.
                    synchronized (lock) { if (ready || !connecting) return; }
                    finishConnect(true, "链路就绪");
                }
            }, 2500L);
        }

        /**
         * 1.2 秒后若链路仍就绪、还是同一条 GATT 且没有进行中的命令，就申请更大的 MTU。
         */
        private void requestMtuWhenIdle(BluetoothGatt g) {
            mainHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    synchronized (lock) {
                        // The gatt == g check keeps a runnable from an earlier connection away
                        // from a newer one.
                        if (!ready || gatt != g || pendingCommand != null) return;
                    }
                    try { g.requestMtu(517); } catch (Exception ignored) {}
                }
            }, 1200L);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) {
            // Other descriptors are ignored; bumping the token cancels the 2.5-second fallback,
            // and a non-success status fails the connect.
            if (d == null || !CCCD.equals(d.getUuid())) return;
            ++descriptorToken;
            finishConnect(s == BluetoothGatt.GATT_SUCCESS,
                    s == BluetoothGatt.GATT_SUCCESS ? "链路就绪" : "开通知失败（状态 " + s + "）");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // From API 33 the three-argument overload handles the data; returning here keeps the
            // same bytes from being appended twice.
            if (Build.VERSION.SDK_INT >= 33) return; // 交给新版回调
            byte[] data = c.getValue();
            if (data != null && data.length != 0) append(new String(data, StandardCharsets.US_ASCII));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] data) {
            if (data != null && data.length != 0) append(new String(data, StandardCharsets.US_ASCII));
        }
    };

    /**
     * Without Bluetooth permission, a generic label is shown instead of the name and address.
     */
    private static String safeName(BluetoothDevice device) {
        try {
            String name = device.getName();
            String address = device.getAddress();
            return name != null && !name.isEmpty() ? name + " · " + address : address;
        } catch (SecurityException e) { return "适配器"; }
    }

    /**
     * Falls back to the exception's class name when it has no message.
     */
    private static String message(Exception e) {
        String msg = e.getMessage();
        return msg == null ? e.getClass().getSimpleName() : msg;
    }

    /**
     * The match is a case-insensitive prefix test; for example, "vLink-123" becomes "VLINK-123"
     * and matches "VLINK".
     */
    static boolean looksLikeAdapter(String name) {
        if (name == null) return false;
        String upper = name.toUpperCase(Locale.US);
        for (String prefix : NAME_PREFIXES) if (upper.startsWith(prefix)) return true;
        return false;
    }
}
