/*
 * Applies edit commands to one shared CanvasModel.Document and reports each outcome as a Result
 * carrying a code and a user-facing message rather than throwing. Element commands look the
 * element up by id, then check arguments, the lock flag and the round-screen rules. When a command
 * changes the document it mutates it in place and increments its revision; every failure returns
 * before anything is changed. inspect scans the current layout for clipping on round screens,
 * heavy overlap and crowding, and returns advisory Issues without changing the document.
 */
package com.lantaza.s1;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

final class CanvasEditor {

    /**
     * Smallest allowed width or height as a fraction of the canvas side; addElement and resize
     * reject anything below it, so 5% (0.05) fails while 6% passes.
     */
    static final double MIN_SIDE = 0.06;
    static final double CIRCLE_MIN_COVERAGE = 0.65;
    static final String UNKNOWN_CHANNEL = "unknown_channel";
    static final String MISSING_CHANNEL = "missing_channel";
    static final String BAD_ARG = "bad_arg";
    static final String TOO_SMALL = "too_small";
    static final String UNKNOWN_ELEMENT = "unknown_element";
    static final String ELEMENT_LOCKED = "element_locked";
    static final String CIRCLE_SINGLE_ONLY = "circle_single_only";
    static final String STYLE_NOT_ALLOWED = "style_not_allowed";
    static final String AMBIGUOUS_ELEMENT = "ambiguous_element";

    /**
     * The single document every command edits in place; the editor keeps no other state, so
     * changes show up for anyone holding the same Document.
     */
    private final CanvasModel.Document document;

    CanvasEditor(CanvasModel.Document document) {
        this.document = document == null ? new CanvasModel.Document() : document;
    }

    CanvasModel.Document document() {
        return document;
    }

    Result selectProduct(CanvasModel.Product product, boolean canvasBound) {
        if (product == null) return Result.fail(BAD_ARG, "没有这个产品。");
        // The product and binding flag are stored and the revision is bumped even when canvasBound
        // is false; only the reply differs.
        document.product = product;
        document.canvasBound = canvasBound;
        document.revision++;
        if (!canvasBound) {
            return Result.ok("不绑定产品：只改手机排版，不影响硬件。");
        }
        return Result.ok("已选定 " + product.label + "（" + product.sizeLabel() + "）。");
    }

