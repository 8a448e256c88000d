/*
 * Holds consent settings that are created only through RodoConfigBuilder. The builder collects
 * values and gives defaults for state, client, the enabled flag and the listener. Its build method
 * checks that the traffic listener and the color were supplied and then calls the private
 * constructor. On the built config, state and client can still be changed, while the other values
 * are fixed.
 */
package pl.obsalix.rodo

import com.jaltevik.AppEventListener2
import com.jaltevik.RodoListener
import pl.obsalix.rodo.RodoAppConnector.RodoClient
import pl.obsalix.rodo.RodoAppConnector.RodoState

/**
 * The private constructor makes the builder the only way to create a config from outside this
 * class.
 */
class RodoConfig private constructor(
    val trafficListener: AppEventListener2,
    val color: Int,
    var state: RodoState,
    var client: RodoClient,
    val enabled: Boolean,
    val listener: RodoListener?,
) {

    /**
     * Defaults are the PARTNERS_ANALYTICS state, the OBSALIX client, disabled, and no listener.
     */
    class RodoConfigBuilder(
        var trafficListener: AppEventListener2? = null,
        var color: Int? = null,
        var state: RodoState = RodoState.PARTNERS_ANALYTICS,
        var client: RodoClient = RodoClient.OBSALIX,
        var enabled: Boolean = false,
        var listener: RodoListener? = null,
    ) {
        /**
         * Each setter returns the builder itself through apply, so calls chain, for example
         * RodoConfigBuilder().trafficListener(l).color(c).build().
         */
        fun state(
            value: RodoState,
        ) = apply { state = value }

        fun client(
            value: RodoClient,
        ) = apply { client = value }

        fun trafficListener(
            value: AppEventListener2,
        ) = apply { trafficListener = value }

        fun color(
            value: Int,
        ) = apply { color = value }

        fun listener(
            value: RodoListener,
        ) = apply { listener = value }

        fun enabled(
            value: Boolean,
        ) = apply { enabled = value }

        // The traffic listener and the color have no defaults and must be set before building.
        fun build(): RodoConfig {
            // Copying the property into a local lets Kotlin smart-cast it to non-null, which it
            // cannot do for a mutable var property.
            val trafficListener = trafficListener
                ?: throw UninitializedFieldException("call a rodoTrafficListener function on the builder")
            val color = color
                ?: throw UninitializedFieldException("call a rodoColor function on the builder")
            return RodoConfig(
                trafficListener,
                color,
                state,
                client,
                enabled,
                listener
            )
        }
    }
}
