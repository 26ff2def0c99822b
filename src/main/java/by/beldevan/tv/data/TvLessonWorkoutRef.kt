package by.beldevan.tv.data

import kotlinx.serialization.Serializable

/** The workout attached to a lesson: its number of exercises. */
@Serializable
data class TvLessonWorkoutRef(
    val exercises: Int = 0,
)
