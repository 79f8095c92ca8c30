/*
 * Scans a GIF stream block by block without decoding any pixels, recording each image's delay
 * while enforcing limits on byte count, canvas size, frame count, per-frame delay and total
 * duration. It then resamples that source timeline into an evenly spaced playback schedule of at
 * most 30 FPS, capped by a fixed RGB565 storage budget. Each scheduled frame names one or two
 * source timestamps and a blend weight between them. The resulting Metadata feeds createHeader,
 * createFrameHeader and uploadSize, which describe the binary upload: one 32-byte header, then one
 * 4-byte frame header plus RGB565 pixels per frame.
 */
package com.lantaza.s1;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Pure Java GIF parser and RGB565 startup-animation header builder. */
public final class StartupAnimationFormat {
    public static final String CONTENT_TYPE = "application/x-tachometer-startup-animation-rgb565-v2";
    public static final String LEGACY_CONTENT_TYPE = "application/x-tachometer-startup-animation-rgb565-v1";
    public static final String DIRECT_GIF_CONTENT_TYPE = "image/gif";

    public static final int WIDTH = 466;
    public static final int HEIGHT = 466;
    public static final int MAX_FRAME_COUNT = 120;
    public static final int LEGACY_MAX_FRAME_COUNT = 12;
    /**
     * Integer division makes this 33 ms, which is the shortest output delay that createFrameHeader
     * accepts.
     */
    public static final int MIN_FRAME_DELAY_MS = 1000 / 30;
    public static final int MIN_SOURCE_FRAME_DELAY_MS = 40;
    public static final int MAX_FRAME_DELAY_MS = 2_000;
    public static final int MAX_DURATION_MS = 15_000;
    public static final int TARGET_FPS = 30;
    public static final int HEADER_SIZE = 32;
    public static final int FRAME_HEADER_SIZE = 4;
    public static final int LEGACY_FRAME_RGB565_SIZE = WIDTH * HEIGHT * 2;
    public static final int LEGACY_FRAME_RECORD_SIZE = FRAME_HEADER_SIZE + LEGACY_FRAME_RGB565_SIZE;
    /**
     * 12 records of 4 + 466 * 466 * 2 bytes, or 5,211,792 bytes, which bounds every output payload
     * whatever the output size.
     */
    public static final long MAX_PAYLOAD_BYTES = (long) LEGACY_MAX_FRAME_COUNT * LEGACY_FRAME_RECORD_SIZE;
    public static final int MAX_SOURCE_DIMENSION = 8192;
    public static final long MAX_SOURCE_PIXELS = 32_000_000L;
    public static final long MAX_SOURCE_BYTES = 4L * 1024L * 1024L;
    private static final int WORKING_OVERHEAD_ESTIMATE = 64 * 1024;
    public static final long MAX_WORKING_BYTES = 24L * 1024L * 1024L;
    public static final int MAX_SOURCE_DURATION_MS = 15_000;
    public static final int MAX_SOURCE_FRAME_COUNT = 120;

    private StartupAnimationFormat() {
    }

