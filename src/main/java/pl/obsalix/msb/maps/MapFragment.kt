/*
 * Places a SupportMapFragment as a child inside an empty frame that this fragment creates. When
 * the map is ready, it is wrapped in Map before it is handed to the caller's callback.
 */
package pl.obsalix.msb.maps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.SupportMapFragment

/**
 * The map screen part: hosts Google's map fragment and hands its map, wrapped in Map, to each
 * callback. Map wraps only Google's map, so that is the one hosted.
 */
class MapFragment : Fragment() {
    private val googleMapFragment = SupportMapFragment()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = View.generateViewId() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // commitNow attaches the map fragment before onViewCreated returns, not on a later pass.
        childFragmentManager.beginTransaction().replace(view.id, googleMapFragment).commitNow()
    }

    /** Calls back with the map once it is ready. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        googleMapFragment.getMapAsync { callback.onMapReady(Map(it)) }
    }
}