    Result addElement(String kind, String channelKey, CanvasModel.Anchor anchor,
                      double w, double h, double xPct, double yPct,
                      double wPct, double hPct, String name) {
        if (!allowedKind(kind)) {
            return Result.fail(BAD_ARG, "没有这种元素类型：" + kind + "。");
        }
        // Data-bound kinds (every kind except timer and text) need a non-blank channel; a blank
        // channel on timer or text is stored as null below.
        if (needsData(kind) && (channelKey == null || channelKey.trim().length() == 0)) {
            return Result.fail(MISSING_CHANNEL, "「" + kind + "」必须绑定一条数据。");
        }
        // A non-blank key must resolve through ChannelContract.byKey; the trimmed key is what gets
        // looked up and stored.
        if (channelKey != null && channelKey.trim().length() > 0
                && ChannelContract.byKey(channelKey.trim()) == null) {
            return Result.fail(UNKNOWN_CHANNEL, "没有这条通道：" + channelKey + "。");
        }

        // 百分比优先于归一化比例
        if (wPct > 0) w = wPct / 100.0;
        if (hPct > 0) h = hPct / 100.0;
        // Sizes are normalized fractions from here on: wPct 5 becomes 0.05, which is below
        // MIN_SIDE and fails.
        if (w < MIN_SIDE || h < MIN_SIDE) {
            return Result.fail(TOO_SMALL, String.format(Locale.US,
                    "太小了：短边不能低于 %d%%（再小屏幕上看不出是什么）。", Math.round(MIN_SIDE * 100)));
        }

        CanvasModel.Frame frame;
        // An explicit position is used when either percentage is positive, so asking for exactly
        // 0,0 falls back to the anchor; anchored frames are clamped to a safe margin of 0.08 on
        // round screens and 0.03 otherwise.
        if (xPct > 0 || yPct > 0) {
            frame = new CanvasModel.Frame(xPct / 100.0, yPct / 100.0, w, h).clamped();
        } else {
            CanvasModel.Anchor a = anchor == null ? CanvasModel.Anchor.CENTER : anchor;
            frame = CanvasModel.Frame.at(a, w, h).clampedToSafeArea(document.circle() ? 0.08 : 0.03);
        }

        // 圆屏只能有一个数据元素：多放的在渲染时会被丢
        if (document.circle() && channelKey != null && channelKey.trim().length() > 0) {
            CanvasModel.Element existing = document.firstDataElement();
            if (existing != null) {
                return Result.fail(CIRCLE_SINGLE_ONLY, "圆屏只能放一个数据元素（现在已经有「"
                        + existing.name + "」）。多放的会在渲染时被丢掉，加成功只是假象。");
            }
        }

        // The id is a random UUID; the name is trimmed, taken from the kind's default when blank,
        // and then passed through uniqueName.
        CanvasModel.Element element = new CanvasModel.Element(
                UUID.randomUUID().toString(),
                uniqueName(name == null || name.trim().length() == 0
                        ? defaultName(kind) : name.trim()),
                kind,
                channelKey == null || channelKey.trim().length() == 0 ? null : channelKey.trim(),
                frame);
        element.origin = "user";
        document.elements.add(element);
        document.revision++;
        return Result.ok("已加入「" + element.name + "」：" + frame.describe() + "。");
    }

    Result move(String id, double xPct, double yPct) {
        CanvasModel.Element element = document.byId(id);
        if (element == null) return Result.fail(UNKNOWN_ELEMENT, "没有这个元素。");
        if (element.locked) return Result.fail(ELEMENT_LOCKED, "「" + element.name + "」已锁定。");
        if (xPct < 0 || xPct > 100 || yPct < 0 || yPct > 100) {
            return Result.fail(BAD_ARG, "位置只能是 0–100 之间（超出画布就没有它了）。");
        }
        // Only the clamped old size is kept; the new frame then goes through the safe-area clamp,
        // so the stored position can differ from the requested percentages.
        CanvasModel.Frame old = element.frame.clamped();
        element.frame = new CanvasModel.Frame(xPct / 100.0, yPct / 100.0, old.w, old.h)
                .clampedToSafeArea(document.circle() ? 0.08 : 0.03);
        element.origin = "user";
        document.revision++;
        return Result.ok("已移到 " + element.frame.describe() + "。");
    }

    Result resize(String id, double wPct, double hPct) {
        CanvasModel.Element element = document.byId(id);
        if (element == null) return Result.fail(UNKNOWN_ELEMENT, "没有这个元素。");
        if (element.locked) return Result.fail(ELEMENT_LOCKED, "「" + element.name + "」已锁定。");
        // The range check admits values such as 3, but the MIN_SIDE check below still rejects
        // anything under 6.
        if (wPct <= 0 || wPct > 100 || hPct <= 0 || hPct > 100) {
            return Result.fail(BAD_ARG, "尺寸只能是 1–100 之间。");
        }
        double w = wPct / 100.0;
        double h = hPct / 100.0;
        if (w < MIN_SIDE || h < MIN_SIDE) {
            return Result.fail(TOO_SMALL, "太小了：短边不能低于 " + Math.round(MIN_SIDE * 100) + "%。");
        }
        // Keeps the clamped top-left corner and swaps in the new size, then applies the same
        // safe-area clamp as move.
        CanvasModel.Frame old = element.frame.clamped();
        element.frame = new CanvasModel.Frame(old.x, old.y, w, h)
                .clampedToSafeArea(document.circle() ? 0.08 : 0.03);
        element.origin = "user";
        document.revision++;
        return Result.ok("已改成 " + element.frame.describe() + "。");
    }