    /**
     * Throws IllegalArgumentException for every format, limit or truncation problem, including
     * running out of bytes; only the stream itself raises IOException.
     */
    public static Metadata parseGif(InputStream input) throws IOException {
        if (input == null) throw new IllegalArgumentException("GIF input is required");
        Reader reader = new Reader(input, MAX_SOURCE_BYTES);
        byte[] signatureBytes = new byte[6];
        reader.readFully(signatureBytes);
        String signature = new String(signatureBytes, "US-ASCII");
        if (!"GIF87a".equals(signature) && !"GIF89a".equals(signature)) {
            throw new IllegalArgumentException("文件不是有效 GIF");
        }
        int screenWidth = reader.readLe16();
        int screenHeight = reader.readLe16();
        int packed = reader.readByte();
        reader.skipFully(2); // background color index and pixel aspect ratio
        // Checked before any colour table is skipped, so an out-of-range canvas is rejected after
        // reading only 13 bytes.
        validateSourceDimensions(screenWidth, screenHeight);
        if ((packed & 0x80) != 0) {
            reader.skipFully(colorTableBytes(packed));
        }
        // Stays 1 unless an application extension supplies a loop count.
        int loopCount = 1;
        int sourceDurationMs = 0;
        // -1 means no graphic control block has been seen since the last image, so the next image
        // falls back to the 40 ms default.
        int pendingDelayMs = -1;
        boolean trailerSeen = false;
        // Start time of the next source frame on the timeline, which is the sum of all earlier
        // delays.
        int sequentialCompatibleSeekMs = 0;
        ArrayList<SourceFrame> sourceFrames = new ArrayList<>();
        while (!trailerSeen) {
            int marker = reader.readByte();
            if (marker == 0x3B) {
                trailerSeen = true;
            } else if (marker == 0x21) {
                int label = reader.readByte();
                if (label == 0xF9) {
                    // Block size must be exactly 4; the next byte holds the flags and is skipped.
                    if (reader.readByte() != 4) {
                        throw new IllegalArgumentException("GIF 图形控制块无效");
                    }
                    reader.readByte();
                    // GIF delays are in hundredths of a second, so a stored 5 becomes 50 ms; the
                    // following byte is the transparent colour index and is skipped.
                    pendingDelayMs = reader.readLe16() * 10;
                    reader.readByte();
                    if (reader.readByte() != 0) {
                        throw new IllegalArgumentException("GIF 图形控制块未终止");
                    }
                } else if (label == 0xFF) {
                    int parsedLoopCount = readApplicationExtension(reader, loopCount);
                    if (parsedLoopCount != loopCount) loopCount = parsedLoopCount;
                } else {
                    // Other extension types are passed over by their length-prefixed sub-blocks.
                    reader.skipSubBlocks();
                }
            } else if (marker == 0x2C) {
                int left = reader.readLe16();
                int top = reader.readLe16();
                int frameWidth = reader.readLe16();
                int frameHeight = reader.readLe16();
                int imagePacked = reader.readByte();
                // Each field is at most 65535, so these sums cannot overflow an int.
                if (frameWidth <= 0 || frameHeight <= 0 || left + frameWidth > screenWidth
                        || top + frameHeight > screenHeight) {
                    throw new IllegalArgumentException("GIF 帧区域超出画布");
                }
                if ((imagePacked & 0x80) != 0) {
                    reader.skipFully(colorTableBytes(imagePacked));
                }
                reader.readByte(); // LZW minimum code size
                reader.skipSubBlocks();
                // Checked after the image data is skipped, so the 121st image is rejected only
                // once its bytes have been read.
                if (sourceFrames.size() >= MAX_SOURCE_FRAME_COUNT) {
                    throw new IllegalArgumentException("GIF 源文件最多支持 " + MAX_SOURCE_FRAME_COUNT + " 帧");
                }
                int frameDelayMs = pendingDelayMs < 0 ? MIN_SOURCE_FRAME_DELAY_MS : pendingDelayMs;
                if (frameDelayMs < MIN_SOURCE_FRAME_DELAY_MS) {
                    throw new IllegalArgumentException("GIF 帧间隔不能小于 " + MIN_SOURCE_FRAME_DELAY_MS + " ms");
                }
                if (frameDelayMs > MAX_FRAME_DELAY_MS) {
                    throw new IllegalArgumentException("GIF 单帧停留不能超过 " + MAX_FRAME_DELAY_MS + " ms");
                }
                sourceDurationMs += frameDelayMs;
                if (sourceDurationMs > MAX_SOURCE_DURATION_MS) {
                    throw new IllegalArgumentException("GIF 源文件播放时长不能超过 " + MAX_SOURCE_DURATION_MS + " ms");
                }
                // Seek to the middle of this source frame's display slot.
                int seekMs = sequentialCompatibleSeekMs + Math.max(1, frameDelayMs / 2);
                sourceFrames.add(new SourceFrame(seekMs, frameDelayMs));
                sequentialCompatibleSeekMs += frameDelayMs;
                pendingDelayMs = -1;
            } else {
                throw new IllegalArgumentException("GIF 数据块标记无效");
            }
        }
        // Trailing bytes after the trailer still count toward the 4 MiB limit and toward
        // sourceBytes.
        reader.consumeRemaining();
        if (sourceFrames.size() < 2) throw new IllegalArgumentException("GIF 必须至少包含 2 帧");
        int[] outputSize = fitOutputDimensions(screenWidth, screenHeight);
        int outputWidth = outputSize[0];
        int outputHeight = outputSize[1];
        long sourceBytes = reader.count();
        // A rough estimate: 20 bytes per canvas pixel plus 4 per output pixel plus fixed overhead;
        // a 466x466 GIF adds 4,343,120 + 868,624 + 65,536 bytes to its file size.
        long workingBytes = sourceBytes
                + (long) screenWidth * screenHeight * 20L
                + (long) outputWidth * outputHeight * 4L
                + WORKING_OVERHEAD_ESTIMATE;
        if (workingBytes > MAX_WORKING_BYTES) throw new IllegalArgumentException("GIF 预计解码内存超过 24 MiB");
        List<Frame> frames = createPlaybackFrames(sourceFrames, sourceDurationMs, outputWidth, outputHeight);
        int durationMs = 0;
        // The slot boundaries in createPlaybackFrames make this sum equal sourceDurationMs.
        for (Frame frame : frames) durationMs += frame.delayMs;
        return new Metadata(screenWidth, screenHeight, outputWidth, outputHeight, loopCount,
                sourceDurationMs, durationMs, sourceBytes, workingBytes, frames);
    }

