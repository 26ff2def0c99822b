package by.beldevan.tv.data

import kotlinx.serialization.Serializable

/**
 * Only id and title are required when decoding; absent fields take these defaults.
 */
@Serializable
data class TvVideoCourseCard(
    val id: String,
    val title: String,
    val coverUrl: String? = null,
    val coach: String? = null,
    /** Total lessons in the course. */
    val lessons: Int = 0,
    /** Lessons the user has completed. */
    val done: Int = 0,
    /** Lesson id the user should open next. */
    val nextLessonId: String? = null,
)
