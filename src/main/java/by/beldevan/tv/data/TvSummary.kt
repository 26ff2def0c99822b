/*
 * Serializable tally of sets and minutes, both zero when absent from input.
 */
package by.beldevan.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class TvSummary(
    val sets: Int = 0,
    val minutes: Int = 0,
)
