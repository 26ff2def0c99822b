/*
 * Describes one video lesson for kotlinx serialization; fields with default values may be missing
 * from the decoded input.
 */
package by.beldevan.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class TvVideoLessonDetail(
    val id: String,
    val title: String,
    val module: String = "",
    val body: String? = null,
    val media: TvCoachMedia? = null,
    val workout: TvLessonWorkoutRef? = null,
    val state: String = "open",
    val nextLessonId: String? = null,
)
