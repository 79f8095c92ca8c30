/*
 * Renders a theme preview offscreen: it builds a fixed telemetry snapshot, lays out a standalone
 * PureClusterView in landscape with width and height swapped, draws it into a bitmap, and rotates
 * that bitmap 90 degrees so the result has the requested width and height. No state is kept
 * between calls; each render creates and discards its own view.
 */
package com.lantaza.s1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import org.json.JSONObject;

final class ClusterThemePreview {
    /**
     * Layout is designed at this width in dp and scaled to the landscape layout width (the
     * requested preview height).
     */
    private static final float DESIGN_WIDTH_DP = 800f;

    private ClusterThemePreview() {}

    /**
     * Sets valid_mask to the OR of the eleven channels given values, so the tyre low and warn
     * thresholds are sent without a mask bit; any exception while building, such as a checked
     * JSONException from put, makes this return null, and the view then gets a null snapshot.
     */
    private static TelemetrySnapshot sample() {
        try {
            JSONObject values = new JSONObject();
            values.put("valid_mask",
                    ChannelContract.maskOf("rpm")
                            | ChannelContract.maskOf("speed_kph")
                            | ChannelContract.maskOf("coolant_temp_c")
                            | ChannelContract.maskOf("battery_voltage_v")
                            | ChannelContract.maskOf("engine_load_percent")
                            | ChannelContract.maskOf("fuel_level_percent")
                            | ChannelContract.maskOf("gear")
                            | ChannelContract.maskOf("tyre_pressure_fl_bar")
                            | ChannelContract.maskOf("tyre_pressure_fr_bar")
                            | ChannelContract.maskOf("tyre_pressure_rl_bar")
                            | ChannelContract.maskOf("tyre_pressure_rr_bar"));
            values.put("rpm", 4230);
            values.put("speed_kph", 128);
            values.put("coolant_temp_c", 88);
            values.put("battery_voltage_v", 13.9);
            values.put("engine_load_percent", 46);
            values.put("fuel_level_percent", 62);
            values.put("gear", 4);
            values.put("tyre_pressure_fl_bar", 2.45);
            values.put("tyre_pressure_fr_bar", 2.38);
            values.put("tyre_pressure_rl_bar", 1.80);
            values.put("tyre_pressure_rr_bar", 2.18);
            values.put("tyre_pressure_low_bar", 1.90);
            values.put("tyre_pressure_warn_bar", 2.30);
            return TelemetrySnapshot.fromJson(values, 0L);
        } catch (Exception ignored) {
            return null;
        }
    }

    static Bitmap render(Context context, ClusterTheme theme, int width, int height) {
        // Non-positive sizes return null before any view or bitmap is created.
        if (width <= 0 || height <= 0) return null;
        PureClusterView view = new PureClusterView(context);
        view.applyTheme(theme);
        view.forceLayoutForPreview(true);
        view.setPreviewScale(DESIGN_WIDTH_DP, height);
        view.setSnapshot(sample());
        // The view is measured and laid out height wide and width tall, so a 300×600 request draws
        // a 600×300 landscape frame, which the rotation below turns back into 300×600.
        view.measure(View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, height, width);
        Bitmap landscape = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(landscape));
        // Called only after draw, once the frame is already in the landscape bitmap.
        view.releaseLayeredArtwork();
        // Rotate the captured frame by 90 degrees into the requested size.
        Matrix rotate = new Matrix();
        rotate.postRotate(90f);
        Bitmap bitmap = Bitmap.createBitmap(landscape, 0, 0, height, width, rotate, true);
        // createBitmap can hand back its source bitmap, so the landscape copy is recycled only
        // when a new bitmap was made.
        if (bitmap != landscape) landscape.recycle();
        return bitmap;
    }
}
