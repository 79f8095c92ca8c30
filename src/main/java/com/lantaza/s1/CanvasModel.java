/*
 * Keeps the editor's canvas state as plain data: a Document owns an ordered list of Elements, and
 * each Element is placed by a Frame measured in fractions of the product canvas. A frame can be
 * built from one of the 3×3 Anchors with Frame.at, then kept on the canvas by clamped, pulled
 * inside a margin by clampedToSafeArea, rounded by quantized, and turned into pixels by rect using
 * the Product's size. Document.circle needs both the product's circle flag and canvasBound to be
 * true. The shared clamp helper sets every frame bound.
 */
package com.lantaza.s1;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 画布的纯数据模型，不依赖 Android 任何类。
 *
 * <h3>坐标约定</h3>
 * 元素的位置一律保存为「占产品画布的比例」：frame 的 x、y、w、h 均为 0..1 的小数，
 * 原点在左上角、y 轴向下。换产品只是换一组像素尺寸，元素本身不必重排。
 */
final class CanvasModel {

    private CanvasModel() {}

    /**
     * Scales by 100, rounds, and scales back; e.g. 0.125 becomes 12.5, rounds to 13, and returns
     * 0.13.
     */
    private static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    /** 一次编辑会话的全部状态。 */
    static final class Document {
        String style = "stack";
        Product product = Product.PHONE;
        int revision;
        /** 当前产品是否真的连着圆形画布。 */
        boolean canvasBound;
        final List<Element> elements = new ArrayList<>();

        /** 底板须按圆形剪切——既看产品，也要求画布真的连着（见 {@link #canvasBound}）。 */
        boolean circle() {
            // A null product gives false instead of throwing.
            return canvasBound && product != null && product.circle;
        }

        /**
         * Linear scan in list order, so with duplicate ids the earliest element wins; returns null
         * when nothing matches.
         */
        Element byId(String id) {
            for (Element e : elements) {
                if (e.id.equals(id)) {
                    return e;
                }
            }
            return null;
        }

        /** 首个绑了数据通道的元素。 */
        Element firstDataElement() {
            // Returns the earliest element in list order that has a non-null channel, or null if
            // none is bound.
            for (Element e : elements) {
                if (e.channel != null) {
                    return e;
                }
            }
            return null;
        }
    }

    /** 候选产品。宽高为画布像素尺寸（0 表示按屏幕自适应）；circle 表示圆形屏。 */
    enum Product {
        RING_466("1.75\" 圆屏", 466, 466, true),
        PANEL_280x456("2.0\" 方屏", 280, 456, false),
        PANEL_240x320("1.28\" 方屏", 240, 320, false),
        /**
         * Zero width and height mark the size-adaptive product; sizeLabel shows the adaptive text
         * for it.
         */
        PHONE("手机屏幕", 0, 0, false);

        final String label;
        final int width;
        final int height;
        final boolean circle;

        Product(String label, int width, int height, boolean circle) {
            this.label = label;
            this.width = width;
            this.height = height;
            this.circle = circle;
        }

        /** 没有固定像素尺寸的产品显示"按屏幕自适应"。 */
        String sizeLabel() {
            // Both sides must be positive to print pixels, e.g. PANEL_280x456 gives "280×456".
            return width > 0 && height > 0 ? width + "×" + height : "按屏幕自适应";
        }
    }

    /** 元素（图层项）。 */
    static final class Element {
        String id;
        String name;
        String kind;
        String channel;       // 绑定的数据通道，null 表示未绑
        Frame frame;
        /** 元素来源，默认 "user"。 */
        String origin = "user";
        /** 锁定标记。 */
        boolean locked;
        /** 用户输入的静态文字；非空时优先作为显示名。 */
        String label;

        Element(String id, String name, String kind, String channel, Frame frame) {
            this.id = id;
            this.name = name;
            this.kind = kind;
            this.channel = channel;
            this.frame = frame;
        }

        /** 图层面板里显示的名字：有文字用文字，否则已绑数据就显示数据名，没绑显示占位。 */
        String displayName() {
            // A label that is only whitespace counts as empty, so the channel name or the
            // placeholder is shown.
            if (label != null && label.trim().length() > 0) {
                return label.trim();
            }
            return channel == null ? "未绑数据" : channel;
        }
    }

    /**
     * 占画布的比例框。x、y 是左上角，w、h 是宽高，单位均为占画布的 0..1 小数。
     *
     * <p>{@link #clamped()} 之后是页内坐标；{@link #quantized()} 之后是保留两位小数的值。
     */
    static final class Frame {
        double x;
        double y;
        double w;
        double h;

        Frame(double x, double y, double w, double h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }

        /** 按锚点位置在画布内摆一个给定宽高的框。 */
        static Frame at(Anchor anchor, double w, double h) {
            // Spreads the spare space by the anchor fraction; e.g. w=0.4 with RIGHT (ux=1) gives
            // x=0.6 so the right edge sits at 1.0, and CENTER gives x=0.3. No clamping is done
            // here.
            double x = (1.0 - w) * anchor.ux;
            double y = anchor.uy * (1.0 - h);
            return new Frame(x, y, w, h);
        }

