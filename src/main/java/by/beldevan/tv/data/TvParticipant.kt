package by.beldevan.tv.data

import kotlinx.serialization.Serializable

/**
 * Fields missing from input decode to defaults: zero sets, otherwise null.
 */
@Serializable
data class TvParticipant(
    val id: String,
    val name: String,
    val setsDone: Int = 0,
    val lastWeight: Double? = null,
    val lastReps: Int? = null,
    // Target set for this participant, if any.
    val target: TvSet? = null,
)
