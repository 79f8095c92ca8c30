package com.lantaza.s1;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import java.util.ArrayList;

/** Finds views as a person sees them and taps them. */
final class Ui {
    private Ui() {
    }

    /** The view showing exactly this text, or null. */
    static TextView findText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
                return (TextView) v;
            }
        }
        return null;
    }

    /** The shown view whose text contains this part, waiting up to ten seconds for it. */
    static TextView waitForPart(View root, String part) {
        for (int i = 0; i < 100; i++) {
            ArrayList<View> found = new ArrayList<>();
            root.findViewsWithText(found, part, View.FIND_VIEWS_WITH_TEXT);
            for (View v : found) if (v.isShown() && v instanceof TextView) return (TextView) v;
            runFor(100);
        }
        throw new AssertionError("nothing shows " + part);
    }

    /** Picks the ring model in 设置 > 指环连接, scans, connects the ring and opens 指环监测. */
    static void connectRing(MainActivity activity, String model, String ring) {
        View root = activity.getWindow().getDecorView();
        activity.onOpenSecondary(SecondaryPage.SETTINGS);
        for (int i = 0; i < 6 && findText(root, "型号：" + model) == null; i++) click(waitForPart(root, "型号："));
        clickText(root, "扫描附近指环");
        click(waitForPart(root, ring + "  ·  "));
        waitForPart(root, "状态：已连接");
        activity.closeSecondary();
        activity.onOpenSecondary(SecondaryPage.RING);
        waitForPart(root, "已连接：" + ring);
    }

    static void clickText(View root, String text) {
        TextView view = findText(root, text);
        assertFalse("no view shows " + text, view == null);
        click(view);
    }

    static void clickDescription(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The search matches parts of descriptions too; only an exact one is meant.
        found.removeIf(v -> !description.contentEquals(v.getContentDescription()));
        assertFalse("nothing is described as " + description, found.isEmpty());
        click(found.get(0));
    }

    /** Taps the view, or the nearest ancestor that takes taps, then lets the main looper run. */
    static void click(View view) {
        View target = view;
        while (!target.isClickable()) {
            ViewParent parent = target.getParent();
            if (!(parent instanceof View)) break;
            target = (View) parent;
        }
        target.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Real time passes for the engines' threads while the main looper runs their posts. */
    static void runFor(long millis) {
        for (long ms = 0; ms < millis; ms += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    static <T extends View> T find(View root, Class<T> type) {
        java.util.List<T> all = new ArrayList<>();
        GlassUiTest.collect(root, type, all);
        return all.isEmpty() ? null : all.get(0);
    }
}
