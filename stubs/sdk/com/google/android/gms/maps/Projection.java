/*
 * Stand-in for Google Play services maps' Projection: turns coordinates into screen pixels and back
 * for the map's camera and size, in the Web Mercator projection (256 pixels a world at zoom 0).
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    static double worldSize(float zoom) {
        return 256 * Math.pow(2, zoom);
    }

    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /**
     * Pan and zoom only: no bearing or tilt is applied, as this CameraPosition carries neither,
     * unlike the real projection.
     */
    public Point toScreenLocation(LatLng location) {
        double world = worldSize(camera.zoom);
        return new Point((int) Math.round(width / 2.0 + (x(location.longitude) - x(camera.target.longitude)) * world),
                (int) Math.round(height / 2.0 + (y(location.latitude) - y(camera.target.latitude)) * world));
    }

    public LatLng fromScreenLocation(Point point) {
        double world = worldSize(camera.zoom);
        double x = x(camera.target.longitude) + (point.x - width / 2.0) / world;
        double y = y(camera.target.latitude) + (point.y - height / 2.0) / world;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(fromScreenLocation(new Point(0, 0)), fromScreenLocation(new Point(width, height)));
    }
}