    Result bind(String id, String channelKey) {
        CanvasModel.Element element = document.byId(id);
        if (element == null) return Result.fail(UNKNOWN_ELEMENT, "没有这个元素。");
        if (element.locked) return Result.fail(ELEMENT_LOCKED, "「" + element.name + "」已锁定。");
        // A null or blank key means unbind, which skips both the channel lookup and the
        // round-screen check.
        String key = channelKey == null ? "" : channelKey.trim();
        if (key.length() > 0 && ChannelContract.byKey(key) == null) {
            return Result.fail(UNKNOWN_CHANNEL, "没有这条通道：" + channelKey + "。");
        }
        if (document.circle() && key.length() > 0) {
            CanvasModel.Element existing = document.firstDataElement();
            // Rebinding the element that is already the first data element is allowed; only a
            // different element holding data blocks it.
            if (existing != null && !existing.id.equals(element.id)) {
                return Result.fail(CIRCLE_SINGLE_ONLY, "圆屏只能有一个数据元素（现在已经有「"
                        + existing.name + "」）。");
            }
        }
        element.channel = key.length() == 0 ? null : key;
        element.origin = "user";
        document.revision++;
        return Result.ok(element.channel == null ? "已解绑数据。"
                : "已绑定 " + element.channel + "。");
    }

    Result update(String id, String name, String label) {
        CanvasModel.Element element = document.byId(id);
        if (element == null) return Result.fail(UNKNOWN_ELEMENT, "没有这个元素。");
        if (element.locked) return Result.fail(ELEMENT_LOCKED, "「" + element.name + "」已锁定。");
        // The name changes only when the trimmed value is non-blank and differs from the current
        // one; a clash with another element gets a numeric suffix.
        if (name != null && name.trim().length() > 0 && !name.trim().equals(element.name)) {
            element.name = uniqueName(name.trim());
        }
        // A null label leaves the label untouched, while a blank string clears it to null.
        if (label != null) {
            element.label = label.trim().length() == 0 ? null : label.trim();
        }
        document.revision++;
        return Result.ok("已更新「" + element.name + "」。");
    }

    Result reorder(String id, boolean up) {
        CanvasModel.Element element = document.byId(id);
        if (element == null) return Result.fail(UNKNOWN_ELEMENT, "没有这个元素。");
        int index = document.elements.indexOf(element);
        // A higher list index is the upper layer. With three elements, moving index 1 up gives
        // target 2: after index 1 is removed, adding at 2 appends it at the end. The lock flag is
        // not checked here.
        int target = up ? Math.min(document.elements.size() - 1, index + 1)
                : Math.max(0, index - 1);
        // At either end the target equals the index, so this returns ok without touching the list
        // or the revision.
        if (target == index) {
            return Result.ok("已经在" + (up ? "最上" : "最下") + "层。");
        }
        document.elements.remove(index);
        document.elements.add(target, element);
        document.revision++;
        return Result.ok("已" + (up ? "上移" : "下移") + "一层。");
    }

    Result remove(String id) {
        CanvasModel.Element element = document.byId(id);
        if (element == null) return Result.fail(UNKNOWN_ELEMENT, "没有这个元素。");
        if (element.locked) return Result.fail(ELEMENT_LOCKED,
                "「" + element.name + "」已锁定，先解锁再删。");
        document.elements.remove(element);
        document.revision++;
        return Result.ok("已删除「" + element.name + "」。");
    }

    Result setLocked(String id, boolean locked) {
        CanvasModel.Element element = document.byId(id);
        if (element == null) return Result.fail(UNKNOWN_ELEMENT, "没有这个元素。");
        // The flag is set and the revision bumped even when the element already had that lock
        // state.
        element.locked = locked;
        document.revision++;
        return Result.ok((locked ? "已锁定「" : "已解锁「") + element.name + "」。");
    }

