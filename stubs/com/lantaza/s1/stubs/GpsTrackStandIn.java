/*
 * STAND-IN for the phone's GPS on a small closed track: a car drives a circle of 40 m radius
 * (251 m a lap) and its fixes, once a second with 5 m accuracy, speed and bearing, are fed through
 * Robolectric's location manager as they happen, in real time. It can also drive through a stretch
 * with no fixes, as a GPS gap. Named in README; test class path only.
 */
package com.lantaza.s1.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

public final class GpsTrackStandIn {
    public static final double RADIUS_M = 40;
    private static final double LAT = 31.2304;
    private static final double LON = 121.4737;
    private static final long FIX_MS = 1000;

    private final LocationManager manager;
    private double travelled;

    public GpsTrackStandIn(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Drives on for the given seconds at the given speed, with fixes unless this is a gap. */
    public void drive(double seconds, double speedMps, boolean fixes) {
        for (long ms = 0; ms < seconds * 1000; ms += FIX_MS) {
            travelled += speedMps * FIX_MS / 1000.0;
            if (fixes) shadowOf(manager).simulateLocation(fix(speedMps));
            for (int i = 0; i < FIX_MS / 50; i++) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
        }
    }

    private Location fix(double speedMps) {
        double angle = travelled / RADIUS_M;
        double north = RADIUS_M * Math.sin(angle);
        double east = RADIUS_M * Math.cos(angle);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT + north / 111_320.0);
        location.setLongitude(LON + east / (111_320.0 * Math.cos(Math.toRadians(LAT))));
        location.setAccuracy(5f);
        location.setSpeed((float) speedMps);
        // Counter-clockwise, so the heading, from north, turns back as the angle grows.
        location.setBearing((float) (((-Math.toDegrees(angle)) % 360 + 360) % 360));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