    /**
     * A still PNG or JPEG as a one-frame animation, fitted like a GIF and shown for the longest
     * frame delay.
     */
    public static Metadata still(int width, int height, long sourceBytes) {
        validateSourceDimensions(width, height);
        int[] outputSize = fitOutputDimensions(width, height);
        long workingBytes = sourceBytes + (long) width * height * 4L
                + (long) outputSize[0] * outputSize[1] * 4L + WORKING_OVERHEAD_ESTIMATE;
        List<Frame> frames = Collections.singletonList(new Frame(0, 0, 0, MAX_FRAME_DELAY_MS));
        return new Metadata(width, height, outputSize[0], outputSize[1], 0, MAX_FRAME_DELAY_MS,
                MAX_FRAME_DELAY_MS, sourceBytes, workingBytes, frames);
    }

    /**
     * Frame count is the smaller of 30 FPS over the source duration and what the payload budget
     * holds. For example, a 466x466 output gives 5,211,792 / 434,316 = 12 frames, so a 2000 ms
     * source yields 12 frames, not 60.
     */
    private static List<Frame> createPlaybackFrames(
            List<SourceFrame> sourceFrames,
            int sourceDurationMs,
            int outputWidth,
            int outputHeight) {
        long perFrameBytes = FRAME_HEADER_SIZE + frameRgb565Size(outputWidth, outputHeight);
        int storageLimitedFrames = (int) Math.min(
                MAX_FRAME_COUNT, MAX_PAYLOAD_BYTES / perFrameBytes);
        if (storageLimitedFrames < 2) {
            throw new IllegalArgumentException("GIF dimensions leave no room for two animation frames");
        }
        long loopedDurationMs = sourceDurationMs;
        // Rounded down and never below 2; for example, 80 ms gives max(2, 2) = 2 frames.
        int desiredFrames = (int) Math.max(2L, loopedDurationMs * TARGET_FPS / 1_000L);
        int frameCount = Math.min(desiredFrames, storageLimitedFrames);
        List<Frame> frames = new ArrayList<>(frameCount);
        int previousSampleMs = 0;
        for (int index = 0; index < frameCount; index++) {
            // Sample at the centre of an equal playback slot, then use the integer
            // slot boundaries below so the output delays add up to exactly the
            // source duration.
            int sampleMs = (int) ((2L * index + 1L) * loopedDurationMs
                    / (2L * frameCount));
            // Keeps the sample inside the timeline, from 0 to sourceDurationMs - 1.
            sampleMs = Math.max(0, Math.min(sourceDurationMs - 1, sampleMs));
            int endMs = (int) ((index + 1L) * loopedDurationMs / frameCount);
            // previousSampleMs actually holds the previous slot's end, so the delays are
            // differences of consecutive boundaries and the last boundary equals the full
            // duration.
            int delayMs = endMs - previousSampleMs;
            if (delayMs < MIN_FRAME_DELAY_MS) {
                throw new IllegalArgumentException("animation storage budget cannot sustain 30 FPS timing");
            }
            frames.add(interpolateFrame(sourceFrames, sampleMs, delayMs));
            previousSampleMs = endMs;
        }
        return frames;
    }

