/*
 * Turns vehicle telemetry into a continuously rendered engine sound and publishes readouts for a
 * UI to poll. Snapshots arrive through offer, computeTarget maps them to rpm, load, throttle and
 * speed, and the result is pushed into an EngineSynth whose mono output a dedicated thread writes
 * as stereo float PCM to an AudioTrack. A preview mode replaces telemetry with a fixed rpm sweep.
 * Two main-thread ticks refresh the readouts and the level meter. An audio device callback
 * re-picks the route label and restarts playback; restartToken lets an explicit stop cancel a
 * pending restart.
 */
package com.lantaza.s1;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

/**
 * 发动机声浪引擎。车有转速信号就直接用转速驱动音调；
 * 没有就按车速推算，并明说这是推算。输出走当前音频路由，路由变化时自动重开。
 */
final class SoundEngine {

    /**
     * SharedPreferences file and keys for the persisted profile id, volume and rpm-follow flag.
     */
    private static final String PREFS = "sr.sound";
    private static final String KEY_PROFILE = "profileId";
    private static final String KEY_VOLUME = "volume";
    private static final String KEY_FOLLOW = "followRpm";

    /**
     * Frames per render block; at 48000 Hz one block is about 10.7 ms of sound.
     */
    private static final int FRAMES = 512;

    private static final int LEVEL_SLOTS = 30;
    /**
     * Meter history, oldest value at index 0 and newest at the last slot; 30 slots at the 45 ms
     * tick span about 1.35 s.
     */
    final float[] levelHistory = new float[LEVEL_SLOTS];

    private final EngineSynth synth = new EngineSynth();
    private final AudioManager audioManager;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Only a default; buildTrack overwrites it with whichever rate actually opened the track.
     */
    private int sampleRate = 48000;
    private SoundProfile profile;
    private double volume = 0.62;
    private boolean followRpm = true;

    /**
     * Both flags are read by the render thread's loop while the main thread changes them.
     */
    private volatile boolean running;
    private volatile boolean previewing;
    /**
     * Advanced only by applyPreviewTarget; refreshReading reads it to show the same swept rpm.
     */
    private double previewPhase;
    private AudioTrack track;

    private Thread renderThread;
    /**
     * Bumped by stop so that a delayed restart scheduled in onRouteChanged sees a different value
     * and does nothing.
     */
    private int restartToken;

    /**
     * Most recent snapshot from offer; it stays null until the first one, which computeTarget
     * treats as no data.
     */
    private volatile TelemetrySnapshot latest;
    private AudioDeviceCallback deviceCallback;

    // 这些字段供 UI 读取显示。
    volatile String stateText = "未开启";
    volatile String lastError;
    volatile String routeLabel = "手机扬声器";
    volatile String routeNote;
    volatile boolean routeIsCarStereo;

    volatile double readingRpm;
    volatile double readingHz;
    volatile boolean readingLive;
    volatile boolean readingDerived;
    volatile String readingNote;

    /** 0..1，每 45ms 更新一次。 */
    volatile float level;
    /**
     * Runs every 200 ms on the main looper until release clears the handler.
     */
    private final Runnable readoutTick = new Runnable() {
        @Override public void run() {
            refreshReading();
            main.postDelayed(this, 200L);
        }
    };

    /**
     * Samples the synth peak every 45 ms; the clamp keeps history values in 0..1 even if the peak
     * overshoots.
     */
    private final Runnable levelTick = new Runnable() {
        @Override public void run() {
            float pk = synth.peakLevel();
            level = pk;
            // 历史向左挪一格，新值落最右
            System.arraycopy(levelHistory, 1, levelHistory, 0, LEVEL_SLOTS - 1);
            levelHistory[LEVEL_SLOTS - 1] = Math.max(0f, Math.min(1f, pk));
            main.postDelayed(this, 45L);
        }
    };

    /**
     * The application context is kept so the engine does not hold a caller's Activity. Prefs are
     * loaded before anything reads profile or volume, and both ticks start immediately, even
     * before any sound plays.
     */
    SoundEngine(Context context) {
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        loadPrefs();
        updateRoute();
        registerDeviceCallback();
        main.postDelayed(readoutTick, 200L);
        main.postDelayed(levelTick, 45L);
    }

    /**
     * An unknown or missing stored id falls back to SoundProfile.fallback, so profile is non-null
     * after this.
     */
    private void loadPrefs() {
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        profile = SoundProfile.byId(p.getString(KEY_PROFILE, null));
        if (profile == null) profile = SoundProfile.fallback();
        // A stored volume outside 0..1 is clamped, e.g. 1.4 becomes 1.
        volume = Math.max(0f, Math.min(1f, p.getFloat(KEY_VOLUME, 0.62f)));
        followRpm = p.getBoolean(KEY_FOLLOW, true);
    }

