package com.lantaza.s1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The theme picker over the fullscreen cluster: every ClusterTheme in display order, the library
 * (layered) group first, each with a rendered thumbnail, its title and note. It takes its own
 * touches, because the cluster closes on any tap that reaches it.
 */
final class ClusterThemeSheet extends FrameLayout {
    interface Listener {
        void onPick(ClusterTheme selected);

        void onDismiss();
    }

    private static final int THUMB_W_DP = 128;
    private static final int THUMB_H_DP = 72;

    private Listener listener;
    private LinearLayout list;
    private final List<ImageView> thumbs = new ArrayList<>();
    private final List<View> rows = new ArrayList<>();
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private String activeId;

    ClusterThemeSheet(Context context) {
        super(context);
        setClickable(true);
        setBackgroundColor(Color.argb(0xB0, 0, 0, 0));
        // A tap on the scrim, outside the panel, closes the sheet.
        setOnClickListener(v -> {
            if (listener != null) listener.onDismiss();
        });
    }

    void setListener(Listener value) {
        listener = value;
    }

    /** Builds the rows once; the thumbnails are rendered again after each release. */
    void prepareIfNeeded() {
        Context context = getContext();
        if (list == null) {
            list = GlassUi.vertical(context);
            int pad = GlassUi.dp(context, 14);
            list.setPadding(pad, pad, pad, pad);
            LinearLayout head = GlassUi.horizontal(context);
            head.setGravity(Gravity.CENTER_VERTICAL);
            head.addView(GlassUi.heading(context, "仪表主题", 18),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView close = GlassUi.text(context, "关闭", 14, GlassUi.MUTED);
            close.setPadding(pad, pad / 2, 0, pad / 2);
            close.setOnClickListener(v -> {
                if (listener != null) listener.onDismiss();
            });
            head.addView(close, GlassUi.wrapWrap());
            list.addView(head, GlassUi.matchWrap());
            for (int i = 0; i < ClusterTheme.displayCount(); i++) {
                String id = ClusterTheme.displayIdAt(i);
                if (i == 0 || ClusterTheme.isLibraryTheme(id) != ClusterTheme.isLibraryTheme(ClusterTheme.displayIdAt(i - 1))) {
                    list.addView(SecondaryUi.sectionLabel(context,
                            ClusterTheme.isLibraryTheme(id) ? "主题库" : "经典"), SecondaryUi.rowParams(context));
                }
                list.addView(row(context, ClusterTheme.fromId(id)), SecondaryUi.rowParams(context));
            }
            ScrollView scroll = GlassUi.scrollPage(context);
            scroll.setBackground(GlassUi.rounded(context, GlassUi.SURFACE, GlassUi.BORDER, 14));
            // The panel consumes its taps so they never reach the scrim.
            scroll.setClickable(true);
            scroll.addView(list, GlassUi.matchWrap());
            int margin = GlassUi.dp(context, 16);
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(margin, margin * 2, margin, margin * 2);
            addView(scroll, params);
        }
        if (bitmaps.isEmpty()) {
            for (int i = 0; i < thumbs.size(); i++) {
                Bitmap thumb = thumbnail(context, ClusterTheme.fromId(ClusterTheme.displayIdAt(i)));
                if (thumb != null) bitmaps.add(thumb);
                thumbs.get(i).setImageBitmap(thumb);
            }
        }
    }

    private View row(Context context, final ClusterTheme theme) {
        LinearLayout row = GlassUi.horizontal(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int pad = GlassUi.dp(context, 8);
        row.setPadding(pad, pad, pad, pad);
        ImageView thumb = new ImageView(context);
        thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
        thumbs.add(thumb);
        row.addView(thumb, new LinearLayout.LayoutParams(GlassUi.dp(context, THUMB_W_DP),
                GlassUi.dp(context, THUMB_H_DP)));
        LinearLayout copy = GlassUi.vertical(context);
        TextView title = GlassUi.text(context, theme.title, 14, GlassUi.TEXT);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        copy.addView(title, GlassUi.matchWrap());
        copy.addView(GlassUi.text(context, theme.note, 11, GlassUi.T3), GlassUi.matchWrap());
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        copyParams.leftMargin = GlassUi.dp(context, 10);
        row.addView(copy, copyParams);
        row.setTag(theme.id);
        row.setOnClickListener(v -> {
            if (listener != null) listener.onPick(theme);
        });
        rows.add(row);
        return row;
    }

    /** The preview comes back turned for a portrait screen; it is turned upright for the row. */
    private static Bitmap thumbnail(Context context, ClusterTheme theme) {
        int w = GlassUi.dp(context, THUMB_W_DP);
        int h = GlassUi.dp(context, THUMB_H_DP);
        Bitmap turned = ClusterThemePreview.render(context, theme, h, w);
        if (turned == null) return null;
        Matrix back = new Matrix();
        back.postRotate(-90f);
        Bitmap upright = Bitmap.createBitmap(turned, 0, 0, turned.getWidth(), turned.getHeight(), back, true);
        if (upright != turned) turned.recycle();
        return upright;
    }

    /** Marks the active theme's row. */
    void setActive(String themeId) {
        activeId = themeId;
        for (View row : rows) {
            boolean active = row.getTag().equals(activeId);
            row.setBackground(active ? GlassUi.rounded(getContext(), GlassUi.ACCENT_SOFT, GlassUi.ACCENT, 10) : null);
        }
    }

    void releaseBitmaps() {
        for (ImageView thumb : thumbs) thumb.setImageDrawable(null);
        for (Bitmap bitmap : bitmaps) bitmap.recycle();
        bitmaps.clear();
    }
}
