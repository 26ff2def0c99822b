/*
 * Serializable record whose reps, weight and seconds fields are each optional and default to null.
 */
package by.beldevan.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class TvSet(
    val reps: Int? = null,
    val weight: Double? = null,
    val timeSec: Int? = null
)
