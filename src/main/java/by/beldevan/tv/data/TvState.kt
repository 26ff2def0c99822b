/*
 * Holds a serializable state snapshot whose fields all have defaults, so decoding a payload
 * missing any key falls back to idle, empty, false or null.
 */
package by.beldevan.tv.data

import kotlinx.serialization.Serializable

/**
 * Has kotlinx.serialization generate this class's encoder and decoder at compile time.
 */
@Serializable
data class TvState(
    val mode: String = "idle",
    val title: String = "",
    val item: TvItem? = null,
    val next: TvNext? = null,
    val restUntil: Long? = null,
    val restTotal: Int? = null,
    val paused: Boolean = false,
    val progress: TvProgress = TvProgress(),
    val startedAt: Long? = null,
    val voice: TvVoice? = null,
    val participants: List<TvParticipant> = emptyList(),
    val summary: TvSummary? = null,
)
