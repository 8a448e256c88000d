/*
 * Holds two corner points and converts them to either library's bounds. The nested Builder grows
 * the corners one point at a time from infinite start values.
 */
package pl.obsalix.msb.maps.model

/**
 * The smallest box, south-west to north-east, around some points.
 */
class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {

    fun toGms() = com.google.android.gms.maps.model.LatLngBounds(southwest.toGms(), northeast.toGms())

    fun toHms() = com.huawei.hms.maps.model.LatLngBounds(southwest.toHms(), northeast.toHms())

    class Builder {
        // With these start values, the first included point sets all four edges, since any real
        // coordinate beats them.
        private var south = Double.POSITIVE_INFINITY
        private var west = Double.POSITIVE_INFINITY
        private var north = Double.NEGATIVE_INFINITY
        private var east = Double.NEGATIVE_INFINITY

        /** Widens the box to take in the point. */
        fun include(point: LatLng): Builder {
            // Example: including (52.1, 21.0) and then (52.3, 20.9) gives south 52.1, north 52.3,
            // west 20.9 and east 21.0.
            south = minOf(south, point.getLatitude())
            north = maxOf(north, point.getLatitude())
            west = minOf(west, point.getLongitude())
            east = maxOf(east, point.getLongitude())
            return this
        }

        /** The box; at least one point must have been taken in. */
        fun build(): LatLngBounds {
            // Without any point, south stays at positive infinity, above north, so build throws
            // IllegalStateException.
            check(south <= north) { "no included points" }
            return LatLngBounds(LatLng(south, west), LatLng(north, east))
        }
    }
}
