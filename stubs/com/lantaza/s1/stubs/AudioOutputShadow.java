/*
 * STAND-IN for the phone's audio output, a Robolectric shadow of AudioTrack: a float write is
 * taken whole and blocks for as long as the samples would play, as a device's output does, and the
 * last samples written are kept so a test can check what was played. Robolectric's own shadow
 * leaves the float write unimplemented (it returns 0). Named in @Config(shadows = …) and README;
 * test class path only.
 */
package com.lantaza.s1.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.locks.LockSupport;

@Implements(AudioTrack.class)
public class AudioOutputShadow extends ShadowAudioTrack {
    private static final float[] KEPT = new float[1 << 15];
    private static int keptEnd;
    private static int channels = 2;
    private static int rate = 48000;

    @RealObject
    private AudioTrack track;

    @Implementation
    protected int native_write_float(float[] data, int offset, int size, int format, boolean blocking) {
        synchronized (KEPT) {
            channels = Math.max(1, track.getChannelCount());
            rate = track.getSampleRate();
            for (int i = 0; i < size; i++) {
                KEPT[keptEnd] = data[offset + i];
                keptEnd = (keptEnd + 1) % KEPT.length;
            }
        }
        if (blocking) LockSupport.parkNanos(size * 1_000_000_000L / channels / rate);
        return size;
    }

    /** The first channel of the last frames played, oldest first. */
    public static float[] lastFrames(int frames) {
        synchronized (KEPT) {
            float[] out = new float[frames];
            int start = keptEnd - frames * channels;
            for (int i = 0; i < frames; i++) {
                out[i] = KEPT[Math.floorMod(start + i * channels, KEPT.length)];
            }
            return out;
        }
    }

    public static int playedRate() {
        return rate;
    }
}