    Result setStyle(String style) {
        // Matching is exact and case-sensitive, so "Grid" is rejected as a bad argument.
        if (!"stack".equals(style) && !"grid".equals(style)) {
            return Result.fail(BAD_ARG, "风格只有 stack / grid 两种。");
        }
        if (document.circle() && "grid".equals(style)) {
            return Result.fail(STYLE_NOT_ALLOWED, "圆屏不能设网格：圆形里排不了两列。");
        }
        document.style = style;
        document.revision++;
        return Result.ok("风格已设为 " + ("grid".equals(style) ? "网格" : "纵向堆叠") + "。");
    }

    Result clear() {
        // 锁定的元素保留
        List<CanvasModel.Element> kept = new ArrayList<>();
        int dropped = 0;
        for (CanvasModel.Element element : document.elements) {
            if (element.locked) kept.add(element);
            else dropped++;
        }
        // The list is rebuilt from the kept elements in their iteration order, so locked elements
        // keep their relative layering.
        document.elements.clear();
        document.elements.addAll(kept);
        document.revision++;
        return Result.ok(kept.isEmpty() ? "已清空 " + dropped + " 个元素。"
                : "已清空 " + dropped + " 个元素，保留 " + kept.size() + " 个锁定的。");
    }

    // --- 静态排查 -------------------------------------------------------------

    List<Issue> inspect() {
        // An empty document yields no issues; otherwise the order is circle-edge findings per
        // element, then overlaps per pair, then crowding.
        List<Issue> issues = new ArrayList<>();
        if (document.elements.isEmpty()) return issues;

        if (document.circle()) {
            for (CanvasModel.Element element : document.elements) {
                // On round screens, any element whose sampled coverage falls below 0.65 is
                // reported as an error, unless it is the exemption described below.
                double coverage = circleCoverage(element.frame);
                // 占大块面积的唯一数据元素不报
                boolean bigDataCircle = element.channel != null
                        && document.firstDataElement() == element
                        && element.frame.area() >= 0.45;
                if (bigDataCircle) continue;
                if (coverage < 0.65) {
                    issues.add(new Issue("circle_edge", "「" + element.name
                            + "」离圆心太远（覆盖 " + Math.round(coverage * 100)
                            + "%），圆屏上会被切掉一角。", true));
                }
            }
        }
        // Each unordered pair is compared once, i before j; a pair is reported when the shared
        // area exceeds 55% of the smaller frame.
        for (int i = 0; i < document.elements.size(); i++) {
            for (int j = i + 1; j < document.elements.size(); j++) {
                CanvasModel.Element a = document.elements.get(i);
                CanvasModel.Element b = document.elements.get(j);
                double overlap = overlaps(a.frame, b.frame);
                if (overlap > 0.55) {
                    issues.add(new Issue("overlap", "「" + a.name + "」与「" + b.name
                            + "」大部分叠在一起，后画的会盖住前面的。", true));
                }
            }
        }
        if (document.elements.size() > 8) {
            issues.add(new Issue("crowded", "一共 " + document.elements.size()
                    + " 个元素，小屏上会挤；建议只留 4–6 个主信息。", false));
        }
        return issues;
    }

