/*
 * Presents the ring SDK adapters as one provider. It builds one adapter per family, gives each a
 * bridge listener bound to that family, and forwards calls to whichever adapter is active.
 * Scanning fans out to every available adapter, or only to the family chosen by setScanFamily.
 * Each device an adapter reports is recorded in routes under its routeKey, so that connect can
 * find the adapter that found it. Without an active adapter, start and sync calls fail through
 * their completion, while stop calls complete with no error.
 */
package com.lantaza.s1;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RingHeartRateProviderRouter implements RingHeartRateProvider {
    /**
     * The outer listener receives whatever the bridges let through; it may be null, and every
     * forward checks for that.
     */
    private final RingHeartRateProvider.Listener listener;
    /**
     * Registration order fixes the order of scanning and of the names joined in sdkName.
     */
    private final List<RingHeartRateProvider> providers = new ArrayList<>();
    private final Map<SdkFamily, RingHeartRateProvider> providersByFamily = new LinkedHashMap<>();
    /**
     * Maps routeKey to the adapter whose bridge reported the device. Bridges fill it during scans,
     * and every startScan clears it.
     */
    private final Map<String, RingHeartRateProvider> routes = new LinkedHashMap<>();

    /**
     * UNKNOWN means scan with every available adapter.
     */
    private SdkFamily scanFamily = SdkFamily.UNKNOWN;
    /**
     * Set only by connect and cleared by disconnect. Bridges compare against it to decide which
     * events to forward.
     */
    private RingHeartRateProvider activeProvider;

    RingHeartRateProviderRouter(Context context,
                                RingHeartRateProvider.Listener listener) {
        this.listener = listener;
        // Each adapter gets its own bridge, so the router knows which family every event comes
        // from.
        register(new MyRingHeartRateProvider(context, bridge(SdkFamily.MYRING)));
        register(new YuchengRingHeartRateProvider(context, bridge(SdkFamily.YUCHENG)));
        register(new HBandRingHeartRateProvider(context, bridge(SdkFamily.HBAND)));
    }

    @Override
    public String sdkName() {
        // Joins the names of available adapters with " / ", e.g. "A / B" when two are available. A
        // fixed fallback label is returned when none is available.
        StringBuilder builder = new StringBuilder();
        for (RingHeartRateProvider provider : providers) {
            if (!provider.isAvailable()) continue;
            if (builder.length() > 0) builder.append(" / ");
            builder.append(provider.sdkName());
        }
        return builder.length() == 0 ? "未集成" : builder.toString();
    }

    @Override
    public SdkFamily sdkFamily() {
        return activeProvider == null ? SdkFamily.UNKNOWN : activeProvider.sdkFamily();
    }

    @Override
    public boolean isAvailable() {
        for (RingHeartRateProvider provider : providers) {
            if (provider.isAvailable()) return true;
        }
        return false;
    }

    @Override
    public String connectedRingId() {
        return activeProvider == null ? "" : activeProvider.connectedRingId();
    }

    @Override
    public void setScanFamily(SdkFamily family) {
        // A null argument is stored as UNKNOWN, so startScan compares without a null check.
        scanFamily = family == null ? SdkFamily.UNKNOWN : family;
    }

    @Override
    public void startScan() throws Exception {
        // Clearing first means connect cannot use a route from an earlier scan; connect still
        // falls back to the device's own family.
        routes.clear();
        // Targeted scan: a missing or unavailable adapter throws, and the adapter's own startScan
        // exception propagates unchanged.
        if (scanFamily != SdkFamily.UNKNOWN) {
            RingHeartRateProvider provider = providersByFamily.get(scanFamily);
            if (provider == null || !provider.isAvailable()) {
                throw new IllegalStateException(scanFamily.title + " SDK 当前不可用");
            }
            provider.startScan();
            return;
        }

        // Fan-out scan: one adapter failing does not stop the others, and the call succeeds if at
        // least one started. If none started, it rethrows the last error, or a generic one when no
        // adapter was available.
        Exception lastError = null;
        boolean started = false;
        for (RingHeartRateProvider provider : providers) {
            if (!provider.isAvailable()) continue;
            try {
                provider.startScan();
                started = true;
            } catch (Exception error) {
                lastError = error;
            }
        }
        if (!started) {
            throw lastError == null ? new IllegalStateException("当前构建未集成智能指环 SDK") : lastError;
        }
    }

    @Override
    public void stopScan() {
        // Every adapter is told to stop, including unavailable ones and ones that never started.
        for (RingHeartRateProvider provider : providers) {
            provider.stopScan();
        }
    }

    @Override
    public void connect(RingDevice device) throws Exception {
        // The emptiness test works because RingDevice turns a null id into "" and trims it.
        if (device == null || device.id.isEmpty()) {
            throw new IllegalArgumentException("指环标识不能为空");
        }
        // A route from the latest scan wins. Otherwise the adapter for the device's own family is
        // used, and UNKNOWN has no adapter, so such a device fails.
        RingHeartRateProvider provider = routes.get(device.routeKey());
        if (provider == null) {
            provider = providersByFamily.get(device.sdkFamily);
        }
        if (provider == null || !provider.isAvailable()) {
            throw new IllegalStateException(device.sdkFamily.title + " SDK 当前不可用");
        }

        // Scans stop and a different previous adapter is disconnected before switching.
        // activeProvider is set before provider.connect, so the bridge already forwards connection
        // events that the adapter emits while connecting.
        stopScan();
        if (activeProvider != null && activeProvider != provider) {
            activeProvider.disconnect();
        }
        activeProvider = provider;
        provider.connect(device);
    }

    @Override
    public void startHeartRate(HeartRateSample.Mode mode, Completion completion) {
        RingHeartRateProvider provider = activeProvider;
        if (provider == null) {
            complete(completion, new IllegalStateException("请先连接智能指环"));
            return;
        }
        provider.startHeartRate(mode, completion);
    }

    @Override
    public void stopHeartRate(Completion completion) {
        RingHeartRateProvider provider = activeProvider;
        if (provider == null) {
            // A stop with nothing connected counts as done and completes with no error.
            complete(completion, null);
            return;
        }
        provider.stopHeartRate(completion);
    }

    @Override
    public void syncHeartRateHistory(HistoryCompletion completion) {
        RingHeartRateProvider provider = activeProvider;
        if (provider == null) {
            // The history callback still gets a non-null, empty list alongside the error.
            completeHistory(completion, new ArrayList<>(),
                    new IllegalStateException("请先连接智能指环"));
            return;
        }
        provider.syncHeartRateHistory(completion);
    }

    @Override
    public void startVital(WearableVitalSample.Type type, Completion completion) {
        RingHeartRateProvider provider = activeProvider;
        if (provider == null) {
            complete(completion, new IllegalStateException("请先连接智能指环"));
            return;
        }
        provider.startVital(type, completion);
    }

    @Override
    public void stopVital(WearableVitalSample.Type type, Completion completion) {
        RingHeartRateProvider provider = activeProvider;
        if (provider == null) {
            complete(completion, null);
            return;
        }
        provider.stopVital(type, completion);
    }

    @Override
    public void syncActivityAndSleep(Completion completion) {
        RingHeartRateProvider provider = activeProvider;
        if (provider == null) {
            complete(completion, new IllegalStateException("请先连接智能指环"));
            return;
        }
        provider.syncActivityAndSleep(completion);
    }

    @Override
    public void disconnect() {
        // After this, activeProvider is null, so bridges again forward connection state from every
        // adapter but drop all data events.
        stopScan();
        RingHeartRateProvider provider = activeProvider;
        if (provider != null) provider.disconnect();
        activeProvider = null;
    }

    private void register(RingHeartRateProvider provider) {
        providers.add(provider);
        // Keyed by the adapter's own sdkFamily(), which is the family the bridges and connect look
        // up.
        providersByFamily.put(provider.sdkFamily(), provider);
    }

    /**
     * Returns a listener bound to one family. It retags scan results and filters the other events
     * by whether that family's adapter is active.
     */
    private RingHeartRateProvider.Listener bridge(SdkFamily family) {
        return new RingHeartRateProvider.Listener() {
            @Override
            public void onScanDevice(RingDevice device) {
                // Devices with an empty id are neither routed nor forwarded.
                if (device == null || device.id.isEmpty()) return;
                RingDevice routed = device;
                // A device reported with another family is rebuilt under this bridge's family. For
                // example, UNKNOWN with id "X" from the YUCHENG adapter becomes route "yucheng:X",
                // so routing and the outer listener agree with the adapter that found it.
                if (routed.sdkFamily != family) {
                    routed = new RingDevice(routed.id, routed.name, routed.rssi, family,
                            routed.platform, routed.model, routed.crpProfile);
                }
                RingHeartRateProvider provider = providersByFamily.get(family);
                if (provider != null) routes.put(routed.routeKey(), provider);
                if (RingHeartRateProviderRouter.this.listener != null) {
                    RingHeartRateProviderRouter.this.listener.onScanDevice(routed);
                }
            }

            @Override
            public void onConnectionState(int state, String message) {
                // Connection state passes while no adapter is active, so every adapter's state is
                // seen during scanning. Once one adapter is active, only its state passes.
                if (providersByFamily.get(family) != activeProvider && activeProvider != null) return;
                if (listener != null) listener.onConnectionState(state, message);
            }

            @Override
            public void onHeartRate(HeartRateReading reading) {
                // Data passes only from the active adapter. With none active, the registered
                // adapter never equals null, so everything is dropped.
                if (providersByFamily.get(family) != activeProvider) return;
                if (listener != null) listener.onHeartRate(reading);
            }

            @Override
            public void onVital(VitalReading reading) {
                if (providersByFamily.get(family) != activeProvider) return;
                if (listener != null) listener.onVital(reading);
            }

            @Override
            public void onActivity(ActivityReading reading) {
                if (providersByFamily.get(family) != activeProvider) return;
                if (listener != null) listener.onActivity(reading);
            }

            @Override
            public void onSleep(SleepReading reading) {
                if (providersByFamily.get(family) != activeProvider) return;
                if (listener != null) listener.onSleep(reading);
            }
        };
    }

    /**
     * Both helpers ignore a null callback, so callers may omit it.
     */
    private static void complete(Completion completion, Exception error) {
        if (completion != null) completion.onComplete(error);
    }

    private static void completeHistory(HistoryCompletion completion,
                                        List<HeartRateReading> readings,
                                        Exception error) {
        if (completion != null) completion.onComplete(readings, error);
    }
}
