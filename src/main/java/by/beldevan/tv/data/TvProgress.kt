/*
 * Serializable pair of counts, done and total, each defaulting to zero when missing from decoded
 * input.
 */
package by.beldevan.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class TvProgress(
    val done: Int = 0,
    val total: Int = 0
)
