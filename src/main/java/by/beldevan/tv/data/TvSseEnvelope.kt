/*
 * Holds one kotlinx-serializable message with a required type and optional fields that default to
 * null when absent.
 */
package by.beldevan.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class TvSseEnvelope(
    val type: String,
    val state: TvState? = null,
    val owner: String? = null,
    val serverNow: Long? = null,
    val allowBrowse: Boolean? = null,
)
