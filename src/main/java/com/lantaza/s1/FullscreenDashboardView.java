/*
 * Shows a full-screen telemetry cluster with a theme-picker sheet stacked over it, both children
 * of this FrameLayout. Snapshots passed to update go straight to the cluster. A tap reports close
 * to the listener, and a long press opens the sheet, whose picks restyle the view and are
 * forwarded as a theme id. The current theme and an optional custom bitmap are combined by
 * refreshBackground into this view's background.
 */
package com.lantaza.s1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

final class FullscreenDashboardView extends FrameLayout {
    /**
     * Alpha out of 255 for the theme-colored scrim over a custom bitmap; 214 lets about 16 percent
     * of the image show through.
     */
    private static final int BACKGROUND_SCRIM_ALPHA = 214;

    interface Listener {
        void onClose();
        void onThemeSelected(String id);
    }

    private final PureClusterView cluster;
    private final ClusterThemeSheet sheet;
    private ClusterTheme theme = ClusterTheme.fromId("track");
    private Bitmap customBackground;
    private Listener listener;

    FullscreenDashboardView(Context context) {
        super(context);
        setClickable(true);
        setFocusable(true);
        // The black fill stays until applyTheme or setCustomBackground calls refreshBackground.
        setBackgroundColor(Color.BLACK);
        setKeepScreenOn(true);
        cluster = new PureClusterView(context);
        addView(cluster, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sheet = new ClusterThemeSheet(context);
        // The sheet is added after the cluster, so it draws on top, and it stays hidden until a
        // long press.
        sheet.setVisibility(GONE);
        sheet.setListener(new ClusterThemeSheet.Listener() {
            @Override public void onPick(ClusterTheme selected) {
                applyTheme(selected);
                // The listener is called after the theme is applied, so it sees the view already
                // restyled.
                if (listener != null) listener.onThemeSelected(selected.id);
            }
            @Override public void onDismiss() { hideThemeSheet(); }
        });
        addView(sheet, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (listener != null) listener.onClose(); }
        });
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                showThemeSheet();
                return true;
            }
        });
    }

    void setListener(Listener value) { listener = value; }

    void applyTheme(ClusterTheme value) {
        // A null theme is ignored, so the previous one stays; the sheet's active item is synced
        // here only while it is visible, because showThemeSheet sets it on every show.
        if (value == null) return;
        theme = value;
        cluster.applyTheme(theme);
        refreshBackground();
        if (sheet.getVisibility() == VISIBLE) sheet.setActive(theme.id);
    }

    ClusterTheme theme() { return theme; }

    void setCustomBackground(Bitmap bitmap) {
        customBackground = bitmap;
        refreshBackground();
    }

    void update(TelemetrySnapshot snapshot) {
        cluster.setSnapshot(snapshot);
    }

    void showThemeSheet() {
        if (sheet.getVisibility() == VISIBLE) return;
        // Content is prepared and marked active before the sheet becomes visible, and bringToFront
        // keeps it above the cluster.
        sheet.prepareIfNeeded();
        sheet.setActive(theme.id);
        applySheetOrientation();
        sheet.setVisibility(VISIBLE);
        sheet.bringToFront();
    }

    private void applySheetOrientation() {
        // Before the first layout the size is zero, so the sheet keeps its previous params and
        // rotation.
        if (getWidth() <= 0 || getHeight() <= 0) return;
        if (cluster.isLandscapeLayout()) {
            sheet.setRotation(0f);
            // In landscape the sheet gets swapped dimensions, centered, before rotating by the
            // cluster's rotation; a 1080×2400 view lays it out 2400×1080, so a quarter turn makes
            // it cover the view.
            sheet.setLayoutParams(new LayoutParams(
                    getHeight(), getWidth(), Gravity.CENTER));
            sheet.setRotation(cluster.layoutRotation());
        } else {
            sheet.setRotation(0f);
            sheet.setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    void hideThemeSheet() {
        if (sheet.getVisibility() != VISIBLE) return;
        sheet.setVisibility(GONE);
        // Sheet bitmaps are freed on each hide, and prepareIfNeeded runs again on the next show.
        sheet.releaseBitmaps();
    }

    boolean isThemeSheetVisible() {
        return sheet.getVisibility() == VISIBLE;
    }

    private void refreshBackground() {
        // A recycled bitmap cannot be drawn, so it falls back to the plain theme color, as null
        // does.
        if (customBackground != null && !customBackground.isRecycled()) {
            BitmapDrawable image = new BitmapDrawable(getResources(), customBackground);
            image.setGravity(Gravity.FILL);
            ColorDrawable scrim = new ColorDrawable(Color.argb(
                    BACKGROUND_SCRIM_ALPHA,
                    Color.red(theme.background),
                    Color.green(theme.background),
                    Color.blue(theme.background)));
            setBackground(new LayerDrawable(new Drawable[] { image, scrim }));
        } else {
            setBackgroundColor(theme.background);
        }
    }
}
