/*
 * Serializable module that groups TV lesson summaries under an id and title.
 */
package by.beldevan.tv.data

import kotlinx.serialization.Serializable

/**
 * When lessons are absent from the input, they decode as an empty list.
 */
@Serializable
data class TvVideoModule(
    val id: String,
    val title: String,
    val lessons: List<TvVideoLessonSummary> = emptyList(),
)
