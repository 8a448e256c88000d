/*
 * Receives the wrapped Map; MapFragment.getMapAsync calls it once the hosted map is ready.
 */
package pl.obsalix.msb.maps

/**
 * Called with the map once it is ready.
 */
interface OnMapReadyCallback {
    fun onMapReady(map: Map)
}
