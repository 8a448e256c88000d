/*
 * Unchecked exception that RodoConfigBuilder.build throws when a required value is unset.
 */
package pl.obsalix.rodo

class UninitializedFieldException(
    message: String,
) : RuntimeException(
    message
)