    /** 元素内 8×8 采样点落在圆内的比例。 */
    static double circleCoverage(CanvasModel.Frame f) {
        // Tests the centre of each cell of an 8×8 grid over the clamped frame against the circle
        // of radius 0.5 centred at 0.5,0.5. A frame 0,0,1,1 that clamping leaves as is has 52 of
        // 64 points inside, about 81%.
        CanvasModel.Frame c = f.clamped();
        int inside = 0;
        int total = 0;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                double px = c.x + (i + 0.5) * c.w / 8.0;
                double py = c.y + (j + 0.5) * c.h / 8.0;
                total++;
                if (Math.hypot(px - 0.5, py - 0.5) <= 0.5) inside++;
            }
        }
        return total == 0 ? 0 : (double) inside / total;
    }

    private static double overlaps(CanvasModel.Frame a, CanvasModel.Frame b) {
        CanvasModel.Frame p = a.clamped();
        CanvasModel.Frame q = b.clamped();
        // The intersection width and height are floored at zero when the frames do not meet.
        double ow = Math.max(0, Math.min(p.x + p.w, q.x + q.w) - Math.max(p.x, q.x));
        double oh = Math.max(0, Math.min(p.y + p.h, q.y + q.h) - Math.max(p.y, q.y));
        double area = ow * oh;
        double smaller = Math.min(p.area(), q.area());
        // The overlap is measured against the smaller frame. For 0,0,0.4,0.4 against
        // 0.2,0.2,0.4,0.4, the shared area is 0.2×0.2 = 0.04 of 0.16, giving 0.25. A small frame
        // wholly inside a large one gives 1.0, and a zero-area frame gives 0.
        return smaller <= 0 ? 0 : area / smaller;
    }

    /**
     * Returns base when no element uses it; otherwise tries base plus a space and 2, 3 and so on.
     * With 指标 and 指标 2 taken, for example, it returns 指标 3.
     */
    private String uniqueName(String base) {
        boolean clash = false;
        for (CanvasModel.Element element : document.elements) {
            if (element.name != null && element.name.equals(base)) {
                clash = true;
                break;
            }
        }
        if (!clash) return base;
        int n = 2;
        while (true) {
            String candidate = base + " " + n;
            boolean taken = false;
            for (CanvasModel.Element element : document.elements) {
                if (candidate.equals(element.name)) {
                    taken = true;
                    break;
                }
            }
            if (!taken) return candidate;
            n++;
        }
    }

    // --- 元素类型表 -----------------------------------------------------------

    static boolean allowedKind(String kind) {
        // Null and any string not in kinds() are rejected; the match is exact and case-sensitive.
        if (kind == null) return false;
        for (String one : kinds()) {
            if (one.equals(kind)) return true;
        }
        return false;
    }

    static String[] kinds() {
        // A new array is built on every call, so a caller can modify the result without affecting
        // later validation.
        return new String[] {"ring", "stat", "meter", "spark", "ggTrace",
                "shiftLight", "timer", "text"};
    }

    private static boolean needsData(String kind) {
        return "ring".equals(kind) || "stat".equals(kind) || "meter".equals(kind)
                || "spark".equals(kind) || "shiftLight".equals(kind) || "ggTrace".equals(kind);
    }

    private static String defaultName(String kind) {
        // The default branch is never reached from addElement, which rejects unknown kinds before
        // naming.
        switch (kind) {
            case "ring": return "环形表";
            case "stat": return "指标";
            case "meter": return "条形表";
            case "spark": return "曲线";
            case "shiftLight": return "换挡灯";
            case "timer": return "计时";
            case "text": return "文字";
            case "ggTrace": return "G 值";
            default: return "指标";
        }
    }

    /**
     * The outcome of one command: ok results carry a null code and a message, while failures carry
     * one of the codes above; toString shows only "ok" or the code.
     */
    static final class Result {
        final boolean ok;
        final String code;
        final String message;

        private Result(boolean ok, String code, String message) {
            this.ok = ok;
            this.code = code;
            this.message = message;
        }

        static Result ok(String message) { return new Result(true, null, message); }

        static Result fail(String code, String message) { return new Result(false, code, message); }

        @Override public String toString() { return ok ? "ok" : code; }
    }

    /**
     * One finding from inspect; error is true for circle_edge and overlap and false for crowded.
     */
    static final class Issue {
        final String code;
        final String message;
        final boolean error;

        Issue(String code, String message, boolean error) {
            this.code = code;
            this.message = message;
            this.error = error;
        }
    }
}