        /**
         * 把框夹到画布内：宽高夹到 0.02..1，位置平移进画布。
         */
        Frame clamped() {
            // Size is clamped first because the position bounds depend on it; e.g. x=0.9, w=0.3
            // keeps cw=0.3 and moves cx to 0.7.
            double cw = CanvasModel.clamp(w, 0.02, 1.0);
            double ch = CanvasModel.clamp(h, 0.02, 1.0);
            double cx = CanvasModel.clamp(x, 0.0, 1.0 - cw);
            double cy = CanvasModel.clamp(y, 0.0, 1.0 - ch);
            return new Frame(cx, cy, cw, ch);
        }

        /**
         * 先 clamped()，再把框钳进四周留出 margin（最多 0.4）的安全区，宽高超出安全区时收窄。
         */
        Frame clampedToSafeArea(double margin) {
            Frame base = clamped();
            // The 0.4 cap leaves a usable span of at least 0.2, so the position range below never
            // inverts.
            double safe = CanvasModel.clamp(margin, 0.0, 0.4);
            double usableW = 1.0 - 2.0 * safe;
            double fw = Math.min(base.w, usableW);
            // Height is also capped by usableW, which serves as the usable height because the
            // margin is the same on every side.
            double fh = Math.min(base.h, usableW);
            // E.g. margin 0.1 and base w 0.9 give fw 0.8, so x can only be 0.1.
            double fx = CanvasModel.clamp(base.x, safe, 1.0 - safe - fw);
            double fy = CanvasModel.clamp(base.y, safe, 1.0 - safe - fh);
            return new Frame(fx, fy, fw, fh);
        }

        /** 把各边舍入到两位小数。 */
        Frame quantized() {
            return new Frame(round2(x), round2(y), round2(w), round2(h));
        }

        /** 换算成画布上的整像素矩形 {x, y, w, h}。会先 clamp，所以越界也画得下。 */
        int[] rect(int canvasW, int canvasH) {
            // Clamp then quantize, so the pixels match the two-decimal values shown elsewhere.
            Frame f = clamped().quantized();
            int px = (int) Math.round(f.x * canvasW);
            int py = (int) Math.round(f.y * canvasH);
            // The width is the rounded right edge minus the rounded left edge, so frames that
            // share an edge also share a pixel boundary; e.g. on 466 px, x=0.33 and w=0.33 give
            // px=154, right edge 308, and pw=154.
            int pw = (int) Math.round((f.x + f.w) * canvasW) - px;
            int ph = (int) Math.round((f.y + f.h) * canvasH) - py;
            // Width and height are at least 1 px, even with a zero canvas size such as PHONE's.
            return new int[] {px, py, Math.max(1, pw), Math.max(1, ph)};
        }

        /** 夹到画布内之后的面积占比。 */
        double area() {
            // Uses the clamped frame, so an oversized frame counts as at most the whole canvas.
            Frame f = clamped();
            return f.w * f.h;
        }

        /**
         * Returns a separate object, because Frame fields are mutable and editing a shared
         * instance would move other owners too.
         */
        Frame copy() {
            return new Frame(x, y, w, h);
        }

        /** 列表里显示的坐标摘要，比例取整到百分数。 */
        String describe() {
            // Formats the raw, unclamped fields with Locale.US; e.g. x=0.25 shows as "25%".
            return String.format(Locale.US, "%d%% / %d%% · %d%%×%d%%",
                    Math.round(x * 100), Math.round(y * 100),
                    Math.round(w * 100), Math.round(h * 100));
        }
    }

    /**
     * 决定落点的 3×3 九宫格锚点。
     */
    enum Anchor {
        TOP_LEFT("左上", 0.0, 0.0), TOP("上", 0.5, 0.0), TOP_RIGHT("右上", 1.0, 0.0),
        LEFT("左", 0.0, 0.5), CENTER("中", 0.5, 0.5), RIGHT("右", 1.0, 0.5),
        BOTTOM_LEFT("左下", 0.0, 1.0), BOTTOM("下", 0.5, 1.0), BOTTOM_RIGHT("右下", 1.0, 1.0);

        final String label;
        /** 落点在画布内的归一化位置（左上原点），决定 {@link Frame#at} 把框摆在哪。 */
        final double ux;
        final double uy;

        Anchor(String label, double ux, double uy) {
            this.label = label;
            this.ux = ux;
            this.uy = uy;
        }
    }

    /**
     * Tests lo before hi; callers here pass lo ≤ hi, e.g. clamped uses 1 - cw, which is never
     * negative.
     */
    static double clamp(double v, double lo, double hi) {
        if (v < lo) {
            return lo;
        }
        if (v > hi) {
            return hi;
        }
        return v;
    }
}