    /**
     * Finds the two source frames whose seek times bracket sampleMs and weights the later one
     * linearly, rounded to 0..255. Samples before the first or after the last seek time clamp to
     * that frame with weight 0. The frames must be in ascending seekMs order, which parseGif
     * guarantees.
     */
    private static Frame interpolateFrame(List<SourceFrame> frames,
                                          int sampleMs, int delayMs) {
        SourceFrame first = frames.get(0);
        if (sampleMs <= first.seekMs) {
            return new Frame(first.seekMs, first.seekMs, 0, delayMs);
        }
        SourceFrame last = frames.get(frames.size() - 1);
        if (sampleMs >= last.seekMs) {
            return new Frame(last.seekMs, last.seekMs, 0, delayMs);
        }
        for (int index = 0; index + 1 < frames.size(); index++) {
            SourceFrame before = frames.get(index);
            SourceFrame after = frames.get(index + 1);
            if (sampleMs < after.seekMs) {
                int spanMs = after.seekMs - before.seekMs;
                // Seek times 50 and 150 with a sample at 83 give (33 * 255 + 50) / 100 = 84.
                int alpha = (int) (((long) (sampleMs - before.seekMs) * 255L
                        + spanMs / 2L) / spanMs);
                if (alpha <= 0) return new Frame(before.seekMs, before.seekMs, 0, delayMs);
                // Weights that round to either end collapse to a single frame, so callers can skip
                // blending when blendAlpha is 0.
                if (alpha >= 255) return new Frame(after.seekMs, after.seekMs, 0, delayMs);
                return new Frame(before.seekMs, after.seekMs, alpha, delayMs);
            }
        }
        return new Frame(last.seekMs, last.seekMs, 0, delayMs);
    }

    /**
     * Fills a 32-byte little-endian header: the magic bytes TSA2, header size, width, height, two
     * fixed bytes 1 and 0, frame count, loop count, total duration, per-frame RGB565 size, payload
     * size and the caller's working-memory estimate. Values wider than a field keep only their low
     * bits.
     */
    public static byte[] createHeader(Metadata metadata, long workingBytesEstimate) {
        if (metadata == null) throw new IllegalArgumentException("metadata is required");
        int frameCount = metadata.frames.size();
        int rgb565Size = frameRgb565Size(metadata.outputWidth, metadata.outputHeight);
        long payloadBytes = (long) frameCount * (FRAME_HEADER_SIZE + rgb565Size);
        // Metadata from still or parseGif always fits, but this check also guards metadata built
        // from other sizes.
        if (payloadBytes > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("animation payload exceeds storage budget");
        }
        byte[] header = new byte[HEADER_SIZE];
        header[0] = 'T';
        header[1] = 'S';
        header[2] = 'A';
        header[3] = '2';
        writeLe16(header, 4, HEADER_SIZE);
        writeLe16(header, 6, metadata.outputWidth);
        writeLe16(header, 8, metadata.outputHeight);
        header[10] = 1;
        header[11] = 0;
        writeLe16(header, 12, frameCount);
        writeLe16(header, 14, metadata.loopCount);
        writeLe32(header, 16, metadata.durationMs);
        writeLe32(header, 20, rgb565Size);
        writeLe32(header, 24, payloadBytes);
        writeLe32(header, 28, workingBytesEstimate);
        return header;
    }

