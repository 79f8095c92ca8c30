package com.lantaza.s1;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Turns a picked PNG, JPEG or GIF into the device's startup animation stream (StartupAnimationFormat:
 * the TSA2 header, then per output frame a frame header and RGB565 little-endian pixels at the
 * output size) and sends it to the device. A GIF is planned by parseGif; each output frame is the
 * source frame showing at its seek time, blended with the next where the plan says.
 */
final class StartupAnimationUpload {
    interface Progress {
        void onProgress(int percent);
    }

    private StartupAnimationUpload() {
    }

    /** The whole stream; IllegalArgumentException carries StartupAnimationFormat's refusal. */
    static byte[] encode(byte[] image) throws IOException {
        boolean gif = image.length > 3 && image[0] == 'G' && image[1] == 'I' && image[2] == 'F';
        StartupAnimationFormat.Metadata meta;
        Bitmap[] sources;
        int[] starts;
        if (gif) {
            meta = StartupAnimationFormat.parseGif(new ByteArrayInputStream(image));
            GifDecoder decoder = new StandardGifDecoder(new Bitmaps());
            if (decoder.read(image) != GifDecoder.STATUS_OK) throw new IOException("GIF 解码失败");
            sources = new Bitmap[decoder.getFrameCount()];
            starts = new int[sources.length + 1];
            for (int i = 0; i < sources.length; i++) {
                decoder.advance();
                Bitmap frame = decoder.getNextFrame();
                if (frame == null) throw new IOException("GIF 第 " + (i + 1) + " 帧解码失败");
                sources[i] = Bitmap.createScaledBitmap(frame, meta.outputWidth, meta.outputHeight, true);
                starts[i + 1] = starts[i] + Math.max(StartupAnimationFormat.MIN_SOURCE_FRAME_DELAY_MS, decoder.getDelay(i));
            }
        } else {
            Bitmap still = BitmapFactory.decodeByteArray(image, 0, image.length);
            if (still == null) throw new IllegalArgumentException("只支持 PNG、JPEG 或 GIF");
            meta = StartupAnimationFormat.still(still.getWidth(), still.getHeight(), image.length);
            sources = new Bitmap[]{Bitmap.createScaledBitmap(still, meta.outputWidth, meta.outputHeight, true)};
            starts = new int[]{0, StartupAnimationFormat.MAX_FRAME_DELAY_MS};
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream((int) StartupAnimationFormat.uploadSize(meta));
        out.write(StartupAnimationFormat.createHeader(meta, meta.estimatedWorkingBytes));
        Bitmap blended = Bitmap.createBitmap(meta.outputWidth, meta.outputHeight, Bitmap.Config.ARGB_8888);
        Paint alpha = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (StartupAnimationFormat.Frame frame : meta.frames) {
            Bitmap picture = sources[at(starts, frame.sourceSeekMs)];
            if (frame.blendAlpha > 0) {
                Canvas canvas = new Canvas(blended);
                canvas.drawBitmap(picture, 0, 0, null);
                alpha.setAlpha(frame.blendAlpha);
                canvas.drawBitmap(sources[at(starts, frame.blendSourceSeekMs)], 0, 0, alpha);
                picture = blended;
            }
            out.write(StartupAnimationFormat.createFrameHeader(frame.delayMs));
            out.write(rgb565(picture));
        }
        return out.toByteArray();
    }

    /** The source frame showing at seekMs. */
    private static int at(int[] starts, int seekMs) {
        for (int i = 0; i < starts.length - 1; i++) {
            if (seekMs < starts[i + 1]) return i;
        }
        return starts.length - 2;
    }

    private static byte[] rgb565(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] out = new byte[pixels.length * 2];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int value = ((p >> 8) & 0xF800) | ((p >> 5) & 0x07E0) | ((p >> 3) & 0x001F);
            out[i * 2] = (byte) value;
            out[i * 2 + 1] = (byte) (value >> 8);
        }
        return out;
    }

    /** Streams it to the device's startup-animation endpoint with the admin key. */
    static void send(String endpoint, String deviceId, String adminKey, byte[] stream, Progress progress)
            throws IOException {
        URL url = LocalDeviceEndpointPolicy.requireAdminCredentialTarget(
                new URL(endpoint + "/api/v1/mobile/devices/" + deviceId + "/startup-animation"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(60_000);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(stream.length);
            connection.setRequestProperty("Content-Type", StartupAnimationFormat.CONTENT_TYPE);
            connection.setRequestProperty("X-Admin-Key", adminKey);
            try (OutputStream out = connection.getOutputStream()) {
                for (int sent = 0; sent < stream.length; sent += 64 * 1024) {
                    int chunk = Math.min(64 * 1024, stream.length - sent);
                    out.write(stream, sent, chunk);
                    progress.onProgress((int) (100L * (sent + chunk) / stream.length));
                }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                InputStream error = connection.getErrorStream();
                String detail = error == null ? "" : new String(error.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                throw new IOException("设备拒收（HTTP " + code + "）" + detail);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Plain bitmaps and arrays for the GIF decoder; nothing is pooled. */
    private static final class Bitmaps implements GifDecoder.BitmapProvider {
        @Override public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }
        @Override public void release(Bitmap bitmap) { }
        @Override public byte[] obtainByteArray(int size) { return new byte[size]; }
        @Override public void release(byte[] bytes) { }
        @Override public int[] obtainIntArray(int size) { return new int[size]; }
        @Override public void release(int[] array) { }
    }
}