    private void saveProfile() {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_PROFILE, profile.id).apply();
    }

    private void saveVolume() {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putFloat(KEY_VOLUME, (float) volume).apply();
    }

    private void saveFollow() {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_FOLLOW, followRpm).apply();
    }

    SoundProfile profile() { return profile; }
    boolean isRunning() { return running; }
    boolean isPreviewing() { return previewing; }
    boolean followRpm() { return followRpm; }
    double volume() { return volume; }

    /** 0–1。 */
    void setVolume(double v) {
        // Clamped first, so -0.2 is stored and applied as 0; the synth gets the new value even
        // while stopped.
        volume = Math.max(0d, Math.min(1d, v));
        saveVolume();
        synth.setVolume(volume);
    }

    void setFollowRpm(boolean v) {
        // Setting the same value skips both the write and the retarget; a live run picks up the
        // new mode at once, while preview ignores it.
        if (followRpm == v) return;
        followRpm = v;
        saveFollow();
        if (running && !previewing) applyTarget();
    }

    void selectProfile(SoundProfile next) {
        // A null or same-id selection is ignored; otherwise a running engine is stopped and
        // restarted in the same mode so the synth is prepared for the new profile.
        if (next == null || next.id.equals(profile.id)) return;
        boolean wasPreview = previewing;
        boolean wasRunning = running;
        if (wasRunning) stopInternal();
        profile = next;
        saveProfile();
        if (wasRunning) startInternal(wasPreview);
    }

    /**
     * Starts in live mode only; a running preview is stopped rather than switched.
     */
    void toggle() {
        if (running) stop();
        else startInternal(false);
    }

    /**
     * Stops only if a preview is already playing; a live run is torn down and restarted as a
     * preview.
     */
    void togglePreview() {
        if (running && previewing) stop();
        else {
            if (running) stopInternal();
            startInternal(true);
        }
    }

    void stop() {
        if (!running) return;
        // Invalidates any restart queued by onRouteChanged; internal stops during restarts do not
        // bump it.
        restartToken++;
        stopInternal();
    }

    void release() {
        stopInternal();
        if (deviceCallback != null && audioManager != null) {
            try { audioManager.unregisterAudioDeviceCallback(deviceCallback); }
            catch (IllegalArgumentException ignored) {}
            deviceCallback = null;
        }
        // Clears every pending tick and any queued route restart, so the readouts stop updating
        // after this.
        main.removeCallbacksAndMessages(null);
    }

    // ---- 启停 ----

    private void startInternal(boolean preview) {
        // Any previous track and thread are torn down first, so at most one render thread owns a
        // track.
        if (running) stopInternal();
        lastError = null;
        int rate = preferredSampleRate();
        if (!buildTrack(rate)) return; // buildTrack 里已经写好 lastError
        // Prepared after buildTrack because the track may have opened at a fallback rate rather
        // than the requested one.
        synth.prepare(profile, sampleRate);
        // running must be true before the render thread starts, since its loop exits as soon as
        // running is false.
        running = true;
        previewing = preview;
        previewPhase = 0;
        synth.setVolume(volume);

        if (preview) applyPreviewTarget();
        else applyTarget();

        stateText = preview ? "试听中" : "发声中";
        startRenderThread();
    }

    private void stopInternal() {
        // Flags are cleared first so the render loop and its inner write loop stop at their next
        // check.
        running = false;
        previewing = false;
        synth.silence();
        // Fields are detached before teardown so a render loop comparing track with its own copy
        // exits.
        AudioTrack t = track;
        track = null;
        Thread th = renderThread;
        renderThread = null;
        if (t != null) {
            // The track is paused before the join and flushed, stopped and released only after it,
            // so the thread has had time to stop writing before the track is freed.
            try { t.pause(); } catch (IllegalStateException ignored) {}
        }
        // Skips the join when called on the render thread itself, which would otherwise wait on
        // itself.
        if (th != null && th != Thread.currentThread()) {
            th.interrupt();
            // 短等渲染线程退出
            try { th.join(200L); } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        if (t != null) {
            try { t.flush(); } catch (IllegalStateException ignored) {}
            try { t.stop(); } catch (IllegalStateException ignored) {}
            t.release();
        }
        stateText = "未开启";
        readingRpm = 0;
        readingHz = 0;
        readingLive = false;
        readingDerived = false;
        readingNote = null;
        level = 0;
        for (int i = 0; i < LEVEL_SLOTS; i++) levelHistory[i] = 0;
    }

    // ---- 音频输出 ----

    /**
     * 优先用系统报告的原生输出采样率 [AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE]；
     * 取不到或不在 8000–192000 之间时退到 48000。
     */
    private int preferredSampleRate() {
        // Example: a reported "44100" is used as is; "0", "384000" or a non-numeric value falls
        // through to 48000.
        if (audioManager != null) {
            try {
                String v = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                if (v != null) {
                    int r = Integer.parseInt(v);
                    if (r >= 8000 && r <= 192000) return r;
                }
            } catch (NumberFormatException ignored) {}
        }
        return 48000;
    }

    /**
     * Tries rates in order and keeps the first track that opens: a preferred 44100 tries 44100
     * then 48000; any other rate r tries r, 48000, 44100. On total failure it sets the error and
     * state text and leaves track null.
     */
    private boolean buildTrack(int rate) {
        // 先试首选采样率，再依次退到 48000、44100
        int[] tries = (rate == 44100)
            ? new int[]{44100, 48000}
            : new int[]{rate, 48000, 44100};
        for (int r : tries) {
            AudioTrack t = tryBuild(r);
            if (t != null) {
                track = t;
                sampleRate = r;
                return true;
            }
        }
        lastError = "音频输出打不开（设备不支持浮点 PCM 立体声）";
        stateText = "打不开音频";
        return false;
    }

    /**
     * Returns a playing stereo float track or null; any builder or state exception counts as
     * failure so buildTrack can try the next rate.
     */
    private AudioTrack tryBuild(int rate) {
        try {
            int channelMask = AudioFormat.CHANNEL_OUT_STEREO;
            int enc = AudioFormat.ENCODING_PCM_FLOAT;
            // A non-positive size marks the rate and format as unsupported.
            int min = AudioTrack.getMinBufferSize(rate, channelMask, enc);
            if (min <= 0) return null;
            // 缓冲不低于 12288 字节
            int bufferBytes = Math.max(min, 12288);

            // The floor of 12288 bytes holds 1536 stereo float frames (8 bytes each), about 32 ms
            // at 48000 Hz, or three 512-frame blocks.
            AudioTrack.Builder b = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build())
                .setAudioFormat(new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                    .setSampleRate(rate)
                    .setChannelMask(channelMask)
                    .build())
                .setBufferSizeInBytes(bufferBytes)
                .setTransferMode(AudioTrack.MODE_STREAM);

            AudioTrack t = b.build();
            // A track that did not initialize is released here, because the caller gets only null.
            if (t.getState() != AudioTrack.STATE_INITIALIZED) {
                t.release();
                return null;
            }
            // Playback starts before any data is written; the render thread then fills the buffer.
            t.play();
            return t;
        } catch (IllegalArgumentException | IllegalStateException | UnsupportedOperationException e) {
            return null;
        }
    }

    /**
     * The thread captures the current track so that a later restart with a new track makes this
     * loop exit instead of writing to the wrong one.
     */
    private void startRenderThread() {
        final AudioTrack t = track;
        Thread th = new Thread(new Runnable() {
            @Override public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                float[] pcm = new float[FRAMES];
                // The synth renders mono; the track is stereo, so each sample goes to both sides.
                float[] stereo = new float[FRAMES * 2];
                // In preview the sweep advances once per block, so its speed depends on block
                // duration: at 48000 Hz a full cycle of 2π/0.06 ≈ 105 blocks takes about 1.1 s.
                while (running && track == t) {
                    if (previewing) applyPreviewTarget();
                    synth.render(pcm, FRAMES);
                    // Interleaves left and right: sample i goes to indices 2i and 2i+1.
                    for (int i = 0; i < FRAMES; i++) stereo[2 * i] = stereo[2 * i + 1] = pcm[i];
                    int n;
                    // A blocking write may accept only part of the buffer, so it loops on the
                    // remainder until all 1024 floats are written or running goes false.
                    for (int off = 0; off < stereo.length && running; off += n) {
                        n = t.write(stereo, off, stereo.length - off, AudioTrack.WRITE_BLOCKING);
                        if (n <= 0) {
                            // 写入失败：回主线程停掉并报错
                            main.post(new Runnable() {
                                @Override public void run() {
                                    // By the time this runs on the main thread the engine may
                                    // already be stopped; then the error is not reported.
                                    if (!running) return;
                                    lastError = "音频输出被中断";
                                    stopInternal();
                                }
                            });
                            return;
                        }
                    }
                }
            }
        }, "sr-sound-render");
        renderThread = th;
        th.start();
    }

    // ---- 目标：遥测 -> 音头 ----

    void offer(TelemetrySnapshot snap) {
        // Stored even when stopped so the next start uses it; only a live, non-preview run
        // retargets immediately.
        latest = snap;
        if (running && !previewing) applyTarget();
    }

    private void applyTarget() {
        // With no or stale data the target is all zeros and not live, which shows as waiting for
        // rpm.
        Target t = computeTarget(latest, followRpm, profile);
        synth.setTarget(t.rpm, t.load, t.throttle, t.speed, volume);
        if (running && !previewing) {
            stateText = t.live ? "发声中" : "等转速";
        }
    }

    private void applyPreviewTarget() {
        // 在 2600–4400 rpm 之间来回扫，负载、油门、车速固定
        previewPhase += 0.06;
        // sin in -1..1 makes rpm sweep between 2600 and 4400 around 3500.
        double rpm = 3500d + 900d * Math.sin(previewPhase);
        synth.setTarget(rpm, 0.55, 0.6, 60d, volume);
        stateText = "试听中";
    }

    /** 纯函数，不碰音频：遥测 -> 目标转速。 */
    static Target computeTarget(TelemetrySnapshot s, boolean followRpm,
                                SoundProfile p) {
        Target out = new Target();
        // Null or older-than-2 s data returns the default target: zeros, live false, derived
        // false.
        if (s == null || s.ageMs > 2000L) return out; // 超过 2 秒的数据视为断开

        // Missing speed, load or throttle count as 0; load and throttle percentages become 0..1
        // fractions.
        double kph = s.speedKph == null ? 0d : s.speedKph;
        double load = s.engineLoadPercent == null ? 0d : s.engineLoadPercent / 100d;
        double thr = s.throttlePositionPercent == null ? 0d : s.throttlePositionPercent / 100d;
        out.speed = kph;
        out.load = load;
        out.throttle = thr;

        // Electric profiles ignore followRpm and always force load to 1 when a target is found.
        if (p.electric) {
            // 有电机转速就用电机转速；没有才按车速推算，180 km/h 到最高转速。
            if (s.evMotorRpm != null && s.evMotorRpm > 0d) {
                out.rpm = s.evMotorRpm;
                // A zero throttle reading is replaced with a fixed 0.35 so the sound still has
                // some drive.
                out.throttle = thr > 0d ? thr : 0.35;
                out.live = true;
                out.derived = false;
            } else if (kph > 1d) {
                // Example: 90 km/h gives 90/180 = 0.5, so half of maxRpm; 180 km/h and above clamp
                // to maxRpm.
                out.rpm = Math.min(1d, kph / 180d) * p.maxRpm;
                out.throttle = thr > 0d ? thr : 0.4;
                out.live = true;
                out.derived = true;
            } else {
                return out;
            }
            out.load = 1d;
            return out;
        }

        // A reported rpm wins only when following is on and it is positive; otherwise speed above
        // 2 km/h is used.
        if (followRpm && s.rpm != null && s.rpm > 0d) {
            out.rpm = s.rpm;
            out.live = true;
        } else if (kph > 2d) {
            // 没有转速：按车速在怠速和红线之间线性推算，120 km/h 到红线
            double f = Math.min(1d, kph / 120d);
            // Example with idle 800 and redline 6800: 60 km/h gives f = 0.5 and 800 + 0.5 × 6000 =
            // 3800 rpm; 120 km/h and above give the redline.
            out.rpm = p.idleRpm + f * (p.redlineRpm - p.idleRpm);
            out.live = true;
            out.derived = true;
        } else {
            return out;
        }
        return out;
    }

    private void refreshReading() {
        // Preview recomputes the sweep value from previewPhase rather than reading it from the
        // synth.
        if (previewing) {
            readingRpm = 3500d + 900d * Math.sin(previewPhase);
            readingHz = profile.baseFrequency(readingRpm);
            readingLive = false;
            readingDerived = false;
            readingNote = "试听：固定转速来回扫，不读你的车";
            return;
        }
        if (!running) {
            readingRpm = 0;
            readingHz = 0;
            readingLive = false;
            readingDerived = false;
            readingNote = null;
            level = 0;
            return;
        }
        // Recomputed from latest rather than cached from applyTarget, so staleness past 2 s shows
        // up here even without a new offer.
        Target t = computeTarget(latest, followRpm, profile);
        readingRpm = t.rpm;
        readingHz = profile.baseFrequency(t.rpm);
        readingLive = t.live;
        readingDerived = t.derived;
        if (!t.live) {
            readingNote = noDataNote();
        } else if (t.derived) {
            readingNote = "没有转速数据，音调按车速推算";
        } else {
            readingNote = null;
        }
        // Also updates stateText each tick, so a feed going stale switches the state to waiting
        // for rpm within about 200 ms.
        stateText = t.live ? "发声中" : "等转速";
    }

    private String noDataNote() {
        TelemetrySnapshot s = latest;
        if (s == null) return "还没收到车辆数据，没有转速可用";
        if (s.ageMs > 2000L) return "数据断了，声浪已停";
        // The null and stale cases are checked first; otherwise no target means either no rpm
        // while following it, or a speed too low to derive from.
        return followRpm
            ? "这辆车没报转速，改用「车速」或先去连车"
            : "车速为 0，没有音调可跟";
    }

    // ---- 路由 ----

    private void registerDeviceCallback() {
        if (audioManager == null) return;
        // Added and removed devices are handled the same way: re-pick the route and restart if
        // running.
        deviceCallback = new AudioDeviceCallback() {
            @Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) { onRouteChanged(); }
            @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) { onRouteChanged(); }
        };
        try {
            // Passing the main handler delivers callbacks on the main thread, the same thread as
            // the ticks and start/stop calls.
            audioManager.registerAudioDeviceCallback(deviceCallback, main);
        } catch (IllegalArgumentException e) {
            deviceCallback = null;
        }
    }

    private void onRouteChanged() {
        updateRoute();
        // When stopped only the label is refreshed; playback is not started.
        if (!running) return;
        final boolean preview = previewing;
        // The token captured now is compared after the delay; a stop in the meantime bumps it and
        // cancels the restart.
        final int token = restartToken;
        stopInternal();
        // 稍等路由稳定后再重开；期间用户主动停止则不再重开
        main.postDelayed(new Runnable() {
            @Override public void run() {
                if (token != restartToken) return;
                startInternal(preview);
            }
        }, 120L);
    }

    /**
     * 按优先级挑输出：蓝牙（A2DP 优先，其次 SCO）、USB 耳机、有线耳机、手机扬声器。
     */
    private void updateRoute() {
        AudioManager am = audioManager;
        if (am == null) return;
        AudioDeviceInfo[] outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        AudioDeviceInfo bluetooth = null;
        // An A2DP device ends the scan at once; an SCO device is kept only while no A2DP has been
        // seen, so A2DP wins regardless of list order.
        for (AudioDeviceInfo d : outs) {
            int type = d.getType();
            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                bluetooth = d;
                break;
            }
            if (bluetooth == null && type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                bluetooth = d;
            }
        }
        if (bluetooth != null) {
            String name = String.valueOf(bluetooth.getProductName());
            int type = bluetooth.getType();
            routeLabel = name;
            routeIsCarStereo = true;
            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                routeNote = "当前是蓝牙通话通道，带宽只有 8–16 kHz，声浪会发闷发薄；"
                    + "在车机上选「蓝牙音乐」可切到立体声";
            } else {
                routeNote = "走蓝牙立体声，声音比画面慢约 0.2–0.3 秒；音调仍然跟着转速走";
            }
            return;
        }
        // USB and wired outputs also set routeIsCarStereo, so that flag is true for every
        // non-speaker route.
        for (AudioDeviceInfo d : outs) {
            if (d.getType() == AudioDeviceInfo.TYPE_USB_HEADSET) {
                routeLabel = String.valueOf(d.getProductName());
                routeIsCarStereo = true;
                routeNote = null;
                return;
            }
        }
        for (AudioDeviceInfo d : outs) {
            int type = d.getType();
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                routeLabel = String.valueOf(d.getProductName());
                routeIsCarStereo = true;
                routeNote = null;
                return;
            }
        }
        for (AudioDeviceInfo d : outs) {
            if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                routeLabel = "手机扬声器";
                routeIsCarStereo = false;
                routeNote = "还在用手机自己的喇叭，不是车里音响";
                return;
            }
        }
        // Reached when no listed output matches any of these types; the label is the same as for
        // the built-in speaker.
        routeLabel = "手机扬声器";
        routeIsCarStereo = false;
        routeNote = "还在用手机自己的喇叭，不是车里音响";
    }

    /** 遥测换算出的发声目标。 */
    private static final class Target {
        /**
         * rpm stays 0 and live stays false when computeTarget finds no usable data; derived marks
         * rpm estimated from speed.
         */
        double rpm;
        double load;
        double throttle;
        double speed;
        boolean live;
        boolean derived;
    }
}