    /**
     * Frame records begin with this 4 bytes: the delay as little-endian 16 bits, then two zero
     * bytes.
     */
    public static byte[] createFrameHeader(int delayMs) {
        if (delayMs < MIN_FRAME_DELAY_MS || delayMs > MAX_FRAME_DELAY_MS) {
            throw new IllegalArgumentException("frame delay is outside the supported range");
        }
        byte[] header = new byte[FRAME_HEADER_SIZE];
        writeLe16(header, 0, delayMs);
        writeLe16(header, 2, 0);
        return header;
    }

    /**
     * Header plus every frame record; unlike createHeader, it does not check the payload budget.
     */
    public static long uploadSize(Metadata metadata) {
        return HEADER_SIZE + (long) metadata.frames.size()
                * (FRAME_HEADER_SIZE + frameRgb565Size(metadata.outputWidth, metadata.outputHeight));
    }

    public static int frameRgb565Size(int width, int height) {
        validateOutputDimensions(width, height);
        // Two bytes per pixel; multiplyExact would throw ArithmeticException on overflow, although
        // validated sizes stay far below that.
        return Math.multiplyExact(Math.multiplyExact(width, height), 2);
    }

    private static void validateSourceDimensions(int width, int height) {
        // Each side must be 64..8192, the area at most 32,000,000 pixels and the aspect ratio at
        // most 4:1; 8192x8192 fails on area.
        if (width < 64 || height < 64 || width > MAX_SOURCE_DIMENSION
                || height > MAX_SOURCE_DIMENSION || (long) width * height > MAX_SOURCE_PIXELS
                || Math.max(width, height) > Math.min(width, height) * 4L) {
            throw new IllegalArgumentException("GIF 源尺寸、像素数或比例不符合要求");
        }
    }

    /**
     * Scales down only, preserving aspect ratio to fit 466x466, then clamps each side to 64..466.
     * For example, 932x466 becomes 466x233, and 1000x300 becomes 466x140.
     */
    private static int[] fitOutputDimensions(int width, int height) {
        double scale = Math.min(1.0, Math.min((double) WIDTH / width, (double) HEIGHT / height));
        int outputWidth = Math.max(64, Math.min(WIDTH,
                (int) Math.round(width * scale)));
        int outputHeight = Math.max(64, Math.min(HEIGHT,
                (int) Math.round(height * scale)));
        // The clamp to 64 can stretch a very thin image, so the result is validated again.
        validateOutputDimensions(outputWidth, outputHeight);
        return new int[] { outputWidth, outputHeight };
    }

    private static void validateOutputDimensions(int width, int height) {
        if (width < 64 || height < 64 || width > WIDTH || height > HEIGHT
                || (long) width * height > (long) WIDTH * HEIGHT
                || Math.max(width, height) > Math.min(width, height) * 4L) {
            throw new IllegalArgumentException("GIF 输出尺寸或比例不符合要求");
        }
    }

    private static int colorTableBytes(int packed) {
        // The low three bits n encode 2^(n+1) RGB entries of 3 bytes; n = 7 gives 768 bytes.
        return 3 * (2 << (packed & 0x07));
    }

    /**
     * Reads the identifier block at whatever length it declares. For NETSCAPE2.0 or ANIMEXTS1.0, a
     * first sub-block whose leading byte is 1 supplies a little-endian 16-bit loop count. All
     * other sub-blocks are read and discarded up to the terminator, and the previous loopCount is
     * returned when nothing matches.
     */
    private static int readApplicationExtension(Reader reader, int loopCount) throws IOException {
        int blockSize = reader.readByte();
        byte[] identifier = new byte[blockSize];
        reader.readFully(identifier);
        String id = new String(identifier, "US-ASCII");
        boolean netscape = "NETSCAPE2.0".equals(id) || "ANIMEXTS1.0".equals(id);
        boolean first = true;
        for (;;) {
            int size = reader.readByte();
            if (size == 0) return loopCount;
            byte[] data = new byte[size];
            reader.readFully(data);
            if (first && netscape && size >= 3 && data[0] == 1) {
                loopCount = (data[1] & 0xFF) | ((data[2] & 0xFF) << 8);
            }
            first = false;
        }
    }

    private static void writeLe16(byte[] output, int offset, int value) {
        output[offset] = (byte) (value & 0xFF);
        output[offset + 1] = (byte) ((value >> 8) & 0xFF);
    }

