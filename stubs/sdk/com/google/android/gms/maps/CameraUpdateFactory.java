/* Stand-in for Google Play services maps' CameraUpdateFactory: camera moves to a point or onto bounds. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(map -> new CameraPosition(latLng, zoom));
    }

    /** The highest zoom at which the bounds, with the padding in pixels around them, fit the map. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Works even before layout, on the map's default 256 by 256 size, where the real update
        // throws IllegalStateException until the map is laid out.
        return new CameraUpdate(map -> {
            double spanX = Math.max(1e-9, Projection.x(bounds.northeast.longitude) - Projection.x(bounds.southwest.longitude));
            double spanY = Math.max(1e-9, Projection.y(bounds.southwest.latitude) - Projection.y(bounds.northeast.latitude));
            double zoomX = Math.log(Math.max(1, map.width - 2 * padding) / (256 * spanX)) / Math.log(2);
            double zoomY = Math.log(Math.max(1, map.height - 2 * padding) / (256 * spanY)) / Math.log(2);
            float zoom = (float) Math.max(2, Math.min(21, Math.min(zoomX, zoomY)));
            return new CameraPosition(bounds.getCenter(), zoom);
        });
    }
}
