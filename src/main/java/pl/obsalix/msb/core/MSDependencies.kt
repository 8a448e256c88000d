package pl.obsalix.msb.core

enum class MSDependencies {
    FULL,
    GMS;

    fun isOnlyGMS() = this == GMS

    // Parses a dependency type name into the matching enum value
    companion object {

        /**
         * Matching is case-sensitive, so "FULL" or an empty string throws
         * IllegalArgumentException.
         */
        fun fromString(value: String): MSDependencies {
            return when (value) {
                "full" -> FULL
                "gms" -> GMS
                else -> throw IllegalArgumentException("Unknown MSDependencies type = [$value]")
            }
        }
    }
}
