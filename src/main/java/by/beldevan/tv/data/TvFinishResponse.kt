/*
 * Serializable reply whose defaults let JSON that omits any field still decode.
 */
package by.beldevan.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class TvFinishResponse(
    val ok: Boolean = true,
    val recorded: Boolean = false,
    val newRecords: List<String> = emptyList(),
)
