package by.beldevan.tv.data

import kotlinx.serialization.Serializable

/**
 * Краткое описание видеоурока для TV.
 */
@Serializable
data class TvVideoLessonSummary(
    val id: String,
    val title: String,
    val state: String,
    val reason: String? = null,
    val opensOn: String? = null,
    val hasVideo: Boolean = false,
    val hasWorkout: Boolean = false,
)
