/*
 * Serializable holder of two string lists and a Long; every field has a default.
 */
package by.beldevan.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class TvVoice(
    val keys: List<String> = emptyList(),
    val urls: List<String> = emptyList(),
    val at: Long = 0
)