    private static void writeLe32(byte[] output, int offset, long value) {
        output[offset] = (byte) (value & 0xFF);
        output[offset + 1] = (byte) ((value >> 8) & 0xFF);
        output[offset + 2] = (byte) ((value >> 16) & 0xFF);
        output[offset + 3] = (byte) ((value >> 24) & 0xFF);
    }

    /**
     * Counts every byte it consumes and turns end of stream into IllegalArgumentException, so
     * truncated input is reported like any other format error.
     */
    private static final class Reader {
        private final InputStream input;
        private final long maxBytes;
        private long count;
        Reader(InputStream input, long maxBytes) {
            this.input = input;
            this.maxBytes = maxBytes;
        }
        int readByte() throws IOException {
            int value = input.read();
            if (value < 0) throw new IllegalArgumentException("GIF 文件不完整");
            count++;
            ensureLimit();
            return value;
        }
        /**
         * Java evaluates the left operand first, so the low byte is read before the high byte.
         */
        int readLe16() throws IOException { return readByte() | (readByte() << 8); }
        void readFully(byte[] output) throws IOException {
            for (int index = 0; index < output.length; index++) output[index] = (byte) readByte();
        }
        void skipFully(int bytes) throws IOException { for (int index = 0; index < bytes; index++) readByte(); }
        void skipSubBlocks() throws IOException {
            for (;;) {
                int size = readByte();
                if (size == 0) return;
                skipFully(size);
            }
        }
        void consumeRemaining() throws IOException {
            while (input.read() >= 0) {
                count++;
                ensureLimit();
            }
        }
        long count() { return count; }
        /**
         * The limit is checked after incrementing, so reading byte maxBytes + 1 throws.
         */
        private void ensureLimit() {
            if (count > maxBytes) throw new IllegalArgumentException("GIF 文件不能超过 4 MiB");
        }
    }

    public static final class Metadata {
        public final int sourceWidth;
        public final int sourceHeight;
        public final int outputWidth;
        public final int outputHeight;
        public final int loopCount;
        public final int sourceDurationMs;
        public final int durationMs;
        public final long sourceBytes;
        public final long estimatedWorkingBytes;
        public final List<Frame> frames;
        private Metadata(int sourceWidth, int sourceHeight, int outputWidth, int outputHeight,
                 int loopCount, int sourceDurationMs, int durationMs, long sourceBytes,
                 long estimatedWorkingBytes, List<Frame> frames) {
            this.sourceWidth = sourceWidth;
            this.sourceHeight = sourceHeight;
            this.outputWidth = outputWidth;
            this.outputHeight = outputHeight;
            this.loopCount = loopCount;
            this.sourceDurationMs = sourceDurationMs;
            this.durationMs = durationMs;
            this.sourceBytes = sourceBytes;
            this.estimatedWorkingBytes = estimatedWorkingBytes;
            // Copied into an unmodifiable list, so later changes to the caller's list do not
            // affect it.
            this.frames = Collections.unmodifiableList(new ArrayList<>(frames));
        }
    }

    public static final class Frame {
        /** Source timestamp of the primary frame. */
        public final int sourceSeekMs;
        /** Source timestamp of the frame blended in. */
        public final int blendSourceSeekMs;
        /** 0..255 weight of the frame at blendSourceSeekMs. */
        public final int blendAlpha;
        /** Frame display duration in milliseconds. */
        public final int delayMs;
        /**
         * Private, so only the schedule builders in this class create frames.
         */
        private Frame(int sourceSeekMs, int blendSourceSeekMs, int blendAlpha, int delayMs) {
            this.sourceSeekMs = sourceSeekMs;
            this.blendSourceSeekMs = blendSourceSeekMs;
            this.blendAlpha = blendAlpha;
            this.delayMs = delayMs;
        }
    }

    private static final class SourceFrame {
        final int seekMs;
        final int delayMs;
        SourceFrame(int seekMs, int delayMs) {
            this.seekMs = seekMs;
            this.delayMs = delayMs;
        }
    }
}
