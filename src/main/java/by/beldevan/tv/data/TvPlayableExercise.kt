package by.beldevan.tv.data

import kotlinx.serialization.Serializable

/** One playable exercise, including its set plan & done flags. */
@Serializable
data class TvPlayableExercise(
    val itemId: String,
    val exerciseId: String,
    val name: String,
    val notes: String? = null,
    val sets: Int = 3,
    val reps: Int? = null,
    val weight: Double? = null,
    val timeSec: Int? = null,
    val restSec: Int = 45,
    val plan: List<TvSet> = emptyList(),
    val done: List<Boolean> = emptyList(),
    val media: TvExerciseMedia? = null,
)
